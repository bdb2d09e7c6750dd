/*
 * Shows a searchable list of countries with sticky headers, built from a string resource, and
 * hands the tapped Country to an OnNationalitySelected listener. The full list and the adapter are
 * built once in onCreate. The search field switches the adapter's data between the full list and a
 * filtered list that is rebuilt on each edit. A click reads the item from whichever list the
 * adapter currently holds.
 */
package com.draronia.android.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.draronia.android.R;
import com.draronia.android.adapters.CountriesAdapter;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.models.Country;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChooseCountryDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    public static final String TAG = "ChooseCountryDialog";  // class TAG (all CAPS)
    boolean isCountryCodeVisible = true;
    List<Country> mCountryList;
    List<Country> filteredCountryList;
    CountriesAdapter adapter;
    OnNationalitySelected lNationality;

    /**
     * The flag must be set before onCreate, which reads it when building the adapter. Changing it
     * later has no effect on the list.
     */
    public static ChooseCountryDialog getInstance(boolean isCountryCodeVisible) {
        ChooseCountryDialog chooseCountryDialog = new ChooseCountryDialog();

        chooseCountryDialog.setIsCountryCodeVisible(isCountryCodeVisible);

        return chooseCountryDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);

        mCountryList = new ArrayList<>();
        filteredCountryList = new ArrayList<>();

        String[] countries = getResources().getStringArray(R.array.countries_phone_iso);

        String[] cCodeAndName;

        for (String code : countries) {
            // Each entry needs at least three comma-separated parts, passed to Country in order.
            // For example, "a,b,c" becomes Country("a", "b", "c"), and an entry with fewer parts
            // throws ArrayIndexOutOfBoundsException.
            cCodeAndName = code.split(",");
            mCountryList.add(new Country(cCodeAndName[0], cCodeAndName[1], cCodeAndName[2]));
        }

        adapter = new CountriesAdapter(getActivity(), mCountryList);

        adapter.hideCountryCode(!isCountryCodeVisible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_country, container);

        StickyListHeadersListView lvCountry = (StickyListHeadersListView) view.findViewById(R.id.lv_countries);
        lvCountry.setDrawingListUnderStickyHeader(false);
        lvCountry.setAdapter(adapter);
        lvCountry.setOnItemClickListener(this);

        EditText etCountrySearch = (EditText) view.findViewById(R.id.et_country_search);

        etCountrySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Matching is a case-insensitive substring test on the country name, so typing
                // "an" keeps every name that contains "an" in any case, at any position.
                if (!(s.length() == 0)) {

                    for (Country models : mCountryList) {
                        if (models.getCountryName().toLowerCase().contains(s.toString().toLowerCase()) || models.getCountryName().toLowerCase().startsWith(s.toString().toLowerCase()))
                            filteredCountryList.add(models);

                    }

                    // An empty field restores the full list instead of showing an empty filtered
                    // one.
                    adapter.setData(filteredCountryList);
                } else
                    adapter.setData(mCountryList);


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Clearing here, just before each change, keeps matches from the previous query
                // from piling up when onTextChanged adds the new ones.
                filteredCountryList.clear();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (lNationality != null) {
            // position indexes the adapter's current data, so after filtering it refers to the
            // filtered list. With no listener set, a tap does nothing and the dialog stays open.
            lNationality.onNationality((Country) adapter.getData().get(position));
            dismiss();
        }
    }

    public void setIsCountryCodeVisible(boolean isCountryCodeVisible) {
        this.isCountryCodeVisible = isCountryCodeVisible;
    }

    public void setNationalityListener(OnNationalitySelected nationalityListener) {
        this.lNationality = nationalityListener;
    }

    public interface OnNationalitySelected {

        public void onNationality(Country country);
    }
}
