/*
 * Drives the video downloads for the tasks in the static videoDownloadTaskMap, which
 * ExamApplication fills at start. onStartCommand attaches a Downloader and a TaskDownloadListener
 * to each task and starts the ones marked as downloading; onDestroy pauses them. Listener
 * callbacks arrive on download threads, and apart from the two progress fields, all their work is
 * posted to handler and so runs on the main thread. Finish, cancel and failure each send the
 * ACTION_DOWNLOAD broadcast with a finish, delete or exception extra.
 */
package com.zalravio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bokecc.sdk.mobile.download.DownloadListener;
import com.bokecc.sdk.mobile.download.Downloader;
import com.zalravio.db.ExamORM;
import com.zalravio.model.VideoDownloadTask;
import com.zalravio.model.ViewHolder;
import com.zalravio.util.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Runs the video downloads. Every task in videoDownloadTaskMap gets a Downloader writing to
 * Utils.getLocalUrl(vid) and a listener that writes the progress into the task's row, saves the
 * task, and tells DownloadActivity through the "com.zalravio.action.DOWNLOAD" broadcast.
 */
public class DownloadService extends Service {

	/** 所有下载任务，key为vid */
	public static HashMap<String, VideoDownloadTask> videoDownloadTaskMap = new HashMap<String, VideoDownloadTask>();

	private static final String ACTION_DOWNLOAD = "com.zalravio.action.DOWNLOAD";
	/**
	 * Values of VideoDownloadTask.downloadStatus, as KejianItemView reads them.
	 */
	private static final int DOWNLOA_ING = 1;
	private static final int DOWNLOAD_FINISH = 3;
	/** 进度每前进这么多（千分之）保存一次 */
	private static final int SAVE_STEP = 50;

	// 下载线程的回调都经过它回到主线程
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Every task without a Downloader gets one, finished ones too, so Utils.updateDownloadTaskStatus
	 * can pause them all. Unfinished tasks in DOWNLOA_ING status (re)start from the bytes already in
	 * the file; paused ones stay paused.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		for (String vid : videoDownloadTaskMap.keySet()) {
			VideoDownloadTask task = videoDownloadTaskMap.get(vid);
			// This check keeps a second start command from replacing a task's Downloader and
			// listener.
			if (task.getDownloader() == null) {
				Downloader downloader = new Downloader(new File(Utils.getLocalUrl(vid)), vid);
				DownloadListener listener = new TaskDownloadListener(task);
				downloader.setDownloadListener(listener);
				task.setDownloadListener(listener);
				task.setDownloader(downloader);
			}
			// This check also covers tasks that already had a Downloader, so every start command
			// calls start on each unfinished downloading task.
			if (task.isFinished != 1 && task.downloadStatus == DOWNLOA_ING) {
				task.getDownloader().start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Pauses the downloads; Utils.updateDownloadTaskStatus has saved them before the service is
	 * stopped.
	 */
	@Override
	public void onDestroy() {
		for (VideoDownloadTask task : videoDownloadTaskMap.values()) {
			if (task.getDownloader() != null) {
				task.getDownloader().pause();
			}
		}
		super.onDestroy();
	}

	/**
	 * Writes title, size text and progress bar of the row that shows the task, the same way
	 * DownloadingExpandAdapter does. Main thread only.
	 */
	private void showProgress(VideoDownloadTask task) {
		ViewHolder holder = task.getHolder();
		if (holder == null) {
			return;
		}
		long end;
		// an end of 1 means the total size is not known yet
		if (task.end == 1) {
			end = 0;
		} else {
			end = task.end;
		}
		holder.getTitle().setText(task.kejianName);
		// Bytes are shown as megabytes with one decimal: start 5242880 and end 10485760 give
		// 5.0M/10.0M and a bar value of 500, since progress is in thousandths.
		holder.getSize().setText(
				format(task.start / (double) 1048576) + "M" + "/"
						+ format((double) end / (double) 1048576) + "M");
		holder.getProgressBar().setProgress(end == 0 ? 0 :
				(int) (((double) task.start / (double) end) * 1000));
	}

	private double format(double f) {
		BigDecimal bd = new BigDecimal(f);
		// HALF_UP is applied to the exact binary value, so 1.25 becomes 1.3.
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	private void save(VideoDownloadTask task) {
		ExamORM.getInstance(this).addOrUpdateDownloadTask(task, task.vid);
	}

	/**
	 * One per task. Progress sets task.start and task.end on the download thread; everything else
	 * (views, database, broadcasts) runs on the main thread, in the order the callbacks came.
	 */
	private class TaskDownloadListener implements DownloadListener {
		private VideoDownloadTask task;
		// 是否已有一次刷新在主线程排队
		private volatile boolean refreshPosted = false;
		/**
		 * Holds the progress, in thousandths, at which the task was last saved; only the main
		 * thread touches it.
		 */
		private long savedProgress = 0;

		TaskDownloadListener(VideoDownloadTask task) {
			this.task = task;
		}

		@Override
		public void onProgress(long current, long total, String vid) {
			task.start = current;
			// A total of 0 or less leaves the previous end in place, so an unknown size does not
			// overwrite a known one.
			if (total > 0) {
				task.end = total;
			}
			if (refreshPosted) {
				return;
			}
			refreshPosted = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The flag is cleared before drawing, so progress that arrives during this run
					// queues the next refresh instead of being dropped.
					refreshPosted = false;
					showProgress(task);
					long progress = task.start * 1000 / task.end;
					// Saves about every 5%: with savedProgress at 0, progress 30 doesn't save, 50
					// does, and the next save comes at 100.
					if (progress - savedProgress >= SAVE_STEP) {
						savedProgress = progress;
						save(task);
					}
				}
			});
		}

		@Override
		public void onFinish(String vid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					task.isFinished = 1;
					task.downloadStatus = DOWNLOAD_FINISH;
					showProgress(task);
					save(task);
					sendBroadcast(new Intent(ACTION_DOWNLOAD).putExtra("finish", task.kejianName));
				}
			});
		}

		@Override
		public void onCancel(String vid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the task from the map, its saved row and its partial file before the
					// broadcast tells the screen its vid.
					videoDownloadTaskMap.remove(task.vid);
					ExamORM.getInstance(DownloadService.this).deleteDownloadTask(task.vid);
					new File(Utils.getLocalUrl(task.vid)).delete();
					sendBroadcast(new Intent(ACTION_DOWNLOAD).putExtra("delete", task.vid));
				}
			});
		}

		@Override
		public void onFail(String vid, String error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					sendBroadcast(new Intent(ACTION_DOWNLOAD).putExtra("exception",
							task.kejianName + "下载失败，请检查网络后重试"));
				}
			});
		}
	}
}
