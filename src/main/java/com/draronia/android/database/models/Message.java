/*
 * Holds one chat message's stored columns together with screen-only state: cached layout sizes,
 * audio playback time and the progress of its attachment's transfer. uploadFile hands the file to
 * UploadFileManagement's background uploader, whose callbacks fill uploadProgress,
 * globalMaxProgress and uploadResult and notify lUpload, or keep the response until setlUpload
 * provides a listener. startDownload runs download() on a new thread, which streams the file into
 * a folder chosen by type and posts progress and the final path through a main-looper Handler to
 * lDownload. getMessageUser resolves the sender lazily through UsersSpice and caches it until
 * setUserId changes the sender.
 */
package com.draronia.android.database.models;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.extendables.BaseModelDatabase;
import com.draronia.android.files.LocalFilesManagement;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.chat.UploadFileResult;
import com.draronia.android.networking.api.chat.UploadFileManagement;
import com.draronia.android.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * A chat message stored through DBFlow (MessageSpice maps it from and to MessageHelper). Besides
 * the columns it carries what the chat list shows while it is on screen: the upload of its
 * attachment, the download of a received one, audio playback time and cached layout sizes. None
 * of that is stored.
 */
public class Message extends BaseModelDatabase {

    /**
     * Endpoint every uploadFile call posts to, whatever the room or message type.
     */
    private static final String UPLOAD_URL = "https://chat.example/spika/v1/file/upload";

    /**
     * Local row key; 0 on a new instance.
     */
    long id;

    /**
     * The server's _id; empty until the server has the message.
     */
    String messageId;

    /**
     * The sender's phone number, digits only.
     */
    String userId;

    String roomId;

    /**
     * download() reads it: 5 saves into the audio folder, 3 into the video folder, any other value
     * into the image folder.
     */
    int type;

    /**
     * 1 once the message has been seen.
     */
    int status;

    String message;

    long created;

    String localId;

    double lat;

    double lon;

    /**
     * Server id of the attachment; startDownload does nothing while it is empty, and download()
     * builds both the URL and the local file name from it.
     */
    String fileId;

    /**
     * Only its last path segment reaches the downloaded file's name.
     */
    String fileName;

    String localFilePath;

    String thumbId;

    String data;

    /**
     * Cache for getMessageUser; setUserId clears it so the next call looks the new sender up.
     */
    private ChatMemberUser messageUser;

    private boolean isFirst;
    private boolean hasBeenLoaded;
    /**
     * Set only through setIsMyMessage, never derived from isMe().
     */
    private boolean isMyMessage;
    private boolean isMyMessageSet;
    private boolean isPlaying;
    private int playTime;
    private int itemWidth = -1;
    private int dateWidth = -1;

    /**
     * volatile because download() writes downloadProgress on its own thread while the main thread
     * reads these values.
     */
    private volatile int globalMaxProgress = 100;
    private volatile int uploadProgress;
    private volatile int downloadProgress;
    private volatile boolean downloadStarted;
    private volatile boolean downloaded;
    private volatile boolean uploaded;

    private UploadingFileDoneListener lUpload;
    /**
     * True while an upload response waits for a listener; only the latest response, held in
     * uploaded and uploadResult, is kept.
     */
    private boolean uploadResponsePending;
    private UploadFileResult uploadResult;
    private DownloadFileListener lDownload;
    /**
     * volatile so setPlayTime sees the listener most recently set from any thread.
     */
    private volatile OnAudioPlay onAudioPlay;

    public Message() {
    }

