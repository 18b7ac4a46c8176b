/*
 * Sets up the process at start: it keeps itself as the singleton, initialises the image loader
 * once, restores the last logged-in account, and reloads the saved download tasks. The public
 * static fields hold the shared session and UI state, which Utils reads and writes. The account
 * has to be restored before the tasks are queried, because that query is keyed by
 * Utils.getAccountName().
 */
package com.zalravio;

import android.app.Application;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalravio.db.ExamORM;
import com.zalravio.model.Account;
import com.zalravio.service.DownloadService;
import com.zalravio.util.Utils;

/**
 * Holds the process-wide state that Utils reads and writes, and restores the session and the
 * saved download tasks at start.
 */
public class ExamApplication extends Application {

	private static ExamApplication mInstance;

	public static String mUserName;
	public static String mOldUserName;
	public static Account mAccount;
	public static int updateTimes;
	public static int netTypeTimes;
	public static int oldTab;
	public static int currentTab;
	// 手机使用时间（毫秒）
	public static long mLifeTime;
	public static int screenHeight;
	public static int screenWidth;

	public static ExamApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}

		// 未退出登录时恢复上次的用户
		if (!Utils.getLogout(this)) {
			Account account = ExamORM.getInstance(this).queryLastUser();
			if (account != null) {
				Utils.setAccount(account);
				Utils.setAccountName(account.userName);
			}
		}

		// 恢复保存的下载任务; the service gives each task its Downloader
		DownloadService.videoDownloadTaskMap.putAll(ExamORM.getInstance(this)
				.getDownloadTaskList(Utils.getAccountName()));
		// The service starts only when at least one task was loaded; with none, it stays off until
		// something else starts it.
		if (!DownloadService.videoDownloadTaskMap.isEmpty()) {
			startService(new Intent(this, DownloadService.class));
		}
	}
}
