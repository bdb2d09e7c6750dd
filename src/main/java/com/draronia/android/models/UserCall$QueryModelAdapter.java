/*
 * Fills a UserCall from the current row of a Cursor, one column at a time, matching columns by the
 * same names that UserCall$QueryModel declares. newInstance supplies the empty target, and
 * loadFromCursor then calls a UserCall setter for each column the cursor has. Numeric columns are
 * read directly, while text columns are checked for SQL NULL first. The cursor must already be on
 * a valid row, because the method never moves it.
 */
package com.draronia.android.models;

import android.database.Cursor;

import com.raizlabs.android.dbflow.structure.QueryModelAdapter;

/**
 * Loads {@link UserCall} objects from a {@link Cursor}.
 */
public final class UserCall$QueryModelAdapter extends QueryModelAdapter<UserCall> {

    
    /**
     * @return A new, empty instance of {@link UserCall}.
     */
    @Override
    public final UserCall newInstance() {
        return new UserCall();
    }

    /**
     * Copies the columns found in the {@link Cursor} onto a {@link UserCall}. Columns missing from the cursor are
     * skipped.
     * 
     * @param baseModel The {@link UserCall} to set the values onto
     * @param cursor The cursor to read the data from.
     */
    @Override
    public void loadFromCursor(Cursor cursor, UserCall baseModel) {
        // getColumnIndex returns -1 when the query did not select that column, and every block
        // below keys off that value.
        int index_callId = cursor.getColumnIndex("callId");
        // Skipping an absent column leaves the field at whatever the target already held, which is
        // 0 for a fresh instance from newInstance.
        if(index_callId != -1) {
            baseModel.setCallId(cursor.getLong(index_callId));
        }

        int index_contactName = cursor.getColumnIndex("contactName");
        if(index_contactName != -1) {
            // Text columns test for SQL NULL first, so a NULL cell sets the field to Java null
            // rather than passing through getString.
            if(cursor.isNull(index_contactName)) {
                baseModel.setContactName(null);
            } else {
                baseModel.setContactName(cursor.getString(index_contactName));
            }
        }

        int index_contactWebImage = cursor.getColumnIndex("contactWebImage");
        if(index_contactWebImage != -1) {
            if(cursor.isNull(index_contactWebImage)) {
                baseModel.setContactWebImage(null);
            } else {
                baseModel.setContactWebImage(cursor.getString(index_contactWebImage));
            }
        }

        int index_contactLocalImage = cursor.getColumnIndex("contactLocalImage");
        if(index_contactLocalImage != -1) {
            if(cursor.isNull(index_contactLocalImage)) {
                baseModel.setContactLocalImage(null);
            } else {
                baseModel.setContactLocalImage(cursor.getString(index_contactLocalImage));
            }
        }

        int index_contactColorHex = cursor.getColumnIndex("contactColorHex");
        if(index_contactColorHex != -1) {
            if(cursor.isNull(index_contactColorHex)) {
                baseModel.setContactColorHex(null);
            } else {
                baseModel.setContactColorHex(cursor.getString(index_contactColorHex));
            }
        }

        int index_contactPhoneId = cursor.getColumnIndex("contactPhoneId");
        if(index_contactPhoneId != -1) {
            if(cursor.isNull(index_contactPhoneId)) {
                baseModel.setContactPhoneId(null);
            } else {
                baseModel.setContactPhoneId(cursor.getString(index_contactPhoneId));
            }
        }

        // The int and long columns have no NULL test, so a NULL cell stores whatever getInt or
        // getLong returns for it.
        int index_time = cursor.getColumnIndex("time");
        if(index_time != -1) {
            baseModel.setTime(cursor.getInt(index_time));
        }

        int index_typeCall = cursor.getColumnIndex("typeCall");
        if(index_typeCall != -1) {
            baseModel.setTypeCall(cursor.getInt(index_typeCall));
        }

        int index_typeZipt = cursor.getColumnIndex("typeZipt");
        if(index_typeZipt != -1) {
            baseModel.setTypeZipt(cursor.getInt(index_typeZipt));
        }

        // numberId is read with getLong, so values outside the int range keep their full width.
        int index_numberId = cursor.getColumnIndex("numberId");
        if(index_numberId != -1) {
            baseModel.setNumberId(cursor.getLong(index_numberId));
        }

    }


}
