/*
 * Reports the free space on external storage in whole megabytes.
 */
package com.zalravio.util;

import android.os.Environment;
import android.os.StatFs;

public class PreloadUtils {

	/**
	 * 取SD卡可用容量（单位MB）
	 */
	public static long getBlockSize() {
		StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Cast to long before multiplying so large volumes do not overflow int; the division
		// truncates, so 1.9 MB free reads as 1.
		long freeSize = (long) statfs.getBlockSize() * statfs.getAvailableBlocks();
		return freeSize / 1024 / 1024;
	}
}
