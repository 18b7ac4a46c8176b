/*
 * Shows the signed-in account's questions and answers, and lets the user type a question, pick an
 * exam for it and send it. onActivityCreated first fills the adapter from the local database
 * through mExamORM, then fetches a page on the thread pool. getAnsweredList builds a signed query,
 * encrypts it into a URL, downloads and parses it, stores the answers and posts a message to
 * AnswerHandler. AnswerHandler changes mAnswerList on the main thread and refreshes the adapter.
 * Sending a question runs submitQuestionRunnable the same way, and the one returned answer goes to
 * the top of the list. Paging uses mPageCount, mHasNextPage and mIsLoading, which the scroll
 * listener, the background fetch and the handler share, and onDestroy passes the list back to the
 * database.
 */
package com.zalravio.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.ExamApplication;
import com.zalravio.R;
import com.zalravio.adapter.AnswerAdapter;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.QAParser;
import com.zalravio.model.Account;
import com.zalravio.model.Answer;
import com.zalravio.model.KaoShi;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.zalravio.view.CorpusSelectionDialog;
import com.zalravio.view.CorpusSelectionItemView;
import com.zalravio.view.MyListView;
import com.zalravio.view.ResizeLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class QuestionFragment extends Fragment implements AbsListView.OnScrollListener {
	private static final String TAG = QuestionFragment.class.getSimpleName();
	/**
	 * Message codes for AnswerHandler: CONNECT_ERROR covers a missing account and any URL, IO or
	 * download exception; SUCCEED carries answers in obj; FAILED carries the parser's error text.
	 */
	private static final int CONNECT_ERROR = 0;
	private static final int SUCCEED = 1;
	private static final int FAILED = 2;
	private ProgressDialog mProgressDialog;
	private InputMethodManager mInputMethodManager;
	private RelativeLayout loadMoreLayout;
	private MyListView mMyListView;
	private AnswerAdapter mAnswerAdapter;
	private AnswerHandler mHandler;
	private EditText mEditText;
	private ImageView mSubmit, mSelectTest;
	private View mBottomView;
	private Account account;
	/**
	 * Page the next getAnsweredList call asks for: pull refresh resets it to 1, a scroll to the
	 * end increments it, and AnswerHandler decrements it when a scroll load fails.
	 */
	private int mPageCount = 1;
	/**
	 * Written on the background thread from the parser after each fetch; the scroll listener reads
	 * it to choose between loading another page and showing end text.
	 */
	private boolean mHasNextPage = false;
	// a scroll load is under way; set on the main thread, cleared when a result arrives
	private boolean mIsLoading = false;
	/**
	 * Backing list handed to the adapter in setAnswerList; it is written to the database cache in
	 * onDestroy.
	 */
	private List<Answer> mAnswerList = new ArrayList<Answer>();
	private ExamORM mExamORM;
	/**
	 * Makes loadQuestionData start its fetch and progress dialog at most once per instance.
	 */
	private boolean mIsInit = false;
	private CorpusSelectionDialog mCorpusSelectionDialog;
	/**
	 * Filled lazily by buildTestList; when it holds exactly one exam, that exam is chosen without
	 * asking.
	 */
	private List<KaoShi> mKaoshiList = new ArrayList<KaoShi>();
	private String mBanjiId;
	/**
	 * Id of the chosen exam, sent as ClassID; when it is non-empty at view creation the exam
	 * selector is hidden.
	 */
	private String mClassId;
	private String mQuestion;
	/**
	 * True after the resize layout last got shorter; it picks the dialog's bottom margin in
	 * showCorpusSelectionDialog.
	 */
	private boolean mIsShow = false;

	/**
	 * The system re-creates fragments through the no-argument constructor; the ids then come back
	 * from the restored arguments in onCreate.
	 */
	public QuestionFragment(){
		
	}
	
	public QuestionFragment(String mbanjiId, String mclassid){
		this.mBanjiId = mbanjiId;
		this.mClassId = mclassid;
		// kept in the arguments, so a fragment the system recreates gets the ids back in onCreate
		Bundle args = new Bundle();
		args.putString("BANJI_ID_KEY", mbanjiId);
		args.putString("CLASS_ID_KEY", mclassid);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments set, both ids stay null, so the exam selector stays visible and
		// mBanjiId is sent as "null".
		if (getArguments() != null) {
			mBanjiId = getArguments().getString("BANJI_ID_KEY");
			mClassId = getArguments().getString("CLASS_ID_KEY");
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fetched here because onActivityCreated and onDestroy both use mExamORM, and the
		// lifecycle calls onAttach before either of them.
		mExamORM = ExamORM.getInstance(activity);
		mInputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Uses the list's window token, so it works whichever view holds focus; list taps and
	 * submissions call it.
	 */
	private void hideMethod(){
		//立即隐藏输入法
		mInputMethodManager.hideSoftInputFromWindow(mMyListView.getWindowToken(), 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.question_fragment, null);
		mBottomView = view.findViewById(R.id.bottom_layout);
		// The bottom input bar is only made visible here when the stored question state is 1;
		// otherwise the layout's own visibility stands.
		if(Utils.getQuestionState(getActivity()) == 1){
			mBottomView.setVisibility(View.VISIBLE);
		}
		mSelectTest = (ImageView) view.findViewById(R.id.select_test);
		// The selector icon mirrors the stored select-test flag that onCorpusSelected writes.
		if(Utils.getSelectTest(getActivity())){
			mSelectTest.setBackgroundResource(R.drawable.okay_selector);
		}else{
			mSelectTest.setBackgroundResource(R.drawable.un_okay_bg);
		}
		mEditText = (EditText) view.findViewById(R.id.edit_text);
		mSubmit = (ImageView) view.findViewById(R.id.submit);
		mMyListView = (MyListView) view.findViewById(R.id.detail_list);
		mMyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				hideMethod();
			}
		});
		ResizeLayout layout = (ResizeLayout) view
				.findViewById(R.id.resize_layout);
		layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A smaller height is treated as the keyboard being up; an equal or larger height
				// clears the flag.
				if ( h < oldh) {
					mIsShow = true;
				} else{
					mIsShow = false;
				}
			}
		});
		// A class id given up front fixes the exam, so the user gets no selector.
		if(!TextUtils.isEmpty(mClassId)){
			mSelectTest.setVisibility(View.GONE);
		}
		// The footer is added before setAdapter runs in onActivityCreated, which ListView on older
		// platform versions requires.
		loadMoreLayout = (RelativeLayout) inflater.inflate(R.layout.load_more,
				null);
		//默认不可见
		loadMoreLayout.setVisibility(View.GONE);
		mMyListView.addFooterView(loadMoreLayout);
		return view;
	}

	/**
	 * Reads the live text field, so it reports true even for whitespace-only text.
	 */
	public boolean hasEditContent(){
		return (!TextUtils.isEmpty(getQuestionContent()));
	}
	/**
	 * Each check guards a call made before the view exists or after the activity has gone; the
	 * token comes from whichever view has focus.
	 */
	public void hideInputMethod(){
		if(mMyListView != null && getActivity() != null && getActivity().getCurrentFocus() != null
				&& getActivity().getCurrentFocus().getWindowToken() != null)
			mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	}
	
	/**
	 * Queries the database only while the cache is empty, so exams added later are not seen by
	 * this instance.
	 */
	private void buildTestList(){
		if(mKaoshiList.size() == 0){
			List<KaoShi> list = mExamORM.queryKaoShi(1);
			if(list != null && list.size()>0){
				if(mKaoshiList.size()>0){
					mKaoshiList.clear();
				}
				mKaoshiList.addAll(list);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSelectTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a single exam, mClassId is set to it and each exam's isSelected copies the
				// stored select-test flag, so the dialog shows its tick state.
				buildTestList();
				if(mKaoshiList.size() == 1){
					mClassId = String.valueOf(mKaoshiList.get(0).kaoshiId);
					if(!TextUtils.isEmpty(mClassId)){
						for(KaoShi kaoshi : mKaoshiList){
							if(Utils.getSelectTest(getActivity())){
								kaoshi.isSelected = true;
							}else{
								kaoshi.isSelected = false;
							}
						}
					}
				}
				showCorpusSelectionDialog(mKaoshiList);
			}
		});
		
		// Checks run in order: empty text shows null_toast_msg, no exam shows null_select_test,
		// and only then is the question sent. mQuestion is read here on the main thread before the
		// background runnable uses it.
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuestion = getQuestionContent();
				buildTestList();
				if(mKaoshiList.size() == 1){
					mClassId = String.valueOf(mKaoshiList.get(0).kaoshiId);
				}
				if (TextUtils.isEmpty(mQuestion)) {
					mInputMethodManager.hideSoftInputFromWindow(mMyListView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
					Toast.makeText(ExamApplication.getInstance(),
							R.string.null_toast_msg, Toast.LENGTH_SHORT).show();
				} else {
				if(TextUtils.isEmpty(mClassId)){
					Toast.makeText(ExamApplication.getInstance(),
							R.string.null_select_test, Toast.LENGTH_SHORT).show();
				}else{
					mInputMethodManager.hideSoftInputFromWindow(mSubmit.getWindowToken(), 0);
						Utils.notifyServerQuestion(ExamApplication.getInstance().getApplicationContext());
						hideMethod();
						showProcessDialog();
						ThreadPoolWrap.getThreadPool().executeTask(
								submitQuestionRunnable);
					}
				}
			}
		});

		// Read once; both network paths turn a null account into CONNECT_ERROR.
		account = Utils.getAccount();
		mHandler = new AnswerHandler();
		// Filled from the database first, with "" as the user name when there is no account, so
		// cached answers show before the network replies.
		mAnswerAdapter = new AnswerAdapter(getActivity(),
				mExamORM.queryAnswerList(0, account == null ? "" : account.userName) , false);
		mMyListView.setAdapter(mAnswerAdapter);
		mMyListView.setOnScrollListener(this);
		
		mMyListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resets the footer and puts the page back to 1, so the handler's arg1 == 1 check
				// replaces the list instead of appending.
				loadMore(View.VISIBLE, R.string.load_more);
				mPageCount = 1;
				new PullRefreshTask().execute();
			}
		});
		
		// First network fetch, for page 1, runs without a progress dialog.
		ThreadPoolWrap.getThreadPool().executeTask(
				getQuestionRunnable);
	}

	/**
	 * Lets the host start a load with a progress dialog; later calls do nothing.
	 */
	public void loadQuestionData(){
		if(!mIsInit){
			mIsInit = true;
			//显示进度框加载数据
			showProcessDialog();
			ThreadPoolWrap.getThreadPool().executeTask(
					getQuestionRunnable);
		}
	}
	
	private String getQuestionContent(){
		return mEditText.getText() != null ? mEditText.getText().toString() : "";
	}
	
	/**
	 * In the single-exam case the choice is saved, so the next dialog shows it ticked.
	 */
	private void onCorpusSelected(KaoShi corpus) {
		if(mKaoshiList.size() == 1){
			Utils.setSelectTest(getActivity(), true);
		}
		this.mClassId = String.valueOf(corpus.kaoshiId);
		mSelectTest.setBackgroundResource(R.drawable.okay_selector);
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Only rows of CorpusSelectionItemView carry a KaoShi item; taps on any other view are
			// ignored.
			if (CorpusSelectionItemView.class.isInstance(view)) {
				CorpusSelectionItemView itemView = (CorpusSelectionItemView) view;
				KaoShi item = itemView.getItem();
				if(mKaoshiList.size() == 1){
					item.isSelected = true;
				}
				onCorpusSelected(item);
			}
		}
	};
	
	/**
	 * The margin depends on whether the keyboard is up; a new dialog is built on every call, so it
	 * always shows the current items.
	 */
	protected void showCorpusSelectionDialog(List<KaoShi> items) {
		int botton = (int) ExamApplication.getInstance().getResources().getDimension(R.dimen.select_test_hide_bottom_margin);
		if(mIsShow){
			botton = (int) ExamApplication.getInstance().getResources().getDimension(R.dimen.select_test_show_bottom_margin);
		}

		if (mCorpusSelectionDialog != null) {
			mCorpusSelectionDialog = null;
		}
		mCorpusSelectionDialog = new CorpusSelectionDialog(getActivity(), items, botton, itemClickListener);
		mCorpusSelectionDialog.setCanceledOnTouchOutside(true);
		if(getActivity() == null || isDetached()){
			return;
		}
		mCorpusSelectionDialog.setOwnerActivity(getActivity());
		mCorpusSelectionDialog.show();
	}
	
	/**
	 * Each call makes a new dialog and replaces the field; cancelProgressDialog closes only the
	 * one held at that moment.
	 */
	private void showProcessDialog() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}

	/**
	 * Any exception thrown while cancelling is swallowed, so the handler's switch always goes on.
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

	private Runnable getQuestionRunnable = new Runnable() {

		@Override
		public void run() {
			getAnsweredList();
		}
	};
	
	/**
	 * The stored password is decrypted, then hashed with the false flag. The fields are joined
	 * with "$" after a fixed prefix and action and hashed with the true flag to form Md5str, and
	 * the same fields go out as query parameters. The whole query is URL-encoded, then encrypted,
	 * then put into the question_api format.
	 */
	private Runnable submitQuestionRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (account == null) {
					mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
				} else {
					StringBuilder para = new StringBuilder();
					String md5_16_pwd = Utils.md5EncryptStr(
							TripleDES.keyDecrypt(account.password), false);
					para.append("xy_app").append("$SubmintQ$")
							.append(account.userName)
							.append("$").append(md5_16_pwd)
							.append("$").append(mClassId)
							.append("$").append(mBanjiId)
							.append("$").append(mQuestion);

					String md5str = Utils.md5EncryptStr(para.toString(), true);
					StringBuilder prefix = new StringBuilder();
					prefix.append("Md5str=").append(md5str)
							.append("&Action=SubmintQ")
							.append("&UserName=").append(account.userName)
							.append("&PassWord=").append(md5_16_pwd)
							.append("&ClassID=").append(mClassId)
							.append("&BanjiID=").append(mBanjiId)
							.append("&Content=").append(mQuestion);
					
					String url = String.format(
							ExamApplication.getInstance().getString(R.string.question_api), TripleDES
									.keyEncrypt(URLEncoder.encode(prefix
											.toString())));
					HttpDownload downloader = new HttpDownload(url);
					QAParser qaParser = new QAParser(account.userName, 0);
					List<Answer> answerList = qaParser.parseAnswerList(downloader.getContent());
					if (answerList != null && answerList.size() > 0) {
						// Only the first parsed answer is passed on; IS_GET_ANSWER_LIST false
						// tells the handler to put it first, clear the input and show the success
						// toast.
						Message msg = mHandler.obtainMessage(SUCCEED, answerList.get(0));
						msg.getData().putBoolean("IS_GET_ANSWER_LIST", false);
						msg.sendToTarget();
					} else {
						Message msg = mHandler.obtainMessage(FAILED);
						msg.getData().putString("ERROR_MSG_KEY", qaParser.getErrorMsg());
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
	 * Created on the main thread in onActivityCreated, so every message posted from a background
	 * thread runs on the main thread.
	 */
	private class AnswerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// a page that did not arrive is asked for again by the next scroll
			if (mIsLoading && msg.what != SUCCEED) {
				mPageCount--;
			}
			mIsLoading = false;
			switch (msg.what) {
			case CONNECT_ERROR:
				cancelProgressDialog();
				// When the network is up, a connection error only closes the dialog, with no
				// message.
				if(!Utils.isNetConnected(ExamApplication.getInstance())){
					Toast.makeText(ExamApplication.getInstance(),
							R.string.notice_network_error, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case SUCCEED:
				cancelProgressDialog();
				// the list is changed only here, on the main thread the adapter reads it from
				if (msg.getData().getBoolean("IS_GET_ANSWER_LIST") == false) {
					mAnswerList.add(0, (Answer) msg.obj);
				} else {
					// Example: a refresh fetches page 1 with arg1 1, so the old rows are cleared
					// and replaced; a scroll fetch of page 2 has arg1 2 and is appended.
					if (msg.arg1 == 1 && mAnswerList.size() > 0) {
						mAnswerList.clear();
					}
					mAnswerList.addAll((List<Answer>) msg.obj);
				}
				// a list load keeps the chosen exam; only a sent question clears it
				if(mKaoshiList.size() > 1 && mSelectTest.getVisibility() == View.VISIBLE
						&& msg.getData().getBoolean("IS_GET_ANSWER_LIST") == false){
					mClassId = null;
					mSelectTest.setBackgroundResource(R.drawable.un_okay_bg);
				}
				// The same list object goes to the adapter on every update.
				mAnswerAdapter.setAnswerList(mAnswerList, false);
				if (msg.getData().getBoolean(
						"IS_GET_ANSWER_LIST") == false) {
					Toast.makeText(ExamApplication.getInstance(),
							R.string.submit_succeed, Toast.LENGTH_SHORT)
							.show();
					mEditText.setText("");
				}
				break;
			case FAILED:
				cancelProgressDialog();
				Toast.makeText(ExamApplication.getInstance(),
						msg.getData().getString("ERROR_MSG_KEY"), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs on a background thread from both the thread pool and PullRefreshTask. For page 2 the
	 * signed text ends in "$12", because 1 and mPageCount are appended one after the other, while
	 * the query carries Page=2.
	 */
	private void getAnsweredList() {
		try {
			if (account == null) {
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} else {
				StringBuilder para = new StringBuilder();
				String md5_16_pwd = Utils.md5EncryptStr(
						TripleDES.keyDecrypt(account.password), false);
				para.append("xy_app").append("$GetQuestion$")
						.append(account.userName).append("$")
						.append(md5_16_pwd).append("$").append(1)
						.append(mPageCount);
				String md5str = Utils.md5EncryptStr(para.toString(), true);
				StringBuilder prefix = new StringBuilder();
				prefix.append("Md5str=").append(md5str)
						.append("&Action=GetQuestion")
						.append("&UserName=").append(account.userName)
						.append("&PassWord=").append(md5_16_pwd)
						.append("&GetType=0")
						.append("&Page=").append(mPageCount);
				// When the fragment has lost its activity, the method returns without posting any
				// message, so the progress dialog and mIsLoading are left as they are.
				if(getActivity() == null || isDetached()){
					return;
				}
				String url = String.format(ExamApplication.getInstance().getString(
						R.string.question_api), TripleDES.keyEncrypt(URLEncoder
						.encode(prefix.toString())));
				HttpDownload downloader = new HttpDownload(url);
				QAParser qaParser = new QAParser(account.userName, 0);
				List<Answer> answerList = qaParser
						.parseAnswerList(downloader.getContent());
				mHasNextPage = qaParser.hasNextPage();
				if (answerList != null && answerList.size() > 0) {
					// Non-empty pages are written to the database before the handler sees them.
					mExamORM.insertAnswerList(answerList, 0);
					
					// arg1 carries the page number, which the handler uses to choose between
					// replacing and appending.
					Message msg = mHandler.obtainMessage(SUCCEED, mPageCount, 0, answerList);
					msg.getData().putBoolean("IS_GET_ANSWER_LIST", true);
					msg.sendToTarget();
				}else{
					// An empty or unparsable page is reported with the parser's error text; during
					// a scroll load the handler then steps mPageCount back.
					Message msg = mHandler.obtainMessage(FAILED);
					msg.getData().putString("ERROR_MSG_KEY", qaParser.getErrorMsg());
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

	/**
	 * Fires when scrolling stops with the last row visible, which includes the footer row, and no
	 * scroll load is pending. Example: 20 answers plus the footer give a count of 21, so it fires
	 * when the last visible position is 20.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		/* 如果滑到最后 */
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& (view.getLastVisiblePosition() + 1) == view.getCount() && !mIsLoading) {
			if (mHasNextPage) {
				// loadMore hides the footer while setting it up, so it is shown again right after;
				// the footer shows load_more text without a spinner while the next page loads.
				loadMore(View.GONE, R.string.load_more);
				loadMoreLayout.setVisibility(View.VISIBLE);
				mIsLoading = true;
				mPageCount++;
				new PullRefreshTask().execute();
			} else {
				// With no further page, only the footer text changes, to loading_more, and nothing
				// is fetched.
				loadMore(View.GONE, R.string.loading_more);
				loadMoreLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 通过一个属性值记录第一项的索引
		mMyListView.firstItemIndex = firstVisibleItem;
	}

	/**
	 * Runs the same fetch as the thread pool path; onPostExecute runs on the main thread once
	 * getAnsweredList returns.
	 */
	private class PullRefreshTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			getAnsweredList();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only page-1 loads, which come from pull refresh, close the refresh header; scroll
			// loads leave it alone.
			if (mPageCount == 1) {
				mMyListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Always hides the footer first; each caller decides whether to show it again, and pull
	 * refresh leaves it hidden.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hands the current list to cacheFirstPageData with the same 0 argument that the adapter's
		// first database query uses.
		mExamORM.cacheFirstPageData(mAnswerList, 0);
	}
}
