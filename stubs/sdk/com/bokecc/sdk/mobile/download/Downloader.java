/*
 * A small stand-in for the video SDK's downloader, talking to the local stub server. It fetches
 * <stub.server>/video/<vid> over HTTP on its own thread into the given file; a later start or
 * resume asks for the rest with "Range: bytes=<bytes already in the file>-".
 */
package com.bokecc.sdk.mobile.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	private File file;
	private String vid;
	private DownloadListener downloadListener;
	/** The running download thread; null while stopped. A thread whose run no longer matches stops. */
	private volatile Thread thread;

	public Downloader(File file, String vid) {
		this.file = file;
		this.vid = vid;
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	/** Starts the transfer from the bytes already in the file. Does nothing while one runs. */
	public synchronized void start() {
		if (thread != null && thread.isAlive()) {
			return;
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				transfer();
			}
		}, "Downloader-" + vid);
		thread.start();
	}

	/** Stops the transfer and waits for its thread; the file keeps what was written. */
	public void pause() {
		stopThread();
	}

	/** Continues from the bytes already in the file. */
	public void resume() {
		start();
	}

	/** Stops the transfer, then reports onCancel. */
	public void cancel() {
		stopThread();
		if (downloadListener != null) {
			downloadListener.onCancel(vid);
		}
	}

	private void stopThread() {
		Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void transfer() {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			long offset = file.exists() ? file.length() : 0;
			URL url = new URL(System.getProperty("stub.server", "http://localhost:18765") + "/video/" + vid);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			if (offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = conn.getResponseCode();
			if (code == 416 && offset > 0) {
				// 文件里已经是全部内容
				if (thread == Thread.currentThread() && downloadListener != null) {
					downloadListener.onProgress(offset, offset, vid);
					downloadListener.onFinish(vid);
				}
				return;
			}
			if (code == 200) {
				// 服务器没有按Range返回，从头写
				offset = 0;
			} else if (code != 206) {
				throw new IOException("HTTP " + code);
			}
			long total = -1;
			String range = conn.getHeaderField("Content-Range");
			if (code == 206 && range != null && range.lastIndexOf('/') >= 0) {
				total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
			} else if (conn.getContentLengthLong() >= 0) {
				total = offset + conn.getContentLengthLong();
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file, offset > 0);
			long current = offset;
			byte[] buffer = new byte[8192];
			int n;
			while (thread == Thread.currentThread() && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				current += n;
				if (downloadListener != null) {
					downloadListener.onProgress(current, total, vid);
				}
			}
			out.close();
			out = null;
			// 没有被暂停或取消，说明已读到结尾
			if (thread == Thread.currentThread()) {
				synchronized (this) {
					thread = null;
				}
				if (downloadListener != null) {
					downloadListener.onFinish(vid);
				}
			}
		} catch (IOException e) {
			if (thread == Thread.currentThread()) {
				synchronized (this) {
					thread = null;
				}
				if (downloadListener != null) {
					downloadListener.onFail(vid, e.toString());
				}
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
