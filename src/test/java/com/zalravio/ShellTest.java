/*
 * Covers the app's shell: the welcome, guide and main start sequence, the main tabs, login from
 * settings, and a session kept across simulated restarts. Screens are followed through the intents
 * each activity starts, and outcomes that depend on the network are polled with waitFor. restart
 * rebuilds the application on the same stored state and runs the service it starts. assertLoginRow
 * and shows read the visible views, so login state and loaded lists are checked from the UI.
 */
package com.zalravio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalravio.activity.ClassActivity;
import com.zalravio.activity.DownloadActivity;
import com.zalravio.activity.FreeActivity;
import com.zalravio.activity.GuideActivity;
import com.zalravio.activity.HomeActivity;
import com.zalravio.activity.LoginActivity;
import com.zalravio.activity.MainActivity;
import com.zalravio.activity.RegisterActivity;
import com.zalravio.activity.SettingsActivity;
import com.zalravio.activity.WelcomeActivity;
import com.zalravio.json.LoginParser;
import com.zalravio.model.DownloadChildItem;
import com.zalravio.service.DownloadService;
import com.zalravio.util.Utils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Start, main screen, login / logout, session kept. */
public class ShellTest extends AppTestCase {

	@Test
	public void firstStartShowsGuideThenMainAndLaterStartsGoStraightToMain() {
		WelcomeActivity welcome = open(WelcomeActivity.class);
		// Moves the main looper clock past the welcome delay so the delayed start of the next
		// screen runs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent guideIntent = started(welcome, GuideActivity.class);
		assertTrue(welcome.isFinishing());

		GuideActivity guide = open(GuideActivity.class, guideIntent);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		// The start button is pressed only after switching to page index 3 and idling, so the page
		// change has settled.
		pager.setCurrentItem(3);
		idle();
		guide.findViewById(R.id.click_begin).performClick();
		started(guide, MainActivity.class);

		// A second start after the guide goes straight to main, which shows that the guide having
		// been seen was stored.
		WelcomeActivity second = open(WelcomeActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		started(second, MainActivity.class);
	}

	@Test
	public void mainTabsStartTheirScreensAndBackQuitsSavingUsageTime() {
		// Built through a controller so the test can later drive pause and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		int[] tabs = { R.id.main_tab_home, R.id.main_tab_free, R.id.main_tab_class, R.id.main_tab_download };
		Class<?>[] screens = { HomeActivity.class, FreeActivity.class, ClassActivity.class, DownloadActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			click(main, tabs[i]);
			started(main, screens[i]);
			// Each tab stores its index as the current tab, in the order home, free, class,
			// download.
			assertEquals(i, Utils.getInstance().getCurrentTab());
		}
		// Download was clicked last, so the previous tab is class, index 2.
		assertEquals(2, Utils.getInstance().getOldTab());

		// 7.5 s on the main screen, kept as whole seconds when leaving it
		ShadowSystemClock.advanceBy(Duration.ofMillis(7500));
		// The pause and resume cycle lets the activity count the advanced clock before back is
		// pressed. 7500 ms becomes 7, not 8, so the fraction is dropped rather than rounded.
		controller.pause().resume();
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(7, Utils.getLifeTime(main));
	}

	@Test
	public void loginFromSettingsLoadsMyClassesAndBadInputIsRefused() {
		SettingsActivity settings = open(SettingsActivity.class);
		// Before any login, both the row label and the button show the login text.
		assertLoginRow(settings, false);
		click(settings, R.id.setting_logout_rl);
		LoginActivity login = open(LoginActivity.class, started(settings, LoginActivity.class));

		// An empty password is refused locally, so the toast is checked at once without waiting.
		tryLogin(login, "student", "");
		assertEquals(login.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());
		// A wrong password reaches the server and comes back as an error toast, and no account
		// name is stored.
		tryLogin(login, "student", "654321");
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(Utils.getAccountName());
		assertNull(LoginParser.parse("%3Chtml%3E502%3C%2Fhtml%3E", "123456"));	// a reply that is no JSON is no login

		// Correct credentials finish the login screen, store the account name and clear the logout
		// flag.
		tryLogin(login, "student", "123456");
		waitFor(login::isFinishing);
		assertEquals("student", Utils.getAccountName());
		assertFalse(Utils.getLogout(login));
		settings = open(SettingsActivity.class);
		assertLoginRow(settings, true);

		ClassActivity classes = open(ClassActivity.class);
		// Polls until the user's course title is visible, which proves the class list was fetched
		// with the new session.
		waitFor(() -> shows(classes, "会计从业资格全程班"));

		// the register entry: its RESULT_OK with result_key ends the login screen too
		LoginActivity again = open(LoginActivity.class);
		click(again, R.id.login_register);
		Intent register = started(again, RegisterActivity.class);
		// Only the result code and the extra are supplied here; the register screen itself is
		// never run.
		shadowOf(again).receiveResult(register, Activity.RESULT_OK, new Intent().putExtra("result_key", true));
		assertTrue(again.isFinishing());
	}

	@Test
	public void sessionIsKeptAcrossRestartsUntilLogout() throws Exception {
		login("student", "123456");
		Context app = RuntimeEnvironment.getApplication();
		// Queues one download for the logged-in user before restarting, and the call must accept
		// it.
		assertTrue(Utils.downLoad(app, new DownloadChildItem(1011, "会计基础", 5001, "会计基础精讲班", 6001,
				"第1讲 总论", 0, 0, "v6001", "1520", "T", "王芳", "会计基础-会计基础精讲班"), R.string.class_activity));
		restart();
		assertEquals("student", Utils.getAccountName());
		assertTrue("the user's download task is back", DownloadService.videoDownloadTaskMap.containsKey("v6001"));
		ClassActivity classes = open(ClassActivity.class);
		waitFor(() -> shows(classes, "初级会计职称精品班"));

		SettingsActivity settings = open(SettingsActivity.class);
		assertLoginRow(settings, true);
		click(settings, R.id.setting_logout_rl);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Confirms the logout dialog, and idle lets its listeners run before the checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(Utils.getAccountName());
		assertNull("ClassActivity's logout listener clears the account", Utils.getAccount());
		assertLoginRow(settings, false);

		restart();
		assertNull(Utils.getAccountName());
		assertTrue("no class downloads without a user", DownloadService.videoDownloadTaskMap.isEmpty());
		assertLoginRow(open(SettingsActivity.class), false);
	}

	/** A new start of the app on the same database and preferences; the service it starts runs. */
	private void restart() throws Exception {
		// Started services are cleared after the reset so the lookup below sees only what the new
		// onCreate starts.
		resetApp();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		RuntimeEnvironment.getApplication().onCreate();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The runtime only records start requests, so the service is created by hand and
		// startCommand runs its start logic with start id 1.
		if (service != null)
			Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
	}

	private static void tryLogin(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		click(login, R.id.login_login);
	}

	private static void assertLoginRow(SettingsActivity settings, boolean loggedIn) {
		TextView row = (TextView) settings.findViewById(R.id.logout);
		Button button = (Button) settings.findViewById(R.id.loginOrlogout);
		// When logged out, both views show the login string. When logged in, the row and the
		// button use different logout strings.
		assertEquals(settings.getString(loggedIn ? R.string.settings_logout : R.string.login), row.getText().toString());
		assertEquals(settings.getString(loggedIn ? R.string.logout : R.string.login), button.getText().toString());
	}

	/** Whether a TextView showing the text is in the activity's laid-out views. */
	private static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	private static boolean shows(View view, String text) {
		// A matching but hidden TextView gives false here, yet the parent's loop still checks its
		// siblings.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view.isShown();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				if (shows(group.getChildAt(i), text))
					return true;
		}
		// Leaf views that are not a matching TextView contribute nothing.
		return false;
	}
}
