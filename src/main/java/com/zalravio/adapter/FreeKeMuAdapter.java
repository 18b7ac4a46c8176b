/*
 * List adapter that shows Kemu items, each in a FreeKemuItemView. It keeps its own copy of the
 * items, and setEntityList replaces that copy and notifies the list. getView rebinds a recycled
 * FreeKemuItemView through its ViewHolder tag, or builds a new view when none is passed back.
 */
package com.zalravio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalravio.model.Kemu;
import com.zalravio.view.FreeKemuItemView;

import java.util.ArrayList;
import java.util.List;

public class FreeKeMuAdapter extends BaseAdapter {

	private Context mContext;
	private List<Kemu> mKemuList = new ArrayList<Kemu>();

	public FreeKeMuAdapter(Context context, List<Kemu> kemuList) {
		mContext = context;
		// Elements are copied, so later changes to the caller's list don't show here. A null or
		// empty list gives an empty adapter.
		if (kemuList != null && kemuList.size() > 0) {
			mKemuList.addAll(kemuList);
		}
	}

	/**
	 * kemuList must not be null, since addAll throws NullPointerException on null. All existing
	 * items are replaced.
	 */
	public void setEntityList(List<Kemu> kemuList) {
		if (mKemuList.size() > 0) {
			mKemuList.clear();
		}

		mKemuList.addAll(kemuList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mKemuList.size();
	}

	@Override
	public Kemu getItem(int position) {
		return mKemuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0, so item IDs can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Kemu kemu = getItem(position);

		ViewHolder holder;
		// Only views made here carry a ViewHolder tag, so the instanceof check guards the cast
		// below.
		if (convertView != null && convertView instanceof FreeKemuItemView) {
			holder = (ViewHolder) convertView.getTag();
			holder.view.setKemu(kemu);
		} else {
			FreeKemuItemView v = new FreeKemuItemView(mContext, kemu);
			holder = new ViewHolder();
			holder.view = v;

			v.setTag(holder);
		}

		return holder.view;
	}

	private class ViewHolder {
		public FreeKemuItemView view;
	}
}
