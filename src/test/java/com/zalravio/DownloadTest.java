/*
 * Runs lecture download and video playback from end to end against the stub server. A lecture is
 * queued from the class lectures screen, the service that startService asked for is run by hand,
 * and the saved file is checked byte for byte against the server's bytes. For pause, resume and
 * delete, a Gate listener wraps the service's download listener. It holds the download thread
 * after its first chunk until the main thread is inside Thread.join, so the tap lands while the
 * download is running. The player test gives fake media info for the streamed URL, plays 65
 * seconds, and checks that the next open seeks back to the saved spot. The tests share the static
 * DownloadService.videoDownloadTaskMap and the download folder on disk.
 */
package com.zalravio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bokecc.sdk.mobile.download.DownloadListener;
import com.zalravio.activity.DownloadActivity;
import com.zalravio.activity.KejianActivity;
import com.zalravio.activity.PlayerActivity;
import com.zalravio.db.ExamORM;
import com.zalravio.model.VideoDownloadTask;
import com.zalravio.service.DownloadService;
import com.zalravio.stub.StubServer;
import com.zalravio.util.Utils;
import com.zalravio.view.KejianItemView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Download and play, the player and the downloads screen: DownloadService and the SDK stand-in. */
public class DownloadTest extends AppTestCase {

	/**
	 * The lecture's video id: also its row's lessionAddress, the key in videoDownloadTaskMap and
	 * the name under Utils.getLocalUrl.
	 */
	private static final String VID = "v6002";
	private final Application app = RuntimeEnvironment.getApplication();

	/** The server as seeded: other tests' study records move the lecture page the class opens on. */
	@Before
	public void freshServer() {
		// Stopping first means each test gets its own server. The inherited server field is also
		// the lock used by startHeldAtFirstChunk.
		StubServer.stop();
		server = StubServer.start();
	}

	@Test
	public void downloadQueuedFromClassLecturesReachesTheEnd() throws Exception {
		KejianItemView row = queue(VID);
		// The row already reads downloading when the task is queued, before any service runs.
		assertEquals(app.getString(R.string.downloading), text(row, R.id.download_text));
		startRequestedService();
		VideoDownloadTask task = DownloadService.videoDownloadTaskMap.get(VID);
		// The task taken from the map is the object the service updates, so polling its field sees
		// the finish.
		waitFor(() -> task.isFinished == 1);

		// 307200 bytes is 300 × 1024, the full video the server sends for this vid.
		assertFileHoldsServerBytes(VID, 307200);
		// Status 3 marks a finished task, both in memory and in the saved row.
		assertEquals(3, task.downloadStatus);
		VideoDownloadTask saved = ExamORM.getInstance(app).getDownloadEntity(VID);
		assertEquals(1, saved.isFinished);
		assertEquals(3, saved.downloadStatus);
		// On finish the service broadcasts an intent whose "finish" extra holds the lecture name.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "第2讲 会计要素与会计等式".equals(i.getStringExtra("finish"))));
	}

	@Test
	public void pauseThenResumeFromTheRowContinuesFromTaskStart() throws Exception {
		DownloadActivity downloads = startHeldAtFirstChunk();
		VideoDownloadTask task = DownloadService.videoDownloadTaskMap.get(VID);
		TextView status = (TextView) downloadingRow(downloads).findViewById(R.id.download_tv);

		status.performClick(); // pause
		// Read after the pause tap, task.start is the byte count written so far, so it must equal
		// the file's length.
		long atPause = task.start;
		assertEquals(app.getString(R.string.pause), status.getText().toString());
		assertTrue(atPause > 0 && atPause < 307200);
		assertEquals(atPause, new File(Utils.getLocalUrl(VID)).length());

		status.performClick(); // resume
		waitFor(() -> task.isFinished == 1);
		// seen[0] is the progress of the held first chunk and seen[1] the first progress after
		// resume. It must lie just past atPause, within one 8192-byte step. For example, with
		// atPause = 8192 it falls in (8192, 16384], which shows the download goes on from
		// task.start rather than from zero.
		long firstAfterResume = gate.seen.get(1);
		assertTrue(firstAfterResume > atPause && firstAfterResume <= atPause + 8192);
		assertFileHoldsServerBytes(VID, 307200);
		// the finished task moves to the downloaded tab
		click(downloads, R.id.nav_downloaded);
		assertEquals(View.VISIBLE, downloads.findViewById(R.id.downloaded_exp_LV).getVisibility());
		assertEquals(View.GONE, downloads.findViewById(R.id.nodownloaded_tv).getVisibility());
		row(downloads, R.id.downloaded_exp_LV, R.id.downloaded_tv).findViewById(R.id.downloaded_tv).performClick();
		// Tapping a downloaded row opens the player on the local file, not the stream.
		assertEquals(Utils.getLocalUrl(VID), started(downloads, PlayerActivity.class).getStringExtra("filepath"));
	}

