package vellavex.utilities;

public final class Base62Utilities {
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/**
	 * Writes a non-negative number with the digits 0-9, A-Z, a-z, most significant first (0 gives "0", 61 gives "z", 62 gives "10").
	 */
	public static String toBase62(int value) {
		StringBuilder result = new StringBuilder();
		do {
			result.insert(0, DIGITS.charAt(value % 62));
			value /= 62;
		} while (value > 0);
		return result.toString();
	}

	/**
	 * Reads a number written by toBase62.
	 */
	public static int fromBase62(String digits) {
		int value = 0;
		for (int i = 0; i < digits.length(); i++) {
			value = value * 62 + DIGITS.indexOf(digits.charAt(i));
		}
		return value;
	}
}
