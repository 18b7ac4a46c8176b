/*
 * Shows the app's video downloads in two tabs, in-progress and finished, each an expandable list
 * grouped by the task's kemuname_banjiname string. initData rebuilds both group-name sets and
 * child lists from DownloadService.videoDownloadTaskMap, and refreshUI passes them to the two
 * adapters, expands every group and posts a handler message that sets list and empty-text
 * visibility for the current tab. A broadcast receiver registered in onCreate re-runs this refresh
 * when the service reports a finished or deleted download. A manage toggle flips the isManage flag
 * on every child item so the adapters can switch into editing mode, and a storage bar shows
 * external-storage totals.
 */
package com.zalravio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.adapter.DownloadedExpandAdapter;
import com.zalravio.adapter.DownloadingExpandAdapter;
import com.zalravio.model.DownloadChildItem;
import com.zalravio.model.VideoDownloadTask;
import com.zalravio.service.DownloadService;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadActivity extends BasicActivity implements View.OnClickListener {
	private TextView download_allspace_tv, downloadeded_space_tv,
			download_usablespace_tv,nodownloading_tv,nodownloaded_tv;
	private RelativeLayout download_setting_ll, download_manage_ll,download_spacelayout;
	private TextView mdownload_manage_tv,mnav_downloaded,mnav_downloading;
	private ImageView mdownload_manage_img, mdownload_setting_img;
	private ExpandableListView mExpandableListViewdownloaded,mExpandableListViewdownloading;
	/**
	 * Message code for the visibility update run by handler; it is the only case the handler acts
	 * on.
	 */
	private static final int REFRESH_TV = 10;
	public static final String TAG = DownloadActivity.class.getSimpleName();
	private ProgressBar download_space_progressbar;
	/**
	 * One inner list per finished group; inner list i holds the children of the i-th name in
	 * mkaoshi_banjiNamedownloaded's toArray() order, so both must be rebuilt together.
	 */
	private List<List<DownloadChildItem>> mDataDownloaded = new ArrayList<List<DownloadChildItem>>();  
	private List<List<DownloadChildItem>> mDataDownloading = new ArrayList<List<DownloadChildItem>>(); 
	/**
	 * Distinct group names for finished and in-progress tasks; a Set collapses duplicates, so many
	 * tasks in one group add one name.
	 */
	private Set<String> mkaoshi_banjiNamedownloaded = new HashSet<String>();
	private Set<String> mkaoshi_banjiNamedownloading = new HashSet<String>();
	private DownloadedExpandAdapter mDownloadedExpandableListAdapter;
	private DownloadingExpandAdapter mDownloadingExpandableListAdapter;
	private DownloadReceiver mDownloadReceiver;
	/**
	 * Scratch set used only at the end of initData to keep the finished group names that actually
	 * have children.
	 */
	private Set<String> mkaoshibanjiTemp = new HashSet<String>();
	/**
	 * Which tab is showing: true for in-progress, false for finished; set by the nav tabs in
	 * onClick and read by handler.
	 */
	private boolean isDownloading = true;
	/**
	 * True means the next manage() call enters manage mode; child items built by initData get the
	 * opposite value, so they are not in manage mode while this is true.
	 */
	private boolean isManage = true;
	/**
	 * Created on the activity's main thread, so handleMessage runs there and may touch views even
	 * when the message is sent from a refresh.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_TV:
				// Mirrors the nav-tab branches in onClick so a refresh keeps the tab the user
				// picked; a group set with zero names shows that tab's empty text instead of its
				// list.
				if(isDownloading){
					if(mkaoshi_banjiNamedownloading.size()==0){
						mExpandableListViewdownloading.setVisibility(View.GONE);
						nodownloading_tv.setVisibility(View.VISIBLE);
						nodownloaded_tv.setVisibility(View.GONE);
					}else{
						mExpandableListViewdownloading.setVisibility(View.VISIBLE);
						mExpandableListViewdownloaded.setVisibility(View.GONE);
						nodownloading_tv.setVisibility(View.GONE);
						nodownloaded_tv.setVisibility(View.GONE);
					}
				}else{
					if(mkaoshi_banjiNamedownloaded.size()==0){
						mExpandableListViewdownloaded.setVisibility(View.GONE);
						nodownloaded_tv.setVisibility(View.VISIBLE);
						nodownloading_tv.setVisibility(View.GONE);
					}else{
						mExpandableListViewdownloaded.setVisibility(View.VISIBLE);
						mExpandableListViewdownloading.setVisibility(View.GONE);
						nodownloading_tv.setVisibility(View.GONE);
						nodownloaded_tv.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	};
	/**
	 * Order matters: initData must refill the lists and name sets before the adapters are given
	 * them, and groups can only be expanded once the adapters know the new group count.
	 */
	private void refreshUI() {
		// 获取数据
		initData();
		
		// 设置数据和group的名字
		mDownloadingExpandableListAdapter.setEntityList(mDataDownloading, mkaoshi_banjiNamedownloading);
		mDownloadedExpandableListAdapter.setEntityList(mDataDownloaded,
				mkaoshi_banjiNamedownloaded);

		// 默认展开所有
		if (mDownloadingExpandableListAdapter != null
				&& mkaoshi_banjiNamedownloading.size()>0) {
			// Expands groups 0..n-1, where n is the size of the name set that now matches the
			// adapter's group count.
			for (int i = 0; i < mkaoshi_banjiNamedownloading.size(); i++) {
				mExpandableListViewdownloading.expandGroup(i);
			}
		}
		if (mDownloadedExpandableListAdapter != null
				&& mkaoshi_banjiNamedownloaded.size()>0) {
			for (int i = 0; i < mkaoshi_banjiNamedownloaded.size(); i++) {
				mExpandableListViewdownloaded.expandGroup(i);
			}
		}
		// Queued rather than done inline, so the visibility update runs after this method returns,
		// on the next pass of the main looper.
		handler.obtainMessage(REFRESH_TV).sendToTarget();
	}

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity);
		findview();
		// Registered here and unregistered in onDestroy, so refreshes from broadcasts happen for
		// the whole life of the activity, including while it is paused.
		mDownloadReceiver = new DownloadReceiver();
		registerReceiver(mDownloadReceiver, new IntentFilter(
				"com.zalravio.action.DOWNLOAD"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mDownloadReceiver);
	}

	private long beginTime;

	@Override
	public void onPause() {
		// Adds the time since onResume set beginTime; elapsedRealtime is monotonic, so clock
		// changes do not skew the total.
		Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
		super.onPause();
		
	}

	/**
	 * Enables the manage controls only when the service holds at least one task; on an empty map
	 * it also resets the label and isManage so the next click would start manage mode afresh.
	 */
	private void setManageStatus() {
		boolean isEmpty = DownloadService.videoDownloadTaskMap.isEmpty();
		if (isEmpty) {
			download_manage_ll.setClickable(false);
			mdownload_manage_img.setClickable(false);
			mdownload_manage_img
					.setBackgroundResource(R.drawable.download_manage_disable);
			mdownload_manage_tv.setText(R.string.download_manage);
			isManage = true;
		} else {
			download_manage_ll.setClickable(true);
			mdownload_manage_img.setClickable(true);
			mdownload_manage_img.setBackgroundResource(R.drawable.manage_selector);
		}
	}

	@Override
	protected void onResume() {
		// Start of the foreground interval that onPause measures.
		beginTime = SystemClock.elapsedRealtime();
		super.onResume();
		setManageStatus();
		refreshUI();
	}

	/**
	 * Fills the data before building the adapters so the first frame already shows any existing
	 * groups; the adapters receive the same list and set fields that later calls to initData clear
	 * and refill.
	 */
	void findview() {
		// 获取下载信息
		initData();
		nodownloading_tv = (TextView) findViewById(R.id.nodownloading_tv);
		nodownloaded_tv = (TextView) findViewById(R.id.nodownloaded_tv);
		download_setting_ll = (RelativeLayout) findViewById(R.id.download_setting_ll);
		download_setting_ll.setOnClickListener(this);
		download_manage_ll = (RelativeLayout) findViewById(R.id.download_manage_ll);
		download_manage_ll.setOnClickListener(this);
		mdownload_manage_tv = (TextView) findViewById(R.id.download_manage_tv);
		mdownload_setting_img = (ImageView) findViewById(R.id.download_setting_img);
		mdownload_setting_img.setOnClickListener(this);
		mdownload_manage_img = (ImageView) findViewById(R.id.download_manage_img);
		mdownload_manage_img.setOnClickListener(this);
		mnav_downloaded= (TextView) findViewById(R.id.nav_downloaded);
		mnav_downloaded.setOnClickListener(this);
		mnav_downloading= (TextView) findViewById(R.id.nav_downloading);
		mnav_downloading.setOnClickListener(this);
		mExpandableListViewdownloading = (ExpandableListView) findViewById(R.id.downloading_exp_LV);
		mExpandableListViewdownloading
				.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
		mExpandableListViewdownloading.setGroupIndicator(null);
		mExpandableListViewdownloaded = (ExpandableListView) findViewById(R.id.downloaded_exp_LV);
		mExpandableListViewdownloaded
				.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
		mExpandableListViewdownloaded.setGroupIndicator(null);
		// Tapping a finished item plays it: the intent carries the local file path derived from
		// the item's vid plus the vid itself, and returning false leaves the list's default click
		// handling in place.
		mExpandableListViewdownloaded.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(DownloadActivity.this,
						PlayerActivity.class);
				intent.putExtra("filepath", Utils.getLocalUrl(mDataDownloaded.get(groupPosition).get(childPosition).vid));
				intent.putExtra("vid", mDataDownloaded.get(groupPosition).get(childPosition).vid);
				startActivity(intent);
				return false;
			}
		});
		// 数据和group的名字
		mDownloadingExpandableListAdapter = new DownloadingExpandAdapter(this,
				mDataDownloading, mkaoshi_banjiNamedownloading);
		mDownloadedExpandableListAdapter = new DownloadedExpandAdapter(this,
				mDataDownloaded, mkaoshi_banjiNamedownloaded);
		mExpandableListViewdownloading.setAdapter(mDownloadingExpandableListAdapter);
		mExpandableListViewdownloaded.setAdapter(mDownloadedExpandableListAdapter);
		// 默认展开所有
		if (mDownloadingExpandableListAdapter != null
				&& mkaoshi_banjiNamedownloading.size()>0) {
			for (int i = 0; i < mkaoshi_banjiNamedownloading.size(); i++) {
				mExpandableListViewdownloading.expandGroup(i);
			}
		}
		if (mDownloadedExpandableListAdapter != null
				&& mkaoshi_banjiNamedownloaded.size()>0) {
			for (int i = 0; i < mkaoshi_banjiNamedownloaded.size(); i++) {
				mExpandableListViewdownloaded.expandGroup(i);
			}
		}
		download_spacelayout = (RelativeLayout) findViewById(R.id.download_spacelayout);
		download_allspace_tv = (TextView) findViewById(R.id.download_allspace_tv);
		downloadeded_space_tv = (TextView) findViewById(R.id.downloadeded_space_tv);
		download_usablespace_tv = (TextView) findViewById(R.id.download_usablespace_tv);
		download_space_progressbar = (ProgressBar) findViewById(R.id.download_space_progressbar);
		downloadProgressBarRefresh();
	}
	
	/**
	 * Hides the storage block when external storage is not mounted; otherwise shows total,
	 * downloaded and free sizes, and sets the bar to the used share, (total − free) / total × 100.
	 */
	void downloadProgressBarRefresh(){
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			download_spacelayout.setVisibility(View.GONE);
		} else {
			download_allspace_tv.setText(String.format(
					getString(R.string.sdtotalsize), Utils.getSDTotalSize()));
			downloadeded_space_tv.setText(String.format(
					getString(R.string.sddownloadsize), Utils.getdownloadSize()));
			download_usablespace_tv.setText(String.format(
					getString(R.string.sdavailasize), Utils.getnFreeBlockSize()));
			download_space_progressbar
					.setProgress((int) ((Utils.getSDTotalSize() - Utils
							.getnFreeBlockSize()) / Utils.getSDTotalSize() * 100));
		}
	}

	/**
	 * Rebuilds both tabs from the service's task map. Tasks with isFinished 0 go to in-progress
	 * and 1 to finished; a null group name or any other status is skipped. Example: tasks A(g1,0),
	 * B(g1,0), C(g2,1) give in-progress {g1} with lists [[A,B]] and finished {g2} with [[C]].
	 */
	private void initData() {
		int mkaoshibanjiDownloadingCount;
		int mkaoshibanjiDownloadedCount;
		mkaoshi_banjiNamedownloading.clear();
		mkaoshi_banjiNamedownloaded.clear();
		// First pass only collects group names; children are gathered in a second pass per group.
		for (String vid : DownloadService.videoDownloadTaskMap.keySet()) {
			VideoDownloadTask task = DownloadService.videoDownloadTaskMap.get(vid);
			String str = task.kemuname_banjiname;
				if (str != null) {
					if (task.isFinished==0) {//0为正在下载
						mkaoshi_banjiNamedownloading.add(str);
					}else if(task.isFinished==1){//1为下载完成
						mkaoshi_banjiNamedownloaded.add(str);
					}
				}
		}
		mkaoshibanjiDownloadingCount = mkaoshi_banjiNamedownloading.size();
		String mTemplast = null;
		if(mkaoshibanjiDownloadingCount!=0){
			String[] mTemp = new String[mkaoshibanjiDownloadingCount];
		// Keeps the name equal to the live_activity string, if one is present, in mTemplast.
		for (int i = 0; i < mkaoshibanjiDownloadingCount; i++) {
			//获取直播最后的字符串。
			if(mkaoshi_banjiNamedownloading.toArray()[i]!=null && mkaoshi_banjiNamedownloading.toArray()[i].equals(getString(R.string.live_activity))){
				mTemplast = mkaoshi_banjiNamedownloading.toArray()[i].toString();
			}
		}
		// Copies the names out in toArray() order and refills the set from that copy.
		for(int i = 0;i<mkaoshibanjiDownloadingCount;i++){
			if(i<=mkaoshibanjiDownloadingCount-1){
				mTemp[i] = mkaoshi_banjiNamedownloading.toArray()[i].toString();
			}else{
				mTemp[i] = mTemplast;
			}
		}
		mkaoshi_banjiNamedownloading.clear();
		for(int i = 0;i<mTemp.length;i++){
			mkaoshi_banjiNamedownloading.add(mTemp[i]);
		}
		mDataDownloading.clear();
		// For each group name, scans every task again and keeps those with the same name that are
		// still downloading, so the cost is groups × tasks; group i's list is matched to the i-th
		// name of toArray().
		for (int i = 0; i < mkaoshibanjiDownloadingCount; i++) {
			String groupnamestr = mkaoshi_banjiNamedownloading.toArray()[i].toString();
			List<DownloadChildItem> list = new ArrayList<DownloadChildItem>();
			for (String vid : DownloadService.videoDownloadTaskMap.keySet()) {
				VideoDownloadTask task = DownloadService.videoDownloadTaskMap.get(vid);
				if(groupnamestr.equals(task.kemuname_banjiname) && task.isFinished==0){
					final DownloadChildItem mDownloadChildItem = new DownloadChildItem(task.kemuId,task.kemuName,task.banjiId,task.banjiName,task.kejianId,task.kejianName,task.videoSize,task.downloadStatus,task.vid,task.timeLength,task.isAllow,task.teacher,task.kemuname_banjiname);
					
					// A child's isManage is the inverse of the activity flag, so a refresh during
					// manage mode keeps new items in edit state.
					if(isManage){
						mDownloadChildItem.isManage = false;
					}else{
						mDownloadChildItem.isManage = true;
					}
					list.add(mDownloadChildItem);
				}
			}
			mDataDownloading.add(list);
		}
		}
		
		//已下载
		mkaoshibanjiDownloadedCount = mkaoshi_banjiNamedownloaded.size();
		// Same steps as the in-progress block, for finished tasks (isFinished 1).
		if(mkaoshibanjiDownloadedCount!=0){
			String[] mTemp = new String[mkaoshibanjiDownloadedCount];
			mTemplast = null;
		for (int i = 0; i < mkaoshibanjiDownloadedCount; i++) {
			//获取直播最后的字符串。
			if(mkaoshi_banjiNamedownloaded.toArray()[i]!=null && mkaoshi_banjiNamedownloaded.toArray()[i].equals(getString(R.string.live_activity))){
				mTemplast = mkaoshi_banjiNamedownloaded.toArray()[i].toString();
			}
		}
		for(int i = 0;i<mkaoshibanjiDownloadedCount;i++){
			if(i<=mkaoshibanjiDownloadedCount-1){
				mTemp[i] = mkaoshi_banjiNamedownloaded.toArray()[i].toString();
			}else{
				mTemp[i] = mTemplast;
			}
		}
		mkaoshi_banjiNamedownloaded.clear();
		for(int i = 0;i<mTemp.length;i++){
			mkaoshi_banjiNamedownloaded.add(mTemp[i]);
		}
		mDataDownloaded.clear();
		
		// Builds finished children the same way, matching on group name and isFinished 1.
		for (int i = 0; i < mkaoshibanjiDownloadedCount; i++) {
			String groupnamestr = mkaoshi_banjiNamedownloaded.toArray()[i].toString();
			List<DownloadChildItem> list = new ArrayList<DownloadChildItem>();
			for (String vid : DownloadService.videoDownloadTaskMap.keySet()) {
				VideoDownloadTask task = DownloadService.videoDownloadTaskMap.get(vid);
				if(groupnamestr.equals(task.kemuname_banjiname) && task.isFinished==1){
					final DownloadChildItem mDownloadChildItem = new DownloadChildItem(task.kemuId,task.kemuName,task.banjiId,task.banjiName,task.kejianId,task.kejianName,task.videoSize,task.downloadStatus,task.vid,task.timeLength,task.isAllow,task.teacher,task.kemuname_banjiname);
					
					if(isManage){
						mDownloadChildItem.isManage = false;
					}else{
						mDownloadChildItem.isManage = true;
					}
					list.add(mDownloadChildItem);
				}
			}
			mDataDownloaded.add(list);
		}
		}
		
		
		// Keeps only finished group names whose child list is non-empty, pairing name i with
		// mDataDownloaded.get(i), and swaps them back into the set that the adapter and the
		// empty-text check use.
		mkaoshibanjiTemp.clear();
		for (int i = 0; i < mkaoshi_banjiNamedownloaded.size(); i++) {
			if(mDataDownloaded.get(i).size()!=0){
				mkaoshibanjiTemp.add(mkaoshi_banjiNamedownloaded.toArray()[i].toString());
			}
		}
		mkaoshi_banjiNamedownloaded.clear();
		mkaoshi_banjiNamedownloaded.addAll(mkaoshibanjiTemp);
	}


	/**
	 * Reacts to the service's download broadcasts by extra, first match wins: "exception" shows
	 * its text, "finish" refreshes lists and storage and shows the name with a completion notice,
	 * "delete" also refreshes the manage controls because the task map may now be empty.
	 */
	public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("exception")) {
				Toast.makeText(context, intent.getStringExtra("exception"),
						Toast.LENGTH_SHORT).show();
			} else if (intent.hasExtra("finish")) {
					refreshUI();
					downloadProgressBarRefresh();
					Toast.makeText(context,
							intent.getStringExtra("finish") + "下载完成",
							Toast.LENGTH_SHORT).show();
			} else if (intent.hasExtra("delete")) {
				refreshUI();
				downloadProgressBarRefresh();
				setManageStatus();
			}
		}
	}

	/**
	 * The row and the icon for settings and for manage are separate click targets with identical
	 * actions.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_setting_ll:
			IntentUtil.startSettingActivity(this);
			break;
		case R.id.download_setting_img:
			IntentUtil.startSettingActivity(this);
			break;
		case R.id.download_manage_ll:
			manage();
			break;
		case R.id.download_manage_img:
			manage();
			break;
		case R.id.nav_downloaded:
			// Switching tabs swaps highlight and list visibility at once; isDownloading is stored
			// so later handler refreshes keep this tab.
			isDownloading = false;
			mnav_downloaded.setBackgroundResource(R.drawable.download_a_btn);
			mnav_downloaded.setTextColor(Color.WHITE);
			mnav_downloading.setBackgroundResource(R.drawable.kong);
			mnav_downloading.setTextColor(Color.BLACK);
			mExpandableListViewdownloading.setVisibility(View.GONE);
			mExpandableListViewdownloaded.setVisibility(View.VISIBLE);
			if(mkaoshi_banjiNamedownloaded.size()==0){
				nodownloading_tv.setVisibility(View.GONE);
				nodownloaded_tv.setVisibility(View.VISIBLE);
			}else{
				nodownloading_tv.setVisibility(View.GONE);
				nodownloaded_tv.setVisibility(View.GONE);
			}
			break;
		case R.id.nav_downloading:
			isDownloading = true;
			mnav_downloading.setBackgroundResource(R.drawable.download_a_btn);
			mnav_downloading.setTextColor(Color.WHITE);
			mnav_downloaded.setBackgroundResource(R.drawable.kong);
			mnav_downloaded.setTextColor(Color.BLACK);
			mExpandableListViewdownloading.setVisibility(View.VISIBLE);
			mExpandableListViewdownloaded.setVisibility(View.GONE);
			if(mkaoshi_banjiNamedownloading.size()==0){
				nodownloading_tv.setVisibility(View.VISIBLE);
				nodownloaded_tv.setVisibility(View.GONE);
			}else{
				nodownloading_tv.setVisibility(View.GONE);
				nodownloaded_tv.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Toggles manage mode on every child in both tabs: when isManage is true each item gets true
	 * and the button reads finish; otherwise each item gets false and the button reads
	 * download_manage.
	 */
	void manage() {
		if (isManage) {
			for(int i = 0;i<mDataDownloading.size();i++){
				List<DownloadChildItem> mList = mDataDownloading.get(i);
				for(int j = 0;j<mList.size();j++){
					mList.get(j).isManage=isManage;
				}
			}
			mdownload_manage_img.setBackgroundResource(R.drawable.okay_selector);
			mdownload_manage_tv.setText(R.string.finish);
			
			for(int i = 0;i<mDataDownloaded.size();i++){
				List<DownloadChildItem> mList = mDataDownloaded.get(i);
				for(int j = 0;j<mList.size();j++){
					mList.get(j).isManage=isManage;
				}
			}
			mdownload_manage_img.setBackgroundResource(R.drawable.okay_selector);
			mdownload_manage_tv.setText(R.string.finish);
		} else {
			for(int i = 0;i<mDataDownloading.size();i++){
			List<DownloadChildItem> mList = mDataDownloading.get(i);
			for(int j = 0;j<mList.size();j++){
				mList.get(j).isManage=isManage;
			}
			}
			mdownload_manage_img.setBackgroundResource(R.drawable.manage_selector);
			mdownload_manage_tv.setText(R.string.download_manage);
			for(int i = 0;i<mDataDownloaded.size();i++){
				List<DownloadChildItem> mList = mDataDownloaded.get(i);
				for(int j = 0;j<mList.size();j++){
					mList.get(j).isManage=isManage;
				}
			}
			mdownload_manage_img.setBackgroundResource(R.drawable.manage_selector);
			mdownload_manage_tv.setText(R.string.download_manage);
		}
		// Hands the same lists back to the adapters so they redraw with the new item flags.
		mDownloadingExpandableListAdapter.setEntityList(mDataDownloading,
				mkaoshi_banjiNamedownloading);
		mDownloadedExpandableListAdapter.setEntityList(mDataDownloaded,
				mkaoshi_banjiNamedownloaded);
		// Flipped last, because the loops above copy the old value into every item.
		isManage = !isManage;
	}
}
