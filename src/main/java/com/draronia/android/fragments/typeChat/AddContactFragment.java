/*
 * Lets the user pick contacts and add them to an existing chat room. onCreate reads the room id
 * and chat type from the arguments and looks up the chat, and onCreateView wires a contact list
 * and a token input field, then calls getUsers to fill the list with fetched users who are not
 * already members. Tapping a contact toggles its token, and the add button is visible only while
 * at least one token exists. Tapping add sends the selection to the server, then either renames
 * the group and opens ChatActivity or notifies the host through OnClickListener, which onAttach
 * requires the host to implement.
 */
package com.draronia.android.fragments.typeChat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.tokenautocomplete.TokenCompleteTextView;
import com.draronia.android.ChatActivity;
import com.draronia.android.R;
import com.draronia.android.adapters.ContactsAdapter;
import com.draronia.android.database.dao.FlowDBHandle;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.dialogs.LoadingDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.chat.ConversationDefaultModel;
import com.draronia.android.networking.api.chat.ConversationApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.views.ContactsCompletionView;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class AddContactFragment extends Fragment implements ContactsAdapter.onContactClickListener,
        TokenCompleteTextView.TokenListener, View.OnClickListener {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ROOM_ID = "roomId";
    private static final String CHAT_TYPE = "chatType";


    private RecyclerView mRecyclerViewContacts;

    private OnClickListener mListener;

    private ContactsAdapter mContactsAdapter;

    private ContactsCompletionView ccvMessageRecipient;

    private TextView txtAdd;

    private String roomId;

    private Chat chat;

    private int chatType;

    /**
     * Current chat members, taken from chat in getUsers and compared by phone number to keep
     * existing members out of the list.
     */
    private List<ChatMemberUser> chatMemberUserList;

    /**
     * Users shown in the adapter; starts empty, is replaced by the fetched data, and shrinks as
     * selected users are added to the chat.
     */
    List<Users> allContacts = new ArrayList<>();

    public AddContactFragment() {
        // Required empty public constructor
    }

    /**
     * The type decides what happens after a successful add: 1 renames the group and opens
     * ChatActivity, 2 calls the host listener, and any other value only dismisses the loading
     * dialog.
     */
    public static AddContactFragment newInstance(String roomId, int type) {
        AddContactFragment fragment = new AddContactFragment();
        Bundle args = new Bundle();
        args.putString(ROOM_ID, roomId);
        args.putInt(CHAT_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            roomId = getArguments().getString(ROOM_ID);
            chatType = getArguments().getInt(CHAT_TYPE);
            // getUsers reads members from this chat, so setChat only changes the member filter if
            // it runs before onCreateView.
            chat = ChatSpice.getChatByRoomId(roomId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_add_contact, container, false);

        mRecyclerViewContacts = (RecyclerView) rootView.findViewById(R.id.recycler_view_contacts);

        ccvMessageRecipient = (ContactsCompletionView) rootView.findViewById(R.id.ccv_message_recipients);

        txtAdd = (TextView) rootView.findViewById(R.id.txt_add);
        // Kept hidden until a token exists; onTokenAdded and onTokenRemoved switch it on and off.
        txtAdd.setVisibility(View.INVISIBLE);

        mContactsAdapter = new ContactsAdapter(getContext(), getActivity(), getChildFragmentManager());
        mContactsAdapter.setAdapterType(2);
        mContactsAdapter.setContactClickListener(this);
        mRecyclerViewContacts.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerViewContacts.setAdapter(mContactsAdapter);
        // Must run after mContactsAdapter is set, because the fetch callback passes its result to
        // the adapter.
        getUsers();

        // The field's own adapter has no items, so it gives no suggestions; narrowing happens in
        // the recycler list through the TextWatcher below.
        Users[] data = {};
        ArrayAdapter<Users> adapterTwo =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, data);
        ccvMessageRecipient.setAdapter(adapterTwo);
        ccvMessageRecipient.allowDuplicates(false);
        // With the Delete style, clicking a token removes it, which reaches onTokenRemoved and
        // clears that user's selection.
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
                if (TextUtils.isEmpty(s)) {
                    mContactsAdapter.getFilter().filter("");
                } else {
                    // Strips the keyPeople text, spaces and commas so only the typed query reaches
                    // the filter; for example, typed "jo hn" becomes "john".
                    String newString = s.toString().replace(getResources().getString(R.string.keyPeople), "").replace(" ", "").replace(",", "");
                    mContactsAdapter.getFilter().filter(newString);
                }
            }
        });

        txtAdd.setOnClickListener(this);

        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails as soon as the fragment attaches if the host does not implement
            // OnClickListener, rather than later in addUsersToChat.
            mListener = (OnClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detaching.
        mListener = null;
    }

    @Override
    public void onContactClick(Users user) {
        List<Users> contactList = ccvMessageRecipient.getObjects();
        // Works as a toggle: a contact tapped a second time loses its token, and contains depends
        // on how Users defines equality.
        if (contactList.contains(user) ) {
            ccvMessageRecipient.removeObject(user);
        } else {
            ccvMessageRecipient.addObject(user);

        }
    }

    @Override
    public void onTokenAdded(Object token) {
        List<Users> contactList = ccvMessageRecipient.getObjects();
        // Makes the add button visible as soon as the field holds a token.
        if (contactList.size() > 0) {
            txtAdd.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onTokenRemoved(Object token) {
        // Tokens are Users objects; unsetting selected and refreshing the adapter unmarks the
        // matching row in the list.
        Users user = (Users) token;
        user.setSelected(false);
        mContactsAdapter.notifyDataSetChanged();

        List<Users> contactList = ccvMessageRecipient.getObjects();
        if (contactList.size() == 0) {
            txtAdd.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_add: {
                addUsersToChat();
                break;
            }
        }

    }

    /**
     * Callback to the host, used only when the chat type is 2.
     */
    public interface OnClickListener {
        public void onFinishAddingContacts();
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public void getUsers() {
        // Member snapshot used by the fetch callback to exclude users already in the chat.
        chatMemberUserList = chat.getChatMembers();

        FlowDBHandle.getInstance().getZiptFlowUsers(new FlowDBHandle.OnUsersDataFetched() {
            @Override
            public void onUsersDataFetched(List<Users> dfData) {

                allContacts = dfData;
                if (chatMemberUserList != null) {

                    // Leave out contacts whose number already belongs to a chat member
                    List<Users> usersForRemove = new ArrayList<>();

                    // Checks each member against every number of every user, so the cost is
                    // members times users times numbers; break stops only the number loop, and the
                    // scan moves on to the next user.
                    for (ChatMemberUser chatMemberUser : chatMemberUserList) {
                        for (Users user : allContacts) {
                            List<Numbers> numbersList = user.getNumbers();
                            for (Numbers number : numbersList) {
                                if (chatMemberUser.getPhoneNumberId().equals(number.getNumber())) {
                                    usersForRemove.add(user);
                                    break;
                                }
                            }
                        }
                    }

                    // Removal runs after the scan, because removing from allContacts while looping
                    // over it would throw ConcurrentModificationException.
                    for (Users userForRemove : usersForRemove) {
                        allContacts.remove(userForRemove);
                    }
                }
                mContactsAdapter.setData(allContacts);
            }
        });
    }

    private void addUsersToChat() {
        // The same dialog is dismissed in both the failure and the success callback.
        final LoadingDialog loadingDialog = LoadingDialog.getInstance(null, "", "", getChildFragmentManager());
        // Copying the selection lets the request keep its own list while the token field is
        // cleared below.
        final List<Users> contactList = new ArrayList<>(ccvMessageRecipient.getObjects());
        for (Users user : contactList) {
            // Selected users leave the visible list right away, before the server replies.
            allContacts.remove(user);
        }
        mContactsAdapter.setData(allContacts);
        ccvMessageRecipient.clear();
        ConversationApi.AddMemberToConversation addMemberToConversation = new ConversationApi.AddMemberToConversation(roomId, contactList, chatType);

        ((BaseActivity) getActivity()).getSpiceManager().execute(addMemberToConversation, new CustomSpiceListener<Chat>(getActivity()) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                loadingDialog.dismiss();

            }

            @Override
            public void onRequestSuccess(final Chat chat) {
                super.onRequestSuccess(chat);
                loadingDialog.dismiss();

                // For type 1 a second request renames the room to keyNewgroup before the chat
                // opens; for type 2 the host is told that adding is finished.
                if (chatType == 1) {
                    ConversationApi.UpdateConversation updateConversation = new ConversationApi.UpdateConversation(getString(R.string.keyNewgroup), "", chat.getRoomId());
                    ((BaseActivity) getActivity()).getSpiceManager().execute(updateConversation, new CustomSpiceListener<ConversationDefaultModel>(getActivity()) {
                        @Override
                        public void onRequestSuccess(ConversationDefaultModel conversationDefaultModel) {
                            super.onRequestSuccess(conversationDefaultModel);
                            // The name is set locally only after the server confirms the rename,
                            // so ChatActivity opens showing the new name, and the current activity
                            // is then finished.
                            chat.setName(getString(R.string.keyNewgroup));
                            ChatActivity.startActivity(getActivity(), chat, true, "");
                            getActivity().finish();
                        }
                    });

                } else if (chatType == 2) {
                    mListener.onFinishAddingContacts();
                }
            }
        });
    }

}
