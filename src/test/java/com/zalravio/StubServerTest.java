/*
 * Exercises the stub backend end to end through the app's own request and parser classes. get()
 * builds each request as the app does: it URL-encodes the query, encrypts it with TripleDES, puts
 * the result into the url resource's %s, and fetches it with HttpDownload. RegisterParser,
 * LoginParser, QAParser, FreeKejianParser and PlayerParser then read the replies. The register,
 * question and study tests change server state, so they take fresh names and texts from
 * System.nanoTime(). The update test drives UmengUpdateAgent against the server's /update record
 * and waits on its listener.
 */
package com.zalravio;

import static org.junit.Assert.*;

import com.umeng.update.UmengUpdateAgent;
import com.zalravio.http.HttpDownload;
import com.zalravio.json.FreeKejianParser;
import com.zalravio.json.LoginParser;
import com.zalravio.json.PlayerParser;
import com.zalravio.json.QAParser;
import com.zalravio.json.RegisterParser;
import com.zalravio.model.Answer;
import com.zalravio.model.Kejian;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The stub server and the update stand-in, through the app's own requests and parsers. */
public class StubServerTest extends AppTestCase {

	/** A request as the app builds it: the url string's %s = TripleDES of the URL-encoded query. */
	private static String get(int url, String query) throws Exception {
		// The whole URL-encoded query is encrypted in one piece; the server's params() undoes this
		// with TripleDES.keyDecrypt before splitting the pairs.
		String p = TripleDES.keyEncrypt(URLEncoder.encode(query));
		return new HttpDownload(String.format(RuntimeEnvironment.getApplication().getString(url), p)).getContent();
	}

	private static String md5(String text) {
		return Utils.md5EncryptStr(text, true);
	}

	@Test
	public void registerRefusesTakenNameAndLoginChecksPassword() throws Exception {
		// The name must not be taken yet, because the server keeps registered users and refuses a
		// second Reg with the same name; nanoTime modulo a million gives up to six digits after
		// the u.
		String name = "u" + System.nanoTime() % 1000000;
		String reg = "&Action=Reg&UserName=" + name + "&PassWord=pw1234&PwdConfirm=pw1234&Email=a@b.cn";
		assertEquals(name, RegisterParser.parse(get(R.string.url_login, "Md5str=" + md5(name) + reg), "pw1234").userName);
		// The identical request sent again must now fail: RegisterParser gives null and keeps the
		// server's message for getError().
		assertNull(RegisterParser.parse(get(R.string.url_login, "Md5str=" + md5(name) + reg), "pw1234"));
		assertEquals("用户名已存在", RegisterParser.getError());

		assertEquals(name, LoginParser.parse(get(R.string.url_login, "Action=Login&UserName=" + name + "&PassWord=pw1234"), "pw1234").userName);
		assertNull(LoginParser.parse(get(R.string.url_login, "Action=Login&UserName=" + name + "&PassWord=wrong1"), "wrong1"));
		assertEquals("用户名或密码错误", LoginParser.getError());
	}

	@Test
	public void submittedQuestionComesBackFirstAndNeedsTheRightPassword() throws Exception {
		// The question API compares PassWord with the 16-character md5 of the stored password,
		// which md5EncryptStr(..., false) produces; the last request below sends the plain 123456
		// and is refused for that reason.
		String user = "&UserName=student&PassWord=" + Utils.md5EncryptStr("123456", false);
		String text = "问题" + System.nanoTime();
		QAParser submit = new QAParser("student", 0);
		// SubmintQ answers with the user's first page of questions, newest first, so the question
		// just sent is at index 0.
		List<Answer> back = submit.parseAnswerList(get(R.string.question_api,
				"Md5str=" + md5(text) + "&Action=SubmintQ" + user + "&ClassID=101&BanjiID=5001&Content=" + text));
		assertEquals(text, back.get(0).questionContent);

		QAParser mine = new QAParser("student", 0);
		List<Answer> page = mine.parseAnswerList(get(R.string.question_api, "Md5str=" + md5(text) + "&Action=GetQuestion" + user + "&GetType=0&Page=1"));
		assertEquals(text, page.get(0).questionContent);

		QAParser bad = new QAParser("student", 0);
		assertNull(bad.parseAnswerList(get(R.string.question_api, "Action=GetQuestion&UserName=student&PassWord=123456&GetType=0&Page=1")));
		assertEquals("用户名或密码错误", bad.getErrorMsg());
	}

	@Test
	public void freeKejianPagingEndsWithNextZero() throws Exception {
		List<String> ids = new ArrayList<String>();
		int page = 1;
		// next starts as empty text so that the loop runs at least once; each reply sets it, and
		// "0" means no further page. The assertion stops a runaway loop on its fifth pass.
		for (String next = ""; !"0".equals(next); page++) {
			List<Kejian> list = new FreeKejianParser("5001").parseKejian(get(R.string.free_course, "Action=GetKejian&BanjiID=5001&Page=" + page));
			for (Kejian k : list)
				ids.add(k.kejianId);
			next = FreeKejianParser.getNext();
			assertTrue(page < 5);
		}
		// page is incremented after the last pass as well, so three pages leave it at 4.
		assertEquals(4, page);	// three pages of 4, 4 and 2
		assertEquals(10, ids.size());
		assertEquals("6001", ids.get(0));
		assertEquals("6010", ids.get(9));
	}

	@Test
	public void studyKeepsTheRecordIdItGave() throws Exception {
		String study = "&Action=Study&UserName=student&BanjiID=5001&KejianID=6001&RecordID=";
		// RecordID 0 asks for a new record, and the server hands out its next id, which starts at
		// 1.
		int first = PlayerParser.parse(get(R.string.my_class, "Md5str=" + md5("s") + study + 0));
		assertTrue(first > 0);
		// Sending back the id just given reuses that record instead of making another.
		assertEquals(first, PlayerParser.parse(get(R.string.my_class, "Md5str=" + md5("s") + study + first)));
		assertNotEquals(first, PlayerParser.parse(get(R.string.my_class, "Md5str=" + md5("s") + study + 0)));
		// An unknown user gets a failure reply, and the test expects PlayerParser to turn it into
		// 0.
		assertEquals(0, PlayerParser.parse(get(R.string.my_class, "Md5str=x" + study.replace("student", "nobody") + 0)));
	}

	@Test
	public void updateCheckReportsZeroOnlyForAHigherVersionCode() {
		int[] status = { -1 };
		// With auto popup off, a status-0 answer only reaches the listener and shows no dialog.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener((s, info) -> status[0] = s);
		// Each pair is the latest versionCode served and the expected status: 3 is above the app's
		// 2 and gives 0, while 2 and 1 give 1.
		int[][] cases = { { 3, 0 }, { 2, 1 }, { 1, 1 } };	// the app's versionCode is 2; the seed's is 1
		for (int[] c : cases) {
			server.setLatestVersionCode(c[0]);
			// Reset before each check so that waitFor sees only this round's report.
			status[0] = -1;
			UmengUpdateAgent.update(RuntimeEnvironment.getApplication());
			waitFor(() -> status[0] != -1);
			assertEquals("versionCode " + c[0], c[1], status[0]);
		}
	}
}
