/*
 * Drives a new-message screen where the user picks recipients, types a message and sends it.
 * Recipients are added as tokens in the recipient field, either by typing into it or by tapping
 * rows in a contacts list. Contacts come from the local database and are filtered by a
 * shared-preference flag, and they are reloaded whenever one of two local broadcasts arrives; both
 * receivers are registered in onResume and unregistered in onPause. The token callbacks switch
 * between a single-message layout and a group layout and show or hide the list, its blur overlay
 * and the add-contact button. On send, recipients who are Zipt users get a server conversation,
 * and everyone else gets a local chat and an SMS.
 */
package com.draronia.android.fragments.typeHome;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.tokenautocomplete.TokenCompleteTextView;
import com.draronia.android.ChatActivity;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.ContactsAdapter;
import com.draronia.android.database.dao.FlowDBHandle;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.database.spice.MessageSpice;
import com.draronia.android.dialogs.LoadingDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.extendables.BaseFragment;
import com.draronia.android.models.chat.AvatarModel;
import com.draronia.android.models.chat.MessageHelper;
import com.draronia.android.models.chat.value.ChatHelper;
import com.draronia.android.networking.api.SMSApi;
import com.draronia.android.networking.api.chat.ConversationApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.BlurringView;
import com.draronia.android.views.ContactsCompletionView;
import com.draronia.android.views.fonts.EditTextHelveticaRegular;

import io.branch.referral.BranchShortLinkBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for three sources: row taps from ContactsAdapter, token additions and
 * removals from the recipient field, and clicks on the buttons wired in onCreateView.
 */