	@Test
	public void deleteFromTheDownloadingTabRemovesTaskFileAndRow() throws Exception {
		DownloadActivity downloads = startHeldAtFirstChunk();
		downloadingRow(downloads).findViewById(R.id.download_tv).performClick(); // pause
		assertTrue(new File(Utils.getLocalUrl(VID)).exists());
		DownloadService.videoDownloadTaskMap.get(VID).end = 1;	// the size not known yet: no progress shown
		((BaseExpandableListAdapter) ((ExpandableListView) downloads.findViewById(R.id.downloading_exp_LV))
				.getExpandableListAdapter()).notifyDataSetChanged();
		assertEquals(0, ((ProgressBar) downloadingRow(downloads).findViewById(R.id.downloadtask_progressbar)).getProgress());

		// Manage mode is what shows each row's delete button.
		click(downloads, R.id.download_manage_ll);
		View delete = downloadingRow(downloads).findViewById(R.id.downloading_detele_tv);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Lets the deletion's queued main-thread work finish before the checks.
		idle();

		assertFalse(DownloadService.videoDownloadTaskMap.containsKey(VID));
		assertNull(ExamORM.getInstance(app).getDownloadEntity(VID));
		assertFalse(new File(Utils.getLocalUrl(VID)).exists());
		assertNull(downloadingRow(downloads));
		assertEquals(View.VISIBLE, downloads.findViewById(R.id.nodownloading_tv).getVisibility());
	}

