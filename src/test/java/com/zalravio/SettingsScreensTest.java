/*
 * Exercises the settings sub-screens and the start-up usage reports against the stub server. Every
 * settings test reaches SettingsActivity through the downloads tab, as the app does. It then
 * clicks a row and either follows the started intent or waits for a toast or dialog. The server's
 * feedback list, latest version code and counters are set or read to steer and check each case.
 */
package com.zalravio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zalravio.activity.AboutActivity;
import com.zalravio.activity.DownloadActivity;
import com.zalravio.activity.FeedBackActivity;
import com.zalravio.activity.FreeActivity;
import com.zalravio.activity.SettingsActivity;
import com.zalravio.activity.WelcomeActivity;
import com.zalravio.db.ExamORM;
import com.zalravio.util.Utils;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** About, feedback, update check, clear cache (from the settings rows) and usage reports. */
public class SettingsScreensTest extends AppTestCase {

	/** Settings as the app opens it: the settings button of the downloads tab. */
	private static SettingsActivity settings() {
		DownloadActivity downloads = open(DownloadActivity.class);
		click(downloads, R.id.download_setting_ll);
		return open(SettingsActivity.class, started(downloads, SettingsActivity.class));
	}

	/**
	 * Compares only with the most recent toast, so a later toast hides an earlier one. Callers
	 * poll it until the expected text appears.
	 */
	private static boolean toasted(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsTheManifestVersionName() {
		SettingsActivity settings = settings();
		click(settings, R.id.setting_about_rl);
		AboutActivity about = open(AboutActivity.class, started(settings, AboutActivity.class));
		// The version name is appended directly to the label text, with no separator.
		assertEquals(about.getString(R.string.about_version) + "2.1.0",
				((TextView) about.findViewById(R.id.versiong_code)).getText().toString());
	}

	@Test
	public void feedbackSendsOnlyTypedTextAndClosesWithSuccessToast() {
		login("student", "123456");
		SettingsActivity settings = settings();
		click(settings, R.id.setting_feedback_rl);
		FeedBackActivity feedback = open(FeedBackActivity.class, started(settings, FeedBackActivity.class));
		TextView send = (TextView) feedback.findViewById(R.id.btnSubmit);
		EditText content = (EditText) feedback.findViewById(R.id.txtContent);
		// The send button stays disabled for empty and whitespace-only text, so only visible
		// characters enable it.
		assertFalse(send.isEnabled());
		content.setText("   ");
		assertFalse(send.isEnabled());
		// The nanosecond suffix makes the text unique, so the stored entry can be matched to this
		// run.
		String text = "播放很流畅 " + System.nanoTime();
		content.setText(text);
		assertTrue(send.isEnabled());
		send.performClick();
		waitFor(feedback::isFinishing);
		assertTrue(toasted(feedback.getString(R.string.feedback_success)));
		// The newest entry is the last one in the server's list. It must carry the logged-in name
		// and the exact typed text.
		Map<String, String> stored = server.feedback().get(server.feedback().size() - 1);
		assertEquals("student", stored.get("UserName"));
		assertEquals(text, stored.get("Content"));
	}

	@Test
	public void updateCheckShowsDialogForNewerVersionAndToastOtherwise() {
		SettingsActivity settings = settings();
		// The two halves use 3 and 1, which the assertions treat as newer and not newer than the
		// installed build.
		server.setLatestVersionCode(3);
		click(settings, R.id.setting_newverson_detect);
		// A progress dialog shows while the check runs, so the wait skips it and stops at the
		// first dialog of another kind.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString().contains("修复已知问题"));
		update.dismiss();

		server.setLatestVersionCode(1);
		click(settings, R.id.setting_newverson_detect);
		waitFor(() -> toasted("已是最新版本"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());	// the progress dialog is gone, no update dialog
	}

	@Test
	public void clearCacheEmptiesCachedListsAndToasts() {
		Application app = RuntimeEnvironment.getApplication();
		open(FreeActivity.class);
		// Opening the free screen fills the cache entry checked with 0. Waiting for it ensures
		// clear cache has something to remove.
		waitFor(() -> ExamORM.getInstance(app).isCachedKaoShi(0));
		SettingsActivity settings = settings();
		click(settings, R.id.setting_clear_cache_container);
		waitFor(() -> toasted(app.getString(R.string.clear_cache_msg)));
		assertFalse(ExamORM.getInstance(app).isCachedKaoShi(0));
	}

	@Test
	public void startReportsOpenAndTimesCountOnlyWithAStoredUser() {
		Application app = RuntimeEnvironment.getApplication();
		// Snapshot of the server counters. The checks use differences from it, so increments made
		// by other tests do not matter.
		Map<String, Integer> before = server.counters();
		open(WelcomeActivity.class);
		// The first start has no stored user. Idling past the welcome delay lets it run to
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		login("student", "123456");
		// 42 is a saved usage time. After the reporting start it must read 0, which shows it was
		// consumed.
		Utils.setLifeTime(app, 42);
		open(WelcomeActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// One increment of each counter across two starts shows that only the start with a
		// logged-in user reported.
		waitFor(() -> grew(before, "OpenCount") == 1 && grew(before, "TimesCount") == 1 && Utils.getLifeTime(app) == 0);
	}

	/**
	 * A counter missing on either side counts as zero, so one created during the test yields its
	 * full value.
	 */
	private int grew(Map<String, Integer> before, String counter) {
		return server.counters().getOrDefault(counter, 0) - before.getOrDefault(counter, 0);
	}
}
