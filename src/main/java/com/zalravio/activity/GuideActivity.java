/*
 * Shows a four-page guide in a ViewPager, each page a plain View whose background is one of pic1
 * to pic4. The begin button is visible only while the pager reports the last page. Selecting that
 * page attaches the click handler. The handler passes false to Utils.setFirstGuideStatus, opens
 * the main activity and finishes this one. Foreground time between onResume and onPause is added
 * to the Utils total.
 */
package com.zalravio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalravio.R;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.Utils;

import java.util.ArrayList;

public class GuideActivity extends Activity {
	private final static String TAG = GuideActivity.class.getSimpleName();
	private long beginTime;
	private ViewPager mViewPager;
	private ArrayList<View> mViewPagerList = new ArrayList<View>();
	private ImageView click_begin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);

		initView();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		View view1 = new View(this);
		View view2 = new View(this);
		View view3 = new View(this);
		View view4 = new View(this);
		view1.setBackgroundResource(R.drawable.pic1);
		view2.setBackgroundResource(R.drawable.pic2);
		view3.setBackgroundResource(R.drawable.pic3);
		view4.setBackgroundResource(R.drawable.pic4);
		mViewPagerList.add(view1);
		mViewPagerList.add(view2);
		mViewPagerList.add(view3);
		mViewPagerList.add(view4);
		click_begin = (ImageView) findViewById(R.id.click_begin);
		RelativeLayout.LayoutParams CketLp = new RelativeLayout.LayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		CketLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		CketLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The bottom margin scales 150 by screen height over 800: a 1600-pixel screen gives 150 *
		// 1600 / 800 = 300. Multiplying first avoids the integer 150 / 800 becoming 0.
		CketLp.setMargins(0, 0, 0,
				150 * Utils.getScreenHeight(this) / 800);
		click_begin.setLayoutParams(CketLp);
	}

	/**
	 * 设置PagerAdapter
	 */
	private PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the View objects themselves, so identity comparison matches a view to the
			// key instantiateItem returned.
			return view == object;
		}

		@Override
		public int getCount() {
			return mViewPagerList.size();
		}

		// Adds the stored view for this position and returns it as the page key; destroyItem
		// removes that same view, so the four views are reused rather than recreated.
		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(mViewPagerList.get(position));
			return mViewPagerList.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViewPagerList.get(position));
		}

	};

	/**
	 * 设置OnPageChangeListener
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageSelected(int position) {
			// The listener is set again each time the last page is selected, replacing the
			// previous one; it stays attached after leaving that page.
			if (position == mViewPagerList.size() - 1) {
				click_begin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						enterExam();
					}
				});
			}
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Position is the leftmost page on screen, so scrolling back from the last page
			// reports the one before it and hides the button.
			if (position == mViewPagerList.size() - 1) {
				click_begin.setVisibility(View.VISIBLE);
			} else {
				click_begin.setVisibility(View.GONE);
			}
		}

		public void onPageScrollStateChanged(int arg0) {
		}
	};

	private void enterExam() {
		Utils.setFirstGuideStatus(this, false);
		IntentUtil.startMainActivity(GuideActivity.this);
		GuideActivity.this.finish();
	}

	@Override
	public void onResume() {
		// Elapsed realtime at both ends keeps the measured span independent of wall-clock changes.
		beginTime = SystemClock.elapsedRealtime();
		super.onResume();
	}

	@Override
	public void onPause() {
		Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
		super.onPause();
	}
}
