/*
 * Runs the call tab of the home screen: one RecyclerView whose adapter and layout manager are
 * swapped among call history, a favorites grid and contact search results. The list kind comes
 * from a stored filter number read in showFromFilter, which runs on resume and when search closes;
 * the filter dialog's callbacks switch the list directly. Focusing the search box switches to the
 * contacts adapter, and typing filters it. Two local broadcast receivers are registered in
 * onResume and unregistered in onPause, one toggling the account info row and one reloading calls
 * and contacts. A bonus banner is also chosen from several stored sums.
 */
package com.draronia.android.fragments.typeHome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.CallsAdapter;
import com.draronia.android.adapters.ContactsAdapter;
import com.draronia.android.adapters.FavoritesAdapter;
import com.draronia.android.database.dao.FlowDBHandle;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.CallsSpice;
import com.draronia.android.dialogs.CallFilterDialog;
import com.draronia.android.dialogs.InviteMoreDialog;
import com.draronia.android.models.UserCall;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.EditTextHelveticaThin;
import com.draronia.android.views.fonts.TextViewHelveticaThin;

import java.util.ArrayList;
import java.util.List;

public class CallFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    /**
     * Reloads calls, and contacts when search is idle, on the "ContactsHaveBeenUpdated" broadcast;
     * it only receives while the fragment is resumed.
     */
    private BroadcastReceiver refreshCall;
    private ImageButton btnCloseSearch;
    private EditTextHelveticaThin etSearch;
    TextViewHelveticaThin tvInvite, tvInviteText;
    private View viewBottomNotActive, viewBottomActive;
    private RelativeLayout rlSearch, rlAccountInvite;
    private float accountBalanceNum;
    private TextView tvBalance;
    private TextViewHelveticaThin tvCallTitle;
    private LinearLayout llAccountInfo, inviteLayout, llNoCalls;
    private ImageButton imgBtnSearch;
    private TextView txtInviteToZipt;
    private ImageButton btnOpenFilter;
    /**
     * Re-applies the account info visibility on "action_change_settings", so a settings change
     * shows up without recreating the view.
     */
    private BroadcastReceiver changeSettingsReceiver;

    /**
     * The three adapters are made once per fragment instance and moved in and out of recyclerView
     * as the mode changes.
     */
    private FavoritesAdapter mFavoritesAdapter;
    private ContactsAdapter mContactsAdapter;
    private CallsAdapter mCallsAdapter;
    /**
     * Obtained through CallFilterDialog.getInstance(); onClick checks isAdded before showing it.
     */
    private CallFilterDialog callFilterDialog;

    /**
     * Replaced as a whole by each getUsers callback and handed to the contacts adapter.
     */
    private List<Users> mAllContacts = new ArrayList<>();


    public static CallFragment newInstance() {
        return new CallFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adapters are built in onCreate rather than onCreateView, so they and their data outlive
        // a recreated view hierarchy.
        mContactsAdapter = new ContactsAdapter(getContext(), getActivity(), getChildFragmentManager());
        mFavoritesAdapter = new FavoritesAdapter(getContext(), getActivity());
        mCallsAdapter = new CallsAdapter(getContext(), getActivity(), getChildFragmentManager());

        callFilterDialog = CallFilterDialog.getInstance();
        // listener is an instance field initialiser, which runs at construction before onCreate,
        // so it is already non-null here.
        callFilterDialog.setOnFilterClickListener(listener);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_call, container, false);
        rlSearch = (RelativeLayout) rootView.findViewById(R.id.rl_search);
        btnCloseSearch = (ImageButton) rootView.findViewById(R.id.btn_close_search);
        etSearch = (EditTextHelveticaThin) rootView.findViewById(R.id.et_search);
        btnOpenFilter = (ImageButton) rootView.findViewById(R.id.btn_open_filter);
        tvCallTitle = (TextViewHelveticaThin) rootView.findViewById(R.id.tv_call_title);
        rlAccountInvite = (RelativeLayout) rootView.findViewById(R.id.rl_account_invite);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        tvBalance = (TextView) rootView.findViewById(R.id.tv_balance);
        tvInvite = (TextViewHelveticaThin) rootView.findViewById(R.id.tvInvite);
        tvInviteText = (TextViewHelveticaThin) rootView.findViewById(R.id.inviteText);
        llAccountInfo = (LinearLayout) rootView.findViewById(R.id.account_info);
        inviteLayout = (LinearLayout) rootView.findViewById(R.id.inviteLayout);
        llNoCalls = (LinearLayout) rootView.findViewById(R.id.ll_no_calls);
        imgBtnSearch = (ImageButton) rootView.findViewById(R.id.img_btn_search);
        viewBottomActive = rootView.findViewById(R.id.view_bottom_active);
        viewBottomNotActive = rootView.findViewById(R.id.view_bottom_not_active);
        txtInviteToZipt = (TextView) rootView.findViewById(R.id.txt_invite_to_zipt);
        txtInviteToZipt.setOnClickListener(this);


        btnCloseSearch.setOnClickListener(this);
        btnOpenFilter.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);

        // Starts loading contacts so the contacts adapter has data before the user opens search.
        getUsers();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // TextUtils.isEmpty also treats null as empty, so the filter always receives a
                // non-null value, with "" standing in for no text.
                if (!TextUtils.isEmpty(editable)) {
                    mContactsAdapter.getFilter().filter(editable);
                } else {
                    mContactsAdapter.getFilter().filter("");
                }
            }
        });

        // The same stored flag is checked again in changeSettingsReceiver, so the row matches the
        // setting both at creation and after later changes.
        if (ZiptApp.getSharedPreferences().getCustomBoolean("visibleAccountInfo")) {
            llAccountInfo.setVisibility(View.VISIBLE);
        } else {
            llAccountInfo.setVisibility(View.GONE);
        }

        // Show the next bonus still to be earned; hide the banner once all are earned
        if(ZiptApp.getSharedPreferences().getCustomFloat("Custom register sum")>=1){
            tvInvite.setText(getResources().getString(R.string.keyLoyaltybonus));
            tvInviteText.setText(R.string.open_app_30_times_in_30_days);
            inviteLayout.setOnClickListener(null);
        }
        // The conditions build on each other and each later block overwrites the texts of the
        // earlier one, so the last tier met wins. For example, register sum 1, loyalty sum 0.5 and
        // top up sum 5 pass the first two blocks but not the third, leaving the first top up bonus
        // texts.
        if(ZiptApp.getSharedPreferences().getCustomFloat("Custom register sum")>=1
                && ZiptApp.getSharedPreferences().getCustomFloat("Login Loyalty sum")>=0.5){
            tvInvite.setText(getResources().getString(R.string.keyFirsttopupbonus));
            tvInviteText.setText(R.string.get_extra_credit);
            inviteLayout.setOnClickListener(null);
        }
        if(ZiptApp.getSharedPreferences().getCustomFloat("Custom register sum")>=1
                && ZiptApp.getSharedPreferences().getCustomFloat("Login Loyalty sum")>=0.5
                && ZiptApp.getSharedPreferences().getCustomInt("Top up bonus sum")>=10){
            tvInvite.setText(getResources().getString(R.string.keyBuybundle));
            inviteLayout.setOnClickListener(null);
            tvInviteText.setText(R.string.get_1_extra_for_first_bundle);
        }
        // Once all four sums reach their thresholds, the banner is hidden entirely instead of
        // showing another tier.
        if(ZiptApp.getSharedPreferences().getCustomFloat("Custom register sum")>=1
                && ZiptApp.getSharedPreferences().getCustomFloat("Login Loyalty sum")>=0.5
                && ZiptApp.getSharedPreferences().getCustomInt("Top up bonus sum")>=10
                && ZiptApp.getSharedPreferences().getCustomInt("First bundle sum")>=1){
            inviteLayout.setVisibility(View.GONE);
        }

        if(ZiptApp.getSharedPreferences().getCustomFloat("Max balance sum")>=0){
            ZiptApp.getSharedPreferences().setCustomFloat("Max balance sum", 12.5f);
        }

        changeSettingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ZiptApp.getSharedPreferences().getCustomBoolean("visibleAccountInfo")) {
                    llAccountInfo.setVisibility(View.VISIBLE);
                } else {
                    llAccountInfo.setVisibility(View.GONE);
                }
            }

        };

        refreshCall = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Call history is read straight from CallsSpice and replaces the adapter's data
                // even if another list is on screen.
                List<UserCall> userCallList = CallsSpice.getCalls();
                mCallsAdapter.setData(userCallList);

                // Contacts are reloaded only while the search box is empty.
                if (TextUtils.isEmpty(etSearch.getText().toString())) {
                    getUsers();
                }
            }
        };
        Tools.hideKeyboard(getContext());
        // Gaining focus enters search mode; losing focus does nothing here, and search is left
        // through the close button, or through onPause when the box is empty.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    openSearch();
                }
            }
        });
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // With search text present, the contact results stay on screen instead of being replaced
        // by the stored filter view.
        if (TextUtils.isEmpty(etSearch.getText().toString())) {
            showFromFilter();
        }

        // Both receivers are registered here and unregistered in onPause, so this pair must stay
        // balanced with the calls there.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeSettingsReceiver,
                new IntentFilter("action_change_settings"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshCall, new IntentFilter("ContactsHaveBeenUpdated"));

    }

    @Override
    public void onPause() {
        super.onPause();
        // closeSearch clears the text, hides the keyboard and restores the filter view; it is
        // skipped when a query is typed, so the query survives a pause.
        if (TextUtils.isEmpty(etSearch.getText().toString())) {
            closeSearch();
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeSettingsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshCall);
    }

    @Override
    public void onClick(View v) {
        // The invite dialogs use this parent fragment manager, while the filter dialog is shown on
        // the child fragment manager.
        FragmentManager fm = getFragmentManager();

        switch (v.getId()) {
            case R.id.btn_close_search:
                closeSearch();
                break;


            case R.id.btn_open_filter:
                // Prevents a second show while the dialog is already attached, such as after a
                // quick double tap.
                if (!callFilterDialog.isAdded()) {
                    Tools.trackScreen("Home - Filter");
                    callFilterDialog.show(getChildFragmentManager(), CallFilterDialog.TAG);
                }
                break;
            // Both invite entry points open the same dialog, set up with identical arguments.
            case R.id.txt_invite_to_zipt:
                InviteMoreDialog dialogMore = new InviteMoreDialog();
                dialogMore.InviteMoreDialog(false,"",null);
                dialogMore.show(fm,getResources().getString(R.string.invite_more_dialog));
                break;
            case R.id.inviteLayout:
                InviteMoreDialog dialogFriends = new InviteMoreDialog();
                dialogFriends.InviteMoreDialog(false,"",null);
                dialogFriends.show(fm,getResources().getString(R.string.invite_more_dialog));
                break;

        }

    }

    /**
     * Puts the list into contact search mode: the contacts adapter in a vertical linear layout,
     * with the filter button and account/invite row hidden and the close button shown.
     */
    private void openSearch() {
        hideNoDataNotification();
        imgBtnSearch.setImageResource(R.drawable.ic_search_color);
        viewBottomActive.setVisibility(View.VISIBLE);
        viewBottomNotActive.setVisibility(View.GONE);
        btnCloseSearch.setVisibility(View.VISIBLE);
        tvCallTitle.setText(getResources().getString(R.string.search_results));
        btnOpenFilter.setVisibility(View.GONE);
        rlAccountInvite.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mContactsAdapter);
    }

    /**
     * Reverses openSearch and returns to whichever list the stored filter selects.
     */
    private void closeSearch() {
        Tools.hideKeyboard(getContext());
        // Clearing the text runs afterTextChanged, which filters the contacts adapter with "".
        etSearch.setText("");
        imgBtnSearch.setImageResource(R.drawable.ic_search);
        viewBottomActive.setVisibility(View.GONE);
        viewBottomNotActive.setVisibility(View.VISIBLE);
        btnOpenFilter.setVisibility(View.VISIBLE);
        rlAccountInvite.setVisibility(View.VISIBLE);
        btnCloseSearch.setVisibility(View.INVISIBLE);
        // Dropping focus lets the next tap on the search box gain focus again and re-fire
        // openSearch.
        getActivity().getWindow().getDecorView().clearFocus();
        showFromFilter();

        // The placeholder is shown here only when the restored list is the call list and it has no
        // rows.
        if (recyclerView.getAdapter() == mCallsAdapter && mCallsAdapter.getItemCount() == 0) {
            showNoDataNotification(getResources().getString(R.string.keyYouhavenocallsyet));
        }
    }


    /**
     * Picks the query from the stored "showOnlyZiptUsersSettingsKey" flag; both branches handle
     * the callback the same way, replacing mAllContacts and feeding it to the contacts adapter.
     */
    private void getUsers() {
        if(ZiptApp.getSharedPreferences().getCustomBoolean("showOnlyZiptUsersSettingsKey")){
            FlowDBHandle.getInstance().getZiptFlowUsers(new FlowDBHandle.OnUsersDataFetched() {
                @Override
                public void onUsersDataFetched(List<Users> dfData) {
                    mAllContacts = dfData;
                    mContactsAdapter.setData(mAllContacts);
                }
            });
        }else{
            FlowDBHandle.getInstance().getFlowUsers(new FlowDBHandle.OnUsersDataFetched() {
                @Override
                public void onUsersDataFetched(List<Users> dfData) {
                    mAllContacts = dfData;
                    mContactsAdapter.setData(mAllContacts);
                }
            });
        }

    }


    /**
     * Each of the four dialog options maps to exactly one show method; this listener itself does
     * not store the chosen filter.
     */
    CallFilterDialog.OnFilterClickListener listener = new CallFilterDialog.OnFilterClickListener() {
        @Override
        public void onRecentClick() {
            showRecents();
        }

        @Override
        public void onMostCommonClick() {
            showMostCommon();
        }

        @Override
        public void onNewestClick() {
            showNewest();
        }

        @Override
        public void onFavoritesClick() {
            showFavorites();
        }
    };


    /**
     * Call history is read synchronously, so the empty check below can run right away: zero calls
     * shows the placeholder, otherwise the list is visible.
     */
    private void showRecents() {
        tvCallTitle.setText(getResources().getString(R.string.keyRecents));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mCallsAdapter);

        List<UserCall> userCallList = CallsSpice.getCalls();
        mCallsAdapter.setData(userCallList);

        if (userCallList.size() == 0) {
            showNoDataNotification(getResources().getString(R.string.keyYouhavenocallsyet));
        } else {
            hideNoDataNotification();
        }
    }

    /**
     * No adapter is attached, so the list is blank; the layout manager left from the previous mode
     * stays, and no placeholder is shown.
     */
    private void showMostCommon() {
        tvCallTitle.setText(getResources().getString(R.string.keyMostCommon));
        recyclerView.setAdapter(null);
        hideNoDataNotification();
    }

    /**
     * Same as showMostCommon: blank list, visible, no placeholder.
     */
    private void showNewest() {
        tvCallTitle.setText(getResources().getString(R.string.keyNewest));
        recyclerView.setAdapter(null);
        hideNoDataNotification();
    }

    /**
     * Favorites use a three-column grid; the adapter is attached before data arrives, and the
     * placeholder is decided only inside the callback.
     */
    private void showFavorites() {
        tvCallTitle.setText(getResources().getString(R.string.keyFavorites));
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(mFavoritesAdapter);

        FlowDBHandle.getInstance().getFavoredUsers(new FlowDBHandle.OnFavoredUsersFetched() {
            @Override
            public void onFavoredUsersFetched(List<Users> favoredUsers) {
                // The false flag goes through to FavoritesAdapter.setData unchanged.
                mFavoritesAdapter.setData(favoredUsers, false);

                if (favoredUsers.size() == 0) {
                    showNoDataNotification(getResources().getString(R.string.keyYouhavenofavoritesyet));
                } else {
                    hideNoDataNotification();
                }
            }
        });
    }


    /**
     * Maps the stored filter number to a list mode: -1 and 1 are recents, 2 most common, 3 newest,
     * 4 favorites. Any other value matches no case and leaves the list as it was.
     */
    private void showFromFilter() {
        int filterActive = ZiptApp.getSharedPreferences().getCustomInt("filter_on_call_screen");

        // -1 means no filter stored yet; recents is the default
        switch (filterActive) {
            case -1:
            case 1:
                showRecents();
                break;

            case 2:
                showMostCommon();
                break;

            case 3:
                showNewest();
                break;

            case 4:
                showFavorites();
                break;
        }
    }


    /**
     * Can be called before onCreateView, when tvBalance is still null; such calls and empty
     * strings are ignored. For example, "5.00" is shown as "5.00$".
     */
    public void setTopUpValue(String balance) {
        if (tvBalance != null && !TextUtils.isEmpty(balance)) {
            tvBalance.setText(String.format("%s$", balance));
        }
    }

    /**
     * Hides the list and shows the no-calls layout; hideNoDataNotification sets the same two views
     * the opposite way.
     */
    private void showNoDataNotification(String text) {
        recyclerView.setVisibility(View.GONE);
        llNoCalls.setVisibility(View.VISIBLE);
    }

    private void hideNoDataNotification() {
        recyclerView.setVisibility(View.VISIBLE);
        llNoCalls.setVisibility(View.GONE);
    }

}
