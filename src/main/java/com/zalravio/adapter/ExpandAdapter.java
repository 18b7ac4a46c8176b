/*
 * Drives an expandable list of courses and their subjects: each group row shows a Course and each
 * child row a Kemu, both with name, teacher, keshi and jindu filled from format strings. Groups
 * are counted from the outer Kemu list while group rows read mCourseList at the same position, so
 * the two lists must line up. Both outer lists are copied into the adapter; setEntityList replaces
 * them and redraws.
 */
package com.zalravio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravio.R;
import com.zalravio.model.Course;
import com.zalravio.model.Kemu;

import java.util.ArrayList;
import java.util.List;

public class ExpandAdapter extends BaseExpandableListAdapter {   
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Course> mCourseList = new ArrayList<Course>();
	private List<List<Kemu>> mKemuList = new ArrayList<List<Kemu>>();
	
	/**
	 * Null or empty arguments leave the matching list empty; otherwise the outer lists are copied,
	 * but each inner Kemu list is shared with the caller.
	 */
	public ExpandAdapter(Context ctx, List<List<Kemu>> kemuList, List<Course> courseList) {
		mContext = ctx;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (kemuList != null && kemuList.size() > 0) {
			mKemuList.addAll(kemuList);
		}
		if (courseList != null && courseList.size() > 0) {
			mCourseList.addAll(courseList);
		}
	}
	
	/**
	 * Unlike the constructor, null arguments are not skipped here: ArrayList.addAll(null) throws
	 * NullPointerException. Both lists are cleared before either is refilled.
	 */
	public void setEntityList(List<List<Kemu>> list, List<Course> course) {
		if (mCourseList.size() > 0) {
			mCourseList.clear();
		}
		if (mKemuList.size() > 0) {
			mKemuList.clear();
		}
		mKemuList.addAll(list);
		mCourseList.addAll(course);
		notifyDataSetChanged();
	}
	
	@Override
	public int getGroupCount() {
		// The group count comes from mKemuList, so mCourseList needs at least as many entries or
		// getGroupView throws IndexOutOfBoundsException.
		return mKemuList.size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return mKemuList.get(groupPosition).size();
	}
	
	@Override
	public List<Kemu> getGroup(int groupPosition) {
		return mKemuList.get(groupPosition);
	}
	
	@Override
	public Kemu getChild(int groupPosition, int childPosition) {
		return mKemuList.get(groupPosition).get(childPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds is false, so ids are not kept across data
		// changes.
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
			convertView = mInflater.inflate(R.layout.expand_group_view, null);
		}
		// A new holder is filled on every call and never stored on the view; each field is looked
		// up with findViewById.
		GroupViewHolder holder = new GroupViewHolder();
		holder.mGroupName = (TextView) convertView.findViewById(R.id.item_name);
		holder.mGroupName.setText(mCourseList.get(groupPosition).courseName);
		holder.mTeacher = (TextView) convertView.findViewById(R.id.teacher);
		holder.mTeacher.setText(String.format(mContext.getString(R.string.teacher), mCourseList.get(groupPosition).teacher));
		holder.mKeshi = (TextView) convertView.findViewById(R.id.keshi);
		holder.mKeshi.setText(String.format(mContext.getString(R.string.keshi), mCourseList.get(groupPosition).keshi));
		holder.mJindu = (TextView) convertView.findViewById(R.id.jindu);
		// The % sign is appended after String.format, not placed in the format string.
		holder.mJindu.setText(String.format(mContext.getString(R.string.jindu), mCourseList.get(groupPosition).jindu) + "%");
		return convertView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.expand_child_view, null);
		}
		Kemu kemu = getChild(groupPosition, childPosition);
		ChildViewHolder holder = new ChildViewHolder();
		holder.mImageView = (ImageView) convertView.findViewById(R.id.right_arrow);
		// The arrow is made visible on every bind, so a recycled row always shows it.
		holder.mImageView.setVisibility(View.VISIBLE);
		holder.mChildName = (TextView) convertView.findViewById(R.id.item_name);
		holder.mChildName.setText(kemu.kemuName);
		holder.mTeacher = (TextView) convertView.findViewById(R.id.teacher);
		holder.mTeacher.setText(String.format(mContext.getString(R.string.teacher), kemu.teacher));
		holder.mKeshi = (TextView) convertView.findViewById(R.id.keshi);
		holder.mKeshi.setText(String.format(mContext.getString(R.string.keshi), kemu.keshi));
		holder.mJindu = (TextView) convertView.findViewById(R.id.jindu);
		holder.mJindu.setText(String.format(mContext.getString(R.string.jindu), kemu.jindu) + "%");
		return convertView;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private class GroupViewHolder {
		TextView mGroupName;
		TextView mTeacher;
		TextView mKeshi;
		TextView mJindu;
	}
	
	private class ChildViewHolder {
		ImageView mImageView;
		TextView mChildName;
		TextView mTeacher;
		TextView mKeshi;
		TextView mJindu;
	}   
}
