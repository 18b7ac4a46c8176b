/*
 * Starts the app's activities with explicit intents and puts the ids and names each target reads
 * into extras. Screens that need several values take a Bundle built by the caller, which start
 * copies whole onto the intent. The question screen instead gets its two ids by name. Live lessons
 * use an implicit view intent for the URL, so the system picks the app that handles it.
 */
package com.zalravio.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalravio.activity.BanjiActivity;
import com.zalravio.activity.FreeBanjiActivity;
import com.zalravio.activity.FreeKeJianActivity;
import com.zalravio.activity.FreeKeMuActivity;
import com.zalravio.activity.GuideActivity;
import com.zalravio.activity.KejianActivity;
import com.zalravio.activity.LoginActivity;
import com.zalravio.activity.MainActivity;
import com.zalravio.activity.PlayerActivity;
import com.zalravio.activity.QuestionActivity;
import com.zalravio.activity.SettingsActivity;

/**
 * Opens the app's screens. Every caller passes an Activity context.
 */
public class IntentUtil {

	public static void startMainActivity(Context context) {

		context.startActivity(new Intent(context, MainActivity.class));
	}

	public static void startFirstGuideActivity(Context context) {

		context.startActivity(new Intent(context, GuideActivity.class));
	}

	public static void startLoginActivity(Context context) {

		context.startActivity(new Intent(context, LoginActivity.class));
	}

	public static void startSettingActivity(Context context) {

		context.startActivity(new Intent(context, SettingsActivity.class));
	}

	/**
	 * QuestionActivity reads BANJI_ID_KEY and CLASS_ID_KEY; banjiId "0" opens the answers tab.
	 */
	public static void startQuestionActivity(Context context, String banjiId,
			String classId) {

		// Unlike the Bundle-based starters, the two ids are set one by one here, so these key
		// strings must match what QuestionActivity reads.
		Intent intent = new Intent(context, QuestionActivity.class);
		intent.putExtra("BANJI_ID_KEY", banjiId);
		intent.putExtra("CLASS_ID_KEY", classId);
		context.startActivity(intent);
	}

	/**
	 * KEMU_ID_KEY, KEMU_NAME_KEY, KEMU_COURSE_ID_KEY, KEMU_COURSE_TYPE_KEY
	 */
	public static void startBanjiActivity(Context context, Bundle bundle) {

		// The bundle must already carry the keys listed above; start copies it without checking
		// them.
		start(context, BanjiActivity.class, bundle);
	}

	/**
	 * KEMU_ID_KEY, KEMU_NAME_KEY, BANJI_ID_KEY, BANJI_NAME_KEY, BANJI_IS_DOWNLOAD
	 */
	public static void startKejianActivity(Context context, Bundle bundle) {

		start(context, KejianActivity.class, bundle);
	}

	/**
	 * KAOSHI_ID_KEY, KAOSHI_NAME_KEY
	 */
	public static void startFreeKeMuActivity(Context context, Bundle bundle) {

		start(context, FreeKeMuActivity.class, bundle);
	}

	/**
	 * KeMu_ID_KEY, KeMu_NAME_KEY
	 */
	public static void startFreeBanjiActivity(Context context, Bundle bundle) {

		start(context, FreeBanjiActivity.class, bundle);
	}

	/**
	 * KEMU_ID_KEY, KEMU_NAME_KEY, BANJI_ID_KEY, BANJI_NAME_KEY
	 */
	public static void startFreeKejianActivity(Context context, Bundle bundle) {

		start(context, FreeKeJianActivity.class, bundle);
	}

	/**
	 * uid, apiKey, vid, banjiId, kejianID, and local or filepath for a downloaded file
	 */
	public static void startPlayActivity(Context context, Bundle bundle) {

		start(context, PlayerActivity.class, bundle);
	}

	/**
	 * 直播: the URL opens in the browser.
	 */
	public static void startWebViewActivity(Context context, String url) {

		// Uri.parse does not validate the URL, and if no app can handle the view intent,
		// startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	private static void start(Context context, Class<?> cls, Bundle bundle) {

		Intent intent = new Intent(context, cls);
		// putExtras copies every entry of the bundle; the key names listed above each starter are
		// what the target screen reads.
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
}
