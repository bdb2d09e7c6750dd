/*
 * Shows a chat's messages in a RecyclerView, one inflated row per Message, each row holding two
 * halves: one for messages the current user sent and one for everyone else, with only the matching
 * half made visible. Messages enter through setData, addData, addSentMessage and
 * addReceivedMessage, and status updates come through setDeliveredMessage, updateMessages and
 * setSeenStatus; each of these changes the shared list and then calls notifyUiThread, which posts
 * notifyDataSetChanged to the UI thread. onBindViewHolder first resets every view in the row, then
 * decides the sender and whether the row joins a chain with the message above, and then takes one
 * branch per message type number. Upload and download progress reach a row through listeners that
 * binding attaches to the Message and clears again at the start of that message's next bind. Audio
 * playback uses one MediaPlayer and one Timer held by the adapter, so starting a clip stops the
 * one that was playing.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.draronia.android.ChatActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Message;
import com.draronia.android.database.spice.MessageSpice;
import com.draronia.android.dialogs.ChatMsgOptDialog;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.GiphyDialog;
import com.draronia.android.dialogs.ImageDialog;
import com.draronia.android.dialogs.UserProfileDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.chat.GetNewMessagesResult;
import com.draronia.android.models.chat.MessageHelper;
import com.draronia.android.models.chat.UploadFileResult;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.chat.utils.LogCS;
import com.draronia.android.utils.chat.utils.MessageSortByCreated;
import com.draronia.android.views.fonts.FontsHolder;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for displaying messages from users.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    /**
     * Fragment tag for the one-time save-to-gallery question shown when one of my type 2 images is
     * tapped.
     */
    public static final String DIALOG_TAG = "DialogMessageAdapter";

    /**
     * Extra top margin in pixels for the row at position 0; while it is 0, binding position 0
     * leaves that row's margins as the recycled layout params already had them.
     */
    private int firstItemMarginTop = 0;
    /**
     * Notified from onBindViewHolder each time position 0 is bound, which the comments below tie
     * to loading more messages; a null listener is skipped.
     */
    private OnLastItemListener listenerLastItem;
    /**
     * Receives the result of every upload started from my image, sound, video and document rows;
     * each caller checks it for null first.
     */
    private OnSendUploadedFileMessage listenerSendUploadedFile;
    /**
     * User count of the chat. A value of 1 picks the pink background for other people's bubbles,
     * values above 1 show the sender's name, and seen status is set only while this count is at
     * least the size of a message's seenBy list.
     */
    private int noOfUsersInChat = 0;
    /**
     * Backing list for all positions. setData stores the caller's list object itself, and most
     * inserts re-sort it with MessageSortByCreated, but addSentMessage appends without sorting.
     */
    private List<Message> data = new ArrayList<>();
    /**
     * Message ids already taken by addReceivedMessage, used to drop repeats. Only that method
     * reads or writes it, so clearMessages leaves it filled and an id accepted once stays rejected
     * afterwards.
     */
    private List<String> receivedMessages = new ArrayList<>();
    /**
     * True from a successful start in startPlayingAudioFile until stopPlayingAudioFile runs; both
     * methods read it to decide whether a previous player has to be torn down.
     */
    private boolean isPlaying = false;
    /**
     * Fires once a second while a clip plays to push the elapsed seconds into the playing Message;
     * it is set back to null on each stop and on a failed start.
     */
    private Timer audioTimer = null;
    /**
     * Seconds counted by audioTimer for the current clip; it is incremented on the timer's own
     * thread and reset to 0 whenever playback stops or a new clip replaces the old one.
     */
    private int ticks = 0;
    /**
     * The one player shared by every audio row; a new one is created for each start and released
     * on each stop.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Host activity, used for strings, resources, runOnUiThread and starting intents. Dialog code
     * casts it to BaseActivity, and the image, GIF and save-prompt paths cast it to ChatActivity,
     * so those paths need a ChatActivity host.
     */
    private Activity activity;

    // In constructor we need 2 listeners. Listening for when last position is reached
    // and we need something to call to send the file when it's uploaded
    public MessageAdapter(Activity activity, OnLastItemListener listenerLastItem,
                          OnSendUploadedFileMessage listenerSendUploadedFile) {
        // Both listeners go through the public setters, which can also replace them later; either
        // one may be null.
        this.activity = activity;
        setListenerLastItem(listenerLastItem);
        setListenerSendUploadedFile(listenerSendUploadedFile);
    }

    /**
     * Positions at or past the end give null; addData's merge loop reads existing rows through
     * this method.
     */
    public Message getItem(int position) {
        // Returns null when the position is out of range
        return data.size() > position ? data.get(position) : null;
    }

    public List<Message> getData() {
        // Hands out the live list, not a copy, so changes made through it skip both the sort and
        // the UI notification.
        return data;
    }

    public void setNoOfUsersInChat(int noOfUsersInChat) {
        this.noOfUsersInChat = noOfUsersInChat;
    }

    public void addSentMessage(Message message) {
        if (message != null) {
            // Appended at the end without sorting, so a sent message shows last until a later
            // sorting insert places it by its created time.
            data.add(message);
            // May be called from a background thread, so the adapter is notified on the UI thread
            notifyUiThread();
        }
    }

    public void setDeliveredMessage(Message message) {

        // Searches from the end, where messages sent most recently were appended, and replaces
        // only the first entry whose non-empty local id equals the response's local id; the
        // adapter is notified even when nothing matched.
        for (int i = data.size() - 1; i >= 0; i--) {
            Message msg = data.get(i);
            // When we get response from server that message is delivered
            // we check local id and if the same we know which message we need to update
            if (msg != null && !TextUtils.isEmpty(msg.getLocalId())
                    && msg.getLocalId().equals(message.getLocalId())) {
                // The server's object takes the slot, so state cached on the old object, such as
                // the first-of-chain flag and the measured widths, goes with it and the row is
                // laid out again from the new object's own values.
                data.set(i, message);
                break;
            }
        }
        notifyUiThread();
    }

    private void notifyUiThread() {
        // Every list change ends here. runOnUiThread runs the Runnable at once when already on the
        // UI thread and posts it otherwise, so upload, download and AsyncTask callbacks can change
        // the list and still refresh the view on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    // Need to have both of them First update data and then notify adapter
    public void updateMessages(List<MessageHelper> messagesForUpdate) {

        // Update my data first
        for (Message item : data) {

            // Each local message is compared with every update, so the cost is the product of both
            // sizes; for example 200 messages and 20 updates make 4000 comparisons. Only local
            // messages that already carry a server id can match.
            for (MessageHelper itemNew : messagesForUpdate) {

                // If message id exist and in local database and in new result from server
                if (!TextUtils.isEmpty(item.getMessageId()) && item.getMessageId().equals(itemNew._id)) {
                    // Change status only when seenBy does not exceed number of users in chat
                    if (itemNew.seenBy != null) {
                        // Example: with 3 users in the chat, a seenBy list of 2 sets status 1,
                        // while a list of 4 leaves the status as it was.
                        if(noOfUsersInChat >= itemNew.seenBy.size()) {
                            item.setStatus(1);
                        }
                    }
                    // The status is written for every matching id, also when it did not change,
                    // and the write runs on whichever thread called updateMessages.
                    try {
                        // then update status in local database for future reference
                        MessageSpice.updateStatus(itemNew._id, item.getStatus());
                    } catch (DBWritingException e) {
                        // A failed write is only logged; the in-memory status keeps its new value
                        // and the UI is still refreshed.
                        e.printStackTrace();
                    }
                }
            }
        }
        // Update my data first and then notify adapter
        notifyUiThread();
    }

    public void clearMessages() {
        // Only the displayed list is emptied; the received-id list keeps its entries, so those
        // messages are not accepted again through addReceivedMessage.
        data.clear();
        notifyUiThread();
    }

    public void setData(List<Message> newData) {
        // Data is replaced only with a non empty list
        if (newData != null && !newData.isEmpty()) {
            // The caller's list becomes the adapter's list and is sorted in place, so the caller
            // sees it reordered, and any later change the caller makes shows up here without a
            // notification. A null or empty list leaves the current messages untouched;
            // clearMessages is the way to empty the adapter.
            this.data = newData;
            Collections.sort(this.data, new MessageSortByCreated());
            notifyUiThread();
        }
    }

    public void setSeenStatus(GetNewMessagesResult newMessagesResult) {

        // Nothing happens unless the result carries a last-deleted message id; that id bounds how
        // far back the scan goes.
        if (newMessagesResult != null && !TextUtils.isEmpty(newMessagesResult.lastDeletedMessageId)) {

            final List<String> messagesIds = new ArrayList<>();

            // Walks from the newest end and checks every server message against each local one.
            // Example: local ids a, b, c, d with last-deleted id b visit d, c and b, then stop, so
            // a is not touched. If the id is not in the list, the whole list is scanned.
            for (int i = data.size() - 1; i >= 0; i--) {
                // Loop backwards and if  on the way we find one of our messages and mark them as seen
                if (newMessagesResult.messages != null) {
                    for (MessageHelper itemNew : newMessagesResult.messages) {

                        // The sender test uses the server copy through isMyMsg, which compares
                        // against the digits-only phone number, so only my own messages are
                        // marked.
                        if (!TextUtils.isEmpty(data.get(i).getMessageId()) && data.get(i).getMessageId().equals(itemNew._id) && isMyMsg(itemNew)) {
                            if(itemNew.seenBy != null) {
                                // Change status only when seenBy does not exceed number of users in chat
                                if(noOfUsersInChat >= itemNew.seenBy.size()) {
                                    data.get(i).setStatus(1);
                                    // and add that item to list so that we can update them in local database
                                    messagesIds.add(data.get(i).getMessageId());
                                }
                            }
                        }
                    }
                }

                // Stop when we get to the last deleted message id
                if (newMessagesResult.lastDeletedMessageId.equals(data.get(i).getMessageId())) {
                    // The match test runs after the seen check, so the message carrying the
                    // last-deleted id is itself updated before the loop ends.
                    break;
                }
            }

            // Update UI so people can see them
            notifyUiThread();

            // Update changed statuses in local database
            new AsyncTask<Void, Void, Void>() {
                // The database writes run off the UI thread; messagesIds is filled completely
                // before execute, and the task only reads it.
                @Override
                protected Void doInBackground(Void... params) {

                    // A write failure for one id is logged and the loop goes on; any other
                    // exception ends the loop silently, leaving later ids unwritten while their
                    // in-memory statuses stay changed.
                    try {
                        for (String s : messagesIds) {
                            try {
                                MessageSpice.updateStatus(s, 1);
                            } catch (DBWritingException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // unsuccessful
                    }
                    return null;
                }
            }.execute();
        }
    }

    public void addReceivedMessage(Message message) {

        // ArrayList.contains accepts null, so the first message with a null id is added and every
        // later one with a null id is rejected as a repeat. Each accepted message re-sorts the
        // whole list.
        if (message != null && !receivedMessages.contains(message.getMessageId())) {
            receivedMessages.add(message.getMessageId());
            data.add(message);
            Collections.sort(data, new MessageSortByCreated());
            notifyUiThread();
        }
    }

    // Sets first messages fetched from server, locale database or paginated results from locale database
    public void addData(final List<Message> newData) {
        // The merge runs on the UI thread once the AsyncTask completes. The caller's list is consumed: entries matched by
        // local id are removed from it, so it must be modifiable and should not be reused after
        // this call.
        if (newData != null && !newData.isEmpty()) {
            // doInBackground does no work; the task only moves the merge into onPostExecute on the
            // UI thread, so the caller's list is read later than this call and has to stay
            // unchanged until then.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // At first load of all messages we still have some that are unsent
                    // and we need to update them first so update in dataAdapter
                    HashMap<Integer, Message> replaceMsgs = new HashMap<>();
                    // Example: current local ids L1, L2, L3 and new messages L3' and L4. At i = 2,
                    // L3' matches, is recorded for index 2 and removed, leaving only L4; i = 1 and
                    // i = 0 find nothing. L3' then overwrites index 2, L4 is appended, and the
                    // list is sorted.
                    for (int i = getItemCount() - 1; i >= 0; i--) {

                        Message inData = getItem(i);
                        // Of all the messages in adapter we loop through all the new messages
                        // and if ids are the same, we know that the new one needs to replace one in data
                        for (Iterator<Message> iterator = newData.iterator(); iterator.hasNext(); ) {
                            Message msg = iterator.next();
                            // equals is called on each incoming local id, so every new message
                            // needs a non-null local id. Two incoming messages with the same local
                            // id both match one slot; the later one wins in the map and both are
                            // removed from the new list.
                            if (msg.getLocalId().equals(inData.getLocalId())) {
                                replaceMsgs.put(i, msg);
                                // Removing through the iterator keeps matched messages out of the
                                // addAll below, so they replace their old copies instead of
                                // appearing twice.
                                iterator.remove();
                            }
                        }

                        // if new data is empty
                        if (newData.isEmpty()) {
                            // there is no point in continuing
                            break;
                        }
                    }

                    // Replace them in my data
                    for (Map.Entry<Integer, Message> entry : replaceMsgs.entrySet()) {
                        int key = entry.getKey();
                        Message value = entry.getValue();

                        // Indexes recorded above are still valid here because the list is not
                        // resized until addAll.
                        data.set(key, value);
                    }

                    // Add them all
                    data.addAll(newData);
                    // The appended messages land at the end, so sorting puts them in created order
                    // among the rest.
                    Collections.sort(data, new MessageSortByCreated());
                    notifyUiThread();
                }
            }.execute();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row inflates the same layout holding both halves and all type blocks; viewType is
        // not used, and binding switches the blocks on and off.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        /**
         * Reset all views to default state
         */

        holder.rlMyMessage.setVisibility(View.GONE);
        // Click and long-click listeners are removed because only some types set them again, and a
        // recycled row would otherwise run the previous message's action.
        holder.rlMyMessageBody.setOnClickListener(null);
        holder.rlMyMessageBody.setOnLongClickListener(null);
        // Set back to green on each bind because the image-link branch removes this background.
        Tools.setBackgroundDrawable(holder.rlMyMessageBody, R.drawable.bg_message_green);
        holder.rlLetter.setVisibility(View.INVISIBLE);
        holder.tvMyInit.setText("");
        holder.llMyMessageStatus.setVisibility(View.GONE);
        holder.ivMsgSent.setVisibility(View.GONE);
        holder.tvMySms.setVisibility(View.GONE);
        holder.tvMsgTime.setText("");
        holder.ivMsgSeen.setVisibility(View.INVISIBLE);
        // The old avatar bitmap is removed before any asynchronous load, so a recycled row does
        // not show the previous sender's picture while the new one loads.
        holder.ivMyAvatar.setImageBitmap(null);
        holder.tvMyInit.setText("");
        holder.tvMyMsg.setVisibility(View.GONE);
        holder.tvMyMsg.setText("");
        holder.rlMyImage.setVisibility(View.GONE);
        holder.tvMyImageCaption.setText("");
        holder.tvMyImageCaption.setVisibility(View.GONE);
        holder.rlMyImageAndProgress.setVisibility(View.GONE);
        holder.ivMyImageMsg.setVisibility(View.GONE);
        holder.ivMyImageMsg.setImageBitmap(null);
        holder.pbLoadFromWebMy.setVisibility(View.GONE);
        holder.vImageUploadOverlay.setVisibility(View.GONE);
        holder.pbMyUpload.setVisibility(View.GONE);

        holder.ivMyGiphy.setVisibility(View.GONE);

        // SOUND ME1
        holder.rlMySoundMsg.setVisibility(View.GONE);
        // Sound time starts at the zero-time string, and both play buttons start without handlers,
        // so an unsent or failed audio row stays inert until its branch wires them.
        holder.tvMySoundTime.setText(activity.getString(R.string.zero_time));
        holder.pbMyAudio.setVisibility(View.GONE);
        holder.ibMyPlay.setVisibility(View.VISIBLE);
        holder.ibMyPause.setVisibility(View.INVISIBLE);
        holder.ibMyPlay.setOnClickListener(null);
        holder.ibMyPause.setOnClickListener(null);
        holder.tvPlayMyAudio.setText("");
        // VIDEO ME2
        holder.rlMyVideo.setVisibility(View.GONE);
        holder.ibPlayVideo.setOnClickListener(null);
        holder.tvMyVideoCaption.setText("");
        holder.tvMyVideoCaption.setVisibility(View.GONE);
        holder.ivMyVideoThumb.setVisibility(View.GONE);
        holder.ivMyVideoThumb.setImageBitmap(null);
        holder.vVideoOverlay.setVisibility(View.GONE);
        holder.pbMyVideoDownloadUpload.setVisibility(View.GONE);
        // DOCUMENT ME3
        holder.rlMyDocument.setVisibility(View.GONE);
        holder.tvMyDocumentName.setVisibility(View.GONE);
        holder.pbMyDoc.setVisibility(View.GONE);


        // Other person defaults
        if (noOfUsersInChat == 1) {
            // One other person in the chat gets the pink bubble and any other count the blue one;
            // it is set on every bind because the image-link branch clears this background too.
            Tools.setBackgroundDrawable(holder.rlYouMessageBody, R.drawable.bg_message_pink);
        } else {
            Tools.setBackgroundDrawable(holder.rlYouMessageBody, R.drawable.bg_message_blue);
        }
        holder.rlYouMessage.setVisibility(View.GONE);
        holder.rlYouMessage.setOnClickListener(null);
        holder.rlYouMessage.setOnLongClickListener(null);
        holder.rlYouLetter.setVisibility(View.INVISIBLE);
        holder.tvYouInit.setText("");
        holder.llYouMessageStatus.setVisibility(View.GONE);
        holder.tvYouName.setText("");
        // The name view is visible by default, but its text stays empty unless the chat has more
        // than one user; it is hidden only when the sender or the sender's name is missing.
        holder.tvYouName.setVisibility(View.VISIBLE);
        holder.tvYouMsgTime.setText("");
        holder.ivYouAvatar.setImageBitmap(null);
        holder.tvYouInit.setText("");
        holder.tvYouMsg.setVisibility(View.GONE);
        holder.tvYouMsg.setText("");
        holder.rlYouImage.setVisibility(View.GONE);
        holder.tvYouImageCaption.setVisibility(View.GONE);
        holder.tvYouImageCaption.setText("");
        holder.ivYouImageMsg.setVisibility(View.GONE);
        holder.ivYouImageMsg.setImageBitmap(null);
        holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
        holder.vYouImageOverlay.setVisibility(View.GONE);

        holder.ivYouGiphy.setVisibility(View.GONE);

        // SOUND YOU1
        holder.rlYouSoundMsg.setVisibility(View.GONE);
        holder.tvYouSoundTime.setText(activity.getString(R.string.zero_time));
        holder.pbYouAudio.setVisibility(View.GONE);
        holder.ibYouPlay.setVisibility(View.VISIBLE);
        holder.ibYouPause.setVisibility(View.INVISIBLE);
        // VIDEO YOU2
        holder.rlYouVideo.setVisibility(View.GONE);
        holder.tvYouVideoCaption.setText("");
        holder.tvYouVideoCaption.setVisibility(View.GONE);
        holder.ivYouVideoThumb.setVisibility(View.GONE);
        holder.ivYouVideoThumb.setImageBitmap(null);
        holder.vVideoOverlayYou.setVisibility(View.GONE);
        holder.pbYouVideoDownloadUpload.setVisibility(View.GONE);
        holder.ibPlayVideoYou.setOnClickListener(null);
        // DOCUMENT YOU3
        holder.rlYouDocument.setVisibility(View.GONE);
        holder.tvYouDocumentName.setVisibility(View.GONE);
        holder.pbYouDoc.setVisibility(View.GONE);

        /**
         * Margin for my messages, fixed height for the first one on top
         */
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rlMessageContainer.getLayoutParams();

        if (position == 0) {
            // The callback fires on every bind of position 0, so it can be called many times while
            // that row is rebound, and the listener has to tolerate repeated calls.
            if (listenerLastItem != null) {
                // for infinite scroll we have certain number of items so when position is 0
                // this message load more
                listenerLastItem.onLastItem();
            }

            if (firstItemMarginTop != 0) {
                params.setMargins(0, firstItemMarginTop, 0, 0);
            }
        } else {
            // Rows other than position 0 get zero margins; this also clears the 20 dp side margin
            // that a grouped row sets further down, which the recycled params would otherwise
            // keep.
            params.setMargins(0, 0, 0, 0);
        }
        holder.rlMessageContainer.setLayoutParams(params);

        /**
         * Default sizes
         */
        holder.rlMyImageAndProgress.getLayoutParams().width = activity.getResources().getDimensionPixelSize(R.dimen.chat_image_default);
        // The image boxes go back to the default dimension on each bind because
        // setWidthHeightOfItem widens them to a GIF's aspect ratio.
        holder.rlMyImageAndProgress.getLayoutParams().height = activity.getResources().getDimensionPixelSize(R.dimen.chat_image_default);

        holder.rlYouImageAndProgress.getLayoutParams().width = activity.getResources().getDimensionPixelSize(R.dimen.chat_image_default);
        holder.rlYouImageAndProgress.getLayoutParams().height = activity.getResources().getDimensionPixelSize(R.dimen.chat_image_default);

        final Message message = data.get(position);

        /**
         * Views are reused, so message listeners are cleared before the message is shown again
         */
        message.setlUpload(null);
        message.setOnAudioPlay(null);

        // Every progress bar starts at the message's getGlobalMaxProgress value; the type branches
        // overwrite it only with non-zero upload or download progress.
        holder.pbMyUpload.setProgress(message.getGlobalMaxProgress());
        holder.pbMyAudio.setProgress(message.getGlobalMaxProgress());
        holder.pbMyVideoDownloadUpload.setProgress(message.getGlobalMaxProgress());
        holder.pbMyDoc.setProgress(message.getGlobalMaxProgress());

        holder.pbYouAudio.setProgress(message.getGlobalMaxProgress());
        holder.pbYouVideoDownloadUpload.setProgress(message.getGlobalMaxProgress());
        holder.pbYouDoc.setProgress(message.getGlobalMaxProgress());

        // The result of isMessageFromMe() is calculated only once for each message
        // and saved in the message so it doesn't need to be calculated again
        boolean isMyMessage;
        if (message.isMyMessageSet()) {
            // isMessageFromMe(position, false) compares the sender's phone id, or user id, with
            // getMyPhoneNumber; the result is cached on the Message through the two setters so
            // later binds skip the lookup.
            isMyMessage = message.isMyMessage();   // gets called 2nd time (for each message)
        } else {
            isMyMessage = isMessageFromMe(position, false); // called once for each message
            message.setIsMyMessage(isMyMessage);
            message.setIsMyMessageSet(true);
        }

        if (isMyMessage) {  // If message is mine

            // Here we handle for my messages any different type
            if (message.getType() == 8) {
                // Type 8 shows the SMS marker, and its text is drawn through the same text branch
                // as type 1.
                holder.tvMySms.setVisibility(View.VISIBLE);
            } else {
                holder.tvMySms.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams)
                    holder.llMyMessageStatus.getLayoutParams();
            // The status row is pinned to the body's left edge, and to its start edge from API 17
            // on; the text branch may remove these rules again for a first message with a measured
            // date width.
            dateParams.addRule(RelativeLayout.ALIGN_LEFT, holder.rlMyMessageBody.getId());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                dateParams.addRule(RelativeLayout.ALIGN_START, holder.rlMyMessageBody.getId());
            }
            holder.llMyMessageStatus.setLayoutParams(dateParams);

            RelativeLayout.LayoutParams paramsTxt = (RelativeLayout.LayoutParams)
                    holder.rlMyMessageBody.getLayoutParams();
            // Width goes back to wrap content here; only the first message of a chain gets its
            // measured width in the type branches, so grouped messages keep wrap content.
            paramsTxt.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.rlMyMessageBody.setLayoutParams(paramsTxt);
            holder.rlMyMessage.setVisibility(View.VISIBLE);

            // Here is where we decide if we draw time and avatar
            // If there is more than 5 minutes from last message from me, show avatar and time again

            if (position != 0 && isMessageFromMe(position - 1, true) && !message.isFirst()) {
                // If previous message is from same user and and at the same time as this one then group both into one without avatar and time
                holder.rlMyAvatar.setVisibility(View.GONE);
                // This row joins the chain above: the previous message is mine, was created at
                // most 300 seconds before this one, and this message has not been marked first.
                // Example: previous at 10:00:00 and this at 10:04:00 gives 240 seconds and groups
                // them; 10:06:00 gives 360 and starts a new chain. Once marked first, a message
                // stays first on later binds.
                holder.llMyMessageStatus.setVisibility(View.GONE);
                // Here we set sides margins to be smaller, and we don't set width for text or width for time
                RelativeLayout.LayoutParams paramsMe
                        = (RelativeLayout.LayoutParams) holder.rlMessageContainer.getLayoutParams();
                // 20 dp converted for the screen density, about 40 px at density 2; the margin
                // reset above runs first, so only grouped rows keep this margin.
                paramsMe.rightMargin = (int) TypedValue.
                        applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                                holder.rlMyMessageBody.getResources().getDisplayMetrics());
                holder.rlMessageContainer.setLayoutParams(paramsMe);
            } else {
                // has been used once to prevent costly isMessageFromMe() method
                message.setIsFirst(true);

                holder.llMyMessageStatus.setVisibility(View.VISIBLE);

                // Set check mark for message that has been sent to server
                if (!TextUtils.isEmpty(message.getMessageId())) {
                    // A server message id means the server accepted the message, so the single
                    // check mark shows.
                    holder.ivMsgSent.setVisibility(View.VISIBLE);
                }

                // Set double check for message that has been seen
                if (message.isSeen()) {
                    holder.ivMsgSeen.setVisibility(View.VISIBLE);
                }

                // The relative time is computed when the row binds, so a text such as a number of
                // minutes ago only changes when the row is bound again.
                holder.tvMsgTime.setText(getDateString(message.getCreated()));
                holder.rlMyAvatar.setVisibility(View.VISIBLE);
                holder.tvMyInit.setText(Tools.getInitials(GlobalMe.getMe().getName()));

                // Avatar order: the local photo file when the path is set and the file exists,
                // then the web URL if that file fails to load, then the letter layout. gotImage
                // means a load was started, not that it succeeded; the listeners show or hide the
                // letter layout when each load ends.
                boolean gotImage = false;
                if (!TextUtils.isEmpty(GlobalMe.getMe().getUserPhotoFilePath())) {
                    if (new File(GlobalMe.getMe().getUserPhotoFilePath()).exists()) {
                        gotImage = true;
                        ImageLoader.getInstance().displayImage(GlobalMe.getMe().getUserPhotoFilePath(), holder.ivMyAvatar, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                                // Failed to load from File then try fetching it from the web otherwise load Letter layout
                                if (!TextUtils.isEmpty(GlobalMe.getMe().getWebPhotoUrl())) {
                                    // The web URL is tried only after the local file fails, and
                                    // its outcome decides whether the letter layout shows.
                                    ImageLoader.getInstance().displayImage(GlobalMe.getMe().getWebPhotoUrl(), holder.ivMyAvatar, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String s, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                                            holder.rlLetter.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                            holder.rlLetter.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void onLoadingCancelled(String s, View view) {
                                            holder.rlLetter.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                holder.rlLetter.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                holder.rlLetter.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                if (!gotImage) {
                    // Reached when there is no local photo path or the file is missing; the web
                    // URL is loaded with the same letter-layout handling as the fallback above.
                    if (!TextUtils.isEmpty(GlobalMe.getMe().getWebPhotoUrl())) {
                        gotImage = true;
                        ImageLoader.getInstance().displayImage(GlobalMe.getMe().getWebPhotoUrl(), holder.ivMyAvatar, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                holder.rlLetter.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                holder.rlLetter.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                holder.rlLetter.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                // if there is no avatar from file or from web show Letter layout
                if (!gotImage) {
                    holder.rlLetter.setVisibility(View.VISIBLE);
                }
            }

            // Message type Text
            if (message.getType() == 1 && TextUtils.isEmpty(message.getData()) || message.getType() == 8) {
                // and count width base on if first or not
                holder.tvMyMsg.setVisibility(View.VISIBLE);
                // The branch condition groups as (type 1 with empty data) or type 8, because &&
                // binds tighter than ||; type 1 with data goes to the GIF branch further down.
                holder.tvMyMsg.setText(message.getMessage());
                // First time we calculate width and margin and save them
                if (message.isFirst() && message.getItemWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // Measured only for the first message of a chain and only while the cached
                    // width still equals MATCH_PARENT, which serves as the not-yet-measured value,
                    // so each message is measured once.
                    Rect bounds = new Rect();
                    Paint textPaint = new Paint();
                    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                            holder.rlMyMessageBody.getResources().getDisplayMetrics()));
                    // The measured range is the first N characters, where N is the length of the
                    // longest line reported by getLongestString; for a one-line message that is
                    // the whole text.
                    textPaint.getTextBounds(message.getMessage(), 0,
                            getLongestString(message.getMessage()), bounds);
                    int avatarWidth = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                                    holder.rlMyMessageBody.getResources().getDisplayMetrics());
                    int textPadding = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                    holder.rlMyMessageBody.getResources().getDisplayMetrics());

                    int textWidth = bounds.width();
                    // Bubble width is 70 dp for the avatar, 10 dp padding and the text width.
                    // Example at density 2 with text 200 px wide: 140 + 20 + 200 = 360 px.
                    message.setItemWidth(avatarWidth + textPadding + textWidth);

                    Rect bounds1 = new Rect();
                    Paint textPaint1 = new Paint();

                    textPaint1.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                            holder.tvMsgTime.getResources().getDisplayMetrics()));
                    // The time text set above is measured at 13 sp, and 40 dp is added for the
                    // check marks beside it.
                    textPaint1.getTextBounds(holder.tvMsgTime.getText().toString(), 0,
                            holder.tvMsgTime.getText().toString().length(), bounds1);
                    int DoubleCheck = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                                    holder.tvMsgTime.getResources().getDisplayMetrics());
                    textWidth = bounds1.width() + DoubleCheck;
                    // If width is smaller than we set it
                    if (message.getItemWidth() < textWidth) {
                        // The date width is kept only when the time row is wider than the bubble,
                        // and only the first time, so later binds do not overwrite it.
                        if (message.getDateWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {
                            message.setDateWidth(textWidth);
                        }
                    }
                }

                if (message.isFirst()) {
                    RelativeLayout.LayoutParams paramsTxtIn = (RelativeLayout.LayoutParams)
                            holder.rlMyMessageBody.getLayoutParams();
                    // Applies the cached width; when nothing was measured it still equals
                    // MATCH_PARENT, so the body fills the row.
                    paramsTxtIn.width = message.getItemWidth();
                    holder.rlMyMessageBody.setLayoutParams(paramsTxtIn);
                    // Change margin for time only when set message first - only first time
                    if (message.getDateWidth() != ViewGroup.LayoutParams.MATCH_PARENT) {
                        RelativeLayout.LayoutParams dateParamsIn = (RelativeLayout.LayoutParams)
                                holder.llMyMessageStatus.getLayoutParams();
                        // addRule with 0 removes the rule, freeing the status row from the body's
                        // left and start edges so a time row wider than the bubble is no longer
                        // held to the bubble's edge.
                        dateParamsIn.addRule(RelativeLayout.ALIGN_LEFT, 0);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            dateParamsIn.addRule(RelativeLayout.ALIGN_START, 0);
                        }
                        holder.llMyMessageStatus.setLayoutParams(dateParamsIn);
                    }
                }

                // Show options for copying message when long pressed
                holder.rlMyMessageBody.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        List<ChatMsgOptDialog.OptionButton> buttons = new ArrayList<ChatMsgOptDialog.OptionButton>();

                        ChatMsgOptDialog.OptionButton copy =
                                new ChatMsgOptDialog.OptionButton(activity.getString(R.string.keyCopytext), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        // The clip label is the sender's name, so copying needs
                                        // the message to have a user object.
                                        ClipData clip = ClipData.newPlainText(message.getMessageUser().getName(), message.getMessage());
                                        clipboard.setPrimaryClip(clip);
                                    }
                                });
                        buttons.add(copy);

                        // Returning true consumes the long press, so no click follows it.
                        ChatMsgOptDialog.showDialog(buttons, ((BaseActivity) activity).getSupportFragmentManager());
                        return true;
                    }
                });
            }
            // Message type IMAGE or MAP
            else if (message.getType() == 2 || message.getType() == 7) {
                holder.rlMyImage.setVisibility(View.VISIBLE);
                holder.rlMyImageAndProgress.setVisibility(View.VISIBLE);
                holder.ivMyImageMsg.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(message.getMessage())) {
                    holder.tvMyImageCaption.setText(message.getMessage());
                    holder.tvMyImageCaption.setVisibility(View.VISIBLE);
                }

                // No server id but a local file path means the image is still uploading, so the
                // local file is shown meanwhile.
                if (TextUtils.isEmpty(message.getMessageId()) && !TextUtils.isEmpty(message.getAbsoluteFilePath())) {
                    // just loading from file because its still uploading to server
                    ImageLoader.getInstance().displayImage(message.getLocalFilePathWithFile(), holder.ivMyImageMsg);

                    // if there is progress
                    if ((message.getUploadProgress() != 0) && (message.getUploadProgress() >= message.getGlobalMaxProgress()) || message.isDownloaded()) {
                        // if upload progress is equal or greater then max
                        holder.vImageUploadOverlay.setVisibility(View.GONE);
                        // Reached when upload progress is non-zero and at least the max, or the
                        // message is marked downloaded; for example progress 100 with a max of 100
                        // hides the overlay and bar, while 40 keeps them visible.
                        holder.pbMyUpload.setVisibility(View.GONE);
                    } else {
                        // for every image when message from me that does not have id, show loading overlay
                        holder.vImageUploadOverlay.setVisibility(View.VISIBLE);
                        holder.pbMyUpload.setVisibility(View.VISIBLE);
                    }

                    if (message.getUploadProgress() != 0) {
                        holder.pbMyUpload.setProgress(message.getUploadProgress());
                    }

                    // Each callback moves its view changes onto the UI thread through
                    // runOnUiThread, so the uploader may call it from any thread. The listener
                    // holds this holder and is replaced when the message is bound again.
                    message.setlUpload(new Message.UploadingFileDoneListener() {
                        @Override
                        public void onSetMaxProgress(int maxValue) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.pbMyUpload.setMax(maxValue);
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.pbMyUpload.setProgress(progress);
                                    // if there is progress
                                    if ((message.getUploadProgress() != 0) && (message.getUploadProgress() >= message.getGlobalMaxProgress())) {
                                        // if upload progress is equal or greater then max
                                        holder.vImageUploadOverlay.setVisibility(View.GONE);
                                        holder.pbMyUpload.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUploadResponse(final boolean isSuccess, final Message message, final UploadFileResult result) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.pbMyUpload.setVisibility(View.GONE);
                                    if (listenerSendUploadedFile != null) {
                                        listenerSendUploadedFile.sendUploadedFileMessage(isSuccess, message, result);
                                    }
                                }
                            });
                        }
                    });
                } else if (!TextUtils.isEmpty(message.getFileId())) { // if there is a file id
                    // Load from local file if it has been downloaded, otherwise from file or thumb id
                    String image = message.getFileId();
                    // Preference order: the thumb id over the file id, and a local file path over
                    // both.
                    if (!TextUtils.isEmpty(message.getThumbId())) {
                        image = message.getThumbId();
                    }

                    if (!TextUtils.isEmpty(message.getLocalFilePath())) {
                        // We show local thumb
                        image = message.getLocalFilePathWithFile();
                    }
                    // When there is no local path the first load is given the bare id, not a URL;
                    // the URL form from Tools.getFileUrlFromId is only tried in onLoadingFailed.
                    ImageLoader.getInstance().displayImage(image, holder.ivMyImageMsg, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            // The spinner shows only until the image has loaded once, so rebinding
                            // an already loaded image does not flash it.
                            if (!message.isHasBeenLoaded()) {
                                holder.pbLoadFromWebMy.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            String image = message.getFileId();
                            if (!TextUtils.isEmpty(message.getThumbId())) {
                                image = message.getThumbId();
                            }

                            // If load from local file has failed for some reason then it could be deleted
                            // so we reference it to the web based on file ID
                            ImageLoader.getInstance().displayImage(Tools.getFileUrlFromId(image), holder.ivMyImageMsg, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                    if (!message.isHasBeenLoaded()) {
                                        holder.pbLoadFromWebMy.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    // something went wrong but display something to let user know that he or someone else has tried to send an image
                                    holder.vImageUploadOverlay.setVisibility(View.VISIBLE);
                                    holder.pbLoadFromWebMy.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // Loaded from web
                                    holder.pbLoadFromWebMy.setVisibility(View.GONE);
                                    message.setHasBeenLoaded(true);
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    holder.pbLoadFromWebMy.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            holder.pbLoadFromWebMy.setVisibility(View.GONE);
                            message.setHasBeenLoaded(true);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            holder.pbLoadFromWebMy.setVisibility(View.GONE);
                        }
                    });
                    // not visible anymore
                    holder.vImageUploadOverlay.setVisibility(View.GONE);
                    holder.pbMyUpload.setVisibility(View.GONE);
                } else {
                    // Something went wrong
                    holder.pbMyUpload.setVisibility(View.GONE);
                    // Neither a local upload nor a server file id exists, so the caption carries
                    // an error text.
                    holder.tvMyImageCaption.setVisibility(View.VISIBLE);
                    holder.tvMyImageCaption.setText(activity.getString(R.string.something_went_wrong));
                    holder.vImageUploadOverlay.setVisibility(View.VISIBLE);
                }

                // Sets the chain head's width from the image box or caption; the same helper
                // serves my videos and GIFs.
                handleFirstMessageForImage(message, holder);

                holder.rlMyMessageBody.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (message.getType() == 2) {
                            // The question is asked only on the first tap of any of my type 2
                            // images; both answers open the image. "Save to gallery" records that
                            // the question was shown, and "saveMediaToGallery" records a yes.
                            if (!ZiptApp.getSharedPreferences().getCustomBoolean("Save to gallery")) {
                                final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null,
                                        activity.getResources().getString(R.string.keyInfo),
                                        activity.getResources().getString(R.string.save_photos_to_library));
                                errorDialog.setButtonLeftText(activity.getResources().getString(R.string.keyYes));
                                errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                                    @Override
                                    public void onLeftBtnClick() {
                                        openImage(message);
                                        ZiptApp.getSharedPreferences().setCustomBoolean("saveMediaToGallery", true);
                                        errorDialog.dismiss();
                                    }
                                });
                                errorDialog.setButtonRightText(activity.getResources().getString(R.string.keyNo));
                                errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                                    @Override
                                    public void onRightBtnClick() {
                                        openImage(message);
                                        errorDialog.dismiss();
                                    }
                                });
                                // This will only be shown once
                                errorDialog.show(((ChatActivity) activity).getSupportFragmentManager(), DIALOG_TAG);
                                // The flag is set as soon as the dialog is shown, so dismissing it
                                // without answering still counts as asked.
                                ZiptApp.getSharedPreferences().setCustomBoolean("Save to gallery", true);
                            } else {
                                // Dialog is shown only on first tap of image
                                openImage(message);
                            }

                        } else if (message.getType() == 7) {
                            // Type 7 opens the stored coordinates in a map app through openMap.
                            openMap(message);
                        }
                    }
                });
            }

            // Message type IMAGE LINK
            else if (message.getType() == 4) {
                holder.rlMyImage.setVisibility(View.VISIBLE);
                holder.rlMyImageAndProgress.setVisibility(View.VISIBLE);
                holder.ivMyImageMsg.setVisibility(View.VISIBLE);
                // Image links drop the bubble background, which the reset at the start of the next
                // bind restores.
                Tools.setBackgroundDrawable(holder.rlMyMessageBody, null);

                if (!TextUtils.isEmpty(message.getMessage())) {
                    // For type 4 the message text itself is the image URL.
                    ImageLoader.getInstance().displayImage(message.getMessage(), holder.ivMyImageMsg, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            if (!message.isHasBeenLoaded()) {
                                holder.pbLoadFromWebMy.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            holder.vImageUploadOverlay.setVisibility(View.VISIBLE);
                            holder.pbLoadFromWebMy.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            holder.pbLoadFromWebMy.setVisibility(View.GONE);
                            message.setHasBeenLoaded(true);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            holder.pbLoadFromWebMy.setVisibility(View.GONE);
                        }
                    });
                    holder.vImageUploadOverlay.setVisibility(View.GONE);
                    holder.pbMyUpload.setVisibility(View.GONE);
                } else {
                    // Something went wrong
                    holder.pbMyUpload.setVisibility(View.GONE);
                    holder.tvMyImageCaption.setVisibility(View.VISIBLE);
                    holder.tvMyImageCaption.setText(activity.getString(R.string.something_went_wrong));
                    holder.vImageUploadOverlay.setVisibility(View.VISIBLE);
                }

                if (message.isFirst() && message.getItemWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {
                    int imageAndMarginWidth = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190,
                                    holder.rlMyImage.getResources().getDisplayMetrics());
                    int avatarWidth = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                    holder.rlMyImage.getResources().getDisplayMetrics());
                    int finalSum = imageAndMarginWidth + avatarWidth;
                    // Fixed width: 190 dp for the image and its margins plus 50 dp for the avatar,
                    // measured once like the text branch.
                    message.setItemWidth(finalSum);
                }

                if (message.isFirst()) {
                    RelativeLayout.LayoutParams paramsTxtIn = (RelativeLayout.LayoutParams)
                            holder.rlMyMessageBody.getLayoutParams();
                    paramsTxtIn.width = message.getItemWidth();
                    holder.rlMyMessageBody.setLayoutParams(paramsTxtIn);
                }
            }

            // Message type SOUND BLOCK
            else if (message.getType() == 5) {
                holder.rlMySoundMsg.setVisibility(View.VISIBLE);

                // No server id means the recording is still uploading, so the upload listener
                // drives the audio progress bar.
                if (TextUtils.isEmpty(message.getMessageId())) {

                    // if there is progress
                    if ((message.getUploadProgress() != 0) && (message.getUploadProgress() >= message.getGlobalMaxProgress()) || message.isDownloaded()) {
                        // if upload progress is equal or greater then max
                        holder.pbMyAudio.setVisibility(View.GONE);
                    } else {
                        // for every sound message from me that does not have id, show progress
                        holder.pbMyAudio.setVisibility(View.VISIBLE);
                    }

                    if (message.getUploadProgress() != 0) {
                        holder.pbMyAudio.setProgress(message.getUploadProgress());
                    }

                    message.setlUpload(new Message.UploadingFileDoneListener() {
                        @Override
                        public void onSetMaxProgress(int maxValue) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    holder.pbMyAudio.setMax(maxValue);
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.pbMyAudio.setProgress(progress);
                                    // if there is progress
                                    if ((message.getUploadProgress() != 0) && (message.getUploadProgress() >= message.getGlobalMaxProgress())) {
                                        // if upload progress is equal or greater then max
                                        holder.pbMyAudio.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUploadResponse(final boolean isSuccess, final Message message, final UploadFileResult result) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.pbMyAudio.setVisibility(View.INVISIBLE);
                                    if (listenerSendUploadedFile != null) {
                                        listenerSendUploadedFile.sendUploadedFileMessage(isSuccess, message, result);
                                    }
                                }
                            });
                        }
                    });

                } else if (TextUtils.isEmpty(message.getFileId())) {
                    // A server id without a file id leaves nothing to play, so both buttons are
                    // hidden and an error text is shown.
                    holder.pbMyAudio.setVisibility(View.GONE);
                    holder.tvPlayMyAudio.setText(activity.getString(R.string.something_went_wrong));
                    holder.ibMyPause.setVisibility(View.GONE);
                    holder.ibMyPlay.setVisibility(View.GONE);
                }

                if (message.isPlaying()) {
                    // The tick listener was cleared at the start of this bind, so a playing
                    // message gets it back here and its restored elapsed time keeps counting in
                    // this row.
                    holder.tvMySoundTime.setText(message.getPlayTime());
                    holder.ibMyPlay.setVisibility(View.INVISIBLE);
                    holder.ibMyPause.setVisibility(View.VISIBLE);
                    message.setOnAudioPlay(new Message.OnAudioPlay() {
                        @Override
                        public void audioTick(final String formattedTick) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.tvMySoundTime.setText(formattedTick);
                                }
                            });
                        }
                    });
                } else {
                    // Show the message text as time if there is one
                    holder.tvMySoundTime.setText(TextUtils.isEmpty(message.getMessage()) ? activity.getString(R.string.zero_time) : message.getMessage());
                    // Play shows for unsent messages and for messages with a file id; the
                    // id-without-file case hides it, matching the error branch above.
                    holder.ibMyPlay.setVisibility(TextUtils.isEmpty(message.getMessageId()) || !TextUtils.isEmpty(message.getFileId()) ? View.VISIBLE : View.GONE);
                    holder.ibMyPause.setVisibility(View.INVISIBLE);
                }

                // Play and pause handlers are attached only once the message has a server id.
                if (!TextUtils.isEmpty(message.getMessageId())) {
                    holder.ibMyPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            holder.ibMyPlay.setVisibility(View.VISIBLE);
                            holder.ibMyPause.setVisibility(View.INVISIBLE);
                            stopPlayingAudioFile(message);
                        }
                    });

                    holder.ibMyPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Taps are ignored while a download for this message is running.
                            if (!message.isDownloadStarted()) {
                                message.setOnAudioPlay(new Message.OnAudioPlay() {
                                    @Override
                                    public void audioTick(final String formattedTick) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                holder.tvMySoundTime.setText(formattedTick);
                                            }
                                        });
                                    }
                                });
                                holder.ibMyPlay.setVisibility(View.INVISIBLE);
                                holder.ibMyPause.setVisibility(View.VISIBLE);
                                try {
                                    // startPlayingAudioFile throws when the local file is missing
                                    // or cannot be prepared; the fallback starts a download at
                                    // once and plays the clip when it finishes.
                                    startPlayingAudioFile(message);
                                } catch (Exception e) {
                                    // Try to download audio file
                                    initDownloadSound(message, holder.pbMyAudio, holder.ibMyPlay, holder.ibMyPause, holder.tvPlayMyAudio
                                            , holder.tvMySoundTime, true);
                                }
                            }
                        }
                    });
                }

                if (message.isDownloadStarted()) {
                    if ((message.getUploadProgress() != 0)) {
                        // While a download runs, the bar shows the stored upload progress value
                        // when it is non-zero.
                        holder.pbMyAudio.setProgress(message.getUploadProgress());
                    }
                } else {
                    // With no download running, the bar hides once the file is downloaded or a
                    // server file id exists.
                    if (message.isDownloaded() || !TextUtils.isEmpty(message.getFileId())) {
                        holder.pbMyAudio.setVisibility(View.GONE);
                    }
                }


                if (message.isFirst() && message.getItemWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {
                    int imageAndMarginWidth = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170,
                                    holder.rlMyImage.getResources().getDisplayMetrics());
                    int avatarWidth = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                    holder.rlMyImage.getResources().getDisplayMetrics());
                    int finalSum = imageAndMarginWidth + avatarWidth;
                    // 170 dp for the player plus 50 dp for the avatar, measured once for the
                    // chain's first message.
                    message.setItemWidth(finalSum);
                }

                if (message.isFirst()) {
                    RelativeLayout.LayoutParams paramsTxtIn = (RelativeLayout.LayoutParams)
                            holder.rlMyMessageBody.getLayoutParams();
                    paramsTxtIn.width = message.getItemWidth();
                    holder.rlMyMessageBody.setLayoutParams(paramsTxtIn);
                }
            }

            // Message type VIDEO
            else if (message.getType() == 3) {
                // VIDEO ME2
                holder.rlMyVideo.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(message.getMessage())) {
                    holder.tvMyVideoCaption.setText(message.getMessage());
                    holder.tvMyVideoCaption.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(message.getThumbId())) {
                    holder.ivMyVideoThumb.setVisibility(View.VISIBLE);
                    // The thumbnail always loads from the server URL built from the thumb id; the
                    // overlay shows when that load fails or is cancelled.
                    ImageLoader.getInstance().displayImage(Tools.getFileUrlFromId(message.getThumbId()), holder.ivMyVideoThumb, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            holder.vVideoOverlay.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            holder.vVideoOverlay.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            holder.vVideoOverlay.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    holder.vVideoOverlay.setVisibility(View.VISIBLE);
                }

                // No server id means the video is still uploading; the upload listener drives the
                // bar and overlay.
                if (TextUtils.isEmpty(message.getMessageId())) {
                    if ((message.getUploadProgress() != 0) && (message.getUploadProgress() >= message.getGlobalMaxProgress()) || message.isDownloaded()) {
                        // if upload progress is equal or greater then max
                        holder.vVideoOverlay.setVisibility(View.GONE);
                        holder.pbMyVideoDownloadUpload.setVisibility(View.GONE);
                    } else {
                        // for every video when message from me that does not have id, show loading overlay
                        holder.vVideoOverlay.setVisibility(View.VISIBLE);
                        holder.pbMyVideoDownloadUpload.setVisibility(View.VISIBLE);
                    }

                    if (message.getUploadProgress() != 0) {
                        holder.pbMyVideoDownloadUpload.setProgress(message.getUploadProgress());
                    }


                    message.setlUpload(new Message.UploadingFileDoneListener() {
                        @Override
                        public void onSetMaxProgress(int maxValue) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    holder.pbMyVideoDownloadUpload.setMax(maxValue);
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.pbMyVideoDownloadUpload.setProgress(progress);
                                    // if there is progress
                                    if ((message.getUploadProgress() != 0) && (message.getUploadProgress() >= message.getGlobalMaxProgress())) {
                                        // if upload progress is equal or greater then max
                                        holder.vVideoOverlay.setVisibility(View.GONE);
                                        holder.pbMyVideoDownloadUpload.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUploadResponse(final boolean isSuccess, final Message message, final UploadFileResult result) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.pbMyVideoDownloadUpload.setVisibility(View.INVISIBLE);
                                    if (listenerSendUploadedFile != null) {
                                        listenerSendUploadedFile.sendUploadedFileMessage(isSuccess, message, result);
                                    }
                                }
                            });
                        }
                    });
                } else if (!TextUtils.isEmpty(message.getFileId())) {
                    // A server file exists, so the overlay and bar hide; without a local copy the
                    // play button starts a download on tap, otherwise it opens the saved file.
                    holder.vVideoOverlay.setVisibility(View.GONE);
                    holder.pbMyVideoDownloadUpload.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(message.getLocalFilePath())) {
                        if (((message.getDownloadProgress() != 0))) {
                            holder.pbMyVideoDownloadUpload.setProgress(message.getDownloadProgress());
                        }

                        // startDownload is false here, so nothing downloads until the play button
                        // is tapped.
                        initDownloadVideo(message, holder.pbMyVideoDownloadUpload, holder.ibPlayVideo, holder.tvMyVideoCaption, false);
                    } else {
                        // Play video
                        holder.ibPlayVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The file's existence is checked at tap time; if it was deleted,
                                // the path is cleared and a download starts at once, opening the
                                // video when it finishes.
                                if (!TextUtils.isEmpty(message.getLocalFilePath())
                                        && new File(message.getLocalFilePath()).exists()) {

                                    LogCS.i("Local file path: " + message.getLocalFilePath());
                                    openVideo(message.getLocalFilePath());
                                } else {
                                    // In case that file has been deleted and we have local path pointing and not existing file we reset it
                                    message.setLocalFilePath(null);
                                    initDownloadVideo(message, holder.pbMyVideoDownloadUpload, holder.ibPlayVideo, holder.tvMyVideoCaption, true);
                                }
                            }
                        });
                    }
                } else {
                    // Something went wrong
                    holder.pbMyVideoDownloadUpload.setVisibility(View.GONE);
                    holder.tvMyVideoCaption.setVisibility(View.VISIBLE);
                    holder.tvMyVideoCaption.setText(activity.getString(R.string.something_went_wrong));
                    holder.vVideoOverlay.setVisibility(View.VISIBLE);
                }

                // The video block uses the same width rule as images, based on the image box
                // width.
                handleFirstMessageForImage(message, holder);
            }

            // Message type DOCUMENT
            else if (message.getType() == 6) {

                holder.rlMyDocument.setVisibility(View.VISIBLE);
                holder.tvMyDocumentName.setVisibility(View.VISIBLE);

                if (TextUtils.isEmpty(message.getMessage())) {
                    // Document is not loaded
                    holder.pbMyDoc.setVisibility(View.VISIBLE);
                } else {
                    // Document is loaded
                    holder.pbMyDoc.setVisibility(View.GONE);
                }

                holder.tvMyDocumentName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The document's message text is opened as a web address through openFile.
                        openFile(message);
                    }
                });


                // Documents attach the upload listener on every bind, whether or not the message
                // has a server id.
                message.setlUpload(new Message.UploadingFileDoneListener() {
                    @Override
                    public void onSetMaxProgress(final int maxValue) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.pbMyDoc.setMax(maxValue);
                            }
                        });
                    }

                    @Override
                    public void onProgress(final int progress) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.pbMyDoc.setProgress(progress);
                                // if there is progress
                                if ((message.getUploadProgress() != 0) && (message.getUploadProgress() >= message.getGlobalMaxProgress())) {
                                    // if upload progress is equal or greater then max
                                    holder.pbMyDoc.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onUploadResponse(final boolean isSuccess, final Message message, final UploadFileResult result) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.pbMyDoc.setVisibility(View.INVISIBLE);
                                if (listenerSendUploadedFile != null) {
                                    listenerSendUploadedFile.sendUploadedFileMessage(isSuccess, message, result);
                                }
                            }
                        });
                    }
                });

                if (message.isFirst() && message.getItemWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // Only first time we calculate size
                    Rect bounds = new Rect();
                    Paint textPaint = new Paint();
                    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                            holder.rlMyVideo.getResources().getDisplayMetrics()));
                    textPaint.getTextBounds(activity.getString(R.string.keyDownload), 0,
                            activity.getString(R.string.keyDownload).length(), bounds);
                    int textPadding = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                    holder.rlMyVideo.getResources().getDisplayMetrics());
                    // Width is the localized download label measured at 14 sp plus 15 dp padding,
                    // then 70 dp and 50 dp more. Example at density 2 with a label 120 px wide:
                    // 120 + 30 + 140 + 100 = 390 px.
                    int textWidth = bounds.width() + textPadding;

                    int imageAndMarginWidth = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                                    holder.rlMyVideo.getResources().getDisplayMetrics());
                    int avatarWidth = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                    holder.rlMyVideo.getResources().getDisplayMetrics());
                    int finalSum = textWidth + avatarWidth + imageAndMarginWidth;
                    message.setItemWidth(finalSum);
                }

                if (message.isFirst()) {
                    RelativeLayout.LayoutParams paramsTxtIn = (RelativeLayout.LayoutParams)
                            holder.rlMyMessageBody.getLayoutParams();
                    paramsTxtIn.width = message.getItemWidth();
                    holder.rlMyMessageBody.setLayoutParams(paramsTxtIn);
                }
            }

            //  Message GIF or HEART
            else if (message.getType() == 9 || message.getType() == 1 && !TextUtils.isEmpty(message.getData())) {
                // The condition groups as type 9 or (type 1 with data). The spinner stays visible
                // until Glide reports the GIF ready.
                holder.rlMyImage.setVisibility(View.VISIBLE);
                holder.rlMyImageAndProgress.setVisibility(View.VISIBLE);
                holder.ivMyGiphy.setVisibility(View.VISIBLE);
                holder.pbLoadFromWebMy.setVisibility(View.VISIBLE);

                // The gif is loaded only when there is data
                if (!TextUtils.isEmpty(message.getData())) {

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(message.getData());

                        // The list shows the fixedHeightImage rendition and sizes its box from it;
                        // a tap opens the originalImage rendition instead.
                        JSONObject fixedHeightImage = jsonObject.getJSONObject("fixedHeightImage");

                        String gifUrl = fixedHeightImage.getString("url");

                        // The box is widened before the load starts so the GIF appears at its own
                        // aspect ratio.
                        setWidthHeightOfItem(holder.rlMyImageAndProgress, fixedHeightImage);

                        Glide.with(activity)
                                .load(gifUrl)
                                .bitmapTransform(new RoundedCornersTransformation(activity, 10, 0))
                                .crossFade()
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        // Returning false leaves the failure to Glide's default
                                        // handling; the spinner is not hidden on this path.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        // Gif is loaded
                                        holder.pbLoadFromWebMy.setVisibility(View.GONE);
                                        // Returning false lets Glide still put the drawable into
                                        // the view after the spinner is hidden.
                                        return false;
                                    }
                                })
                                .into(holder.ivMyGiphy);
                    } catch (JSONException e) {
                        // Bad or incomplete JSON is only logged; the box keeps its default size
                        // and no GIF is requested.
                        e.printStackTrace();
                    }

                    holder.ivMyGiphy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                // The data is parsed again on each tap and the originalImage URL
                                // is opened in the GIF dialog; bad JSON is only logged.
                                JSONObject jsonObject = new JSONObject(message.getData());

                                JSONObject fixedHeightImage = jsonObject.getJSONObject("originalImage");

                                String gifUrl = fixedHeightImage.getString("url");

                                openGif(gifUrl);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    handleFirstMessageForImage(message, holder);
                }
            }
        } else {    // If message is from other user

            RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams)
                    holder.llYouMessageStatus.getLayoutParams();
            // Other people's status row is pinned to the body's right edge, and to its end edge
            // from API 17 on.
            dateParams.addRule(RelativeLayout.ALIGN_RIGHT, holder.rlYouMessageBody.getId());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                dateParams.addRule(RelativeLayout.ALIGN_END, holder.rlYouMessageBody.getId());
            }
            holder.llYouMessageStatus.setLayoutParams(dateParams);

            holder.rlYouMessage.setVisibility(View.VISIBLE);

            // Grouping uses isMessageFromUser: the previous message's sender phone must equal this
            // message user's phone id, with at most 300 seconds between them. A message without a
            // user object never joins the chain above.
            if (position != 0 && isMessageFromUser(position) && !message.isFirst()) {    // If previous message is from same user and and at the same time as this one then group both into one without avatar and time
                holder.rlYouAvatarLayout.setVisibility(View.GONE);
                holder.llYouMessageStatus.setVisibility(View.GONE);
                RelativeLayout.LayoutParams paramsMe
                        = (RelativeLayout.LayoutParams) holder.rlMessageContainer.getLayoutParams();
                // 20 dp left margin for grouped incoming rows, undone by the margin reset at the
                // top of the next bind.
                paramsMe.leftMargin = (int) TypedValue.
                        applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                                holder.rlMessageContainer.getResources().getDisplayMetrics());
                holder.rlMessageContainer.setLayoutParams(paramsMe);
            } else {
                // has been used once to prevent costly isMessageFromUser() method
                message.setIsFirst(true);
                holder.llYouMessageStatus.setVisibility(View.VISIBLE);

                // Without a sender or a sender name the name view hides and the initials come from
                // the app name.
                if (message.getMessageUser() == null || TextUtils.isEmpty(message.getMessageUser().getName())) {
                    // If name does not exist then don't show it
                    holder.tvYouName.setVisibility(View.GONE);
                    // And set initials from app name
                    holder.tvYouInit.setText(Tools.getInitials(activity.getString(R.string.app_name)));
                } else {
                    // if group of more than one person
                    if (noOfUsersInChat > 1) {
                        // Set name of person that is replying if more than one person in chat
                        holder.tvYouName.setText(message.getMessageUser().getName());
                    }
                    holder.tvYouInit.setText(Tools.getInitials(message.getMessageUser().getName()));
                }

                // Time and avatar are shown only for the first message of a chain.
                holder.tvYouMsgTime.setText(getDateString(message.getCreated()));

                holder.rlYouAvatarLayout.setVisibility(View.VISIBLE);

                holder.rlYouAvatarLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the avatar opens the sender's profile in online mode.
                        UserProfileDialog.getInstance(
                                UserProfileDialog.ProfileMode.ONLINE,
                                message.getMessageUser(),
                                ((BaseActivity) activity).getSupportFragmentManager());
                    }
                });

                // The avatar URL is loaded when present; otherwise, and on a failed or cancelled
                // load, the letter layout with initials shows.
                if (message.getMessageUser() != null && !TextUtils.isEmpty(message.getMessageUser().getAvatar())) {
                    ImageLoader.getInstance().displayImage(message.getMessageUser().getAvatar(), holder.ivYouAvatar, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            holder.rlYouLetter.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            holder.rlYouLetter.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            holder.rlYouLetter.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    holder.rlYouLetter.setVisibility(View.VISIBLE);
                }
            }

            // Message type TEXT
            if (message.getType() == 1 && TextUtils.isEmpty(message.getData())) {
                holder.tvYouMsg.setVisibility(View.VISIBLE);
                holder.tvYouMsg.setText(message.getMessage());
                // First time we calculate width and margin and save them
                if (message.isFirst() && message.getItemWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // Incoming text is measured over the whole message, whereas my text stops at
                    // the longest line's length.
                    Rect bounds = new Rect();
                    Paint textPaint = new Paint();
                    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                            holder.rlYouMessageBody.getResources().getDisplayMetrics()));
                    textPaint.getTextBounds(message.getMessage(), 0,
                            message.getMessage().length(), bounds);
                    int avatarWidth = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
                                    holder.rlYouMessageBody.getResources().getDisplayMetrics());
                    int textPadding = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                    holder.rlYouMessageBody.getResources().getDisplayMetrics());

                    int textWidth = bounds.width();

                    // Bubble width is 35 dp for the avatar plus 10 dp padding plus the text width;
                    // at density 2 with 200 px of text that gives 70 + 20 + 200 = 290 px.
                    message.setItemWidth(avatarWidth + textPadding + textWidth);

                    Rect bounds1 = new Rect();
                    Paint textPaint1 = new Paint();

                    textPaint1.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                            holder.tvYouName.getResources().getDisplayMetrics()));
                    // Name and time are each measured at 13 sp and their widths added; the sum
                    // becomes the date width when it is larger than the bubble.
                    textPaint1.getTextBounds(holder.tvYouName.getText().toString(), 0,
                            holder.tvYouName.getText().toString().length(), bounds1);
                    int textPaddingWidth = (int) TypedValue.
                            applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                                    holder.tvMsgTime.getResources().getDisplayMetrics());
                    textWidth = bounds1.width();

                    textPaint1.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                            holder.tvYouMsgTime.getResources().getDisplayMetrics()));
                    textPaint1.getTextBounds(holder.tvYouMsgTime.getText().toString(), 0,
                            holder.tvYouMsgTime.getText().toString().length(), bounds1);

                    // Width of name and time together
                    textWidth += bounds1.width();

                    if (message.getItemWidth() < textWidth) {
                        // Unlike my text branch, the date width here is replaced whenever name and
                        // time are wider, though measuring still happens once per message.
                        message.setDateWidth(textWidth);
                    }

                }

                // Change layout for Date smaller for margin
                if (message.isFirst() && message.getDateWidth() != ViewGroup.LayoutParams.MATCH_PARENT) {
                    RelativeLayout.LayoutParams dateParamsIn = (RelativeLayout.LayoutParams)
                            holder.llYouMessageStatus.getLayoutParams();
                    dateParamsIn.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                    // dateParams and dateParamsIn are the same layout params object of the status
                    // row, so this width, the date width plus 20 px, is applied together with the
                    // rule removals.
                    dateParams.width = message.getDateWidth() + 20;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        dateParamsIn.addRule(RelativeLayout.ALIGN_END, 0);
                    }
                    holder.llYouMessageStatus.setLayoutParams(dateParamsIn);
                }

                // Show options for copying message when long pressed
                holder.rlYouMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // This long-press handler sits on the whole incoming row, not just the
                        // bubble, and offers the same copy option as my text.
                        List<ChatMsgOptDialog.OptionButton> buttons = new ArrayList<>();

                        ChatMsgOptDialog.OptionButton copy =
                                new ChatMsgOptDialog.OptionButton(activity.getString(R.string.keyCopytext), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        // The clip label is the sender's name, so copying needs
                                        // the message to have a user object.
                                        ClipData clip = ClipData.newPlainText(message.getMessageUser().getName(), message.getMessage());
                                        clipboard.setPrimaryClip(clip);
                                    }
                                });
                        buttons.add(copy);

                        ChatMsgOptDialog.showDialog(buttons, ((BaseActivity) activity).getSupportFragmentManager());
                        return true;
                    }
                });
            }

            // Message type IMAGE or MAP
            else if (message.getType() == 2 || message.getType() == 7) {
                holder.rlYouImage.setVisibility(View.VISIBLE);
                holder.ivYouImageMsg.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(message.getMessage())) {
                    holder.tvYouImageCaption.setText(message.getMessage());
                    holder.tvYouImageCaption.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(message.getFileId())) {
                    String image = message.getFileId();
                    // Without a local copy the thumb id is preferred over the file id; with one,
                    // the local file is used.
                    if (TextUtils.isEmpty(message.getLocalFilePath())) {
                        // Only if there is no local path we use link, if we have it we use file saved on local device
                        if (!TextUtils.isEmpty(message.getThumbId())) {
                            image = message.getThumbId();
                        }
                    } else if (!TextUtils.isEmpty(message.getLocalFilePath())) {
                        image = message.getLocalFilePathWithFile();
                    }
                    ImageLoader.getInstance().displayImage(image, holder.ivYouImageMsg, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            if (!message.isHasBeenLoaded()) {
                                holder.pbYouImageLoadingFromWeb.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            String image = message.getFileId();
                            if (!TextUtils.isEmpty(message.getThumbId())) {
                                image = message.getThumbId();
                            }
                            // The retry goes through the server URL built from the thumb or file
                            // id.
                            ImageLoader.getInstance().displayImage(Tools.getFileUrlFromId(image), holder.ivYouImageMsg, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                    if (!message.isHasBeenLoaded()) {
                                        holder.pbYouImageLoadingFromWeb.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    // something went wrong but display something to let user know that he or someone else has tried to send an image
                                    holder.vYouImageOverlay.setVisibility(View.VISIBLE);
                                    holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // Loaded from web
                                    holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
                                    message.setHasBeenLoaded(true);
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
                            message.setHasBeenLoaded(true);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
                        }
                    });
                    holder.vYouImageOverlay.setVisibility(View.GONE);
                } else {
                    // Something went wrong
                    holder.tvYouImageCaption.setVisibility(View.VISIBLE);
                    holder.tvYouImageCaption.setText(activity.getString(R.string.something_went_wrong));
                    holder.vYouImageOverlay.setVisibility(View.VISIBLE);
                }

                // Incoming images and maps open directly, without the save-to-gallery question.
                holder.rlYouMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (message.getType() == 2) {
                            openImage(message);
                        } else if (message.getType() == 7) {
                            openMap(message);
                        }
                    }
                });
            }

            // Message type IMAGE LINK
            else if (message.getType() == 4) {
                // Image links drop the bubble background, which the next bind restores from the
                // chat's user count.
                Tools.setBackgroundDrawable(holder.rlYouMessageBody, null);
                holder.rlYouImage.setVisibility(View.VISIBLE);
                holder.ivYouImageMsg.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(message.getMessage())) {
                    // For type 4 the message text itself is the image URL.
                    ImageLoader.getInstance().displayImage(message.getMessage(), holder.ivYouImageMsg, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            if (!message.isHasBeenLoaded()) {
                                holder.pbYouImageLoadingFromWeb.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            holder.vYouImageOverlay.setVisibility(View.VISIBLE);
                            holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
                            message.setHasBeenLoaded(true);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
                        }
                    });
                    holder.vYouImageOverlay.setVisibility(View.GONE);
                } else {
                    // Something went wrong
                    holder.tvYouImageCaption.setVisibility(View.VISIBLE);
                    holder.tvYouImageCaption.setText(activity.getString(R.string.something_went_wrong));
                    holder.vYouImageOverlay.setVisibility(View.VISIBLE);
                }
            }

            // Message type SOUND BLOCK
            else if (message.getType() == 5) {
                holder.rlYouSoundMsg.setVisibility(View.VISIBLE);

                // Without a local copy the stored duration text shows, and tapping play starts the
                // download, which plays the clip when done.
                if (TextUtils.isEmpty(message.getLocalFilePath())) {
                    if ((message.getDownloadProgress() != 0)) {
                        holder.pbYouAudio.setProgress(message.getDownloadProgress());
                    }

                    holder.tvYouSoundTime.setText(TextUtils.isEmpty(message.getMessage()) ? activity.getString(R.string.zero_time) : message.getMessage());
                    initDownloadSound(message, holder.pbYouAudio, holder.ibYouPlay, holder.ibYouPause, holder.tvYouPlayAudio
                            , holder.tvYouSoundTime, false);
                } else if (!TextUtils.isEmpty(message.getLocalFilePath())) {
                    // A local copy exists, so no progress bar; a playing message gets its elapsed
                    // time and tick listener back.
                    holder.pbYouAudio.setVisibility(View.GONE);
                    if (message.isPlaying()) {
                        holder.tvYouSoundTime.setText(message.getPlayTime());
                        holder.ibYouPlay.setVisibility(View.INVISIBLE);
                        holder.ibYouPause.setVisibility(View.VISIBLE);
                        message.setOnAudioPlay(new Message.OnAudioPlay() {
                            @Override
                            public void audioTick(final String formattedTick) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.tvYouSoundTime.setText(formattedTick);
                                    }
                                });
                            }
                        });
                    } else {
                        // Show the message text as time, or 00:00 if there is none
                        holder.tvYouSoundTime.setText(TextUtils.isEmpty(message.getMessage()) ? activity.getString(R.string.zero_time) : message.getMessage());
                        holder.ibYouPlay.setVisibility(View.VISIBLE);
                        holder.ibYouPause.setVisibility(View.INVISIBLE);
                    }

                    holder.ibYouPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            holder.ibYouPlay.setVisibility(View.VISIBLE);
                            holder.ibYouPause.setVisibility(View.INVISIBLE);
                            stopPlayingAudioFile(message);
                        }
                    });

                    holder.ibYouPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tick listener is set before playback starts so the first tick
                            // already reaches this row.
                            message.setOnAudioPlay(new Message.OnAudioPlay() {
                                @Override
                                public void audioTick(final String formattedTick) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.tvYouSoundTime.setText(formattedTick);
                                        }
                                    });
                                }
                            });
                            holder.ibYouPlay.setVisibility(View.INVISIBLE);
                            holder.ibYouPause.setVisibility(View.VISIBLE);
                            try {
                                // If the local file cannot be played, the download starts at once
                                // and the clip plays when it finishes.
                                startPlayingAudioFile(message);
                            } catch (Exception e) {
                                // If playing fails then we need to download file
                                initDownloadSound(message, holder.pbYouAudio, holder.ibYouPlay, holder.ibYouPause, holder.tvYouPlayAudio
                                        , holder.tvYouSoundTime, true);
                            }
                        }
                    });
                } else {
                    // Something went wrong
                    holder.pbYouAudio.setVisibility(View.GONE);
                    holder.tvYouSoundTime.setText(activity.getString(R.string.something_went_wrong));
                    holder.ibYouPause.setVisibility(View.GONE);
                    holder.ibYouPlay.setVisibility(View.GONE);
                }
            }

            // Message type VIDEO
            else if (message.getType() == 3) {
                holder.rlYouVideo.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(message.getMessage())) {
                    holder.tvYouVideoCaption.setText(message.getMessage());
                    holder.tvYouVideoCaption.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(message.getThumbId())) {
                    holder.ivYouVideoThumb.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(Tools.getFileUrlFromId(message.getThumbId()), holder.ivYouVideoThumb, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            holder.vVideoOverlayYou.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            holder.vVideoOverlayYou.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            holder.vVideoOverlayYou.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    holder.vVideoOverlayYou.setVisibility(View.VISIBLE);
                }

                // If file has not been downloaded
                if (TextUtils.isEmpty(message.getLocalFilePath()) && !TextUtils.isEmpty(message.getFileId())) {
                    // Download the video
                    if ((message.getDownloadProgress() != 0)) {
                        holder.pbYouVideoDownloadUpload.setProgress(message.getDownloadProgress());
                    }
                    // Not yet downloaded: the play button starts the download, and the video opens
                    // when it finishes.
                    initDownloadVideo(message, holder.pbYouVideoDownloadUpload, holder.ibPlayVideoYou, holder.tvYouVideoCaption, false);
                } else if (!TextUtils.isEmpty(message.getFileId())) {
                    // A file id with a local path: the play button opens the saved file, or
                    // downloads it again if it was deleted.
                    holder.vVideoOverlayYou.setVisibility(View.GONE);
                    holder.pbYouVideoDownloadUpload.setVisibility(View.GONE);
                    // First check if it is downloaded
                    if (TextUtils.isEmpty(message.getLocalFilePath())) {
                        if ((message.getDownloadProgress() != 0)) {
                            holder.pbYouVideoDownloadUpload.setProgress(message.getDownloadProgress());
                        }

                        initDownloadVideo(message, holder.pbYouVideoDownloadUpload, holder.ibPlayVideoYou, holder.tvYouVideoCaption, false);

                    } else {
                        // Play video
                        holder.ibPlayVideoYou.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The path is non-empty on this branch, so only the file's
                                // existence is checked.
                                if (new File(message.getLocalFilePath()).exists()) {
                                    LogCS.i("Local file path: " + message.getLocalFilePath());
                                    openVideo(message.getLocalFilePath());
                                } else {
                                    // In case that file has been deleted and we have local path pointing and not existing file we reset it
                                    message.setLocalFilePath(null);
                                    initDownloadVideo(message, holder.pbYouVideoDownloadUpload, holder.ibPlayVideoYou, holder.tvYouVideoCaption, true);
                                }
                            }
                        });
                    }

                } else {
                    // Something went wrong
                    holder.pbYouVideoDownloadUpload.setVisibility(View.GONE);
                    // No file id: the thumbnail is removed and an error caption shows in its
                    // place.
                    holder.vVideoOverlayYou.setVisibility(View.VISIBLE);
                    holder.ivYouVideoThumb.setVisibility(View.GONE);
                    holder.ivYouVideoThumb.setImageBitmap(null);
                    holder.tvYouVideoCaption.setText(activity.getString(R.string.something_went_wrong));
                    holder.tvYouVideoCaption.setVisibility(View.VISIBLE);
                }
            }
            // Message type DOCUMENT
            else if (message.getType() == 6) {
                holder.rlYouDocument.setVisibility(View.VISIBLE);
                holder.tvYouDocumentName.setVisibility(View.VISIBLE);

                holder.tvYouDocumentName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openFile(message);
                    }
                });
            }

            //  Message GIF or HEART
            else if (message.getType() == 9 || message.getType() == 1 && !TextUtils.isEmpty(message.getData())) {
                holder.rlYouImage.setVisibility(View.VISIBLE);
                holder.rlMyImageAndProgress.setVisibility(View.VISIBLE);
                holder.ivYouGiphy.setVisibility(View.VISIBLE);
                holder.pbYouImageLoadingFromWeb.setVisibility(View.VISIBLE);

                // The gif is loaded only when there is data
                if (!TextUtils.isEmpty(message.getData())) {

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(message.getData());

                        JSONObject fixedHeightImage = jsonObject.getJSONObject("fixedHeightImage");

                        String gifUrl = fixedHeightImage.getString("url");

                        setWidthHeightOfItem(holder.rlYouImageAndProgress, fixedHeightImage);

                        // Unlike my GIF branch, this request sets DiskCacheStrategy.ALL, so both
                        // the source and the transformed result are cached on disk.
                        Glide.with(activity)
                                .load(gifUrl)
                                .bitmapTransform(new RoundedCornersTransformation(activity, 10, 0))
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        // Gif is loaded
                                        holder.pbYouImageLoadingFromWeb.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .into(holder.ivYouGiphy);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    holder.ivYouGiphy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                JSONObject jsonObject = new JSONObject(message.getData());

                                JSONObject fixedHeightImage = jsonObject.getJSONObject("originalImage");

                                String gifUrl = fixedHeightImage.getString("url");

                                openGif(gifUrl);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    // Only runs when the GIF data is present, matching my GIF branch.
                    handleFirstMessageForImage(message, holder);
                }
            }
        }
    }

    /**
     * Cancels Glide loads on the message image and GIF views so a late result does not land on a
     * recycled row.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        Glide.clear(holder.ivMyImageMsg);
        Glide.clear(holder.ivYouImageMsg);
        Glide.clear(holder.ivMyGiphy);
        Glide.clear(holder.ivYouGiphy);
    }

    private void initDownloadSound(final Message message, final ProgressBar progressBar, final ImageButton play, final ImageButton pause,
                                   final TextView playAudio, final TextView time, final boolean startDownload) {
        // Wires a download for a sound row: the listener updates the given bar, and a finished
        // download stores the path and starts playback at once. startDownload decides whether the
        // download begins now or on the next play tap.
        message.setlDownload(new Message.DownloadFileListener() {
            @Override
            public void onSetMaxProgress(int maxValue) {
                // These callbacks change views directly, so the download code has to call them on
                // the UI thread.
                progressBar.setMax(maxValue);
            }

            @Override
            public void onProgress(final int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onDownloadDone(final String filePath) {
                if (!TextUtils.isEmpty(filePath)) {
                    playAudio.setText(activity.getString(R.string.keyPlayaudio));
                    progressBar.setVisibility(View.INVISIBLE);
                    // startPlayingAudioFile plays the file named by getLocalFilePath, so the new
                    // path is recorded here before playback.
                    message.updateLocalFilePathInDb(filePath);
                    message.setOnAudioPlay(new Message.OnAudioPlay() {
                        @Override
                        public void audioTick(final String formattedTick) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    time.setText(formattedTick);
                                }
                            });
                        }
                    });
                    play.setVisibility(View.INVISIBLE);
                    pause.setVisibility(View.VISIBLE);
                    // If playback fails after the download, the play button is shown
                    // again.
                    try {
                        startPlayingAudioFile(message);
                    } catch (IOException e) {
                        e.printStackTrace();
                        play.setVisibility(View.VISIBLE);
                        pause.setVisibility(View.INVISIBLE);
                    }
                    // The rebind lets the row pick up its downloaded state, including the local
                    // path and playing flag.
                    notifyUiThread();
                } else {
                    // An empty path means the download failed; only the error text changes, and
                    // the bar is left as it was.
                    playAudio.setText(activity.getString(R.string.keyError));
                }
            }
        });

        if (startDownload) {
            progressBar.setVisibility(View.VISIBLE);
            message.startDownload();
            // With an immediate download only the pause button is wired here; it stops playback
            // and resets the message.
            pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play.setVisibility(View.VISIBLE);
                    pause.setVisibility(View.INVISIBLE);
                    stopPlayingAudioFile(message);
                }
            });
        } else {
            // This replaces the play handler set during bind, so the first tap downloads and the
            // finished download starts playback.
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressBar.setVisibility(View.VISIBLE);
                    message.startDownload();
                }
            });
        }
    }

    private void initDownloadVideo(final Message message, final ProgressBar progressBar, final ImageButton play
            , final TextView videoCaption, final boolean startDownload) {
        // Same flow as sound, but a finished download opens the video in an external player
        // instead of playing audio.
        message.setlDownload(new Message.DownloadFileListener() {
            @Override
            public void onSetMaxProgress(int maxValue) {
                progressBar.setMax(maxValue);
            }

            @Override
            public void onProgress(final int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onDownloadDone(final String filePath) {
                if (!TextUtils.isEmpty(filePath)) {
                    progressBar.setVisibility(View.INVISIBLE);
                    message.updateLocalFilePathInDb(filePath);
                    // Rebind first, then open the saved file through openVideo.
                    notifyUiThread();
                    LogCS.i("After download Local file path: " + message.getLocalFilePath());
                    openVideo(message.getLocalFilePath());
                } else {
                    videoCaption.setText(activity.getString(R.string.keyError));
                }
            }
        });

        if (startDownload) {
            // Start download right away
            progressBar.setVisibility(View.VISIBLE);
            message.startDownload();
        } else {
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressBar.setVisibility(View.VISIBLE);
                    message.startDownload();
                }
            });
        }
    }

    // Gets width of longest string to set the width of text
    private int getLongestString(String message) {
        // Returns the length of the longest line, or the full length when there is no newline.
        // Example: "hello\nhi" has a first line of 5 and a tail of 2, so it returns 5. A message
        // of only newlines keeps the full length, because no line is longer than 0.
        int maxLength = message.length();
        int lastPosition = 0;
        int max = 0;
        do {
            int pos = message.indexOf("\n", lastPosition);
            if (pos == -1) break;
            if (max < (pos - lastPosition)) {
                max = pos - lastPosition;
                // maxLength follows max only when a longer line is found.
                maxLength = max;
            }
            // The scan resumes just after each newline. Example: "ab\n\ncde" gives gaps
            // of 2 and 0, then a tail of 3, so it returns 3.
            lastPosition = pos + 1;
        } while (true);
        if (lastPosition != 0) {
            // The tail after the last newline is compared only when at least one newline was
            // found.
            if (max < (message.length() - lastPosition)) {
                maxLength = message.length() - lastPosition;
            }
        }
        return maxLength;
    }

    // Builds date string showing it as a minutes ago etc
    private String getDateString(long created) {

        // Thresholds in seconds: under 60 gives the moment-ago text, under 3600 whole minutes,
        // otherwise today, yesterday or a full date. Example: 150 seconds gives 150 / 60 = 2
        // minutes. A created time in the future gives a negative difference and the moment-ago
        // text.
        String date = "";
        long maxTimes = 60;
        long maxTimesTimeStamp = 60 * 60;
        long timeNow = System.currentTimeMillis() / 1000;
        // Both times are cut to whole seconds before subtracting.
        long createdSeconds = created / 1000;
        long timeDifference = timeNow - createdSeconds;

        // If the message is less than one minute old
        if (timeDifference < maxTimes) {
            date = activity.getString(R.string.keyAmomentago);
        } else // If message is less than one hour old we show num in minutes ago
            if (timeDifference < maxTimesTimeStamp) {
                date = String.format(Locale.getDefault(), "%d %s",
                        timeDifference / 60,
                        activity.getString(R.string.keyminago));
            } else {

                boolean isToday = false;
                boolean isYesterday = false;

                Date msgDate = new Date(created);
                Calendar calMsg = Calendar.getInstance();
                calMsg.setTime(msgDate);

                int msgYear = calMsg.get(Calendar.YEAR);
                int msgDayOfYear = calMsg.get(Calendar.DAY_OF_YEAR);

                // Rebuilt from the seconds value, so sub-second precision is dropped; days are
                // compared in the default time zone of Calendar.getInstance.
                Date today = new Date(timeNow * 1000);
                Calendar calToday = Calendar.getInstance();
                calToday.setTime(today);

                int todayYear = calToday.get(Calendar.YEAR);
                int todayDayOfYear = calToday.get(Calendar.DAY_OF_YEAR);

                // If Year is the same it might be today or yesterday
                if (todayYear == msgYear) {

                    // Days are compared only within one year, so a message from the last day of a
                    // year read on the first day of the next falls through to the full date. Times
                    // use the 24-hour clock in the default locale.
                    SimpleDateFormat timeGmtFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

                    if (msgDayOfYear == todayDayOfYear) {
                        date = String.format("%s %s", activity.getString(R.string.today_at),
                                timeGmtFormat.format(msgDate));
                        isToday = true;
                    } else if (msgDayOfYear == (todayDayOfYear - 1)) {
                        date = String.format("%s %s", activity.getString(R.string.keyYesterdayat),
                                timeGmtFormat.format(msgDate));
                        isYesterday = true;
                    }
                }

                if (!isToday && !isYesterday) {
                    // If it is not yesterday and not today simple show Date and time
                    SimpleDateFormat timeGmtFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
                    // Month abbreviation, two-digit day, four-digit year and 24-hour time,
                    // formatted in the default locale.
                    date = String.format("%s", timeGmtFormat.format(msgDate));
                }
            }
        return date;
    }

    /**
     * A MessageHelper is matched by its userID, falling back to user.userID when that is empty; a
     * Message by getUserId; any other object gives false. Both compare with the digits-only phone
     * number.
     */
    private boolean isMyMsg(Object message) {
        boolean isMyMessage = false;

        String phone = "";
        if (message instanceof MessageHelper) {
            phone = !TextUtils.isEmpty(((MessageHelper) message).userID) ? ((MessageHelper) message).userID : ((MessageHelper) message).user.userID;
            isMyMessage = GlobalMe.getMe().getMyPhoneNumberDigitsOnly().equals(phone);
        } else if (message instanceof Message) {
            phone = ((Message) message).getUserId();
            isMyMessage = GlobalMe.getMe().getMyPhoneNumberDigitsOnly().equals(phone);
        }
        return isMyMessage;
    }

    // Used for checking if first of a chain
    // or when date check is needed in case the last of chain
    private boolean isMessageFromMe(int position, boolean checkDate) {

        Message msg = data.get(position);
        boolean isMyMessage = false;

        // The phone id from the user object is used when present, else the user id; one of them
        // must be non-null because equals is called on it.
        String phone = (msg.getMessageUser() != null && msg.getMessageUser().getPhoneNumberId() != null)
                ? msg.getMessageUser().getPhoneNumberId() : msg.getUserId();

        if (phone.equals(GlobalMe.getMe().getMyPhoneNumber())) {
            isMyMessage = true;
        }

        long timeDifference;
        if (checkDate) {
            // if older by 5 minutes than this message will be alone - only checks for me not you
            Message msgNext = data.get(position + 1);
            // With checkDate the next position is also compared; onBindViewHolder passes position
            // - 1, so the next one is the row being bound and the index stays in range.
            long groupingWindowSeconds = 5 * 60;
            long created = msg.getCreated() / 1000;
            long nextCreated = msgNext.getCreated() / 1000;
            timeDifference = nextCreated - created;
            // Example: a gap of 301 seconds makes the result false even for my own message.
            if (timeDifference > groupingWindowSeconds) {
                isMyMessage = false;
            }
        }

        return isMyMessage;
    }

    private boolean isMessageFromUser(int position) {

        // Needs position of at least 1; onBindViewHolder checks position != 0 before calling.
        Message msgPrevious = data.get(position - 1);
        Message msgCurrent = data.get(position);
        boolean isMyMessage = false;

        String phone = (msgPrevious.getMessageUser() != null && msgPrevious.getMessageUser().getPhoneNumberId() != null)
                ? msgPrevious.getMessageUser().getPhoneNumberId() : msgPrevious.getUserId();

        // Check if previous message is from the same user as the current one
        if (msgCurrent.getMessageUser() != null && phone.equals(msgCurrent.getMessageUser().getPhoneNumberId())) {
            // Only this message's user object is read; without one the result stays false.
            isMyMessage = true;
        }
        long timeDifference;

        long groupingWindowSeconds = 5 * 60;
        long created = msgPrevious.getCreated() / 1000;
        long currentCreated = msgCurrent.getCreated() / 1000;
        timeDifference = currentCreated - created;
        // Example: previous at 12:00:00 and current at 12:05:00 gives exactly 300 seconds and
        // still groups; 12:05:01 does not.
        if (timeDifference > groupingWindowSeconds) {
            isMyMessage = false;
        }

        return isMyMessage;
    }

    public void setFirstItemMarginTop(int firstItemMarginTop) {
        // Read at the next bind of position 0, so an already bound first row changes only after a
        // notification.
        this.firstItemMarginTop = firstItemMarginTop;
    }

    public void setListenerLastItem(OnLastItemListener listenerLastItem) {
        this.listenerLastItem = listenerLastItem;
    }

    public void setListenerSendUploadedFile(OnSendUploadedFileMessage listenerSendUploadedFile) {
        this.listenerSendUploadedFile = listenerSendUploadedFile;
    }

    /**
     * Accepts null, which tears down the player and timer without touching any message. The player
     * is released only while isPlaying is true; the timer is cancelled whenever it exists.
     */
    public void stopPlayingAudioFile(final Message message) {
        if (isPlaying) {
            // If it has been playing stop it
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
            }
            // Nulled so the next start builds a new player instead of reusing a released one.
            mPlayer = null;
            isPlaying = false;
        }
        // If it has been playing stop timer
        if (audioTimer != null) {
            audioTimer.cancel();
            // purge drops the cancelled task from the timer's queue before the timer is discarded.
            audioTimer.purge();
            audioTimer = null;
        }
        // Reset ticks to zero
        ticks = 0;
        // Set this message to not playing
        if (message != null) {
            // Elapsed time goes back to 0 and the tick listener is removed, so the row stops
            // updating; the notification redraws it with the play button.
            message.setPlayTime(0);
            message.setIsPlaying(false);
            message.setOnAudioPlay(null);
            notifyUiThread();
        }
    }

    /**
     * Tears down any previous player and timer, clears the playing flag on one other sound
     * message, then prepares a new player from the message's local path. On failure it releases
     * what it built and rethrows, which callers use to fall back to a download.
     */
    private void startPlayingAudioFile(final Message message) throws IOException {
        // If it has been playing
        if (isPlaying) {
            // If it has been playing stop it
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
            }
            // If it has been playing stop timer
            if (audioTimer != null) {
                audioTimer.cancel();
                audioTimer.purge();
                audioTimer = null;
            }
            // Reset ticks to zero
            ticks = 0;
            mPlayer = null;
            isPlaying = false;
            // In case there are some messages that are being played
            // because we will play another message
            // Set it to not playing
            for (int i = data.size() - 1; i >= 0; i--) {
                Message inAdapter = data.get(i);
                // Only other type 5 messages are checked, and the loop stops at the first one
                // still marked playing, so at most one is reset. Unlike stopPlayingAudioFile, its
                // elapsed time and tick listener are left as they were.
                if ((inAdapter.getId() != message.getId()) && (inAdapter.getType() == 5)) {
                    if (inAdapter.isPlaying()) {
                        inAdapter.setIsPlaying(false);
                        notifyUiThread();
                        break;
                    }
                }
            }
        }

        // Now play the new message
        audioTimer = new Timer();
        // The timer is created before the player so a failed prepare can cancel both before
        // rethrowing; isPlaying stays false in that case.
        mPlayer = new MediaPlayer();
        try {
            // Needs the local path; a null path or a missing file makes setDataSource or prepare
            // throw.
            mPlayer.setDataSource(message.getLocalFilePath());
            mPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mPlayer.release();
            mPlayer = null;
            audioTimer.cancel();
            audioTimer = null;
            // The multi-catch rethrow keeps the original IOException or RuntimeException, so
            // callers catching Exception see the real error.
            throw e;
        }
        // Completion runs the same cleanup as pressing pause, resetting the message and the shared
        // state.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopPlayingAudioFile(message);
            }
        });
        message.setIsPlaying(true);
        mPlayer.start();
        // Fixed rate with the first run at once and then every 1000 ms, so ticks becomes 1
        // immediately; after 3.2 seconds it has run at 0, 1, 2 and 3 seconds and ticks is 4.
        audioTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks represents seconds
                ticks++;
                message.setPlayTime(ticks);
            }
        }, 0, 1000);
        // Set only after the player started and the timer was scheduled, so a failed start leaves
        // it false.
        isPlaying = true;
    }

    private void openMap(final Message msg) {
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; %f gives
        // six decimals, so 1.5 and 2.25 become geo:1.500000,2.250000.
        String geoUri = String.format(Locale.ENGLISH, "geo:%f,%f", msg.getLat(), msg.getLon());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
        activity.startActivity(intent);
    }

    private void openFile(final Message msg) {
        String url = msg.getMessage();
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    private void openVideo(final String filePath) {

        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // From API 24 on, the file is shared as a content URI through the FileProvider with this
        // authority, and read permission is granted to the receiving app; older versions pass a
        // plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(activity, "com.draronia.android.fileProvider", file);
            intent.setDataAndType(contentUri, "video/*");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "video/*");
        }

        activity.startActivity(intent);
    }

    private void openImage(final Message msg) {

        // The dialog is shown first, then the chat's action panel is closed through closeActions.
        ImageDialog dialog = ImageDialog.getInstance(msg, null);
        dialog.show(((BaseActivity) activity).getSupportFragmentManager(), "ImageDialog");
        ((ChatActivity) activity).closeActions();
    }

    private void openGif(String giphyUrl) {
        // Uses the same fragment tag as the image dialog.
        GiphyDialog dialog = GiphyDialog.getInstance(giphyUrl);
        dialog.show(((BaseActivity) activity).getSupportFragmentManager(), "ImageDialog");
        ((ChatActivity) activity).closeActions();
    }

    private void handleFirstMessageForImage(Message message, final ViewHolder holder) {

        /**
         * Width of the first message in a chain is calculated once from the image width
         * or the caption width, whichever is larger
         */
        if (message.isFirst() && message.getItemWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {

            // The caption is measured at 14 sp plus 5 dp and compared with the box width; the
            // larger one plus 50 dp for the avatar, minus 20 px, becomes the width. Example at
            // density 2 with a 300 px box and a 190 px caption: 300 + 100 - 20 = 380 px.
            int textWidth = 0;
            if (!TextUtils.isEmpty(message.getMessage())) {
                int textPaddingEnd = 0;

                Rect bounds1 = new Rect();
                Paint textPaint = new Paint();

                textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                        holder.rlMyImageAndProgress.getResources().getDisplayMetrics()));
                textPaint.getTextBounds(message.getMessage(), 0, message.getMessage().length(), bounds1);
                textPaddingEnd = (int) TypedValue.
                        applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                holder.rlMyImageAndProgress.getResources().getDisplayMetrics());

                textWidth = bounds1.width() + textPaddingEnd;

            }
            // The box width was reset to the default at the start of the bind, or widened by
            // setWidthHeightOfItem for GIFs before this call.
            int imageAndMarginWidth = holder.rlMyImageAndProgress.getLayoutParams().width;
            int avatarWidth = (int) TypedValue.
                    applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                            holder.rlMyImageAndProgress.getResources().getDisplayMetrics());
            int finalSum;
            if (textWidth > imageAndMarginWidth) {
                finalSum = textWidth + avatarWidth;
            } else {
                finalSum = imageAndMarginWidth + avatarWidth;
            }

            message.setItemWidth(finalSum - 20);
        }

        if (message.isFirst()) {
            RelativeLayout.LayoutParams paramsTxtIn = (RelativeLayout.LayoutParams)
                    holder.rlMyMessageBody.getLayoutParams();
            // Applied on every bind of a chain head, using the cached width when it was measured
            // earlier.
            paramsTxtIn.width = message.getItemWidth();
            holder.rlMyMessageBody.setLayoutParams(paramsTxtIn);
        }
    }

    private void setWidthHeightOfItem(RelativeLayout progressAndImage, JSONObject fixedHeightImage) {
        try {
            // Keep the layout height and scale the width by the gif aspect ratio
            int height = progressAndImage.getLayoutParams().height;

            // getInt throws JSONException when a key is missing, which is caught below and leaves
            // the box at its current width.
            int gifWidth = fixedHeightImage.getInt("width");
            int gifHeight = fixedHeightImage.getInt("height");

            // Example: box height 200 px with a 200x100 GIF gives a ratio of 2 and a width of 400
            // px. A GIF height of 0 makes the ratio infinite, and the int cast then yields
            // Integer.MAX_VALUE.
            double aspectRatio = height / (double) gifHeight;

            double width = gifWidth * aspectRatio;

            // Only the width changes; the height stays as the layout gave it.
            progressAndImage.getLayoutParams().width = (int) width;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface OnLastItemListener {
        /**
         * Called with no arguments; what gets loaded is up to the implementer.
         */
        public void onLastItem();
    }

    public interface OnSendUploadedFileMessage {
        /**
         * isSuccess and result come straight from the upload listener, and message is the
         * uploader's message.
         */
        public void sendUploadedFileMessage(boolean isSuccess, Message message, UploadFileResult result);
    }

    /**
     * A non-static inner class, so its constructor reads the adapter's activity for the font; it
     * looks up every view of both halves once so binding does no view lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlMessageContainer;
        // ME1
        RelativeLayout rlMyMessage;
        LinearLayout llMyMessageStatus;
        ImageView ivMsgSent;
        TextView tvMsgTime;
        ImageView ivMsgSeen;
        TextView tvMySms;

        RelativeLayout rlMyMessageBody;
        RelativeLayout rlMyAvatar;
        ImageView ivMyAvatar;
        RelativeLayout rlLetter;
        TextView tvMyInit;
        EmojiconTextView tvMyMsg;

        RelativeLayout rlMyImage;
        TextView tvMyImageCaption;
        RelativeLayout rlMyImageAndProgress;
        ImageView ivMyImageMsg;
        ProgressBar pbLoadFromWebMy;
        View vImageUploadOverlay;
        ProgressBar pbMyUpload;

        // Optionally for GIFs
        ImageView ivMyGiphy;

        // Sound ME
        RelativeLayout rlMySoundMsg;
        LinearLayout llMySoundTime;
        TextView tvPlayMyAudio;
        TextView tvMySoundTime;
        ImageButton ibMyPause;
        ImageButton ibMyPlay;
        ProgressBar pbMyAudio;

        // Video ME
        RelativeLayout rlMyVideo;
        TextView tvMyVideoCaption;
        ImageView ivMyVideoThumb;
        ImageButton ibPlayVideo;
        View vVideoOverlay;
        ProgressBar pbMyVideoDownloadUpload;

        // Document ME
        RelativeLayout rlMyDocument;
        /**
         * Document names are Buttons, and tapping one opens the document through openFile.
         */
        Button tvMyDocumentName;
        ProgressBar pbMyDoc;

        // YOU1

        RelativeLayout rlYouMessage;
        LinearLayout llYouMessageStatus;
        TextView tvYouName;
        TextView tvYouMsgTime;

        RelativeLayout rlYouMessageBody;
        RelativeLayout rlYouAvatarLayout;
        RelativeLayout rlYouLetter;
        TextView tvYouInit;
        ImageView ivYouAvatar;
        EmojiconTextView tvYouMsg;

        RelativeLayout rlYouImage;
        TextView tvYouImageCaption;
        RelativeLayout rlYouImageAndProgress;
        ImageView ivYouImageMsg;
        ProgressBar pbYouImageLoadingFromWeb;
        View vYouImageOverlay;

        // Optionally for GIFs
        ImageView ivYouGiphy;

        // Sound YOU
        RelativeLayout rlYouSoundMsg;
        RelativeLayout rlInnerYouAudioLayout;
        LinearLayout llYouSoundTime;
        TextView tvYouPlayAudio;
        TextView tvYouSoundTime;
        RelativeLayout rlYouAudioControl;
        ImageButton ibYouPause;
        ImageButton ibYouPlay;
        ProgressBar pbYouAudio;

        // Video YOU
        RelativeLayout rlYouVideo;
        TextView tvYouVideoCaption;
        ImageView ivYouVideoThumb;
        ImageButton ibPlayVideoYou;
        View vVideoOverlayYou;
        ProgressBar pbYouVideoDownloadUpload;

        // Document YOU
        RelativeLayout rlYouDocument;
        Button tvYouDocumentName;
        ProgressBar pbYouDoc;


        public ViewHolder(View view) {
            super(view);

            // ME
            rlMessageContainer = (RelativeLayout) view.findViewById(R.id.rl_message_container);
            rlMyMessage = (RelativeLayout) view.findViewById(R.id.layout_my_message);
            llMyMessageStatus = (LinearLayout) view.findViewById(R.id.ll_my_message_state);
            ivMsgSent = (ImageView) view.findViewById(R.id.img_my_message_sent);
            tvMsgTime = (TextView) view.findViewById(R.id.tv_my_message_time);
            ivMsgSeen = (ImageView) view.findViewById(R.id.iv_seen);
            tvMySms = (TextView) view.findViewById(R.id.tv_sms);

            rlMyMessageBody = (RelativeLayout) view.findViewById(R.id.rl_my_message_body);
            rlMyAvatar = (RelativeLayout) view.findViewById(R.id.rl_my_user_avatar);
            ivMyAvatar = (ImageView) view.findViewById(R.id.img_my_contact);
            rlLetter = (RelativeLayout) view.findViewById(R.id.letter_layout);
            tvMyInit = (TextView) view.findViewById(R.id.txt_my_contact_initials);
            tvMyMsg = (EmojiconTextView) view.findViewById(R.id.txt_my_message_text);
            // Both message text views get the thin typeface from FontsHolder once, when the holder
            // is created.
            tvMyMsg.setFont(FontsHolder.getInstance(activity).getTypefaceThin());

            rlMyImage = (RelativeLayout) view.findViewById(R.id.rl_image_layout_me);
            tvMyImageCaption = (TextView) view.findViewById(R.id.tv_image_caption);
            rlMyImageAndProgress = (RelativeLayout) view.findViewById(R.id.rl_image_and_progress);
            ivMyImageMsg = (ImageView) view.findViewById(R.id.img_my_message_photo);
            pbLoadFromWebMy = (ProgressBar) view.findViewById(R.id.pb_load_image_from_web);
            vImageUploadOverlay = view.findViewById(R.id.v_upload_overlay);
            pbMyUpload = (ProgressBar) view.findViewById(R.id.pb_my_image);

            ivMyGiphy = (ImageView) view.findViewById(R.id.iv_my_giphy);

            // SOUND ME
            rlMySoundMsg = (RelativeLayout) view.findViewById(R.id.rl_my_sound_message);
            llMySoundTime = (LinearLayout) view.findViewById(R.id.ll_my_sound_time);
            tvPlayMyAudio = (TextView) view.findViewById(R.id.tv_play_audio_my);
            tvMySoundTime = (TextView) view.findViewById(R.id.tv_audio_time);
            ibMyPause = (ImageButton) view.findViewById(R.id.ib_pause);
            ibMyPlay = (ImageButton) view.findViewById(R.id.ib_play);
            pbMyAudio = (ProgressBar) view.findViewById(R.id.pb_my_audio);

            // VIDEO ME
            rlMyVideo = (RelativeLayout) view.findViewById(R.id.rl_video_layout_me);
            tvMyVideoCaption = (TextView) view.findViewById(R.id.tv_video_caption);
            ivMyVideoThumb = (ImageView) view.findViewById(R.id.img_my_message_video_thumb);
            ibPlayVideo = (ImageButton) view.findViewById(R.id.ib_play_video);
            vVideoOverlay = view.findViewById(R.id.v_video_download_overlay);
            pbMyVideoDownloadUpload = (ProgressBar) view.findViewById(R.id.pb_my_video);

            // DOCUMENT ME
            rlMyDocument = (RelativeLayout) view.findViewById(R.id.rl_document_layout_me);
            tvMyDocumentName = (Button) view.findViewById(R.id.tv_document_filename);
            pbMyDoc = (ProgressBar) view.findViewById(R.id.pb_my_doc);

            //YOU
            rlYouMessage = (RelativeLayout) view.findViewById(R.id.layout_other_message);
            llYouMessageStatus = (LinearLayout) view.findViewById(R.id.ll_other_message_state);
            tvYouName = (TextView) view.findViewById(R.id.tv_owner_name);
            tvYouMsgTime = (TextView) view.findViewById(R.id.tv_other_message_time);

            rlYouMessageBody = (RelativeLayout) view.findViewById(R.id.rl_other_message_body);
            rlYouAvatarLayout = (RelativeLayout) view.findViewById(R.id.rl_other_user_avatar);
            rlYouLetter = (RelativeLayout) view.findViewById(R.id.letter_other_layout);
            tvYouInit = (TextView) view.findViewById(R.id.txt_other_contact_initials);
            ivYouAvatar = (ImageView) view.findViewById(R.id.img_other_contact);
            tvYouMsg = (EmojiconTextView) view.findViewById(R.id.txt_other_message_text);
            tvYouMsg.setFont(FontsHolder.getInstance(activity).getTypefaceThin());

            rlYouImage = (RelativeLayout) view.findViewById(R.id.rl_you_image_layout_me);
            tvYouImageCaption = (TextView) view.findViewById(R.id.tv_you_image_caption);
            rlYouImageAndProgress = (RelativeLayout) view.findViewById(R.id.rl_you_image_and_progress);
            ivYouImageMsg = (ImageView) view.findViewById(R.id.img_other_message_photo);
            pbYouImageLoadingFromWeb = (ProgressBar) view.findViewById(R.id.pb_you_load_image_from_web);
            vYouImageOverlay = view.findViewById(R.id.v_you_upload_overlay);

            ivYouGiphy = (ImageView) view.findViewById(R.id.iv_you_giphy);

            // SOUND YOU
            rlYouSoundMsg = (RelativeLayout) view.findViewById(R.id.rl_other_sound_message);
            rlInnerYouAudioLayout = (RelativeLayout) view.findViewById(R.id.other_audio_inner_layout);
            llYouSoundTime = (LinearLayout) view.findViewById(R.id.ll_other_sound_time);
            tvYouPlayAudio = (TextView) view.findViewById(R.id.tv_you_play_audio);
            tvYouSoundTime = (TextView) view.findViewById(R.id.tv_audio_time_you);
            rlYouAudioControl = (RelativeLayout) view.findViewById(R.id.rl_other_audio_control);
            ibYouPause = (ImageButton) view.findViewById(R.id.ib_pause_you);
            ibYouPlay = (ImageButton) view.findViewById(R.id.ib_play_you);
            pbYouAudio = (ProgressBar) view.findViewById(R.id.pb_you_audio);

            // VIDEO YOU
            rlYouVideo = (RelativeLayout) view.findViewById(R.id.rl_video_layout_you);
            tvYouVideoCaption = (TextView) view.findViewById(R.id.tv_video_caption_you);
            ivYouVideoThumb = (ImageView) view.findViewById(R.id.img_you_message_video_thumb);
            ibPlayVideoYou = (ImageButton) view.findViewById(R.id.ib_play_video_you);
            vVideoOverlayYou = view.findViewById(R.id.v_video_download_overlay_you);
            pbYouVideoDownloadUpload = (ProgressBar) view.findViewById(R.id.pb_you_video);

            // DOCUMENT YOU
            rlYouDocument = (RelativeLayout) view.findViewById(R.id.rl_document_layout_you);
            tvYouDocumentName = (Button) view.findViewById(R.id.tv_document_filename_you);
            pbYouDoc = (ProgressBar) view.findViewById(R.id.pb_you_doc);
        }
    }
}
