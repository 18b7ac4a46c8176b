/*
 * Walks the free course screens against the stub server: home, the free exam tiles, free subjects,
 * free classes and free lectures. Each test reaches its screen by tapping through the screens
 * before it (openFree, subjectsOfFirstTile, classesOfFirstSubject, lecturesOfFirstClass), so
 * deeper tests replay the whole path. Stopping and restarting the server covers failed loads,
 * retries and the cached tiles. The list helpers shift every position by one for the
 * pull-to-refresh header row.
 */
package com.zalravio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalravio.activity.FreeActivity;
import com.zalravio.activity.FreeBanjiActivity;
import com.zalravio.activity.FreeKeJianActivity;
import com.zalravio.activity.FreeKeMuActivity;
import com.zalravio.activity.HomeActivity;
import com.zalravio.activity.MainActivity;
import com.zalravio.activity.PlayerActivity;
import com.zalravio.db.ExamORM;
import com.zalravio.model.Kejian;
import com.zalravio.model.SubjectBean;
import com.zalravio.service.DownloadService;
import com.zalravio.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, free exam tiles, free subjects, free classes, free lectures. */
public class FreeScreensTest extends AppTestCase {

	@Test
	public void homeShowsCategoryTabsWithExamGridsJumpsByPopupAndRetriesAfterFailure() {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.main_tab_home);
		// The home screen is built from the intent the main tab sent.
		Intent homeIntent = started(main, HomeActivity.class);

		// With the server down before the screen loads, its first request fails and the failed
		// view appears.
		StubServer.stop();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
		HomeActivity home = controller.get();
		View failed = home.findViewById(R.id.failed_view);
		waitFor(() -> failed.getVisibility() == View.VISIBLE);

