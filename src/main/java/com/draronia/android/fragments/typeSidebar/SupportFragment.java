/*
 * Builds the support menu with four rows: an external help page opened in the browser, a live
 * chat, a help-center category list and the about screen. While the view is created, it sets an
 * anonymous Zendesk identity and chat visitor details taken from the current user, so both are in
 * place before any row is tapped. The keyboard is hidden when the view is built and again on each
 * resume. The screen is reported to analytics on attach.
 */
package com.draronia.android.fragments.typeSidebar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;
import com.draronia.android.AboutActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.extendables.BaseFragment;
import com.draronia.android.utils.Tools;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

public class SupportFragment extends BaseFragment {

    public static SupportFragment newInstance() {
        SupportFragment supportFragment = new SupportFragment();
        return supportFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);

        RelativeLayout support = (RelativeLayout) rootView.findViewById(R.id.support);
        RelativeLayout conversation = (RelativeLayout) rootView.findViewById(R.id.conversation);
        RelativeLayout helpAndFaq = (RelativeLayout) rootView.findViewById(R.id.helpAndFaq);
        RelativeLayout about = (RelativeLayout) rootView.findViewById(R.id.about);

        // Anonymous identity with no user details; it is set on every view creation, before the
        // help center can be opened.
        Identity identity = new AnonymousIdentity.Builder()
                .build();

        ZendeskConfig.INSTANCE.setIdentity(identity);

        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpdesk.example"));
                startActivity(browserIntent);
            }
        });

        // Visitor details are read from GlobalMe when the view is built, so later profile changes
        // reach the chat only after the view is recreated.
        VisitorInfo visitorData = new VisitorInfo.Builder()
                .name(GlobalMe.getMe().getName())
                .email(GlobalMe.getMe().getEmail())
                .phoneNumber(GlobalMe.getMe().getMyPhoneNumber())
                .build();
        ZopimChat.setVisitorInfo(visitorData);

        conversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the contact event before the chat screen opens.
                ZiptApp.tracker().send(new HitBuilders.EventBuilder("Support", "Contacted Support").build());

                // Each of the three fields is required and editable, so the user must supply or
                // confirm a name, an email and a phone number before the chat starts.
                PreChatForm preChatForm = new PreChatForm.Builder()
                        .name(PreChatForm.Field.REQUIRED_EDITABLE)
                        .email(PreChatForm.Field.REQUIRED_EDITABLE)
                        .phoneNumber(PreChatForm.Field.REQUIRED_EDITABLE)
                        .build();

                ZopimChat.SessionConfig config = new ZopimChat.SessionConfig().preChatForm(preChatForm);
                ZopimChatActivity.startActivity(getContext(), config);

            }
        });

        helpAndFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help center on its list of categories.
                new SupportActivity.Builder()
                        .listCategories()
                        .show(getContext());
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });

        // Also done in onResume, so the keyboard is dismissed both when the view is first built
        // and when the user returns from the chat, browser or other screens.
        Tools.hideKeyboard(getActivity());
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Tools.trackScreen("Support");
    }

    @Override
    public void onResume() {
        super.onResume();

        Tools.hideKeyboard(getActivity());
    }

}
