package com.draronia.android.models.chat;

import com.draronia.android.extendables.BaseModelChat;

import java.util.List;

/**
 * Chat message model. Public fields carry the message data, while localFilePath is held apart from
 * them.
 */
public class MessageHelper extends BaseModelChat {

    public String _id;
    public String userID;
    public String roomID;
    public UserChat user;
    public int type;
    public String message;
    public long created;
    public FileModel file;
    public String localID;
    public LocationModel location;
    public List<SeenByModel> seenBy;
    public String data;

    /**
     * Unlike the public fields, this is reached only through its getter and setter; toString still
     * includes it.
     */
    private String localFilePath;

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString; null fields print as "null".
        return "MessageHelper{" +
                "_id='" + _id + '\'' +
                ", userID='" + userID + '\'' +
                ", roomID='" + roomID + '\'' +
                ", user=" + user +
                ", type=" + type +
                ", message='" + message + '\'' +
                ", created=" + created +
                ", file=" + file +
                ", localID='" + localID + '\'' +
                ", location=" + location +
                ", seenBy=" + seenBy +
                ", data='" + data + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                '}';
    }

}
