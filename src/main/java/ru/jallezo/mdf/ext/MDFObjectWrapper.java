package ru.jallezo.mdf.ext;

/**
 * Holds a model object; two wrappers of the same object are equal.
 */
public final class MDFObjectWrapper {

	private final MDFObject _artifact;

	private MDFObjectWrapper(MDFObject artifact) {
		_artifact = artifact;
	}

	public static MDFObjectWrapper wrap(MDFObject artifact) {
		return new MDFObjectWrapper(artifact);
	}

	public MDFObject getArtifact() {
		return _artifact;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MDFObjectWrapper && ((MDFObjectWrapper) other)._artifact == _artifact;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(_artifact);
	}
}
