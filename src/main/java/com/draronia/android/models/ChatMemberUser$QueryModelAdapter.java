/*
 * Copies one cursor row into a ChatMemberUser for DBFlow query models. loadFromCursor looks up
 * each column by the names in ChatMemberUser$QueryModel, reads every one as a string and hands it
 * to the matching setter, while newInstance supplies the empty object to fill. Columns can appear
 * in any order, and a query may select only some of them.
 */
package com.draronia.android.models;

import android.database.Cursor;

import com.raizlabs.android.dbflow.structure.QueryModelAdapter;

public final class ChatMemberUser$QueryModelAdapter extends QueryModelAdapter<ChatMemberUser> {

    @Override
    public void loadFromCursor(Cursor cursor, ChatMemberUser model) {
        // id
        int index_phoneNumberId = cursor.getColumnIndex(ChatMemberUser$QueryModel.PHONENUMBERID);
        // getColumnIndex returns -1 for a column missing from the result, and the setter is then
        // not called, so the model keeps whatever value it already had; e.g. a query selecting
        // only phoneNumberId and localName leaves the six other fields untouched.
        if(index_phoneNumberId != -1) {
            // Checking isNull first turns SQL NULL into Java null explicitly rather than relying
            // on what getString returns for a null value.
            if(cursor.isNull(index_phoneNumberId)) {
                model.setPhoneNumberId(null);
            } else {
                model.setPhoneNumberId(cursor.getString(index_phoneNumberId));
            }
        }
        // localName
        int index_localName = cursor.getColumnIndex(ChatMemberUser$QueryModel.LOCALNAME);
        if(index_localName != -1) {
            if(cursor.isNull(index_localName)) {
                model.setLocalName(null);
            } else {
                model.setLocalName(cursor.getString(index_localName));
            }
        }
        // localWebImage
        int index_localWebImage = cursor.getColumnIndex(ChatMemberUser$QueryModel.LOCALWEBIMAGE);
        if(index_localWebImage != -1) {
            if(cursor.isNull(index_localWebImage)) {
                model.setLocalWebImage(null);
            } else {
                model.setLocalWebImage(cursor.getString(index_localWebImage));
            }
        }
        // localImage
        int index_localImage = cursor.getColumnIndex(ChatMemberUser$QueryModel.LOCALIMAGE);
        if(index_localImage != -1) {
            if(cursor.isNull(index_localImage)) {
                model.setLocalImage(null);
            } else {
                model.setLocalImage(cursor.getString(index_localImage));
            }
        }
        // localHexColor
        int index_localHexColor = cursor.getColumnIndex(ChatMemberUser$QueryModel.LOCALHEXCOLOR);
        if(index_localHexColor != -1) {
            if(cursor.isNull(index_localHexColor)) {
                model.setLocalHexColor(null);
            } else {
                model.setLocalHexColor(cursor.getString(index_localHexColor));
            }
        }
        // chatServerName
        int index_chatServerName = cursor.getColumnIndex(ChatMemberUser$QueryModel.CHATSERVERNAME);
        if(index_chatServerName != -1) {
            if(cursor.isNull(index_chatServerName)) {
                model.setChatServerName(null);
            } else {
                model.setChatServerName(cursor.getString(index_chatServerName));
            }
        }
        // chatServerImage
        int index_chatServerImage = cursor.getColumnIndex(ChatMemberUser$QueryModel.CHATSERVERIMAGE);
        if(index_chatServerImage != -1) {
            if(cursor.isNull(index_chatServerImage)) {
                model.setChatServerImage(null);
            } else {
                model.setChatServerImage(cursor.getString(index_chatServerImage));
            }
        }
        // chatServerUserId
        int index_chatServerUserId = cursor.getColumnIndex(ChatMemberUser$QueryModel.CHATSERVERUSERID);
        if(index_chatServerUserId != -1) {
            if(cursor.isNull(index_chatServerUserId)) {
                model.setChatServerUserId(null);
            } else {
                model.setChatServerUserId(cursor.getString(index_chatServerUserId));
            }
        }
    }

    /**
     * Returns a blank instance with every field null, for loadFromCursor to populate.
     */
    @Override
    public final ChatMemberUser newInstance() {
        return new ChatMemberUser();
    }
}
