/*
 * Shows the user's chat list and keeps it in step with the local database and the server. Local
 * reads go through ChatSpice and fill the one ChatsAdapter. A server request runs on the host
 * HomeActivity's spice manager and, on success, reads the database again. The search box decides
 * which database query runs each time: empty text loads all visible chats, and any other text runs
 * the search query. A local broadcast for new-message pushes is registered only between onResume
 * and onPause, and each one starts another server refresh.
 */
package com.draronia.android.fragments.typeHome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.ChatsAdapter;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.models.chat.ConversationListModel;
import com.draronia.android.networking.api.chat.ConversationApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.EditTextHelveticaThin;
import com.draronia.android.views.fonts.TextViewHelveticaThin;

import java.util.ArrayList;
import java.util.List;

public class TypeFragment extends Fragment implements View.OnClickListener {

    public static TypeFragment newInstance() {
        return new TypeFragment();
    }

    private RecyclerView recyclerView;

    private ChatsAdapter mChatsAdapter;

    private RelativeLayout rlSearch;
    private EditTextHelveticaThin etSearch;
    private ImageButton btnCloseSearch;
    private TextViewHelveticaThin tvNoChats;

    private ImageButton imgBtnSearch;
    private View viewBottomActive;
    private View viewBottomNotActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment instance rather than once per view, so a
        // recreated view reattaches the same adapter with the data it already holds.
        mChatsAdapter = new ChatsAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_type, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_chats);
        rlSearch = (RelativeLayout) rootView.findViewById(R.id.rl_search);
        btnCloseSearch = (ImageButton) rootView.findViewById(R.id.btn_close_search);
        etSearch = (EditTextHelveticaThin) rootView.findViewById(R.id.et_search);
        tvNoChats = (TextViewHelveticaThin) rootView.findViewById(R.id.no_chats);

        imgBtnSearch = (ImageButton) rootView.findViewById(R.id.img_btn_search);
        viewBottomActive = rootView.findViewById(R.id.view_bottom_active);
        viewBottomNotActive = rootView.findViewById(R.id.view_bottom_not_active);

        btnCloseSearch.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mChatsAdapter);

        // The database read shows cached chats at once. The server request follows and reads the
        // database again when it completes.
        getChatListFromDb();
        getChatListFromServer();

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only the final text matters here. Clearing the box, including through the setText
            // call in closeSearch, reloads the full filtered list, while any other text replaces
            // the adapter data with search results.
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    getChatListFromDb();
                } else
                    getSearchChatListFromDb(s.toString());
            }
        });

        // The receiver is created here but registered in onResume, which runs after onCreateView,
        // so the field is set before registration.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getChatListFromServer();
            }
        };

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus opens the search state; losing focus leaves it open until the
                // close button is pressed.
                if (b) {
                    openSearch();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // It is registered here and unregistered in onPause, so new-message broadcasts refresh the
        // list only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,
                new IntentFilter("action_push_new_message_intent"));

        // The current search text is applied again, so returning to the screen keeps the filtered
        // view instead of resetting to the full list.
        if (TextUtils.isEmpty(etSearch.getText().toString()))
            getChatListFromDb();
        else
            getSearchChatListFromDb(etSearch.getText().toString());

        getChatListFromServer();

        Tools.hideKeyboard(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close_search:
                closeSearch();
                break;
            case R.id.rl_search_not_active:
                openSearch();
                break;
        }
    }

    private void openSearch() {
        imgBtnSearch.setImageResource(R.drawable.ic_search_color);
        viewBottomActive.setVisibility(View.VISIBLE);
        viewBottomNotActive.setVisibility(View.GONE);
        btnCloseSearch.setVisibility(View.VISIBLE);
    }

    private void closeSearch() {
        // Clearing the text fires afterTextChanged with empty input, which reloads the full chat
        // list, so this method needs no reload of its own.
        etSearch.setText("");
        Tools.hideKeyboard(getContext());
        imgBtnSearch.setImageResource(R.drawable.ic_search);
        viewBottomActive.setVisibility(View.GONE);
        viewBottomNotActive.setVisibility(View.VISIBLE);
        btnCloseSearch.setVisibility(View.GONE);

        // Focus is cleared from the whole window, so the search field gives it up; focusing the
        // field again reopens search through the focus listener.
        getActivity().getWindow().getDecorView().clearFocus();
    }

    public void getChatListFromDb() {
        ChatSpice.getAllChatList(new ChatSpice.OnChatListFetched() {
            @Override
            public void onChatListFetched(List<Chat> chatList) {
                boolean haveSomethingUnread = false;
                List<Chat> chatsForDelete = new ArrayList<>();

                // chats not modified since they were deleted are hidden
                for (Chat chat : chatList) {
                    // Example: modified 100 and deletedAt 100 hides the chat, while modified 101
                    // shows it. Unread counts are checked only for chats that stay visible.
                    if (chat.getModified() <= chat.getDeletedAt()) {
                        chatsForDelete.add(chat);
                    } else if (chat.getUnreadCount() > 0)
                        haveSomethingUnread = true;
                }

                // Removal waits until after the loop because removing from chatList while
                // iterating it with for-each would throw ConcurrentModificationException.
                for (Chat chat : chatsForDelete) {
                    chatList.remove(chat);
                }

                // The flag is false when the list is empty or every chat is hidden. It is stored
                // before HomeActivity.initChatNew is called.
                ZiptApp.getSharedPreferences().setCustomBoolean("isSomethingNewOnChat",
                        haveSomethingUnread);

                // This is skipped when the fragment has no activity; otherwise the host must be a
                // HomeActivity for the cast to succeed.
                if (getActivity() != null) {
                    ((HomeActivity) getActivity()).initChatNew();
                }

                // The empty-state check uses the filtered list, so a database holding only hidden
                // chats still shows the no-chats text.
                checkChats(chatList);
                mChatsAdapter.setData(chatList);
            }
        });
    }

    private void getChatListFromServer() {
        ConversationApi.GetConversationList getConversationList = new ConversationApi.GetConversationList();

        CustomSpiceListener<ConversationListModel> customSpiceListener = new CustomSpiceListener<ConversationListModel>(getActivity(), false) {
            @Override
            public void onRequestSuccess(ConversationListModel conversationListModel) {
                // The response model is not read here. The list shown still comes from the
                // database, using whatever search text is current when the response arrives.
                super.onRequestSuccess(conversationListModel);
                if (TextUtils.isEmpty(etSearch.getText().toString()))
                    getChatListFromDb();
                else
                    getSearchChatListFromDb(etSearch.getText().toString());
            }
        };
        ((HomeActivity) getActivity()).getSpiceManager().execute(getConversationList, customSpiceListener);
    }

    private void getSearchChatListFromDb(String searchText) {
        ChatSpice.getSearchChatList(searchText, new ChatSpice.OnChatListFetched() {
            @Override
            public void onChatListFetched(List<Chat> chatList) {
                // Search results go straight to the adapter, and the empty-state views keep
                // whatever the last full load set.
                mChatsAdapter.setData(chatList);
            }
        });
    }

    public void checkChats(List<Chat> chatList) {
        // An empty list hides the RecyclerView and shows the no-chats text; any other size shows
        // the list.
        if (chatList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            tvNoChats.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            tvNoChats.setVisibility(View.GONE);
        }
    }
}
