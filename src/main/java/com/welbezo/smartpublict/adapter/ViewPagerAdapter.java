/*
 * Supplies the two pages of a `ViewPager`: a bus page made with the shared route dialog at
 * position 0 and a routes page at position 1. Titles come from the array given to the constructor,
 * which must hold at least two entries.
 */
package com.welbezo.smartpublict.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.welbezo.smartpublict.dialog.CreateRouteDialog;
import com.welbezo.smartpublict.fragments.BusesFragment;
import com.welbezo.smartpublict.fragments.RoutesFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    // Declare the number of ViewPager pages
    final int PAGE_COUNT = 2;
    // Tab Titles
    private String[] titles;
    private CreateRouteDialog mCreateRouteDialog;


    public ViewPagerAdapter(FragmentManager fm, String[] pageTitles, CreateRouteDialog createRouteDialog) {
        super(fm);
        this.titles = pageTitles;
        this.mCreateRouteDialog = createRouteDialog;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the constructor's array directly, so a shorter array throws for the missing
        // position.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Positions other than 0 and 1 leave `fragment` null.
        switch (position) {
            case 0:
                fragment = BusesFragment.newInstance(mCreateRouteDialog);
                break;
            case 1:
                fragment = RoutesFragment.newInstance();
                break;
        }

        return fragment;
    }

    /**
     * Builds a new `RoutesFragment` on every call rather than returning the page already shown.
     */
    public RoutesFragment getRoutesFragment(){
        return RoutesFragment.newInstance();
    }

}
