/*
 * Drives an expandable list of downloads in progress, grouped like the finished list but reading
 * live state from DownloadService.videoDownloadTaskMap by each child's vid. Each child row shows
 * the task's name, downloaded and total size in megabytes, a progress bar and a pause/resume
 * button whose label and icon follow the task's downloadStatus. While binding a row the adapter
 * hands its ViewHolder to the matching VideoDownloadTask and wires the pause/resume listener to
 * that task, so task and row share the holder. The delete button cancels the task's downloader.
 */
package com.zalravio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalravio.R;
import com.zalravio.model.DownloadChildItem;
import com.zalravio.model.VideoDownloadTask;
import com.zalravio.model.ViewHolder;
import com.zalravio.service.DownloadService;
import com.obvara.utility.FastClickChecker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadingExpandAdapter extends BaseExpandableListAdapter {

	private List<List<DownloadChildItem>> mDownloadChildItemList = new ArrayList<List<DownloadChildItem>>();

	private Activity mActivity;

	private Set<String> mGroupStrings = new HashSet<String>();
	private LayoutInflater mInflater;
	/**
	 * Status codes stored in VideoDownloadTask.downloadStatus; the switch and the pause/resume
	 * toggle act only on these two values.
	 */
	private final static int DOWNLOA_ING = 0x0001;
	private final static int PAUSE = 0x0002;

	public DownloadingExpandAdapter(Activity activity,
			List<List<DownloadChildItem>> childItemList, Set<String> groupArray) {
		mActivity = activity;
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mGroupStrings = groupArray;
		this.mDownloadChildItemList.addAll(childItemList);
	}

	public void setEntityList(List<List<DownloadChildItem>> childItemList,
			Set<String> groupArray) {
		if (mGroupStrings.size() > 0) {
			mGroupStrings = null;
		}
		this.mGroupStrings = groupArray;
		if (mDownloadChildItemList.size() > 0) {
			mDownloadChildItemList.clear();
		}
		this.mDownloadChildItemList.addAll(childItemList);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mGroupStrings.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mDownloadChildItemList.get(groupPosition).size();
	}

	@Override
	public List<DownloadChildItem> getGroup(int groupPosition) {
		return mDownloadChildItemList.get(groupPosition);
	}

	@Override
	public DownloadChildItem getChild(int groupPosition, int childPosition) {
		return mDownloadChildItemList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.downloadtask_group_item_layout, null);
		}
		GroupViewHolder holder = new GroupViewHolder();
		holder.mGroupName = (TextView) convertView
				.findViewById(R.id.download_group_name);
		holder.mGroupName.setText(mGroupStrings.toArray()[groupPosition]
				.toString());
		return convertView;
	}

	private class GroupViewHolder {
		TextView mGroupName;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final int groupPos = groupPosition;
		final int childPos = childPosition;
		ViewHolder viewholder = null;
		// A fresh row gets its holder and fixed layout here; recycled rows reuse the holder stored
		// as their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.downloading_child_item_view, null);			
			viewholder = new ViewHolder();
			viewholder.setTitle((TextView) convertView
					.findViewById(R.id.downloadtask_title));
			viewholder.setSize((TextView) convertView
					.findViewById(R.id.downloadtask_daxiao));
			viewholder.setDownloadtextView((TextView) convertView
					.findViewById(R.id.download_tv));
			viewholder.setProgressBar((ProgressBar) convertView
					.findViewById(R.id.downloadtask_progressbar));
			viewholder
					.setDownload_delete((TextView) convertView
							.findViewById(R.id.downloading_detele_tv));			
			// The progress bar is three fifths of the display width and 10 pixels tall, placed
			// under the title; on a 1080-pixel-wide display it is 648 pixels.
			RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
					mActivity.getWindowManager().getDefaultDisplay().getWidth()
							* 3 / 5, 10);
			mLayoutParams.addRule(RelativeLayout.BELOW,
					R.id.downloadtask_title);
			viewholder.getProgressBar().setLayoutParams(mLayoutParams);

			// The size text sits to the right of the bar, aligned with its top, 5 pixels away.
			RelativeLayout.LayoutParams mLayoutParamsdaxiao = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mLayoutParamsdaxiao.addRule(RelativeLayout.RIGHT_OF,
					R.id.downloadtask_progressbar);
			mLayoutParamsdaxiao.addRule(RelativeLayout.ALIGN_TOP,
					R.id.downloadtask_progressbar);
			mLayoutParamsdaxiao.leftMargin = 5;
			viewholder.getSize().setLayoutParams(mLayoutParamsdaxiao);

			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		// Every child's vid must have an entry in videoDownloadTaskMap: title, sizes and status
		// are all read through it without a null check.
		viewholder.getTitle().setText(
				DownloadService.videoDownloadTaskMap.get(
						getChild(groupPosition, childPosition).vid).kejianName);		
		Long end;
		// an end of 1 means the total size is not known yet
		if (Long.valueOf(1L).equals(DownloadService.videoDownloadTaskMap.get(
				getChild(groupPosition, childPosition).vid).end)) {
			end = 0L;
		} else {
			end=DownloadService.videoDownloadTaskMap.get(
					getChild(groupPosition, childPosition).vid).end;
		}		
		// Bytes are divided by 1048576 and rounded to one decimal, so a start of 3670016 and an
		// end of 10485760 show as 3.5M/10.0M.
		viewholder
				.getSize() 
				.setText(
						format(DownloadService.videoDownloadTaskMap.get(
								getChild(groupPosition, childPosition).vid).start
								/ (double) 1048576)
								+ "M"
								+ "/"
								+ format((double) end/ (double) 1048576)
								+ "M");
		// start/end is scaled to 0..1000, so 5 MB of 10 MB gives 500. The bar fills completely
		// only when its maximum is 1000; while the size is unknown it stays empty.
		viewholder.getProgressBar().setProgress(end == 0 ? 0 :
				(int) (((double) DownloadService.videoDownloadTaskMap.get(
						getChild(groupPosition, childPosition).vid).start / (double) end) * 1000));
		int downloadStatus = DownloadService.videoDownloadTaskMap.get(
				getChild(groupPosition, childPosition).vid).downloadStatus;		
		// Statuses other than the two codes leave the button's text and icon as they already are.
		switch (downloadStatus) {
		case DOWNLOA_ING:
			viewholder.getDownloadtextView().setText(R.string.downloading);
			viewholder.getDownloadtextView().setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.d_mange_downloading,
					0, 0);
			break;
		case PAUSE:
			viewholder.getDownloadtextView().setText(R.string.pause);
			viewholder.getDownloadtextView().setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.d_downloading, 0,
					0);
			break;
		default:
			break;
		}
		// Manage mode hides the pause/resume button but keeps its space (INVISIBLE); outside
		// manage mode the delete button is removed from layout (GONE).
		if (getChild(groupPosition, childPosition).isManage) {
			viewholder.getDownloadtextView().setVisibility(View.INVISIBLE);
			viewholder.getDownload_delete().setVisibility(View.VISIBLE);
		} else {
			viewholder.getDownloadtextView().setVisibility(View.VISIBLE);
			viewholder.getDownload_delete().setVisibility(View.GONE);
		}
		// A new checker is created on each bind and registered with the delete view only.
		final FastClickChecker fastClickChecker = new FastClickChecker();
		fastClickChecker.setView(new View[] { viewholder.getDownload_delete() });
		viewholder.getDownload_delete().setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a click the checker does not flag as fast cancels the task's
						// downloader; a vid with no task in the map is ignored.
						if (!fastClickChecker.isFastClick(v)) {
							String vid = getChild(groupPos, childPos).vid;
							VideoDownloadTask task = DownloadService.videoDownloadTaskMap
									.get(vid);
							if (task != null) {
								task.getDownloader().cancel();
								if (getGroup(groupPos).size() == 0) {
									getGroup(groupPos).clear();
								}
							}
						}
					}
				});
		// Scans the whole task map for the entry whose key equals this child's vid; that task
		// receives this row's holder and a fresh pause/resume listener on it.
		for (String vid : DownloadService.videoDownloadTaskMap.keySet()) {
			VideoDownloadTask videoDownloadTask = DownloadService.videoDownloadTaskMap
					.get(vid);
			if (vid.equals(getChild(groupPosition, childPosition).vid)) {
				videoDownloadTask.setHolder(viewholder);				
				bindListenerToViewHolder(videoDownloadTask);
			}
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Binds the button on the task's current holder, so it must run after setHolder. Each click
	 * updates icon and text first, then calls the downloader's pause or resume and records the new
	 * status; a task in any other status ignores clicks.
	 */
	private void bindListenerToViewHolder(
			final VideoDownloadTask videoDownloadTask) {	
		ViewHolder holder = videoDownloadTask.getHolder();
		holder.getDownloadtextView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoDownloadTask.downloadStatus == DOWNLOA_ING) {
					((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.d_downloading, 0, 0);
					((TextView) v).setText(R.string.pause);
					videoDownloadTask.getDownloader().pause();
					videoDownloadTask.downloadStatus = PAUSE;
				} else if (videoDownloadTask.downloadStatus == PAUSE) {
					((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.d_mange_downloading, 0, 0);
					((TextView) v).setText(R.string.downloading);
					videoDownloadTask.getDownloader().resume();
					videoDownloadTask.downloadStatus = DOWNLOA_ING;
				}
			}
		});
	}

	/**
	 * Rounds half up to one decimal. new BigDecimal(double) uses the exact binary value, so 2.25
	 * becomes 2.3 while a value stored just under a half rounds down.
	 */
	public double format(double f) {
		BigDecimal bd = new BigDecimal(f);
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

}
