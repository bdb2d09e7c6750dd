package com.draronia.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.draronia.android.views.PagerSlidingTabStripTop;

import java.util.List;

/**
 * Pages of the call pager on the home screen: contacts, favorites and the dialpad, in that order.
 * The tab strip shows them as icon tabs.
 */
public class CallPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStripTop.IconTabProvider {

    private static final int[] ICONS = {
            android.R.drawable.sym_contact_card,
            android.R.drawable.btn_star_big_on,
            android.R.drawable.ic_dialog_dialer
    };

    private List<Fragment> data;

    /**
     * The caller's list is kept as is and must hold a ready-made fragment for every page.
     */
    public CallPagerAdapter(FragmentManager fm, List<Fragment> data) {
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

    @Override
    public int getPageIconResId(int position) {
        return ICONS[position];
    }
}
