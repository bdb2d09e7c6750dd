/*
 * Drives the chat screen: the message list, an optional strip of chat members, and the bottom bar
 * with its text field, emoji popup and GIF picker. The host must implement the nested
 * OnClickListener, which onAttach enforces. It must also be a ChatActivity and a BaseActivity,
 * because the fragment casts to both to close actions, send files, page older messages and run
 * network requests. currentSelection records the active bar action, and each activate method first
 * calls deactivateAll so that only one button and its indicator pair look selected at a time. The
 * chat from newInstance decides what shows: its type hides the member strip or the action row and
 * starts a rate lookup, its removed flag swaps the input for a banner, and GIF pages of ten append
 * to one shared list guarded by a query counter.
 */
package com.draronia.android.fragments.typeChat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.ChatActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.ChatMembersInChatAdapter;
import com.draronia.android.adapters.GiphyAdapter;
import com.draronia.android.adapters.MessageAdapter;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.Message;
import com.draronia.android.database.models.Rate;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.extendables.BaseFragment;
import com.draronia.android.models.GiphyInfo;
import com.draronia.android.models.chat.UploadFileResult;
import com.draronia.android.networking.api.GiphyApi;
import com.draronia.android.networking.api.RatesApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.quickListener.HeaderFooterOnScrollListener;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.Locale;

