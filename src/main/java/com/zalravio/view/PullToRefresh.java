/*
 * Adds a centred text header to a list and moves it through four states by touch. A drag from the
 * top reveals the header, pulling far enough arms a refresh, and lifting the finger runs the
 * callback while keeping the header shown. The header is hidden by a top padding of minus its
 * measured height and revealed by raising that padding as the finger moves. The list calls
 * onTouchEvent with its first visible position for every event, and calls complete when the reload
 * ends.
 */
package com.zalravio.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravio.R;

/**
 * 下拉刷新: the header text and its states, shared by MyListView and MyExpandListView. The header
 * is the list's row 0.
 */
class PullToRefresh {

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/**
	 * The header follows the finger at half its speed.
	 */
	private static final int RATIO = 2;

	private final TextView mHeadView;
	private final int mHeadHeight;
	private final int mThreshold;
	private final Runnable mOnRefresh;
	private boolean mIsRecorded;
	private int mStartY;
	private int mState = DONE;

	PullToRefresh(ListView list, Runnable onRefresh) {
		Context context = list.getContext();
		mOnRefresh = onRefresh;
		mHeadView = new TextView(context);
		mHeadView.setGravity(Gravity.CENTER);
		// Pads 15 dp above and below; the measured height taken next includes both paddings.
		int padding = (int) (15 * context.getResources().getDisplayMetrics().density);
		mHeadView.setPadding(0, padding, 0, padding);
		mHeadView.setText(R.string.list_pull_to_refresh);
		// Measured once here with no constraints, because the list has not laid it out yet; that
		// height sets how far the header is pushed up.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		// The pull distance needed to arm a refresh is 60 dp, which is 60 px at density 1 or 120
		// px at density 2.
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		// Added as not selectable, so a tap on the header produces no item click.
		list.addHeaderView(mHeadView, null, false);
		setHeadPadding(-mHeadHeight);
	}

	private void setHeadPadding(int top) {
		mHeadView.setPadding(0, top, 0, mHeadView.getPaddingBottom());
	}

	void onTouchEvent(MotionEvent event, int firstItemIndex) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// mIsRecorded keeps the first start point for the whole gesture and is reset only on
			// up or cancel.
			if (firstItemIndex == 0 && !mIsRecorded) {
				mIsRecorded = true;
				mStartY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The top may be reached in the middle of a scroll; the pull starts from there.
			if (firstItemIndex == 0 && !mIsRecorded) {
				mIsRecorded = true;
				mStartY = y;
			}
			if (mIsRecorded && mState != REFRESHING) {
				// Halved by RATIO: a press at y 10 dragged to y 450 gives a pull of 220, which
				// passes a 60 px threshold, and the header's top padding becomes 220 minus its
				// height.
				int pull = (y - mStartY) / RATIO;
				// Dragging back to or above the start point hides the header again.
				if (pull <= 0) {
					changeState(DONE);
				} else {
					changeState(pull >= mThreshold ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					setHeadPadding(pull - mHeadHeight);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a real lift starts a refresh; a cancelled gesture past the threshold just
			// collapses the header.
			if (mState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				changeState(REFRESHING);
				mOnRefresh.run();
			} else if (mState == PULL_TO_REFRESH || mState == RELEASE_TO_REFRESH) {
				changeState(DONE);
			}
			mIsRecorded = false;
			break;
		}
	}

	private void changeState(int state) {
		mState = state;
		switch (state) {
		case DONE:
			mHeadView.setText(R.string.list_pull_to_refresh);
			setHeadPadding(-mHeadHeight);
			break;
		case PULL_TO_REFRESH:
			mHeadView.setText(R.string.list_pull_to_refresh);
			break;
		case RELEASE_TO_REFRESH:
			mHeadView.setText(R.string.list_release_to_refresh);
			break;
		case REFRESHING:
			mHeadView.setText(R.string.list_refreshing);
			// A top padding of 0 shows the header at its full height while the refresh runs.
			setHeadPadding(0);
			break;
		}
	}

	/**
	 * Hides the header again; only after this can a new pull start another refresh.
	 */
	void complete() {
		changeState(DONE);
	}
}
