/*
 * Drives an expandable list of finished downloads: each group is a label from a string set and
 * each child is a DownloadChildItem from the matching inner list. Child rows show title, duration
 * and teacher, and switch between a play button and a delete button according to the item's
 * isManage flag. Play opens PlayerActivity on the local file; delete removes the file, the
 * DownloadService task map entry and the ExamORM record, then broadcasts the removed vid. The
 * adapter's own lists change only through setEntityList.
 */
package com.zalravio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalravio.R;
import com.zalravio.activity.PlayerActivity;
import com.zalravio.db.ExamORM;
import com.zalravio.model.DownloadChildItem;
import com.zalravio.service.DownloadService;
import com.zalravio.util.Utils;
import com.obvara.utility.FastClickChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadedExpandAdapter extends BaseExpandableListAdapter {

	private List<List<DownloadChildItem>> mDownloadChildItemList = new ArrayList<List<DownloadChildItem>>();

	private Activity mActivity;

	/**
	 * getGroupCount reads this set's size while children come from mDownloadChildItemList, so both
	 * must hold one entry per group.
	 */
	private Set<String> mGroupStrings = new HashSet<String>();
	private LayoutInflater mInflater;

	public DownloadedExpandAdapter(Activity activity,
			List<List<DownloadChildItem>> childItemList, Set<String> groupArray) {
		mActivity = activity;
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mGroupStrings = groupArray;
		this.mDownloadChildItemList.addAll(childItemList);
	}

	/**
	 * The caller's set is kept as is, but the child lists are copied into the adapter's own outer
	 * list before the redraw.
	 */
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
		// The label is the set's element at groupPosition in the set's iteration order, so that
		// order must match the order of the child lists.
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

		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.downloaded_child_item_view, null);
		}
		// The views are looked up again on every call; no holder is stored on convertView.
		ChildViewHolder mChildViewHolder = new ChildViewHolder();
		mChildViewHolder.downloaded_title = (TextView) convertView
				.findViewById(R.id.downloaded_title);
		mChildViewHolder.downloaded_timelength = (TextView) convertView
				.findViewById(R.id.downloaded_timelength);
		mChildViewHolder.downloaded_teacher_tv = (TextView) convertView
				.findViewById(R.id.downloaded_teacher_tv);
		mChildViewHolder.download_tv = (TextView) convertView
				.findViewById(R.id.downloaded_tv);
		mChildViewHolder.download_detele_tv = (TextView) convertView
				.findViewById(R.id.downloaded_delete_tv);
		mChildViewHolder.downloaded_title
				.setText(getChild(groupPosition, childPosition).kejiantitle);
		mChildViewHolder.downloaded_timelength.setText("时长："
				+ Utils.timeUtil(getChild(groupPosition, childPosition).timeLength));
		mChildViewHolder.downloaded_teacher_tv.setText("主讲老师："
				+ getChild(groupPosition, childPosition).teacher);
		// In manage mode the delete button replaces the play button; otherwise only play is shown.
		if (getChild(groupPos, childPos).isManage) {
			mChildViewHolder.download_tv.setVisibility(View.GONE);
			mChildViewHolder.download_detele_tv.setVisibility(View.VISIBLE);
		} else {
			mChildViewHolder.download_tv.setVisibility(View.VISIBLE);
			mChildViewHolder.download_detele_tv.setVisibility(View.GONE);
		}
		mChildViewHolder.download_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the local copy: filepath is the path Utils.getLocalUrl derives from the
				// vid, and the vid itself is passed along with it.
				Intent intent = new Intent(mActivity, PlayerActivity.class);
				intent.putExtra("filepath",
						Utils.getLocalUrl(getChild(groupPos, childPos).vid));
				intent.putExtra("vid", getChild(groupPos, childPos).vid);
				mActivity.startActivity(intent);
			}
		});
		final FastClickChecker fastClickChecker = new FastClickChecker();
		fastClickChecker.setView(new View[] { mChildViewHolder.download_detele_tv });
		mChildViewHolder.download_detele_tv
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The delete work runs only when the checker reports that this click on
						// the registered delete view is not a fast click.
						if (!fastClickChecker.isFastClick(v)) {
							String vid = getChild(groupPos, childPos).vid;
							File file = new File(Utils.getLocalUrl(vid));
							// The file, the in-memory task entry and the database record are all
							// removed; the broadcast under the download action then carries the
							// vid in its delete extra for receivers of that action.
							file.delete();
							DownloadService.videoDownloadTaskMap.remove(vid);
							ExamORM.getInstance(mActivity)
									.deleteDownloadTask(vid);
							mActivity.sendBroadcast(new Intent()
									.setAction("com.zalravio.action.DOWNLOAD")
									.putExtra("delete", vid));
						}
					}
				});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class ChildViewHolder {
		TextView downloaded_title;
		TextView download_tv;
		TextView download_detele_tv;
		TextView downloaded_timelength;
		TextView downloaded_teacher_tv;
	}

}