	@Test
	public void playerSavesPositionWhenSurfaceGoesAndSeeksBackOnNextOpen() {
		login("student", "123456");
		KejianActivity lectures = open(KejianActivity.class, kejianIntent());
		waitFor(() -> lectureRow(lectures, VID) != null);
		lectureRow(lectures, VID).findViewById(R.id.download_layout).performClick(); // play mode: tap plays
		Intent play = started(lectures, PlayerActivity.class);
		// The shadow player accepts only URLs that have media info. 1835000 ms is 1835 s, or 30:35
		// as checked below, and 500 ms is the delay before it is ready.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18765/video/" + VID),
				new ShadowMediaPlayer.MediaInfo(1835000, 500));

		ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class, play).setup();
		SurfaceHolder.Callback surface = surfaceCreated(first.get());
		// The first 500 ms gets the player prepared, and the remaining 65000 ms play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 + 65000)); // prepared, plays 65 s
		first.pause();
		// The fake holder never destroys its surface, so this is called by hand before the saved
		// position is read.
		surface.surfaceDestroyed(null);
		first.stop().destroy();
		int saved = ExamORM.getInstance(app).getVideoPositionByVid(VID);
		// The window allows for the few milliseconds beyond 65 s that playback may have run.
		assertTrue(saved >= 65000 && saved < 66000);

		PlayerActivity second = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		surfaceCreated(second);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TextView position = (TextView) second.findViewById(R.id.playDuration);
		// 01:05 is the 65 s saved by the first player.
		waitFor(() -> "01:05".equals(position.getText().toString()));
		assertEquals("30:35", ((TextView) second.findViewById(R.id.videoDuration)).getText().toString());
	}

	/** Opens the class lectures as the class list does, turns on download mode and taps the lecture's download. */
	private KejianItemView queue(String vid) {
		new File(Utils.getLocalUrl(vid)).delete(); // the download folder outlives a test
		login("student", "123456");
		KejianActivity lectures = open(KejianActivity.class, kejianIntent());
		waitFor(() -> lectureRow(lectures, vid) != null);
		click(lectures, R.id.download);
		// The row is fetched again after download mode is switched on, since the list may rebind
		// its views.
		KejianItemView row = lectureRow(lectures, vid);
		row.findViewById(R.id.download_layout).performClick();
		idle();
		assertTrue(DownloadService.videoDownloadTaskMap.containsKey(vid));
		return row;
	}

	private static Intent kejianIntent() {
		Bundle bundle = new Bundle();
		bundle.putString("KEMU_ID_KEY", "1011");
		bundle.putString("KEMU_NAME_KEY", "会计基础");
		bundle.putString("BANJI_ID_KEY", "5001");
		bundle.putString("BANJI_NAME_KEY", "会计基础精讲班");
		bundle.putString("BANJI_IS_DOWNLOAD", "1");
		return new Intent(RuntimeEnvironment.getApplication(), KejianActivity.class).putExtras(bundle);
	}

	/** The host's part: run the service that startService asked for. */
	private void startRequestedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		// Robolectric never runs a service that startService asks for, so it is built and given
		// start id 1 here.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Set by startHeldAtFirstChunk. The pause test reads its seen list.
	 */
	private Gate gate;

	/**
	 * Queues VID, opens the downloads tab and starts the service. The download thread is held after
	 * its first chunk until the main thread's pause waits for it, so the tap lands mid-download. The
	 * stub server answers no video while its lock is held, so the gate is in place before the first byte.
	 */
	private DownloadActivity startHeldAtFirstChunk() throws Exception {
		queue(VID);
		DownloadActivity downloads = open(DownloadActivity.class);
		synchronized (server) {
			startRequestedService();
			VideoDownloadTask task = DownloadService.videoDownloadTaskMap.get(VID);
			gate = new Gate(task.getDownloadListener());
			// The gate passes every call on to the service's own listener, so the service behaves
			// as before and the gate only observes and holds.
			task.getDownloader().setDownloadListener(gate);
		}
		// Fails if the first chunk does not arrive within 10 seconds.
		assertTrue(gate.reached.await(10, TimeUnit.SECONDS));
		return downloads;
	}

	private static class Gate implements DownloadListener {
		final DownloadListener service;
		final CountDownLatch reached = new CountDownLatch(1);
		/**
		 * Captured at construction, which happens on the test's main thread.
		 */
		final Thread main = Thread.currentThread();
		final List<Long> seen = new CopyOnWriteArrayList<Long>();

		Gate(DownloadListener service) {
			this.service = service;
		}

		@Override
		public void onProgress(long current, long total, String vid) {
			service.onProgress(current, total, vid);
			seen.add(current);
			// Only the first chunk is held. After it sets the latch free, the download thread
			// waits until the main thread's stack shows Thread.join, or until 10 seconds pass.
			// Later chunks run without delay.
			if (reached.getCount() > 0) {
				reached.countDown();
				long end = System.currentTimeMillis() + 10000;
				while (!joining(main) && System.currentTimeMillis() < end)
					sleep();
			}
		}

		/**
		 * True if any frame on the thread's stack is Thread.join.
		 */
		private static boolean joining(Thread thread) {
			for (StackTraceElement e : thread.getStackTrace())
				if (e.getClassName().equals("java.lang.Thread") && e.getMethodName().equals("join"))
					return true;
			return false;
		}

		private static void sleep() {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again instead of losing it. The caller's loop still ends
				// by its deadline.
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void onFinish(String vid) {
			service.onFinish(vid);
		}

		@Override
		public void onCancel(String vid) {
			service.onCancel(vid);
		}

		@Override
		public void onFail(String vid, String error) {
			service.onFail(vid, error);
		}
	}

	private static KejianItemView lectureRow(KejianActivity lectures, String vid) {
		// Runs pending main-thread work and lays out the list so its child views exist. Only rows
		// that are on screen are searched, and it returns null if the vid is not among them.
		idle();
		ListView list = (ListView) lectures.findViewById(R.id.detail_list);
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child instanceof KejianItemView && vid.equals(((KejianItemView) child).getKejian().lessionAddress))
				return (KejianItemView) child;
		}
		return null;
	}

	/** The first row of the downloading tab, or null. */
	private static View downloadingRow(DownloadActivity downloads) {
		return row(downloads, R.id.downloading_exp_LV, R.id.download_tv);
	}

	/** The first row of a tab's list that holds the view id, or null. */
	private static View row(DownloadActivity downloads, int listId, int id) {
		idle();
		ListView list = (ListView) downloads.findViewById(listId);
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(id) != null)
				return list.getChildAt(i);
		}
		return null;
	}

	/**
	 * A fixed 480 by 1600 layout gives the list real children to search without a window.
	 */
	private static void layout(ViewGroup list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
	}

	private static SurfaceHolder.Callback surfaceCreated(PlayerActivity player) {
		SurfaceView view = (SurfaceView) player.findViewById(R.id.playerSurfaceView);
		// The first callback is the one the player registered on its surface holder.
		SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
		callback.surfaceCreated(view.getHolder());
		return callback;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void assertFileHoldsServerBytes(String vid, int length) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(Utils.getLocalUrl(vid)).toPath());
		assertEquals(length, bytes.length);
		for (int i = 0; i < length; i++)
			assertEquals("byte " + i, StubServer.videoByte(vid, i), bytes[i]);
	}
}
