/*
 * Tells whether a string taken from parsed JSON holds no usable value.
 */
package com.zalravio.util;

public class JsonParseUtil {

	/**
	 * True for null or blank text, and for the text "null" (any case), which optString gives
	 * for a JSON null.
	 */
	public static boolean isEmptyOrNull(String str) {
		// " NULL " is not matched: it is not blank, and equalsIgnoreCase compares it without
		// trimming.
		return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str);
	}
}
