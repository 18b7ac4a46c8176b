/*
 * List adapter that shows Kejian items, each in a KejianItemView. It keeps its own copy of the
 * items. setKejianList swaps that copy and notifies the list. getView rebinds a recycled
 * KejianItemView through its ViewHolder tag, or builds a new one.
 */
package com.zalravio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalravio.model.Kejian;
import com.zalravio.view.KejianItemView;

import java.util.ArrayList;
import java.util.List;

public class KejianAdapter extends BaseAdapter {

	private Context mContext;
	private List<Kejian> mKejianList = new ArrayList<Kejian>();

	public KejianAdapter(Context context, List<Kejian> kejianList) {
		mContext = context;
		// Copies elements, so the caller's list can change later without affecting rows. Null or
		// empty gives no rows.
		if (kejianList != null && kejianList.size() > 0) {
			mKejianList.addAll(kejianList);
		}
	}

	@Override
	public int getCount() {
		return mKejianList.size();
	}

	@Override
	public Kejian getItem(int position) {
		return mKejianList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Each row reports ID 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Kejian kejian = getItem(position);

		ViewHolder holder;
		// Views built here carry a ViewHolder tag, which makes the cast safe for matching views.
		if (convertView != null && convertView instanceof KejianItemView) {
			holder = (ViewHolder) convertView.getTag();
			holder.view.setKejian(kejian);
		} else {
			KejianItemView v = new KejianItemView(mContext, kejian);
			holder = new ViewHolder();
			holder.view = v;

			v.setTag(holder);
		}

		return holder.view;
	}

	/**
	 * kejianList must not be null, because addAll would throw. The old items are dropped before
	 * the new ones are added and the list redraws.
	 */
	public void setKejianList(List<Kejian> kejianList) {
		if (mKejianList.size() > 0) {
			mKejianList.clear();
		}

		mKejianList.addAll(kejianList);
		notifyDataSetChanged();
	}

	private class ViewHolder {
		public KejianItemView view;
	}

}
