/*
 * Checks the exam database layer against the application's content provider under Robolectric, and
 * the triple-DES helper used for stored passwords. Each test writes through one ExamORM instance
 * and reads the rows back. The tests cover how download tasks are filtered by account, which
 * account counts as the last user, and how each cache table is replaced per type and key. They
 * also check that clearCache empties every cache while saved accounts stay.
 */
package com.zalravio;

import static org.junit.Assert.*;

import com.zalravio.db.ExamORM;
import com.zalravio.model.Account;
import com.zalravio.model.Answer;
import com.zalravio.model.Banji;
import com.zalravio.model.KaoShi;
import com.zalravio.model.Kemu;
import com.zalravio.model.VideoDownloadTask;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** ExamORM on the real ExamProvider, and TripleDES. */
public class DataTest extends AppTestCase {

	/**
	 * One orm per test object, taken from the application Robolectric builds for the test.
	 */
	private final ExamORM orm = ExamORM.getInstance(RuntimeEnvironment.getApplication());

	@Test
	public void downloadTaskSavedIsReadBackWithAllFields() {
		Utils.setAccountName("student");
		VideoDownloadTask task = new VideoDownloadTask("免费课程", 11, "科目", 22, "班级", 33, "第一讲", 1,
				"vid-1", 100, 900, 0, 0, "12:30", "student", "T", "王老师");
		orm.addOrUpdateDownloadTask(task, "vid-1");
		// The second save under the same vid updates the existing row: the count below is 2, not
		// 3, and isFinished reads back as 1.
		task.isFinished = 1;
		orm.addOrUpdateDownloadTask(task, "vid-1");
		VideoDownloadTask mine = new VideoDownloadTask(RuntimeEnvironment.getApplication().getString(
				R.string.class_activity), 1, "k", 2, "b", 3, "j", 1, "vid-2", 0, 1, 0, 0, "1", "student", "T", "t");
		orm.addOrUpdateDownloadTask(mine, "vid-2");

		HashMap<String, VideoDownloadTask> all = orm.getDownloadTaskList("student");
		assertEquals(2, all.size());
		// Both tasks belong to student, yet a null name returns only vid-1, so the task whose
		// typeName is the class_activity string is left out of this list.
		assertEquals("[vid-1]", orm.getDownloadTaskList(null).keySet().toString());
		assertTrue(orm.getDownloadTaskList("other").isEmpty());

		VideoDownloadTask read = orm.getDownloadEntity("vid-1");
		// The last expected value was never set on the task: kemuname_banjiname reads back as the
		// subject and class names joined by a hyphen. start and end compare as 100L and 900L
		// because they are boxed as Long.
		assertEquals(Arrays.asList("免费课程", 11, "科目", 22, "班级", 33, "第一讲", 1, "vid-1", 100L, 900L, 1,
				"12:30", "student", "T", "王老师", "科目-班级"),
				Arrays.asList(read.typeName, read.kemuId, read.kemuName, read.banjiId, read.banjiName,
						read.kejianId, read.kejianName, read.downloadStatus, read.vid, read.start, read.end,
						read.isFinished, read.timeLength, read.userName, read.isAllow, read.teacher,
						read.kemuname_banjiname));
		assertEquals("第一讲", all.get("vid-1").kejianName);
		// An unknown vid gives null rather than an empty task.
		assertNull(orm.getDownloadEntity("none"));
	}

	@Test
	public void lastUserIsTheNewestAccountAndItsPasswordDecrypts() {
		// The plain password holds a space, non-ASCII text, & and =, so the round trip checked
		// below covers all of them.
		Account a = account("alice", TripleDES.keyEncrypt("密码 a&b=1"));
		orm.insertOrUpdateAccount(a, 1000, 1);
		orm.insertOrUpdateAccount(account("bob", TripleDES.keyEncrypt("x")), 2000, 1);
		// The account with the larger number is the last user: bob at 2000 beats alice at 1000.
		assertEquals("bob", orm.queryLastUser().userName);

		// Saving alice again at 3000 moves her timestamp forward, so an update replaces the number
		// rather than keeping the first one.
		orm.insertOrUpdateAccount(a, 3000, 1);
		Account last = orm.queryLastUser();
		assertEquals("alice", last.userName);
		// The stored password is kept as hex text, not raw bytes.
		assertTrue(last.password.matches("[0-9a-fA-F]+"));
		assertEquals("密码 a&b=1", TripleDES.keyDecrypt(last.password));

		// logout keeps the account with an empty password
		Utils.setAccountName("alice");
		Utils.updateUserInfo(RuntimeEnvironment.getApplication());
		// queryLastUser still finds alice's row after updateUserInfo, now with a password that
		// decrypts to "".
		assertEquals("", TripleDES.keyDecrypt(orm.queryLastUser().password));
	}

