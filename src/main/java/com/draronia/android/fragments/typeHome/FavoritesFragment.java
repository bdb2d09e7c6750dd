/*
 * Shows the user's favorites in a three-column grid and, in add mode, a full contacts list with
 * sticky section headers and a touchable letter index down the side. Clicks on header views switch
 * between normal, edit and add modes by changing which title bars and lists are visible. Finishing
 * either mode reloads data through FlowDBHandle callbacks and sends a "ContactsHaveBeenUpdated"
 * local broadcast. Scrolling the contacts list highlights the index letters of the rows in view,
 * and touching the index scrolls to that letter. Two receivers refresh favorites or contacts, but
 * only between onResume and onPause.
 */
package com.draronia.android.fragments.typeHome;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.draronia.android.R;
import com.draronia.android.adapters.ContactsAdapter;
import com.draronia.android.adapters.FavoritesAdapter;
import com.draronia.android.database.dao.FlowDBHandle;
import com.draronia.android.database.models.Users;
import com.draronia.android.utils.CustomAnimationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so the edit icon and both done labels share one onClick, which
 * dispatches by view id.
 */
public class FavoritesFragment extends Fragment implements View.OnClickListener{

    private FavoritesAdapter mFavoritesAdapter;
    private RecyclerView mRecyclerViewFavorites;

    private ContactsAdapter mContactsAdapter;
    private RecyclerView mRecyclerViewContacts;

    /**
     * Title bars for the normal, edit and add states; the mode methods switch between them only
     * through visibility and the fade helpers.
     */
    private RelativeLayout rlMyFavorites, rlEditFavorites, rlAddFavorites;

    LinearLayout alphaLayout;
    /**
     * Index TextViews in child order, rebuilt by setAlphabet and scanned by getPressedLetter for
     * hit tests.
     */
    List<TextView> alphaCoords = new ArrayList<>();
    /**
     * Replaced whole on each getUsers callback and handed to mContactsAdapter, so scroll positions
     * from the list index straight into it.
     */
    List<Users> allContacts = new ArrayList<>();

    /**
     * Last list delivered by getFavorites; written here but not read in this class.
     */
    List<Users> favoritedUsers = new ArrayList<>();

    /**
     * Scratch state for the scroll listener, rebuilt on every scroll that has more than one fully
     * visible row.
     */
    List<Users> visibleContacts = new ArrayList<>();
    List<String> visibleAlphabet = new ArrayList<>();

    public static FavoritesFragment newInstance(){
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        mRecyclerViewFavorites = (RecyclerView) rootView.findViewById(R.id.recycler_view_favorites);
        rlMyFavorites = (RelativeLayout) rootView.findViewById(R.id.rl_my_favorites_title);
        rlEditFavorites = (RelativeLayout) rootView.findViewById(R.id.rl_edit_favorites_title);
        rlAddFavorites = (RelativeLayout) rootView.findViewById(R.id.rl_add_favorites_title);
        ImageView imgEditFavorites = (ImageView) rootView.findViewById(R.id.img_edit_favs);
        TextView txtEditDone = (TextView) rootView.findViewById(R.id.txt_edit_done);
        TextView txtAddDone = (TextView) rootView.findViewById(R.id.txt_add_done);

        mRecyclerViewContacts = (RecyclerView) rootView.findViewById(R.id.recycler_view_contacts);
        alphaLayout = (LinearLayout) rootView.findViewById(R.id.alphabet_layout_favorites);

        imgEditFavorites.setOnClickListener(this);
        txtEditDone.setOnClickListener(this);
        txtAddDone.setOnClickListener(this);

        // The favorites adapter reports taps on its add entry through onAddFavoriteClick, which
        // enters add mode.
        mFavoritesAdapter = new FavoritesAdapter(getContext(),getActivity());
        mRecyclerViewFavorites.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mRecyclerViewFavorites.setAdapter(mFavoritesAdapter);

        mFavoritesAdapter.setFavoriteClickListener(new FavoritesAdapter.onFavoriteClickListener() {
            @Override
            public void onAddFavoriteClick() {
                turnOnAddFavorite();
            }
        });

        // getFavorites touches only mFavoritesAdapter, which is already assigned at this point.
        getFavorites();

        mRecyclerViewContacts = (RecyclerView) rootView.findViewById(R.id.recycler_view_contacts);

        // The sticky header decoration is built from the same adapter, so its headers follow that
        // adapter's data.
        mContactsAdapter = new ContactsAdapter(getContext(), getActivity(), getChildFragmentManager());
        mContactsAdapter.setAdapterType(1);
        mRecyclerViewContacts.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerViewContacts.setAdapter(mContactsAdapter);

        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mContactsAdapter);
        mRecyclerViewContacts.addItemDecoration(headersDecor);
        // Must run after mContactsAdapter is assigned, because its callback calls setData and
        // setAlphabet on it.
        getUsers();

