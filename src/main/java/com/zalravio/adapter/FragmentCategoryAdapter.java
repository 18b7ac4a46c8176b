/*
 * Turns a list of category beans into ViewPager pages, one HomeTabFragment per category, built
 * from that category's ID, name and subject lists. The base class stores the list and calls
 * updateFragment after each setCategoryList. updateFragment can first remove the old fragments
 * from the FragmentManager, then rebuilds the page list. As a result, getItem and getPageTitle
 * read the same index from two parallel lists. Tab-change requests go to a listener set through
 * setHomeTabAbility, or are dropped if none is set.
 */
package com.zalravio.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalravio.model.CategeryBean;
import com.zalravio.widget.HomeTabFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentCategoryAdapter extends
        FragmentUpdateListAdapter<CategeryBean> {
    private static final String TAG = "FragmentCategoryAdapter";

    private static final boolean DEBUG = false;

    private List<Fragment> mCategoryRooms;

    private HomeTabAbility homeTabAbilityProxy;

    public FragmentCategoryAdapter(FragmentManager fm) {
        super(fm);
        // The field starts null, so the page list must be created here before any updateFragment
        // call reaches initCategoryRooms.
        checkCategoryRoomsList();
    }

    private void checkCategoryRoomsList() {
        if (mCategoryRooms == null) {
            mCategoryRooms = new ArrayList<Fragment>();
        }

    }

    private void initCategoryRooms() {
        // Clearing first keeps repeated updates from appending, so page i always matches mListData
        // item i.
        mCategoryRooms.clear();
        int length = mListData.size();
        for (int i = 0; i < length; i++) {
            HomeTabFragment temp = HomeTabFragment.newInstance(mListData.get(i).categeryID,mListData.get(i).categeryName,mListData.get(i).subjectLists);
            mCategoryRooms.add(temp);
        }
    }

    // /// fragment pager adapter
    @Override
    public CharSequence getPageTitle(int position) {

        return mListData.get(position).categeryName;
    }

    @Override
    public Fragment getItem(int position) {

        // The fragment was built ahead of time. Position must be below the page list size, which
        // equals getCount only once updateFragment has run for the current data.
        return mCategoryRooms.get(position);
    }

    @Override
    public void updateFragment(boolean isRemoveFragmentCache) {

        if (isRemoveFragmentCache) {
            // Old fragments are removed before the list is rebuilt, while mCategoryRooms still
            // holds them.
            clearFragmentCache();
        }
        // rebuild one fragment per category from the current data
        initCategoryRooms();
    }

    @Override
    protected List<CategeryBean> createContainer() {
        return new ArrayList<CategeryBean>();
    }

    // ///////// interface
    public interface HomeTabAbility {
        void changeTabAbility(int which);
    }

    public void setHomeTabAbility(HomeTabAbility homeTabAbility) {
        homeTabAbilityProxy = homeTabAbility;
    }

    public void clearFragmentCache() {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        for (Fragment f : mCategoryRooms) {
            // Every fragment in the current page list is removed in one transaction.
            // commitAllowingStateLoss lets it commit even after the host's state has been saved.
            ft.remove(f);
        }

        ft.commitAllowingStateLoss();
    }

    public void changeTabAbility(int categoryID) {
        // With no listener set, the request is silently ignored.
        if (homeTabAbilityProxy != null) {
            homeTabAbilityProxy.changeTabAbility(categoryID);
        }
    }

}
