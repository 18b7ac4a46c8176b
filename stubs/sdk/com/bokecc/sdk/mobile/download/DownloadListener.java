/*
 * A small stand-in for the video SDK's download listener, used with the stand-in Downloader that
 * talks to the local stub server. Only the callbacks DownloadService needs.
 */
package com.bokecc.sdk.mobile.download;

/**
 * Callbacks of a Downloader. onProgress, onFinish and onFail come from the download thread;
 * onCancel comes from the thread that called cancel().
 */
public interface DownloadListener {

	/**
	 * After every chunk written. current is the bytes now in the file, total the whole size
	 * (-1 when the server did not say).
	 */
	void onProgress(long current, long total, String vid);

	/** The whole video is in the file. */
	void onFinish(String vid);

	/** cancel() stopped the download. The partial file is left for the caller. */
	void onCancel(String vid);

	/** The transfer broke off (network or server error). The bytes so far stay in the file. */
	void onFail(String vid, String error);
}
