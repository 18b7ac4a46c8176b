/*
 * Shows the signed-in user's answered questions in a pull-to-refresh list, starting with rows
 * cached in the database and then fetching pages from the server. getAnsweredList runs off the
 * main thread, first through the thread pool and later through PullRefreshTask. It caches each
 * page and posts the outcome to AnswerHandler, which alone changes mAnswerList and the adapter on
 * the main thread. mPageCount and mIsLoading are shared by these paths: a pull refresh resets the
 * page to 1, a scroll to the bottom advances it, and the handler undoes the advance if that page
 * fails.
 */
package com.zalravio.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.zalravio.view.MyListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ReplyFragment extends Fragment implements AbsListView.OnScrollListener {
	private static final String TAG = ReplyFragment.class.getSimpleName();
	
    private ExamORM mExamORM;          // database helper
    /**
     * Read once in onActivityCreated; when null, every fetch reports CONNECT_ERROR.
     */
    private Account account;
	private AnswerHandler mHandler;
    
	/**
	 * Message codes posted by getAnsweredList; SUCCEED also carries the page number in arg1 and
	 * the parsed answers in obj.
	 */
	private static final int CONNECT_ERROR = 0;
    private static final int SUCCEED = 1;
    private static final int FAILED = 2;
    
	private ProgressDialog mProgressDialog;
    private TextView  noteacheranswer;
    private MyListView mMyListView;
    
	private AnswerAdapter mAnswerAdapter;
	private RelativeLayout loadMoreLayout;
	/**
	 * Page asked for by the next fetch; it is sent as the Page parameter and also folded into the
	 * signature source.
	 */
	private int mPageCount=1;
	private List<Answer> mAnswerList = new ArrayList<Answer>();
	/**
	 * Set from the parser after a non-empty page; while false, a scroll to the bottom only shows
	 * the footer text.
	 */
	private boolean mHasNextPage=false;
	// a scroll load is under way; set on the main thread, cleared when its result arrives
	private boolean mIsLoading=false;
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mExamORM = ExamORM.getInstance(activity);
	}
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }  
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate( R.layout.question_fragment, null);
		
		noteacheranswer=(TextView)view.findViewById(R.id.noteacheranswer);
		mMyListView = (MyListView) view.findViewById(R.id.detail_list);
		// The footer is added here, before setAdapter runs in onActivityCreated, and starts
		// hidden; loadMore and onScrollStateChanged toggle it.
		loadMoreLayout = (RelativeLayout) inflater.inflate(R.layout.load_more, null);
    	loadMoreLayout.setVisibility(View.GONE);
    	mMyListView.addFooterView(loadMoreLayout);
		
		return view;
	}
  
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        account = Utils.getAccount();
        mHandler = new AnswerHandler();
		
        // Rows already cached for type 1 are shown at once; an empty user name is passed when no
        // account is available.
        mAnswerAdapter = new AnswerAdapter(getActivity(), mExamORM.queryAnswerList(1, account == null ? "" : account.userName),  true);
        mMyListView.setAdapter(mAnswerAdapter);

        mMyListView.setOnScrollListener(this);
        mMyListView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Resets the footer and starts again from page 1; the SUCCEED branch then replaces
				// the list rather than appending, because arg1 is 1.
				loadMore(View.GONE, R.string.load_more);
				mPageCount=1;
				new PullRefreshTask().execute();
			}
        	 
         });
        
      	// The blocking spinner appears only when nothing is cached; otherwise the cached rows stay
      	// visible while the fetch runs.
      	if (!mExamORM.isCachedQuestion(1)) {
            showProcessDialog();
      	} 
      	// The first fetch uses page 1 on the shared thread pool rather than PullRefreshTask, so
      	// onRefreshComplete is not called for it.
      	ThreadPoolWrap.getThreadPool().executeTask(getReplyedQuestionRunnable);
	}
    private Runnable getReplyedQuestionRunnable = new Runnable() {
		@Override
		public void run() {
			getAnsweredList();		
		}
	};
	
    /**
     * Created in onActivityCreated, so it handles messages on the main thread; every message ends
     * any scroll load.
     */
    private class AnswerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// a page that did not arrive is asked for again by the next scroll
			if (mIsLoading && msg.what != SUCCEED) {
				// Example: at page 2 a scroll sets mPageCount to 3; if page 3 fails it drops back
				// to 2, so the next scroll asks for page 3 again.
				mPageCount--;
			}
			mIsLoading = false;
			switch (msg.what) {
			case CONNECT_ERROR:
				cancelProgressDialog();
	                // The toast appears only when Utils.isNetConnected reports no network; other
	                // connection errors just close the dialog.
	                if (Utils.isNetConnected(ExamApplication.getInstance()) == false) {
	                	Toast.makeText(ExamApplication.getInstance(), R.string.notice_network_error, Toast.LENGTH_SHORT).show();
	               	}
				break;
			case FAILED:
				cancelProgressDialog();
				// answers already shown stay without an error or the no-answer notice
				if (mAnswerAdapter.getCount() == 0) {
					Toast.makeText(ExamApplication.getInstance(), msg.getData().getString("ERROR_MSG_KEY"), Toast.LENGTH_SHORT).show();
					noteacheranswer.setVisibility(View.VISIBLE);
				}
				break;
			case SUCCEED:
				cancelProgressDialog();
				// the list is changed only here, on the main thread the adapter reads it from
				if(msg.arg1==1 && mAnswerList.size() > 0) {
					mAnswerList.clear();
				}
				// Later pages append: page 1 with 10 answers and then page 2 with 10 leave 20
				// rows.
				mAnswerList.addAll((List<Answer>) msg.obj);
				mAnswerAdapter.setAnswerList(mAnswerList, true);
                noteacheranswer.setVisibility(View.GONE);
				break;
			}
		}
	}
    /**
     * Builds a signed request for the current page, downloads and parses it, and caches a
     * non-empty result. It posts SUCCEED, FAILED or CONNECT_ERROR to mHandler. It does network
     * I/O, so callers run it off the main thread.
     */
    private void getAnsweredList() {

		try{
			if (account == null) {	// Failed to get account.
                mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} else {
				// signature source, hashed into the Md5str parameter
				StringBuilder para = new StringBuilder();	
				// The stored password is decrypted and then hashed; the same value goes into both
				// the signature source and the PassWord parameter.
				String md5_16_pwd = Utils.md5EncryptStr(TripleDES.keyDecrypt(account.password), false);
				para.append("xy_app")
					.append("$")
					.append("GetQuestion")
					.append("$")
					.append(account.userName)
					.append("$")
					.append(md5_16_pwd)
					.append("$")
					.append(1)
					.append(mPageCount);
					
				// The source ends with GetType 1 and the page number with no separator between
				// them, so page 3 ends it with "$13".
				String md5str = Utils.md5EncryptStr(para.toString(), true);

				StringBuilder prefix = new StringBuilder();
				prefix.append("Md5str=")
					  .append(md5str)
					  .append("&")
					  .append("Action=")
					  .append("GetQuestion")
					  .append("&")
					  .append("UserName=")
					  .append(account.userName)
					  .append("&")
					  .append("PassWord=")
					  .append(md5_16_pwd)
					  .append("&")
					  .append("GetType=")
					  .append(1)
					  .append("&")
					  .append("Page=")
					  .append(mPageCount);
				
				// The whole query string is URL-encoded, then encrypted, and the result is filled
				// into the question_api format string.
				String url = String.format(ExamApplication.getInstance().getString(R.string.question_api), 
										   TripleDES.keyEncrypt(URLEncoder.encode(prefix.toString()))); 
                
				HttpDownload downloader = new HttpDownload(url);

				QAParser qaParser = new QAParser(account.userName, 1);
				// Reads the full response as text; connection and read errors surface as the
				// exceptions caught below.
				List<Answer> answerList = qaParser.parseAnswerList(downloader.getContent());
				if (answerList != null && answerList.size() > 0) {	
					// The has-next flag changes only on a non-empty page, so an empty or failed
					// page leaves the previous value.
					mHasNextPage = qaParser.hasNextPage();
					// Cached before posting, so the next start can show these rows from the
					// database.
					mExamORM.insertAnswerList(answerList, 1);
				    // arg1 carries the page this result belongs to.
				    mHandler.obtainMessage(SUCCEED, mPageCount, 0, answerList).sendToTarget();
				} else {	// get null question or failed 
	                Message msg = mHandler.obtainMessage(FAILED);
					msg.getData().putString("ERROR_MSG_KEY", qaParser.getErrorMsg());
					msg.sendToTarget();
				}
			}
		} catch (MalformedURLException e) {
			// All three failures are reported alike, as CONNECT_ERROR.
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
     * Cancelable, so the user can dismiss it; cancelProgressDialog then finds it not showing and
     * does nothing.
     */
    private void showProcessDialog() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();      	
    } 
    private void cancelProgressDialog() {
        try {
            // Nulled after cancel so later result messages skip it; any exception while cancelling
            // is ignored.
            if ( (mProgressDialog != null) && mProgressDialog.isShowing() ) {
              	mProgressDialog.cancel();
               	mProgressDialog = null;
            }
        } catch (Exception e) {
          
        }   	
    }
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer counts in getCount, so this fires when scrolling stops with the footer in
		// view; the mIsLoading check blocks a second request while one is pending.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() + 1 == view.getCount() && !mIsLoading) {
			if (mHasNextPage) {
				loadMore(View.GONE, R.string.load_more);
				loadMoreLayout.setVisibility(View.VISIBLE);
				// Flag and page change before the task starts, so the handler can recognise a
				// scroll load and roll the page back on failure.
				mIsLoading = true;
				mPageCount++;
				new PullRefreshTask().execute();
			} else {
				// No further page: the footer shows the loading_more text with its progress bar
				// hidden.
				loadMore(View.GONE, R.string.loading_more);
				loadMoreLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Keeps MyListView's firstItemIndex in step with the top visible row on every scroll.
		mMyListView.firstItemIndex = firstVisibleItem;
	}
	
	/**
	 * Runs getAnsweredList on AsyncTask's worker thread; its String result is always null and
	 * unused.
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
            // Only a fetch at page 1, which a pull refresh sets, ends the list's refresh state.
            if(mPageCount==1)
            {
            	mMyListView.onRefreshComplete();
            }
        }
    }
	
	/**
	 * Hides the footer and sets its progress bar visibility and label; callers that want the
	 * footer shown make it visible afterwards.
	 */
	private void loadMore(int visable, int textId) {
		loadMoreLayout.setVisibility(View.GONE);
		ProgressBar pb = (ProgressBar) loadMoreLayout.findViewById(R.id.list_more_progressbar);
		pb.setVisibility(visable);
		TextView tv = (TextView) loadMoreLayout.findViewById(R.id.list_more_textview);
		tv.setText(getString(textId));
	}
}
