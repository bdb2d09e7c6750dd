/*
 * Shows the user's contacts in a RecyclerView with sticky letter headers, a search box that
 * filters the adapter, and a side alphabet strip that jumps to a letter and highlights the letters
 * currently on screen. The list is loaded through getScreenData, which picks getZiptUsers or
 * getUsers from the "showOnlyZiptUsersSettingsKey" preference; each database callback replaces
 * allContacts, feeds the adapter and rebuilds the strip. A swipe calls refreshContacts, which
 * syncs phone contacts through PhoneDBHandle; onPhoneFlowSync then posts the result with
 * ContactsSyncWeb and reloads from the database on success. isRefreshStarted and loadingDialog are
 * shared by these steps so a new sync is not started while one is pending.
 */
package com.draronia.android.fragments.typeHome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.ContactsAdapter;
import com.draronia.android.database.dao.FlowDBHandle;
import com.draronia.android.database.dao.PhoneDBHandle;
import com.draronia.android.database.models.Users;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.LoadingDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.files.ProfilePhotoHandle;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.spice.CustomSpiceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for display list of contacts
 */
public class ContactsFragment extends Fragment implements PhoneDBHandle.OnPhoneFlowSync {

    private RecyclerView mRecyclerViewContacts;
    private ContactsAdapter mContactsAdapter;
    private EditText etSearchContacts;
    LinearLayout alphaLayout;
    /**
     * Letter TextViews of the alphabet strip in strip order, rebuilt by setAlphabet and searched
     * by getPressedLetter to turn a touch point into a letter.
     */
    List<TextView> alphaCoords = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Rows completely on screen after the last scroll; visibleAlphabet below holds their distinct
     * upper-cased first letters in first-seen order.
     */
    List<Users> visibleContacts = new ArrayList<>();
    List<String> visibleAlphabet = new ArrayList<>();
    List<Users> allContacts = new ArrayList<>();
    /**
     * True from a successful syncPhoneContacts call until a database load, a null sync result or a
     * web failure clears it; while true, refreshContacts does nothing.
     */
    boolean isRefreshStarted = false;
    /**
     * Kept across refreshes; refreshContacts makes a new one when it is null or not added, and the
     * callbacks dismiss it only while it is visible.
     */
    LoadingDialog loadingDialog;
    private BroadcastReceiver changeSettingsReceiver;
    private BroadcastReceiver refreshContactsView;

    public static ContactsFragment newInstance() {
        ContactsFragment fragment = new ContactsFragment();
        return fragment;
    }

