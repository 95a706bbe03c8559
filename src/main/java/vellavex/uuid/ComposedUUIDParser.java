package vellavex.uuid;

/**
 * Reads the text of a composed UUID (format in {@link ComposedUUID}).
 */
public final class ComposedUUIDParser {
	public static ComposedUUID parseComposedUUID(String text) {
		ComposedUUID uuid = new ComposedUUID();
		String rest = text;
		if (rest.endsWith(ComposedUUID.ROOT_MARK)) {
			uuid.root = true;
			rest = rest.substring(0, rest.length() - ComposedUUID.ROOT_MARK.length());
		}
		int index = rest.indexOf(ComposedUUID.CONTEXT_SEPARATOR);
		if (index >= 0) {
			int end = rest.indexOf(ComposedUUID.CONTEXT_SEPARATOR, index + 1);
			uuid.contextUUID = rest.substring(0, index);
			uuid.localReuseSequence = Integer.parseInt(rest.substring(index + 1, end));
			rest = rest.substring(end + 1);
		}
		index = rest.indexOf(ComposedUUID.BRANCH_SEPARATOR);
		if (index >= 0) {
			uuid.branchUUID = rest.substring(index + 1);
			rest = rest.substring(0, index);
		}
		index = rest.indexOf(ComposedUUID.REVISION_SEPARATOR);
		if (index >= 0) {
			uuid.revision = rest.substring(index + 1);
			rest = rest.substring(0, index);
		}
		uuid.objectUUID = rest;
		return uuid;
	}

	public static String extractObjectUUID(String text) {
		return parseComposedUUID(text).objectUUID;
	}

	/**
	 * The branch UUID, or null if there is none.
	 */
	public static String extractBranchUUID(String text) {
		return parseComposedUUID(text).branchUUID;
	}

	/**
	 * The context UUID, or null if there is none.
	 */
	public static String extractContextUUID(String text) {
		return parseComposedUUID(text).contextUUID;
	}

	/**
	 * The local reuse sequence, 0 if there is no context.
	 */
	public static int extractLocalReuseSequence(String text) {
		return parseComposedUUID(text).localReuseSequence;
	}
}
