/*
 * Shows a themed dialog that lists 24 fixed languages, each a display name and a code, in a
 * sticky-header list, and passes the tapped Language to a registered callback. onCreate builds the
 * list and its adapter. onCreateView binds that adapter to the list view and makes this dialog the
 * click handler. onItemClick maps the tapped position back into the same list, so a listener must
 * be set through setLanguageListener before a tap has any effect.
 */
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

public class ChooseLanguageDialog extends BaseDialog implements AdapterView.OnItemClickListener {

    public static final String TAG = "ChooseLanguageDialog";

    /**
     * The adapter is built over this same list, so a row's click position indexes straight into
     * it.
     */
    ArrayList<Language> mLanguageList;
    LanguagesAdapter adapter;

    /**
     * Stays null until setLanguageListener is called; while it is null, taps are ignored.
     */
    OnLanguageSelected lLanguage;

    /**
     * Returns a fresh dialog with no listener attached, so the caller must still set a listener
     * and show it.
     */
    public static ChooseLanguageDialog getInstance() {
        ChooseLanguageDialog dialog = new ChooseLanguageDialog();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);

        // The list is rebuilt on each onCreate, and its order is the row order and the
        // click-position order; for example, tapping the fifth row (position 4) yields English
        // with the code "eng".
        mLanguageList = new ArrayList<>();
        mLanguageList.add(new Language("Arabic (World)", "ar"));
        mLanguageList.add(new Language("Croatian", "hr"));
        mLanguageList.add(new Language("Czech", "cs"));
        mLanguageList.add(new Language("Dutch", "nl"));
        mLanguageList.add(new Language("English", "eng"));
        mLanguageList.add(new Language("Filipino", "fil"));
        mLanguageList.add(new Language("Finnish", "fi"));
        mLanguageList.add(new Language("French", "fr"));
        mLanguageList.add(new Language("German", "de"));
        mLanguageList.add(new Language("Greek", "el"));
        mLanguageList.add(new Language("Hindi (India)", "hi-rIN"));
        mLanguageList.add(new Language("Indonesian", "id"));
        mLanguageList.add(new Language("Italian", "it"));
        mLanguageList.add(new Language("Japanese", "ja"));
        mLanguageList.add(new Language("Korean", "ko"));
        mLanguageList.add(new Language("Malay", "ms"));
        mLanguageList.add(new Language("Polish", "pl"));
        mLanguageList.add(new Language("Portuguese (Brazil)", "pt-BR"));
        mLanguageList.add(new Language("Romanian", "ro"));
        mLanguageList.add(new Language("Russian", "ru"));
        mLanguageList.add(new Language("Spanish", "es"));
        mLanguageList.add(new Language("Swedish", "sv"));
        mLanguageList.add(new Language("Thai", "th"));
        mLanguageList.add(new Language("Turkish", "tr"));

        // The adapter is created here so it already exists when onCreateView binds it to the list;
        // the fragment is attached by now, so getActivity() supplies the context.
        adapter = new LanguagesAdapter(getActivity(), mLanguageList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the country chooser layout; the language list is shown in its lv_countries view.
        View view = inflater.inflate(R.layout.dialog_choose_country, container);

        StickyListHeadersListView listViewCountries = (StickyListHeadersListView) view.findViewById(R.id.lv_countries);
        listViewCountries.setDrawingListUnderStickyHeader(false);
        listViewCountries.setAdapter(adapter);
        listViewCountries.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener the tap does nothing and the dialog stays open; with one, the listener
        // gets the Language before the dialog is dismissed.
        if (lLanguage != null) {
            lLanguage.onLanguage(mLanguageList.get(position));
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
