package com.zalravio.widget;

import android.support.v4.view.ViewPager;

/**
 * Extends the page change listener so an indicator can be registered on the ViewPager it follows.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void notifyDataSetChanged();

	/**
	 * Set the current page of both the ViewPager and indicator.
	 * 
	 * @param item
	 *            position
	 */
	void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 * 
	 * @param listener
	 *            listener to receive the events
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
