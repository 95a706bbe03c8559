package vellavex.mdf.util;

import java.time.Instant;

import vellavex.log.Log;

/**
 * The notice in the header of an XMI file: when and by what it was written.
 */
public final class HeaderUtilities {
	private static final String NOTICE_PREFIX = "Written by MDF at ";

	/**
	 * E.g. "Written by MDF at 2024-05-01T10:15:30Z".
	 */
	public static String createNotice() {
		return NOTICE_PREFIX + Instant.now();
	}

	/**
	 * Logs a warning when the notice was not made by createNotice.
	 */
	public static void checkNotice(String notice) {
		if (notice == null || !notice.trim().startsWith(NOTICE_PREFIX)) {
			Log.warning("The XMI file was not written by MDF: notice \"{0}\"", notice);
		}
	}
}
