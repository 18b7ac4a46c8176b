/*
 * Walks the app from its launcher screen along the free lecture path to the player. It then visits
 * the free tiles, downloads, the settings sub-screens, login and register, and finally the
 * logged-in class, lecture and question screens. Each step opens the activity from the intent the
 * previous screen started and waits for its list rows from the stub server. shot then draws the
 * window into a bitmap and writes a numbered PNG. Native graphics and a fixed screen qualifier
 * give real images of consistent size.
 */
package com.zalravio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zalravio.activity.AboutActivity;
import com.zalravio.activity.BanjiActivity;
import com.zalravio.activity.ClassActivity;
import com.zalravio.activity.DownloadActivity;
import com.zalravio.activity.FeedBackActivity;
import com.zalravio.activity.FreeActivity;
import com.zalravio.activity.FreeBanjiActivity;
import com.zalravio.activity.FreeKeJianActivity;
import com.zalravio.activity.FreeKeMuActivity;
import com.zalravio.activity.GuideActivity;
import com.zalravio.activity.HomeActivity;
import com.zalravio.activity.KejianActivity;
import com.zalravio.activity.LoginActivity;
import com.zalravio.activity.MainActivity;
import com.zalravio.activity.PlayerActivity;
import com.zalravio.activity.QuestionActivity;
import com.zalravio.activity.RegisterActivity;
import com.zalravio.activity.SettingsActivity;
import com.zalravio.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app from its launcher screen under Robolectric against the
 * stub server, follows the screens the app opens as a device would, and saves a PNG of each screen
 * it reaches into target/screens/. Not part of `mvn test` (no Test suffix).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

	/**
	 * Incremented before each save, so the first screen is 01 and the file names sort in visiting
	 * order.
	 */
	private int count;

	@Test
	public void run() throws Exception {
		WelcomeActivity welcome = open(WelcomeActivity.class);
		shot(welcome, "welcome");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		GuideActivity guide = open(GuideActivity.class, started(welcome, GuideActivity.class));
		shot(guide, "guide");
		((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(3);
		idle();
		guide.findViewById(R.id.click_begin).performClick();
		MainActivity main = open(MainActivity.class, started(guide, MainActivity.class));
		shot(main, "main");

		// 首页 -> 免费科目 -> 免费班级 -> 免费课件 -> 播放
		click(main, R.id.main_tab_home);
		HomeActivity home = open(HomeActivity.class, started(main, HomeActivity.class));
		// The grid may be absent or empty until the exam list arrives, so both conditions are
		// polled.
		waitFor(() -> home.findViewById(R.id.gridView) != null
				&& ((GridView) home.findViewById(R.id.gridView)).getChildCount() > 0);
		GridView exams = (GridView) home.findViewById(R.id.gridView);
		shot(home, "home");
		// Clicks the first tile at position 0, because the grid has no header offset, unlike the
		// lists below.
		exams.performItemClick(exams.getChildAt(0), 0, 0);
		FreeKeMuActivity kemu = open(FreeKeMuActivity.class, started(home, FreeKeMuActivity.class));
		AbsListView kemus = loaded(kemu, R.id.free_kemu_lv);
		shot(kemu, "free_subjects");
		tap(kemus, 0);
		FreeBanjiActivity banji = open(FreeBanjiActivity.class, started(kemu, FreeBanjiActivity.class));
		AbsListView banjis = loaded(banji, R.id.list_view);
		shot(banji, "free_classes");
		tap(banjis, 0);
		FreeKeJianActivity kejian = open(FreeKeJianActivity.class, started(banji, FreeKeJianActivity.class));
		AbsListView kejians = loaded(kejian, R.id.freekejian_detail_list);
		shot(kejian, "free_lectures");
		tap(kejians, 0);
		Intent play = started(kejian, PlayerActivity.class);
		// The device's part: a playable source for the stub server's video address, a landscape screen.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(System.getProperty("stub.server",
				"http://localhost:18765") + "/video/" + play.getStringExtra("vid")), new MediaInfo(60000, 500));
		// Landscape is set before the player opens and portrait is restored after its shot, so
		// later screens keep the portrait size.
		RuntimeEnvironment.setQualifiers("+land");
		PlayerActivity player = open(PlayerActivity.class, play);
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.playerSurfaceView);
		// The fake surface holder never reports creation by itself, so the first registered
		// callback is told that the surface exists.
		shadowOf(surface).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceCreated(surface.getHolder());
		// Five idle seconds let the 500 ms preparation delay pass well before the shot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		long now = android.os.SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (100, 100) is sent so the shot shows the screen after its touch
		// handling.
		surface.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
		shot(player, "player");
		RuntimeEnvironment.setQualifiers("+port");

		// 免费 tiles
		click(main, R.id.main_tab_free);
		FreeActivity free = open(FreeActivity.class, started(main, FreeActivity.class));
		// Tiles are added to this container once data arrives, so its child count is polled.
		waitFor(() -> ((ViewGroup) free.findViewById(R.id.LLayoutparent)).getChildCount() > 0);
		shot(free, "free");

		// 下载 -> 设置 -> 关于, 反馈, 登录 -> 注册
		click(main, R.id.main_tab_download);
		DownloadActivity download = open(DownloadActivity.class, started(main, DownloadActivity.class));
		shot(download, "downloads");
		click(download, R.id.download_setting_ll);
		SettingsActivity settings = open(SettingsActivity.class, started(download, SettingsActivity.class));
		shot(settings, "settings");
		click(settings, R.id.setting_about_rl);
		shot(open(AboutActivity.class, started(settings, AboutActivity.class)), "about");
		click(settings, R.id.setting_feedback_rl);
		shot(open(FeedBackActivity.class, started(settings, FeedBackActivity.class)), "feedback");
		click(settings, R.id.setting_logout_rl);
		LoginActivity login = open(LoginActivity.class, started(settings, LoginActivity.class));
		shot(login, "login");
		click(login, R.id.login_register);
		// The register screen is only captured; the still-open login screen is then used to log
		// in.
		shot(open(RegisterActivity.class, started(login, RegisterActivity.class)), "register");
		((EditText) login.findViewById(R.id.login_username)).setText("student");
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.login_login).performClick();
		// The login screen finishing means the login reply arrived, so the class tab below sees a
		// user.
		waitFor(login::isFinishing);

		// 我的课程 -> 班级 -> 课件 -> 答疑
		click(main, R.id.main_tab_class);
		ClassActivity classes = open(ClassActivity.class, started(main, ClassActivity.class));
		AbsListView courses = loaded(classes, R.id.expandable_list);
		// Row 0 is tapped before the shot and row 1 after it, and row 1 is the tap that starts the
		// class list.
		tap(courses, 0);
		shot(classes, "my_classes");
		tap(courses, 1);
		BanjiActivity myBanji = open(BanjiActivity.class, started(classes, BanjiActivity.class));
		AbsListView myBanjis = loaded(myBanji, R.id.list_view);
		shot(myBanji, "class_list");
		tap(myBanjis, 0);
		KejianActivity myKejian = open(KejianActivity.class, started(myBanji, KejianActivity.class));
		loaded(myKejian, R.id.detail_list);
		shot(myKejian, "class_lectures");
		click(myKejian, R.id.question);
		QuestionActivity question = open(QuestionActivity.class, started(myKejian, QuestionActivity.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> true);
		shot(question, "questions");
	}

	/** A list between its pull-to-refresh header and any footer, once rows have arrived. */
	private static AbsListView loaded(Activity activity, int id) {
		// Cast to ListView because header and footer counts are only available there.
		ListView list = (ListView) activity.findViewById(id);
		// More entries than the header plus the footers means at least one data row. For example,
		// with one footer the count must exceed 2.
		waitFor(() -> list.getCount() > 1 + list.getFooterViewsCount());
		return list;
	}

	private static void tap(AbsListView list, int i) {
		idle();
		// Position 1 + i skips the pull-to-refresh header. The child index subtracts the first
		// visible position because getChildAt counts only on-screen views. For example, i = 0 with
		// nothing scrolled clicks child 1 at position 1.
		list.performItemClick(list.getChildAt(1 + i - list.getFirstVisiblePosition()), 1 + i, 0);
		idle();
	}

	private void shot(Activity activity, String name) throws Exception {
		// Idles first so pending layout is done before the size is read.
		idle();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the image matches the configured
		// screen.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// %02d pads the count, giving names such as 03-main.png.
		File file = new File("target/screens", String.format("%02d-%s.png", ++count, name));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
