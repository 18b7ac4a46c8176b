/*
 * Drives the class screens end to end against the stub server: the my-classes tab, a subject's
 * class list, a class's lectures and the question centre. The helpers build on one another:
 * classes logs in and loads the courses, banji opens the first subject's classes and kejian opens
 * a class's lectures. Each test therefore starts further along the same path. List positions count
 * the pull header as row 0, so the first data row is 1. Every network load is awaited with waitFor
 * rather than assumed.
 */
package com.zalravio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravio.activity.BanjiActivity;
import com.zalravio.activity.ClassActivity;
import com.zalravio.activity.KejianActivity;
import com.zalravio.activity.MainActivity;
import com.zalravio.activity.PlayerActivity;
import com.zalravio.activity.QuestionActivity;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.model.Banji;
import com.zalravio.model.Kejian;
import com.zalravio.service.DownloadService;
import com.zalravio.stub.StubServer;
import com.zalravio.util.TripleDES;
import com.zalravio.view.MyListView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My classes, class list, class lectures, questions. */
public class ClassScreensTest extends AppTestCase {

	/** Logged in as the seeded student, the my-classes tab of the main screen, loaded. */
	private ClassActivity classes() {
		// Logging in first makes the class tab load this user's courses.
		login("student", "123456");
		MainActivity main = open(MainActivity.class);
		click(main, R.id.main_tab_class);
		// The tab only records an intent, since Robolectric does not launch started activities;
		// the test opens ClassActivity from that intent itself.
		ClassActivity c = open(ClassActivity.class, started(main, ClassActivity.class));
		ListView list = (ListView) c.findViewById(R.id.expandable_list);
		// The three rows are the header and two collapsed courses; the question badge must also
		// show its count before the tab counts as loaded.
		waitFor(() -> list.getCount() == 3 && !text(c, R.id.question).isEmpty());
		return c;
	}