public class NewMessageFragment extends BaseFragment implements ContactsAdapter.onContactClickListener,
        TokenCompleteTextView.TokenListener, View.OnClickListener {

    private RecyclerView mRecyclerViewContacts;

    /**
     * Overlay that blurs the contacts list; it must be invalidated whenever the list moves or
     * reappears, or it shows stale content.
     */
    private BlurringView blBluringView;
    private ContactsCompletionView ccvMessageRecipient;
    private RelativeLayout rlNewMessage;
    private LinearLayout llNewGroup;
    private ImageButton btnEditGroupName;
    private TextView txtEditDone;
    private EditTextHelveticaRegular etGroupName;
    private ImageButton btnSendMessage;
    private EditText etMessageText;

    private ContactsAdapter mContactsAdapter;
    private boolean isSearchDeleted = false;
    /**
     * Most recently fetched contact list. Each fetch callback replaces this reference rather than
     * merging into it, and the list is restored into the adapter whenever the recipient text
     * becomes empty.
     */
    List<Users> allContacts = new ArrayList<>();
    private ImageButton btnAddContacts;
    /**
     * Set true on the first token addition and never reset in this class, so the message field
     * gets focus and the keyboard only once per fragment instance.
     */
    private boolean isKeyboardUp = false;
    /**
     * Query from the latest keystroke, stored in a field so the asynchronous filter callback reads
     * the current value rather than the one it was started with.
     */
    private String search;
    /**
     * True while the single-message layout is shown. It flips only when the recipient count
     * crosses one, so the fade animations run on transitions and not on every token change.
     */
    private boolean creatingSingleMessage = true;
    /**
     * Captured when Send is pressed and read later by asynchronous request callbacks, which pass
     * it to ChatActivity.
     */
    private String messageText;
    private String chatName;
    /**
     * Created in onCreateView but only registered in onResume, so onCreateView must run before the
     * first resume.
     */
    private BroadcastReceiver changeSettingsReceiver;

    public static NewMessageFragment newInstance() {
        return new NewMessageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_new_message, container, false);

        mRecyclerViewContacts = (RecyclerView) rootView.findViewById(R.id.recycler_view_contacts);
        blBluringView = (BlurringView) rootView.findViewById(R.id.blurring_view);
        ccvMessageRecipient = (ContactsCompletionView) rootView.findViewById(R.id.ccv_message_recipients);
        rlNewMessage = (RelativeLayout) rootView.findViewById(R.id.rl_new_message);
        llNewGroup = (LinearLayout) rootView.findViewById(R.id.ll_new_group);
        btnEditGroupName = (ImageButton) rootView.findViewById(R.id.btn_edit_group_name);
        txtEditDone = (TextView) rootView.findViewById(R.id.txt_edit_done);
        etGroupName = (EditTextHelveticaRegular) rootView.findViewById(R.id.et_group_name);
        btnSendMessage = (ImageButton) rootView.findViewById(R.id.btn_send_message);
        etMessageText = (EditText) rootView.findViewById(R.id.et_message_text);
        btnAddContacts = (ImageButton) rootView.findViewById(R.id.btn_add_contact);

        // The blur source is the contacts list itself, so the overlay blurs whatever rows sit
        // beneath it.
        blBluringView.setBlurredView(mRecyclerViewContacts);

        mContactsAdapter = new ContactsAdapter(getContext(), getActivity(), getChildFragmentManager());
        mContactsAdapter.setAdapterType(2);
        // Row taps come back through onContactClick, which toggles the tapped user as a recipient
        // token.
        mContactsAdapter.setContactClickListener(this);
        mContactsAdapter.setLastItemPadding();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerViewContacts.setLayoutManager(linearLayoutManager);
        mRecyclerViewContacts.setAdapter(mContactsAdapter);
        // Redraws the blur on every scroll step and state change so the overlay keeps up with the
        // list as it moves.
        mRecyclerViewContacts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                blBluringView.invalidate();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                blBluringView.invalidate();
            }
        });

        // Returning false leaves the touch unconsumed, so the list still scrolls and rows still
        // receive clicks after the keyboard is hidden.
        mRecyclerViewContacts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Tools.hideKeyboard(NewMessageFragment.this.getContext());
                return false;
            }
        });

        // Initial load. The same preference check appears in both broadcast receivers, so all
        // three paths load the same contact source.
        if (ZiptApp.getSharedPreferences().getCustomBoolean("showOnlyZiptUsersSettingsKey")) {
            getZiptUsers();
        } else {
            getUsers();
        }


        // With an empty suggestion array the recipient field never offers its own dropdown
        // matches, so the contacts list below does all the filtering.
        Users[] users = new Users[0];
        ArrayAdapter<Users> adapter = new ArrayAdapter<Users>(getContext(),
                android.R.layout.simple_list_item_1, users);
        ccvMessageRecipient.setAdapter(adapter);
        // Duplicate tokens are rejected, tapping a token deletes it, the field never collapses,
        // and its height is capped at 300.
        ccvMessageRecipient.allowDuplicates(false);
        ccvMessageRecipient.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        ccvMessageRecipient.setTokenListener(this);
        ccvMessageRecipient.allowCollapse(false);
        ccvMessageRecipient.setMaxHeight(300);
        ccvMessageRecipient.setTextColor(getResources().getColor(R.color.light_black));
        ccvMessageRecipient.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Cleared text shows the full list again without running the filter.
                if (TextUtils.isEmpty(s)) {
                    mContactsAdapter.setData(allContacts);
                } else {
                    // Strip the hint text and token separators so only the typed query is filtered
                    search = s.toString().
                            replace(getResources().getString(R.string.keyPeople), "");
                    // Spaces and commas are removed as well, so a typed "jo hn" filters on "john".
                    search = search.replace(" ", "");
                    search = search.replace(",", "");
                    // Filtering runs asynchronously, and the listener runs only after the filtered
                    // results have been published to the adapter.
                    mContactsAdapter.getFilter().filter(search, new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            // If nothing is left after stripping, because only separators or the
                            // hint remain, the list is hidden and the add-contact button takes its
                            // place.
                            if (!TextUtils.isEmpty(search)) {
                                mRecyclerViewContacts.setVisibility(View.VISIBLE);
                                btnAddContacts.setVisibility(View.GONE);
                                blBluringView.setVisibility(View.VISIBLE);
                                blBluringView.invalidate();
                            } else {
                                mRecyclerViewContacts.setVisibility(View.GONE);
                                btnAddContacts.setVisibility(View.VISIBLE);
                                blBluringView.setVisibility(View.GONE);
                            }

                        }

                    });
                }

            }
        });

        etMessageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send appears only when there is text and at least one recipient. onTokenAdded
                // and onTokenRemoved cover the recipient side of this rule, because this watcher
                // fires only on message edits.
                if (!TextUtils.isEmpty(s) && ccvMessageRecipient.getObjects().size() > 0) {
                    btnSendMessage.setVisibility(View.VISIBLE);
                } else {
                    btnSendMessage.setVisibility(View.GONE);
                }
            }
        });


        // All four buttons are handled by onClick, which dispatches on the view id.
        btnEditGroupName.setOnClickListener(this);
        txtEditDone.setOnClickListener(this);
        btnSendMessage.setOnClickListener(this);
        btnAddContacts.setOnClickListener(this);

        // Reloads contacts under the current preference when a settings change is broadcast, so
        // toggling the flag takes effect without leaving the screen.
        changeSettingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ZiptApp.getSharedPreferences().getCustomBoolean("showOnlyZiptUsersSettingsKey")) {
                    getZiptUsers();
                } else {
                    getUsers();
                }
            }
        };


        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        mRecyclerViewContacts.invalidate();
        // Unregistering here mirrors the registration in onResume, so neither receiver fires while
        // the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeSettingsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshContactsView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts with no recipients, so a selection made before leaving the screen is
        // discarded.
        ccvMessageRecipient.clear();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeSettingsReceiver,
                new IntentFilter("action_change_settings"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshContactsView,
                new IntentFilter("ContactsHaveBeenUpdated"));
    }

    /**
     * Toggles membership. The add or remove then reaches onTokenAdded or onTokenRemoved through
     * the token listener, which updates the layout.
     */
    @Override
    public void onContactClick(Users user) {

        List<Users> contactList = ccvMessageRecipient.getObjects();
        if (contactList.contains(user)) {
            ccvMessageRecipient.removeObject(user);
        } else {
            ccvMessageRecipient.addObject(user);
        }

    }

    @Override
    public void onTokenAdded(Object o) {
        // A token whose user has no name is dropped at once, and the recipient list is read only
        // after that removal.
        if (TextUtils.isEmpty(((Users) o).getName())) {
            ccvMessageRecipient.removeObject((Users) o);
        }

        List<Users> contactList = ccvMessageRecipient.getObjects();


        // Moves focus to the message field so the user can type right after picking a first
        // recipient.
        if (!isKeyboardUp) {
            isKeyboardUp = true;
            etMessageText.requestFocus();
            Tools.showKeyboard(etMessageText, getContext());
        }
        // Picking a recipient closes the list and brings back the add-contact button.
        mRecyclerViewContacts.setVisibility(View.GONE);
        btnAddContacts.setVisibility(View.VISIBLE);
        blBluringView.setVisibility(View.GONE);

        // With more than one recipient the group layout is used. For example, adding a third
        // recipient leaves creatingSingleMessage already false, so no animation runs again.
        if (contactList.size() > 1) {
            if (creatingSingleMessage) {
                showNewGroup();
                creatingSingleMessage = false;
            }
        } else {
            // Shows Send if text was typed before the recipient was picked, since the message
            // watcher would not fire for that case.
            if (!TextUtils.isEmpty(etMessageText.getText().toString())) {
                btnSendMessage.setVisibility(View.VISIBLE);
            }
            if (!creatingSingleMessage) {
                showNewMessage();
                creatingSingleMessage = true;
            }

        }

        // Clears any partly typed query left in the field after the token was created.
        ccvMessageRecipient.clearComposingText();

    }

    /**
     * Clears the selection mark so the adapter's row for this user no longer shows as selected
     * after the refresh.
     */
    @Override
    public void onTokenRemoved(Object o) {
        ((Users) o).setSelected(false);

        mContactsAdapter.notifyDataSetChanged();

        List<Users> contactList = ccvMessageRecipient.getObjects();
        if (contactList.size() > 1) {
            if (creatingSingleMessage) {
                showNewGroup();
                creatingSingleMessage = false;
            }
        } else {
            // Dropping from two recipients to one returns to the single-message layout and closes
            // the list.
            if (!creatingSingleMessage) {
                showNewMessage();
                creatingSingleMessage = true;
                btnAddContacts.setVisibility(View.VISIBLE);
                mRecyclerViewContacts.setVisibility(View.GONE);
                blBluringView.setVisibility(View.GONE);
            }
        }
        // This check comes after the branch above, so with no recipients left its visibility
        // settings win. Send is hidden and the list is reopened for a new choice.
        if (contactList.size() == 0) {
            btnSendMessage.setVisibility(View.GONE);
            btnAddContacts.setVisibility(View.GONE);
            mRecyclerViewContacts.setVisibility(View.VISIBLE);
            blBluringView.setVisibility(View.VISIBLE);
            blBluringView.invalidate();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_contact:
                mRecyclerViewContacts.setVisibility(View.VISIBLE);
                btnAddContacts.setVisibility(View.GONE);
                blBluringView.setVisibility(View.VISIBLE);
                break;
            // Finishing the name edit locks the group-name field again and brings back the
            // add-contact button.
            case R.id.txt_edit_done:
                txtEditDone.setVisibility(View.INVISIBLE);
                etGroupName.setEnabled(false);
                btnAddContacts.setVisibility(View.VISIBLE);
                break;
            // The group-name field stays disabled until this button enables it, focuses it and
            // raises the keyboard.
            case R.id.btn_edit_group_name:
                etGroupName.setEnabled(true);
                etGroupName.setFocusable(true);
                etGroupName.requestFocus();
                Tools.showKeyboard(etGroupName, getContext());
                txtEditDone.setVisibility(View.VISIBLE);
                btnAddContacts.setVisibility(View.GONE);
                break;
            case R.id.btn_send_message:
                createChat();
                break;
        }
    }

    /**
     * Loads the contact set used when the preference flag is on. The result both replaces
     * allContacts and resets the adapter, dropping any active filter.
     */
    private void getZiptUsers() {
        FlowDBHandle.getInstance().getZiptFlowUsers(new FlowDBHandle.OnUsersDataFetched() {

            @Override
            public void onUsersDataFetched(List<Users> dfData) {
                allContacts = dfData;
                mContactsAdapter.setData(allContacts);
            }
        });
    }

    private void getUsers() {
        FlowDBHandle.getInstance().getFlowUsers(new FlowDBHandle.OnUsersDataFetched() {

            @Override
            public void onUsersDataFetched(List<Users> dfData) {
                allContacts = dfData;
                mContactsAdapter.setData(allContacts);
            }
        });
    }

    /**
     * Visibility is set explicitly because showNewMessage leaves the group layout GONE once its
     * fade ends.
     */
    private void showNewGroup() {
        CustomAnimationUtils.fadeOut(rlNewMessage, 1000, null);
        CustomAnimationUtils.fadeIn(llNewGroup, 1000, null);
        llNewGroup.setVisibility(View.VISIBLE);
    }

    /**
     * The group layout becomes GONE only when its fade-out ends, so the fade stays visible and the
     * hidden layout then takes no space.
     */
    private void showNewMessage() {
        CustomAnimationUtils.fadeIn(rlNewMessage, 1000, null);
        CustomAnimationUtils.fadeOut(llNewGroup, 1000, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                llNewGroup.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Splits recipients by isZipt and sends each group down its own path. An empty group name
     * falls back to a default string resource.
     */
    private void createChat() {
        Tools.hideKeyboard(getContext());

        boolean foundNonZiptUser = false;
        chatName = etGroupName.getText().toString();
        if (TextUtils.isEmpty(chatName)) {
            chatName = getResources().getString(R.string.keyNewgroup);
        }

        messageText = etMessageText.getText().toString();
        List<Users> nonZiptContacts = new ArrayList<>();
        List<Users> contactList = ccvMessageRecipient.getObjects();

        // Zipt users get a conversation, everyone else is reached by SMS
        for (Users users : contactList) {
            if (!users.isZipt()) {
                foundNonZiptUser = true;
                nonZiptContacts.add(users);
            }
        }
        // Example: recipients A (Zipt), B and C (not Zipt) give a conversation with [A] and SMS to
        // B and C with onlyNonZiptContacts false, so the conversation's success handler opens the
        // chat and closes the screen. With B alone, the flag is true and B's SMS chat is opened.
        if (foundNonZiptUser) {
            for (Users users : nonZiptContacts) {
                contactList.remove(users);
            }

            if (!contactList.isEmpty()) {
                createChatWithZiptContacts(contactList, chatName);
                createChatAndSendSMS(nonZiptContacts, false);
            } else {
                createChatAndSendSMS(nonZiptContacts, true);
            }
        } else {
            createChatWithZiptContacts(contactList, chatName);
        }

    }


    /**
     * Creates a server conversation for Zipt users, which requires the host activity to be a
     * HomeActivity. On success it logs an analytics event, opens ChatActivity with the typed text,
     * clears both fields and closes the screen. On failure it only dismisses the dialog, so the
     * typed text and name stay for another try.
     */
    private void createChatWithZiptContacts(List<Users> ziptUsers, final String chatName) {

        final LoadingDialog loadingDialog = LoadingDialog.getInstance(null, "", "", getChildFragmentManager());

        ConversationApi.CreateConversation createConversation = new ConversationApi.CreateConversation(chatName, ziptUsers);
        ((HomeActivity) getActivity()).getSpiceManager().execute(createConversation, new CustomSpiceListener<Chat>(getActivity()) {
                    @Override
                    public void onRequestSuccess(Chat chat) {
                        super.onRequestSuccess(chat);
                        ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Create Group").build());
                        loadingDialog.dismiss();
                        ChatActivity.startActivity(NewMessageFragment.this.getContext(), chat, true, NewMessageFragment.this.messageText);
                        etMessageText.setText("");
                        etGroupName.setText("");
                        ((HomeActivity) NewMessageFragment.this.getActivity()).closeNewMessage();
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        super.onRequestFailure(spiceException);
                        loadingDialog.dismiss();
                    }
                }
        );
    }


    private void createChatAndSendSMS(List<Users> nonZiptUsers, boolean onlyNonZiptContacts) {

        // The SMS chat is opened only when every recipient is non-Zipt and there is exactly one of
        // them. With several, each gets an SMS but no chat screen is opened.
        boolean goIntoSMSchat = false;
        if (onlyNonZiptContacts) {
            if (nonZiptUsers.size() == 1) {
                goIntoSMSchat = true;
            } else {
                goIntoSMSchat = false;
            }
        }

        for (Users user : nonZiptUsers) {

            // A positive chat id means a local chat already exists for this user. A modified time
            // of 0 is stamped with the current time so the chat has one.
            if (user.getChatId() > 0) {
                Chat chat = ChatSpice.getChatById(user.getChatId());
                if (chat.getModified() == 0) {
                    chat.setModified(System.currentTimeMillis());
                    chat.update();
                }
                sendSMS(chat, messageText, goIntoSMSchat);

            } else {
                // A user with no phone numbers is skipped without any SMS being sent.
                if (user.getNumbers().size() > 0) {
                    ChatHelper chatHelper = new ChatHelper(Tools.getFirstMobile(user, getBaseActivity()),
                            user.getName(), new AvatarModel(user.getUserPhotoFilePath()));

                    chatHelper.setCreated(System.currentTimeMillis());

                    Chat chat = null;
                    try {
                        // Stores a new chat built from the user's first mobile number, name and
                        // photo, then saves its id on the user so the next send reuses it through
                        // the branch above.
                        chat = ChatSpice.setChatToDb(chatHelper);

                        // A failure while saving the link is only logged, and the SMS is still
                        // sent through the new chat.
                        try {
                            user.setChatId(chat.getId());
                            user.update();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        sendSMS(chat, messageText, goIntoSMSchat);
                    } catch (DBWritingException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // Closes the screen only when no conversation request is pending; otherwise that request's
        // success handler clears and closes it.
        if (onlyNonZiptContacts) {
            etMessageText.setText("");
            etGroupName.setText("");
            ((HomeActivity) getActivity()).closeNewMessage();
        }


    }

    /**
     * Sends one SMS for a chat and records the message locally only after the request reports
     * success.
     */
    private void sendSMS(final Chat chat, String msg, final boolean goIntoSMSChat) {

        final LoadingDialog loadingDialog = LoadingDialog.getInstance(null, "", "", null);
        // The loading dialog is shown only when the SMS chat will be opened afterwards, but it is
        // dismissed on every outcome.
        if (goIntoSMSChat) {
            loadingDialog.show(getChildFragmentManager(), LoadingDialog.getShowTag());
        }


        final MessageHelper messageHelper = new MessageHelper();
        messageHelper.userID = GlobalMe.getMe().getMyPhoneNumberWebSocket();
        messageHelper.roomID = chat.getRoomId();
        // Random 32-character local id for the message stored after the send succeeds.
        messageHelper.localID = Tools.generateRandomString(32);
        messageHelper.type = 1;
        messageHelper.message = msg;
        messageHelper.created = System.currentTimeMillis();
        messageHelper.type = 8;

        // The request carries the text and the chat's room id, and the call requires the context
        // to be a BaseActivity.
        SMSApi.SendSMS sendSMS = new SMSApi.SendSMS(getContext(), messageHelper.message
                , messageHelper.roomID);
        ((BaseActivity) getContext()).getSpiceManager().execute(sendSMS, new CustomSpiceListener<Boolean>(getActivity(), goIntoSMSChat) {
            @Override
            public void onRequestSuccess(Boolean isSuccess) {
                super.onRequestSuccess(isSuccess);
                // A false result is treated like a failure: nothing is stored and the dialog is
                // dismissed.
                if (isSuccess) {
                    try {
                        // Storing the message and refreshing the home chat list happen before the
                        // chat is opened, so ChatActivity sees the sent message.
                        MessageSpice.setMessageToDb(messageHelper, chat);
                        ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Messaging - SMS sent").build());
                        ((HomeActivity) NewMessageFragment.this.getActivity()).refreshChatList();
                        if (goIntoSMSChat) {
                            loadingDialog.dismiss();
                            ChatActivity.startActivity(NewMessageFragment.this.getContext(), chat, false, NewMessageFragment.this.messageText);

                        }
                    } catch (DBWritingException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                    }

                } else {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Reloads contacts, following the show-only-Zipt-users setting, whenever a contacts-updated
     * broadcast arrives while resumed.
     */
    BroadcastReceiver refreshContactsView = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ZiptApp.getSharedPreferences().getCustomBoolean("showOnlyZiptUsersSettingsKey")) {
                getZiptUsers();
            } else {
                getUsers();
            }
        }
    };

    /**
     * Builds a Branch short link with the user's stored phone number as a parameter and the
     * feature "app_invite", and returns the short URL from the builder.
     */
    public String createLink() {
        BranchShortLinkBuilder smsUrlBuilder = new BranchShortLinkBuilder(getActivity())
                .addParameters("phone_number", ZiptApp.getSharedPreferences().
                        getCustomString("my_phone_number")).setFeature("app_invite");
        return smsUrlBuilder.getShortUrl();
    }

}
