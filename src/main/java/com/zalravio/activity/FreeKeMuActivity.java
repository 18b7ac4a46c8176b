/*
 * Shows the Kemu items of one free exam, whose id and name arrive as intent extras, first from the
 * ExamORM cache and then from a background download. getKeMuRunnable builds an Action=GetKemu
 * query, URL-encodes it, encrypts it with TripleDES and places it in the free_course URL template.
 * It then parses the reply and posts SUCCEED, FAILED or CONNECT_ERROR to myHandler. On the main
 * thread, myHandler closes the spinner or pull-refresh indicator and refills the shared mKemuList.
 * A pull-to-refresh reruns the same Runnable, and tapping an item opens its class list unless its
 * keshi is "0".
 */
package com.zalravio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.adapter.FreeKeMuAdapter;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.FreeKemuParser;
import com.zalravio.model.Kemu;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.zalravio.view.FreeKemuItemView;
import com.zalravio.view.MyListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FreeKeMuActivity extends Activity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private String TAG = FreeKeMuActivity.class.getSimpleName();

	/**
	 * Message codes that getKeMuRunnable posts and myHandler switches on.
	 */
	private static final int CONNECT_ERROR = 0;
	private static final int SUCCEED = 1;
	private static final int FAILED = 2;
	private String kaoshiId;
	private String kaoshiname;
	private ProgressDialog mProgressDialog;
	private MyListView mListview;
	private ImageView mImageview;
	private TextView mTextview;
	private TextView dianview;
	private RelativeLayout loadMoreLayout;
	private ExamORM mExamORM;
	FreeKeMuAdapter mFreeKeMuAdapter;
	private long beginTime;
	/**
	 * Shared by the adapter and myHandler. findView replaces it with the cached rows before the
	 * adapter is built, and later results clear and refill this same object.
	 */
	List<Kemu> mKemuList = new ArrayList<Kemu>();
	/**
	 * Set only by the list's refresh callback, so onPullRefreshFinished ends the refresh indicator
	 * only for downloads that a pull started, not for the one from onCreate.
	 */
	private boolean isPullRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freekemu_activity);

		kaoshiId = getIntent().getStringExtra("KAOSHI_ID_KEY");
		kaoshiname = getIntent().getStringExtra("KAOSHI_NAME_KEY");
		mExamORM = ExamORM.getInstance(this);
		// findView runs before the download starts, so mKemuList already holds the cached rows
		// when the first SUCCEED replaces them.
		findView();
		// The spinner appears only when nothing is cached for kaoshiId; with a cache, the cached
		// rows stay visible while the download still runs.
		if (!mExamORM.isCachedKemu(0, kaoshiId))
			showProcessDialog();
		ThreadPoolWrap.getThreadPool().executeTask(getKeMuRunnable);
	}

	void findView() {
		loadMoreLayout = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.load_more, null);
		loadMoreLayout.setVisibility(View.GONE);
		mImageview = (ImageView) findViewById(R.id.freekemu_back);
		mImageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTextview = (TextView) findViewById(R.id.freekemu_title);
		mTextview.setText(kaoshiname);
		dianview = (TextView) findViewById(R.id.freekemu_dian);
		// A title longer than 9 characters shows the dian view; 9 or fewer hides it.
		if (mTextview.getText().length() > 9) {
			dianview.setVisibility(View.VISIBLE);
		} else {
			dianview.setVisibility(View.GONE);
		}
		mKemuList = mExamORM.queryKemuByFreeKaoshi(0, kaoshiId);

		mListview = (MyListView) findViewById(R.id.free_kemu_lv);
		mListview.setOnItemClickListener(this);
		mFreeKeMuAdapter = new FreeKeMuAdapter(this, mKemuList);
		mListview.setAdapter(mFreeKeMuAdapter);
		mListview.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				isPullRefresh = true;
				ThreadPoolWrap.getThreadPool().executeTask(getKeMuRunnable);
			}
		});
	}

	@Override
	public void onResume() {
		// Wall-clock time from onResume to onPause is added to the Utils total each time the
		// activity leaves the foreground.
		beginTime = System.currentTimeMillis();
		super.onResume();
	}

	@Override
	public void onPause() {
		Utils.addLifeTime(System.currentTimeMillis() - beginTime);
		super.onPause();
	}

	/**
	 * 显示ProgressDialog
	 */
	private void showProcessDialog() {

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();

	}

	/**
	 * 取消ProgressDialog
	 */
	private void cancelProgressDialog() {
		try {
			// The null and isShowing checks let every handler branch call this even when no dialog
			// was created, for example when a cache existed.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Runs on the thread pool, so it leaves the views alone; all UI work goes through myHandler.
	 */
	Runnable getKeMuRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				StringBuilder params = new StringBuilder();
				// Example: with kaoshiId 12 the query is Action=GetKemu&ClassID=12, which
				// URLEncoder turns into Action%3DGetKemu%26ClassID%3D12 before encryption. The
				// encrypted text fills the template's placeholder.
				params.append("Action=GetKemu&ClassID=").append(kaoshiId);
				String url = String.format(getString(R.string.free_course),
						TripleDES.keyEncrypt(URLEncoder.encode(params
								.toString())));
				HttpDownload downloader = new HttpDownload(url);
				FreeKemuParser mKemuparser = new FreeKemuParser();
				String content = downloader.getContent();
				List<Kemu> kemuList = mKemuparser.parsekemu(content,
						kaoshiId, kaoshiname);
				// A null or empty list counts as failure, and the parser's error text travels in
				// the message's data bundle.
				if (kemuList != null && kemuList.size() > 0) {
					// SUCCEED is posted before the database write, so the list refreshes without
					// waiting for the insert. The main thread puts the rows into mKemuList.
					myHandler.obtainMessage(SUCCEED, kemuList).sendToTarget();// 成功发送的消息

					mExamORM.insertFreeKemuList(kemuList, kaoshiId, 0);

				} else {
					Message msg = myHandler.obtainMessage(FAILED);
					msg.getData().putString(
							"ERROR_MSG_KEY",
							mKemuparser.getErrorMsg());
					msg.sendToTarget();

				}
			} catch (MalformedURLException e) {
				// Malformed URL, I/O and download failures all become the same CONNECT_ERROR
				// message.
				e.printStackTrace();
				myHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				myHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (HttpDownloadException e) {
				e.printStackTrace();
				myHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			}
		}

	};
	/**
	 * Created as a field while the activity is built on the main thread, so its messages are
	 * handled on the main looper.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CONNECT_ERROR:
				cancelProgressDialog();
				onPullRefreshFinished();
				// A toast appears only when the device reports no network; otherwise the error
				// just closes the indicators.
				if (!Utils.isNetConnected(FreeKeMuActivity.this)) {
					Toast.makeText(FreeKeMuActivity.this,
							R.string.notice_network_error, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case FAILED:
				cancelProgressDialog();
				onPullRefreshFinished();
				String error = msg.getData().getString(
						"ERROR_MSG_KEY");
				// An empty or missing parser message falls back to a fixed English text.
				if (TextUtils.isEmpty(error)) {
					error = "server exception, get kemu error";
				}
				Toast.makeText(FreeKeMuActivity.this, error,
						Toast.LENGTH_SHORT).show();
				break;
			case SUCCEED:
				cancelProgressDialog();
				onPullRefreshFinished();
				// Clearing and refilling in place keeps the list object the adapter was built
				// with.
				if (mKemuList.size() > 0) {
					mKemuList.clear();
				}
				mKemuList.addAll((List<Kemu>) msg.obj);
				mFreeKeMuAdapter.setEntityList(mKemuList);

				break;
			}
		};
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		// Only FreeKemuItemView rows carry a Kemu; clicks on any other view do nothing.
		if (FreeKemuItemView.class.isInstance(view)) {
			FreeKemuItemView itemView = (FreeKemuItemView) view;
			Kemu mKemu = itemView.getKemu();
			// A keshi of "0" shows the no_kejian toast instead of opening FreeBanji with the
			// item's id and name.
			if ("0".equals(mKemu.keshi)) {
				Toast.makeText(this, R.string.no_kejian, Toast.LENGTH_SHORT).show();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("KeMu_ID_KEY", mKemu.kemuId);
				bundle.putString("KeMu_NAME_KEY", mKemu.kemuName);
				IntentUtil.startFreeBanjiActivity(this, bundle);
			}

		}
	}

	/**
	 * 结束下拉刷新
	 */
	private void onPullRefreshFinished() {
		// The flag is reset before completing, so a later message does not call onRefreshComplete
		// again.
		if (isPullRefresh) {
			isPullRefresh = false;
			mListview.onRefreshComplete();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mListview.firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			// At rest with the last row visible, for example getLastVisiblePosition 9 and getCount
			// 10, the footer is shown and a PullRefreshTask is started.
			if (view.getLastVisiblePosition() + 1 == view.getCount()) {
				loadMore(View.GONE, R.string.load_more);
				loadMoreLayout.setVisibility(View.VISIBLE);
				new PullRefreshTask().execute();
			}
		}

	}

	/**
	 * Hides the footer, sets its progress bar to the given visibility and its text to resId; the
	 * caller decides whether to show it again.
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

	/**
	 * Does no background work; its only effect is calling onRefreshComplete from onPostExecute on
	 * the main thread.
	 */
	private class PullRefreshTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mListview.onRefreshComplete();
		}
	}

}
