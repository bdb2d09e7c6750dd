/*
 * Serves a caller-supplied list of fragments as pager pages and gives the first three pages fixed
 * tab titles. The call and chat titles can be switched to a variant with a dot. The setters only
 * store the chosen string, which getPageTitle reads each time it is asked.
 */
package com.draronia.android.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.draronia.android.R;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> data = new ArrayList<>();
    private Context ctx;
    private String chat;
    private String call;

    public MainPagerAdapter(FragmentManager fm, Context ctx, List<Fragment> data) {
        super(fm);
        this.ctx = ctx;
        // Keeps the caller's list rather than a copy, so later changes to that list change the
        // pages.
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
    public CharSequence getPageTitle(int position) {
        // Positions past 2 get an empty title.
        return position == 0 ? getCallTitle() : position == 1 ? getChatTitle() : position == 2 ? ctx.getResources().getString(R.string.keyBundles) : "";
    }

    public void setChatTitle(boolean dot) {
        if (dot)
            this.chat = ctx.getResources().getString(R.string.dot_chat);
        else
            this.chat = ctx.getResources().getString(R.string.keyChat);
    }

    public void setCallTitle(boolean dot) {
        if (dot)
            this.call = ctx.getResources().getString(R.string.dot_call);
        else
            this.call = ctx.getResources().getString(R.string.keyCall);
    }

    private String getChatTitle() {
        // Falls back to the plain chat title until setChatTitle has been called, since
        // TextUtils.isEmpty treats null as empty.
        return !TextUtils.isEmpty(chat) ? chat : ctx.getResources().getString(R.string.keyChat);
    }

    private String getCallTitle() {
        // Same fallback for the call title before setCallTitle is called.
        return !TextUtils.isEmpty(call) ? call : ctx.getResources().getString(R.string.keyCall);
    }
}