		server = StubServer.start();
		// Tapping the failed view tries again. Success shows three tabs and hides the failed view.
		failed.performClick();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0);
		waitFor(() -> tabs.getChildCount() == 3);
		assertEquals(View.GONE, failed.getVisibility());
		assertEquals("建筑类", text(tabs.getChildAt(1)));
		GridView grid = (GridView) home.findViewById(R.id.gridView);
		assertEquals("会计从业资格", text(grid.getChildAt(0).findViewById(R.id.subject_name)));

		home.findViewById(R.id.category).performClick();
		PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
		GridView popupGrid = (GridView) popup.getContentView().findViewById(R.id.popup_gridView);
		// The popup's grid is never laid out here, so its items are built by hand before the
		// click.
		shadowOf(popupGrid).populateItems();
		popupGrid.performItemClick(popupGrid.getChildAt(2), 2, 2);
		idle();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// Choosing item 2 moves the pager to page 2 and closes the popup.
		assertEquals(2, pager.getCurrentItem());
		assertFalse(popup.isShowing());

		GridView examGrid = (GridView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView()
				.findViewById(R.id.gridView);
		examGrid.performItemClick(examGrid.getChildAt(1), 1, 1);
		// Tile 1 of that page starts no activity. Tile 0 opens the subjects screen with the exam's
		// id and name as extras.
		assertNull(shadowOf(home).getNextStartedActivity());
		examGrid.performItemClick(examGrid.getChildAt(0), 0, 0);
		Intent kemu = started(home, FreeKeMuActivity.class);
		assertEquals("301", kemu.getStringExtra("KAOSHI_ID_KEY"));
		assertEquals("执业药师", kemu.getStringExtra("KAOSHI_NAME_KEY"));

		controller.recreate();	// as after a rotation: the tabs come back from their arguments
		GridView restored = (GridView) controller.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.gridView);
		assertEquals("会计从业资格", ((SubjectBean) restored.getAdapter().getItem(0)).kaoshiName);
	}

	@Test
	public void freeTilesFollowServerRowsAreCachedAndShownFromCacheOnTheNextOpen() {
		FreeActivity free = openFree();
		assertEquals("会计从业资格", text(((ViewGroup) tiles(free).getChildAt(0)).getChildAt(1)));	// a lone tile's name
		// The second row holds two tiles.
		assertEquals(2, ((ViewGroup) tiles(free).getChildAt(1)).getChildCount());
		// The four tile rows were also written to the cache as type 0.
		assertEquals(4, ExamORM.getInstance(free).queryKaoShiList(0).size());

		StubServer.stop();
		FreeActivity again = open(FreeActivity.class, new Intent(free, FreeActivity.class));
		idle();
		// With the server down, a new screen still shows all four rows, taken from the cache.
		assertEquals(4, tiles(again).getChildCount());
		server = StubServer.start();

		((ViewGroup) tiles(again).getChildAt(1)).getChildAt(1).performClick();
		// The second tile of the second row opens exam 103.
		Intent kemu = started(again, FreeKeMuActivity.class);
		assertEquals("103", kemu.getStringExtra("KAOSHI_ID_KEY"));
		assertEquals("注册会计师", kemu.getStringExtra("KAOSHI_NAME_KEY"));
	}

	@Test
	public void freeSubjectsWithoutLecturesToastAndOthersOpenTheirClasses() {
		FreeKeMuActivity kemu = open(FreeKeMuActivity.class, subjectsOfFirstTile());
		AbsListView list = (AbsListView) kemu.findViewById(R.id.free_kemu_lv);
		// One header row plus three subjects.
		waitFor(() -> list.getCount() == 1 + 3);
		assertEquals("会计电算化", text(row(list, 2).findViewById(R.id.freekemu_name)));

		tap(list, 2);
		// The subject at index 2 has no lectures: it only shows a toast and starts nothing.
		assertEquals(kemu.getString(R.string.no_kejian), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(kemu).getNextStartedActivity());

		tap(list, 0);
		Intent banji = started(kemu, FreeBanjiActivity.class);
		// This screen passes its extras under KeMu_ keys, while the lecture screen gets
		// KEMU_ID_KEY.
		assertEquals("1011", banji.getStringExtra("KeMu_ID_KEY"));
		assertEquals("会计基础", banji.getStringExtra("KeMu_NAME_KEY"));
	}

	@Test
	public void freeClassesListAndOpenTheirLectures() {
		FreeBanjiActivity banji = open(FreeBanjiActivity.class, classesOfFirstSubject());
		AbsListView list = (AbsListView) banji.findViewById(R.id.list_view);
		// The header, two classes and one trailing row.
		waitFor(() -> list.getCount() == 1 + 2 + 1);
		assertEquals("会计基础习题班", text(row(list, 1).findViewById(R.id.banji_name)));

		tap(list, 0);
		Intent kejian = started(banji, FreeKeJianActivity.class);
		assertEquals("5001", kejian.getStringExtra("BANJI_ID_KEY"));
		assertEquals("1011", kejian.getStringExtra("KEMU_ID_KEY"));
	}

	@Test
	public void freeLecturesPageOnScrollingToTheEndUntilNoMore() {
		FreeKeJianActivity kejian = open(FreeKeJianActivity.class, lecturesOfFirstClass());
		AbsListView list = (AbsListView) kejian.findViewById(R.id.freekejian_detail_list);
		// The header, the first page of four lectures and a trailing row.
		waitFor(() -> list.getCount() == 1 + 4 + 1);
		StubServer.stop();
		scrollToEnd(list);	// page 2 fails, so it is asked for again
		pause(500);
		server = StubServer.start();
		// With the server back, reporting the idle scroll state at the list's end asks for page 2
		// again.
		kejian.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		kejian.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);	// once only while it loads
		waitFor(() -> list.getCount() == 1 + 8 + 1);
		scrollToEnd(list);
		// Pages hold four lectures, so the third page brings only two: 4 + 4 + 2 = 10.
		waitFor(() -> list.getCount() == 1 + 10 + 1);
		assertEquals("第5讲 借贷记账法下的账务处理", ((Kejian) list.getItemAtPosition(1 + 4)).kejianName);
		assertEquals("v6010", ((Kejian) list.getItemAtPosition(1 + 9)).lessionAddress);

		scrollToEnd(list);
		// A scroll past the tenth lecture only shows the no_more toast and adds no rows.
		waitFor(() -> kejian.getString(R.string.no_more).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1 + 10 + 1, list.getCount());
	}

	@Test
	public void freeLectureTapKeepsPurchaseCheckAsksOnMobileAndDownloadModeQueuesTask() {
		FreeKeJianActivity kejian = open(FreeKeJianActivity.class, lecturesOfFirstClass());
		AbsListView list = (AbsListView) kejian.findViewById(R.id.freekejian_detail_list);
		waitFor(() -> list.getCount() == 1 + 4 + 1);

		tap(list, 3);
		// Lecture index 3 is not free: it shows the purchase dialog and starts nothing.
		assertEquals(kejian.getString(R.string.dialog_free_message), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(kejian).getNextStartedActivity());

		// On mobile data, playing asks first. Only the positive button starts the player with the
		// lecture's vid.
		setWifi(false);
		tap(list, 1);
		AlertDialog wlan = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(kejian.getString(R.string.dialog_wlan_message), message(wlan));
		assertNull(shadowOf(kejian).getNextStartedActivity());
		wlan.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("v6002", started(kejian, PlayerActivity.class).getStringExtra("vid"));

		setWifi(true);
		click(kejian, R.id.freekejian_download);
		// In download mode, row 0's right-hand view queues v6001 rather than playing it.
		row(list, 0).findViewById(R.id.freekejian_right).performClick();
		assertTrue(DownloadService.videoDownloadTaskMap.containsKey("v6001"));
		assertEquals("第1讲 总论", DownloadService.videoDownloadTaskMap.get("v6001").kejianName);
	}

	@Test
	public void freeLectureDownloadNeedsWifiIsQueuedOnceAndIsNotOfferedForUnpaidLectures() {
		FreeKeJianActivity kejian = open(FreeKeJianActivity.class, lecturesOfFirstClass());
		AbsListView list = (AbsListView) kejian.findViewById(R.id.freekejian_detail_list);
		waitFor(() -> list.getCount() == 1 + 4 + 1);
		click(kejian, R.id.freekejian_download);
		// The lecture that is not free has no download button in download mode.
		assertEquals(View.INVISIBLE, row(list, 3).findViewById(R.id.freekejian_right).getVisibility());

		setWifi(false);
		row(list, 1).findViewById(R.id.freekejian_right).performClick();
		// Without Wi-Fi the download is refused with a toast and nothing is queued.
		assertEquals(kejian.getString(R.string.no_wifi_notice), ShadowToast.getTextOfLatestToast());
		kejian.getSystemService(WifiManager.class).setWifiEnabled(true);	// the radio on, but on mobile data
		row(list, 1).findViewById(R.id.freekejian_right).performClick();
		assertTrue(DownloadService.videoDownloadTaskMap.isEmpty());

		setWifi(true);
		row(list, 1).findViewById(R.id.freekejian_right).performClick();
		row(list, 1).findViewById(R.id.freekejian_right).performClick();
		// The second tap on the same lecture shows the already-cached dialog, and the map still
		// holds one task.
		assertEquals(kejian.getString(R.string.has_cached_this_lesson), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(1, DownloadService.videoDownloadTaskMap.size());
	}

	/* ---- the way through the free course screens ---- */

	private FreeActivity openFree() {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.main_tab_free);
		FreeActivity free = open(FreeActivity.class, started(main, FreeActivity.class));
		// Waits until all four tile rows are built.
		waitFor(() -> tiles(free).getChildCount() == 4);
		return free;
	}

	private static ViewGroup tiles(Activity free) {
		return (ViewGroup) free.findViewById(R.id.LLayoutparent);
	}

	private Intent subjectsOfFirstTile() {
		FreeActivity free = openFree();
		((ViewGroup) tiles(free).getChildAt(0)).getChildAt(0).performClick();
		return started(free, FreeKeMuActivity.class);
	}

	private Intent classesOfFirstSubject() {
		FreeKeMuActivity kemu = open(FreeKeMuActivity.class, subjectsOfFirstTile());
		AbsListView list = (AbsListView) kemu.findViewById(R.id.free_kemu_lv);
		waitFor(() -> list.getCount() > 1);
		tap(list, 0);
		return started(kemu, FreeBanjiActivity.class);
	}

	private Intent lecturesOfFirstClass() {
		FreeBanjiActivity banji = open(FreeBanjiActivity.class, classesOfFirstSubject());
		AbsListView list = (AbsListView) banji.findViewById(R.id.list_view);
		waitFor(() -> list.getCount() > 2);
		tap(list, 0);
		return started(banji, FreeKeJianActivity.class);
	}

	/* ---- list helpers: row i of the adapter sits below the pull-to-refresh header ---- */

	private static View row(AbsListView list, int i) {
		idle();
		// Row i is adapter position 1 + i, and getChildAt counts only views on screen, so the
		// first visible position is taken off. For example, with position 0 first on screen, i = 2
		// is child 3.
		return list.getChildAt(1 + i - list.getFirstVisiblePosition());
	}

	private static void tap(AbsListView list, int i) {
		// The position passed skips the header, and the id is always 0.
		list.performItemClick(row(list, i), 1 + i, 0);
		idle();
	}

	/** A slow upward drag of the finger, as a user scrolls the list to its end. */
	private static void scrollToEnd(AbsListView list) {
		idle();
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// The drag starts 5 px above the bottom and makes 20 moves, each a tenth of the height and
		// 200 ms apart, kept at least 5 px from the top. With a height of 1000, y reaches 5 after
		// ten moves and stays there. The finger lifts at 5000 ms.
		float y = list.getHeight() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= 20; k++) {
			y -= list.getHeight() / 10f;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 200, MotionEvent.ACTION_MOVE, x, Math.max(y, 5), 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x, Math.max(y, 5), 0));
		idle();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String message(AlertDialog dialog) {
		// Reads the message the dialog was built with, through its shadow.
		return shadowOf(dialog).getMessage().toString();
	}
}
