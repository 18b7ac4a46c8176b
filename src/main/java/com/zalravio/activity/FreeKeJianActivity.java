/*
 * Shows a paged list of lessons for one class whose ids and names arrive in the launching intent's
 * extras. Each page is fetched on a pool thread by one shared Runnable, and the result is posted
 * to a Handler on the main thread. onCreate shows a spinner and loads page 1. A bottom scroll or a
 * pull-to-refresh runs an AsyncTask that advances CurrentPage and submits the same Runnable again,
 * unless the parser reports no next page. Tapping an item checks its isAllow flag and then the
 * network type before opening a player or a web view.
 */
package com.zalravio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.adapter.FreeKejianAdapter;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.FreeKejianParser;
import com.zalravio.model.Kejian;
import com.zalravio.util.DialogUtil;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.zalravio.view.FreeKejianItemView;
import com.zalravio.view.MyListView;
import com.zalravio.view.MyListView.OnRefreshListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FreeKeJianActivity extends Activity implements OnScrollListener
{
	private String TAG = FreeKeJianActivity.class.getSimpleName() ;
	private TextView titleView ;
	private TextView dianview ;
	private MyListView mMyListView ;	
	private RelativeLayout loadMoreLayout ;
	/**
	 * Static flag read on every successful page: true shows the download icon, and the handler
	 * then resets it to false, so later pages hide the icon unless it is set again.
	 */
	public static boolean isDownloadShow = false ;
	private ImageView download;
	/**
	 * True means the next tap on the download icon switches every item into download mode; each
	 * tap flips it.
	 */
	private boolean isDownloadMode = true;
	
	private FreeKejianAdapter mKejianAdapter ;
	
	// time the activity was resumed
	private long beginTime ;
	
	private String mKemuId ;
	private String mKemuName ;
	private String mBanjiId ;
	private String mBanjiName ;
	
	/**
	 * 1-based page number sent as the Page parameter; it is raised before each load-more fetch and
	 * lowered again on failure, but never below 1.
	 */
	private int CurrentPage = 1 ;	
	
	// a page is being fetched; onCreate starts the first one, each result clears it
	private boolean isLoading = true ;
	
	private List<Kejian> mKejianList = new ArrayList<Kejian>() ;
		
	private ProgressDialog mProgressDialog ;
	
	private KejianHandler mHandler ;
	
	/**
	 * Message codes for KejianHandler: the first three come from the fetch Runnable, NO_MORE from
	 * loadMoreFreeKejianList.
	 */
	private static final int CONNECT_ERROR = 0 ;
	private static final int SUCCEED = 1 ;
	private static final int FAILED = 2 ;
	private static final int NO_MORE = 3 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.freekejian_activity) ;
		
		// The launching intent must carry extras; with none, getExtras returns null and the next
		// line throws.
		Bundle bundle = getIntent().getExtras() ;
		mKemuId = bundle.getString("KEMU_ID_KEY") ;
		mKemuName = bundle.getString("KEMU_NAME_KEY") ;
		mBanjiId = bundle.getString("BANJI_ID_KEY") ;
		mBanjiName = bundle.getString("BANJI_NAME_KEY") ;
		
		// Created on the main thread before the first fetch is submitted, so the Runnable always
		// has a target and its results are handled on the UI thread.
		mHandler = new KejianHandler() ;
		
		findViews() ;
		
		// The spinner is cancelled by the handler's CONNECT_ERROR, SUCCEED and FAILED cases.
		showProcessDialog() ;
		ThreadPoolWrap.getThreadPool().executeTask(getFreeKejianRunnable) ;
	}
	
	private void findViews()
	{
		// The footer is inflated without a parent and stays hidden until a scroll-triggered load
		// shows it.
		loadMoreLayout=(RelativeLayout)LayoutInflater.from(this).inflate(R.layout.load_more, null);
		loadMoreLayout.setVisibility(View.GONE);
		titleView = (TextView)findViewById(R.id.freekejian_title) ;
		titleView.setText(mBanjiName) ;
		
		dianview =  (TextView) findViewById(R.id.freekejian_dian);
		
		// A 10-character class name shows the extra dian view; a 9-character one hides it.
		if(titleView.getText().length() > 9){
			dianview.setVisibility(View.VISIBLE) ;
		}else{
			dianview.setVisibility(View.GONE) ;
		}
		mMyListView = (MyListView)findViewById(R.id.freekejian_detail_list) ;
		mMyListView.addFooterView(loadMoreLayout) ;

		mKejianAdapter = new FreeKejianAdapter(this, mKejianList) ;
		mMyListView.setAdapter(mKejianAdapter) ;
		mMyListView.setOnItemClickListener(itemClickListener) ;
		mMyListView.setOnScrollListener(this);
		// A pull shows the footer's progress bar and text (loadMore still leaves the footer itself
		// hidden), then PullRefreshTask requests the next page.
		mMyListView.setonRefreshListener(new OnRefreshListener(){   //设置上拉刷新
		@Override
		public void onRefresh() {
				loadMore(View.VISIBLE, R.string.load_more) ;
				new PullRefreshTask().execute() ;
			}
		});

		download = (ImageView) findViewById(R.id.freekejian_download);
				
		findViewById(R.id.freekejian_back).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				FreeKeJianActivity.this.finish();
			}

		}) ;
		
		download.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Items receive the flag's value before it flips: the first tap writes true to
				// every item and shows the okay icon, and the next tap writes false and restores
				// the arrow.
				if(isDownloadMode){
					download.setBackgroundResource(R.drawable.okay_selector);
					
					if(mKejianList.size() > 0){
						for(Kejian kejian : mKejianList){
							kejian.isDownloadMode = isDownloadMode ;
						}
						mKejianAdapter.setKejianList(mKejianList) ;
					}
					
					isDownloadMode = false ;
				}else{
					download.setBackgroundResource(R.drawable.download_arrow_selector);
					
					if(mKejianList.size() > 0){
						for(Kejian kejian : mKejianList){
							kejian.isDownloadMode = isDownloadMode ;
						}
						mKejianAdapter.setKejianList(mKejianList) ;
					}
					
					isDownloadMode = true ;
				}
			}
		}) ;
		
	}

	@Override
	public void onResume()
	{
		// The elapsedRealtime difference taken in onPause is the time on screen, added through
		// Utils.addLifeTime.
		beginTime = SystemClock.elapsedRealtime();
		super.onResume() ;
	}

	@Override
	public void onPause()
	{
		Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
		super.onPause() ;
	}

	private void showProcessDialog(){
		mProgressDialog = new ProgressDialog(this) ;
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER) ;
		mProgressDialog.setMessage(getString(R.string.loading)) ;
		mProgressDialog.setIndeterminate(false) ;
		// Back can dismiss the spinner, but the fetch keeps running and its result is still
		// handled.
		mProgressDialog.setCancelable(true) ;
		mProgressDialog.show() ;
	}
	
	/**
	 * Nulling the field after cancel makes repeated calls no-ops; any exception from the dialog is
	 * ignored.
	 */
	private void cancelProgressDialog(){
		try{
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.cancel() ;
				mProgressDialog=null;
			}
		}catch (Exception e) {
		}

	}

	/**
	 * The last tapped item, kept so that playVideo, which may run later from a dialog button, can
	 * read its Kejian.
	 */
	FreeKejianItemView itemView ;
	private OnItemClickListener itemClickListener = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			if(FreeKejianItemView.class.isInstance(view)){
				itemView = (FreeKejianItemView)view ;
				// An isAllow of "F" shows the free dialog; any other value, null included, goes on
				// to the network check.
				if("F".equals(itemView.getKejian().isAllow)){
					DialogUtil.showFreeDialog(FreeKeJianActivity.this) ;
				}else{
					detectNetWork() ;
				}
			}
		}
		
	} ;
	
	/************************ HTTP *******************************/
	private Runnable getFreeKejianRunnable = new Runnable()
	{
		public void run()
		{
			try
			{
				// For class id 12 on page 2, this builds "Action=GetKejian&BanjiID=12&Page=2".
				// That string is URL-encoded, passed through TripleDES.keyEncrypt and put into the
				// free_course format string.
				StringBuilder params = new StringBuilder();
				params.append("Action=GetKejian&BanjiID=").append(mBanjiId)
				.append("&Page=")
				.append(CurrentPage);
				String url = String.format(getString(R.string.free_course), TripleDES.keyEncrypt(URLEncoder.encode(params.toString())));
				HttpDownload downloader = new HttpDownload(url);
				String content=downloader.getContent();
				// A new parser is made for each request. An empty or null result counts as FAILED,
				// and the parser's error message becomes the toast text.
				FreeKejianParser kParser = new FreeKejianParser(mBanjiId) ;
				List<Kejian> kejianList = kParser.parseKejian(content);
				if (kejianList != null && kejianList.size() > 0) {
					for(int i = 0 ; i < kejianList.size() ; i++){
						// Each item is stamped with the subject and class from the intent;
						// kemuname_banji joins them as "subject-class", and String.valueOf turns a
						// null subject name into "null".
						kejianList.get(i).kemuId = mKemuId ;
						kejianList.get(i).kemuName = mKemuName ;
						kejianList.get(i).banjiId = mBanjiId ;
						kejianList.get(i).banjiName = mBanjiName ;
						kejianList.get(i).kemuname_banji = new StringBuilder(String.valueOf(mKemuName)).append("-").append(mBanjiName).toString();
					}
					// This runs on a pool thread; the page is added to mKejianList when SUCCEED is
					// handled on the main thread.
					mHandler.obtainMessage(SUCCEED, kejianList).sendToTarget();
				}else{
					Message msg=mHandler.obtainMessage(FAILED);	
					msg.getData().putString("ERROR_MSG_KEY", kParser.getErrorMsg());
					msg.sendToTarget();
				}
					
			} catch (MalformedURLException e)
			{
				e.printStackTrace();
				// All three exception types map to CONNECT_ERROR; the handler shows a toast only
				// if the device is offline.
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (IOException e)
			{
				e.printStackTrace();
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (HttpDownloadException e)
			{
				e.printStackTrace();
				mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			}
		}
	};
	
	private class KejianHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message, NO_MORE included, clears isLoading, so the scroll listener can start
			// another load.
			isLoading = false ;
			// A page that failed is asked for again by the next load.
			if ((msg.what == CONNECT_ERROR || msg.what == FAILED) && CurrentPage > 1) {
				CurrentPage-- ;
			}
			switch (msg.what) {
			case CONNECT_ERROR:
				cancelProgressDialog() ;
				if (!Utils.isNetConnected(FreeKeJianActivity.this)) {
					Toast.makeText(FreeKeJianActivity.this, R.string.notice_network_error,Toast.LENGTH_SHORT).show();
				}
				break;
			case SUCCEED:
				cancelProgressDialog();
				// msg.obj is the List<Kejian> posted by the Runnable; appending keeps earlier
				// pages, so the list grows in the order results arrive.
				mKejianList.addAll((List<Kejian>) msg.obj);
				
				if(isDownloadShow)
					download.setVisibility(View.VISIBLE);
				else
					download.setVisibility(View.INVISIBLE);
				
				// The adapter is handed the same list instance on every page.
				mKejianAdapter.setKejianList(mKejianList) ;
				isDownloadShow = false;
				
				break;
			case FAILED:
				cancelProgressDialog() ;
				String error=msg.getData().getString("ERROR_MSG_KEY");
				// Fallback text for when the parser supplies no message.
				error=(TextUtils.isEmpty(error)?"server exception, get free kejian error":error);
				Toast.makeText(FreeKeJianActivity.this, error,Toast.LENGTH_SHORT).show();
				break;
			// NO_MORE only shows a toast and does not touch the spinner.
			case NO_MORE:
				Toast.makeText(FreeKeJianActivity.this, FreeKeJianActivity.this.getString(R.string.no_more), Toast.LENGTH_LONG).show() ;
				break ;
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		
	    // Keeps MyListView.firstItemIndex in step with the scroll position on each callback.
	    mMyListView.firstItemIndex=firstVisibleItem;  
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		
		 // Loads when scrolling stops with the last row in view and no load pending. For example,
		 // with 21 rows counting the footer, a last visible position of 20 gives 20+1 == 21.
		 if(scrollState == OnScrollListener.SCROLL_STATE_IDLE 
	                && view.getLastVisiblePosition()+1 == view.getCount() && !isLoading)
	        {
			 isLoading = true ;
			 loadMore(View.GONE, R.string.load_more) ;
			 loadMoreLayout.setVisibility(View.VISIBLE);
	            new PullRefreshTask().execute() ;
	        }
		
	}
	
	/**
	 * Always hides the footer first; the scroll path shows it again afterwards, while the pull
	 * path leaves it hidden. visible applies to the progress bar only.
	 */
	private void loadMore(int visible, int resId) {
			loadMoreLayout.setVisibility(View.GONE);
			ProgressBar pb = (ProgressBar) loadMoreLayout.findViewById(R.id.list_more_progressbar);
			pb.setVisibility(visible);
			TextView tv = (TextView) loadMoreLayout
					.findViewById(R.id.list_more_textview);
			tv.setText(getString(resId));
		
	}
	
	/**
	 * doInBackground only decides whether to submit a fetch, so onPostExecute ends the refresh
	 * animation right after submission, before the page arrives.
	 */
	private class PullRefreshTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params)
		{
		    loadMoreFreeKejianList() ;
				
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
				mMyListView.onRefreshComplete() ;
			
		}
		
	}
	
	private void loadMoreFreeKejianList(){
		// getNext is static, so it reflects the most recent parse; "0" produces NO_MORE and leaves
		// CurrentPage unchanged.
		if ("0".equals(FreeKejianParser.getNext())) {
			mHandler.obtainMessage(NO_MORE).sendToTarget() ;
			
		} else {		
			// Raised before submitting so the Runnable reads the new page; the handler lowers it
			// if that page fails.
			CurrentPage++;
			ThreadPoolWrap.getThreadPool().executeTask(getFreeKejianRunnable) ;
		}
	}
	
	/*************************** detect net work **********************************/
	private void detectNetWork(){
		// Checked in order: offline shows the error dialog with settings and cancel; a non-WIFI
		// connection warns with continue and settings; WIFI plays at once.
		if(!Utils.isNetConnected(FreeKeJianActivity.this)){
			DialogUtil.showNetErrorDialog(FreeKeJianActivity.this, setWlanListener, cancelListener) ;
			return ;
		}
		
		if(!"WIFI".equalsIgnoreCase(Utils.getNetworkType(FreeKeJianActivity.this))){
			DialogUtil.showWlanDialog(FreeKeJianActivity.this, continueListener, setWlanListener) ;
			return ;
		}
		
		playVideo() ;
	}
	
	private DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.cancel() ;
			
			playVideo() ;
		}
		
	} ;
	
	private DialogInterface.OnClickListener setWlanListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// API 11 and above opens the general settings screen; older versions open the wireless
			// settings.
			if (Build.VERSION.SDK_INT > 10 ) { 
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));  
           } else {  
               startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); 
           }
		}
		
	} ;
	
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.cancel() ;
		}
		
	} ;
	
	private void playVideo(){
		Kejian kejian = itemView.getKejian() ;
		// An empty ZhiboUrl means a recorded lesson, played only when lessionAddress is not ""
		// (null passes this check). A non-empty ZhiboUrl opens that URL in a web view.
		if(TextUtils.isEmpty(kejian.ZhiboUrl)){
			// play kejian
			if (!"".equals(kejian.lessionAddress)) {
				String uid = "YOUR_UID";
				 Bundle bundle = new Bundle();
				 bundle.putString("uid", uid);
				 bundle.putString("vid", kejian.lessionAddress);
				 bundle.putString("kejianID", kejian.kejianId);
				 bundle.putString("banjiId", kejian.banjiId);
				 bundle.putString("apiKey", "YOUR_API_KEY");
				 bundle.putString("local", null);
				 IntentUtil.startPlayActivity(this, bundle) ;
			}	
		}else{
			// play live home
			IntentUtil.startWebViewActivity(this, kejian.ZhiboUrl) ;
		}
	}
}
