/*
 * Formats a millisecond duration as minutes and seconds.
 */
package com.zalravio.util;

import java.util.Locale;

public class ParamsUtil {

	/**
	 * 毫秒转成"mm:ss"，例如 125000 -> "02:05"。
	 */
	public static String millsecondsToStr(int milliseconds) {
		int seconds = milliseconds / 1000;
		// Minutes are not capped at 59: 3,725,000 ms gives "62:05".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
