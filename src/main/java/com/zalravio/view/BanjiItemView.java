/*
 * Shows one class record (Banji) as a row by inflating a layout into this LinearLayout and filling
 * its four text views from the held record. Either the data constructor or onFinishInflate builds
 * the child views. setBanji later swaps the record and refreshes those same views without
 * inflating again, so it needs one of those paths to have run first.
 */
package com.zalravio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravio.R;
import com.zalravio.model.Banji;

public class BanjiItemView extends LinearLayout {

	private static final String TAG = BanjiItemView.class.getSimpleName();

	private Context mContext;
	private Banji mBanji;

	private TextView mBanjiName;

	private TextView mBanjiTeacher;

	private TextView mBanjiKeshi;

	private TextView mBanjiJindu;

	public BanjiItemView(Context context) {
		super(context);
		mContext = context;
	}

	public BanjiItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public BanjiItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public BanjiItemView(Context context, Banji data) {
		super(context);
		this.mContext = context;
		this.mBanji = data;
		this.initView();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.initView();
	}

	private void initView() {
		// Clears any earlier child, so repeated initialization still leaves a single inflated row.
		removeAllViews();

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.banji_item_view, null);
		addView(view);

		mBanjiName = (TextView) view.findViewById(R.id.banji_name);
		mBanjiTeacher = (TextView) view.findViewById(R.id.banji_teacher);
		mBanjiKeshi = (TextView) view.findViewById(R.id.banji_keshi);
		mBanjiJindu = (TextView) view.findViewById(R.id.banji_jindu);

		// Fills the text right after lookup; with no record yet, setUI leaves the layout's own
		// text in place.
		this.setUI();
	}

	public Banji getBanji() {
		return mBanji;
	}

	public void setBanji(Banji banji) {
		this.mBanji = banji;
		this.setUI();
	}

	/**
	 * Does nothing while the record is null, so views inflated from XML keep their default text
	 * until setBanji supplies data.
	 */
	private void setUI() {
		if (mBanji != null) {
			mBanjiName.setText(mBanji.banjiName);
			// The teacher and keshi strings are format patterns that take the field as their
			// single argument.
			mBanjiTeacher.setText(String.format(
					mContext.getString(R.string.teacher), mBanji.teacher));
			mBanjiKeshi.setText(String.format(
					mContext.getString(R.string.keshi), mBanji.keshi));

			// A null jindu clears the text rather than formatting the word null; otherwise the
			// formatted value gets a trailing percent sign appended.
			if (mBanji.jindu == null) {
				mBanjiJindu.setText("");
			} else {
				mBanjiJindu.setText(String.format(
						mContext.getString(R.string.jindu), mBanji.jindu)
						+ "%");
			}
		}
	}

}
