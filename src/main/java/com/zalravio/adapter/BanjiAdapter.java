/*
 * Backs a list view with Banji items, each shown by a BanjiItemView. Rows are built once and
 * rebound when the list recycles them; setBanjiList replaces the adapter's copy of the data and
 * asks the view to redraw.
 */
package com.zalravio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalravio.model.Banji;
import com.zalravio.view.BanjiItemView;

import java.util.ArrayList;
import java.util.List;

public class BanjiAdapter extends BaseAdapter {

	private Context mContext;
	private List<Banji> mBanjiList = new ArrayList<Banji>();

	public BanjiAdapter(Context ctx, List<Banji> banjiList) {
		mContext = ctx;
		if (banjiList != null && banjiList.size() > 0) {
			mBanjiList.addAll(banjiList);
		}
	}

	@Override
	public int getCount() {
		return mBanjiList.size();
	}

	@Override
	public Banji getItem(int position) {
		return mBanjiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Banji banji = getItem(position);
		ViewHolder holder = null;
		// Only a recycled BanjiItemView is rebound through its tagged ViewHolder; an absent or
		// different view gets a new item view.
		if (convertView != null && convertView instanceof BanjiItemView) {
			holder = (ViewHolder) convertView.getTag();
			holder.view.setBanji(banji);
		} else {
			BanjiItemView view = new BanjiItemView(mContext, banji);
			holder = new ViewHolder();
			holder.view = view;
			view.setTag(holder);
		}
		return holder.view;

	}

	/**
	 * Unlike the constructor, this does not skip a null list: ArrayList.addAll(null) throws
	 * NullPointerException.
	 */
	public void setBanjiList(List<Banji> list) {
		if (mBanjiList.size() > 0)
			mBanjiList.clear();
		mBanjiList.addAll(list);
		notifyDataSetChanged();
	}

	private class ViewHolder {
		public BanjiItemView view;
	}
}
