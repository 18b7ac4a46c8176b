/*
 * Shows the free classes of one subject. The list is first filled from the local cache, then
 * refreshed from the server on a pooled background thread. The shared runnable builds an encrypted
 * query URL, downloads and parses the reply, and replaces the shared mBanjiList. It then posts a
 * result code to the handler and writes the list back to the cache. The handler runs on the main
 * thread, closes the spinner, ends any pull-to-refresh, and either hands the list to the adapter
 * or shows a toast. Pull-to-refresh and scrolling to the bottom both rerun the same fetch.
 */
package com.zalravio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.adapter.BanjiAdapter;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.FreeBanjiParser;
import com.zalravio.model.Banji;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.zalravio.view.BanjiItemView;
import com.zalravio.view.MyListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FreeBanjiActivity extends Activity implements AbsListView.OnScrollListener {
	private static final String TAG = FreeBanjiActivity.class.getSimpleName();
	/**
	 * Result codes posted by the background runnable and switched on in FreeBanjiHandler.
	 */
	private static final int CONNECT_ERROR = 0;
	private static final int SUCCEED = 1;
	private static final int FAILED = 2;
	private static final int NO_MORE = 3;

	private MyListView mMyListView;
	private BanjiAdapter mBanjiAdapter;
	private String mKemuId;
	private String mKemuName;
	private TextView titleView;
	private TextView free_banji_title_dian;
	private RelativeLayout loadMoreLayout;
	private ProgressDialog mProgressDialog;

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may touch views.
	 */
	private FreeBanjiHandler mHandler;
	private ExamORM mExamORM;

	/**
	 * Written by the background runnable and passed by reference to the adapter on SUCCEED.
	 */
	private List<Banji> mBanjiList = new ArrayList<Banji>();

	/**
	 * Set only by the pull-to-refresh listener, so the handler knows whether to end the refresh
	 * animation.
	 */
	private boolean isPullRefresh = false;
	/**
	 * Set in onResume and read in onPause to measure foreground time.
	 */
	private long beginTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.banji_activity);

		Bundle bundle = getIntent().getExtras();
		mKemuId = bundle.getString("KeMu_ID_KEY"); // 得到科目ID
		mKemuName = bundle.getString("KeMu_NAME_KEY"); // 得到科目Name

		mHandler = new FreeBanjiHandler();
		mExamORM = ExamORM.getInstance(this);
		// Must run after mExamORM is assigned, because it fills the adapter from the cached list.
		findView();

		// 判断数据库是否保存了数据
		if (!mExamORM.isCachedBanji(0, mKemuId)) {
			showProcessDialog();
		}
		// 启动后台线程去获取班级
		ThreadPoolWrap.getThreadPool().executeTask(getFreeBanjiRunnable);
	}

	private void findView() {
		// 获取自定义底部布局
		loadMoreLayout = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.load_more, null);
		loadMoreLayout.setVisibility(View.GONE);
		// 标题布局
		titleView = (TextView) findViewById(R.id.banji_title);
		titleView.setText(mKemuName);
		free_banji_title_dian = (TextView) findViewById(R.id.free_banji_title_dian);
		// A title longer than nine characters shows the extra view; a twelve-character name shows
		// it, a nine-character one hides it.
		if (titleView.getText().length() > 9) {
			free_banji_title_dian.setVisibility(View.VISIBLE);
		} else {
			free_banji_title_dian.setVisibility(View.GONE);
		}
		// 列表
		mMyListView = (MyListView) findViewById(R.id.list_view);
		mMyListView.addFooterView(loadMoreLayout);
		mBanjiAdapter = new BanjiAdapter(FreeBanjiActivity.this, mExamORM
				.queryBanjiList(0, mKemuId));
		mMyListView.setAdapter(mBanjiAdapter);
		mMyListView.setOnItemClickListener(itemClickListener);
		mMyListView.setOnScrollListener(this);
		mMyListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Set before queuing the fetch so the result handler calls onRefreshComplete.
				isPullRefresh = true;
				ThreadPoolWrap.getThreadPool().executeTask(getFreeBanjiRunnable);
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs for SUCCEED, FAILED and CONNECT_ERROR; clearing the flag makes later results skip
	 * onRefreshComplete.
	 */
	private void onPullRefreshFinished() {
		if (isPullRefresh) {
			isPullRefresh = false;
			mMyListView.onRefreshComplete();
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only rows that are BanjiItemView react; clicks on other rows are ignored.
			if (BanjiItemView.class.isInstance(view)) {
				BanjiItemView itemView = (BanjiItemView) view;
				Banji banji = itemView.getBanji();
				// A class whose keshi is "0" only shows a toast and does not open the next screen.
				if ("0".equals(banji.keshi)) {
					Toast.makeText(FreeBanjiActivity.this, getString(R.string.no_kejian),
							Toast.LENGTH_LONG).show();
					return;
				}
				Bundle bundle = new Bundle();
				// These outgoing keys differ in case from the extras read in onCreate.
				bundle.putString("KEMU_ID_KEY", mKemuId);
				bundle.putString("KEMU_NAME_KEY", mKemuName);
				bundle.putString("BANJI_ID_KEY", banji.banjiId);
				bundle.putString("BANJI_NAME_KEY", banji.banjiName);
				IntentUtil.startFreeKejianActivity(FreeBanjiActivity.this,
						bundle);
			}
		}
	};

	private class FreeBanjiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CONNECT_ERROR:
				cancelProgressDialog();
				onPullRefreshFinished();
				// Tells an offline device apart from a reachable but failing server.
				if (!Utils.isNetConnected(FreeBanjiActivity.this)) {
					Toast.makeText(FreeBanjiActivity.this, R.string.notice_network_error,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FreeBanjiActivity.this,
							R.string.notice_connect_server_error1, Toast.LENGTH_SHORT).show();
				}
				break;

			case SUCCEED:
				cancelProgressDialog();
				onPullRefreshFinished();
				mBanjiAdapter.setBanjiList(mBanjiList);
				break;
			// Only shows a toast; the spinner and refresh state are left as they are.
			case NO_MORE:
				Toast.makeText(FreeBanjiActivity.this,
						getString(R.string.no_more), Toast.LENGTH_LONG).show();
				break;
			case FAILED:
				cancelProgressDialog();
				onPullRefreshFinished();
				String error = msg.getData().getString("ERROR_MSG_KEY");
				// Used when the parser reports no error text.
				if (TextUtils.isEmpty(error)) {
					error = "server exception, get free banji error";
				}
				Toast.makeText(FreeBanjiActivity.this, error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	private void showProcessDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}

	/**
	 * Nulling the dialog makes later calls do nothing; any exception from cancel is swallowed.
	 */
	private void cancelProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * doInBackground only queues the shared runnable and returns, so onPostExecute runs once the
	 * task is queued, not when the fetch ends.
	 */
	private class PullRefreshTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			loadBanjiList();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mMyListView.onRefreshComplete();
		}
	}

	// 后台获取免费班级数据线程
	private Runnable getFreeBanjiRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				StringBuilder params = new StringBuilder();
				// The query is URL-encoded, then encrypted, then inserted into the free_course
				// string template as the URL.
				params.append("Action=GetBanji&KemuID=").append(mKemuId);
				String url = String.format(getString(R.string.free_course),
						TripleDES.keyEncrypt(URLEncoder.encode(params.toString())));
				HttpDownload downloader = new HttpDownload(url);
				String content = downloader.getContent();
				FreeBanjiParser fbParser = new FreeBanjiParser();
				List<Banji> fbanjiList = fbParser.parseFreeBanji(content, mKemuId);
				// A null or empty parse result is reported as FAILED, carrying the parser's error
				// message.
				if (fbanjiList != null && fbanjiList.size() > 0) {
					// Clearing first makes each fetch replace the list rather than append to it.
					if (mBanjiList.size() > 0) {
						mBanjiList.clear();
					}
					mBanjiList.addAll(fbanjiList);
					mHandler.obtainMessage(SUCCEED).sendToTarget();
					// The cache is written after SUCCEED is posted, so the UI update does not wait
					// for the database.
					mExamORM.insertBanjiList(mBanjiList, mKemuId, 0);
				} else {
					Message msg = mHandler.obtainMessage(FAILED);
					msg.getData().putString("ERROR_MSG_KEY", fbParser.getErrorMsg());
					msg.sendToTarget();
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

	@Override
	public void onResume() {
		beginTime = SystemClock.elapsedRealtime();
		super.onResume();
	}

	@Override
	public void onPause() {
		// Adds the time since onResume; resuming at 10000 ms and pausing at 25000 ms adds 15000
		// ms.
		Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
		super.onPause();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Passes the first visible index to the list view on every scroll.
		mMyListView.firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// True when the footer row is visible; with getCount of 12, the last visible position
			// must be 11.
			if (view.getLastVisiblePosition() + 1 == view.getCount()) {
				// 加载更多数据
				loadMore(View.GONE, R.string.load_more);
				// loadMore hides the footer first, so it is shown again only after its text and
				// progress bar are set.
				loadMoreLayout.setVisibility(View.VISIBLE);
				new PullRefreshTask().execute();
			}
		}
	}

	/**
	 * visible applies to the footer's progress bar, and resId supplies its text.
	 */
	private void loadMore(int visible, int resId) {
		loadMoreLayout.setVisibility(View.GONE);
		ProgressBar pb = (ProgressBar) loadMoreLayout
				.findViewById(R.id.list_more_progressbar);
		pb.setVisibility(visible);
		TextView tv = (TextView) loadMoreLayout
				.findViewById(R.id.list_more_textview);
		tv.setText(getString(resId));
	}

	private void loadBanjiList() {
		// Queues the same full fetch used at start, so reaching the bottom reloads the whole list
		// rather than a next page.
		ThreadPoolWrap.getThreadPool().executeTask(getFreeBanjiRunnable);
	}
}
