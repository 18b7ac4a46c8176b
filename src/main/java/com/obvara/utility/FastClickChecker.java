/*
 * Suppresses repeated taps: isFastClick returns true only when the tapped view is in the watched
 * array, was the last accepted view, and comes less than INTERVAL ms after that acceptance. A
 * rejected tap leaves the stored time as it was.
 */
package com.obvara.utility;

import android.os.SystemClock;
import android.view.View;

/**
 * Tells a repeated tap on the same watched view within INTERVAL ms, so it can be ignored.
 */
public class FastClickChecker {
    private static final long INTERVAL = 1000;

    private View[] mViews = new View[0];
    private View mLastView;
    private long mLastTime;

    public void setView(View[] views) {
        mViews = views;
    }

    /**
     * @return true when v is a watched view tapped again within INTERVAL ms of its last accepted
     *         tap; false otherwise, which also makes this tap the last accepted one
     */
    public boolean isFastClick(View v) {
        boolean isWatched = false;
        for (View view : mViews) {
            if (view == v) {
                isWatched = true;
                break;
            }
        }
        if (!isWatched) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // Example: a tap accepted at 5000 ms makes a tap at 5800 rejected, and 5000 stays stored,
        // so a tap at 6100 is accepted. A tap on a different watched view is always accepted.
        if (v == mLastView && now - mLastTime < INTERVAL) {
            return true;
        }
        mLastView = v;
        mLastTime = now;
        return false;
    }
}
