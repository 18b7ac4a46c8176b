/*
 * A small working stand-in for the app's backend, which can't be had: the five API URLs (free_course,
 * my_class, question_api, record_api, url_login), the video bytes (/video/<vid>), the exam images
 * (/img/<name>.png) and the latest-version record (/update), on localhost:18765.
 * It keeps real state in memory for the run, starting from the seed /stub/seed.json: users, courses,
 * questions, study records, report counters and feedback. A request's ?p= is read with the app's own
 * TripleDES; each reply is JSON URL-encoded with GBK, shaped as the app's parser for that action reads it.
 * Tests call StubServer.start() in-process; main() starts it and blocks.
 */
package com.zalravio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalravio.util.TripleDES;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	public static final int PORT = 18765;
	private static final String BASE = "http://localhost:" + PORT;
	// A copy of this class in another Robolectric sandbox (another class loader) may hold the port:
	// its stopper is kept in the JVM-wide system properties.
	private static final String STOPPER_KEY = "com.zalravio.stub.StubServer.stopper";

	private static final int FREE_PAGE_SIZE = 4;
	private static final int KEJIAN_PAGE_SIZE = 4;
	private static final int QUESTION_PAGE_SIZE = 5;

	private static final String E_LOGIN = "1001";	// 用户名或密码错误
	private static final String E_EMPTY = "1002";	// 没有数据
	private static final String E_PARAM = "1003";	// 参数错误
	private static final String E_ACTION = "1004";	// 未知的请求

	private static StubServer sRunning;

	private final HttpServer mHttp;
	private final ExecutorService mPool;

	// seed data
	private final JSONObject mUpdate;
	private final JSONArray mCategories;
	private final JSONArray mFreeRows;
	private final List<JSONObject> mExams;
	private final List<JSONObject> mSubjects;
	private final List<JSONObject> mBanjis;
	private final List<JSONObject> mLectures;
	private final List<JSONObject> mCourses;

	// state
	private final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> mQuestions;
	// Study records by RecordID; a record is moved to the end when studied again, so the last one is the latest.
	private final LinkedHashMap<Integer, JSONObject> mRecords = new LinkedHashMap<Integer, JSONObject>();
	private final Map<String, Integer> mCounters = new TreeMap<String, Integer>();
	private final List<Map<String, String>> mFeedback = new ArrayList<Map<String, String>>();
	private int mNextUserId = 1;
	private int mNextQuestionId = 1;
	private int mNextRecordId = 1;

	/** Starts the server once on localhost:18765 and returns the running one. */
	public static synchronized StubServer start() {
		if (sRunning != null) {
			return sRunning;
		}
		Object other = System.getProperties().get(STOPPER_KEY);
		if (other instanceof Runnable) {
			((Runnable) other).run();
		}
		try {
			sRunning = new StubServer();
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
		Runnable stopper = StubServer::stop;
		System.getProperties().put(STOPPER_KEY, stopper);
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning == null) {
			return;
		}
		sRunning.mHttp.stop(0);
		sRunning.mPool.shutdownNow();
		sRunning = null;
		System.getProperties().remove(STOPPER_KEY);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server listening on " + BASE);
		Thread.currentThread().join();
	}

	private StubServer() throws IOException, JSONException {
		JSONObject seed;
		try (InputStream in = StubServer.class.getResourceAsStream("/stub/seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		mUpdate = seed.getJSONObject("update");
		mCategories = seed.getJSONArray("categories");
		mFreeRows = seed.getJSONArray("freeRows");
		mExams = list(seed.getJSONArray("exams"));
		mSubjects = list(seed.getJSONArray("subjects"));
		mBanjis = list(seed.getJSONArray("banjis"));
		mLectures = list(seed.getJSONArray("lectures"));
		mCourses = list(seed.getJSONArray("courses"));
		for (JSONObject user : list(seed.getJSONArray("users"))) {
			mUsers.put(user.getString("name"), user);
			mNextUserId = Math.max(mNextUserId, user.getInt("id") + 1);
		}
		mQuestions = list(seed.getJSONArray("questions"));
		for (JSONObject q : mQuestions) {
			mNextQuestionId = Math.max(mNextQuestionId, q.getInt("qid") + 1);
		}

		mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		mHttp = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		for (String api : new String[] { "free_course", "my_class", "question_api", "record_api", "url_login" }) {
			mHttp.createContext("/" + api, ex -> handleApi(ex, api));
		}
		mHttp.createContext("/video/", this::video);
		mHttp.createContext("/img/", this::image);
		mHttp.createContext("/update", ex -> {
			String body;
			synchronized (this) {
				body = mUpdate.toString();
			}
			send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		});
		mHttp.setExecutor(mPool);
		mHttp.start();
	}

	/* ------------------------------ state seen by tests ------------------------------ */

	/** Report counters by action (OpenCount, LoginCount, VideoCount, QuestionCount, FreeCount, TimesCount, DownLoad). */
	public synchronized Map<String, Integer> counters() {
		return new TreeMap<String, Integer>(mCounters);
	}

	/** Stored feedback, each with UserName and Content. */
	public synchronized List<Map<String, String>> feedback() {
		return new ArrayList<Map<String, String>>(mFeedback);
	}

	/** Users by name, with their plain passwords. */
	public synchronized Map<String, String> users() {
		Map<String, String> users = new LinkedHashMap<String, String>();
		for (JSONObject user : mUsers.values()) {
			users.put(user.optString("name"), user.optString("password"));
		}
		return users;
	}

	/** Sets the versionCode that /update answers. */
	public synchronized void setLatestVersionCode(int versionCode) {
		try {
			mUpdate.put("versionCode", versionCode);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The byte at position pos of the video vid, as /video/<vid> serves it. */
	public static byte videoByte(String vid, long pos) {
		return (byte) (pos * 31 + (pos >>> 9) + vid.hashCode());
	}

	/* ------------------------------ API ------------------------------ */

	private void handleApi(HttpExchange ex, String api) throws IOException {
		String reply;
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			JSONObject json;
			synchronized (this) {
				json = dispatch(api, String.valueOf(p.get("Action")), p);
			}
			reply = URLEncoder.encode(json.toString(), "GBK");
		} catch (Exception e) {
			send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "text/plain; charset=GBK", reply.getBytes(StandardCharsets.US_ASCII));
	}

	/** ?p=<TripleDES hex of URLEncoder.encode("Action=...&K=v")> -> the K=v pairs. */
	private static Map<String, String> params(String query) {
		String p = "";
		for (String pair : String.valueOf(query).split("&")) {
			if (pair.startsWith("p=")) {
				p = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
			}
		}
		String text = URLDecoder.decode(TripleDES.keyDecrypt(p), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	private JSONObject dispatch(String api, String action, Map<String, String> p) throws JSONException {
		switch (api + "/" + action) {
		case "free_course/GetNewClass_2016":
			return categories();
		case "free_course/GetNewClass":
			return freeExamRows();
		case "free_course/GetKemu":
			return freeKemu(p.get("ClassID"));
		case "free_course/GetBanji":
			return freeBanji(p.get("KemuID"));
		case "free_course/GetKejian":
			return freeKejian(p.get("BanjiID"), number(p.get("Page"), 1));
		case "my_class/GetCourse":
			return course(p);
		case "my_class/GetBanji":
			return banji(p);
		case "my_class/GetKejian":
			return kejian(p);
		case "my_class/Study":
			return study(p);
		case "my_class/DownLoad":
			if (!mUsers.containsKey(p.get("UserName"))) {
				return fail(E_LOGIN, "用户不存在");
			}
			return count(action);
		case "question_api/GetAnswerNum":
			return answerNum(p);
		case "question_api/GetQuestion":
			return questions(p);
		case "question_api/SubmintQ":
			return submitQuestion(p);
		case "record_api/OpenCount":
		case "record_api/LoginCount":
		case "record_api/VideoCount":
		case "record_api/QuestionCount":
		case "record_api/FreeCount":
		case "record_api/TimesCount":
			return count(action);
		case "url_login/Reg":
			return register(p);
		case "url_login/Login":
			return login(p);
		case "url_login/Feedback":
			return feedback(p);
		default:
			return fail(E_ACTION, "未知的请求：" + action);
		}
	}

	/* free_course */

	private JSONObject categories() throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < mCategories.length(); i++) {
			JSONObject category = mCategories.getJSONObject(i);
			list.put(new JSONObject().put("CategoryID", category.getInt("id"))
					.put("CategoryName", category.getString("name"))
					.put("CategoryList", examList(category.getJSONArray("exams"))));
		}
		return ok().put("list", list);
	}

	private JSONObject freeExamRows() throws JSONException {
		JSONObject reply = ok().put("count", mFreeRows.length());
		for (int k = 0; k < mFreeRows.length(); k++) {
			reply.put("Row" + k, examList(mFreeRows.getJSONArray(k)));
		}
		return reply;
	}

	private JSONArray examList(JSONArray ids) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject exam = first(mExams, "id", ids.getString(i));
			String image = exam.optString("image");
			list.put(new JSONObject().put("ClassID", exam.getInt("id")).put("ClassName", exam.getString("name"))
					.put("ImageUrl", image.startsWith("/") ? BASE + image : image));
		}
		return list;
	}

	private JSONObject freeKemu(String examId) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject subject : where(mSubjects, "exam", examId)) {
			list.put(new JSONObject().put("KemuID", subject.getString("id")).put("KemuName", subject.getString("name"))
					.put("keshi", String.valueOf(subjectLectures(subject.getString("id")).size()))
					.put("Teacher", subject.optString("teacher")));
		}
		return list.length() == 0 ? fail(E_EMPTY, "该考试暂无科目") : ok().put("KemuList", list);
	}

	private JSONObject freeBanji(String subjectId) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject banji : where(mBanjis, "subject", subjectId)) {
			list.put(new JSONObject().put("BanjiID", banji.getInt("id")).put("BanjiName", banji.getString("name"))
					.put("Teacher", banji.optString("teacher"))
					.put("keshi", String.valueOf(where(mLectures, "banji", banji.getString("id")).size())));
		}
		return list.length() == 0 ? fail(E_EMPTY, "该科目暂无班级") : ok().put("BanjiList", list);
	}

	private JSONObject freeKejian(String banjiId, int page) throws JSONException {
		List<JSONObject> lectures = where(mLectures, "banji", banjiId);
		int from = (page - 1) * FREE_PAGE_SIZE;
		if (page < 1 || from >= lectures.size()) {
			return fail(E_EMPTY, "没有更多课件了");
		}
		int to = Math.min(from + FREE_PAGE_SIZE, lectures.size());
		JSONArray list = new JSONArray();
		for (JSONObject lecture : lectures.subList(from, to)) {
			list.put(lectureJson(lecture));
		}
		return ok().put("kejianList", list).put("next", to < lectures.size() ? String.valueOf(page + 1) : "0");
	}

	/* my_class */

	private JSONObject course(Map<String, String> p) throws JSONException {
		JSONObject user = signedUser(p);
		if (user == null) {
			return fail(E_LOGIN, "用户名或密码错误");
		}
		String name = user.getString("name");
		JSONArray courseList = new JSONArray();
		Set<String> examIds = new LinkedHashSet<String>();
		JSONArray courseIds = user.optJSONArray("courses");
		for (int i = 0; courseIds != null && i < courseIds.length(); i++) {
			JSONObject course = first(mCourses, "id", courseIds.getString(i));
			examIds.add(course.getString("exam"));
			JSONArray kemuList = new JSONArray();
			List<JSONObject> courseLectures = new ArrayList<JSONObject>();
			JSONArray subjectIds = course.getJSONArray("subjects");
			for (int j = 0; j < subjectIds.length(); j++) {
				JSONObject subject = first(mSubjects, "id", subjectIds.getString(j));
				List<JSONObject> lectures = subjectLectures(subject.getString("id"));
				courseLectures.addAll(lectures);
				kemuList.put(new JSONObject().put("kemuID", subject.getString("id")).put("kemuName", subject.getString("name"))
						.put("Teacher", subject.optString("teacher")).put("keshi", String.valueOf(lectures.size()))
						.put("jindu", jindu(name, lectures)));
			}
			courseList.put(new JSONObject().put("ProductID", course.getString("id")).put("ProductName", course.getString("name"))
					.put("ProductType", course.getString("type")).put("Teacher", course.optString("teacher"))
					.put("keshi", String.valueOf(courseLectures.size())).put("jindu", jindu(name, courseLectures))
					.put("LastStudyTime", lastStudyTime(name, courseLectures)).put("kemuList", kemuList));
		}
		JSONArray userClass = new JSONArray();
		for (String examId : examIds) {
			JSONObject exam = first(mExams, "id", examId);
			userClass.put(new JSONObject().put("ClassID", exam.getInt("id")).put("ClassName", exam.getString("name")));
		}
		return ok().put("CourseList", courseList).put("UserState", user.optInt("state")).put("UserClass", userClass);
	}

	private JSONObject banji(Map<String, String> p) throws JSONException {
		JSONObject user = signedUser(p);
		if (user == null) {
			return fail(E_LOGIN, "用户名或密码错误");
		}
		JSONArray list = new JSONArray();
		for (JSONObject banji : where(mBanjis, "subject", p.get("KemuID"))) {
			List<JSONObject> lectures = where(mLectures, "banji", banji.getString("id"));
			list.put(new JSONObject().put("banjiID", banji.getString("id")).put("banjiName", banji.getString("name"))
					.put("teacher", banji.optString("teacher")).put("keshi", String.valueOf(lectures.size()))
					.put("jindu", jindu(user.getString("name"), lectures)).put("IsDownload", banji.optString("download")));
		}
		return list.length() == 0 ? fail(E_EMPTY, "该科目暂无班级") : ok().put("BanjiList", list);
	}

	/**
	 * One page of a class's lectures: Default = the page holding KejianID (or the last studied
	 * lecture, or the first page), Prev = the lectures before KejianID, Next = those after it.
	 */
	private JSONObject kejian(Map<String, String> p) throws JSONException {
		JSONObject user = signedUser(p);
		if (user == null) {
			return fail(E_LOGIN, "用户名或密码错误");
		}
		String banjiId = p.get("BanjiID");
		JSONObject banji = first(mBanjis, "id", banjiId);
		List<JSONObject> lectures = where(mLectures, "banji", banjiId);
		lectures.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
		if (banji == null || lectures.isEmpty()) {
			return fail(E_EMPTY, "该班级暂无课件");
		}
		String last = lastStudied(user.getString("name"), banjiId);
		int anchor = number(p.get("KejianID"), 0);
		int from;
		int to;
		if ("Prev".equals(p.get("PageType"))) {
			to = 0;
			while (to < lectures.size() && lectures.get(to).getInt("id") < anchor) {
				to++;
			}
			from = Math.max(0, to - KEJIAN_PAGE_SIZE);
		} else if ("Next".equals(p.get("PageType"))) {
			from = 0;
			while (from < lectures.size() && lectures.get(from).getInt("id") <= anchor) {
				from++;
			}
			to = Math.min(lectures.size(), from + KEJIAN_PAGE_SIZE);
		} else {
			int index = indexOf(lectures, String.valueOf(anchor));
			if (index < 0) {
				index = Math.max(0, indexOf(lectures, last));
			}
			from = index / KEJIAN_PAGE_SIZE * KEJIAN_PAGE_SIZE;
			to = Math.min(lectures.size(), from + KEJIAN_PAGE_SIZE);
		}
		if (from >= to) {
			return fail(E_EMPTY, "没有更多课件了");
		}
		JSONArray list = new JSONArray();
		for (JSONObject lecture : lectures.subList(from, to)) {
			list.put(lectureJson(lecture).put("isLastStudy", lecture.getString("id").equals(last) ? "1" : "0"));
		}
		JSONObject subject = first(mSubjects, "id", banji.getString("subject"));
		return ok().put("kejianList", list)
				.put("MinID", lectures.get(from).getString("id")).put("MaxID", lectures.get(to - 1).getString("id"))
				.put("ClassID", subject.getString("exam")).put("next", to < lectures.size() ? "1" : "0");
	}

	/** A new RecordID for a fresh record (RecordID 0 or none), the same one when RecordID is given. */
	private JSONObject study(Map<String, String> p) throws JSONException {
		if (!mUsers.containsKey(p.get("UserName"))) {
			return fail(E_LOGIN, "用户不存在");
		}
		int recordId = number(p.get("RecordID"), 0);
		if (recordId <= 0) {
			recordId = mNextRecordId++;
		} else {
			mNextRecordId = Math.max(mNextRecordId, recordId + 1);
		}
		mRecords.remove(recordId);
		mRecords.put(recordId, new JSONObject().put("user", p.get("UserName")).put("banji", p.get("BanjiID"))
				.put("kejian", p.get("KejianID")).put("time", now()));
		return ok().put("RecordID", String.valueOf(recordId));
	}

	/* question_api */

	private JSONObject answerNum(Map<String, String> p) throws JSONException {
		JSONObject user = signedUser(p);
		if (user == null) {
			return fail(E_LOGIN, "用户名或密码错误");
		}
		return ok().put("Num", String.valueOf(userQuestions(user.getString("name"), true).size()));
	}

	private JSONObject questions(Map<String, String> p) throws JSONException {
		JSONObject user = signedUser(p);
		if (user == null) {
			return fail(E_LOGIN, "用户名或密码错误");
		}
		return questionPage(user.getString("name"), "1".equals(p.get("GetType")), number(p.get("Page"), 1));
	}

	private JSONObject submitQuestion(Map<String, String> p) throws JSONException {
		JSONObject user = signedUser(p);
		if (user == null) {
			return fail(E_LOGIN, "用户名或密码错误");
		}
		String content = p.get("Content");
		if (content == null || content.trim().isEmpty()) {
			return fail(E_PARAM, "问题内容不能为空");
		}
		mQuestions.add(new JSONObject().put("qid", mNextQuestionId++).put("user", user.getString("name"))
				.put("exam", String.valueOf(p.get("ClassID"))).put("banji", String.valueOf(p.get("BanjiID")))
				.put("content", content).put("qtime", now()).put("digest", "false")
				.put("aid", "").put("atime", "").put("answer", "").put("teacher", ""));
		return questionPage(user.getString("name"), false, 1);
	}

	/** The user's questions (answered ones only when answered is set), newest first, paged. */
	private JSONObject questionPage(String userName, boolean answered, int page) throws JSONException {
		List<JSONObject> questions = userQuestions(userName, answered);
		Collections.reverse(questions);
		int from = (page - 1) * QUESTION_PAGE_SIZE;
		if (page < 1 || from >= questions.size()) {
			return fail(E_EMPTY, answered ? "暂无老师回答" : "暂无提问");
		}
		int to = Math.min(from + QUESTION_PAGE_SIZE, questions.size());
		JSONArray list = new JSONArray();
		for (JSONObject q : questions.subList(from, to)) {
			JSONObject banji = first(mBanjis, "id", q.optString("banji"));
			JSONObject exam = first(mExams, "id", q.optString("exam"));
			String content = q.getString("content");
			list.put(new JSONObject().put("qid", q.getString("qid"))
					.put("title", content.length() > 20 ? content.substring(0, 20) + "…" : content)
					.put("content", content).put("qtime", q.optString("qtime"))
					.put("toPoint", banji != null ? banji.getString("name") : exam != null ? exam.getString("name") : "")
					.put("digest", q.optString("digest")).put("aid", q.optString("aid")).put("atime", q.optString("atime"))
					.put("replayText", q.optString("answer")).put("teacherName", q.optString("teacher")));
		}
		return ok().put("AnswerList", list).put("next", to < questions.size() ? String.valueOf(page + 1) : "0");
	}

	private List<JSONObject> userQuestions(String userName, boolean answered) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject q : where(mQuestions, "user", userName)) {
			if (!answered || !q.optString("aid").isEmpty()) {
				list.add(q);
			}
		}
		return list;
	}

	/* record_api and DownLoad */

	private JSONObject count(String action) throws JSONException {
		mCounters.merge(action, 1, Integer::sum);
		return ok();
	}

	/* url_login */

	private JSONObject register(Map<String, String> p) throws JSONException {
		String name = p.get("UserName");
		String password = p.get("PassWord");
		if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
			return error("用户名和密码不能为空");
		}
		if (mUsers.containsKey(name)) {
			return error("用户名已存在");
		}
		if (!password.equals(p.get("PwdConfirm"))) {
			return error("两次输入的密码不一致");
		}
		JSONObject user = new JSONObject().put("id", mNextUserId++).put("name", name).put("password", password)
				.put("email", String.valueOf(p.get("Email"))).put("state", 0).put("courses", new JSONArray());
		mUsers.put(name, user);
		return userReply(user);
	}

	/** PassWord may come as typed or as Utils.md5EncryptStr(password, false). */
	private JSONObject login(Map<String, String> p) throws JSONException {
		JSONObject user = mUsers.get(p.get("UserName"));
		String password = p.get("PassWord");
		if (user == null || password == null
				|| !(password.equals(user.getString("password")) || password.equals(md5_16(user.getString("password"))))) {
			return error("用户名或密码错误");
		}
		return userReply(user);
	}

	private JSONObject feedback(Map<String, String> p) throws JSONException {
		String content = p.get("Content");
		if (content == null || content.trim().isEmpty()) {
			return fail(E_PARAM, "反馈内容不能为空");
		}
		Map<String, String> entry = new LinkedHashMap<String, String>();
		entry.put("UserName", p.get("UserName"));
		entry.put("Content", content);
		mFeedback.add(entry);
		return ok();
	}

	private static JSONObject userReply(JSONObject user) throws JSONException {
		return new JSONObject().put("user", new JSONObject().put("UserID", user.getInt("id")).put("UserName", user.getString("name")));
	}

	private static JSONObject error(String msg) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("msg", msg).put("returncode", "-1"));
	}

	/* ------------------------------ helpers ------------------------------ */

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("S", "1");
	}

	private static JSONObject fail(String errorCode, String msg) throws JSONException {
		return new JSONObject().put("S", "0").put("Msg", msg).put("ErrorCode", errorCode);
	}

	/** The user named by UserName when PassWord is the 16-character md5 of the password. */
	private JSONObject signedUser(Map<String, String> p) {
		JSONObject user = mUsers.get(p.get("UserName"));
		if (user == null || !md5_16(user.optString("password")).equals(p.get("PassWord"))) {
			return null;
		}
		return user;
	}

	private List<JSONObject> subjectLectures(String subjectId) {
		List<JSONObject> lectures = new ArrayList<JSONObject>();
		for (JSONObject banji : where(mBanjis, "subject", subjectId)) {
			lectures.addAll(where(mLectures, "banji", banji.optString("id")));
		}
		return lectures;
	}

	/** Percentage of the lectures the user has study records for. */
	private String jindu(String userName, List<JSONObject> lectures) {
		if (lectures.isEmpty()) {
			return "0";
		}
		Set<String> studied = new LinkedHashSet<String>();
		for (JSONObject record : mRecords.values()) {
			if (userName.equals(record.optString("user"))) {
				studied.add(record.optString("kejian"));
			}
		}
		int count = 0;
		for (JSONObject lecture : lectures) {
			if (studied.contains(lecture.optString("id"))) {
				count++;
			}
		}
		return String.valueOf(count * 100 / lectures.size());
	}

	private String lastStudyTime(String userName, List<JSONObject> lectures) {
		String time = "";
		for (JSONObject record : mRecords.values()) {
			if (userName.equals(record.optString("user")) && indexOf(lectures, record.optString("kejian")) >= 0) {
				time = record.optString("time");
			}
		}
		return time;
	}

	private String lastStudied(String userName, String banjiId) {
		String kejianId = "";
		for (JSONObject record : mRecords.values()) {
			if (userName.equals(record.optString("user")) && String.valueOf(banjiId).equals(record.optString("banji"))) {
				kejianId = record.optString("kejian");
			}
		}
		return kejianId;
	}

	private static JSONObject lectureJson(JSONObject lecture) throws JSONException {
		return new JSONObject().put("kejianID", lecture.getString("id")).put("kejianName", lecture.getString("name"))
				.put("teacher", lecture.optString("teacher")).put("updateTime", lecture.optString("time"))
				.put("lessionAddress", lecture.getString("vid")).put("timelength", lecture.optString("seconds"))
				.put("IsAllow", lecture.optString("allow")).put("ZhiboUrl", "");
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/** The items whose key, read as text, equals value (seed ids may be numbers or text). */
	private static List<JSONObject> where(List<JSONObject> items, String key, String value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject item : items) {
			if (item.optString(key).equals(value)) {
				found.add(item);
			}
		}
		return found;
	}

	private static JSONObject first(List<JSONObject> items, String key, String value) {
		List<JSONObject> found = where(items, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	private static int indexOf(List<JSONObject> lectures, String id) {
		for (int i = 0; i < lectures.size(); i++) {
			if (lectures.get(i).optString("id").equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Same as the app's Utils.md5EncryptStr(text, false): characters 8..23 of the md5 hex. */
	static String md5_16(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.substring(8, 24);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/* ------------------------------ video, images ------------------------------ */

	/** GET /video/<vid>: the video's bytes, honouring "Range: bytes=N-" (and N-M). */
	private void video(HttpExchange ex) throws IOException {
		String vid = ex.getRequestURI().getPath().substring("/video/".length());
		long length = -1;
		synchronized (this) {
			JSONObject lecture = first(mLectures, "vid", vid);
			if (lecture != null) {
				length = lecture.optLong("bytes");
			}
		}
		if (length < 0) {
			send(ex, 404, "text/plain", ("no video " + vid).getBytes(StandardCharsets.UTF_8));
			return;
		}
		long from = 0;
		long to = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
		boolean partial = m.matches();
		if (partial) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) {
				to = Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		int status = partial ? 206 : 200;
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(status, to - from + 1);
		try (OutputStream out = ex.getResponseBody()) {
			byte[] buf = new byte[8192];
			for (long pos = from; pos <= to;) {
				int n = (int) Math.min(buf.length, to - pos + 1);
				for (int i = 0; i < n; i++) {
					buf[i] = videoByte(vid, pos + i);
				}
				out.write(buf, 0, n);
				pos += n;
			}
		} catch (IOException e) {
			// the client stopped reading (a paused download)
		}
	}

	/** GET /img/<name>.png: a small generated PNG, its colour taken from the name. */
	private void image(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/img/".length());
		if (!name.endsWith(".png")) {
			send(ex, 404, "text/plain", ("no image " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		int width = 240;
		int height = 160;
		int h = name.hashCode();
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) {
				z.write(0);	// filter: none
				for (int x = 0; x < width; x++) {
					int shade = (x + y) / 8 % 2 == 0 ? 0 : 24;
					z.write(0x40 + (h & 0x7f) + shade);
					z.write(0x40 + (h >> 8 & 0x7f) + shade);
					z.write(0x40 + (h >> 16 & 0x7f) + shade);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(header);
		hd.writeInt(width);
		hd.writeInt(height);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });	// 8 bits, RGB
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
