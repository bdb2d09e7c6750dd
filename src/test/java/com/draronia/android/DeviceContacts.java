/*
 * Fakes the device's contacts provider for Robolectric tests. It keeps two static row lists:
 * people, and their phone numbers. `install` empties both lists and registers the class under the
 * contacts authority. `add` appends a person and one phone row per number. `query` chooses rows by
 * the URI's path, which is the phone list, every contact, or one contact by id, and copies the
 * requested columns into a `MatrixCursor`. The lists are static, so rows outlive a test unless
 * `install` runs first.
 */
package com.draronia.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the phone's contacts app under Robolectric: the people in the phone book and their numbers,
 * as the contacts provider lists them (contacts, phones, one contact by its URI).
 */
public class DeviceContacts extends ContentProvider {

    /**
     * Newest person first, because `add` inserts at index 0. Each row is a `LinkedHashMap`, so its
     * key order is the default column order of a query.
     */
    private static final List<Map<String, Object>> contacts = new ArrayList<>();
    /**
     * Each phone row starts as a copy of its contact's row, so a phone query can return the
     * display name without a join.
     */
    private static final List<Map<String, Object>> phones = new ArrayList<>();

    /** An empty phone book for this test's app. */
    public static void install() {
        // Emptied before each registration, because otherwise the static lists would keep rows
        // from an earlier test.
        contacts.clear();
        phones.clear();
        // Registering under `ContactsContract.AUTHORITY` sends resolver queries for contacts and
        // phone URIs to this class.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person with mobile numbers, as the contacts app saves one; returns the contact's URI. */
    public static Uri add(String name, String... numbers) {
        // Ids start at 1 after `install` and grow by one for each `add`; for example, the third
        // person added gets id 3.
        long id = contacts.size() + 1;
        Map<String, Object> contact = new LinkedHashMap<>();
        contact.put(Contacts._ID, id);
        contact.put(Contacts.DISPLAY_NAME, name);
        contact.put(Contacts.DISPLAY_NAME_ALTERNATIVE, name);
        contact.put(Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? "1" : "0");
        contact.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
        contact.put(Contacts.PHOTO_URI, null);
        // Inserting at the front means the plain contacts listing returns the last person added
        // first, because that branch of `query` never sorts.
        contacts.add(0, contact);
        for (String number : numbers) {
            // Copying the contact's map lets the puts below change only the phone row. `Phone._ID`
            // and `Contacts._ID` share one column name, so the copy's id is replaced, not the
            // contact's.
            Map<String, Object> phone = new LinkedHashMap<>(contact);
            // Phone ids start at 100 and count across every number added since `install`: the
            // first number gets 100 and the next 101, whoever owns it.
            phone.put(Phone._ID, 100L + phones.size());
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            phone.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
            phones.add(phone);
        }
        // This is the contacts URI with the id appended, which the single-contact branch of
        // `query` parses back with `ContentUris.parseId`.
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String path = uri.getPath();
        if (path.startsWith(Phone.CONTENT_URI.getPath())) {
            for (Map<String, Object> phone : phones) {
                // With null args every phone row is returned. Otherwise `args[0]` is compared as
                // text, so "2" keeps only the numbers of the contact with id 2.
                if (args == null || String.valueOf(phone.get(Phone.CONTACT_ID)).equals(args[0])) rows.add(phone);
            }
            // As SQLite sorts, a contact without a name comes first.
            rows.sort(Comparator.comparing(row -> (String) row.get(Phone.DISPLAY_NAME), Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        } else if (path.equals(Contacts.CONTENT_URI.getPath())) {
            // The rows stay in stored order, newest first.
            rows.addAll(contacts);
        } else if (path.startsWith(Contacts.CONTENT_URI.getPath() + "/")) {
            for (Map<String, Object> contact : contacts) {
                // `_ID` was stored as a boxed long, so it equals the `Long` that `parseId` takes
                // from the URI's last segment.
                if (contact.get(Contacts._ID).equals(ContentUris.parseId(uri))) rows.add(contact);
            }
        }
        // With no projection, the columns are the first row's keys in insertion order. With no
        // rows, `_ID` alone is used, so the cursor still has a column.
        String[] columns = projection != null ? projection
                : (rows.isEmpty() ? new String[] {Contacts._ID} : rows.get(0).keySet().toArray(new String[0]));
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            // A requested column that a row lacks comes back as null in that row.
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes from the app change nothing: `insert` returns null, and `delete` and `update`
        // report zero rows. Rows come only from `add`.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
