package vellavex.uuid;

import java.util.Objects;

/**
 * The parts of a composed UUID. Its text (see toString) is
 * <code>[contextUUID$localReuseSequence$]objectUUID[@revision][#branchUUID][!]</code>, where a relative revision n is
 * written as the revision <code>~n</code> and the closing <code>!</code> marks a root UUID. A plain UUID is a composed
 * UUID with only its object part.
 */
public class ComposedUUID implements Cloneable {
	static final char CONTEXT_SEPARATOR = '$';
	static final char REVISION_SEPARATOR = '@';
	static final char BRANCH_SEPARATOR = '#';
	static final String ROOT_MARK = "!";
	static final String RELATIVE_MARK = "~";

	String contextUUID;
	int localReuseSequence;
	String objectUUID;
	String revision;
	String branchUUID;
	boolean root;

	ComposedUUID() {
	}

	public String getObjectUUID() {
		return objectUUID;
	}

	/**
	 * The revision text, <code>~n</code> for a relative revision, or null if there is none.
	 */
	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public boolean isRelativeRevision() {
		return revision != null && revision.startsWith(RELATIVE_MARK);
	}

	/**
	 * The number of a relative revision, or null if the revision is not relative.
	 */
	public Long getRelativeRevision() {
		return isRelativeRevision() ? Long.valueOf(revision.substring(RELATIVE_MARK.length())) : null;
	}

	public void setRelativeRevision(long relativeRevision) {
		this.revision = RELATIVE_MARK + relativeRevision;
	}

	public void setBranchUUID(String branchUUID) {
		this.branchUUID = branchUUID;
	}

	public void setContextUUID(String contextUUID) {
		this.contextUUID = contextUUID;
	}

	public void setLocalReuseSequence(int localReuseSequence) {
		this.localReuseSequence = localReuseSequence;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	/**
	 * The object UUID with revision and branch, without context and root mark.
	 */
	public String getVersionID() {
		StringBuilder text = new StringBuilder(objectUUID);
		if (revision != null) {
			text.append(REVISION_SEPARATOR).append(revision);
		}
		if (branchUUID != null) {
			text.append(BRANCH_SEPARATOR).append(branchUUID);
		}
		return text.toString();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		if (contextUUID != null) {
			text.append(contextUUID).append(CONTEXT_SEPARATOR).append(localReuseSequence).append(CONTEXT_SEPARATOR);
		}
		text.append(getVersionID());
		if (root) {
			text.append(ROOT_MARK);
		}
		return text.toString();
	}

	@Override
	public ComposedUUID clone() {
		try {
			return (ComposedUUID) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ComposedUUID && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(toString());
	}
}