public class MessagesFragment extends BaseFragment implements View.OnClickListener,
        MessageAdapter.OnLastItemListener, MessageAdapter.OnSendUploadedFileMessage, GiphyAdapter.OnGiphyClickListener {

    /**
     * Key under which newInstance stores the Chat parcelable. onCreateView and onResume
     * dereference chat without a null check, so this argument must be present.
     */
    public static final String ARG_CHAT = "ChatArg";
    /**
     * Anchor view handed to EmojiconsPopup in onCreateView, so it must be set before the view is
     * created. setEmojiIcon only shows the popup when it is non-null.
     */
    View emojiView;
    /**
     * Callbacks the host must implement. onAttach casts the context to this type, and onDetach
     * clears mListener again.
     */
    public interface OnClickListener {
        void onPhotosClick();
        void onSendPhotosClick();
        void onSendVideosClick();
        void onVideosClick();
        void onStickersClick();
        void onLocationClick();
        void onSendMessageClick(String message);
        void onRecordClick();
        void onFilesClick();
        void onCamClick();
        /**
         * setTextIcon passes true (keyboard mode) and setEmojiIcon passes false (popup mode).
         */
        void onTextClick(boolean emoji);
        /**
         * Receives the field length after every edit, including programmatic setText calls, except
         * in type 3 chats.
         */
        void onTyping(int textLength);
        void onKeyboardBackPressed();
        void onAddContactClick();
        void onGifClick();
        void onGiphySend(GiphyInfo.GifInfo obj);
    }

    /**
     * Values stored in currentSelection and used as btnText's tag. The tag holds the mode the next
     * text-button tap switches to: EMOJI while in text mode, TEXT otherwise.
     */
    enum SelectedType {
        TEXT,
        PHOTOS,
        EMOJI,
        VIDEOS,
        CAMERA,
        SOUND,
        FILES,
        LOCATION,
        GIF,
        STICKERS
    }

    View rootView;
    /**
     * Null when no action is active; deactivateAll resets it. onPause, onClick and the send button
     * all branch on it.
     */
    SelectedType currentSelection;
    RecyclerView recyclerViewMessages;
    RecyclerView recyclerViewMembers;
    RelativeLayout llMembers;
    LinearLayout llSendMessage;
    LinearLayout llGif;
    RecyclerView giphyRecyclerView;
    public EmojiconEditText etMessageText;
    EmojiconEditText etSearchGif;
    ImageButton ibCloseGiphy;
    ImageButton addMemberToChat;
    RelativeLayout rlRemoved;
    GiphyAdapter giphyAdapter;

    LinearLayout llMessageActions;
    LinearLayout llActions;
    View aboveTextActive, aboveStickersActive, aboveCamActive, abovePhotosActive;
    View aboveVideosActive, aboveLocationActive, aboveRecordActive;
    View aboveFilesActive, aboveGifActive;
    /**
     * Read only by hideShowCam and onClick, so changing it has no visual effect until hideShowCam
     * is called. rlCam keeps its click listener even when dimmed, which is why onClick also checks
     * this flag.
     */
    public boolean isCamVisible = false;
    /**
     * Read by hideShowRecordAudio; like isCamVisible, a change shows only after that method runs.
     */
    public boolean isRecordVisible = true;
    View belowTextActive, belowStickersActive, belowCamActive, belowPhotosActive, belowVideosActive;
    View belowLocationActive, belowRecordActive, belowFilesActive, belowGifActive;
    ImageButton btnText, btnCam, btnPhotos, btnVideos, btnGif, btnStickers, btnLocation, btnRecord, btnSend, btnFiles;
    TextView tvTyping, tvSmsRatesView;
    RelativeLayout rlText, rlCam, rlPhotos, rlVideos, rlStickers, rlLocation, rlRecord, rlFiles, rlGif;

    OnClickListener mListener;
    EmojiconsPopup popup;
    /**
     * Set when a GIF request starts and cleared only by the reply to the latest query. While set,
     * the scroll listener and activateGif start no new load.
     */
    boolean loadingGiphy = false;
    /**
     * Bumped on every search text edit. Each request captures the value and drops its reply if the
     * counter has moved on.
     */
    private int giphyQueryId = 0;
    /**
     * Results accumulated for the current query. Its size is the offset of the next page
     * requested.
     */
    private ArrayList<GiphyInfo.GifInfo> gifInfoArrayList = new ArrayList<>();
    MessageAdapter messageAdapter;
    ChatMembersInChatAdapter chatMembersInChatAdapter;
    Chat chat;
    boolean isFromWebInit = false;
    /**
     * Message count of the most recent fetch, reported by the host. It stays -1 until set, so
     * onLastItem requests nothing before the first batch is reported.
     */
    private int sizeOfLastBatch = -1;

    public MessagesFragment() {
    }

    /**
     * Only the chat goes into the arguments Bundle. On an instance recreated from those arguments,
     * setEmojiView has to be called again before onCreateView.
     */
    public static MessagesFragment newInstance(Chat chatWebId, View emojiView) {
        MessagesFragment fragment = new MessagesFragment();

        fragment.setEmojiView(emojiView);

        Bundle args = new Bundle();
        args.putParcelable(ARG_CHAT, chatWebId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setEmojiView(View emojiView) {
        this.emojiView = emojiView;
    }

    /**
     * Compared with 50 in onLastItem to decide whether older messages may still exist.
     */
    public void setSizeOfLastBatch(int size) {
        this.sizeOfLastBatch = size;
    }

    /**
     * Closes the GIF panel before handing the picked GIF to the host. hideGif leaves
     * currentSelection at GIF.
     */
    @Override
    public void onGiphyClick(GiphyInfo.GifInfo obj) {
        hideGif();
        mListener.onGiphySend(obj);
    }

    /**
     * Builds both adapters and reads the chat before any view exists, so onCreateView can attach
     * them. The member adapter reports its item count through ChangeHorizontalScrollWidth so the
     * strip can be resized.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chatMembersInChatAdapter = new ChatMembersInChatAdapter(getActivity());
        chatMembersInChatAdapter.setListenerWidth(new ChangeHorizontalScrollWidth() {
            @Override
            public void changeWidth(int count) {
                changeHorizontalWidth(count);
            }
        });

        messageAdapter = new MessageAdapter(getActivity(), this, this);

        if (getArguments() != null) {
            chat = getArguments().getParcelable(ARG_CHAT);

            // For type 2 the user count given to the message adapter is the member list size minus
            // one, so 4 members gives 3. Any other type, or a missing chat, uses 1; refreshMembers
            // repeats this rule.
            if (chat != null && chat.getType() == 2) {
                messageAdapter.setNoOfUsersInChat(chat.getChatMembers().size() - 1);
            } else {
                messageAdapter.setNoOfUsersInChat(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        recyclerViewMessages = (RecyclerView)rootView.findViewById(R.id.recycler_view_messages);

        // initializeMembers and initializeBottomMenu both read chat and assign the views that
        // deactivateAll and hideInputField touch, so they run before any listener can fire.
        initializeMessages();
        initializeMembers(rootView);
        initializeBottomMenu(rootView);

        tvTyping = (TextView)rootView.findViewById(R.id.tv_typing);
        tvSmsRatesView = (TextView)rootView.findViewById(R.id.tv_sms_rates);
        etMessageText = (EmojiconEditText)rootView.findViewById(R.id.et_message_text);
        etMessageText.setOnClickListener(this);
        // The focus listener is only added at the end of this method, so this call does not run
        // setTextIcon itself.
        etMessageText.requestFocus();
        // Fires on both keyboard open and close, and ignores the open flag: each change notifies
        // the host and resets the whole bar.
        etMessageText.setOnKeyboardListener(new EmojiconEditText.KeyboardListener() {
            @Override
            public void onStateChanged(EditText keyboardEditText, boolean open) {
                mListener.onKeyboardBackPressed();
                deactivateAll();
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
                // An empty field hides the send button, and text with non-whitespace content shows
                // it. Whitespace-only text matches neither branch and leaves the button as it was;
                // for example, deleting everything and typing a space keeps it hidden.
                if (s.length() == 0) {
                    btnSend.setVisibility(View.INVISIBLE);
                } else if (Tools.isNotNullNotEmptyNotWhiteSpaceOnly(s.toString())) {
                    btnSend.setVisibility(View.VISIBLE);
                }

                // Type 3 chats never report typing to the host.
                if (chat.getType() != 3)
                    mListener.onTyping(s.length());
            }
        });

        llSendMessage = (LinearLayout) rootView.findViewById(R.id.ll_send_message);
        // One-shot listener that removes itself on the first layout, using the older method name
        // before Jelly Bean.
        llSendMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    llSendMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    llSendMessage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }


                // With no stored keyboard height (zero or less), text mode is opened, which shows
                // the keyboard. The post defers that until after this layout callback returns.
                if (ZiptApp.getSharedPreferences().getCustomInt("keyboard_height") <= 0) {// if height = 0 show keyboard
                    etMessageText.post(new Runnable() {
                        @Override
                        public void run() {
                             setTextIcon();
                        }
                    });
                }
            }
        });

        btnSend = (ImageButton) rootView.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);


        popup = new EmojiconsPopup(emojiView, getContext());
        // The popup starts with the stored keyboard height; setEmojiHeight can adjust it later.
        popup.setKeyBoardHeightFromSharedPrefs(ZiptApp.getSharedPreferences().getCustomInt("keyboard_height"));
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (etMessageText == null || emojicon == null) {
                    return;
                }

                // The emoji replaces the current selection, and is appended when there is no
                // selection (start is negative). min and max allow a reversed selection: on "hi"
                // with start 2 and end 1, the range 1..2 is replaced, so the "i" becomes the
                // emoji.
                int start = etMessageText.getSelectionStart();
                int end = etMessageText.getSelectionEnd();
                if (start < 0) {
                    etMessageText.append(emojicon.getEmoji());
                } else {
                    etMessageText.getText().replace(Math.min(start, end),
                            Math.max(start, end), emojicon.getEmoji(),
                            0, emojicon.getEmoji().length());
                }
            }
        });

        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Builds a key-down delete event and dispatches it to the field, so the field's
                // own delete handling removes the character or emoji before the cursor.
                KeyEvent event = new KeyEvent(
                        0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                etMessageText.dispatchKeyEvent(event);
            }
        });

        // A chat that has removed the user hides the action area behind the removed banner
        // straight away. hideInputField only uses views assigned in initializeBottomMenu.
        if (chat.getRemovedMeFromChat() == 1) {
            hideInputField();
        }

        llGif = (LinearLayout)rootView.findViewById(R.id.ll_gif);
        etSearchGif = (EmojiconEditText)rootView.findViewById(R.id.et_search_gif);
        etSearchGif.setOnKeyboardListener(new EmojiconEditText.KeyboardListener() {
            @Override
            public void onStateChanged(EditText keyboardEditText, boolean open) {
                mListener.onKeyboardBackPressed();
            }
        });

        etSearchGif.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a fresh result list at offset 0: trending when the box is
                // empty, a search otherwise. Typing "cat" fires three requests, and replies for
                // "c" and "ca" are dropped because the counter has moved from 1 to 3.
                giphyQueryId++;
                gifInfoArrayList.clear();
                if (TextUtils.isEmpty(s.toString())) {
                    loadTrendedGifs();
                } else {
                    loadSearchGifs();
                }
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false);
        giphyRecyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view_gifs);
        giphyRecyclerView.setLayoutManager(layoutManager);
        giphyAdapter = new GiphyAdapter(getContext());
        giphyAdapter.setOnGiphyClickListener(this);
        giphyRecyclerView.setAdapter(giphyAdapter);
        giphyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only rightward scrolls load more. A page loads once the last visible position
                // reaches the item count; for example, 3 visible starting at 17 of 20 items gives
                // 20 >= 20 and fetches the page at offset 20.
                if (dx > 0) //check for scroll right
                {
                    int visibleItemCount  = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (loadingGiphy) {
                        return;
                    }

                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (TextUtils.isEmpty(etSearchGif.getText().toString())) {
                            loadTrendedGifs();
                        } else {
                            loadSearchGifs();
                        }
                    }
                }
            }
        });

        ibCloseGiphy = (ImageButton)rootView.findViewById(R.id.ib_close_giphy);
        ibCloseGiphy.setOnClickListener(this);

        // The first trending page is fetched as soon as the view exists, before the GIF panel is
        // opened.
        loadTrendedGifs();

        // Whenever the message field gains focus, the bar switches to text mode.
        etMessageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setTextIcon();
                }
            }
        });

        return rootView;
    }

    /**
     * Fills the field with a count label such as "3" plus the plural photos string; 1 or 0 uses
     * the singular string. Because this is setText, the text watcher also runs, which toggles
     * btnSend and reports the length as typing. Hiding clears the field.
     */
    public void showSendIcon(boolean show, int noOfSelectedPhotos) {
        if (show) {
            String tvText;
            if (noOfSelectedPhotos > 1) {
                tvText = String.format("%d %s", noOfSelectedPhotos, getString(R.string.keyphotos));
            } else {
                tvText = String.format("%d %s", noOfSelectedPhotos, getString(R.string.keyphoto));
            }
            etMessageText.setText(tvText);
            btnSend.setVisibility(View.VISIBLE);
        } else {
            etMessageText.setText("");
            btnSend.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same as showSendIcon, but with the video strings.
     */
    public void showSendIconForVideos(boolean show, int noOfSelectedVideos) {
        if (show) {
            String text;
            if (noOfSelectedVideos > 1) {
                text = String.format("%d %s", noOfSelectedVideos, getString(R.string.keyVideos));
            } else {
                text = String.format("%d %s", noOfSelectedVideos, getString(R.string.keyVideoSmall));
            }
            etMessageText.setText(text);
            btnSend.setVisibility(View.VISIBLE);
        } else {
            etMessageText.setText("");
            btnSend.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets up the message list. A touch on the list resets the bar, closes the host's actions and
     * clears window focus. Returning false lets the list still handle the touch, so scrolling
     * works.
     */
    private void initializeMessages() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        recyclerViewMessages.setLayoutManager(layoutManager);
        recyclerViewMessages.setAdapter(messageAdapter);

        recyclerViewMessages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                deactivateAll();
                ((ChatActivity)getActivity()).closeActions();
                getActivity().getWindow().getDecorView().clearFocus();
                return false;
            }
        });

        // Requests a smooth scroll to the adapter's item count as it is at setup time.
        layoutManager.smoothScrollToPosition(recyclerViewMessages, null, messageAdapter.getItemCount());
    }

    /**
     * The add-member button shows only for the admin. When it is hidden, the strip is pinned to
     * the parent's right edge and its left-of and start-of rules are cleared, since an anchor of 0
     * removes a RelativeLayout rule. Otherwise the strip sits left of and start of the button.
     */
    private void initializeMembers(View rootView) {
        recyclerViewMembers = (RecyclerView)rootView.findViewById(R.id.recycler_view_members);
        llMembers = (RelativeLayout)rootView.findViewById(R.id.ll_members);
        addMemberToChat = (ImageButton)rootView.findViewById(R.id.btn_add_contact);
        addMemberToChat.setOnClickListener(this);

        if (!chat.chatAdminIsMe()) {
            addMemberToChat.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerViewMembers.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.LEFT_OF, 0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {// On Jelly bean and higher, we should use start
                params.addRule(RelativeLayout.START_OF, 0);
            }
            recyclerViewMembers.setLayoutParams(params);
        } else {
            addMemberToChat.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerViewMembers.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, addMemberToChat.getId());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {// On Jelly bean and higher, we should use start
                params.addRule(RelativeLayout.START_OF, addMemberToChat.getId());
            }
            recyclerViewMembers.setLayoutParams(params);
        }

        // Types 1 and 3 hide the member strip, and type 2 fills it. Other types leave it visible
        // without an adapter.
        if (chat.getType() == 1 || chat.getType() == 3) {
            llMembers.setVisibility(View.GONE);
        } else
        if  (chat.getType() == 2) {
            recyclerViewMembers.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false));
            recyclerViewMembers.setAdapter(chatMembersInChatAdapter);
            // Runs once the strip has a height. It uses that height to let the scroll listener
            // move the strip as a header, and to push the first message down by the same amount.
            llMembers.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerViewMessages.setOnScrollListener(new HeaderFooterOnScrollListener(llMembers, llMembers.getHeight(), null, 0));
                    messageAdapter.setFirstItemMarginTop(llMembers.getHeight());
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        llMembers.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        llMembers.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        // A removed user never sees the add button, even as admin. The admin layout rules set
        // above stay in place.
        if (chat.getRemovedMeFromChat() == 1) {
            addMemberToChat.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads members each time the fragment resumes, so changes made while away show up.
        refreshMembers();


        // Restores a draft saved under the room id in onPause. setText also fires the text
        // watcher, which shows the send button.
        if (ZiptApp.getSharedPreferences().getCustomString(chat.getRoomId()).length() > 0)
            etMessageText.setText(ZiptApp.getSharedPreferences().getCustomString(chat.getRoomId()));

        // Type 3 chats fetch a rate to show in tvSmsRatesView.
        if (3 == chat.getType()) {
            initSpecificRateWeb(chat.getRoomId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // In photo and video mode the field holds the generated count label, not typed text, so no
        // draft is saved.
        if (currentSelection != SelectedType.VIDEOS && currentSelection != SelectedType.PHOTOS) {
            ZiptApp.getSharedPreferences().setCustomString(chat.getRoomId(), etMessageText.getText().toString());
        }

        // Only text, GIF or no mode is reset on pause. Other modes, such as camera or photos, stay
        // active across the pause.
        if (currentSelection == SelectedType.TEXT || currentSelection == null || currentSelection == SelectedType.GIF) {
            deactivateAll();
            ((ChatActivity) getActivity()).closeActions();
        }
        getActivity().getWindow().getDecorView().clearFocus();
    }

    @Override
    public void sendUploadedFileMessage(boolean isSuccess, Message message, UploadFileResult result) {
        if (getActivity() == null)
            return;

        if (!isSuccess || getActivity().isFinishing())
            return;

        ((ChatActivity)getActivity()).sendFile(message, result);
    }

    public void scrollRecyclerToBottom(int position) {
        recyclerViewMessages.scrollToPosition(position);
    }

    /**
     * Jumps without animation to index count minus one, the last item.
     */
    public void scrollRecyclerToBottom() {
        recyclerViewMessages.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /**
     * Clears the label. If it was showing, the list slides from its raised offset back to 0 over
     * 250 ms while the label fades out. A height under 10 px, for example before measurement,
     * falls back to 50 px.
     */
    public void removeTyping() {
        tvTyping.setText("");
        if (tvTyping.getVisibility() == View.VISIBLE) {
            int firstValue = tvTyping.getHeight() < 10 ? 50 : tvTyping.getHeight();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(recyclerViewMessages,
                    "translationY", -firstValue, 0);
            objectAnimator.setDuration(250);
            objectAnimator.start();
            CustomAnimationUtils.fadeOut(tvTyping, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationStart(animation);
                    tvTyping.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Mirror of removeTyping: it raises the list by the label height, or 50 px, and fades the
     * label in. This only happens when the label is not already visible, so repeated calls just
     * update the text.
     */
    public void addTyping(String typeText) {
        tvTyping.setText(typeText);
        if (tvTyping.getVisibility() != View.VISIBLE) {
            int firstValue = tvTyping.getHeight() < 10 ? 50 : tvTyping.getHeight();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(recyclerViewMessages,
                    "translationY", 0, -firstValue);
            objectAnimator.setDuration(250);
            objectAnimator.start();
            CustomAnimationUtils.fadeIn(tvTyping, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    tvTyping.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Asks the host for older messages only if the last batch held at least 50. A batch of 12, or
     * the initial -1, stops further paging from here.
     */
    @Override
    public void onLastItem() {
        if (sizeOfLastBatch >= 50) {
            ((ChatActivity) getActivity()).getMessages(true);
        }
    }

    public MessageAdapter getMessagesAdapter() {
        return messageAdapter;
    }

    public RecyclerView getRecyclerView () {
        return recyclerViewMessages;
    }

    /**
     * Every action has a button and a wrapping layout, and both are routed to onClick by id. Each
     * action also has an above and a below indicator view, which mark it as selected.
     */
    private void initializeBottomMenu(View rootView) {
        rlRemoved = (RelativeLayout)rootView.findViewById(R.id.rl_removed);
        llMessageActions = (LinearLayout)rootView.findViewById(R.id.ll_message_actions);
        llActions = (LinearLayout)rootView.findViewById(R.id.ll_actions);

        // Type 3 chats hide the whole action row, leaving only text input.
        if (chat.getType() == 3) {
            llActions.setVisibility(View.GONE);
        }

        aboveTextActive = rootView.findViewById(R.id.above_text_active);
        aboveCamActive = rootView.findViewById(R.id.above_cam_active);
        abovePhotosActive = rootView.findViewById(R.id.above_photos_active);
        aboveVideosActive = rootView.findViewById(R.id.above_videos_active);
        aboveStickersActive = rootView.findViewById(R.id.above_stickers_active);
        aboveFilesActive = rootView.findViewById(R.id.above_files_active);
        aboveLocationActive = rootView.findViewById(R.id.above_location_active);
        aboveRecordActive = rootView.findViewById(R.id.above_record_active);
        aboveGifActive = rootView.findViewById(R.id.above_gif_active);

        belowTextActive = rootView.findViewById(R.id.below_text_active);
        belowCamActive = rootView.findViewById(R.id.below_cam_active);
        belowPhotosActive = rootView.findViewById(R.id.below_photos_active);
        belowVideosActive = rootView.findViewById(R.id.below_videos_active);
        belowStickersActive = rootView.findViewById(R.id.below_stickers_active);
        belowFilesActive = rootView.findViewById(R.id.below_files_active);
        belowLocationActive = rootView.findViewById(R.id.below_location_active);
        belowRecordActive = rootView.findViewById(R.id.below_record_active);
        belowGifActive = rootView.findViewById(R.id.below_gif_active);

        btnText = (ImageButton)rootView.findViewById(R.id.btn_text);
        // The TEXT tag is also what deactivateAll restores. onClick ignores the tag while no mode
        // is active.
        btnText.setTag(SelectedType.TEXT);
        btnCam = (ImageButton)rootView.findViewById(R.id.btn_cam);
        btnPhotos = (ImageButton)rootView.findViewById(R.id.btn_photos);
        btnVideos = (ImageButton)rootView.findViewById(R.id.btn_videos);
        btnStickers = (ImageButton)rootView.findViewById(R.id.btn_stickers);
        btnLocation = (ImageButton)rootView.findViewById(R.id.btn_location);
        btnRecord = (ImageButton)rootView.findViewById(R.id.btn_record);
        btnFiles = (ImageButton)rootView.findViewById(R.id.btn_files);
        btnGif = (ImageButton)rootView.findViewById(R.id.btn_gif);


        rlText = (RelativeLayout)rootView.findViewById(R.id.rl_text);
        rlCam = (RelativeLayout)rootView.findViewById(R.id.rl_cam);
        rlPhotos = (RelativeLayout)rootView.findViewById(R.id.rl_photos);
        rlVideos = (RelativeLayout)rootView.findViewById(R.id.rl_videos);
        rlStickers = (RelativeLayout)rootView.findViewById(R.id.rl_stickers);
        rlLocation = (RelativeLayout)rootView.findViewById(R.id.rl_location);
        rlRecord = (RelativeLayout)rootView.findViewById(R.id.rl_record);
        rlFiles = (RelativeLayout)rootView.findViewById(R.id.rl_files);
        rlGif = (RelativeLayout)rootView.findViewById(R.id.rl_gif);

        // The stickers entry is always hidden here, although its listeners are still attached.
        rlStickers.setVisibility(View.GONE);

        rlText.setOnClickListener(this);
        rlCam.setOnClickListener(this);
        rlPhotos.setOnClickListener(this);
        rlVideos.setOnClickListener(this);
        rlStickers.setOnClickListener(this);
        rlLocation.setOnClickListener(this);
        rlRecord.setOnClickListener(this);
        rlFiles.setOnClickListener(this);
        rlGif.setOnClickListener(this);

        btnText.setOnClickListener(this);
        btnCam.setOnClickListener(this);
        btnPhotos.setOnClickListener(this);
        btnVideos.setOnClickListener(this);
        btnStickers.setOnClickListener(this);
        btnLocation.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnFiles.setOnClickListener(this);
        btnGif.setOnClickListener(this);

        // Applies the current visibility flags now that the views exist.
        hideShowCam();
        hideShowRecordAudio();
    }

    /**
     * Puts the bar into its neutral state, which every activate method relies on before
     * highlighting its own action.
     */
    public void deactivateAll() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        // The field is cleared only when leaving a mode other than text or emoji. A "3 photos"
        // label is wiped, but a typed draft survives. This setText also triggers onTyping(0)
        // through the watcher.
        if (currentSelection != null && currentSelection != SelectedType.TEXT && currentSelection != SelectedType.EMOJI)
            etMessageText.setText("");
        currentSelection = null;

        Tools.hideKeyboard(getContext());

        btnText.setTag(SelectedType.TEXT);
        btnText.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_text));
        etMessageText.setEnabled(true);
        btnText.setSelected(false);
        belowTextActive.setVisibility(View.GONE);
        aboveTextActive.setVisibility(View.GONE);

        btnCam.setSelected(false);
        belowCamActive.setVisibility(View.GONE);
        aboveCamActive.setVisibility(View.GONE);

        btnPhotos.setSelected(false);
        belowPhotosActive.setVisibility(View.GONE);
        abovePhotosActive.setVisibility(View.GONE);

        btnVideos.setSelected(false);
        belowVideosActive.setVisibility(View.GONE);
        aboveVideosActive.setVisibility(View.GONE);

        btnStickers.setSelected(false);
        belowStickersActive.setVisibility(View.GONE);
        aboveStickersActive.setVisibility(View.GONE);

        btnLocation.setSelected(false);
        belowLocationActive.setVisibility(View.GONE);
        aboveLocationActive.setVisibility(View.GONE);

        btnRecord.setSelected(false);
        belowRecordActive.setVisibility(View.GONE);
        aboveRecordActive.setVisibility(View.GONE);

        btnFiles.setSelected(false);
        belowFilesActive.setVisibility(View.GONE);
        aboveFilesActive.setVisibility(View.GONE);

        btnGif.setSelected(false);
        belowGifActive.setVisibility(View.GONE);
        aboveGifActive.setVisibility(View.GONE);

        // Hides the GIF panel and brings back the normal input row, undoing activateGif.
        llGif.setVisibility(View.GONE);
        llSendMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_text:
            case R.id.rl_text:
                // With no mode active this always enters text mode. Otherwise the tag toggles:
                // text mode sets EMOJI, so the next tap opens the popup; emoji mode sets TEXT, so
                // the next tap returns to the keyboard.
                if (currentSelection == null) {
                    setTextIcon();
                } else {
                    if (btnText.getTag() == SelectedType.EMOJI) {
                        setEmojiIcon();
                    } else if (btnText.getTag() == SelectedType.TEXT) {
                        setTextIcon();
                    }
                }
                break;
            case R.id.et_message_text:
                setTextIcon();
                break;
            case R.id.btn_cam:
            case R.id.rl_cam:
                // rlCam keeps its listener when the camera is dimmed, so the flag is checked here
                // as well.
                if (isCamVisible)
                    activateCam();
                break;
            case R.id.btn_photos:
            case R.id.rl_photos:
                activatePhotos();
                break;
            case R.id.btn_videos:
            case R.id.rl_videos:
                activateVideos();
                break;
            case R.id.btn_stickers:
            case R.id.rl_stickers:
                activateStickers();
                break;
            case R.id.btn_record:
            case R.id.rl_record:
                activateRecord();
                break;
            case R.id.btn_files:
            case R.id.rl_files:
                activateFiles();
                break;
            case R.id.btn_location:
            case R.id.rl_location:
                activateLocation();
                break;
            case R.id.btn_send:
                // Photos and videos send the picked items, while text and emoji send the typed
                // text, as do other modes when it is not empty. With no mode active, only
                // non-empty text is sent. In every case the field is cleared afterwards.
                if (currentSelection != null) {
                    if (currentSelection == SelectedType.PHOTOS) {
                        mListener.onSendPhotosClick();
                    } else if (currentSelection == SelectedType.VIDEOS) {
                        mListener.onSendVideosClick();
                    } else if (currentSelection == SelectedType.TEXT || currentSelection == SelectedType.EMOJI
                            || !TextUtils.isEmpty(etMessageText.getText().toString())) {
                        mListener.onSendMessageClick(etMessageText.getText().toString());
                    }
                } else if (!TextUtils.isEmpty(etMessageText.getText().toString())){
                    mListener.onSendMessageClick(etMessageText.getText().toString());
                }
                etMessageText.setText("");
                break;
            case R.id.rl_gif:
            case R.id.btn_gif:
                activateGif();
                break;
            case R.id.ib_close_giphy:
                ((ChatActivity) getActivity()).closeActions();
                deactivateAll();
                break;
            case R.id.btn_add_contact:
                mListener.onAddContactClick();
                break;
            default:
                break;
        }
    }

    /**
     * Tag TEXT makes the next text-button tap return to keyboard mode. The popup needs emojiView;
     * without it only the highlight changes.
     */
    private void setEmojiIcon() {
        Tools.trackScreen("InChat - Emoji");
        deactivateAll();

        btnText.setTag(SelectedType.TEXT);
        btnText.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_text));
        btnText.setSelected(true);
        aboveTextActive.setVisibility(View.VISIBLE);
        belowTextActive.setVisibility(View.VISIBLE);
        if (emojiView != null)
            popup.showAtBottom();
        Tools.hideKeyboard(getContext());
        currentSelection = SelectedType.EMOJI;
        mListener.onTextClick(false);
    }

    /**
     * Tag EMOJI makes the next text-button tap open the emoji popup. The field is re-enabled and
     * focused before the keyboard is requested.
     */
    private void setTextIcon() {
        Tools.trackScreen("InChat - Text");
        deactivateAll();

        btnText.setTag(SelectedType.EMOJI);
        btnText.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_emoji));
        btnText.setSelected(true);
        aboveTextActive.setVisibility(View.VISIBLE);
        belowTextActive.setVisibility(View.VISIBLE);
        etMessageText.setEnabled(true);
        etMessageText.requestFocus();
        Tools.showKeyboard(etMessageText, getContext());
        currentSelection = SelectedType.TEXT;
        mListener.onTextClick(true);
    }

    /**
     * Camera, stickers, record, files and location notify the host before setting
     * currentSelection, so during onCamClick it is still null. Photos and videos set it first.
     */
    private void activateCam() {
        deactivateAll();
        getActivity().getWindow().getDecorView().clearFocus();
        btnCam.setSelected(true);
        etMessageText.setEnabled(true);
        aboveCamActive.setVisibility(View.VISIBLE);
        belowCamActive.setVisibility(View.VISIBLE);
        mListener.onCamClick();
        currentSelection = SelectedType.CAMERA;
    }

    private void activatePhotos() {
        deactivateAll();
        getActivity().getWindow().getDecorView().clearFocus();
        // The field is emptied and disabled, because in this mode send calls onSendPhotosClick
        // whatever the field holds.
        etMessageText.setText("");
        etMessageText.setEnabled(false);
        btnPhotos.setSelected(true);
        abovePhotosActive.setVisibility(View.VISIBLE);
        belowPhotosActive.setVisibility(View.VISIBLE);
        currentSelection = SelectedType.PHOTOS;
        mListener.onPhotosClick();
    }

    private void activateVideos() {
        deactivateAll();
        getActivity().getWindow().getDecorView().clearFocus();
        // Same as photos: typing is disabled, and send calls onSendVideosClick.
        etMessageText.setText("");
        etMessageText.setEnabled(false);
        btnVideos.setSelected(true);
        aboveVideosActive.setVisibility(View.VISIBLE);
        belowVideosActive.setVisibility(View.VISIBLE);
        currentSelection = SelectedType.VIDEOS;
        mListener.onVideosClick();
    }

    /**
     * Reached only through btn_stickers or rl_stickers, whose row initializeBottomMenu hides.
     */
    private void activateStickers() {
        deactivateAll();
        getActivity().getWindow().getDecorView().clearFocus();
        btnStickers.setSelected(true);
        aboveStickersActive.setVisibility(View.VISIBLE);
        belowStickersActive.setVisibility(View.VISIBLE);
        mListener.onStickersClick();
        currentSelection = SelectedType.STICKERS;
    }

    /**
     * Leaves the field enabled; the host handles the recording after onRecordClick.
     */
    private void activateRecord() {
        deactivateAll();
        getActivity().getWindow().getDecorView().clearFocus();
        btnRecord.setSelected(true);
        etMessageText.setEnabled(true);
        aboveRecordActive.setVisibility(View.VISIBLE);
        belowRecordActive.setVisibility(View.VISIBLE);
        mListener.onRecordClick();
        currentSelection = SelectedType.SOUND;
    }

    private void activateFiles() {
        deactivateAll();
        getActivity().getWindow().getDecorView().clearFocus();
        btnFiles.setSelected(true);
        etMessageText.setEnabled(true);
        aboveFilesActive.setVisibility(View.VISIBLE);
        belowFilesActive.setVisibility(View.VISIBLE);
        mListener.onFilesClick();
        currentSelection = SelectedType.FILES;
    }

    private void activateLocation() {
        deactivateAll();
        getActivity().getWindow().getDecorView().clearFocus();
        btnLocation.setSelected(true);
        etMessageText.setEnabled(true);
        aboveLocationActive.setVisibility(View.VISIBLE);
        belowLocationActive.setVisibility(View.VISIBLE);
        mListener.onLocationClick();
        currentSelection = SelectedType.LOCATION;
    }

    /**
     * Swaps the input row for the GIF panel and focuses the search box with the keyboard. The
     * message list and its decorations are invalidated so they redraw with the changed bottom
     * area.
     */
    private void activateGif() {
        deactivateAll();
        getActivity().getWindow().getDecorView().clearFocus();
        btnGif.setSelected(true);
        aboveGifActive.setVisibility(View.VISIBLE);
        belowGifActive.setVisibility(View.VISIBLE);
        llSendMessage.setVisibility(View.GONE);
        llGif.setVisibility(View.VISIBLE);
        etSearchGif.setEnabled(true);
        etSearchGif.requestFocus();

        recyclerViewMessages.invalidate();
        recyclerViewMessages.invalidateItemDecorations();
        Tools.showKeyboard(etSearchGif, getContext());

        // The list is not cleared here. With 10 trending results already loaded, opening the panel
        // fetches the page at offset 10 and appends it.
        if (!loadingGiphy && TextUtils.isEmpty(etSearchGif.getText().toString())) {
            loadTrendedGifs();
        }

        mListener.onGifClick();
        currentSelection = SelectedType.GIF;
    }

    /**
     * Dims the camera entry to half alpha and drops btnCam's listener when the camera is hidden.
     * Exceptions from views not yet assigned are swallowed, so it can be called before
     * onCreateView.
     */
    public void hideShowCam() {
        try {
            if (isCamVisible) {
                rlCam.setAlpha(1f);
                btnCam.setOnClickListener(this);
            } else {
                rlCam.setAlpha(0.5f);
                btnCam.setOnClickListener(null);
            }

        } catch (Exception e) {
            // layout is null
        }
    }

    /**
     * Same pattern as hideShowCam, applied to the record entry and isRecordVisible.
     */
    public void hideShowRecordAudio() {
        try {
            if (isRecordVisible) {
                rlRecord.setAlpha(1f);
                btnRecord.setOnClickListener(this);
            } else {
                rlRecord.setAlpha(0.5f);
                btnRecord.setOnClickListener(null);
            }
        } catch (Exception e) {
            // layout is null
        }
    }

    /**
     * Fails fast with a ClassCastException naming the context if the host lacks the callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnClickListener");
        }
    }

    @Override
    public void onDetach() {
        // Stops any audio the message adapter is playing before the fragment detaches.
        messageAdapter.stopPlayingAudioFile(null);
        super.onDetach();
        mListener = null;
        getActivity().getWindow().getDecorView().clearFocus();
    }

    /**
     * For type 2 chats it rebuilds the member list, hands it to the strip adapter and updates the
     * user count to members minus one. Other types use 1.
     */
    public void refreshMembers() {
        if (chat != null && chat.getType() == 2) {
            chat.resetChatMembers();
            chatMembersInChatAdapter.setData(chat.getChatMembers());
            messageAdapter.setNoOfUsersInChat(chat.getChatMembers().size() - 1);
        } else {
            messageAdapter.setNoOfUsersInChat(1);
        }
    }

    /**
     * When the usable screen height is below the actual screen height, the stored helper value is
     * subtracted. For example, 800 minus 96 gives 704 when 1800 is below 1920; otherwise the full
     * stored height is used.
     */
    public void setEmojiHeight() {
        int keyboardHeight = ZiptApp.getSharedPreferences().getCustomInt("keyboard_height");
        int keyboardHeightHelper = ZiptApp.getSharedPreferences().getCustomInt("keyboard_height_helper");

        if (Tools.getScreenHeight(getActivity()) < Tools.getActualScreenHeight(getActivity())) {
            popup.setKeyBoardHeightFromSharedPrefs(keyboardHeight - keyboardHeightHelper);
        } else {
            popup.setKeyBoardHeightFromSharedPrefs(keyboardHeight);
        }
    }

    /**
     * Replaces the action area with the removed banner; showInputField reverses this. Neither
     * changes currentSelection.
     */
    public void hideInputField() {
        Tools.hideKeyboard(getContext());
        llMessageActions.setVisibility(View.GONE);
        rlRemoved.setVisibility(View.VISIBLE);
    }

    public void resetInputField() {
        etMessageText.setText("");
    }

    public void showInputField() {
        llMessageActions.setVisibility(View.VISIBLE);
        rlRemoved.setVisibility(View.GONE);
    }

    /**
     * Enables or disables every child of the action row and each of that child's direct children,
     * such as each wrapping layout and its button. Deeper views are left untouched.
     */
    public void disableActions (boolean value) {
        for (int i = 0; i < llActions.getChildCount(); i++) {
            View child = llActions.getChildAt(i);
            child.setEnabled(value);
            if (child instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) child;
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    viewGroup.getChildAt(j).setEnabled(value);
                }
            }
        }
    }

    /**
     * Each member is given 50 dp. For example, at density 2.0 that is 100 px, so 8 members need
     * 800 px. On a 1080 px screen with a 120 px add button, 960 px are free and the strip width
     * becomes 800.
     */
    private void changeHorizontalWidth(int count) {
        if (recyclerViewMembers != null) {
            int plusWidth = 0;
            if (addMemberToChat.getVisibility() == View.VISIBLE) {
                plusWidth = addMemberToChat.getWidth();
            }

            int screenWidth = Tools.getScreenWidth(getActivity()) - plusWidth;
            int recycleWidth = (int) (count * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getActivity().getResources().getDisplayMetrics()));
            // When members fill the free width, the strip gets fresh match-parent params. Those
            // carry no rules, so the left-of and start-of rules are added again when the add
            // button is visible, or cleared with anchor 0 when it is not.
            if (recycleWidth >= screenWidth) {
                recyclerViewMembers.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));

                if (addMemberToChat.getVisibility() == View.VISIBLE) {// add member to right menu is visible
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerViewMembers.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, addMemberToChat.getId());

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {// On Jelly bean and higher, we should use start
                        params.addRule(RelativeLayout.START_OF, addMemberToChat.getId());
                    }

                    recyclerViewMembers.setLayoutParams(params);
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerViewMembers.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, 0);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {// On Jelly bean and higher, we should use start
                        params.addRule(RelativeLayout.START_OF, 0);
                    }

                    recyclerViewMembers.setLayoutParams(params);
                }
            } else {
                recyclerViewMembers.getLayoutParams().width = recycleWidth;
            }

        }
    }

    /**
     * Called by the member adapter with its item count, which changeHorizontalWidth uses to size
     * the strip.
     */
    public interface ChangeHorizontalScrollWidth {
        void changeWidth(int value);
    }

    /**
     * Called for type 3 chats with the room id. A successful non-null rate is shown; a failure is
     * handled only by CustomSpiceListener and leaves the label as it was.
     */
    private void initSpecificRateWeb(String phoneNumberWebId) {
        isFromWebInit = true;
        RatesApi.GetSpecificRate getRates = new RatesApi.GetSpecificRate(phoneNumberWebId, true);
        ((BaseActivity)getActivity()).getSpiceManager().execute(getRates, new CustomSpiceListener<Rate>(getActivity(), false) {
            @Override
            public void onRequestSuccess(Rate rate) {
                super.onRequestSuccess(rate);
                if (rate != null) {
                    setRateToView(rate);
                }
            }
        });
    }

    /**
     * Uses getRpi when present and getRpm otherwise, parses it as a float and multiplies by 100.
     * The result is formatted to two decimals in the default locale, so "0.0075" shows as "0.75
     * cents/sms".
     */
    private void setRateToView(Rate rateForView) {
        if (rateForView != null) {
            String rates;

            if (rateForView.getRpi() != null) {
                rates = rateForView.getRpi();
            } else {
                rates = rateForView.getRpm();
            }

            String tvText = String.format(Locale.getDefault(), "%.2f cents/sms", Float.parseFloat(rates) * 100);
            tvSmsRatesView.setText(tvText);
            tvSmsRatesView.setVisibility(View.VISIBLE);
        } else {
            tvSmsRatesView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike deactivateAll, this leaves llSendMessage's visibility and currentSelection unchanged,
     * and only hides the panel and the GIF highlight.
     */
    public void hideGif() {
        llGif.setVisibility(View.GONE);
        btnGif.setSelected(false);
        belowGifActive.setVisibility(View.GONE);
        aboveGifActive.setVisibility(View.GONE);

        etSearchGif.clearFocus();
    }


    /**
     * Fetches a page of 10 trending GIFs, starting at the current list size. The loading flag is
     * cleared on both success and failure of the latest request, so the scroll listener can try
     * again after an error.
     */
    private void loadTrendedGifs() {
        loadingGiphy = true;
        final int queryId = giphyQueryId;

        // The offset is the current list size; after two pages it is 20.
        GiphyApi.getGifsTrending trendingRequest = new GiphyApi.getGifsTrending(10, gifInfoArrayList.size());
        ((BaseActivity)getActivity()).getSpiceManager().execute(trendingRequest, new CustomSpiceListener<GiphyInfo>(getActivity(), false) {
            @Override
            public void onRequestSuccess(GiphyInfo giphyInfo) {
                super.onRequestSuccess(giphyInfo);
                // A reply for an older query is dropped, and loadingGiphy stays set for the newer
                // request to clear.
                if (queryId != giphyQueryId) {
                    return;
                }
                loadingGiphy = false;
                gifInfoArrayList.addAll(giphyInfo.gifList);
                giphyAdapter.setData(gifInfoArrayList);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                if (queryId != giphyQueryId) {
                    return;
                }
                loadingGiphy = false;
            }
        });
    }


    /**
     * Works like loadTrendedGifs, but searches for the box text captured when the request is
     * built. The text watcher has just emptied the list, so a new query starts at offset 0.
     */
    private void loadSearchGifs() {
        loadingGiphy = true;
        final int queryId = giphyQueryId;

        GiphyApi.getGifsSearch searchRequest = new GiphyApi
                .getGifsSearch(10, gifInfoArrayList.size(), etSearchGif.getText().toString());
        ((BaseActivity)getActivity()).getSpiceManager().execute(searchRequest, new CustomSpiceListener<GiphyInfo>(getActivity(), false) {
            @Override
            public void onRequestSuccess(GiphyInfo giphyInfo) {
                super.onRequestSuccess(giphyInfo);
                // A reply for an older query is dropped, so results for outdated search text never
                // reach the adapter.
                if (queryId != giphyQueryId) {
                    return;
                }
                loadingGiphy = false;
                gifInfoArrayList.addAll(giphyInfo.gifList);
                giphyAdapter.setData(gifInfoArrayList);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                if (queryId != giphyQueryId) {
                    return;
                }
                loadingGiphy = false;
            }
        });
    }
}
