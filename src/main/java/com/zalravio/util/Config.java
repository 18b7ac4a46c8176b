/*
 * Holds the download directory on external storage and turns on StrictMode's thread and VM checks
 * in debug builds.
 */
package com.zalravio.util;

import android.os.Environment;
import android.os.StrictMode;

import com.zalravio.BuildConfig;

public class Config {

	/**
	 * 视频下载目录. Ends with a separator, because Utils.getLocalUrl appends vid + ".mp4".
	 */
	public static final String DOWNLOAD_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/zalravio/download/";

	/**
	 * Called before super.onCreate. Debug builds only log violations; nothing is killed.
	 */
	public static void enableStrictMode() {
		// detectAll with penaltyLog writes each detected violation, such as disk or network use on
		// the main thread, to the log.
		if (BuildConfig.DEBUG) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectAll().penaltyLog().build());
		}
	}
}
