/*
 * Drives several UI pieces inside Robolectric activities: a BaseActivity subclass written like the
 * README's, MyListView's pull to refresh through synthetic touch events, TabPageIndicator bound to
 * a ViewPager, and FastClickChecker timed with the main looper's clock. Each test builds its own
 * host activity, inflates an app layout into it where needed, and checks either the widget's
 * visible state or the calls its listeners receive. pull() and send() build one finger drag out of
 * down, move and up events that share a single down time, and idle() is called after each gesture,
 * before the asserts.
 */
package com.zalravio;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvara.utility.FastClickChecker;
import com.zalravio.indicator.TabPageIndicator;
import com.zalravio.view.MyListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Pull to refresh, the tab indicator, FastClickChecker and the README's BaseActivity. */
public class WidgetsTest extends AppTestCase {

	/** The README's example, as written there. */
	public static class HelloActivity extends com.obvara.widget.base.BaseActivity {
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        // setTheme has to come before super.onCreate and setContentView, since Android applies
	        // the theme when the window's views are created.
	        setTheme(com.obvara.widget.R.style.custom_title_theme);
	        super.onCreate(savedInstanceState);
	        setContentView(new TextView(this));
	        setTitle("你好");
	    }
	}

	@Test
	public void readmeBaseActivityShowsItsTitleAndTheLeftButtonFinishes() {
		HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
		TextView title = (TextView) hello.findViewById(com.obvara.widget.R.id.title_text);
		assertEquals("你好", title.getText().toString());
		assertTrue(title.isShown());
		assertTrue(hello.findViewById(com.obvara.widget.R.id.navigatebar) instanceof com.obvara.widget.TitleView);
		assertFalse(hello.isFinishing());
		// The title bar's left button is expected to finish the activity, which isFinishing
		// reports once finish() has been called.
		hello.findViewById(com.obvara.widget.R.id.title_button_left).performClick();
		assertTrue(hello.isFinishing());
	}

	@Test
	public void pullingTheListDownRefreshesOnceUntilComplete() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.setContentView(R.layout.freekemu_activity);
		MyListView list = (MyListView) host.findViewById(R.id.free_kemu_lv);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 30; i++)
			rows.add("row " + i);
		list.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, rows));
		idle();
		// The drags below start at the top of the list, so it must already be laid out with row 0
		// as the first visible row.
		assertTrue(list.getHeight() > 0 && list.getFirstVisiblePosition() == 0);
		final int[] refreshes = { 0 };
		list.setonRefreshListener(() -> refreshes[0]++);

		// A 20-pixel drag is expected to stay below the distance MyListView needs to start a
		// refresh.
		pull(list, 20); // too short
		assertEquals(0, refreshes[0]);
		pull(list, 600);
		assertEquals(1, refreshes[0]);
		// While a refresh is running, another full pull must not fire it again; onRefreshComplete
		// ends that state, and the next pull counts again.
		pull(list, 600); // still refreshing
		assertEquals(1, refreshes[0]);
		list.onRefreshComplete();
		pull(list, 600);
		assertEquals(2, refreshes[0]);
	}

	@Test
	public void tabIndicatorShowsTitlesFollowsThePagerAndReports() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] titles = { "答疑", "我的提问", "第三" };
		host.setContentView(R.layout.question_activity);
		ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() { return titles.length; }
			public CharSequence getPageTitle(int position) { return titles[position]; }
			public boolean isViewFromObject(View view, Object object) { return view == object; }
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(container.getContext());
				page.setText(titles[position]);
				container.addView(page);
				return page;
			}
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		TabPageIndicator indicator = (TabPageIndicator) host.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		final List<String> events = new ArrayList<String>();
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) { events.add("page " + position); }
		});
		indicator.setOnTabReselectedListener(position -> events.add("reselect " + position));
		indicator.setHideInputMethodListener(() -> events.add("hide"));
		idle();

		// The indicator's first child holds one tab view per page, in pager order.
		ViewGroup tabs = (ViewGroup) indicator.getChildAt(0);
		assertEquals(3, tabs.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
		assertTrue(tabs.getChildAt(0).isSelected());

		// Moving the pager directly must also move the selected tab, with no tap on the indicator.
		pager.setCurrentItem(2);
		assertEquals(2, indicator.getCurrentTabIndex());
		assertTrue(tabs.getChildAt(2).isSelected() && !tabs.getChildAt(0).isSelected());
		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		// Clicking the tab that is already selected keeps the page and reports a reselect instead.
		tabs.getChildAt(1).performClick();
		indicator.setSelectedTabIndex(0);
		assertEquals(0, pager.getCurrentItem());
		// Trace of the events: setCurrentItem(2) gives hide then page 2; the first click on tab 1
		// gives hide then page 1; the second click gives only reselect 1; setSelectedTabIndex(0)
		// gives hide then page 0. The page 0 that is current at setup is never reported.
		assertEquals("[hide, page 2, hide, page 1, reselect 1, hide, page 0]", events.toString());
	}

	@Test
	public void fastClickCheckerRefusesASecondTapWithinTheInterval() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		View delete = new View(host);
		View other = new View(host);
		FastClickChecker checker = new FastClickChecker();
		checker.setView(new View[] { delete, other });
		// The first tap on a view is not fast, and an immediate second tap on the same view is.
		assertFalse(checker.isFastClick(delete));
		assertTrue(checker.isFastClick(delete));
		// Taps are timed per view, so the earlier taps on delete do not make this first tap on
		// other fast.
		assertFalse(checker.isFastClick(other));
		// idleFor moves Robolectric's clock forward by two seconds, so the interval has passed and
		// the next tap on other counts as a first tap again.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(checker.isFastClick(other));
		assertTrue(checker.isFastClick(other));
	}

	/** A finger drag from near the top of the list straight down by dy pixels. */
	private static void pull(MyListView list, int dy) {
		// Every event of one gesture carries the same down time, as a single pointer stream needs.
		long down = SystemClock.uptimeMillis();
		int x = list.getWidth() / 2;
		// The drag starts 10 pixels below the list's top edge and moves in five equal steps; with
		// dy 600 the y values are 130, 250, 370, 490 and 610.
		send(list, down, MotionEvent.ACTION_DOWN, x, 10);
		for (int i = 1; i <= 5; i++)
			send(list, down, MotionEvent.ACTION_MOVE, x, 10 + dy * i / 5);
		send(list, down, MotionEvent.ACTION_UP, x, 10 + dy);
		idle();
	}

	private static void send(View view, long downTime, int action, int x, int y) {
		// The event time is read anew for each event, so the events of a gesture never go back in
		// time; the final 0 is the metaState.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		// dispatchTouchEvent handles the event synchronously, so it can go back to MotionEvent's
		// pool straight afterwards.
		event.recycle();
	}
}
