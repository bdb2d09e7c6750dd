package com.draronia.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.draronia.android.R;
import com.draronia.android.adapters.LanguagesAdapter;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.models.nexmo.Language;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Dialog listing a fixed set of languages; a tapped row is passed to the listener set with
 * setLanguageListener.
 */
public class ChooseLanguageDialog extends BaseDialog implements AdapterView.OnItemClickListener {

    public static final String TAG = "ChooseLanguageDialog";

    ArrayList<Language> mLangugeList;
    LanguagesAdapter adapter;

    OnLanguageSelected lLanguage;

    public static ChooseLanguageDialog getInstance() {
        ChooseLanguageDialog dialog = new ChooseLanguageDialog();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);

        // The list is rebuilt on every onCreate. Its order is the display order, and a row's
        // position indexes straight into it in onItemClick.
        mLangugeList = new ArrayList<>();
        mLangugeList.add(new Language("Arabic (World)", "ar"));
        mLangugeList.add(new Language("Croatian", "hr"));
        mLangugeList.add(new Language("Czech", "cs"));
        mLangugeList.add(new Language("Dutch", "nl"));
        mLangugeList.add(new Language("English", "eng"));
        mLangugeList.add(new Language("Filipino", "fil"));
        mLangugeList.add(new Language("Finnish", "fi"));
        mLangugeList.add(new Language("French", "fr"));
        mLangugeList.add(new Language("German", "de"));
        mLangugeList.add(new Language("Greek", "el"));
        mLangugeList.add(new Language("Hindi (India)", "hi-rIN"));
        mLangugeList.add(new Language("Indonesian", "id"));
        mLangugeList.add(new Language("Italian", "it"));
        mLangugeList.add(new Language("Japanese", "ja"));
        mLangugeList.add(new Language("Korean", "ko"));
        mLangugeList.add(new Language("Malay", "ms"));
        mLangugeList.add(new Language("Polish", "pl"));
        mLangugeList.add(new Language("Portuguese (Brazil)", "pt-BR"));
        mLangugeList.add(new Language("Romanian", "ro"));
        mLangugeList.add(new Language("Russian", "ru"));
        mLangugeList.add(new Language("Spanish", "es"));
        mLangugeList.add(new Language("Swedish", "sv"));
        mLangugeList.add(new Language("Thai", "th"));
        mLangugeList.add(new Language("Turkish", "tr"));

        // Built in onCreate, so the fragment must be attached to an activity by then.
        adapter = new LanguagesAdapter(getActivity(), mLangugeList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the country-picker layout, so the list is looked up by the lv_countries id.
        View view = inflater.inflate(R.layout.dialog_choose_country, container);

        StickyListHeadersListView listViewCountries = (StickyListHeadersListView) view.findViewById(R.id.lv_countries);
        // Keeps rows from being drawn underneath the pinned section header.
        listViewCountries.setDrawingListUnderStickyHeader(false);
        listViewCountries.setAdapter(adapter);
        listViewCountries.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener set, a tap does nothing and the dialog stays open.
        if (lLanguage != null) {
            lLanguage.onLanguage(mLangugeList.get(position));
            dismiss();
        }
    }

    public interface OnLanguageSelected {
        void onLanguage(Language language);
    }

    public void setLanguageListener(OnLanguageSelected listener) {
        this.lLanguage = listener;
    }


}
