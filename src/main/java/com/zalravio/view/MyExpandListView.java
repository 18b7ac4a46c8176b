/*
 * An ExpandableListView that passes each touch event and its first visible position to a
 * PullToRefresh. The helper adds the header and runs the refresh callback built in init. Both
 * constructors call init, which also registers the view as its own scroll listener. The caller
 * sets a refresh listener and calls onRefreshComplete when its reload ends.
 */
package com.zalravio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * 下拉刷新的ExpandableListView. The header text is flat row 0; group and child positions in the
 * click callbacks are not shifted by it.
 * firstItemIndex follows the list's own scroll listener until a caller sets its own listener and
 * updates the field from its onScroll.
 */
public class MyExpandListView extends ExpandableListView implements AbsListView.OnScrollListener {

	public int firstItemIndex;

	private PullToRefresh mPull;
	private OnRefreshListener mRefreshListener;

	public MyExpandListView(Context context) {
		super(context);
		init();
	}

	public MyExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPull = new PullToRefresh(this, new Runnable() {
			@Override
			public void run() {
				// With no listener, a released pull still enters the refreshing state and keeps
				// the header shown until onRefreshComplete is called.
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh();
				}
			}
		});
		setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This is a flat position that counts the header, so 0 means the header row is at the top
		// and a pull can start.
		firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The helper sees each event before the list scrolls with it and never consumes it.
		mPull.onTouchEvent(event, firstItemIndex);
		return super.onTouchEvent(event);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	/**
	 * Hides the header again; only after this can a new pull start another refresh.
	 */
	public void onRefreshComplete() {
		mPull.complete();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
