package ru.jallezo.mdf.generator;

/**
 * Name helpers shared by all writers. The interface writer declares constants and the
 * implementation writers reference them, so both sides must go through these same functions.
 */
public final class NameUtil {

	/**
	 * First character upper-cased: "fooBar" gives "FooBar".
	 */
	public static String uname(String name) {
		if (name == null || name.length() == 0) {
			return name;
		}
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Java constant name of a feature: "fooBar" gives "FOO_BAR", "xmiId2Name" gives "XMI_ID2_NAME".
	 */
	public static String getConstantName(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1))
					&& name.charAt(i - 1) != '_') {
				sb.append('_');
			}
			sb.append(Character.toUpperCase(c));
		}
		return getId3(sb.toString());
	}

	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * A valid Java identifier from any name: every character that may not stand in an identifier
	 * becomes '_', and a name that may not start one gets a leading '_'.
	 */
	public static String getId3(String name) {
		StringBuilder sb = new StringBuilder();
		if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
			sb.append('_');
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
		return sb.toString();
	}
}
