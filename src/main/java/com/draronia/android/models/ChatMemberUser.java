/*
 * Holds one chat member's phone number, locally stored name, images and color, and the name, image
 * and user id known to the chat server. The query adapter fills the raw fields through the
 * setters; getName and getAvatar then choose between local and server values. The Parcelable
 * methods carry all eight fields between Android components.
 */
package com.draronia.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.structure.BaseQueryModel;

/**
 * Databasemodel for the ChatMemberUser.
 */
public class ChatMemberUser extends BaseQueryModel implements Parcelable {
    //---------------------------------- Local ---------------------------------------------------//

    private String phoneNumberId;

    private String localName;

    private String localWebImage;

    private String localImage;

    private String localHexColor;
    //--------------------------------------------------------------------------------------------//

    //---------------------------------- Server --------------------------------------------------//
    private String chatServerName;

    private String chatServerImage;

    private String chatServerUserId;
    //--------------------------------------------------------------------------------------------//


    public ChatMemberUser(){
    }
    /**
     * Sets only the phone number; the other fields stay null until they are set.
     */
    public ChatMemberUser(String phoneNumberId){
        this.phoneNumberId = phoneNumberId;
    }

    public String getPhoneNumberId() {
        return phoneNumberId;
    }

    public void setPhoneNumberId(String phoneNumberId) {
        this.phoneNumberId = phoneNumberId;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getLocalWebImage() {
        return localWebImage;
    }

    public void setLocalWebImage(String localWebImage) {
        this.localWebImage = localWebImage;
    }

    public String getLocalImage() {
        return !TextUtils.isEmpty(localImage)?"file://"+localImage:null;
    }

    public void setLocalImage(String localImage) {
        this.localImage = localImage;
    }

    public String getLocalHexColor() {
        return localHexColor;
    }

    public void setLocalHexColor(String localHexColor) {
        this.localHexColor = localHexColor;
    }

    public String getChatServerName() {
        return chatServerName;
    }

    public void setChatServerName(String chatServerName) {
        this.chatServerName = chatServerName;
    }

    public String getChatServerImage() {
        return chatServerImage;
    }

    public void setChatServerImage(String chatServerImage) {
        this.chatServerImage = chatServerImage;
    }

    public String getChatServerUserId() {
        return chatServerUserId;
    }

    public void setChatServerUserId(String chatServerUserId) {
        this.chatServerUserId = chatServerUserId;
    }

    // Local name first, then server name, then the phone number
    public String getName(){
        // Empty strings count as missing: localName "" with chatServerName "Sam" gives "Sam". If
        // both are empty the phone number is returned, even when it is null.
        return !TextUtils.isEmpty(getLocalName())?getLocalName():!TextUtils.isEmpty(getChatServerName())?getChatServerName():getPhoneNumberId();
    }
    // Relative server image names are resolved against the avatar endpoint
    public String getAvatar(){
        // Takes the first non-empty value of the local web image, getLocalImage's file URI and the
        // server image, and returns "" rather than null when all are empty. A server image
        // containing "http" anywhere is kept as is; a bare name such as "a1.jpg" is joined after
        // the API base and file/avatar/, then passed to Tools.backend.
        return !TextUtils.isEmpty(getLocalWebImage()) ?
                getLocalWebImage() :
                !TextUtils.isEmpty(getLocalImage()) ?
                        getLocalImage() :
                                TextUtils.isEmpty(getChatServerImage()) ?
                                        "" :
                                (getChatServerImage().contains("http") ?
                                        getChatServerImage() : com.draronia.android.utils.Tools.backend(String.format("%s%s%s","http://chat-api.example/api/v1/","file/avatar/",getChatServerImage())));
    }




    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order; adding or reordering a field means changing both places together.
        dest.writeString(this.phoneNumberId);
        dest.writeString(this.localName);
        dest.writeString(this.localWebImage);
        dest.writeString(this.localImage);
        dest.writeString(this.localHexColor);
        dest.writeString(this.chatServerName);
        dest.writeString(this.chatServerImage);
        dest.writeString(this.chatServerUserId);
    }

    protected ChatMemberUser(Parcel in) {
        this.phoneNumberId = in.readString();
        this.localName = in.readString();
        this.localWebImage = in.readString();
        this.localImage = in.readString();
        this.localHexColor = in.readString();
        this.chatServerName = in.readString();
        this.chatServerImage = in.readString();
        this.chatServerUserId = in.readString();
    }

    /**
     * Android's Parcelable mechanism uses this static CREATOR to rebuild instances from a parcel
     * and to allocate typed arrays.
     */
    public static final Parcelable.Creator<ChatMemberUser> CREATOR = new Parcelable.Creator<ChatMemberUser>() {
        @Override
        public ChatMemberUser createFromParcel(Parcel source) {
            return new ChatMemberUser(source);
        }

        @Override
        public ChatMemberUser[] newArray(int size) {
            return new ChatMemberUser[size];
        }
    };
}
