package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

/**
 * Some String related utility functionality
 */
class StringUtil {
	/**
	 * Return passed-in string but with trailing whitespace removed.
	 */
	public static String rightTrim(final String str) {
		int i;
		for (i = str.length() - 1; i >= 0; i--) {
			if (!Character.isWhitespace(str.charAt(i))) {
				break;
			}
		}
		// i is the last kept index, or -1 for empty or all-whitespace input. For example, "ab  "
		// gives i = 1 and returns "ab".
		return str.substring(0, i + 1);
	}

	/**
	 * Return passed-in string but with trailing occurrences of the specified
	 * character removed
	 */
	public static String rightTrim(final String str, final char trimChar) {
		int i;
		for (i = str.length() - 1; i >= 0; i--) {
			if (trimChar != str.charAt(i)) {
				break;
			}
		}
		return str.substring(0, i + 1);
	}
}
