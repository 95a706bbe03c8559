package ru.jallezo.mdf.ext;

/**
 * What a repository knows about one kind of container (a MofContainer of the metamodel). The
 * generator writes one subclass per MofContainer.
 */
public abstract class MDFContainerKnowledge {

	protected final MDFOutermostPackage repository;

	protected MDFContainerKnowledge(MDFOutermostPackage outermostPackage) {
		repository = outermostPackage;
	}

	public abstract String mdfGetMofName();
}
