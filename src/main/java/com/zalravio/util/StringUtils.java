/*
 * Null and blank checks for strings.
 */
package com.zalravio.util;

public class StringUtils {

	/**
	 * True for null or blank text.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * True for null or blank text, and for the text "null" (any case), as Utils.isEmptyOrNull.
	 */
	public static boolean isEmptyOrNull(String str) {
		// "null" matches only without surrounding spaces: " null " is neither blank nor equal to
		// it, so the result is false.
		return isEmpty(str) || "null".equalsIgnoreCase(str);
	}
}
