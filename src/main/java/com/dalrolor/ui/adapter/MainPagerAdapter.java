/*
 * Feeds a ViewPager a fixed number of pages, and asks BaseFragment's factory for each page by its
 * index. FragmentPagerAdapter keeps the fragments it has made in the FragmentManager, so getItem
 * runs only for a page whose fragment does not exist yet.
 */
package com.dalrolor.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalrolor.ui.base.BaseFragment;

/**
 * The five tabs of the main screen, each fragment made by BaseFragment.createFragment.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private static final int TAB_COUNT = 5;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 to TAB_COUNT - 1 reach here.
        return BaseFragment.createFragment(position);
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }
}