    public long getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        // Drops the cached sender, or getMessageUser would keep returning the previous one.
        this.messageUser = null;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSeen() {
        return status == 1;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    /**
     * The local file as a URI for the image loader, for example file:///sdcard/a.jpg.
     */
    public String getLocalFilePathWithFile() {
        return TextUtils.isEmpty(localFilePath) ? null : "file://" + localFilePath;
    }

    /**
     * The local file's path while that file exists, otherwise null.
     */
    public String getAbsoluteFilePath() {
        if (TextUtils.isEmpty(localFilePath)) {
            return null;
        }
        File file = new File(localFilePath);
        // Checks the disk on every call, so a file deleted since it was saved gives null.
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Stores a downloaded or cached copy of the attachment. A message that is not a stored row
     * updates the row with the same messageId.
     */
    public void updateLocalFilePathInDb(String localFilePath) {
        this.localFilePath = localFilePath;
        // The field on this instance changes in every branch; with neither a stored row nor a
        // messageId, nothing is persisted.
        if (exists()) {
            update();
        } else if (!TextUtils.isEmpty(messageId)) {
            // querySingle takes one row; if several rows share the messageId, only that one is
            // updated.
            Message stored = new Select().from(Message.class)
                    .where(Condition.column("messageId").eq(messageId)).querySingle();
            if (stored != null) {
                stored.localFilePath = localFilePath;
                stored.update();
            }
        }
    }

    public String getThumbId() {
        return thumbId;
    }

    public void setThumbId(String thumbId) {
        this.thumbId = thumbId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The sender as a chat member with the local contact's name and picture; only the number when
     * the room has no member with it.
     */
    public ChatMemberUser getMessageUser() {
        // The lookup runs once per sender; with an empty userId nothing is looked up and null is
        // returned.
        if (messageUser == null && !TextUtils.isEmpty(userId)) {
            messageUser = UsersSpice.getChatMemberUserByChatPhoneNumber(userId);
            if (messageUser == null) {
                // Falls back to a bare user with "+" and the digits, e.g. userId 15551234567
                // becomes +15551234567, the form ChatMember.phoneNumberId uses.
                messageUser = new ChatMemberUser("+" + userId);
            }
        }
        return messageUser;
    }

    public boolean isMe() {
        Me me = GlobalMe.getMe();
        // Compares digits-only forms; false when no current user is known or the message has no
        // sender.
        return me != null && userId != null && userId.equals(me.getMyPhoneNumberDigitsOnly());
    }

    public boolean isMyMessage() {
        return isMyMessage;
    }

    public void setIsMyMessage(boolean isMyMessage) {
        this.isMyMessage = isMyMessage;
    }

    public boolean isMyMessageSet() {
        return isMyMessageSet;
    }

    public void setIsMyMessageSet(boolean isMyMessageSet) {
        this.isMyMessageSet = isMyMessageSet;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setIsFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public boolean isHasBeenLoaded() {
        return hasBeenLoaded;
    }

    public void setHasBeenLoaded(boolean hasBeenLoaded) {
        this.hasBeenLoaded = hasBeenLoaded;
    }

    /**
     * -1 (MATCH_PARENT) until the list has measured the bubble.
     */
    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getDateWidth() {
        return dateWidth;
    }

    public void setDateWidth(int dateWidth) {
        this.dateWidth = dateWidth;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    /**
     * Playback position as mm:ss.
     */
    public String getPlayTime() {
        // Example: 75 seconds gives 01:15. Minutes are not capped, so 3600 seconds gives 60:00.
        return String.format(Locale.ENGLISH, "%02d:%02d", playTime / 60, playTime % 60);
    }

    /**
     * Seconds played; the audio listener, if any, gets the new mm:ss on the calling thread.
     */
    public void setPlayTime(int seconds) {
        this.playTime = seconds;
        // Copied into a local so a setOnAudioPlay(null) from another thread between the check and
        // the call cannot cause a NullPointerException.
        OnAudioPlay listener = onAudioPlay;
        if (listener != null) {
            listener.audioTick(getPlayTime());
        }
    }

    public void setOnAudioPlay(OnAudioPlay onAudioPlay) {
        this.onAudioPlay = onAudioPlay;
    }

    /**
     * The size of the running upload or download, 100 before one starts.
     */
    public int getGlobalMaxProgress() {
        return globalMaxProgress;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * An upload that finished while no listener was set is reported to the next one.
     */
    public void setlUpload(UploadingFileDoneListener lUpload) {
        this.lUpload = lUpload;
        // The flag is cleared before the call, so a listener that sets itself again from
        // onUploadResponse does not get the same response twice.
        if (lUpload != null && uploadResponsePending) {
            uploadResponsePending = false;
            lUpload.onUploadResponse(uploaded, this, uploadResult);
        }
    }

    /**
     * Sends the attachment to the chat server; the upload listener follows its progress and gets
     * the server's file ids. Call on the main thread, where the callbacks come too.
     */
    public void uploadFile(String filePath) {
        // An unknown mime type falls back to application/octet-stream, so the upload still goes
        // out.
        String mimeType = Tools.getMimeType(filePath);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        // Reset first so isUploaded is false for the whole new upload; localFilePath is set so
        // getLocalFilePathWithFile returns the file before the server answers.
        uploaded = false;
        localFilePath = filePath;
        new UploadFileManagement.BackgroundUploader(UPLOAD_URL, new File(filePath), mimeType, new UploadFileManagement.OnUploadResponse() {
            @Override
            public void onStart() {
                uploadProgress = 0;
            }

            @Override
            public void onSetMax(int max) {
                // Replaces the default 100 with the upload's size.
                globalMaxProgress = max;
                if (lUpload != null) {
                    lUpload.onSetMaxProgress(max);
                }
            }

            @Override
            public void onProgress(int progress) {
                uploadProgress = progress;
                if (lUpload != null) {
                    lUpload.onProgress(progress);
                }
            }

            @Override
            public void onFinishUpload() {
                // Sets progress to the maximum once sending ends, before the server has answered.
                uploadProgress = globalMaxProgress;
            }

            @Override
            public void onResponse(boolean isSuccess, String result) {
                // Cleared first so a failed or unreadable response never reports the previous
                // upload's result.
                uploadResult = null;
                if (isSuccess) {
                    try {
                        uploadResult = new ObjectMapper().readValue(result, UploadFileResult.class);
                    } catch (IOException e) {
                        // A body that does not parse leaves uploadResult null, which counts as a
                        // failed upload below.
                        e.printStackTrace();
                    }
                }
                // Success needs a parsed body whose result field is set, not just a successful
                // request.
                uploaded = uploadResult != null && uploadResult.result != null;
                if (lUpload != null) {
                    lUpload.onUploadResponse(uploaded, Message.this, uploadResult);
                } else {
                    // No listener yet: setlUpload delivers this response later.
                    uploadResponsePending = true;
                }
            }
        }).execute();
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public boolean isDownloadStarted() {
        return downloadStarted;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setlDownload(DownloadFileListener lDownload) {
        this.lDownload = lDownload;
    }

    /**
     * Downloads the attachment (fileId) into the app's audio, video or image folder. The download
     * listener is called on the main thread; onDownloadDone gets the file's path, or null when the
     * download failed.
     */
    public void startDownload() {
        // Returns at once while a download runs, so a second call does not start a parallel
        // transfer into the same file; an empty fileId has nothing to fetch.
        if (downloadStarted || TextUtils.isEmpty(fileId)) {
            return;
        }
        downloadStarted = true;
        downloadProgress = 0;
        // Created on the calling thread but bound to the main looper, so every listener call
        // posted through it runs on the main thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network and file work, done off the main thread.
                final String path = download(mainThread);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared only here, on the main thread after the transfer ends, so calls
                        // made during it return early.
                        downloadStarted = false;
                        downloaded = path != null;
                        if (lDownload != null) {
                            lDownload.onDownloadDone(path);
                        }
                    }
                });
            }
        }).start();
    }

    private String download(Handler mainThread) {
        String folder = type == 5 ? LocalFilesManagement.getAudioFolder()
                : type == 3 ? LocalFilesManagement.getVideoFolder() : LocalFilesManagement.getImageFolder();
        // No folder available: reported as a failed download with a null path.
        if (folder == null) {
            return null;
        }
        File directory = new File(folder);
        // The result of mkdirs is not checked; a missing directory makes the FileOutputStream
        // below throw, which ends in the failure branch.
        directory.mkdirs();
        // Example: fileId abc with fileName /x/song.mp3 gives abc_song.mp3, without a fileName
        // just abc; downloading the same file again overwrites it.
        File target = new File(directory, TextUtils.isEmpty(fileName) ? fileId : fileId + "_" + new File(fileName).getName());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Tools.getFileUrlFromId(fileId)).openConnection();
            // Any status but 200 fails before the target file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // getContentLength is -1 when the server sends no length; then no maximum is posted
            // and the listener keeps its previous one.
            final int max = connection.getContentLength();
            if (max > 0) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lDownload != null) {
                            lDownload.onSetMaxProgress(max);
                        }
                    }
                });
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Running byte total; each chunk posts its own final copy, so the listener
                    // sees 8192, 16384, 24576 for three full buffers even if the posts run later.
                    final int progress = downloadProgress + read;
                    downloadProgress = progress;
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lDownload != null) {
                                lDownload.onProgress(progress);
                            }
                        }
                    });
                }
            } finally {
                // Both streams close before the path is returned or the error is handled.
                out.close();
                in.close();
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partial file so no truncated copy is left behind.
            target.delete();
            return null;
        } finally {
            // Runs on every exit, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Gets upload events from uploadFile's callbacks; onUploadResponse can also arrive later
     * through setlUpload.
     */
    public interface UploadingFileDoneListener {
        void onSetMaxProgress(int maxValue);

        void onProgress(int progress);

        /**
         * isSuccess is true when the server answered with the file's ids in result.
         */
        void onUploadResponse(boolean isSuccess, Message message, UploadFileResult result);
    }

    /**
     * Every method is called through the main-looper Handler; progress and maximum are byte
     * counts, the maximum coming from Content-Length.
     */
    public interface DownloadFileListener {
        void onSetMaxProgress(int maxValue);

        void onProgress(int progress);

        void onDownloadDone(String filePath);
    }

    /**
     * Called from setPlayTime on whatever thread calls it, with the time already formatted as
     * mm:ss.
     */
    public interface OnAudioPlay {
        void audioTick(String formattedTick);
    }
}
