package com.draronia.android.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the first-run introduction. The three pages stay in memory, so swiping back and forth
 * does not rebuild them.
 */
public class IntroductionPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> data;

    /**
     * The caller's list is kept as is; its order is the page order.
     */
    public IntroductionPagerAdapter(FragmentManager fm, Context ctx, List<Fragment> data) {
        super(fm);
        this.data = data;
    }

    @Override
    public Fragment getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        return data.size();
    }
}
