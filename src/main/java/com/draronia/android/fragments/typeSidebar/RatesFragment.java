/*
 * Shows a rates list with a search bar that filters a fixed country array. onCreateView loads the
 * array, attaches a RatesAdapter and wires the search views. Every text change refilters the array
 * with a case-insensitive substring match and pushes the result to the adapter, and an empty query
 * restores the full array. openSearch and closeSearch cross-fade the inactive and active search
 * bars over 500 ms, toggling clickability so a bar cannot be reopened or closed again while its
 * fade runs.
 */
package com.draronia.android.fragments.typeSidebar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.RatesAdapter;
import com.draronia.android.extendables.BaseFragment;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.EditTextHelveticaRegular;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RatesFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView recyclerView;


    private RatesAdapter ratesAdapter;

    private RelativeLayout rlSearchNotActive, rlSearchActive;

    private ImageButton btnCloseSearch;

    private EditTextHelveticaRegular etSearch;

    /**
     * The unfiltered source list; it is loaded in onCreateView and every search result is taken
     * from it.
     */
    private String [] allCountries;

    private TextView searchLabel;

    public static RatesFragment newInstance() {
        RatesFragment fragment = new RatesFragment();
        return fragment;
    }

    public RatesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rates, container, false);

        // Reloaded from resources each time the view is created.
        allCountries = getResources().getStringArray(R.array.countries_phone_iso);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_rates);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ratesAdapter = new RatesAdapter(getActivity());
        recyclerView.setAdapter(ratesAdapter);

        rlSearchNotActive = (RelativeLayout) rootView.findViewById(R.id.rl_search_not_active);
        rlSearchActive = (RelativeLayout) rootView.findViewById(R.id.rl_search_active);
        btnCloseSearch = (ImageButton) rootView.findViewById(R.id.btn_close_search);

        etSearch = (EditTextHelveticaRegular) rootView.findViewById(R.id.et_search);
        searchLabel = (TextView) rootView.findViewById(R.id.search_label);




        // The inactive bar and the search icon both open the search; the close button closes it.
        rlSearchNotActive.setOnClickListener(this);
        btnCloseSearch.setOnClickListener(this);
        rootView.findViewById(R.id.search_icon).setOnClickListener(this);
        etSearch.setOnEditorActionListener(searchEditorListener);
        etSearch.addTextChangedListener(searchTextWatcher);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Tools.trackScreen("Rates");
        ZiptApp.tracker().send(new HitBuilders.EventBuilder().setCategory("Rates").setAction("Opened Rates").build());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close_search:
                // Clearing the text first fires the watcher, which restores the full list and the
                // default label before the bar fades out.
                etSearch.setText("");
                closeSearch();
                break;
            case R.id.rl_search_not_active:
            case R.id.search_icon:
                openSearch();
                break;
        }
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so each keystroke refilters the entire array.
            ratesAdapter.updateData(manageCountriesWithSearchString(s.toString()));
        }
    };

    private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only a hardware key-down of Search or Enter closes the search; editor actions that
            // arrive with a null event do nothing here. Returning false leaves the event
            // unconsumed, so default handling still runs.
            if (event != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                            || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        closeSearch();
                    }
                }
            }
            return false;

        }

    };

    /**
     * Also updates the label to show the query, or the default prompt when empty. For example, the
     * items "Alpha" and "Beta" with the query "ALP" return only "Alpha", because both sides are
     * lowercased in the default locale.
     */
    private String[] manageCountriesWithSearchString(String searchString) {
        if (TextUtils.isEmpty(searchString)) {
            searchLabel.setText(getString(R.string.search_countries));
            return allCountries;
        } else {
            searchLabel.setText(searchString);
            List<String> returnedList = new ArrayList<>();
            for (String item : allCountries) {
                if (item.toLowerCase(Locale.getDefault()).contains(searchString.toLowerCase(Locale.getDefault()))) {
                    returnedList.add(item);
                }
            }
            // An array of the exact size lets toArray fill it directly instead of allocating
            // another.
            String [] array = new String[returnedList.size()];
            return returnedList.toArray(array);
        }
    }

    private void openSearch() {
        // Disabled so the inactive bar cannot trigger a second open during the 500 ms fade.
        etSearch.setClickable(false);
        rlSearchNotActive.setClickable(false);

        CustomAnimationUtils.fadeOut(rlSearchNotActive, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // INVISIBLE keeps the inactive bar's space in the layout, while closeSearch hides
                // the active bar with GONE.
                rlSearchNotActive.setVisibility(View.INVISIBLE);
                btnCloseSearch.setClickable(true);
                etSearch.setFocusable(true);
                etSearch.requestFocus();
                Tools.showKeyboard(etSearch, getContext());
            }
        });

        // The active bar is made visible immediately so its fade-in can be seen, while focus and
        // the keyboard wait for the fade-out to end.
        CustomAnimationUtils.fadeIn(rlSearchActive, 500, null);
        rlSearchActive.setVisibility(View.VISIBLE);

    }

    private void closeSearch() {

        // Disabling the close button first stops repeated closes while the fade runs; the open
        // triggers are re-enabled only when the active bar's fade-out ends.
        btnCloseSearch.setClickable(false);
        Tools.hideKeyboard(getContext());

        CustomAnimationUtils.fadeOut(rlSearchActive, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlSearchActive.setVisibility(View.GONE);
                etSearch.setClickable(true);
                rlSearchNotActive.setClickable(true);
            }
        });

        CustomAnimationUtils.fadeIn(rlSearchNotActive, 500, null);
        rlSearchNotActive.setVisibility(View.VISIBLE);
    }

}
