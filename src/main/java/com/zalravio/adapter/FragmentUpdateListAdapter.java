/*
 * Base pager adapter that holds a list of items, which subclasses turn into fragments.
 * setCategoryList replaces the list contents and lets the subclass rebuild its fragments through
 * updateFragment. It then refreshes the pager at once, after 500 ms on the main thread, or not at
 * all, depending on the update mode. getItemPosition always returns POSITION_NONE, so each refresh
 * makes the pager drop and re-request every page. Subclasses supply the list container through
 * createContainer, which is called from the constructor.
 */
package com.zalravio.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public abstract class FragmentUpdateListAdapter<T> extends
        FragmentPagerAdapter {
    /**
     * Update modes for setCategoryList. NOUPDATE only rebuilds fragments, NOSYNCUPDATE posts a
     * delayed notify, and SYNCUPDATE notifies at once. Any other value falls to the default branch
     * and acts like NOUPDATE.
     */
    public static final int NOUPDATE = 0;
    public static final int NOSYNCUPDATE = 1;
    public static final int SYNCUPDATE = 2;

    final List<T> mListData;
    FragmentManager mFragmentManager;
    Handler mUpdateDataHandler;
    private Runnable mUpdateCallBack;

    public FragmentUpdateListAdapter(FragmentManager fm) {
        super(fm);
        this.mFragmentManager = fm;
        // This runs before the subclass constructor body, so createContainer must not rely on
        // subclass fields.
        mListData = createContainer();

        if (mListData == null) {
            throw new IllegalStateException(
                    "creatcontainer method must not return null");
        }

        // delayed data-set notifications run on the main thread
        mUpdateDataHandler = new Handler(Looper.getMainLooper());
        // A single reused Runnable lets removeCallbacks cancel a notify posted by an earlier
        // update.
        mUpdateCallBack = new Runnable() {

            @Override
            public void run() {
                if (mListData != null) {
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    // POSITION_NONE makes the pager recreate every page on data change.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);

    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    private final void updateCategory(boolean isRemoveLastCallBack,
            boolean isRemoveFragmentCache, int updateMode, long delay) {
        if (isRemoveLastCallBack) {
            // Cancelling the pending notify merges bursts. For example, NOSYNCUPDATE calls at 0 ms
            // and 100 ms that both remove callbacks produce one notify, at 600 ms.
            mUpdateDataHandler.removeCallbacks(mUpdateCallBack);
        }

        // Fragments are rebuilt before any notify, so the pager sees fragments that match the new
        // data when it calls getItem.
        updateFragment(isRemoveFragmentCache);

        switch (updateMode) {
        case NOSYNCUPDATE:
            mUpdateDataHandler.postDelayed(mUpdateCallBack, delay);
            break;
        case SYNCUPDATE:
            if (mListData != null) {
                notifyDataSetChanged();
            }
            break;
        default:
            break;
        }
    }

    public void setCategoryList(List<T> datalist,
            boolean isRemoveLastCallback, boolean isRemoveFragmentCache,
            int updateMode) {
        // A null list is ignored entirely: the data, the fragments and the pager are all left
        // unchanged.
        if (datalist != null) {
            mListData.clear();
            mListData.addAll(datalist);
            updateCategory(isRemoveLastCallback, isRemoveFragmentCache,
                    updateMode, 500L);
        }
    }

    protected abstract List<T> createContainer();

    public abstract void updateFragment(boolean isRemoveFragmentCache);

}