	/** The shown row at list position pos (a pull header is position 0), after a frame's layout. */
	private static View row(AbsListView list, int pos) {
		// Idles 20 ms so the list lays out its children; getChildAt takes a child index, hence the
		// offset, and returns null for a row scrolled out of view.
		frame();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static void frame() {
		// Unlike idle, idleFor advances the looper clock, so callbacks due within the next 20 ms
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static String rowText(AbsListView list, int pos, int id) {
		return ((TextView) row(list, pos).findViewById(id)).getText().toString();
	}

	private static void tap(AbsListView list, int pos) {
		// performItemClick calls the list's item listener directly with the header-counted
		// position, skipping touch handling.
		list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
		idle();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first course's first subject, tapped: its class list, loaded. */
	private BanjiActivity banji(ClassActivity c) {
		ListView list = (ListView) c.findViewById(R.id.expandable_list);
		// Tapping position 1 expands the first course, which puts its first subject at position 2.
		tap(list, 1);
		tap(list, 2);
		BanjiActivity b = open(BanjiActivity.class, started(c, BanjiActivity.class));
		ListView banjis = (ListView) b.findViewById(R.id.list_view);
		// More than the header row means at least one class has arrived.
		waitFor(() -> banjis.getCount() > 1);
		return b;
	}

	private KejianActivity kejian(BanjiActivity b, int pos) {
		tap((ListView) b.findViewById(R.id.list_view), pos);
		KejianActivity k = open(KejianActivity.class, started(b, KejianActivity.class));
		ListView list = (ListView) k.findViewById(R.id.detail_list);
		// More rows than the header and footers means at least one lecture has arrived.
		waitFor(() -> list.getCount() > 1 + list.getFooterViewsCount());
		return k;
	}

	private static List<String> items(ListView list) {
		List<String> ids = new ArrayList<String>();
		// Collects only data rows, skipping the pull header and any footers; an item that is not a
		// Kejian must be a Banji, or the cast throws.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			Object item = list.getItemAtPosition(i);
			ids.add(item instanceof Kejian ? ((Kejian) item).kejianId : ((Banji) item).banjiName);
		}
		return ids;
	}

	@Test
	public void myClassesShowCoursesWithSubjectsAndAnswerCountAndRefreshReloads() {
		ClassActivity c = classes();
		ListView list = (ListView) c.findViewById(R.id.expandable_list);
		// Expanding the first course adds its two subjects: the header, that course, its two
		// subjects and the second course make 5 rows.
		tap(list, 1);
		assertEquals(5, list.getCount());
		assertEquals("会计从业资格全程班", rowText(list, 1, R.id.item_name));
		assertEquals("财经法规与会计职业道德", rowText(list, 3, R.id.item_name));
		assertEquals("1", text(c, R.id.question));
		assertEquals(View.VISIBLE, c.findViewById(R.id.question).getVisibility());

		click(c, R.id.question);
		// The badge opens the answers tab with id "0" and is cleared at once; refresh then fetches
		// the count from the server again.
		assertEquals("0", started(c, QuestionActivity.class).getStringExtra("BANJI_ID_KEY"));
		assertEquals("", text(c, R.id.question));
		click(c, R.id.refresh);
		waitFor(() -> "1".equals(text(c, R.id.question)));

		// With the first course expanded, row 2 is its first subject, and its extras carry the
		// subject id and the course id.
		tap(list, 2);
		Intent banji = started(c, BanjiActivity.class);
		assertEquals("1011", banji.getStringExtra("KEMU_ID_KEY"));
		assertEquals("8001", banji.getStringExtra("KEMU_COURSE_ID_KEY"));
	}

	@Test
	public void classListShowsTheClassesOnceAndOpensTheirLectures() {
		BanjiActivity b = banji(classes());
		ListView list = (ListView) b.findViewById(R.id.list_view);
		assertEquals("会计基础", text(b, R.id.banji_title));
		// Waits until the classes are written to the cache, then half a second more, so a list
		// that showed them twice would be caught.
		waitFor(() -> ExamORM.getInstance(b).isCachedBanji(1, "1011"));
		long until = System.currentTimeMillis() + 500;	// the loader reloads on its own thread after the insert
		waitFor(() -> System.currentTimeMillis() > until);
		// Each name appears exactly once: the reload after the cache insert must not append
		// duplicates.
		assertEquals(List.of("会计基础精讲班", "会计基础习题班"), items(list));

		// Row 2 is the second class, and its download flag is "0".
		tap(list, 2);
		Intent kejian = started(b, KejianActivity.class);
		assertEquals("5002", kejian.getStringExtra("BANJI_ID_KEY"));
		assertEquals("0", kejian.getStringExtra("BANJI_IS_DOWNLOAD"));
	}

	@Test
	public void cachedCoursesAndClassesShowWhileTheServerIsDownAndKeepTheDownloadBan() {
		BanjiActivity online = banji(classes());
		// The classes must be cached before the server stops, or the offline screens would have
		// nothing to show.
		waitFor(() -> ExamORM.getInstance(online).isCachedBanji(1, "1011"));
		// With the server stopped, every later load has to come from the database cache.
		StubServer.stop();
		MainActivity main = open(MainActivity.class);
		click(main, R.id.main_tab_class);
		ClassActivity c = open(ClassActivity.class, started(main, ClassActivity.class));
		// In the collapsed list, row 2 is the second course, read from the cache.
		assertEquals("初级会计职称精品班", rowText((ListView) c.findViewById(R.id.expandable_list), 2, R.id.item_name));
		BanjiActivity b = banji(c);
		ListView list = (ListView) b.findViewById(R.id.list_view);
		// Waits for the two cached classes, loaded without the server.
		waitFor(() -> items(list).size() == 2);
		tap(list, 2);
		// The cache returns the download flag unchanged, so the ban still holds offline.
		assertEquals("0", started(b, KejianActivity.class).getStringExtra("BANJI_IS_DOWNLOAD"));
	}

	@Test
	public void lecturesLoadPreviousOnPullAndNextOnScrollAndOpenQuestions() throws Exception {
		// Records lecture 6006 as the last one studied in class 5001, so the lecture list opens
		// around it.
		String study = "Action=Study&UserName=student&BanjiID=5001&KejianID=6006&RecordID=0";
		// The query is URL-encoded, encrypted to hex and put into the my_class URL format, the
		// same path the app's requests take.
		new HttpDownload(String.format(RuntimeEnvironment.getApplication().getString(R.string.my_class),
				TripleDES.keyEncrypt(URLEncoder.encode(study)))).getContent();
		KejianActivity k = kejian(banji(classes()), 1);
		MyListView list = (MyListView) k.findViewById(R.id.detail_list);
		// The list opens on a window around 6006, not at the first lecture.
		assertEquals(List.of("6005", "6006", "6007", "6008"), items(list));
		tap(list, 1);
		// Row 1 is lecture 6005, and its vid is passed to the player.
		assertEquals("v6005", started(k, PlayerActivity.class).getStringExtra("vid"));

		// Scrolling to the last row and then reporting an idle scroll is what makes the lecture
		// screen load the next page.
		list.setSelection(list.getCount() - 1);
		frame();
		k.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Two lectures are appended, the last of them being 6010.
		waitFor(() -> items(list).size() == 6);
		assertEquals("6010", items(list).get(5));

		long t = SystemClock.uptimeMillis();
		// Back at the top, so onScroll sets firstItemIndex to 0 and the pull can be recorded.
		list.setSelection(0);
		frame();
		// A press at y 10 and moves to 450 give a pull of (450 - 10) / 2 = 220, past the 60 dp
		// threshold at density 1, so the lift starts a refresh.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 50; y <= 450; y += 100)	// dragged down from the top
			list.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
		// The pull loads four earlier lectures before 6005, so 6001 now heads the list.
		waitFor(() -> items(list).size() == 10);
		assertEquals("6001", items(list).get(0));

		// The question button passes the class and its class id to the question screen.
		click(k, R.id.question);
		Intent q = started(k, QuestionActivity.class);
		assertEquals("5001", q.getStringExtra("BANJI_ID_KEY"));
		assertEquals("101", q.getStringExtra("CLASS_ID_KEY"));
	}

	@Test
	public void downloadModeQueuesALectureUnlessTheClassForbidsDownloads() {
		BanjiActivity b = banji(classes());
		KejianActivity paid = kejian(b, 1);
		// Switching to download mode shows a download label on each lecture row.
		click(paid, R.id.download);
		ListView list = (ListView) paid.findViewById(R.id.detail_list);
		View row = row(list, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.download_text).getVisibility());
		// The download queue is keyed by the lecture's lessionAddress, not by its id.
		String vid = ((Kejian) list.getItemAtPosition(1)).lessionAddress;
		row.findViewById(R.id.download_layout).performClick();
		assertTrue(DownloadService.videoDownloadTaskMap.containsKey(vid));
		assertEquals(paid.getString(R.string.add_cache_succeed), ShadowToast.getTextOfLatestToast());
		// The wrapped adapter does not count the header, so index 1 is the second lecture; reusing
		// the queued first row for it must reset the label.
		View recycled = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1, row, list);
		assertEquals(paid.getString(R.string.download), ((TextView) recycled.findViewById(R.id.download_text)).getText().toString());

		// Position 2 is the second class, whose flag forbids downloads, so download mode shows the
		// purchase dialog and the labels stay hidden.
		KejianActivity practice = kejian(b, 2);
		click(practice, R.id.download);
		assertEquals(practice.getString(R.string.dialog_tmall_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		View first = row((ListView) practice.findViewById(R.id.detail_list), 1);
		assertEquals(View.GONE, first.findViewById(R.id.download_text).getVisibility());
	}

	/** The question centre of my classes: answers tab first, the student's two exams cached. */
	private QuestionActivity questions(ClassActivity c) {
		click(c, R.id.question);
		// Opened from the tab's badge, so BANJI_ID_KEY is "0" and an exam must be picked before a
		// question can be sent.
		return open(QuestionActivity.class, started(c, QuestionActivity.class));
	}

	private static View page(QuestionActivity q, int pos) {
		// FragmentPagerAdapter tags its pages with this pattern; a page that does not exist yet
		// gives null, and the getView call then throws.
		return q.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos).getView();
	}

	/** Taps the my-questions tab and types text into its (focused) field. */
	private static View myQuestions(QuestionActivity q, String text) {
		((ViewGroup) ((ViewGroup) q.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(1).performClick();
		// The click went to the second child of the indicator's first child, the my-questions tab;
		// idling lets the pager switch so page 1's views exist.
		idle();
		EditText edit = (EditText) page(q, 1).findViewById(R.id.edit_text);
		edit.requestFocus();
		shadowOf(q).setCurrentFocus(edit);	// Robolectric keeps the focus it reports apart
		edit.setText(text);
		return page(q, 1);
	}

	@Test
	public void answersTabListsTeachersAnswersAndAQuestionIsSentAfterItsExamIsPicked() {
		ClassActivity c = classes();
		QuestionActivity q = questions(c);
		ListView answers = (ListView) page(q, 0).findViewById(R.id.detail_list);
		// Waits for three rows in all, the header included.
		waitFor(() -> answers.getCount() == 3);
		assertEquals("王芳", rowText(answers, 1, R.id.tea_name));
		assertTrue(rowText(answers, 1, R.id.tea_answer).startsWith("资产类账户的余额一般在借方"));

		View mine = myQuestions(q, "会计等式是什么？");
		ListView asked = (ListView) mine.findViewById(R.id.detail_list);
		waitFor(() -> asked.getCount() == 3);
		// Sending before an exam is picked only shows a toast.
		mine.findViewById(R.id.submit).performClick();
		assertEquals(q.getString(R.string.null_select_test), ShadowToast.getTextOfLatestToast());

		mine.findViewById(R.id.select_test).performClick();
		// The picker is a CorpusSelectionDialog, and the only child of its content is the exam
		// list.
		ListView exams = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric does not lay out the dialog's list by itself, so populateItems builds its
		// rows.
		shadowOf(exams).populateItems();
		// This list has no header, so row 1 is the student's second exam.
		assertEquals("初级会计职称", rowText(exams, 1, R.id.text_value));
		tap(exams, 1);
		mine.findViewById(R.id.submit).performClick();
		// The sent question appears at the top, just below the header, with the chosen exam's
		// name, and the field is emptied.
		waitFor(() -> asked.getCount() == 4);
		assertEquals("会计等式是什么？", rowText(asked, 1, R.id.stu_question));
		assertEquals("初级会计职称", rowText(asked, 1, R.id.stu_banji));
		assertEquals("", ((EditText) mine.findViewById(R.id.edit_text)).getText().toString());
		myQuestions(q, "借贷记账法是什么？");
		mine.findViewById(R.id.submit).performClick();	// the exam is asked again for each question
		assertEquals(q.getString(R.string.null_select_test), ShadowToast.getTextOfLatestToast());

		// From a lecture list the exam comes with the screen: no picker, and every question is sent.
		KejianActivity k = kejian(banji(c), 1);
		click(k, R.id.question);
		// recreate rebuilds the activity, so the exam that came with the lecture list must survive
		// the rebuild.
		ActivityController<QuestionActivity> screen = Robolectric.buildActivity(QuestionActivity.class,
				started(k, QuestionActivity.class)).setup().recreate();	// as after a rotation
		QuestionActivity lecture = screen.get();
		View own = page(lecture, 1);
		// The exam comes from the lecture, so the picker stays hidden.
		assertEquals(View.GONE, own.findViewById(R.id.select_test).getVisibility());
		ListView sent = (ListView) own.findViewById(R.id.detail_list);
		waitFor(() -> sent.getCount() == 4);
		for (String text : List.of("什么是会计分录？", "什么是试算平衡？")) {
			int count = sent.getCount();
			myQuestions(lecture, text).findViewById(R.id.submit).performClick();
			// Each send adds exactly one row and puts the new question first.
			waitFor(() -> sent.getCount() == count + 1);
			assertEquals(text, rowText(sent, 1, R.id.stu_question));
		}
		myQuestions(lecture, "还没写完");
		click(lecture, R.id.back);
		assertFalse(lecture.isFinishing());	// asks first
	}

	@Test
	public void emptyQuestionToastsAndLeavingWithTypedTextAsksFirst() {
		open(QuestionActivity.class, new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class)
				.putExtra("BANJI_ID_KEY", "0"));	// with no account it opens all the same
		QuestionActivity q = questions(classes());
		View mine = myQuestions(q, "");
		// Empty text gets its own toast, different from the missing-exam one.
		mine.findViewById(R.id.submit).performClick();
		assertEquals(q.getString(R.string.null_toast_msg), ShadowToast.getTextOfLatestToast());

		ListView asked = (ListView) mine.findViewById(R.id.detail_list);
		waitFor(() -> asked.getCount() == 3);
		shadowOf(q).setCurrentFocus(null);
		mine.findViewById(R.id.edit_text).clearFocus();
		// Nothing is asserted about this tap: it only has to be handled without throwing while no
		// field has focus.
		asked.performItemClick(row(asked, 1), 1, 0);	// a tap on a question with no field focused

		myQuestions(q, "还没写完");
		// With text typed, back shows the discard dialog first and the screen stays open.
		click(q, R.id.back);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(q.getString(R.string.discard_message), shadowOf(ask).getMessage().toString());
		assertFalse(q.isFinishing());
		// Confirming the discard finishes the screen.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(q.isFinishing());
	}
}
