package com.draronia.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.chooser.android.DbxChooser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Message;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.database.spice.MessageSpice;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.UserProfileDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.files.LocalFilesManagement;
import com.draronia.android.fragments.typeChat.AddContactFragment;
import com.draronia.android.fragments.typeChat.CamFragment;
import com.draronia.android.fragments.typeChat.CamHolderFragment;
import com.draronia.android.fragments.typeChat.EmptyFragment;
import com.draronia.android.fragments.typeChat.FilesFragment;
import com.draronia.android.fragments.typeChat.LocationFragment;
import com.draronia.android.fragments.typeChat.MessagesFragment;
import com.draronia.android.fragments.typeChat.MinigamesFragment;
import com.draronia.android.fragments.typeChat.PhotosFragment;
import com.draronia.android.fragments.typeChat.RecordFragment;
import com.draronia.android.fragments.typeChat.VideosFragment;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.GiphyInfo;
import com.draronia.android.models.Photo;
import com.draronia.android.models.Video;
import com.draronia.android.models.chat.ChatLoginResponse;
import com.draronia.android.models.chat.FileModelDetails;
import com.draronia.android.models.chat.GetMessagesModel;
import com.draronia.android.models.chat.GetNewMessagesModel;
import com.draronia.android.models.chat.MessageHelper;
import com.draronia.android.models.chat.SendTyping;
import com.draronia.android.models.chat.UploadFileResult;
import com.draronia.android.models.chat.UserChat;
import com.draronia.android.models.chat.UserRemoved;
import com.draronia.android.networking.api.SMSApi;
import com.draronia.android.networking.api.chat.ConversationApi;
import com.draronia.android.networking.api.chat.LoginApi;
import com.draronia.android.networking.api.chat.MessagesApi;
import com.draronia.android.networking.api.chat.UploadFileManagement;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.FileHelper;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.UserHelper;
import com.draronia.android.utils.chat.utils.EmitJsonCreator;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the callback interfaces of the chat fragments, so every user action taken inside a
 * fragment (sending media, switching panels, typing) is routed back here, where the shared chat,
 * socket and panel state live.
 */
public class ChatActivity extends BaseActivity implements MessagesFragment.OnClickListener, CamFragment.OnClickListener, FilesFragment.OnClickListener, PhotosFragment.PhotoFragmentActions, VideosFragment.VideoFragmentActions, AddContactFragment.OnClickListener, LocationFragment.OnSendLocation, RecordFragment.OnSendAudioRecording {
    /**
     * Request code passed to the gallery picker; onActivityResult matches it to hand the chosen
     * path to onFromGalleryImage.
     */
    public static final int GALLERY_RESULT = 43280;
    /**
     * The conversation on screen. It is set from the intent or the database in initChat and can
     * later be replaced by the server's conversation detail or by a reload after the settings
     * screen returns.
     */
    private Chat chat;
    /**
     * Set from the "is_zipt_chat" extra, or forced to true when the activity is opened with a
     * "roomId" extra; it selects the title source, the button layout, the profile dialog mode and
     * which number a voice call uses.
     */
    private boolean isZiptChat = false;
    private FragmentManager frManager;
    /**
     * flActionsContainer is the bottom panel whose height is set to the measured keyboard height;
     * flAddContact is the sheet that slides in over the chat.
     */
    private FrameLayout flActionsContainer, flAddContact;
    private MessagesFragment messagesFragment;

    private CamHolderFragment camHolderFragment;
    private CamFragment camFragment;
    private FilesFragment filesFragment;
    private LocationFragment locationFragment;
    private RecordFragment recordFragment;
    private MinigamesFragment minigamesFragment;
    private PhotosFragment photosFragment;
    private VideosFragment videosFragment;
    private EmptyFragment emptyFragment;
    private AddContactFragment addContactFragment;

    /**
     * Guards openActions and closeActions so each only acts on a real change of state; several
     * handlers read it to decide whether a back press closes the panel or the screen.
     */
    private boolean isActionsOpen = false;
    private boolean isKeyboardOpen = false;
    /**
     * True while the messages container is slid off screen to show the full-size camera;
     * onBackPressed uses it to slide the container back.
     */
    private boolean isBigCameraOpen = false;
    private boolean isAddContactOpen = false;
    /**
     * emitMessage sends nothing unless both of these are true and mSocket exists; isLoggedIn is
     * set by a login response carrying a token, isSocketConnected by the socket's connect event.
     */
    private boolean isLoggedIn = false;
    private boolean isSocketConnected = false;

    private RelativeLayout rlMessagesContainer;
    private ViewGroup activityRootView;
    private TextView tvChatName;
    private ImageButton btnAddContact;
    private ImageButton btnChatSettings;
    private ImageButton btnCallContact;

    private Socket mSocket;
    /**
     * Users currently shown as typing, in the order they last reported typing; each user appears
     * at most once because an existing entry is removed before re-adding.
     */
    private List<UserChat> typingUsers = new ArrayList<>();
    /**
     * Member list used to replace the names in typing events with the member names stored for this
     * chat.
     */
    private List<ChatMemberUser> chatMembers = new ArrayList<>();
    /**
     * Ids of incoming messages still to be reported as opened; filled while loading history and
     * flushed by the socketConnected receiver once a socket is up.
     */
    private List<String> newOpenMessageList = new ArrayList<>();
    /**
     * Text handed over by the launching screen; it is sent once on the first socket connection and
     * then cleared.
     */
    private String textMessageFromCreateChat;

    /**
     * Remembers whether a "typing" event was the last one emitted, so onTyping(int) emits only
     * when the input goes from empty to non-empty or back.
     */
    private TypingType typingType = TypingType.BLANK;

