/*
 * Shows one Kemu (subject) row with teacher, name, lesson count and progress text, built by
 * inflating a layout into this LinearLayout. Initialization comes from either the data constructor
 * or onFinishInflate. setKemu refreshes the same text views, so it relies on one of those having
 * run.
 */
package com.zalravio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravio.R;
import com.zalravio.model.Kemu;

public class FreeKemuItemView extends LinearLayout {
	private static final String TAG = FreeKemuItemView.class.getSimpleName();

	private Context mContext;
	private Kemu mkemu;

	private TextView mfreekemu_teacher;

	private TextView mfreekemu_name;

	private TextView mfreekemu_keshi;

	private TextView mfreekemu_jindu;

	public FreeKemuItemView(Context context) {
		super(context);
		mContext = context;
	}

	public FreeKemuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public FreeKemuItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public FreeKemuItemView(Context context, Kemu data) {
		super(context);
		this.mContext = context;
		this.mkemu = data;
		this.initView();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.initView();
	}

	private void initView() {
		// Drops earlier children, so the findViewById lookups below find only the freshly inflated
		// row.
		removeAllViews();

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.freekemu_item_view, null);
		addView(view);

		mfreekemu_teacher = (TextView) findViewById(R.id.freekemu_teacher);
		mfreekemu_name = (TextView) findViewById(R.id.freekemu_name);
		mfreekemu_keshi = (TextView) findViewById(R.id.freekemu_keshi);
		mfreekemu_jindu = (TextView) findViewById(R.id.freekemu_jindu);
		this.setUI();
	}

	public Kemu getKemu() {
		return mkemu;
	}

	public void setKemu(Kemu kemu) {
		this.mkemu = kemu;
		this.setUI();
	}

	private void setUI() {
		// no data yet when inflated from XML
		if (mkemu == null) {
			return;
		}
		// Labels are built inline rather than from string resources, e.g. keshi 12 shows as
		// "共12节", and the teacher is prefixed with "主讲老师：".
		mfreekemu_teacher.setText("主讲老师：" + mkemu.teacher);
		mfreekemu_name.setText(mkemu.kemuName);
		mfreekemu_keshi.setText("共" + mkemu.keshi + "节");
		// Progress is shown exactly as stored, with no pattern or percent sign added.
		mfreekemu_jindu.setText(mkemu.jindu);
	}
}
