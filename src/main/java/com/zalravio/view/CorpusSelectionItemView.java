/*
 * Shows one KaoShi as a text row, with a selection image visible only when the item's isSelected
 * flag is true. Each setSelectItem call discards the old child and inflates the row again rather
 * than updating the views in place.
 */
package com.zalravio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravio.R;
import com.zalravio.model.KaoShi;

public class CorpusSelectionItemView extends LinearLayout {
	private Context mContext;
	private KaoShi mItem;

	private TextView mTextView;
	private ImageView mImageView;

	public CorpusSelectionItemView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.mContext = ctx;
	}

	public CorpusSelectionItemView(Context ctx, KaoShi item) {
		super(ctx);
		this.mContext = ctx;
		mItem = item;
		init();
	}

	private void init() {
		removeAllViews();
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.simple_textview, null);
		// Stretches the row across the parent's width and lets its height follow the text.
		view.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		mTextView = (TextView) view.findViewById(R.id.text_value);
		mImageView = (ImageView) view.findViewById(R.id.selected_image);
		addView(view);
		setUi();
	}

	/**
	 * INVISIBLE rather than GONE keeps the image's space, so the text stays aligned whether or not
	 * the item is selected.
	 */
	private void setUi() {
		mTextView.setText(mItem.kaoshiName);
		if (mItem.isSelected) {
			mImageView.setVisibility(View.VISIBLE);			
		} else {
			mImageView.setVisibility(View.INVISIBLE);			
		}
	}

	/**
	 * Reads the id from the held item, so an item must have been supplied first.
	 */
	public int getItemId() {
		return mItem.kaoshiId;
	}

	public KaoShi getItem() {
		return mItem;
	}

	public void setSelectItem(KaoShi item) {
		mItem = item;
		init();
	}
}
