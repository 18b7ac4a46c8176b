/*
 * Base class for the app's Robolectric tests, which run its screens against a local stub server.
 * Before each test it calls StubServer.start, mounts external storage with free blocks and reports
 * a connected Wi-Fi network. After each test it pauses running downloads and clears the static
 * state that outlives an activity. The static helpers open activities through their full
 * lifecycle, read the intents they start, and turn the main looper so work posted from background
 * threads runs. waitFor is how tests wait for anything loaded over the network.
 */
package com.zalravio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalravio.activity.LoginActivity;
import com.zalravio.db.ExamORM;
import com.zalravio.model.VideoDownloadTask;
import com.zalravio.service.DownloadService;
import com.zalravio.stub.StubServer;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Shared setup for the app's tests: the stub server started once, external storage mounted with
 * free space, Wi-Fi on, and the process-wide statics of the app reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected StubServer server;

	@Before
	public void setUpHost() {
		server = StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available block counts for the storage root, so free-space checks such
		// as PreloadUtils.getBlockSize find room for downloads.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 60000);
		setWifi(true);
	}

	@After
	public void resetApp() throws Exception {
		// Running downloads are paused before the map is cleared, so none keeps running without an
		// entry that reaches it.
		for (VideoDownloadTask task : DownloadService.videoDownloadTaskMap.values()) {
			if (task.getDownloader() != null)
				task.getDownloader().pause();
		}
		DownloadService.videoDownloadTaskMap.clear();
		// The database singleton is dropped by reflection, so the next test's getInstance builds
		// it again on that test's application.
		Field orm = ExamORM.class.getDeclaredField("mExamORM");
		orm.setAccessible(true);
		orm.set(null, null);
		// Resets the static login state so no user stays logged in for the next test.
		ExamApplication.mUserName = null;
		ExamApplication.mOldUserName = null;
		ExamApplication.mAccount = null;
		ExamApplication.mLifeTime = 0;
		UmengUpdateAgent.setUpdateListener(null);
		UmengUpdateAgent.setUpdateAutoPopup(true);
	}

	/** The device's network: Wi-Fi, or a mobile connection with the Wi-Fi radio off. */
	protected static void setWifi(boolean on) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Connected either way: with on false the network is a mobile connection, not an absent
		// one.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		app.getSystemService(WifiManager.class).setWifiEnabled(on);
	}

	protected static void idle() {
		// Runs every task already due on the main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	protected static void waitFor(BooleanSupplier condition) {
		// The 15-second limit is checked after each round, so a condition that never holds fails
		// the test instead of hanging it; each round sleeps 20 ms so background threads can make
		// progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets background work that shows nothing run for a while, the main looper turning. */
	protected static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Reuses waitFor with a time condition so the looper keeps turning; millis must stay under
		// waitFor's 15-second limit, or the wait fails with its error.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		// setup drives create, start and resume and makes the activity visible, so its views are
		// laid out when this returns.
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next activity the given one started, checked to be of the class expected. */
	protected static Intent started(Activity from, Class<?> expected) {
		// Takes the intent off the shadow's queue, so successive calls see successive starts; an
		// intent with no component, such as a view action, fails at getClassName.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + intent);
		return intent;
	}

	/** Logs in through the login screen as the seeded student (or another user). */
	protected static void login(String user, String password) {
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_login).performClick();
		// The wait ends when the login screen finishes itself; if it never does, waitFor fails
		// after 15 seconds.
		waitFor(login::isFinishing);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		// Idles after the click so anything the click posted to the main looper has run before the
		// test checks the screen.
		idle();
	}
}