    /**
     * Built in onGoogleDriveClick; the 1212 and 1111 branches of onActivityResult use it, so they
     * depend on that flow having started first.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Local broadcast that carries a sticker URL; it is registered in onResume and unregistered in
     * onPause, so stickers are sent only while this screen is in the foreground.
     */
    private IntentFilter sendStickerFilter = new IntentFilter("SendStickerFilter");
    private BroadcastReceiver sendStickerBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a non-empty "StickerUrl" extra triggers a send; other broadcasts on this action
            // are ignored.
            if (intent.getExtras() != null && intent.getExtras().containsKey("StickerUrl") && !TextUtils.isEmpty(intent.getStringExtra("StickerUrl")))
                sendSticker(intent.getStringExtra("StickerUrl"));
        }

    };

    /**
     * Packs the three extras that initChat reads back; textMessage may be null, in which case
     * nothing is sent on connect.
     */
    public static void startActivity(Context ctx, Chat chat, boolean isZiptChat, String textMessage) {
        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra("chat", chat);
        intent.putExtra("is_zipt_chat", isZiptChat);
        intent.putExtra("text_message", textMessage);
        ctx.startActivity(intent);
    }

    /**
     * Views and their listeners are set up before initChat because initChat writes the title and
     * button visibility; the fragments are built afterwards because they need the resolved chat.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Tools.trackScreen("InChat");

        // Adds top padding to the title bar so it clears the status bar.
        Tools.setStatusBarPadding(findViewById(R.id.ll_title), this);

        // Hides the keyboard and deactivates the input before finishing, so no input state is left
        // active when the screen closes.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.hideKeyboard(ChatActivity.this);
                messagesFragment.deactivateAll();
                ChatActivity.this.finish();
            }
        });

        //<editor-fold desc="Initialization">
        frManager = getSupportFragmentManager();

        flActionsContainer = (FrameLayout) findViewById(R.id.fl_action_container);
        flAddContact = (FrameLayout) findViewById(R.id.fl_add_contact);

        tvChatName = (TextView) findViewById(R.id.tv_chat_name);
        tvChatName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile dialog opens only when the member list is null, empty or has exactly
                // two entries; for any other member count the tap does nothing.
                if (chat.getChatMembers() == null || chat.getChatMembers().isEmpty() || chat.getChatMembers().size() == 2) {
                    UserProfileDialog.ProfileMode mode = UserProfileDialog.ProfileMode.OFFLINE;
                    // Chats flagged isZiptChat open the profile in online mode; all others open it
                    // offline.
                    if (isZiptChat)
                        mode = UserProfileDialog.ProfileMode.ONLINE;

                    UserProfileDialog.getInstance(mode, chat.getOtherChatMember(), getSupportFragmentManager());
                }
            }
        });
        rlMessagesContainer = (RelativeLayout) findViewById(R.id.rl_message_container);

        btnAddContact = (ImageButton) findViewById(R.id.btn_add_contact);
        btnAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button toggles the add-contact sheet, with isAddContactOpen deciding
                // the direction.
                if (isAddContactOpen)
                    closeAddContact();
                else
                    openAddContact();
            }
        });

        btnChatSettings = (ImageButton) findViewById(R.id.btn_chat_settings);
        btnChatSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ChatSettingsActivity.class);
                intent.putExtra("chat", chat);
                // Request code 77 brings the result back to onActivityResult, which either
                // finishes on "leave_conversation" or reloads the chat from the database.
                startActivityForResult(intent, 77);
            }
        });

        btnCallContact = (ImageButton) findViewById(R.id.btn_call_contact);
        btnCallContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard and the panel are closed first so the offline notice or the call
                // flow is not drawn over an open input.
                Tools.hideKeyboard(ChatActivity.this, messagesFragment.etMessageText);
                closeActions();

                // An offline flag stored in shared preferences shows a one-button notice instead
                // of starting a call.
                if (!ZiptApp.getSharedPreferences().getCustomBoolean("InternetOnlineGlobalStatus")){
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.notice), getResources().getString(R.string.no_internet_connection_new));
                    dialog.setButtonRightText(getResources().getString(R.string.keyOk));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(frManager, "");
                }
                else
                    startVoiceCall();
            }
        });

        // Gives camFragment a value before permissions are checked; initCameraFragment replaces it
        // with the instance it actually adds, and onBackPressed may call it either way.
        camFragment = CamFragment.newInstance();
        //</editor-fold>

        initChat();
        // initChat has already called finish() when no chat could be resolved; returning here
        // skips building fragments that all need the chat.
        if (chat == null)
            return;

        activityRootView = (ViewGroup) findViewById(R.id.activityRoot);

        // The root view is handed to MessagesFragment together with the chat it displays.
        messagesFragment = MessagesFragment.newInstance(chat, activityRootView);
        camHolderFragment = CamHolderFragment.newInstance();
        photosFragment = PhotosFragment.newInstance();
        videosFragment = VideosFragment.newInstance();
        minigamesFragment = MinigamesFragment.newInstance();
        recordFragment = RecordFragment.newInstance();
        filesFragment = FilesFragment.newInstance();
        locationFragment = LocationFragment.newInstance();
        emptyFragment = EmptyFragment.newInstance();
        // The add-contact fragment is bound to this chat's room id and type.
        addContactFragment = AddContactFragment.newInstance(this.chat.getRoomId(), this.chat.getType());

        // Must run after the photos and videos fragments exist, since the layout listener resizes
        // them when the keyboard height changes.
        handleKeyboardHeight();

        // Only the messages list and the add-contact sheet are added now; the panel fragments are
        // attached later, one at a time, by switchContent.
        FragmentTransaction transaction = frManager.beginTransaction();
        transaction.add(R.id.fl_messages_container, messagesFragment);
        transaction.add(R.id.fl_add_contact, addContactFragment);
        transaction.commit();

        // Runs last because it updates messagesFragment's camera visibility.
        handleCameraPermissions();
    }

    /**
     * History is reloaded on every resume, which also repeats the login and opens a fresh socket,
     * since onPause tears the previous one down.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getFromDb();

        LocalBroadcastManager.getInstance(this).registerReceiver(sendStickerBroadcastReceiver, sendStickerFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(webStatus, new IntentFilter("NoInternerSnack"));
        LocalBroadcastManager.getInstance(this).registerReceiver(socketConnected, new IntentFilter("SocketConnected"));
    }

    /**
     * The "not typing" event is emitted before disconnecting so other members clear this user's
     * indicator; off() drops every listener so the old socket delivers nothing after resume
     * creates a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mSocket != null){
            setTyping(0);
            mSocket.disconnect();
            mSocket.off();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendStickerBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(webStatus);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(socketConnected);
    }

    /**
     * Resolves the chat from the intent in a fixed order: a parcelled chat, the initial text and
     * the flag first, then a "roomId" extra, which replaces the chat with the stored one and
     * forces isZiptChat. Without a chat the activity finishes.
     */
    private void initChat() {
        boolean isOk = false;

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("chat"))
            chat = (Chat) getIntent().getExtras().getParcelable("chat");

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("text_message"))
            textMessageFromCreateChat = getIntent().getExtras().getString("text_message");

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("is_zipt_chat"))
            isZiptChat = getIntent().getExtras().getBoolean("is_zipt_chat");

        // When opened by room id, the local copy fills the screen at once, while the server's
        // conversation detail replaces the chat field only after the request returns; a room id
        // with no stored chat leaves chat null and finishes the activity.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("roomId")){
            String roomId = getIntent().getExtras().getString("roomId");
            chat = ChatSpice.getChatByRoomId(roomId);
            if (chat != null){
                ConversationApi.GetConversationDetail getConversationDetail = new ConversationApi.GetConversationDetail(roomId);
                getSpiceManager().execute(getConversationDetail, new CustomSpiceListener<Chat>(this) {
                    @Override
                    public void onRequestSuccess(Chat chatRes) {
                        super.onRequestSuccess(chatRes);
                        chat = chatRes;
                    }
                });
            }

            isZiptChat = true;
        }

        if (chat != null) {
            if (isZiptChat){
                isOk = true;
                // Cancels the notification posted with this room id as its tag, since the
                // conversation is now open.
                NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancel(chat.getRoomId(), 999);

                if (chat != null) {
                    tvChatName.setText(chat.getChatName());
                    chatMembers = chat.getChatMembers();

                    // Chat type 1 shows the add-contact and call buttons; every other type shows
                    // the settings button instead.
                    if (chat.getType() == 1) {
                        btnChatSettings.setVisibility(View.GONE);
                        btnAddContact.setVisibility(View.VISIBLE);
                        btnCallContact.setVisibility(View.VISIBLE);
                    } else {
                        btnChatSettings.setVisibility(View.VISIBLE);
                        btnAddContact.setVisibility(View.GONE);
                        btnCallContact.setVisibility(View.GONE);
                    }

                    // A chat marked as having removed this user hides settings as well.
                    if (chat.getRemovedMeFromChat() == 1)
                        btnChatSettings.setVisibility(View.GONE);
                }
            }
            else {
                // Chats not flagged isZiptChat take their title from getName and show only the
                // call button.
                isOk = true;
                tvChatName.setText(chat.getName());
                btnAddContact.setVisibility(View.GONE);
                btnChatSettings.setVisibility(View.GONE);
                btnCallContact.setVisibility(View.VISIBLE);
            }
        }


        if (!isOk)
            finish();
        else{
            // Resets the unread count on the main thread after a 10 ms delay; any exception from
            // the update is swallowed so a failed write cannot close the screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        chat.setUnreadCount(0);
                        chat.update();
                    }
                    catch (Exception ignored){}
                }
            }, 10);
        }
    }

    /**
     * Loads stored messages into the adapter, works out the newest server-side id and the unread
     * incoming ids, then starts the login for every chat type except 3 and scrolls to the bottom.
     */
    private void getFromDb() {
        MessageSpice.getMessages(chat.getRoomId(), new MessageSpice.OnMessagesFetched() {
            @Override
            public void onMessagesFetched(List<Message> messages) {
                boolean isNewLocal = false;
                String newestMessageIdLocal = null;

                // With no stored messages the adapter is left as is, isNewLocal stays false and
                // chatLogin falls back to a full history fetch.
                if (messages != null && !messages.isEmpty()) {
                    messagesFragment.getMessagesAdapter().clearMessages();
                    messagesFragment.getMessagesAdapter().setData(messages);
                    messagesFragment.setSizeOfLastBatch(messages.size());

                    boolean isOkNewest = false;
                    // Walks from the newest item down. Once a server id has been found and the
                    // index is above 50, the loop stops: with 120 items whose last has an id, only
                    // item 119 is checked; with 30 items every item down to index 0 is checked for
                    // unread status.
                    for (int i = messagesFragment.getMessagesAdapter().getItemCount() - 1; i >= 0; i--) {
                        Message msg = messagesFragment.getMessagesAdapter().getItem(i);

                        // Items without a message id are local messages the server has not
                        // confirmed, so the first id found going backwards is the newest known to
                        // the server.
                        if (!isOkNewest && !TextUtils.isEmpty(msg.getMessageId())) {
                            newestMessageIdLocal = msg.getMessageId();
                            isOkNewest = true;
                        }

                        // Incoming messages with status 0 are queued so they are reported as
                        // opened once the socket connects.
                        if (!msg.isMe() && msg.getStatus() == 0)
                            newOpenMessageList.add(msg.getMessageId());

                        if (isOkNewest && i > 50)
                            break;
                    }

                    isNewLocal = true;
                }

                // Type 3 chats skip login and socket setup; their text goes through the SMS path.
                // The values are also stored in fields so the webStatus receiver can repeat the
                // login after a reconnect.
                if (chat.getType() != 3){
                    isNew = isNewLocal;
                    newestMessageId = newestMessageIdLocal;
                    chatLogin(isNew, newestMessageId);
                }

                messagesFragment.scrollRecyclerToBottom();
            }
        });
    }

    /**
     * Cached results of the last getFromDb, reused by the webStatus receiver when the connection
     * returns.
     */
    private boolean isNew = false;
    private String newestMessageId = null;
    /**
     * Starts the history fetch and the backend login side by side. An incremental fetch after
     * newestMessageId is used when local history exists, otherwise the full fetch. A token in the
     * login response shows the input and opens the socket; a response without one marks the chat
     * as having removed this user and hides the input.
     */
    private void chatLogin(boolean isNew, String newestMessageId) {
        if (isNew)
            getNewMessages(newestMessageId);
        else {
            workHandle(true);
            getMessages(false);
        }

        LoginApi.Login login = new LoginApi.Login(chat.getRoomId());
        getSpiceManager().execute(login, new CustomSpiceListener<ChatLoginResponse>(this, false) {
            @Override
            public void onRequestSuccess(ChatLoginResponse chatLoginResponse) {
                if (chatLoginResponse != null && chatLoginResponse.result != null && !TextUtils.isEmpty(chatLoginResponse.result.token)) {
                    isLoggedIn = true;
                    messagesFragment.showInputField();
                    connectToSocket();
                }
                else{
                    chat.setRemovedMeFromChat(1);
                    chat.save();
                    messagesFragment.hideInputField();
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                spiceException.printStackTrace();

                if (ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus")) {
                    chat.setRemovedMeFromChat(1);
                    chat.save();
                    messagesFragment.hideInputField();
                }
            }
        });
    }

    /**
     * Creates a new socket on each call (forceNew), registers every listener and connects last so
     * the connect event cannot be missed. If the URI cannot be built, mSocket keeps its previous
     * value.
     */
    private void connectToSocket(){
        try {
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            mSocket = IO.socket(Tools.backendSocket("https://chat.example/spika"), opts);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Listeners run on the socket's thread, so the flag is set here and all view work
                // below is posted to the UI thread.
                isSocketConnected = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Joins this room on the socket, then broadcasts "SocketConnected" so the
                        // receiver can send read receipts and pending messages.
                        JSONObject obj = EmitJsonCreator.createEmitLoginMessage(chat.getRoomId());
                        mSocket.emit("login", obj);

                        LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(new Intent("SocketConnected"));

                        // When a non-empty string is stored under this room id in shared
                        // preferences, a "typing" event is announced right after connecting.
                        if (ZiptApp.getSharedPreferences().getCustomString(chat.getRoomId()).length() > 0)
                            setTyping(1);
                    }
                });
            }

        });

        mSocket.on("sendTyping", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Each payload arrives as args[0] and is turned back into a JSON string for
                // Jackson; a parse failure is printed and that event is dropped.
                String sendTyping = args[0].toString();
                ObjectMapper mapper = new ObjectMapper();

                SendTyping typing = null;
                try {
                    typing = mapper.readValue(sendTyping, SendTyping.class);
                    onTyping(typing);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        mSocket.on("newMessage", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String newMessage = args[0].toString();
                ObjectMapper mapper = new ObjectMapper();

                MessageHelper messageHelper = null;
                try {
                    messageHelper = mapper.readValue(newMessage, MessageHelper.class);
                    onMessageReceived(messageHelper);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        mSocket.on("messageUpdated", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String newMessage = args[0].toString();
                ObjectMapper mapper = new ObjectMapper();

                List<MessageHelper> messageHelpers = null;
                try {
                    // "messageUpdated" carries a JSON array, so it is read as a List of
                    // MessageHelper through a collection type rather than a single object.
                    messageHelpers = mapper.readValue(newMessage, mapper.getTypeFactory().constructCollectionType(List.class, MessageHelper.class));
                    onMessagesUpdated(messageHelpers);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        mSocket.on("userRemoved", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String userRemoved = args[0].toString();
                ObjectMapper mapper = new ObjectMapper();

                UserRemoved removed = null;
                try {
                    removed = mapper.readValue(userRemoved, UserRemoved.class);
                    onUserRemoved(removed);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        mSocket.connect();
    }

    /**
     * Fetches messages newer than newestMessageId, applies the seen statuses carried in the
     * response, appends the messages, and queues every returned id to be reported as opened.
     */
    public void getNewMessages(String newestMessageId) {
        MessagesApi.GetNewMessages newMessages = new MessagesApi.GetNewMessages(newestMessageId, chat, true);
        getSpiceManager().execute(newMessages, new CustomSpiceListener<GetNewMessagesModel>(this, false) {
            @Override
            public void onRequestSuccess(GetNewMessagesModel getMessagesModel) {
                super.onRequestSuccess(getMessagesModel);

                // A response without data or without a message list changes nothing.
                if (getMessagesModel.data != null && getMessagesModel.data.messages != null){
                    messagesFragment.getMessagesAdapter().setSeenStatus(getMessagesModel.data);
                    messagesFragment.getMessagesAdapter().addData(getMessagesModel.getMessages());
                    messagesFragment.scrollRecyclerToBottom();

                    for (Message msg : getMessagesModel.getMessages())
                        newOpenMessageList.add(msg.getMessageId());
                }
            }
        });
    }

    /**
     * With isGetLastMsgId false the latest page is loaded; with true the page older than the
     * adapter's first item is requested, paging further back.
     */
    public void getMessages(final boolean isGetLastMsgId) {
        String lastMessageId = null;
        if (isGetLastMsgId && messagesFragment.getMessagesAdapter().getItem(0) != null)
            lastMessageId = messagesFragment.getMessagesAdapter().getItem(0).getMessageId();

        MessagesApi.GetMessages spice = new MessagesApi.GetMessages(chat.getRoomId(), lastMessageId, chat);
        getSpiceManager().execute(spice, new CustomSpiceListener<GetMessagesModel>(this) {
            @Override
            public void onRequestSuccess(GetMessagesModel result) {
                super.onRequestSuccess(result);

                if (result.result != null && !result.result.isEmpty()){
                    messagesFragment.getMessagesAdapter().addData(result.getMessages());

                    // On a first load the scroll waits 500 ms for the list to lay out; when older
                    // messages are prepended, the count of added messages is passed so the scroll
                    // can account for them.
                    if (!isGetLastMsgId){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        messagesFragment.scrollRecyclerToBottom();
                                    }
                                });
                            }
                        }, 500);
                    }
                    else
                        messagesFragment.scrollRecyclerToBottom(result.getMessages().size());
                }
            }
        });
    }

    /**
     * Resends this user's messages that have no server id and are not marked as uploaded. The
     * first loop collects them newest first; the second walks that list backwards, so they go out
     * oldest first: with unsent A, B, C the list is C, B, A and the emits go A, B, C.
     */
    private void sendUnsentMessages(){
        new AsyncTask<Void, Void, Void>(){

            List<MessageHelper> itemForSending = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = messagesFragment.getMessagesAdapter().getItemCount() - 1; i >= 0; i--){
                    Message msg = messagesFragment.getMessagesAdapter().getData().get(i);
                    if (isMyMsg(msg) && TextUtils.isEmpty(msg.getMessageId()) && !msg.isUploaded()){
                        MessageHelper message = new MessageHelper();
                        message = MessageSpice.setMessageToHelper(message, msg);
                        itemForSending.add(message);
                    }
                }

                for (int i = itemForSending.size() - 1; i >= 0; i--){
                    final JSONObject emitMessage = EmitJsonCreator.createEmitSendMessage(itemForSending.get(i));
                    // Each emit is posted to the UI thread because emitMessage also plays a sound
                    // through the activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emitMessage("sendMessage", emitMessage);
                        }
                    });
                }

                return null;
            }
        }.execute();
    }

    /**
     * Shows the given fragment in the bottom panel. The camera holder gets a transparent
     * background so the camera behind it shows through; every other panel is white.
     */
    private void switchContent(Fragment fragment){
        if (fragment instanceof CamHolderFragment)
            flActionsContainer.setBackgroundColor(getResources().getColor(R.color.tw__transparent));
        else
            flActionsContainer.setBackgroundColor(getResources().getColor(R.color.whiteBackground));

        openActions();

        // The empty fragment only reserves keyboard space, so the text input is left as it is;
        // every other panel resets it.
        if(!(fragment instanceof EmptyFragment))
            messagesFragment.resetInputField();

        // Fragments are tagged by class name, so choosing the panel already showing does no
        // transaction; choosing another replaces the current one and clears isKeyboardOpen unless
        // it is the empty fragment.
        if (frManager.findFragmentByTag(fragment.getClass().toString()) == null) {
            if(!(fragment instanceof EmptyFragment))
                isKeyboardOpen = false;

            frManager.beginTransaction().replace(R.id.fl_action_container, fragment, fragment.getClass().toString()).commit();
        }
    }

    /**
     * Opens the panel once. When the list is already at or next to its end, it scrolls to the
     * bottom so the panel does not cover the newest message: with 40 items and last visible
     * position 39, 38 < 39 scrolls; with position 30 it does not.
     */
    private void openActions(){
        if (!isActionsOpen) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) messagesFragment.getRecyclerView().getLayoutManager();
            if (messagesFragment.getMessagesAdapter().getItemCount() - 2 < layoutManager.findLastVisibleItemPosition())
                messagesFragment.scrollRecyclerToBottom();

            isActionsOpen = true;
            flActionsContainer.setVisibility(View.VISIBLE);
            // The photo and video grids are told the panel height so their thumbnails fit the
            // space.
            photosFragment.setHeightOfImage(flActionsContainer.getLayoutParams().height);
            videosFragment.setHeightOfImage(flActionsContainer.getLayoutParams().height);
        }
    }

    /**
     * Hides the panel and the keyboard together, only if the panel was open.
     */
    public void closeActions(){
        if (isActionsOpen){
            isActionsOpen = false;
            flActionsContainer.setVisibility(View.GONE);
            Tools.hideKeyboard(this);
        }
    }

    /**
     * For chat type 2 the settings button is swapped for the add-contact button so the same button
     * can close the sheet. The panel is closed first, then the button turns from 0 to 90 degrees
     * and the sheet slides up from the bottom of the screen over 300 ms.
     */
    private void openAddContact(){
        Tools.trackScreen("InChat - Add people");
        if (chat.getType() == 2){
            btnChatSettings.setVisibility(View.GONE);
            btnAddContact.setVisibility(View.VISIBLE);
        }
        closeActions();
        messagesFragment.deactivateAll();
        isKeyboardOpen = false;
        isAddContactOpen = true;
        CustomAnimationUtils.rotate(btnAddContact, 300, 0, 90, null);
        CustomAnimationUtils.translateY(flAddContact, Tools.getScreenHeight(this), 0, 300, null);
        flAddContact.setVisibility(View.VISIBLE);
        messagesFragment.refreshMembers();
    }

    /**
     * Runs the reverse animations; the sheet is hidden and the type 2 buttons swapped back only
     * when the slide ends, so they do not vanish mid-animation. isAddContactOpen is cleared at
     * once so the keyboard listener resumes.
     */
    private void closeAddContact(){
        CustomAnimationUtils.rotate(btnAddContact, 300, 0, -45, null);
        CustomAnimationUtils.translateY(flAddContact, 0, Tools.getScreenHeight(this), 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                flAddContact.setVisibility(View.GONE);
                if (chat.getType() == 2){
                    btnChatSettings.setVisibility(View.VISIBLE);
                    btnAddContact.setVisibility(View.GONE);
                }
            }
        });
        Tools.hideKeyboard(this);
        isAddContactOpen = false;
    }

    /**
     * Applies the last stored keyboard height to the panel (a stored -1 leaves it unchanged), then
     * watches layouts to measure the real keyboard height and store it for next time.
     */
    private void handleKeyboardHeight(){
        int keyboardHeight = ZiptApp.getSharedPreferences().getCustomInt("keyboard_height");
        if (keyboardHeight != -1){
            ViewGroup.LayoutParams params = flActionsContainer.getLayoutParams();
            params.height = keyboardHeight;
            flActionsContainer.setLayoutParams(params);
        }

        final View decorView = getWindow().getDecorView();
        final ViewGroup.LayoutParams params = flActionsContainer.getLayoutParams();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastVisibleDecorViewHeight;
            private final Rect windowVisibleDisplayFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                // Measuring is paused while the add-contact sheet is open, since its inputs also
                // bring up the keyboard.
                if (!isAddContactOpen) {
                    final int screenHeight = Tools.getScreenHeight(ChatActivity.this);
                    decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                    int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                    // The first layout only records a baseline. After that, the keyboard counts as
                    // opened when the visible height drops by more than 150 px: from 1800 to 1100
                    // it is 700 more.
                    if (lastVisibleDecorViewHeight != 0) {
                        if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                            // The keyboard height is the screen height minus the bottom of the
                            // visible frame: a 1920 px screen with the frame ending at 1100 gives
                            // 820, which is stored and applied to the panel and the photo and
                            // video grids.
                            int currentKeyboardHeight = screenHeight - windowVisibleDisplayFrame.bottom;
                            ZiptApp.getSharedPreferences().setCustomInt("keyboard_height", currentKeyboardHeight);

                            params.height = currentKeyboardHeight;
                            flActionsContainer.setLayoutParams(params);

                            messagesFragment.setEmojiHeight();
                            photosFragment.setHeightOfImage(currentKeyboardHeight);
                            videosFragment.setHeightOfImage(currentKeyboardHeight);

                            // When the reported screen height is at least the actual screen
                            // height, the window stops resizing for the keyboard, since the panel
                            // now takes its place.
                            if (Tools.getScreenHeight(ChatActivity.this) >= Tools.getActualScreenHeight(ChatActivity.this))
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                            openActions();
                        }
                    }

                    lastVisibleDecorViewHeight = visibleDecorViewHeight;
                }
            }
        });
    }

    /**
     * Returns an empty string instead of failing when no chat is loaded.
     */
    public String getChatRoomId(){
        return (chat != null ? chat.getRoomId() : "");
    }

    /**
     * Refreshes the member list in both fragments, then resets the chat's cached members.
     */
    @Override
    public void onFinishAddingContacts() {
        if (messagesFragment != null)
            messagesFragment.refreshMembers();

        if (addContactFragment != null)
            addContactFragment.getUsers();

        chat.resetChatMembers();
    }

    /**
     * Closes the panel and input and clears focus from the window only when something was open;
     * isKeyboardOpen is cleared either way.
     */
    @Override
    public void onKeyboardBackPressed() {
        if (isKeyboardOpen || isActionsOpen){
            closeActions();
            messagesFragment.deactivateAll();
            getActivity().getWindow().getDecorView().clearFocus();
        }
        isKeyboardOpen = false;
    }

    /**
     * A back press first closes the open panel. If the full-size camera was showing, the messages
     * container slides back from one screen height above to 0 over 500 ms and the camera returns
     * to its small form. With nothing open, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (isActionsOpen){
            closeActions();
            messagesFragment.deactivateAll();
            if (isBigCameraOpen){
                CustomAnimationUtils.translateY(rlMessagesContainer, -Tools.getScreenHeight(this), 0f, 500, null);
                messagesFragment.disableActions(true);
                isBigCameraOpen = false;
                camFragment.switchBigCamToSmall();
            }
        }
        else {
            finish();
            super.onBackPressed();
        }
    }

    //<editor-fold desc="Fragment Actions">
    @Override
    public void onTextClick(boolean isKeyboardUp) {
        // Tapping the text field shows the empty fragment, so the panel keeps the keyboard's
        // height below the input.
        isKeyboardOpen = isKeyboardUp;
        switchContent(emptyFragment);
    }

    @Override
    public void onPhotosClick() {
        switchContent(photosFragment);
    }

    /**
     * The one send button serves both grids: when the photos fragment is attached its selection is
     * sent, otherwise the selected videos are.
     */
    @Override
    public void onSendPhotosClick() {
        if (frManager.findFragmentByTag(photosFragment.getClass().toString()) != null) {
            for (Photo photo : photosFragment.getSelectedPhotos()) {
                // Each photo becomes a local placeholder with a random 32-character local id,
                // shown at once; the message then starts its own upload from the file path.
                final Message newTempMsg = new Message();
                newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
                newTempMsg.setRoomId(chat.getRoomId());
                newTempMsg.setLocalId(Tools.generateRandomString(32));
                newTempMsg.setType(2);
                newTempMsg.setCreated(System.currentTimeMillis());
                newTempMsg.setLocalFilePath(photo.getAbsolutePath());

                messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);
                messagesFragment.scrollRecyclerToBottom();
                newTempMsg.uploadFile(photo.getAbsolutePath());

                Tools.scanMedia(photo.getAbsolutePath(), this);
                ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Send Gallery").build());
            }

            messagesFragment.resetInputField();
            photosFragment.clearSelectedPhotos();
        }
        else {
            for (final Video video : videosFragment.getSelectedVideos()) {
                // For a video, a small thumbnail is rendered and saved as a JPEG first, because
                // the video message needs the thumbnail's server id.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                File pictureFile = getOutputMediaFile(2);
                Tools.saveBitmapToFile(thumbnail, pictureFile.getAbsolutePath());

                String mimeType = Tools.getMimeType(pictureFile.getAbsolutePath());
                // Falls back to "application/octet-stream" when no MIME type can be derived from
                // the path.
                if (TextUtils.isEmpty(mimeType))
                    mimeType = "application/octet-stream";

                UploadFileManagement.BackgroundUploader backgroundUploader = new UploadFileManagement.BackgroundUploader(Tools.backend("https://chat.example/spika/v1/file/upload"), pictureFile, mimeType, new UploadFileManagement.OnUploadResponse() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSetMax(int max) {

                    }

                    @Override
                    public void onProgress(int current) {

                    }

                    @Override
                    public void onFinishUpload() {

                    }

                    @Override
                    public void onResponse(boolean isSuccess, String result) {
                        // The video message is created only after the thumbnail upload succeeds;
                        // an unsuccessful upload or an unreadable response leaves no message for
                        // that video.
                        if (isSuccess) {
                            ObjectMapper mapper = new ObjectMapper();

                            try {
                                UploadFileResult data = mapper.readValue(result, UploadFileResult.class);

                                // The server's id for the uploaded thumbnail is stored on the
                                // message so receivers can show a preview.
                                String thumbId = data.result.thumb.id;

                                final Message newTempMsg = new Message();
                                newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
                                newTempMsg.setRoomId(chat.getRoomId());
                                newTempMsg.setLocalId(Tools.generateRandomString(32));
                                newTempMsg.setType(3);
                                newTempMsg.setThumbId(thumbId);
                                newTempMsg.setCreated(System.currentTimeMillis());
                                newTempMsg.setLocalFilePath(video.getAbsolutePath());

                                messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);
                                messagesFragment.scrollRecyclerToBottom();
                                newTempMsg.uploadFile(video.getAbsolutePath());

                                Tools.scanMedia(video.getAbsolutePath(), ChatActivity.this);
                                ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Send Gallery").build());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });

                backgroundUploader.execute();

            }

            messagesFragment.resetInputField();
            videosFragment.clearSelectedVideos();
        }
    }

    @Override
    public void onVideosClick() {
        switchContent(videosFragment);
    }

    /**
     * Sends the selected videos the same way as the video branch of onSendPhotosClick: thumbnail
     * upload first, then the video message and its upload.
     */
    @Override
    public void onSendVideosClick() {
        for (final Video video : videosFragment.getSelectedVideos()) {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            File pictureFile = getOutputMediaFile(2);
            Tools.saveBitmapToFile(thumbnail, pictureFile.getAbsolutePath());

            String mimeType = Tools.getMimeType(pictureFile.getAbsolutePath());
            if (TextUtils.isEmpty(mimeType))
                mimeType = "application/octet-stream";

            UploadFileManagement.BackgroundUploader backgroundUploader = new UploadFileManagement.BackgroundUploader(Tools.backend("https://chat.example/spika/v1/file/upload"), pictureFile, mimeType, new UploadFileManagement.OnUploadResponse() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSetMax(int max) {

                }

                @Override
                public void onProgress(int current) {

                }

                @Override
                public void onFinishUpload() {

                }

                @Override
                public void onResponse(boolean isSuccess, String result) {
                    if (isSuccess) {
                        ObjectMapper mapper = new ObjectMapper();

                        try {
                            UploadFileResult data = mapper.readValue(result, UploadFileResult.class);

                            String thumbId = data.result.thumb.id;

                            final Message newTempMsg = new Message();
                            newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
                            newTempMsg.setRoomId(chat.getRoomId());
                            newTempMsg.setLocalId(Tools.generateRandomString(32));
                            newTempMsg.setType(3);
                            newTempMsg.setThumbId(thumbId);
                            newTempMsg.setCreated(System.currentTimeMillis());
                            newTempMsg.setLocalFilePath(video.getAbsolutePath());

                            messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);
                            messagesFragment.scrollRecyclerToBottom();
                            newTempMsg.uploadFile(video.getAbsolutePath());

                            Tools.scanMedia(video.getAbsolutePath(), ChatActivity.this);
                            ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Send Gallery").build());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

            backgroundUploader.execute();

        }

        messagesFragment.resetInputField();
        videosFragment.clearSelectedVideos();
    }

    /**
     * The recording length is carried in the message text; the file itself is uploaded from
     * filePath.
     */
    @Override
    public void onAudioSend(String filePath, String audioLength) {
        final Message newTempMsg = new Message();
        newTempMsg.setMessage(audioLength);
        newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
        newTempMsg.setRoomId(chat.getRoomId());
        newTempMsg.setLocalId(Tools.generateRandomString(32));
        newTempMsg.setType(5);
        newTempMsg.setCreated(System.currentTimeMillis());
        newTempMsg.setLocalFilePath(filePath);

        messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);
        messagesFragment.scrollRecyclerToBottom();
        newTempMsg.uploadFile(filePath);

        Tools.scanMedia(filePath, this);
    }

    /**
     * Closes the panel when recording becomes unavailable, then shows or hides the record control
     * to match.
     */
    @Override
    public void hideShowAudio(boolean isAvailable) {
        if (!isAvailable){
            closeActions();
            messagesFragment.deactivateAll();
        }

        messagesFragment.isRecordVisible = isAvailable;
        messagesFragment.hideShowRecordAudio();
    }

    /**
     * The address is optional and only set when non-empty; the coordinates travel on the message
     * and the map image is uploaded as its file.
     */
    @Override
    public void sendLocationClicked(Photo photo, double lat, double lon, String address) {
        final Message newTempMsg = new Message();
        newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
        newTempMsg.setRoomId(chat.getRoomId());
        newTempMsg.setLocalId(Tools.generateRandomString(32));
        newTempMsg.setType(7);
        newTempMsg.setCreated(System.currentTimeMillis());
        if (!TextUtils.isEmpty(address))
            newTempMsg.setMessage(address);
        newTempMsg.setLat(lat);
        newTempMsg.setLon(lon);

        messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);
        messagesFragment.scrollRecyclerToBottom();
        newTempMsg.uploadFile(photo.getAbsolutePath());
    }

    @Override
    public void onStickersClick() {

    }

    @Override
    public void onLocationClick() {
        switchContent(locationFragment);
    }

    @Override
    public void onRecordClick() {
        switchContent(recordFragment);
    }

    @Override
    public void onFilesClick() {
        switchContent(filesFragment);
    }

    /**
     * The flags are set after switchContent so the panel counts as open with the keyboard up, and
     * a back press closes it.
     */
    @Override
    public void onGifClick() {
        messagesFragment.scrollRecyclerToBottom();
        switchContent(emptyFragment);
        isActionsOpen = true;
        isKeyboardOpen = true;
    }

    /**
     * Closes the panel before sending so the GIF appears in the list without the panel over it.
     */
    @Override
    public void onGiphySend(GiphyInfo.GifInfo giphy) {
        closeActions();
        sendGiphy(giphy);
    }

    /**
     * Clears any photo or video selection so a later send does not pick it up.
     */
    @Override
    public void onAddContactClick() {
        openAddContact();
        photosFragment.clearSelectedPhotos();
        videosFragment.clearSelectedVideos();
    }

    @Override
    public void showSendMessagesPhotoAction(boolean isShow, int noOfSelectedPhotos) {
        messagesFragment.showSendIcon(isShow, noOfSelectedPhotos);
    }

    @Override
    public void showSendMessagesVideoAction(boolean isShow, int noOfVideos) {
        messagesFragment.showSendIconForVideos(isShow, noOfVideos);
    }

    /**
     * Empty text is ignored.
     */
    @Override
    public void onSendMessageClick(String text) {
        if (!TextUtils.isEmpty(text))
            sendMessage(text);
    }

    @Override
    public void onCamClick() {
        Tools.trackScreen("InChat - Camera");
        switchContent(camHolderFragment);
    }
    //</editor-fold>

    //<editor-fold desc="Cam Actions">
    @Override
    public void onCameraBigClick() {
        CustomAnimationUtils.translateY(rlMessagesContainer, 0f, -Tools.getScreenHeight(this), 500, null);
        messagesFragment.disableActions(false);
        isBigCameraOpen = true;
    }

    @Override
    public void onCameraSmallClick() {
        // The reverse of onCameraBigClick: slides the container back to 0 and re-enables the
        // actions.
        CustomAnimationUtils.translateY(rlMessagesContainer, -Tools.getScreenHeight(this), 0f, 500, null);
        messagesFragment.disableActions(true);
        isBigCameraOpen = false;
    }

    /**
     * Same placeholder-then-upload flow as a gallery photo, used for a picture just taken.
     */
    @Override
    public void onSendImageClick(File file) {
        final Message newTempMsg = new Message();
        newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
        newTempMsg.setRoomId(chat.getRoomId());
        newTempMsg.setLocalId(Tools.generateRandomString(32));
        newTempMsg.setType(2);
        newTempMsg.setCreated(System.currentTimeMillis());
        newTempMsg.setLocalFilePath(file.getAbsolutePath());

        messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);
        messagesFragment.scrollRecyclerToBottom();
        newTempMsg.uploadFile(file.getAbsolutePath());

        Tools.scanMedia(file.getAbsolutePath(), this);
    }

    /**
     * The thumbnail id comes from the camera fragment, so the video message can be shown and
     * uploaded at once.
     */
    @Override
    public void onSendVideoClick(File fileVideo, String thumbId) {
        final Message newTempMsg = new Message();
        newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
        newTempMsg.setRoomId(chat.getRoomId());
        newTempMsg.setLocalId(Tools.generateRandomString(32));
        newTempMsg.setType(3);
        newTempMsg.setCreated(System.currentTimeMillis());
        newTempMsg.setThumbId(thumbId);
        newTempMsg.setLocalFilePath(fileVideo.getAbsolutePath());

        messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);
        messagesFragment.scrollRecyclerToBottom();
        newTempMsg.uploadFile(fileVideo.getAbsolutePath());

        Tools.scanMedia(fileVideo.getAbsolutePath(), this);
    }
    //</editor-fold>

    //<editor-fold desc="Typing Actions">
    @Override
    public void onTyping(int length) {
        if (length > 0 && typingType == TypingType.BLANK) {
            setTyping(1);
            typingType = TypingType.TYPING;
        } else {
            if (length == 0 && typingType == TypingType.TYPING) {
                setTyping(0);
                typingType = TypingType.BLANK;
            }
        }
    }

    /**
     * Goes through emitMessage, so it is dropped while the socket or the login is not ready.
     */
    private void setTyping(int type){
        JSONObject emitSendTyping = EmitJsonCreator.createEmitSendTypingMessage(type, chat.getRoomId());
        emitMessage("sendTyping", emitSendTyping);
    }

    private void sendUserRemoved(){

    }

    /**
     * Typing events echoed for this user are ignored. A type 0 event removes the sender and clears
     * the indicator when nobody is left; any other type moves the sender to the end of the list.
     * Both paths use UserChat's equality to find an existing entry.
     */
    private void onTyping(final SendTyping typing){
        if (!typing.user.userID.equals(GlobalMe.getMe().getMyPhoneNumberWebSocket())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (typing.type == 0) {
                        if (typingUsers.contains(typing.user))
                            typingUsers.remove(typing.user);

                        if (typingUsers.size() < 1)
                            messagesFragment.removeTyping();
                        else
                            generateTypingString();
                    }
                    else {
                        if (typingUsers.contains(typing.user))
                            typingUsers.remove(typing.user);

                        typingUsers.add(typing.user);
                        generateTypingString();
                    }
                }
            });
        }
    }

    /**
     * Joins the display names of all typing users. A name from the member list replaces the
     * event's name when the member's phone id equals "+" plus the user id. ["Ana", "Bo"] gives
     * "Ana, Bo, ", the last two characters are cut to "Ana, Bo", and the plural string is used for
     * more than one user.
     */
    private void generateTypingString(){
        String typingText = "";

        for (UserChat item : typingUsers){
            String name = item.name;
            for (ChatMemberUser chatMember : chatMembers){
                if (chatMember.getPhoneNumberId().equals("+" + item.userID))
                    name = chatMember.getName();
            }

            typingText += name + ", ";
        }

        // Needs at least one typing user; both callers reach this only with a non-empty list.
        typingText = typingText.substring(0, typingText.length() - 2);

        if (typingUsers.size() > 1)
            messagesFragment.addTyping(String.format("%s %s", typingText, getString(R.string.keyaretyping)));
        else
            messagesFragment.addTyping(String.format("%s %s", typingText, getString(R.string.keyistyping)));
    }
    //</editor-fold>

    private void onUserRemoved(final UserRemoved userRemoved){
        // Each removed number is deleted from this chat's members in the database with a leading
        // "+" and the member list is refreshed. When the number is this user's own, the socket is
        // stopped after a final "not typing" event, the chat is marked as having removed this
        // user, and the input is hidden.
        String myPhonenumberSocket = GlobalMe.getMe().getMyPhoneNumberWebSocket();

        for (final String number : userRemoved.users){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatSpice.deleteChatMemberByNumberIdFromDb(String.format("+%s", number), getChatRoomId());
                    messagesFragment.refreshMembers();
                }
            });


            if (number.equals(myPhonenumberSocket)){
                if (mSocket != null) {
                    setTyping(0);
                    mSocket.disconnect();
                    mSocket.off();
                }

                chat.setRemovedMeFromChat(1);
                chat.save();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (messagesFragment != null){
                            closeActions();
                            messagesFragment.hideInputField();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds a type 1 text message. In a type 3 chat it becomes type 8 and goes through the SMS
     * path instead of the socket; otherwise it is stored and shown before being emitted, and an
     * analytics event is sent for chat types 2 and 1.
     */
    protected void sendMessage(String msg){
        MessageHelper messageHelper = new MessageHelper();
        messageHelper.userID = GlobalMe.getMe().getMyPhoneNumberWebSocket();
        messageHelper.roomID = chat.getRoomId();
        messageHelper.localID = Tools.generateRandomString(32);
        messageHelper.type = 1;
        messageHelper.message = msg;
        messageHelper.created = System.currentTimeMillis();

        if (chat.getType() == 3){
            messageHelper.type = 8;
            sendSMS(messageHelper);
        }
        else {
            onMessageSent(messageHelper);

            JSONObject emitMessage = EmitJsonCreator.createEmitSendMessage(messageHelper);
            emitMessage("sendMessage", emitMessage);

            if (chat.getType() == 2)
                ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Send in Group").build());
            else if (chat.getType() == 1)
                ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Send Message").build());
        }
    }

    /**
     * The single gate for socket sends. While disconnected or logged out, the call does nothing; a
     * text message then stays without a server id, which is the condition sendUnsentMessages looks
     * for.
     */
    protected void emitMessage(String emitType, JSONObject jsonObject){
        if (isSocketConnected && isLoggedIn && mSocket != null) {
            mSocket.emit(emitType, jsonObject);

            if (emitType.equals("sendMessage")){
                // A sound from the app's raw resources plays for each sent chat message, but not
                // for typing or read events.
                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.office);
                RingtoneManager.getRingtone(this, soundUri).play();
            }
        }
    }

    /**
     * Builds the outgoing message from the adapter item and the upload result, stores it, and
     * emits it. With a null result, only the adapter item's fields are sent.
     */
    public void sendFile(Message messageFromAdapter, UploadFileResult result){
        MessageHelper message = new MessageHelper();
        message = MessageSpice.setMessageToHelper(message, messageFromAdapter);

        // Type 3 attaches the uploaded file but replaces its thumbnail with one carrying only the
        // adapter item's thumb id; type 6 sends a URL built from the uploaded file id as the text;
        // every other type attaches the upload result.
        if (result != null && result.result != null) {
            if (messageFromAdapter.getType() == 3) {
                message.file = result.result;

                FileModelDetails thumb = new FileModelDetails();
                thumb.id = messageFromAdapter.getThumbId();
                message.file.thumb = thumb;
            }
            else if (messageFromAdapter.getType() == 6){
                message.message = Tools.getFileUrlFromId(result.result.file.id);
            }
            else
                message.file = result.result;
        }

        // A failed database write is only printed; the message is still emitted.
        try{
            MessageSpice.setMessageToDb(message, chat);
        }
        catch (DBWritingException e) {
            e.printStackTrace();
        }

        JSONObject emitMessage = EmitJsonCreator.createEmitSendMessage(message);
        emitMessage("sendMessage", emitMessage);
    }

    /**
     * Stickers go out as type 4 with the sticker URL as the text.
     */
    private void sendSticker(String stickerUrl){
        MessageHelper messageHelper = new MessageHelper();
        messageHelper.userID = GlobalMe.getMe().getMyPhoneNumberWebSocket();
        messageHelper.roomID = chat.getRoomId();
        messageHelper.localID = Tools.generateRandomString(32);
        messageHelper.type = 4;
        messageHelper.message = stickerUrl;
        messageHelper.created = System.currentTimeMillis();

        onMessageSent(messageHelper);

        JSONObject emitMessage = EmitJsonCreator.createEmitSendMessage(messageHelper);
        emitMessage("sendMessage", emitMessage);
    }

    /**
     * A link from Dropbox or Google Drive is sent as a type 6 message whose text is the URL.
     */
    private void sendFile(String fileUrl){
        MessageHelper messageHelper = new MessageHelper();
        messageHelper.userID = GlobalMe.getMe().getMyPhoneNumberWebSocket();
        messageHelper.roomID = chat.getRoomId();
        messageHelper.localID = Tools.generateRandomString(32);
        messageHelper.type = 6;
        messageHelper.message = fileUrl;
        messageHelper.created = System.currentTimeMillis();

        onMessageSent(messageHelper);

        JSONObject emitMessage = EmitJsonCreator.createEmitSendMessage(messageHelper);
        emitMessage("sendMessage", emitMessage);
    }

    /**
     * A GIF goes out as type 1 text "GIF", with the Giphy details in the data field as JSON.
     */
    private void sendGiphy(GiphyInfo.GifInfo giphy){
        MessageHelper messageHelper = new MessageHelper();
        messageHelper.userID = GlobalMe.getMe().getMyPhoneNumberWebSocket();
        messageHelper.roomID = chat.getRoomId();
        messageHelper.localID = Tools.generateRandomString(32);
        messageHelper.type = 1;
        messageHelper.message = "GIF";
        messageHelper.created = System.currentTimeMillis();
        messageHelper.data = giphy.getGiphyJSON().toString();

        onMessageSent(messageHelper);

        JSONObject emitMessage = EmitJsonCreator.createEmitSendMessage(messageHelper);
        emitMessage("sendMessage", emitMessage);
    }

    private void sendOpenMessage(String messageId){
        List<String> messagesIds = new ArrayList<>();
        messagesIds.add(messageId);
        sendOpenMessage(messagesIds);
    }

    /**
     * The ids are copied in onPreExecute, on the calling thread, so the background status writes
     * use their own list even when the caller clears newOpenMessageList right after this returns.
     * The "openMessage" event is built from the list immediately, before that clear.
     */
    private void sendOpenMessage(final List<String> messagesIds){
        new AsyncTask<Void, Void, Void>(){
            List<String> local = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                local.addAll(messagesIds);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    for (String s : local) {
                        try {
                            // Status 1 is written for each opened message; one failing write is
                            // printed and the loop goes on.
                            MessageSpice.updateStatus(s, 1);
                        } catch (DBWritingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception ignored){}

                return null;
            }
        }.execute();

        JSONObject emitOpenMessage = EmitJsonCreator.createEmitOpenMessage(messagesIds);
        emitMessage("openMessage", emitOpenMessage);
    }

    /**
     * Stores the outgoing message, then shows it as sent; when the database write fails it is not
     * shown.
     */
    private void onMessageSent(MessageHelper sendMessage){
        try {
            Message message = MessageSpice.setMessageToDb(sendMessage, chat);
            messagesFragment.getMessagesAdapter().addSentMessage(message);
            messagesFragment.scrollRecyclerToBottom();
        } catch (DBWritingException e) {
            e.printStackTrace();
        }
    }

    /**
     * An echo of this user's message turns the local placeholder into its delivered form; anything
     * else is stored, shown, announced with a sound, reported as opened and counted in analytics.
     * The scroll is posted because socket events arrive off the UI thread.
     */
    private void onMessageReceived (MessageHelper messageHelper){
        // my message check
        if (isMyMsg(messageHelper))
            checkMyMessage(messageHelper);
        else {
            try {
                Message msg = MessageSpice.setMessageToDb(messageHelper, chat);
                messagesFragment.getMessagesAdapter().addReceivedMessage(msg);

                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.at_your_door);
                RingtoneManager.getRingtone(this, soundUri).play();

                if (!messageHelper.user.userID.equals(GlobalMe.getMe().getMyPhoneNumberWebSocket()))
                    sendOpenMessage(messageHelper._id);

                ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Receive Message").build());
            } catch (DBWritingException e) {
                e.printStackTrace();
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messagesFragment.scrollRecyclerToBottom();
            }
        });
    }

    /**
     * Compares this user's digits-only phone number with the sender id. A MessageHelper uses
     * userID, or the nested user's id when that is empty; a Message uses getUserId; any other
     * object counts as not mine.
     */
    private boolean isMyMsg(Object message) {
        boolean equals = false;

        if (message instanceof MessageHelper) {
            String s = !TextUtils.isEmpty(((MessageHelper) message).userID) ? ((MessageHelper) message).userID : ((MessageHelper) message).user.userID;

            equals = GlobalMe.getMe().getMyPhoneNumberDigitsOnly().equals(s);
        } else if (message instanceof Message)
            equals = GlobalMe.getMe().getMyPhoneNumberDigitsOnly().equals(((Message) message).getUserId());

        return equals;
    }

    /**
     * Replaces the temporary stored message with the server's version and marks the adapter item
     * as delivered.
     */
    private void checkMyMessage(MessageHelper messageHelper){
        try {
            Message msg = MessageSpice.updateTempMessageToDb(messageHelper);
            messagesFragment.getMessagesAdapter().setDeliveredMessage(msg);
        } catch (DBWritingException e) {
            e.printStackTrace();
        }
    }

    private void onMessagesUpdated(List<MessageHelper> messageHelpers){
        messagesFragment.getMessagesAdapter().updateMessages(messageHelpers);
    }

    /**
     * SMS is sent only when a room id is present; the panel and input are closed first.
     */
    private void sendSMS(MessageHelper messageHelper){
        if (!TextUtils.isEmpty(messageHelper.roomID)){
            closeActions();
            messagesFragment.deactivateAll();

            finalSendSMSCall(messageHelper, true);
        }
    }

    /**
     * Dispatches results by request code: 77 settings, 1010 Dropbox chooser, 1212 Google Play
     * services resolution, 1111 Drive file picker, GALLERY_RESULT gallery, 1414 system file
     * picker. Each branch acts only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 77 && resultCode == RESULT_OK){
            if (data != null && data.getExtras() != null && data.getExtras().getBoolean("leave_conversation", false))
                finish();
            else{
                // The chat is reloaded by id so name and member changes made in settings show up,
                // and the add-contact fragment is rebound to it.
                chat = ChatSpice.getChatById(chat.getId());
                tvChatName.setText(chat.getChatName());
                addContactFragment.setChat(chat);
                addContactFragment.getUsers();
            }
        }
        else if (requestCode == 1010 && resultCode == RESULT_OK) {
            DbxChooser.Result result = new DbxChooser.Result(data);
            if (!TextUtils.isEmpty(result.getLink().toString()))
                sendFile(result.getLink().toString());
        }
        else if (requestCode == 1212 && resultCode == RESULT_OK){
            // The resolution fixed the connection problem, so connecting again leads to
            // onConnected and the Drive picker.
            googleApiClient.connect();
        }
        else if (requestCode == 1111 && resultCode == RESULT_OK){
            DriveId driveId = data.getParcelableExtra("response_drive_id");
            DriveFile selectedFile = Drive.DriveApi.getFile(googleApiClient, driveId);

            PendingResult<DriveResource.MetadataResult> selectedFileMetadata = selectedFile.getMetadata(googleApiClient);
            selectedFileMetadata.setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                @Override
                public void onResult(DriveResource.MetadataResult metadataResult) {
                    // The chosen file is shared as a link: the alternate link is preferred, then
                    // the embed link; with neither, nothing is sent.
                    Metadata fileMetadata = metadataResult.getMetadata();
                    String fileUrl = null;
                    if (!TextUtils.isEmpty(fileMetadata.getAlternateLink()))
                        fileUrl = fileMetadata.getAlternateLink();
                    else if (!TextUtils.isEmpty(fileMetadata.getEmbedLink()))
                        fileUrl = fileMetadata.getEmbedLink();
                    if (!TextUtils.isEmpty(fileUrl)) {
                        sendFile(fileUrl);
                    }
                }
            });
        }
        else if (requestCode == GALLERY_RESULT && resultCode == RESULT_OK){
            String selected_image_path;

            // Above API 18 a missing intent is skipped; below, any failure while reading the URI
            // is caught and printed.
            if (Build.VERSION.SDK_INT > 18) {
                if (data != null) {
                    Uri _uri = data.getData();

                    selected_image_path = Tools.getDocumentPath(this, _uri);
                    onFromGalleryImage(selected_image_path);
                }
            }
            else {
                try {
                    Uri selected_image = data.getData();
                    selected_image_path = Tools.getDocumentPath(this, selected_image);
                    onFromGalleryImage(selected_image_path);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if (requestCode == 1414 && resultCode == RESULT_OK){
            Uri uri = data.getData();
            String path = FileHelper.getPath(getBaseContext(), uri);

            // A type 6 placeholder with empty text is built for the picked file; it is added to
            // the list after 1500 ms, while its upload starts at once.
            final Message newTempMsg = new Message();
            newTempMsg.setMessage("");
            newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
            newTempMsg.setRoomId(chat.getRoomId());
            newTempMsg.setLocalId(Tools.generateRandomString(32));
            newTempMsg.setType(6);
            newTempMsg.setCreated(System.currentTimeMillis());
            newTempMsg.setLocalFilePath(path);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);

                    messagesFragment.scrollRecyclerToBottom();
                }
            }, 1500);
            newTempMsg.uploadFile(path);
            Tools.scanMedia(path, this);

        }
    }

    /**
     * An "video/mp4" MIME type sends the item as a video (type 3) and anything else as a photo
     * (type 2); both are added after a 1500 ms delay and then uploaded from the path.
     */
    protected void onFromGalleryImage(final String path) {

        if (Tools.getMimeType(path).equals("video/mp4")) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Message newTempMsg = new Message();
                    newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
                    newTempMsg.setRoomId(chat.getRoomId());
                    newTempMsg.setLocalId(Tools.generateRandomString(32));
                    newTempMsg.setType(3);
                    newTempMsg.setCreated(System.currentTimeMillis());
                    newTempMsg.setLocalFilePath(path);
                    messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);
                    messagesFragment.scrollRecyclerToBottom();
                    newTempMsg.uploadFile(path);

                    Tools.scanMedia(path, ChatActivity.this);

                }
            }, 1500);



        } else {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Message newTempMsg = new Message();
                    newTempMsg.setUserId(GlobalMe.getMe().getMyPhoneNumberWebSocket());
                    newTempMsg.setRoomId(chat.getRoomId());
                    newTempMsg.setLocalId(Tools.generateRandomString(32));
                    newTempMsg.setType(2);
                    newTempMsg.setCreated(System.currentTimeMillis());
                    newTempMsg.setLocalFilePath(path);
                    messagesFragment.getMessagesAdapter().addSentMessage(newTempMsg);
                    messagesFragment.scrollRecyclerToBottom();
                    newTempMsg.uploadFile(path);

                    Tools.scanMedia(path, ChatActivity.this);
                    ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Send Gallery").build());

                }
            }, 1500);
        }

    }

    /**
     * Builds a Drive client for file access. When connected it opens Drive's file picker with
     * request 1111. A failure that has a resolution starts it with request 1212, whose result
     * reconnects; one without a resolution shows the Play services error dialog.
     */
    @Override
    public void onGoogleDriveClick() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        IntentSender intentSender = Drive.DriveApi
                                .newOpenFileActivityBuilder()
                                .build(googleApiClient);
                        try {
                            startIntentSenderForResult(intentSender, 1111, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        if (!connectionResult.hasResolution()) {
                            // show the localized error dialog.
                            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0).show();
                            return;
                        }
                        try {
                            connectionResult.startResolutionForResult(getActivity(), 1212);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }

                })
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onDropboxClick() {
        // Opens the Dropbox chooser asking for a preview link; the result comes back under request
        // 1010.
        DbxChooser mChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");
        mChooser.forResultType(DbxChooser.ResultType.PREVIEW_LINK).launch(this, 1010);
    }

    @Override
    public void onFileClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        //sets the select file to all types of files
        intent.setType("*/*");
        //allows to select data and return it
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        //starts new activity to select file and return data
        Intent chooserIntent = Intent.createChooser(intent, "Open file");
        // The picked file comes back under request 1414 and is sent as a type 6 message.
        startActivityForResult(chooserIntent, 1414);
    }
    //</editor-fold>

    private void finalSendSMSCall(final MessageHelper messageHelper, boolean addToAdapter){
        // Stores the SMS message and optionally adds it to the list, then sends it through the SMS
        // API. On failure a dialog offers a retry, which calls this again with addToAdapter false
        // so the message is not listed twice.
        try {
            Message message = MessageSpice.setMessageToDb(messageHelper, chat);

            if (addToAdapter)
                messagesFragment.getMessagesAdapter().addSentMessage(message);

            ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Messaging - SMS sent").build());
        } catch (DBWritingException e) {
            e.printStackTrace();
        }

        SMSApi.SendSMS sendSMS = new SMSApi.SendSMS(this, messageHelper.message, messageHelper.roomID);
        getSpiceManager().execute(sendSMS, new CustomSpiceListener<Boolean>(this) {
            @Override
            public void onRequestSuccess(Boolean isSuccess) {
                super.onRequestSuccess(isSuccess);
                // The panel is closed only on a reported success; a false result leaves it open
                // without an error dialog.
                if (isSuccess)
                    closeActions();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                closeActions();
                errorWhileSendingSms(messageHelper);
            }
        });
    }

    /**
     * Two-button error dialog: the left button dismisses, the right one retries the same message.
     */
    private void errorWhileSendingSms(final MessageHelper messageHelper){
        final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null, getString(R.string.keyError), getString(R.string.e_sms_sending_error));
        dialog.setButtonLeftText(getString(R.string.dismiss));
        dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
            @Override
            public void onLeftBtnClick() {
                dialog.dismiss();
            }
        });

        dialog.setButtonRightText(getString(R.string.try_again));
        dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
            @Override
            public void onRightBtnClick() {
                finalSendSMSCall(messageHelper, false);
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
    }

    /**
     * Type 3 names an .mp4 in the video folder and type 2 a .jpg in the image folder, both from
     * the current time in milliseconds; any other type returns null.
     */
    private File getOutputMediaFile(int type) {
        // Create a media file name
        File mediaFile = null;
        if (type == 3) {
            mediaFile = new File(LocalFilesManagement.getVideoFolder(), System.currentTimeMillis() + "_video" + ".mp4");

        } else if (type == 2) {
            mediaFile = new File(LocalFilesManagement.getImageFolder(), System.currentTimeMillis() + "_image" + ".jpg");
        }

        return mediaFile;
    }

    //<editor-fold desc="API23 handle">
    private List<String> permissionsList = new ArrayList<>();

    /**
     * From API 23, collects whichever of camera and audio recording are still denied. If any are,
     * the camera entry is hidden and both are requested together; otherwise the camera fragment is
     * added right away.
     */
    private void handleCameraPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsList = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
                permissionsList.add(Manifest.permission.CAMERA);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
                permissionsList.add(Manifest.permission.RECORD_AUDIO);

            if (!permissionsList.isEmpty()){
                messagesFragment.isCamVisible = false;
                messagesFragment.hideShowCam();
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
            else
                initCameraFragment();
        }
        else
            initCameraFragment();
    }

    /**
     * Type 3 chats get no camera. The fragment is added with state loss allowed because this can
     * run from a permission callback.
     */
    private void initCameraFragment(){
        if (chat.getType() != 3) {
            messagesFragment.isCamVisible = true;
            camFragment = CamFragment.newInstance();
            FragmentTransaction transaction2 = frManager.beginTransaction();
            transaction2.add(R.id.fl_cam_container, camFragment);
            transaction2.addToBackStack(null);
            transaction2.commitAllowingStateLoss();
        }
    }

    /**
     * Only audio recording is needed for a call; if it is denied it is requested under 7788, whose
     * result calls startAudioCallWithPermission(true).
     */
    private void startVoiceCall(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
                permissionsList.add(Manifest.permission.RECORD_AUDIO);

            if (!permissionsList.isEmpty())
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 7788);
            else
                startAudioCallWithPermission(false);
        }
        else
            startAudioCallWithPermission(false);
    }

    /**
     * Checks the stored internet flag first. The number to call is the other member's phone id for
     * chats flagged isZiptChat that have one, otherwise the room id; an empty number does nothing.
     */
    private void startAudioCallWithPermission(boolean afterPermissionResult){
        if (!ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus")){
            final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getResources().getString(R.string.notice), getResources().getString(R.string.no_internet_connection_new));
            dialog.setButtonRightText(getResources().getString(R.string.keyOk));
            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    dialog.dismiss();
                }
            });
            dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
        }
        else{
            String phoneNumberOne;

            if (isZiptChat && chat.getOtherChatMember() != null)
                phoneNumberOne = chat.getOtherChatMember().getPhoneNumberId();
            else
                phoneNumberOne = chat.getRoomId();

            final Users user = UserHelper.findUser(phoneNumberOne);
            final String phoneNumber = phoneNumberOne;

            if (!TextUtils.isEmpty(phoneNumber)) {
                // For a user where isZipt() holds, a dialog picks the call kind: the left button
                // sets type 0, the right type 1, before starting CallActivity. Other users are
                // called directly.
                if (user.isZipt()) {
                    final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null, getString(R.string.keyChoose), getString(R.string.string1));
                    errorDialog.setButtonLeftText(getString(R.string.keyZiptOut));
                    errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                        @Override
                        public void onLeftBtnClick() {
                            user.setZiptType(0);
                            CallActivity.startActivity(user, phoneNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, getSpiceManager(), ChatActivity.this);
                            errorDialog.dismiss();
                        }
                    });
                    errorDialog.setButtonRightText(getString(R.string.zipt_free));
                    errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            user.setZiptType(1);
                            CallActivity.startActivity(user, phoneNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, getSpiceManager(), ChatActivity.this);
                            errorDialog.dismiss();
                        }
                    });
                    errorDialog.setIsCancelable(true);

                    // After a permission result the dialog is shown from a background task after a
                    // 1 s pause, instead of at once.
                    if (afterPermissionResult){
                        new AsyncTask<Void, Void, Void>(){
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                errorDialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
                                return null;
                            }
                        }.execute();
                    }
                    else
                        errorDialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
                }
                else
                    CallActivity.startActivity(user, phoneNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, getSpiceManager(), ChatActivity.this);
            }
        }
    }

    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 226;

    /**
     * For 226, one result or two results all granted add the camera and show its entry; a single
     * denied result changes nothing; any other count, such as an empty result, hides the camera
     * entry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                if (grantResults.length == 1){
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        initCameraFragment();
                        messagesFragment.isCamVisible = true;
                        messagesFragment.hideShowCam();
                    }
                }
                else if (grantResults.length == 2){
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                        initCameraFragment();
                        messagesFragment.isCamVisible = true;
                        messagesFragment.hideShowCam();
                    }
                }
                else {
                    messagesFragment.isCamVisible = false;
                    messagesFragment.hideShowCam();
                }
                break;
            }
            // This result and RecordFragment's are handed to the fragments that requested them.
            case LocationFragment.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                locationFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            // The call starts only when the first result for 7788 is a grant.
            case 7788:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startAudioCallWithPermission(true);

                break;
            case RecordFragment.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                recordFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }
    //</editor-fold>

    BroadcastReceiver webStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a back-online broadcast for any chat but type 3, the login is repeated with the
            // cached history values, but only after a previous offline broadcast, since isOnline
            // starts true. Going offline stops the socket and records that state.
            boolean netStatusOffline = intent.getBooleanExtra("InternetStatusOffline", false);

            if (!netStatusOffline && chat.getType() != 3 && !isOnline){
                chatLogin(isNew, newestMessageId);
                isOnline = true;
            }

            if (netStatusOffline){
                if (mSocket != null){
                    mSocket.disconnect();
                    mSocket.off();
                }
                isOnline = false;
            }
        }
    };

    /**
     * Starts true, so the first online broadcast does not repeat the login that getFromDb already
     * started.
     */
    private boolean isOnline = true;

    /**
     * Runs after each socket connect: queued read receipts are sent and the queue cleared, then
     * the pending initial text is sent on the UI thread.
     */
    BroadcastReceiver socketConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (newOpenMessageList != null && !newOpenMessageList.isEmpty()){
                sendOpenMessage(newOpenMessageList);
                newOpenMessageList.clear();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(textMessageFromCreateChat))
                        sendMessage(textMessageFromCreateChat);
                }
            });

            // When the chat was opened with a text to send, that text is sent on the first connect
            // only, and unsent messages are not resent on that connect.
            if (TextUtils.isEmpty(textMessageFromCreateChat))
                sendUnsentMessages();
            else
                textMessageFromCreateChat = null;
        }
    };

    public enum TypingType {
        TYPING,
        BLANK
    }
}
