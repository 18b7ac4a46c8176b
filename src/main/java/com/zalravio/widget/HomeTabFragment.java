/*
 * Fragment that shows subjects in a grid, three cells to a row, and opens a subject when its cell
 * is tapped. The list comes from the constructor when built through newInstance, or from the
 * "subject" argument when the system recreates the fragment. Either way, it is padded with
 * placeholder entries so the last row is filled. The inner adapter reads that shared list
 * directly, and isNormalFlag chooses both how a cell is drawn and whether a tap does anything.
 */
package com.zalravio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravio.R;
import com.zalravio.model.SubjectBean;
import com.zalravio.util.IntentUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeTabFragment extends Fragment  {
	
	private GridView mGridView;
	/**
	 * Holds its own copy of the incoming items, so padding never changes the caller's list or the
	 * list stored in the arguments.
	 */
	private List<SubjectBean> mSubjectList = new ArrayList<SubjectBean>();
	private GridViewAdapter mGridViewAdapter;
	
	public HomeTabFragment(List<SubjectBean> subjectList) {
		if (subjectList != null) {
			mSubjectList.addAll(subjectList);
			combileSubjectList();
		}
	}

	/** Used when the system recreates the fragment; onCreate reads the list from the arguments. */
	public HomeTabFragment() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is non-empty when the constructor already filled it, which skips the arguments
		// so padding is not applied twice. After recreation the list starts empty and is restored
		// and padded here.
		if (mSubjectList.isEmpty() && getArguments() != null) {
			List<SubjectBean> subjectList = (List<SubjectBean>) getArguments().getSerializable("subject");
			if (subjectList != null) {
				mSubjectList.addAll(subjectList);
				combileSubjectList();
			}
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.activity_main_introduce_fragment, container, false);
		
		mGridView = (GridView) rootView.findViewById(R.id.gridView);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only entries with flag 1 open a subject; placeholders with 0 or -1 do nothing,
				// and flags above 1 are drawn as normal cells but cannot be tapped.
				if (mSubjectList.get(position).isNormalFlag == 1) {
					startActivity(mSubjectList.get(position));
				}
			}
		});
		
		mGridViewAdapter = new GridViewAdapter(getActivity());
		mGridView.setAdapter(mGridViewAdapter);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Pads the list with placeholder items so the grid rows are filled:
	 * the first placeholder shows a spot image, the rest are transparent.
	 */
	private void combileSubjectList() {
		int size = mSubjectList.size();
		if (size == 0) {
			return;
		}
		// For 4 items, 4 % 3 is 1 and addsize is 2, giving one spot cell and one transparent cell,
		// six cells in total.
		int addsize = 3 - size % 3;
		for (int i = 0; i < addsize; i++) {
			if (i == 0) {
				mSubjectList.add(new SubjectBean("", 0, 0));
			} else {
				mSubjectList.add(new SubjectBean("", 0, -1));
			}
		}
	}
	
	public static HomeTabFragment newInstance(int cateId, String catename, List<SubjectBean> subjectList) {
		HomeTabFragment newFragment = new HomeTabFragment(subjectList);
		Bundle bundle = new Bundle();
		bundle.putInt("cateId", cateId);
		bundle.putString("cateName", catename);
		// The cast throws ClassCastException if the list's implementation is not Serializable. A
		// null list is stored as null and leaves the fragment with no items.
		bundle.putSerializable("subject", (Serializable) subjectList);
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
	private void startActivity(SubjectBean subjectBean) {
		Bundle bundle = new Bundle();
		// The subject id is sent as a string, so the receiving screen has to parse it back.
		bundle.putString("KAOSHI_ID_KEY", String.valueOf(subjectBean.kaoshiId));
		bundle.putString("KAOSHI_NAME_KEY", subjectBean.kaoshiName);
		IntentUtil.startFreeKeMuActivity(getActivity(), bundle);
	}
	
	/**
	 * Positions map one-to-one onto the fragment's list, and the item id is just the position.
	 */
	class GridViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public GridViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mSubjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSubjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_home_gridview,
						parent, false);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.subject_image);
				holder.textView = (TextView) convertView
						.findViewById(R.id.subject_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every branch sets both the image and the text, because a recycled convertView still
			// shows the previous row.
			if (mSubjectList.get(position).isNormalFlag > 0) {
				// The same default image covers loading, empty URL and failure, and RGB_565 uses
				// half the memory of ARGB_8888 because there is no alpha channel.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.subject_default_img)
						.showImageForEmptyUri(R.drawable.subject_default_img)
						.showImageOnFail(R.drawable.subject_default_img)
						.cacheInMemory(true)
						.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true)
						.build();
				ImageLoader.getInstance().displayImage(
						mSubjectList.get(position).kaoshiImageUrl,
						holder.imageView, options, null, null);
				holder.textView.setText(mSubjectList.get(position).kaoshiName);
				holder.textView.setVisibility(View.VISIBLE);
			} else if (mSubjectList.get(position).isNormalFlag == 0) {
				holder.imageView.setImageResource(R.drawable.home_spot);
				holder.textView.setText("");
				holder.textView.setVisibility(View.GONE);
			} else {
				holder.imageView.setImageResource(R.drawable.alpha);
				holder.textView.setText("");
				holder.textView.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView textView;
		}
	}
}
