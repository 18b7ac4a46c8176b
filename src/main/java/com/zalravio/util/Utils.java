/*
 * Static helpers for an Android video and exam app. They keep flags in the preferences file named
 * after the package and mirror the session in static ExamApplication fields. They also check
 * network state, queue video downloads, send usage reports and compute storage sizes. A download
 * passes through downLoad, which runs isNetWorkReady and then checkPreloadInfo before it adds a
 * task to DownloadService.videoDownloadTaskMap, saves it with ExamORM and starts the service;
 * logout and quit pause and save every task in that map before they stop the service. Each
 * notifyServer method runs on the shared thread pool and builds a query string, which it
 * URL-encodes, passes to TripleDES.keyEncrypt, places into the record_api format string, fetches
 * and parses.
 */
package com.zalravio.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.zalravio.ExamApplication;
import com.zalravio.R;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.RecordParser;
import com.zalravio.model.Account;
import com.zalravio.model.DownloadChildItem;
import com.zalravio.model.VideoDownloadTask;
import com.zalravio.service.DownloadService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static state and helpers, except the four tab accessors, which are instance methods
 * and must be called through getInstance().
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * Created eagerly when the class loads; the tab accessors need this single instance, while
	 * every other member is static.
	 */
	private static Utils mUtilsInstance = new Utils();
	/**
	 * Cache filled by getImei; while it is null or empty, each call asks TelephonyManager again.
	 */
	private static String IMEI;
	/**
	 * Public cache written by getWifiMacAddress; while it is null or empty, the next call tries
	 * the Wi-Fi service again.
	 */
	public static String MAC_ADDRESS;

	private Utils() {

	}

	public static Utils getInstance() {
		return mUtilsInstance;
	}

	/**
	 * @Description:获取是否第一次进入引导的状态
	 */
	public static boolean getFirstGuideStatus(Context context) {
		// The default is true, so a fresh install counts as a first entry until
		// setFirstGuideStatus stores false under the same key.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("FIRST_GUIDE", true);
	}

	/**
	 * @Description:设置是否第一次进入引导的状态
	 */
	@SuppressLint("NewApi")
	public static void setFirstGuideStatus(Context context, boolean firstGuide) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();

		// commit() writes to disk synchronously on the calling thread; its boolean result is
		// ignored, so a failed write goes unnoticed.
		editor.putBoolean("FIRST_GUIDE", firstGuide).commit();
	}

	/**
	 * @Description:获取之前是否有选以及班级
	 */
	public static boolean getSelectTest(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		// The default is false, so no selection is assumed until setSelectTest(context, true) has
		// run; logout resets it to false.
		return sharedPreferences.getBoolean("SELECT_TEST_KEY", false);
	}

	/**
	 * @Description:设置之前是否有选以及班级
	 */
	@SuppressLint("NewApi")
	public static void setSelectTest(Context context, boolean selected) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();

		editor.putBoolean("SELECT_TEST_KEY", selected).commit();
	}

	public static boolean isEmail(String strEmail) {
		String strPattern = "\\b([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\b";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	public static boolean isEmptyOrNull(String returnData) {

		// True for null, for text that is empty after trim, or for the exact word "null" in any
		// case; that word test uses the untrimmed text, so " null " gives false.
		return null == returnData || null == returnData.trim()
				|| "".equals(returnData.trim())
				|| "null".equalsIgnoreCase(returnData) ? true : false;
	}

	/**
	 * @param plainText
	 *            要进行加密的字符串
	 * @param is32
	 *            MD5加密的类型 true 返回32位长度的md5加密字符串 false 返回16位长度的md5加密字符串
	 * @return md5加密的字符串
	 */
	public final static String md5EncryptStr(String plainText, boolean is32) {
		String md5Str = null;
		try {
			StringBuffer buf = new StringBuffer();
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the digest of non-ASCII text
			// depends on that encoding.
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			int i;

			for (int offset = 0; offset < b.length; offset++) {
				// Java bytes are signed, so adding 256 maps -1 to 255 ("ff"); values below 16 get
				// a leading "0", so each of the 16 digest bytes gives exactly two hex digits, 32
				// in all.
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			if (is32) {
				md5Str = buf.toString(); // 32位的加密
			} else {
				// The short form keeps hex characters 8 through 23, the middle 16 of the 32.
				md5Str = buf.toString().substring(8, 24);// 16位的加密
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5Str;
	}

	public static boolean isNetConnected(Context context) {
		boolean result = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// Counts the active network as up when isAvailable() is true, without also testing
			// isConnected().
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				result = true;
			}
		}

		return result;
	}

	public static String getNetworkType(Context act) {
		String s = null;
		ConnectivityManager connectivity = (ConnectivityManager) act
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
			return null;
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null)
			return null;
		// Returns null when there is no connectivity service, no active network, or a type other
		// than mobile or Wi-Fi; on mobile, only the five subtypes below are named, and any other
		// subtype also leaves s null.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {

			TelephonyManager tm = (TelephonyManager) act
					.getSystemService(Context.TELEPHONY_SERVICE);
			int type = tm.getNetworkType();

			switch (type) {

			case TelephonyManager.NETWORK_TYPE_GPRS:
				s = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				s = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				s = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				s = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				s = "unknown";
				break;
			}
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {

			s = "WIFI";
		}

		return s;
	}

	/**
	 * These accessors only read and write static ExamApplication fields, so the values live in
	 * memory and are gone once the process ends.
	 */
	public static void setAccountName(String userName) {

		ExamApplication.mUserName = userName;
	}

	public static String getAccountName() {

		return ExamApplication.mUserName;
	}

	public static String getOldUserName() {

		return ExamApplication.mOldUserName;
	}

	public static void setOldUserName(String oldUserName) {

		ExamApplication.mOldUserName = oldUserName;
	}

	public static void setAccount(Account account) {

		ExamApplication.mAccount = account;
	}

	public static Account getAccount() {

		return ExamApplication.mAccount;
	}

	public static void setUpdateTime(int updateTime) {

		ExamApplication.updateTimes = updateTime;
	}

	public static int getUpdateTime() {

		return ExamApplication.updateTimes;
	}

	public static void setNetTypeTimes(int netTypeTimes) {

		ExamApplication.netTypeTimes = netTypeTimes;
	}

	public static int getNetTypeTimes() {

		return ExamApplication.netTypeTimes;
	}

	/**
	 * Instance method: call it as Utils.getInstance().getOldTab().
	 */
	public int getOldTab() {

		return ExamApplication.oldTab;
	}

	public void setOldTab(int oldTab) {

		ExamApplication.oldTab = oldTab;
	}

	public int getCurrentTab() {

		return ExamApplication.currentTab;
	}

	public void setCurrentTab(int currentTab) {

		ExamApplication.currentTab = currentTab;
	}

	public static boolean getLogout(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		// The default is true, so the app counts as logged out until setLogout(context, false) is
		// stored.
		return sharedPreferences.getBoolean("LOGOUT_KEY", true);
	}

	@SuppressLint("NewApi")
	public static void setLogout(Context context, boolean logout) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("LOGOUT_KEY", logout).commit();
	}

	/**
	 * "125" gives 125 / 60 = 2 and 125 % 60 = 5, padded to "2:05"; null or blank gives "0:00";
	 * text that Integer.valueOf rejects, such as "1.5" or " 12", gives "未知".
	 */
	public static String timeUtil(String seconds) {

		String s = null;
		if (null == seconds || seconds.trim().equals("")) {
			s = "0:00";
		} else {
			try {
				int time = Integer.valueOf(seconds);
				int minute = time / 60;
				int second = time % 60;
				String sec = String.valueOf(second);
				if (second < 10)
					sec = "0" + sec;
				s = minute + ":" + sec;
			} catch (Exception e) {
				e.printStackTrace();
				s = "未知";
			}
		}

		return s;

	}

	/**
	 * 获得软件版本号或版本名字
	 * 
	 * @param type
	 *            1 版本name，2版本号，3packageName
	 */
	public static String getApkInfo(int type) {

		// Reads the app's own package through the ExamApplication instance; type 1 returns the
		// version name, 2 the version code as text (code 12 gives "12"), 3 the package name, and
		// any other type returns null.
		PackageInfo packageInfo = null;
		String versionName = null;
		String PackageName = null;
		try {
			PackageName = ExamApplication.getInstance().getPackageName();
			packageInfo = ExamApplication.getInstance().getPackageManager()
					.getPackageInfo(PackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionName = packageInfo.versionName;
		int versionCode = packageInfo.versionCode;
		String packageNames = packageInfo.packageName;
		switch (type) {
		case 1:
			versionName = packageInfo.versionName;
			break;
		case 2:
			versionName = String.valueOf(versionCode);
			break;
		case 3:
			versionName = packageNames;
			break;
		default:
			versionName = null;
			break;
		}
		return versionName;
	}

	public static String getLocalUrl(String vid) {

		// Creates the download folder if needed and ignores the result of mkdirs; the path joins
		// DOWNLOAD_PATH, the vid and ".mp4" with no separator added, so vid "abc" gives
		// DOWNLOAD_PATH + "abc.mp4".
		File file = new File(Config.DOWNLOAD_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		return Config.DOWNLOAD_PATH + vid + ".mp4";
	}

	/**
	 * @return true 代表已连上wifi网络， false 代表没有连上wifi
	 */
	public static boolean isWifiConnect(Context context) {

		boolean isWifiOn = false;
		WifiManager mWifiMng = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// With the Wi-Fi radio on, Wi-Fi counts only while it is the active network.
		switch (mWifiMng.getWifiState()) {
		case WifiManager.WIFI_STATE_ENABLED:
		case WifiManager.WIFI_STATE_ENABLING:
			// The ENABLING state is grouped with ENABLED, so both defer to getNetworkType and
			// count only when the active network is reported as "WIFI".
			isWifiOn = "WIFI".equals(getNetworkType(context));
			break;
		case WifiManager.WIFI_STATE_DISABLED:
		case WifiManager.WIFI_STATE_DISABLING:
		case WifiManager.WIFI_STATE_UNKNOWN:
			isWifiOn = false;
			break;
		default:
			break;
		}

		return isWifiOn;
	}

	public static boolean isNetWorkReady(Context context) {

		boolean result = false;
		// The checks run in order and show at most one toast: no network first, then a missing
		// Wi-Fi connection when the Wi-Fi-only setting is on. For example, on mobile data with the
		// default setting, the no_wifi_notice toast shows and false is returned.
		if (!Utils.isNetConnected(context)) {
			Toast.makeText(context, R.string.no_net_work_message,
					Toast.LENGTH_SHORT).show();
		} else if (!Utils.isWifiConnect(context)
				&& Utils.getOnlyWifi(context)) {

			Toast.makeText(context, R.string.no_wifi_notice,
					Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}

		return result;
	}

	public static boolean getOnlyWifi(Context context) {

		// Reads a separate preferences file named "huatu", not the package-named one; the default
		// is true, so downloads need Wi-Fi until the setting is stored as false.
		SharedPreferences preferences = context.getSharedPreferences("huatu",
				Context.MODE_PRIVATE);
		boolean onlyWifi = preferences.getBoolean("isOnlyWifi", true);
		return onlyWifi;
	}

	public static boolean checkPreloadInfo(final String vid,
			final Context context) {

		boolean result = false;
		// A vid already in the shared task map means the lesson is already queued or cached, so a
		// dismiss-only dialog is shown and false returned.
		if (DownloadService.videoDownloadTaskMap.containsKey(vid)) {

			DialogUtil.showConfirmDialog(context, 0, 0,
					R.string.has_cached_this_lesson,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, null);

		} else if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {

			DialogUtil.showConfirmDialog(context, 0, 0,
					R.string.sdcard_can_not_use,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, null);

		} else if (PreloadUtils.getBlockSize() < 50) {

			Toast.makeText(context, R.string.storage_not_enough,
					Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}

		return result;
	}

	public static boolean downLoad(Context context,
			DownloadChildItem downloadchilditem, int resNameId) {

		boolean result = false;
		// && stops after the first failed check, so the storage checks run only once the network
		// is ready, and the user sees one message at most.
		if (Utils.isNetWorkReady(context)
				&& Utils.checkPreloadInfo(downloadchilditem.vid, context)) {

			// A new task copies the lesson fields from the item, starts with start 0, end 1,
			// isFinished 0, videoSize 0 and downloadStatus 1, and records the current account
			// name.
			VideoDownloadTask videoDownloadTask = new VideoDownloadTask();
			videoDownloadTask.typeName = context.getString(resNameId);
			videoDownloadTask.kemuId = downloadchilditem.kemuID;
			videoDownloadTask.kemuName = downloadchilditem.kemuName;
			videoDownloadTask.banjiId = downloadchilditem.banjiId;
			videoDownloadTask.banjiName = downloadchilditem.banjiName;
			videoDownloadTask.kejianId = downloadchilditem.kejianId;
			videoDownloadTask.kejianName = downloadchilditem.kejiantitle;
			videoDownloadTask.timeLength = downloadchilditem.timeLength;
			videoDownloadTask.teacher = downloadchilditem.teacher;
			videoDownloadTask.vid = downloadchilditem.vid;
			videoDownloadTask.start = 0;
			videoDownloadTask.end = 1;
			videoDownloadTask.isFinished = 0;
			videoDownloadTask.videoSize = 0;
			videoDownloadTask.downloadStatus = 1;
			// Joins the two names with a hyphen, so "Math" and "Class A" give "Math-Class A".
			videoDownloadTask.kemuname_banjiname = videoDownloadTask.kemuName
					+ "-" + videoDownloadTask.banjiName;
			videoDownloadTask.userName = getAccountName();
			videoDownloadTask.isAllow = downloadchilditem.IsAllow;
			// The task goes into the shared map first, then into the database keyed by vid, and
			// only then is the service started.
			DownloadService.videoDownloadTaskMap.put(downloadchilditem.vid,
					videoDownloadTask);
			ExamORM.getInstance(context).addOrUpdateDownloadTask(
					videoDownloadTask, videoDownloadTask.vid);
			Intent intent = new Intent(context, DownloadService.class);
			context.startService(intent);
			result = true;
		}

		return result;
	}

	public static void updateVersion(final Context mContext) {
		// Allows the check on mobile data as well. update() is called before auto-popup is turned
		// off and before the listener is set. The listener shows the update dialog for status 0,
		// the latest-version toast for 1 and 3, and the no-Wi-Fi toast for 2; other statuses are
		// ignored.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(mContext);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent
				.setUpdateListener(new UmengUpdateListener() {

					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						switch (updateStatus) {
						case 0: // has update
							UmengUpdateAgent.showUpdateDialog(mContext,
									updateInfo);
							break;
						case 1: // has no update
							Toast.makeText(mContext,
									R.string.is_the_latest_version,
									Toast.LENGTH_SHORT).show();
							break;
						case 2: // none wifi
							Toast.makeText(mContext,
									R.string.no_wifi_connection_message,
									Toast.LENGTH_SHORT).show();
							break;
						case 3: // time out
							Toast.makeText(mContext,
									R.string.is_the_latest_version,
									Toast.LENGTH_SHORT).show();
							break;
						}
					}
				});
	}

	public static void updateDownloadTaskStatus(Context context) {
		HashMap<String, VideoDownloadTask> hashMap = DownloadService.videoDownloadTaskMap;
		// Returns at once when the map is null or empty; otherwise it pauses each task's
		// downloader and saves that task by vid. Each entry must already have a downloader.
		if (null == hashMap || hashMap.isEmpty())
			return;

		Iterator<String> it = hashMap.keySet().iterator();
		while (it.hasNext()) {
			String vid = it.next();
			DownloadService.videoDownloadTaskMap.get(vid).getDownloader()
					.pause();
			ExamORM.getInstance(context).addOrUpdateDownloadTask(
					hashMap.get(vid), vid);
		}
	}

	public static void stopDownloadService(Context context) {

		Intent intent = new Intent(context, DownloadService.class);
		context.stopService(intent);
	}

	public static void updateUserInfo(Context context) {

		// Saves the current account name with an empty password, the current time in milliseconds
		// and 0 through insertOrUpdateAccount.
		Account account = new Account();
		account.userName = getAccountName();
		account.password = "";
		ExamORM.getInstance(context).insertOrUpdateAccount(account,
				System.currentTimeMillis(), 0);
	}

	public static void logout(Context context) {

		// Order matters: the old name is kept and updateUserInfo saves the current name before
		// setAccountName(null) clears it. Tasks are then paused and saved before the service
		// stops.
		setOldUserName(getAccountName());
		setSelectTest(context, false);
		updateUserInfo(context);
		setAccountName(null);
		setLogout(context, true);
		updateDownloadTaskStatus(context);
		stopDownloadService(context);
	}

	public static void quit(Activity context) {

		// 保存手机使用时间
		Utils.setLifeTime(context, Utils.getLifeTime());
		updateDownloadTaskStatus(context);
		stopDownloadService(context);
		context.finish();
	}

	private static String getImei(Context context) {

		// Reads the device ID once and caches it; a null or empty result leaves the cache empty,
		// so the next call asks again.
		if (TextUtils.isEmpty(IMEI)) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = telephonyManager.getDeviceId();
		}
		return IMEI;
	}

	/**
	 * 获取设备mac地址
	 */
	public static String getWifiMacAddress(Context context) {

		// If no address is cached and Wi-Fi is off, this turns Wi-Fi on, polls up to 10 times 500
		// ms apart (about 5 seconds at most), then turns it off again. If Wi-Fi is already on and
		// the address is null, it returns null right away. The sleeps block the caller, so the
		// report methods call it on the pool.
		if (TextUtils.isEmpty(MAC_ADDRESS)) {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifi == null)
				return null;
			WifiInfo info = wifi.getConnectionInfo();

			MAC_ADDRESS = info.getMacAddress();
			if (MAC_ADDRESS != null)
				return MAC_ADDRESS;

			// wlan is disable?
			if (!wifi.isWifiEnabled()) {
				wifi.setWifiEnabled(true);
				for (int i = 0; i < 10; i++) {
					info = wifi.getConnectionInfo();
					MAC_ADDRESS = info.getMacAddress();
					if (MAC_ADDRESS != null)
						break;

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				wifi.setWifiEnabled(false);
			}
		}

		return MAC_ADDRESS;
	}

	/**
	 * 服务器端数据统计
	 */
	public static void notifyServerCount(final Context context) {

		// Runs only when ExamORM has a last user. The query holds the action, the count type and
		// the cached MAC address and IMEI. URLEncoder.encode(String) uses the platform default
		// encoding. Failures are printed and dropped, and the parse result is ignored.
		ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {

			@Override
			public void run() {

				try {
					Account account = ExamORM.getInstance(context)
							.queryLastUser();
					if (account != null) {
						StringBuilder prefix = new StringBuilder();
						prefix.append("Action=OpenCount")
								.append("&CountType=").append("Aphone_XY")
								.append("&PcMac=")
								.append(Utils.getWifiMacAddress(context))
								.append("&PcImei=").append(Utils.getImei(context));
						String url = String
								.format(context.getString(R.string.record_api), TripleDES
										.keyEncrypt(URLEncoder.encode(prefix
												.toString())));

						HttpDownload downloader = new HttpDownload(url);
						RecordParser.parseRecord(downloader.getContent());
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpDownloadException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void notifyServerLogin(final Context context,
			final String userName) {

		ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {

			@Override
			public void run() {

				try {
					Account account = ExamORM.getInstance(context)
							.queryLastUser();
					if (account != null) {
						StringBuilder prefix = new StringBuilder();
						// The login report leaves out the MAC address and IMEI and sends only the
						// given userName after the action and count type.
						prefix.append("Action=LoginCount").append("&CountType=")
								.append("Aphone_XY").append("&UserName=")
								.append(userName);
						String url = String
								.format(context.getString(R.string.record_api),
										TripleDES
												.keyEncrypt(URLEncoder
														.encode(prefix
																.toString())));

						HttpDownload downloader = new HttpDownload(url);
						RecordParser.parseRecord(downloader.getContent());
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpDownloadException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void notifyServerPlayOrDownload(final Context context,
			final String vid, final String videoType) {

		ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {

			@Override
			public void run() {

				try {
					Account account = ExamORM.getInstance(context)
							.queryLastUser();
					if (account != null) {
						StringBuilder prefix = new StringBuilder();
						// Adds the video ID and the caller's videoType to the device fields used
						// by the other reports.
						prefix.append("Action=VideoCount")
								.append("&CountType=").append("Aphone_XY")
								.append("&PcMac=")
								.append(Utils.getWifiMacAddress(context))
								.append("&PcImei=").append(Utils.getImei(context))
								.append("&VideoID=").append(vid)
								.append("&VideoType=").append(videoType);
						String url = String
								.format(context.getString(R.string.record_api),
										TripleDES.keyEncrypt(URLEncoder
												.encode(prefix.toString())));

						HttpDownload downloader = new HttpDownload(url);
						RecordParser.parseRecord(downloader.getContent());
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpDownloadException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void notifyServerQuestion(final Context context) {

		ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {

			@Override
			public void run() {

				try {
					Account account = ExamORM.getInstance(context)
							.queryLastUser();
					if (account != null) {
						StringBuilder prefix = new StringBuilder();
						// Same request as notifyServerCount except that the action is
						// QuestionCount.
						prefix.append("Action=QuestionCount")
								.append("&CountType=").append("Aphone_XY")
								.append("&PcMac=")
								.append(Utils.getWifiMacAddress(context))
								.append("&PcImei=").append(Utils.getImei(context));
						String url = String
								.format(context.getString(R.string.record_api),
										TripleDES.keyEncrypt(URLEncoder
												.encode(prefix.toString())));

						HttpDownload downloader = new HttpDownload(url);
						RecordParser.parseRecord(downloader.getContent());
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpDownloadException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void notifyServerFreePlay(final Context context,
			final String vid) {

		ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {

			@Override
			public void run() {

				try {
					Account account = ExamORM.getInstance(context)
							.queryLastUser();
					if (account != null) {
						StringBuilder prefix = new StringBuilder();
						// Sends the device fields and the video ID, without the video type used by
						// notifyServerPlayOrDownload.
						prefix.append("Action=FreeCount")
								.append("&CountType=").append("Aphone_XY")
								.append("&PcMac=")
								.append(Utils.getWifiMacAddress(context))
								.append("&PcImei=")
								.append(Utils.getImei(context))
								.append("&VideoID=").append(vid);
						String url = String
								.format(context.getString(R.string.record_api),
										TripleDES.keyEncrypt(URLEncoder
												.encode(prefix.toString())));

						HttpDownload downloader = new HttpDownload(url);
						RecordParser.parseRecord(downloader.getContent());
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpDownloadException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	// 累加手机使用时间
	public static void addLifeTime(long lifeTime) {

		// Adds to a running total that getLifeTime() divides by 1000, so the argument is in
		// milliseconds.
		ExamApplication.mLifeTime += lifeTime;
	}
	
	public static long getLifeTime() {
		
		// Integer division truncates: a total of 90500 gives 90.
		return ExamApplication.mLifeTime / 1000;
	}
	
	public static void notifyServerTime(final Context context) {

		ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {

			@Override
			public void run() {

				try {
					Account account = ExamORM.getInstance(context)
							.queryLastUser();
					if (account != null) {
						StringBuilder prefix = new StringBuilder();
						// Sends the stored seconds from getLifeTime(context), not the in-memory
						// total, which quit writes to preferences.
						prefix.append("Action=TimesCount")
								.append("&CountType=").append("Aphone_XY")
								.append("&PcMac=")
								.append(Utils.getWifiMacAddress(context))
								.append("&PcImei=").append(Utils.getImei(context))
								.append("&Times=").append(Utils.getLifeTime(context));
						String url = String
								.format(context.getString(R.string.record_api), TripleDES
										.keyEncrypt(URLEncoder.encode(prefix
												.toString())));
						HttpDownload downloader = new HttpDownload(url);
						int result = RecordParser.parseRecord(downloader.getContent());
						// The stored time is reset to 0 only when parseRecord returns 1; any other
						// result or a failed request keeps it for the next report.
						if(result == 1)
							Utils.setLifeTime(context, 0);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpDownloadException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The Context overload reads the stored seconds from preferences, while getLifeTime() reads
	 * the in-memory milliseconds converted to seconds.
	 */
	public static long getLifeTime(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		return sharedPreferences.getLong("LIFE_TIME_KEY", 0);
	}

	@SuppressLint("NewApi")
	public static void setLifeTime(Context context, long lifeTime) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putLong("LIFE_TIME_KEY", lifeTime).commit();
	}
	
	/**
	 * 获得提问界面提问的状态
	 */
	public static int getQuestionState(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		// The default is 0 until setQuestionState stores another value.
		return sharedPreferences.getInt("STATE_KEY", 0);
	}

	@SuppressLint("NewApi")
	public static void setQuestionState(Context context, int state) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putInt("STATE_KEY", state).commit();
	}
	
	/**《获取屏幕的高度》*/
	public static int getScreenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// Fills the metrics from the activity's default display, so the result is in pixels for
		// the current orientation.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	/**《获取屏幕的宽度》*/
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	};
	
	/**
	 * 取SDCard根目录
	 * 
	 * @return SDCard根目录
	 */
	private static File GetSdcardDirectory() {
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * 取SD卡总的容量（大小的单位是G）
	 * 
	 * @return SDCard总的容量
	 */
	public static float getSDTotalSize() {
		
		// Total bytes are first cut to whole megabytes by integer division, then turned into
		// gigabytes: 3,000,000 blocks of 4096 bytes is 11718 MB, and 11718 / 1024 gives about
		// 11.443, rounded to 11.44.
		File pathFile = GetSdcardDirectory();
		StatFs statfs = new StatFs(pathFile.getPath());
		long nTotalBlocks = statfs.getBlockCount(); // 获取SD卡总数据块的数目
		long nBlocSize = statfs.getBlockSize(); // 获取数据块大小
		long nSDTotalSize = nTotalBlocks * nBlocSize / 1024 / 1024;// SD卡总容量（MB单位）
		
		float result = nSDTotalSize / 1024.0f;
        // new BigDecimal(float) takes the float's exact binary value; setScale(2, ROUND_HALF_UP)
        // then rounds it to two decimals before it is turned back into a float.
        BigDecimal bigDecimal = new BigDecimal(result);            
        return  bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();          
	}

	/**
	 * 取SD可用容量（大小的单位是G）
	 * 
	 * @return
	 */
	public static float getnFreeBlockSize() {
		StatFs statfs = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// The cast to long before multiplying keeps the byte count from overflowing int. 500,000
		// free blocks of 4096 bytes is 2,048,000,000 bytes, or about 1.907 GB, which rounds to
		// 1.91.
		long totalsize = (long) statfs.getBlockSize() * statfs.getAvailableBlocks();

		float result =  totalsize / 1024.0f / 1024.0f / 1024.0f;
        BigDecimal bigDecimal = new BigDecimal(result);            
        return  bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * 取下载的总大小（大小的单位是G）
	 * 
	 * @return
	 */
	public static float getdownloadSize() {
		// Adds up the end field of every task in the shared map as a byte count; a task queued by
		// downLoad starts with end 1. Two tasks with end 536,870,912 add up to exactly 1.00.
		long sum = 0;
		Iterator<String> it = DownloadService.videoDownloadTaskMap.keySet()
				.iterator();
		while (it.hasNext()) {
			String vid = it.next();
			sum = sum + DownloadService.videoDownloadTaskMap.get(vid).end;
		}
		
		float result = sum / 1024.0f / 1024.0f / 1024.0f;
        BigDecimal bigDecimal = new BigDecimal(result);            
        return  bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
}
