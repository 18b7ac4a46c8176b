/*
 * List adapter that shows KaoShi items, each in a FreeKaoShiItemView. It keeps its own copy of the
 * items. setEntityList replaces that copy and notifies the list. getView rebinds a recycled
 * FreeKaoShiItemView through its ViewHolder tag, or creates a new one.
 */
package com.zalravio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalravio.model.KaoShi;
import com.zalravio.view.FreeKaoShiItemView;

import java.util.ArrayList;
import java.util.List;

public class KaoShiAdapter extends BaseAdapter {

	private Context mContext;
	private List<KaoShi> mKaoshiList = new ArrayList<KaoShi>();

	public KaoShiAdapter(Context context, List<KaoShi> kaoshiList) {
		mContext = context;
		// Elements are copied, so a null or empty list yields an empty adapter.
		if (kaoshiList != null && kaoshiList.size() > 0) {
			mKaoshiList.addAll(kaoshiList);
		}
	}

	/**
	 * kaoshiList must not be null, because addAll would throw. Existing items are all replaced,
	 * then the list redraws.
	 */
	public void setEntityList(List<KaoShi> kaoshiList) {
		if (mKaoshiList.size() > 0) {
			mKaoshiList.clear();
		}

		mKaoshiList.addAll(kaoshiList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mKaoshiList.size();
	}

	@Override
	public KaoShi getItem(int position) {
		return mKaoshiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows share ID 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KaoShi kaoshi = getItem(position);

		ViewHolder holder;
		// The instanceof test ensures the tag was set here as a ViewHolder before it is cast.
		if (convertView != null && convertView instanceof FreeKaoShiItemView) {
			holder = (ViewHolder) convertView.getTag();
			holder.view.setKaoShi(kaoshi);
		} else {
			FreeKaoShiItemView v = new FreeKaoShiItemView(mContext, kaoshi);
			holder = new ViewHolder();
			holder.view = v;

			v.setTag(holder);
		}

		return holder.view;
	}

	private class ViewHolder {
		public FreeKaoShiItemView view;
	}
}