	@Test
	public void cachesAreReplacedPerTypeAndClearedByClearCache() {
		orm.insertFreeKemuList(Arrays.asList(kemu("k1", 0)), "7", 0);
		orm.insertKemuList(Arrays.asList(Arrays.asList(kemu("k2", 1))), 1);
		orm.insertKemuList(Arrays.asList(Arrays.asList(kemu("k3", 1), kemu("k4", 1))), 1);
		orm.insertFreeKemuList(Arrays.asList(kemu("k5", 0)), "7", 0);
		// A second free insert for the same course and type replaces the first, so k1 is gone.
		// kemuIds sorts through a TreeSet, so query order does not matter.
		assertEquals("[k5]", kemuIds(orm.queryKemuByFreeKaoshi(0, "7")));	// my classes' k3, k4 are type 1

		// Classes are cached per subject and type: the type 1 insert of b3 below replaces b2 and
		// leaves the type 0 b1 alone.
		orm.insertBanjiList(Arrays.asList(banji("b1", 0, "1")), "k1", 0);
		orm.insertBanjiList(Arrays.asList(banji("b2", 1, "0")), "k1", 1);
		orm.insertBanjiList(Arrays.asList(banji("b3", 1, "0")), "k1", 1);
		assertEquals("b1", orm.queryBanjiList(0, "k1").get(0).banjiId);
		List<Banji> mine = orm.queryBanjiList(1, "k1");
		assertEquals(1, mine.size());
		assertEquals("b3", mine.get(0).banjiId);
		assertEquals("0", mine.get(0).IsDownload); // the purchase check still holds from the cache

		orm.insertAnswerList(Arrays.asList(answer("r", 1)), 1);
		List<Answer> page = new ArrayList<Answer>();
		for (int i = 0; i < 25; i++)
			page.add(answer("q" + i, 0));
		// cacheFirstPageData writes on sWorker. The marker posted after it runs only once the
		// earlier write is done, because a Handler runs posted work in order.
		orm.cacheFirstPageData(page, 0);
		AtomicBoolean written = new AtomicBoolean();
		ExamORM.sWorker.post(() -> written.set(true));
		waitFor(written::get);
		List<Answer> cached = orm.queryAnswerList(0, "student");
		// Only the first 20 of the 25 answers are kept, q0 to q19 in order. The type 1 answer r is
		// untouched.
		assertEquals(20, cached.size());
		assertEquals("q19", cached.get(19).questionId);
		assertEquals(1, orm.queryAnswerList(1, "student").size());

		orm.insertOrUpdateVideoPosition("v", 1000);
		// The later position overwrites the earlier one, and the record id is stored on the same
		// vid row.
		orm.insertOrUpdateVideoPosition("v", 5000);
		orm.updateVideoPositonRecordId("v", 77);
		assertEquals(5000, orm.getVideoPositionByVid("v"));
		assertEquals(77, orm.queryVideoRecordId("v"));
		orm.deleteVideoPositionByVid("v");
		// After a delete, and for any vid never saved, the position reads as 0.
		assertEquals(0, orm.getVideoPositionByVid("v"));
		// Saved so the check after clearCache shows positions are cleared too.
		orm.insertOrUpdateVideoPosition("w", 3000);

		KaoShi kaoShi = new KaoShi();
		kaoShi.kaoshiId = 5;
		orm.bulkInsertKaoshi(Arrays.asList(kaoShi), 0);
		KaoShi myExam = new KaoShi();
		myExam.kaoshiId = 6;
		myExam.type = 1;
		orm.bulkInsertKaoshi(Arrays.asList(myExam), 1);
		assertEquals(1, orm.queryKaoShiList(0).get(0).size());	// the free tiles leave out my exams
		// Saved just before clearCache to show that accounts survive it.
		orm.insertOrUpdateAccount(account("alice", ""), 1, 0);
		orm.clearCache();
		assertTrue(orm.queryKemuByFreeKaoshi(0, "7").isEmpty());
		assertTrue(orm.queryBanjiList(0, "k1").isEmpty());
		assertTrue(orm.queryAnswerList(1, "student").isEmpty());
		assertTrue(orm.queryKaoShi(0).isEmpty());
		assertEquals(0, orm.getVideoPositionByVid("w"));
		assertEquals("alice", orm.queryLastUser().userName);
	}

	private static Account account(String name, String password) {
		Account account = new Account();
		account.userName = name;
		account.password = password;
		return account;
	}

	private static Kemu kemu(String id, int type) {
		Kemu kemu = new Kemu();
		kemu.kemuId = id;
		// The course id matches the "7" used in queryKemuByFreeKaoshi.
		kemu.courseId = "7";
		kemu.type = type;
		return kemu;
	}

	private static String kemuIds(List<Kemu> list) {
		TreeSet<String> ids = new TreeSet<String>();
		for (Kemu kemu : list)
			ids.add(kemu.kemuId);
		return ids.toString();
	}

	private static Banji banji(String id, int type, String isDownload) {
		Banji banji = new Banji();
		banji.banjiId = id;
		// Every class belongs to subject k1, the key used in the queries.
		banji.kemuId = "k1";
		banji.type = type;
		banji.IsDownload = isDownload;
		return banji;
	}

	private static Answer answer(String id, int type) {
		Answer answer = new Answer();
		answer.questionId = id;
		// The owner matches the "student" passed to queryAnswerList.
		answer.questionStu = "student";
		answer.type = type;
		return answer;
	}
}
