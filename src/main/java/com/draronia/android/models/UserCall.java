/*
 * Holds one call-log row: the call and number ids, contact display details, a time value, and two
 * integer type codes. UserCall$QueryModelAdapter fills it through the setters. Every getter
 * returns its field unchanged except getContactLocalImage, which turns the stored path into a file
 * URI.
 */
package com.draronia.android.models;

import android.text.TextUtils;

import com.raizlabs.android.dbflow.structure.BaseQueryModel;

public class UserCall extends BaseQueryModel {

    private long callId;

    private String contactName;
    private String contactWebImage;
    private String contactLocalImage;
    private String contactColorHex;
    private String contactPhoneId;

    private int time;
    private int typeCall;
    private int typeZipt;

    private long numberId;

    public UserCall() {
    }

    /**
     * Sets only the listed fields, so callId stays 0 and contactColorHex and contactPhoneId stay
     * null. The int numberId is widened into the long field.
     */
    public UserCall(String contactName, String contactWebImage, String contactLocalImage, int time, int typeCall,
                    int typeZipt, int numberId) {
        this.contactName = contactName;
        this.contactWebImage = contactWebImage;
        this.contactLocalImage = contactLocalImage;
        this.time = time;
        this.typeCall = typeCall;
        this.typeZipt = typeZipt;
        this.numberId = numberId;
    }

    public long getCallId() {
        return callId;
    }

    public void setCallId(long callId) {
        this.callId = callId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactWebImage() {
        return contactWebImage;
    }

    public void setContactWebImage(String contactWebImage) {
        this.contactWebImage = contactWebImage;
    }

    public String getContactLocalImage() {
        return !TextUtils.isEmpty(contactLocalImage) ? "file://" + contactLocalImage : null;
    }

    public void setContactLocalImage(String contactLocalImage) {
        this.contactLocalImage = contactLocalImage;
    }

    public String getContactColorHex() {
        return contactColorHex;
    }

    public void setContactColorHex(String contactColorHex) {
        this.contactColorHex = contactColorHex;
    }

    public String getContactPhoneId() {
        return contactPhoneId;
    }

    public void setContactPhoneId(String contactPhoneId) {
        this.contactPhoneId = contactPhoneId;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTypeCall() {
        return typeCall;
    }

    public void setTypeCall(int typeCall) {
        this.typeCall = typeCall;
    }

    public int getTypeZipt() {
        return typeZipt;
    }

    public void setTypeZipt(int typeZipt) {
        this.typeZipt = typeZipt;
    }

    public long getNumberId() {
        return numberId;
    }

    public void setNumberId(long numberId) {
        this.numberId = numberId;
    }
}
