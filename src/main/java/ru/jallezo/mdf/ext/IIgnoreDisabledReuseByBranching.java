package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * Collects the artifacts that need a branch while disabled reuse by branching is ignored.
 */
public interface IIgnoreDisabledReuseByBranching {

	Collection<MDFObject> getArtifactsRequiringBranch();

	void putArtifactRequiringBranch(MDFObject artifact);
}
