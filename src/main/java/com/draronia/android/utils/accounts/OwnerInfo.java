package com.draronia.android.utils.accounts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * The device owner's name, e-mail address and phone number, read from the owner's contact
 * profile when built. A value the profile lacks, or cannot be read, stays null.
 */
public class OwnerInfo {

    public String name;
    public String email;
    public String phoneNumber;

    public OwnerInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri dataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        String[] projection = {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        try (Cursor cursor = resolver.query(dataUri, projection, null, null, ContactsContract.Data.IS_PRIMARY + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String mimeType = cursor.getString(0);
                String value = cursor.getString(1);
                if (name == null && ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    name = value;
                } else if (email == null && ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    email = value;
                } else if (phoneNumber == null && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    phoneNumber = value;
                }
            }
        } catch (RuntimeException e) {
            // A missing contacts permission ends here.
            Log.w("OwnerInfo", "Owner profile not readable", e);
        }
    }
}
