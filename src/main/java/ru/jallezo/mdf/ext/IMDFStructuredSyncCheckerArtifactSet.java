package ru.jallezo.mdf.ext;

/**
 * The changes one structured-sync checker is to check.
 */
public interface IMDFStructuredSyncCheckerArtifactSet {

	void registerArtifact(MDFObject artifact, String property, MDFObject value, String basisName);
}