        mRecyclerViewContacts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only completely visible rows count, so a row cut off at either edge doesn't
                // light its letter.
                int first = ((LinearLayoutManager)mRecyclerViewContacts.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int last = ((LinearLayoutManager)mRecyclerViewContacts.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                // With an empty list both positions are -1, and with a single fully visible row
                // first equals last; in both cases the letter colors stay as they were.
                if(last > first) {
                    // subList's end index is exclusive, so last + 1 keeps the last fully visible row.
                    // For example, first = 3 and last = 9 covers rows 3 to 9. The result is a view
                    // backed by allContacts, not a copy.
                    visibleContacts = allContacts.subList(first, last + 1);
                    visibleAlphabet.clear();
                    for (int i = 0; i < visibleContacts.size(); i++) {
                        // Needs a non-empty name, since substring(0, 1) on an empty string throws.
                        // The contains check keeps first-seen order: Anna, Adam, Ben gives [A, B].
                        String s = visibleContacts.get(i).getName().substring(0, 1).toUpperCase();
                        if(!visibleAlphabet.contains(s))
                            visibleAlphabet.add(s);
                    }
                    setAlphabetColor(visibleAlphabet);
                }
            }
        });

        // Created here but registered only in onResume, so it exists before the first
        // registration.
        changeFavoritesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getFavorites();
            }
        };
        return rootView;
    }

    private BroadcastReceiver changeFavoritesReceiver;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_edit_favs:
                turnOnEditFavorite();
                break;
            case R.id.txt_edit_done:
                doneEditing();
                break;
            case R.id.txt_add_done:
                doneAdding();
                break;
        }
    }

    /**
     * Edit mode keeps the favorites grid on screen, swaps the title bars and puts the favorites
     * adapter in type 1; doneEditing sets type 0 again.
     */
    private void turnOnEditFavorite() {
        CustomAnimationUtils.fadeOut(rlMyFavorites, 500, null);
        CustomAnimationUtils.fadeIn(rlEditFavorites, 500, null);
        // Needed because doneEditing leaves this bar GONE, and a GONE view stays hidden whatever
        // its alpha.
        rlEditFavorites.setVisibility(View.VISIBLE);
        mFavoritesAdapter.setAdapterType(1);
    }

    /**
     * Add mode hides the favorites title and grid and shows the contacts list, letter index and
     * add title; it leaves the adapter type alone.
     */
    private void turnOnAddFavorite() {
        CustomAnimationUtils.fadeOut(rlMyFavorites, 500, null);
        CustomAnimationUtils.fadeOut(mRecyclerViewFavorites, 500, null);
        CustomAnimationUtils.fadeIn(rlAddFavorites, 500, null);
        CustomAnimationUtils.fadeIn(mRecyclerViewContacts, 500, null);
        CustomAnimationUtils.fadeIn(alphaLayout, 500, null);
        mRecyclerViewContacts.setVisibility(View.VISIBLE);
        alphaLayout.setVisibility(View.VISIBLE);
        rlAddFavorites.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads both lists and swaps the title bars back. While the fragment is resumed, the
     * broadcast reaches refreshContactsView here, so getUsers runs a second time.
     */
    private void doneEditing() {
        getFavorites();
        getUsers();
        // GONE is set only in the end listener, so the bar leaves the layout once its fade has
        // finished.
        CustomAnimationUtils.fadeOut(rlEditFavorites, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlEditFavorites.setVisibility(View.GONE);
            }
        });
        CustomAnimationUtils.fadeIn(rlMyFavorites, 500 , null);
        mFavoritesAdapter.setAdapterType(0);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ContactsHaveBeenUpdated"));    }

    /**
     * Reloads only favorites; the contacts list is refreshed through the broadcast below, if
     * refreshContactsView is registered.
     */
    private void doneAdding() {
        getFavorites();

        CustomAnimationUtils.fadeOut(rlAddFavorites, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlAddFavorites.setVisibility(View.GONE);
            }
        });
        CustomAnimationUtils.fadeOut(mRecyclerViewContacts, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRecyclerViewContacts.setVisibility(View.GONE);
            }
        });
        CustomAnimationUtils.fadeOut(alphaLayout, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                alphaLayout.setVisibility(View.GONE);
            }
        });
        CustomAnimationUtils.fadeIn(rlMyFavorites, 500, null);
        CustomAnimationUtils.fadeIn(mRecyclerViewFavorites, 500, null);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ContactsHaveBeenUpdated"));
    }

    private void setAlphabet() {
        // With two items or fewer nothing is rebuilt, so any earlier letters and touch listener
        // stay in place.
        if(mContactsAdapter.getItemCount() > 2) {
            // Clearing both lists first keeps a rebuild from adding a second copy of every letter.
            alphaLayout.removeAllViews();
            alphaCoords.clear();
            for (String c : mContactsAdapter.getSections()) {
                // Each section string from the adapter becomes one inflated row, added in the
                // order getSections returns them.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_text_view, null, false);
                TextView text = (TextView) view.findViewById(R.id.alpha_letter);
                text.setText(c);
                // Add the view into the layout
                alphaLayout.addView(view);
            }

            int childCount = alphaLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // The cast requires layout_text_view to have a RelativeLayout root.
                RelativeLayout childLayout = (RelativeLayout) alphaLayout.getChildAt(i);
                TextView child = (TextView) childLayout.findViewById(R.id.alpha_letter);
                alphaCoords.add(child);
            }

            // Replaced on each rebuild. Returning true for DOWN consumes the gesture, so the MOVE
            // events that follow keep arriving and dragging along the index keeps scrolling.
            alphaLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // Do nothing
                            return true;
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // Raw coordinates are relative to the screen, matching
                            // getLocationOnScreen in getPressedLetter.
                            float y = event.getRawY();
                            float x = event.getRawX();
                            getPressedLetter(y, x);
                            return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Scans the letters in order and stops at the first whose screen bounds hold the point. The
     * comparisons are strict: a letter at y 400 with height 30 matches only 400 < y < 430, so a
     * touch exactly on an edge scrolls nowhere.
     */
    private void getPressedLetter(float y, float x) {
        for (TextView view : alphaCoords) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int viewX = location[0]; //x position
            int viewY = location[1]; //y position
                    /*get the hit box of each View item*/
            if (x > viewX && x < (viewX + view.getWidth()) && y > viewY && y < (viewY + view.getHeight())) {
                int position = mContactsAdapter.getPositionForLetter(view.getText().toString());
                mRecyclerViewContacts.smoothScrollToPosition(position);
                // Break here so other sibling views don't get checked.
                break;
            }
        }
    }

    /**
     * Letters found in visibleItems get the zipt color and all others gray: with visible [B, C]
     * and index A to D, B and C are colored and A and D gray.
     */
    private void setAlphabetColor(List<String> visibleItems) {
        int childCount = alphaLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RelativeLayout childLayout = (RelativeLayout) alphaLayout.getChildAt(i);
            TextView child = (TextView) childLayout.findViewById(R.id.alpha_letter);
            boolean isFind = false;
            for (String c:visibleItems) {
                isFind = false;
                if(child.getText().equals(c)){
                    child.setTextColor(getResources().getColor(R.color.zipt));
                    isFind = true;
                    break;
                }
            }
            if(!isFind){
                child.setTextColor(getResources().getColor(R.color.gray));
            }
        }
    }

    /**
     * Results come back through a callback that stores the list and passes it to the adapter with
     * the flag true. Unlike getUsers, it does not check the activity.
     */
    private void getFavorites(){
        FlowDBHandle.getInstance().getFavoredUsers(new FlowDBHandle.OnFavoredUsersFetched() {
            @Override
            public void onFavoredUsersFetched(List<Users> favoredUsers) {
                favoritedUsers = favoredUsers;
                mFavoritesAdapter.setData(favoredUsers,true);
            }
        });
    }

    private void getUsers(){
        FlowDBHandle.getInstance().getFlowUsers(new FlowDBHandle.OnUsersDataFetched() {
            @Override
            public void onUsersDataFetched(List<Users> dfData) {
                // Skips the update when the fragment has no activity or the activity is finishing.
                if(getActivity() == null || getActivity().isFinishing())
                    return;// Dont continue if user has already left.
                allContacts = dfData;
                mContactsAdapter.setData(allContacts);
                // Runs after setData, so getItemCount and getSections already reflect the new
                // list.
                setAlphabet();
            }
        });
    }

    /**
     * Calls getUsers whenever "ContactsHaveBeenUpdated" arrives while registered, including the
     * broadcasts this fragment sends itself.
     */
    private BroadcastReceiver refreshContactsView = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getUsers();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered only while resumed, so broadcasts sent while the fragment is
        // paused are never handled here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeFavoritesReceiver, new IntentFilter("ActionChangeFavorites"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshContactsView, new IntentFilter("ContactsHaveBeenUpdated"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so each receiver is registered at most once at
        // a time.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeFavoritesReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshContactsView);
    }
}
