/*
 * A small stand-in for the update SDK (com.umeng.update), asking the local stub server
 * (System property "stub.server", default http://localhost:18765) for the latest version.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * update(context) reads GET <stub.server>/update off the main thread and compares its versionCode
 * with the app's own. The listener and auto popup are read when the answer is reported, on the main
 * thread, so they may be set after update() is called.
 */
public class UmengUpdateAgent {
	private static final int TIMEOUT = 5000;

	private static boolean sUpdateOnlyWifi = false;
	private static boolean sUpdateAutoPopup = true;
	private static UmengUpdateListener sUpdateListener;

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
		sUpdateOnlyWifi = updateOnlyWifi;
	}

	public static void setUpdateAutoPopup(boolean updateAutoPopup) {
		sUpdateAutoPopup = updateAutoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void update(final Context context) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		if (sUpdateOnlyWifi) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi == null || !wifi.isWifiEnabled()) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						report(context, 2, null);
					}
				});
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			@SuppressWarnings("deprecation")
			public void run() {
				int status;
				UpdateResponse response = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(
							System.getProperty("stub.server", "http://localhost:18765") + "/update").openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					String body;
					try (InputStream in = conn.getInputStream()) {
						body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					} finally {
						conn.disconnect();
					}
					JSONObject json = new JSONObject(body);
					response = new UpdateResponse();
					response.versionCode = json.getInt("versionCode");
					response.versionName = json.optString("versionName");
					response.note = json.optString("note");
					int ownVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					status = response.versionCode > ownVersionCode ? 0 : 1;
				} catch (Exception e) {
					status = 3;
					response = null;
				}
				final int updateStatus = status;
				final UpdateResponse updateInfo = response;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						report(context, updateStatus, updateInfo);
					}
				});
			}
		}, "update-check").start();
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
		// Both buttons only close the dialog in this stub, while the Umeng SDK's own update dialog
		// starts downloading the new package when the user confirms.
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage("最新版本：" + updateInfo.versionName + "\n\n" + updateInfo.note)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private static void report(Context context, int updateStatus, UpdateResponse updateInfo) {
		UmengUpdateListener listener = sUpdateListener;
		if (listener != null) {
			listener.onUpdateReturned(updateStatus, updateInfo);
		}
		if (updateStatus == 0 && sUpdateAutoPopup) {
			showUpdateDialog(context, updateInfo);
		}
	}
}
