/*
 * Shows one label per ViewPager page in a horizontally scrolling row and keeps the selection in
 * step with the pager in both directions. A tap on a label moves the pager, and the pager's
 * onPageSelected updates mSelectedTabIndex and recolours the labels; setCurrentItem does both from
 * code. setViewPager must run before any other call, because notifyDataSetChanged and
 * setCurrentItem use mViewPager without a null check. Scroll and state events are passed on
 * unchanged to the extra listener.
 */
package com.zalravio.indicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravio.R;

/**
 * A horizontal strip of tab labels, one TextView per page with the adapter's page title. The
 * selected tab is setSelected(true) and drawn in home_tab_focus_color, the others in
 * home_tab_normal_color. The indicator is the ViewPager's page change listener and forwards every
 * event to the listener given with setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

    /**
     * Called when the tab that is already selected is tapped again.
     */
    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    /**
     * Called when the selected tab changes, so the soft keyboard can be closed.
     */
    public interface OnHideInputMethodListener {
        void onHideInputMethod();
    }

    /**
     * Holds the label views in page order, so a child's index equals the page index stored in its
     * tag.
     */
    private final LinearLayout mTabLayout;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnTabReselectedListener mTabReselectedListener;
    private OnHideInputMethodListener mHideInputMethodListener;

    private int mSelectedTabIndex;

    /**
     * The tag set in notifyDataSetChanged gives the page. The reselect callback fires only when
     * the pager was already on that page, so the first tap on a new tab never triggers it.
     */
    private final OnClickListener mTabClickListener = new OnClickListener() {
        public void onClick(View view) {
            final int oldSelected = mViewPager.getCurrentItem();
            final int newSelected = (Integer) view.getTag();
            mViewPager.setCurrentItem(newSelected);
            if (oldSelected == newSelected && mTabReselectedListener != null) {
                mTabReselectedListener.onTabReselected(newSelected);
            }
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Few tabs share the width; more tabs than fit keep their own width and scroll.
        setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        mTabReselectedListener = listener;
    }

    public void setHideInputMethodListener(OnHideInputMethodListener listener) {
        mHideInputMethodListener = listener;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Passing the same pager again does nothing, so the labels are not rebuilt. The old
        // pager's listener is cleared so that pager no longer drives this strip.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        // The labels are built first, so setCurrentItem finds them to colour.
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * Rebuilds the tabs from the adapter's current pages.
     */
    @Override
    public void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        final int count = adapter.getCount();
        // This is 12 dp in pixels, for example 24 px at density 2. Labels get that much on the
        // left and right and half of it above and below.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tabView = new TextView(getContext());
            tabView.setTag(i);
            tabView.setText(title == null ? "" : title);
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tabView.setPadding(padding, padding / 2, padding, padding / 2);
            tabView.setFocusable(true);
            tabView.setOnClickListener(mTabClickListener);
            // A width of 0 with weight 1 splits the row evenly among the labels.
            mTabLayout.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Keeps the selection inside the new page count: selected 5 with 3 pages becomes 2, and
        // with 0 pages it becomes 0.
        if (mSelectedTabIndex > count - 1) {
            mSelectedTabIndex = count > 0 ? count - 1 : 0;
        }
        setCurrentItem(mSelectedTabIndex);
        requestLayout();
    }

    @Override
    public void setCurrentItem(int item) {
        mSelectedTabIndex = item;
        // This also moves the pager. If the page changes, the pager calls onPageSelected, which
        // sets the same index and recolours the labels again.
        mViewPager.setCurrentItem(item);
        updateTabs();
    }

    /**
     * Selects the tab and its page.
     */
    public void setSelectedTabIndex(int index) {
        setCurrentItem(index);
    }

    public int getCurrentTabIndex() {
        return mSelectedTabIndex;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The index is updated before the callbacks run, so a listener reading getCurrentTabIndex
        // sees the new page.
        mSelectedTabIndex = position;
        updateTabs();
        if (mHideInputMethodListener != null) {
            mHideInputMethodListener.onHideInputMethod();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    private void updateTabs() {
        final int count = mTabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView tabView = (TextView) mTabLayout.getChildAt(i);
            final boolean isSelected = (i == mSelectedTabIndex);
            tabView.setSelected(isSelected);
            tabView.setTextColor(getResources().getColor(isSelected ? R.color.home_tab_focus_color : R.color.home_tab_normal_color));
            if (isSelected) {
                scrollToTab(tabView);
            }
        }
    }

    /**
     * Brings the selected tab into the middle of the strip once it is laid out.
     */
    private void scrollToTab(final View tabView) {
        // The scroll is posted so getLeft and getWidth are read after the pending layout. Example:
        // in a strip 400 px wide, a label at left 600 that is 100 wide scrolls to 600 - 150 = 450,
        // which places it in the middle.
        post(new Runnable() {
            public void run() {
                smoothScrollTo(tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2, 0);
            }
        });
    }
}
