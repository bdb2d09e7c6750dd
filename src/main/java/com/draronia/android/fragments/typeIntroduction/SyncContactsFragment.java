/*
 * Shows the contact-sync step of sign-up: a greeting with the user's name, a horizontal list of
 * phone-book users from the host SignUp3Activity, and either a spinning loader or a Continue
 * button. When the view is built, it reads the current users and the saving-done flag from the
 * activity, so a fragment created after saving finishes shows Continue at once.
 * setPhoneBookZiptUsers and setSyncDone update the same views later and can be called before the
 * view exists. Continue opens HomeActivity and finishes the sign-up activity.
 */
package com.draronia.android.fragments.typeIntroduction;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.SignUp3Activity;
import com.draronia.android.adapters.PhoneBookZiptContactsAdapter;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Users;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class SyncContactsFragment extends Fragment {

    public static SyncContactsFragment newInstance() {
        return new SyncContactsFragment();
    }

    PhoneBookZiptContactsAdapter phoneBookZiptContactsAdapter;

    private LinearLayout llSyncContacts;
    private ImageView imgLoading;
    private RelativeLayout rlBtnContinue;
    private TextView txtMyName;

    RecyclerView recyclerViewZiptContacts;

    private List<Users> phoneBookZiptUsers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sync_contacts, container, false);

        llSyncContacts = (LinearLayout) rootView.findViewById(R.id.ll_syncing_contacts);
        rlBtnContinue = (RelativeLayout) rootView.findViewById(R.id.rl_btn_continue);
        imgLoading = (ImageView) rootView.findViewById(R.id.img_loading);
        txtMyName = (TextView) rootView.findViewById(R.id.txt_my_name);

        txtMyName.setText("Hello " + GlobalMe.getMe().getName());

        recyclerViewZiptContacts = (RecyclerView) rootView.findViewById(R.id.recycler_view_zipt_contacts);

        phoneBookZiptContactsAdapter = new PhoneBookZiptContactsAdapter(getContext(), getActivity(), getFragmentManager());

        recyclerViewZiptContacts.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerViewZiptContacts.setAdapter(phoneBookZiptContactsAdapter);

        // The host must be SignUp3Activity for the cast to succeed. The adapter already exists at
        // this point, so the setter passes the list to it straight away.
        setPhoneBookZiptUsers((((SignUp3Activity) getActivity()).getPhoneBookZiptContacts()));

        // If saving is already done, Continue shows; otherwise the loader spins until setSyncDone
        // swaps the views.
        if (((SignUp3Activity) getActivity()).isSavingPhonebookZiptContactsDone()) {
            rlBtnContinue.setVisibility(View.VISIBLE);
            llSyncContacts.setVisibility(View.GONE);
        } else {
            rlBtnContinue.setVisibility(View.GONE);
            llSyncContacts.setVisibility(View.VISIBLE);
            Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_infinite);
            imgLoading.startAnimation(rotate);
        }

        rlBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing the sign-up activity after starting HomeActivity keeps the back button
                // from returning to sign-up.
                startActivity(new Intent(getActivity(), HomeActivity.class));
                getActivity().finish();
            }
        });

        Tools.initMixPanel(getContext(), true);

        return rootView;
    }

    public void setPhoneBookZiptUsers(List<Users> phoneBookZiptUsers) {
        // Before onCreateView the adapter is null and the list is only stored; onCreateView then
        // reads the users from the activity again rather than from this field.
        this.phoneBookZiptUsers = phoneBookZiptUsers;
        if (phoneBookZiptContactsAdapter != null)
            phoneBookZiptContactsAdapter.setData(phoneBookZiptUsers);
    }

    public void setSyncDone() {
        // rlBtnContinue stays null until onCreateView runs, so this check decides whether the
        // views can be switched now.
        if (rlBtnContinue != null) {
            rlBtnContinue.setVisibility(View.VISIBLE);
            llSyncContacts.setVisibility(View.GONE);
        } else {
            // views may not be created yet, retry shortly
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rlBtnContinue == null || llSyncContacts == null) return;
                    rlBtnContinue.setVisibility(View.VISIBLE);
                    llSyncContacts.setVisibility(View.GONE);
                }
            }, 200);

        }
    }
}
