package ru.jallezo.mdf.ext;

/**
 * OSGi service that checks the link changes of associations tagged STRUCTURED_SYNC with its
 * identifier, once per operation.
 */
public interface IMDFStructuredSyncChecker {

	String getStructuredSyncIdentifier();

	IMDFStructuredSyncCheckerArtifactSet createArtifactSet();

	void checkArtifactSet(IMDFStructuredSyncCheckerArtifactSet artifactSet);
}