    public ContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        mRecyclerViewContacts = (RecyclerView) rootView.findViewById(R.id.recycler_view_contacts);
        etSearchContacts = (EditText) rootView.findViewById(R.id.et_contacts_search);
        alphaLayout = (LinearLayout) rootView.findViewById(R.id.alphabet_layout_contacts);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);

        mContactsAdapter = new ContactsAdapter(getContext(), getActivity(), getChildFragmentManager());
        mContactsAdapter.setAdapterType(0);

        mRecyclerViewContacts.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerViewContacts.setAdapter(mContactsAdapter);

        // Add the sticky headers decoration
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mContactsAdapter);
        mRecyclerViewContacts.addItemDecoration(headersDecor);
        etSearchContacts.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty query passes "" so the adapter shows the full list again and the strip
                // returns; with text the strip is hidden with INVISIBLE, which keeps its space so
                // the list does not change width.
                if (TextUtils.isEmpty(s)) {
                    mContactsAdapter.getFilter().filter("");
                    alphaLayout.setVisibility(View.VISIBLE);
                } else {
                    mContactsAdapter.getFilter().filter(s);
                    alphaLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        mRecyclerViewContacts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Both values are adapter positions of rows that are completely visible, not
                // merely partly shown.
                int firstItemVisible = ((LinearLayoutManager)
                        mRecyclerViewContacts.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int lastItemVisible = ((LinearLayoutManager)
                        mRecyclerViewContacts.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                // Needs at least two fully visible rows; with exactly one, first equals last and
                // the strip colours stay as they were.
                if (lastItemVisible>firstItemVisible) {
                    // subList drops its end index, so one is added to the last position and
                    // positions 3 and 8 take contacts 3 to 8. It is a view over allContacts, not a
                    // copy. When no row is completely visible both positions are -1, so this
                    // branch is skipped.
                    visibleContacts = allContacts.subList(firstItemVisible, lastItemVisible + 1);
                    visibleAlphabet.clear();
                    for (int i = 0; i < visibleContacts.size(); i++) {
                        // A null name throws a NullPointerException and an empty name throws on
                        // substring; either is swallowed here, so that contact adds no letter.
                        try{
                            String currAlpha = visibleContacts.get(i).getName().substring(0, 1).toUpperCase();
                            if (!visibleAlphabet.contains(currAlpha)) {
                                visibleAlphabet.add(currAlpha);
                            }
                        }catch (Exception e){

                        }

                    }
                    // For example, visible names "Anna", "alex", "Ben" give ["A", "B"], and only
                    // those strip letters turn the highlight colour.
                    setAlphabetColor(visibleAlphabet);
                }
            }
        });

       swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContacts();
            }
        });

        // Reloads on "action_change_settings", re-reading the preference so the list switches
        // between the two database sources.
        changeSettingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getScreenData();
            }
        };

        refreshContactsView = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads only while the search box is empty, so an update broadcast does not
                // reload the list while the user is searching.
                if (etSearchContacts.getText().toString().length()==0) {
                    getScreenData();
                }
            }
        };

        // The first load runs at view creation; the receivers only listen between onResume and
        // onPause.
        getScreenData();
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void getScreenData() {
        if (ZiptApp.getSharedPreferences().getCustomBoolean("showOnlyZiptUsersSettingsKey")){
            getZiptUsers();
        } else {
            getUsers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so neither receiver gets broadcasts while
        // the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeSettingsReceiver, new IntentFilter("action_change_settings"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshContactsView, new IntentFilter("ContactsHaveBeenUpdated"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeSettingsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshContactsView);
    }


    /**
     * Rebuilds only when the adapter reports more than two items; otherwise the previous strip and
     * alphaCoords stay. One row is inflated per adapter section, and if the activity is gone
     * mid-loop the method returns with a partial strip and an empty alphaCoords.
     */
    private void setAlphabet(){
        if (mContactsAdapter.getItemCount()>2) {
            alphaLayout.removeAllViews();
            alphaCoords.clear();
            for (String c : mContactsAdapter.getSections()) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_text_view, null, false);
                TextView text = (TextView) layout.findViewById(R.id.alpha_letter);
                text.setText(c);
                alphaLayout.addView(layout);
            }

            int count = alphaLayout.getChildCount();

            for(int i = 0; i < count; i++) {
                // Each strip child must have a RelativeLayout root, as inflated from
                // layout_text_view, or this cast fails.
                RelativeLayout l = (RelativeLayout) alphaLayout.getChildAt(i);
                TextView child = (TextView) l.findViewById(R.id.alpha_letter);
                alphaCoords.add(child);
            }
            alphaLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down and move both look up the letter, so dragging along the strip keeps
                    // scrolling; returning true on down is what lets the view receive the
                    // following move events.
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            getPressedLetter(event.getRawY(), event.getRawX());
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            getPressedLetter(event.getRawY(), event.getRawX());
                            return true;
                        case MotionEvent.ACTION_UP:
                            return true;
                        default:

                    }
                    return false;
                }
            });
        }
    }

    /**
     * Compares raw screen coordinates with each letter's on-screen bounds, edges excluded: a
     * letter at y 400 with height 30 catches rawY 401 to 429. The first match scrolls the list; a
     * touch between letters does nothing.
     */
    private void getPressedLetter(float eventRawY, float eventRawX) {
        for (TextView v : alphaCoords){
            int location[] = new int[2];
            v.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            if (eventRawX > x && eventRawX < x + v.getWidth() && eventRawY > y && eventRawY < y + v.getHeight()) {
                int position = mContactsAdapter.getPositionForLetter(v.getText().toString());
                mRecyclerViewContacts.smoothScrollToPosition(position);
                break;
            }
        }
    }

    private void setAlphabetColor(List<String> visibleLetters){
        int count = alphaLayout.getChildCount();
        for(int i = 0; i < count; i++) {
            RelativeLayout l = (RelativeLayout) alphaLayout.getChildAt(i);
            TextView child = (TextView) l.findViewById(R.id.alpha_letter);
            // Ends true only when a match broke out of the inner loop; any strip letter without a
            // match is painted gray.
            boolean isFind=false;
            for (String visibleLetterString : visibleLetters) {
                isFind =false;
                if (child.getText().equals(visibleLetterString)) {
                    child.setTextColor(getResources().getColor(R.color.zipt));
                    isFind = true;
                    break;
                }
            }
            if (!isFind ){
                child.setTextColor(getResources().getColor(R.color.gray));
            }
        }
    }

    /**
     * The fetched list becomes allContacts and is handed to the adapter, then the strip is
     * rebuilt; dismissing the dialog and clearing isRefreshStarted here ends any refresh that led
     * to this load.
     */
    private void getUsers(){
        FlowDBHandle.getInstance().getFlowUsers(new FlowDBHandle.OnUsersDataFetched() {
            @Override
            public void onUsersDataFetched(List<Users> dfData) {
                allContacts = dfData;
                mContactsAdapter.setData(allContacts);
                setAlphabet();
                if (loadingDialog!=null && loadingDialog.isVisible()){
                    loadingDialog.dismiss();
                }
                isRefreshStarted = false;
            }
        });
    }

    /**
     * Same steps as getUsers, but the rows come from getZiptFlowUsers.
     */
    private void getZiptUsers(){
        FlowDBHandle.getInstance().getZiptFlowUsers(new FlowDBHandle.OnUsersDataFetched() {
            @Override
            public void onUsersDataFetched(List<Users> dfData) {
                allContacts = dfData;
                mContactsAdapter.setData(allContacts);
                setAlphabet();
                if (loadingDialog!=null && loadingDialog.isVisible()){
                    loadingDialog.dismiss();
                }
                isRefreshStarted = false;
            }
        });
    }

    private void refreshContacts(){
        // The swipe spinner is stopped at once; the loading dialog shows progress instead.
        swipeRefreshLayout.setRefreshing(false);
        if (!isRefreshStarted) {
            // A dialog that is still added is reused without being shown again; a detached or
            // missing one is replaced by a new instance and shown.
            if (loadingDialog != null && !loadingDialog.isAdded()) {
                loadingDialog = LoadingDialog.getInstance(null, getString(R.string.keyRefreshingcontacts),
                        getString(R.string.keyPleasewaitafewsecondstorefreshallyourdata), null);
                loadingDialog.show(getActivity().getSupportFragmentManager(), LoadingDialog.getShowTag());
            } else if (loadingDialog == null) {
                loadingDialog = LoadingDialog.getInstance(null, getString(R.string.keyRefreshingcontacts),
                        getString(R.string.keyPleasewaitafewsecondstorefreshallyourdata), null);
                loadingDialog.show(getActivity().getSupportFragmentManager(), LoadingDialog.getShowTag());
            }
            try {
                // Passes this fragment as the OnPhoneFlowSync listener, so the synced list arrives
                // in onPhoneFlowSync. isRefreshStarted is set only if this call returns without
                // throwing, so after an exception a later swipe can try again.
                PhoneDBHandle.getInstance(getActivity()).syncPhoneContacts(((BaseActivity) getActivity()).getSpiceOfflineManager(), this, getActivity());
                isRefreshStarted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onPhoneFlowSync(List<Users> localUsersList) {
        // A null list clears the refresh flag and dismisses the dialog; the steps below still run
        // afterwards.
        if (localUsersList == null){
            isRefreshStarted = false;
            if (loadingDialog != null && loadingDialog.isVisible()){
                loadingDialog.dismiss();
            }
        }
        // Queued profile photos are processed before the contact list is posted to the web.
        ProfilePhotoHandle.processQueue(((BaseActivity) getActivity()).getSpiceOfflineManager(),getActivity());
        final UsersApi.ContactsSyncWeb webSync = new UsersApi.ContactsSyncWeb(localUsersList);
        ((BaseActivity)getActivity()).getSpiceManager().execute(webSync, new CustomSpiceListener<Boolean>(getActivity(), false) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (loadingDialog != null && loadingDialog.isVisible()){
                    loadingDialog.dismiss();
                }
                final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null, null, getString(R.string.e_d_while_web_sync));
                dialog.setButtonLeftText(getString(R.string.dismiss));
                dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                    @Override
                    public void onLeftBtnClick() {
                        dialog.dismiss();

                    }
                });
                dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                    @Override
                    public void onRightBtnClick() {
                        // By the time this is clicked, isRefreshStarted was already cleared when
                        // the error was shown, so refreshContacts passes its guard and starts a
                        // new sync.
                        refreshContacts();
                        dialog.dismiss();
                    }
                });
                dialog.show(getFragmentManager(), ErrorDialog.TAG);
                isRefreshStarted = false;
            }

            @Override
            public void onRequestSuccess(Boolean aBoolean) {
                // On success the list is reloaded with the same preference choice as
                // getScreenData, and that load's callback dismisses the dialog and clears the
                // flag.
                super.onRequestSuccess(aBoolean);
                if (ZiptApp.getSharedPreferences().getCustomBoolean("showOnlyZiptUsersSettingsKey")){
                    getZiptUsers();
                } else {
                    getUsers();
                }

            }
        });


    }
}
