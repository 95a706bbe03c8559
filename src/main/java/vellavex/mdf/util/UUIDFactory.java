package vellavex.mdf.util;

import java.util.UUID;

public final class UUIDFactory {
	/**
	 * A new random UUID, e.g. "3f1c9a2e-7b4d-4c1a-9e6f-0a2b3c4d5e6f".
	 */
	public static String createUUID() {
		return UUID.randomUUID().toString();
	}

	public static String generateGUID() {
		return createUUID();
	}
}
