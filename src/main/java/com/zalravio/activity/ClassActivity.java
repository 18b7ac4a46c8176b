/*
 * Shows the signed-in account's courses and their Kemu entries in a pull-to-refresh expandable
 * list, first from the ExamORM cache and then from the server. initContext binds views and
 * listeners, then queues two background runnables on ThreadPoolWrap. One downloads and parses
 * courses, refills the shared mCourseList and mKemuList and writes the cache; the other fetches an
 * answer count. Both report back only through ClassHandler messages, which close the spinner, end
 * a pull refresh, swap list and empty view, and update the answer badge. A logout listener,
 * registered under this activity's toString key, clears the stored account.
 */
package com.zalravio.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.adapter.ExpandAdapter;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.AnswerCountParser;
import com.zalravio.json.CourseParser;
import com.zalravio.listener.LogoutActionListener;
import com.zalravio.model.Course;
import com.zalravio.model.KaoShi;
import com.zalravio.model.Kemu;
import com.zalravio.util.ExamHelper;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.zalravio.view.MyExpandListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ClassActivity extends BasicActivity implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener, LogoutActionListener {
	private static final String TAG = ClassActivity.class.getSimpleName();
	/**
	 * These are msg.what codes that ClassHandler switches on; CONNECT_ERROR is sent both for a
	 * missing account and for any exception while building the URL or downloading.
	 */
	private static final int CONNECT_ERROR = 0;
	private static final int SUCCEED = 1;
	private static final int FAILED = 2;
	private static final int ANSWER_COUNT = 3;
	private static final int SHOW_ANSWER = 4;
	private static final boolean PERFORMANCE_DEBUG = false;
	private TextView mEmptyView;
	private MyExpandListView mExpandListView;
	private ExpandAdapter mExpandAdapter;
	private TextView mAnswerView;
	private ImageView mRefresh;
	private ClassHandler mHandler;
	/**
	 * Set once initContext has run, so onResume binds views and listeners again only when this is
	 * false or the account changed.
	 */
	private boolean mIsInit = false;
    /**
     * True only while a refresh started by the list's pull gesture is pending, so
     * onRefreshComplete runs once per pull and not for button refreshes or the first load.
     */
    private boolean isPullRefresh = false;
	private ExamORM mExamORM;
	private ProgressDialog mProgressDialog;
	/**
	 * Filled by getCourseKemuRunnable (clear, then addAll) and handed to the adapter on SUCCEED.
	 */
	private List<List<Kemu>> mKemuList = new ArrayList<List<Kemu>>();
	private List<Course> mCourseList = new ArrayList<Course>();
	/**
	 * Set in onResume; onPause adds the time since then to Utils.addLifeTime, using
	 * elapsedRealtime so wall-clock changes don't affect it.
	 */
	private long beginTime;
	private long netBegin = 0L;
	private long netEnd = 0L;
	private long clientEnd = 0L;
	StringBuilder sbBuilder = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_activity);
		mHandler = new ClassHandler();
		mExamORM = ExamORM.getInstance(this);
		// Without an account name nothing is bound here; onResume runs initContext once a name
		// exists.
		if (!TextUtils.isEmpty(Utils.getAccountName())) {
			initContext();
		}
		// Keyed by this.toString() so onDestroy removes exactly this instance's listener.
		ExamHelper.registerLogoutListener(this.toString(), this);
	}
	
	/**
	 * True only when an earlier user was recorded and differs from the current one; with no old
	 * name it is false. The old name changes only after a course download that throws nothing, so
	 * until then every onResume re-runs initContext.
	 */
	private boolean isSwitchAccount() {
		if (!TextUtils.isEmpty(Utils.getOldUserName()) && !Utils.getOldUserName().equals(Utils.getAccountName())) {
			return true;
		}
		return false;
	}
	
	private void initContext() {
		mIsInit = true;
		findView();
		setListener();
		// Offline, only the cached data loaded by setListener is shown and no request is queued.
		if (!Utils.isNetConnected(this)) {
			Toast.makeText(this, R.string.notice_network_error, Toast.LENGTH_SHORT).show();
		} else {
			// The blocking spinner appears only when nothing is cached for this account or the
			// account changed; otherwise the cached list stays usable while the download runs.
			if (!mExamORM.isCachedCourse(Utils.getAccountName()) || isSwitchAccount()) {
				showProcessDialog();
			}
			// The two requests run independently on the pool, so their results can reach the
			// handler in either order.
			ThreadPoolWrap.getThreadPool().executeTask(getCourseKemuRunnable);
			ThreadPoolWrap.getThreadPool().executeTask(getQuestionCountRunnable);
		}
	}
	
	@Override
	protected void onResume() {
		beginTime = SystemClock.elapsedRealtime();
		super.onResume();
		// Example: user A's download recorded A as the old name, then B signs in; A differs from
		// B, so initContext runs again and setListener empties the stale lists.
		if (!mIsInit || isSwitchAccount()) {
			if (!TextUtils.isEmpty(Utils.getAccountName())) {
				initContext();
			}
		}
	}
	
	@Override
	public void onPause() {
		Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ExamHelper.unRegisterLogoutListener(this.toString());
	}
	
	private void findView() {
		mEmptyView = (TextView) findViewById(R.id.empty_view);
		mExpandListView = (MyExpandListView) findViewById(R.id.expandable_list);
		mExpandListView.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
		mExpandListView.setGroupIndicator(null);
		mExpandListView.setOnChildClickListener(this);
		mExpandListView.setOnGroupExpandListener(this);
		mAnswerView = (TextView) findViewById(R.id.question);
		mRefresh = (ImageView) findViewById(R.id.refresh);
	}
	
	private void showQuestionCenter() {
		// State 0 hides the question entry and any other value shows it; getCourseKemuRunnable
		// saves the state and SHOW_ANSWER makes this re-read it.
		if (Utils.getQuestionState(this) == 0) {
			mAnswerView.setVisibility(View.GONE);
		} else {
			mAnswerView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setListener() {
		// Unlike the refresh button, a pull shows no dialog; the pull indicator is closed by the
		// next handler result through onPullRefreshComplete.
		mExpandListView.setonRefreshListener(new MyExpandListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isPullRefresh = true;
                ThreadPoolWrap.getThreadPool().executeTask(getCourseKemuRunnable);
                ThreadPoolWrap.getThreadPool().executeTask(getQuestionCountRunnable);
            }
        });
		// On first binding a cached account gets its courses and Kemu entries from ExamORM at
		// once, otherwise the adapter starts on the empty shared lists. The 1 given to
		// queryKemuByCourse is the same value the download passes to parseCourse and
		// insertKemuList.
		if (mExpandAdapter == null) {
			if (mExamORM.isCachedCourse(Utils.getAccountName())) {
				mCourseList = mExamORM.queryCourseList(Utils.getAccountName());
				mExpandAdapter = new ExpandAdapter(this, mExamORM.queryKemuByCourse(1), mCourseList);
			} else {
				mExpandAdapter = new ExpandAdapter(this, mKemuList, mCourseList);
			}
			mExpandListView.setAdapter(mExpandAdapter);
		} else {
			// On a later init the lists are emptied, so the previous account's entries are not
			// shown while the download runs.
			mKemuList.clear();
			mCourseList.clear();
			mExpandAdapter.setEntityList(mKemuList, mCourseList);
		}
		// A single course is expanded automatically; with several, the user picks.
		if (mCourseList.size() == 1) {
			mExpandListView.expandGroup(0);
		}
		showQuestionCenter();
		mAnswerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The badge is cleared as soon as the question screen is opened.
				mAnswerView.setText("");
				IntentUtil.startQuestionActivity(ClassActivity.this, "0", "");
			}
		});
		mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button always shows the spinner, even when cached data is on screen.
                showProcessDialog();
                ThreadPoolWrap.getThreadPool().executeTask(getCourseKemuRunnable);
                ThreadPoolWrap.getThreadPool().executeTask(getQuestionCountRunnable);
            }
        });
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Passes the tapped Kemu's ids, name and course type under fixed keys; returning true
		// marks the click as handled.
		final Kemu kemu = mExpandAdapter.getChild(groupPosition, childPosition);
		Bundle bundle = new Bundle();
		bundle.putString("KEMU_ID_KEY", kemu.kemuId);
		bundle.putString("KEMU_NAME_KEY", kemu.kemuName);
		bundle.putString("KEMU_COURSE_ID_KEY", kemu.courseId);
		bundle.putString("KEMU_COURSE_TYPE_KEY", kemu.courseType);
		IntentUtil.startBanjiActivity(ClassActivity.this, bundle);
		return true;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
	}
	
	private void onPullRefreshComplete() {
        if (isPullRefresh) {
            isPullRefresh = false;
            mExpandListView.onRefreshComplete();
        }
    }
	
	private void showProcessDialog() {
		// a dialog still shown is closed before the field takes the new one
		cancelProgressDialog();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setIndeterminate(false);
		// Cancelable, so the back key dismisses only the dialog; the queued requests keep running
		// and still post their results.
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}
	
	/**
	 * Only a dialog that is showing is cancelled and dropped; an exception from cancel is
	 * swallowed.
	 */
	private void cancelProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Runs on a pool thread: builds the GetCourse query from the stored user name and an MD5
	 * digest of the decrypted password, URL-encodes it, encrypts it with TripleDES.keyEncrypt and
	 * formats it into the my_class string. All UI work is left to ClassHandler messages.
	 */
	private Runnable getCourseKemuRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (Utils.getAccount() == null) {
                    mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
                } else {
                	String password = TripleDES.keyDecrypt(Utils.getAccount().password);
        			String md5_16_pwd = Utils.md5EncryptStr(password, false);
					StringBuilder sb = new StringBuilder();
					sb.append("Action=GetCourse").append("&UserName=").append(Utils.getAccount().userName).append("&PassWord=").append(md5_16_pwd);
					String url = String.format(getString(R.string.my_class), TripleDES.keyEncrypt(URLEncoder.encode(sb.toString())));
					HttpDownload downloader = new HttpDownload(url);
					CourseParser cp = new CourseParser(Utils.getAccount().userName);
					String dataString = null;
					dataString = downloader.getContent();
					List<List<Kemu>> kemuList = cp.parseCourse(dataString, 1);
					List<Course> courseList = cp.getCourseList();
					int state = cp.getState();
                    List<KaoShi> kaoshiList = cp.getKaoshiList();
                    if (kaoshiList != null && kaoshiList.size() > 0) {
                        mExamORM.bulkInsertKaoshi(kaoshiList, 1);
                    }
					// The state is saved before SHOW_ANSWER is posted, so showQuestionCenter reads
					// the new value.
					Utils.setQuestionState(ClassActivity.this, state);
					// show answer center
					mHandler.obtainMessage(SHOW_ANSWER).sendToTarget();
					Utils.setOldUserName(Utils.getAccountName());
					// A null or empty course list is reported as FAILED with the no-data text.
					// SUCCEED is posted only when both the course list and the Kemu list are
					// non-empty.
					if (courseList != null && courseList.size() > 0) {
						if (mCourseList.size() > 0) {
							mCourseList.clear();
						}
						mCourseList.addAll(courseList);
						if (kemuList != null && kemuList.size() > 0) {
							if (mKemuList.size() > 0) {
								mKemuList.clear();
							}
							mKemuList.addAll(kemuList);
							// SUCCEED is sent before the cache write, so the list updates without
							// waiting for insertKemuList.
							mHandler.obtainMessage(SUCCEED).sendToTarget();
							mExamORM.insertKemuList(mKemuList, 1);
						}
						mExamORM.insertCourseList(courseList, Utils.getAccountName());
					} else {
						Message msg = mHandler.obtainMessage(FAILED);
						msg.getData().putString("ERROR_MSG_KEY", getString(R.string.no_data_in_myclass));
						msg.sendToTarget();
					}
                }
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (HttpDownloadException e) {
				e.printStackTrace();
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			}
		}
	};
	
	/**
	 * Sends the same credential query as the course request but with Action=GetAnswerNum to
	 * question_api. An empty or null count goes out as RESULT false with the parser's error text,
	 * otherwise the count string goes out as RESULT true.
	 */
	private Runnable getQuestionCountRunnable = new Runnable() {
		@Override
		public void run() {
			try {
                if (Utils.getAccount() == null) {
                    mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
                } else {
                    String password = TripleDES.keyDecrypt(Utils.getAccount().password);
                    String md5_16_pwd = Utils.md5EncryptStr(password, false);
                    StringBuilder sb = new StringBuilder();
                    sb.append("Action=GetAnswerNum").append("&UserName=").append(Utils.getAccount().userName).append("&PassWord=").append(md5_16_pwd);
                    String url = String.format(getString(R.string.question_api), TripleDES.keyEncrypt(URLEncoder.encode(sb.toString())));
                    HttpDownload downloader = new HttpDownload(url);
                    AnswerCountParser ap = new AnswerCountParser();
                    String count = ap.parseAnswerCount(downloader.getContent());
                    Message msg = mHandler.obtainMessage(ANSWER_COUNT);
                    if (TextUtils.isEmpty(count)) {
                        msg.getData().putBoolean("RESULT", false);
                        msg.getData().putString("ERROR_MSG_KEY", ap.getErrorMsg());
                        msg.sendToTarget();
                    } else {
                        msg.getData().putBoolean("RESULT", true);
                        msg.getData().putString("SUCCEED_MSG_KEY", count);
                        msg.sendToTarget();
                    }
                }
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (HttpDownloadException e) {
				e.printStackTrace();
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			}
		}
	};
	
	/**
	 * Created in onCreate on the main thread, so it is bound to the main looper and every branch
	 * can touch views.
	 */
	private class ClassHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CONNECT_ERROR:
				onPullRefreshComplete();
				cancelProgressDialog();
				if (!Utils.isNetConnected(ClassActivity.this)) {
					Toast.makeText(ClassActivity.this, R.string.notice_network_error, Toast.LENGTH_SHORT).show();
				}
				break;
			case FAILED:
				onPullRefreshComplete();
				cancelProgressDialog();
				// The empty view replaces the list.
				mEmptyView.setVisibility(View.VISIBLE);
				mExpandListView.setVisibility(View.GONE);
				String error = msg.getData().getString("ERROR_MSG_KEY");
				break;
			case SUCCEED:
				onPullRefreshComplete();
				cancelProgressDialog();
				mEmptyView.setVisibility(View.GONE);
				mExpandListView.setVisibility(View.VISIBLE);
				// The adapter is rebound to the refilled shared lists, and exactly one course is
				// expanded automatically.
				mExpandAdapter.setEntityList(mKemuList, mCourseList);
				if (mCourseList.size() == 1) {
					mExpandListView.expandGroup(0);
				}
				break;
			case ANSWER_COUNT:
				boolean result = msg.getData().getBoolean("RESULT");
				if (result) {
					String count = msg.getData().getString("SUCCEED_MSG_KEY");
	            	// A count of "0" clears the badge; any other string, such as "3", is shown as
	            	// it came.
	            	if (!"0".equals(count)) {
	            		mAnswerView.setText(count);
	            	} else {
	            		mAnswerView.setText("");
	            	}
				} else {
					String errorlog = msg.getData().getString("ERROR_MSG_KEY");
	            	// A failed result without parser text still gets a toast, using this fixed
	            	// message.
	            	if (TextUtils.isEmpty(errorlog)) {
	            		errorlog = "server exception, get unread count error";
	            	}
	            	Toast.makeText(ClassActivity.this, errorlog, Toast.LENGTH_SHORT).show();
				}
				break;
			case SHOW_ANSWER:
				showQuestionCenter();
			default:
				break;
			}
		}
	}

    @Override
    public void reformLogoutUi() {
        Utils.setAccount(null);
        Utils.setAccountName(null);
    }

}
