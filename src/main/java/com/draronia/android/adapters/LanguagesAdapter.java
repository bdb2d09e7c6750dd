package com.draronia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.models.nexmo.Language;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Language list for the language picker, with a sticky header per first letter of the language
 * name. Rows follow the list order, so a row's position indexes the caller's list.
 */
public class LanguagesAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private List<Language> mLanguageList;

    /**
     * The list is kept, not copied.
     */
    public LanguagesAdapter(Context context, List<Language> languageList) {
        mContext = context;
        mLanguageList = languageList;
    }

    @Override
    public int getCount() {
        return mLanguageList.size();
    }

    @Override
    public Language getItem(int position) {
        return mLanguageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_language, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txt_language_name)).setText(mLanguageList.get(position).getLanguageName());
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_header, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txt_first_letter)).setText(String.valueOf((char) getHeaderId(position)));
        return convertView;
    }

    /**
     * The upper-cased first character of the name; an empty name gives a blank header.
     */
    @Override
    public long getHeaderId(int position) {
        String name = mLanguageList.get(position).getLanguageName();
        return name == null || name.isEmpty() ? ' ' : Character.toUpperCase(name.charAt(0));
    }
}
