/*
 * Mirrors the phone's address book into local database tables of contacts (Users) and their phone
 * numbers (Numbers), keeps the single profile row (Me), and answers lookups and recommendations
 * from those tables. Contact rows are read through the Android ContactsContract provider, merged
 * with any stored row that has the same phoneContactId so stored colour, favourite flag, web photo
 * and photo path survive, then saved or updated. Every contact and number written in one pass gets
 * the same timestamp, and the sync requests delete rows whose timestamp is older so that entries
 * gone from the phone disappear. The shared preference "ContactLastUpdatedTimestamp" links a full
 * sync (HandlePhoneDBSync) to later incremental syncs (LastModifiedContact), and profile photo
 * work is handed off by queuing QModel items on ProfilePhotoHandle. The nested request classes
 * wrap these steps so they can be run as CustomSpiceRequest jobs, each doing its work in
 * loadDataFromNetwork.
 */
package com.draronia.android.database.spice;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.SQLCondition;
import com.raizlabs.android.dbflow.sql.language.ColumnAlias;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.exception.DBDeleteException;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.ChatMember;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;
import com.draronia.android.files.LocalFilesManagement;
import com.draronia.android.files.ProfilePhotoHandle;
import com.draronia.android.files.QModel;
import com.draronia.android.models.BundleRecommended;
import com.draronia.android.models.BundleRecommendedList;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.Country;
import com.draronia.android.models.DBUsersHelper;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.UserHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Static helpers plus nested request classes; none of them keep shared state in this class, all
 * persistence goes through the DBFlow models and the app's shared preferences.
 */
public class UsersSpice {

    /**
     * Builds and stores one Users row, with its Numbers, from a cursor already positioned on a
     * ContactsContract.Contacts row that carries _ID, DISPLAY_NAME and HAS_PHONE_NUMBER. The
     * contact is written only when it has numbers and the phone query returns a cursor; otherwise
     * the unsaved object is returned. A failed contact write raises DBWritingException, while a
     * failed number write only drops that number from the result.
     */
    public static Users saveNewContactToDb(Cursor cursor, Context context) throws DBWritingException {

        long curTimeStamp = System.currentTimeMillis();
        long currentPhoneContactId;
        String name;
        // The profile row decides whether numbers get country codes; when no profile or no country
        // phone code exists the numbers are stored without them.
        Me meModel = new Select().from(Me.class).querySingle();

        // All rows written in this call share curTimeStamp, which the sync purges later compare
        // against.
        currentPhoneContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        name = (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

        Users contact = new Users();
        contact.setPhoneContactId(currentPhoneContactId);
        contact.setName(name);
        contact.setTimeStamp(curTimeStamp);

        // oldTimeStamp stays 0 for a new contact and is passed to the photo queue so the photo
        // handler can tell the old stamp from the new one.
        long oldTimeStamp = 0;
        boolean isSaveContact = true;
        boolean isColorSet = false;
        boolean isExistingWebImg = false;
        // Matching is by the phone provider's contact id, so the same contact seen again updates
        // the existing row instead of adding a duplicate.
        Users existingUser = new Select().from(Users.class).where(Condition.column("phoneContactId").eq(currentPhoneContactId)).querySingle();

        // Carries the stored id and user-set fields over to the fresh object, so update() keeps
        // the favourite flag, type, photo path, web photo and colour instead of blanking them.
        if (existingUser != null) {
            isSaveContact = false;
            contact.setId(existingUser.getId());
            if (!TextUtils.isEmpty(existingUser.getWebPhotoUrl())) {
                isExistingWebImg = true;
                contact.setWebPhotoUrl(existingUser.getWebPhotoUrl());
            }
            contact.setFavored(existingUser.isFavored());
            contact.setZiptType(existingUser.getZiptType());
            contact.setUserPhotoRawPath(existingUser.getUserPhotoRawPath());
            if (!TextUtils.isEmpty(existingUser.getColorHex())) {
                isColorSet = true;
                contact.setColorHex(existingUser.getColorHex());
            }
            oldTimeStamp = existingUser.getTimeStamp();
        }
        // A random colour is assigned only when none was stored, so a contact keeps its colour
        // across syncs.
        if (!isColorSet) {
            contact.setColorHex(Tools.getRandomColor());
        }

        // HAS_PHONE_NUMBER arrives as a string such as "1" or "0"; any value above zero counts as
        // having numbers.
        boolean HAS_NUMBER = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0;
        if (HAS_NUMBER) {

            // Fetches every phone row belonging to this contact id, one row per number.
            Cursor cursorNumbers = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(currentPhoneContactId)}, null);

            // Both the number rows and the contact row are written only inside this branch.
            if (cursorNumbers != null) {

                List<Numbers> finalListOfNumbers = new ArrayList<Numbers>();

                while (cursorNumbers.moveToNext()) {

                    long phoneNumberId;
                    String number;
                    int numberType;

                    phoneNumberId = cursorNumbers.getLong(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    number = (cursorNumbers.getString(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    numberType = (cursorNumbers.getInt(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                    Numbers contactNumber = new Numbers();
                    contactNumber.setPhoneContactId(currentPhoneContactId);
                    contactNumber.setPhoneNumberId(phoneNumberId);
                    contactNumber.setNumberType(numberType);
                    contactNumber.setTimeStamp(curTimeStamp);

                    // With a country phone code on the profile, the number is reformatted through
                    // Tools and its country code is stored twice, once with a leading "+" and once
                    // without, e.g. "49" becomes "+49" and "49".
                    if (meModel != null && !TextUtils.isEmpty(meModel.getMyCountryPhoneCode())) {
                        number = Tools.dbFormatPhoneNumber(number);
                        number = Tools.customNumberHandling(number);
                        contactNumber.setCountryPhoneCode("+" + Tools.getPhoneCountryCode(number));

                        contactNumber.setCountryCode(Tools.getPhoneCountryCode(number));
                    }

                    // The stored and compared form of every number is whatever
                    // UserHelper.prepareNumber returns, applied after the optional country
                    // formatting.
                    number = UserHelper.prepareNumber(number);

                    contactNumber.setNumber(number);

                    // Numbers are matched by the provider's phone row id, so a changed number text
                    // on the same row updates that row.
                    Numbers existingNumber = new Select().from(Numbers.class).where(Condition.column("phoneNumberId").eq(phoneNumberId)).querySingle();
                    boolean isSaveNumber = true;
                    if (existingNumber != null) {
                        isSaveNumber = false;
                        contactNumber.setId(existingNumber.getId());
                    }
                    // A failing save or update skips this number silently; the contact is still
                    // written with the numbers that succeeded.
                    try {
                        if (isSaveNumber) {
                            contactNumber.save();
                        } else {
                            contactNumber.update();
                        }
                        finalListOfNumbers.add(contactNumber);
                    } catch (Exception e) {
                    }
                }

                // The contact is written after its numbers so that the returned object can carry
                // the list of numbers that were actually stored.
                try {
                    if (isSaveContact) {
                        contact.save();
                    } else {
                        contact.update();
                    }

                    contact.setNumbers(finalListOfNumbers);

                    // Contacts that already have a web photo URL are not queued for local photo
                    // handling.
                    if(!isExistingWebImg) {
                        QModel model = new QModel();
                        model.setPhoneContactId(currentPhoneContactId);
                        model.setTimestamp(String.valueOf(curTimeStamp));
                        model.setOldTimeStamp(String.valueOf(oldTimeStamp));
                        ProfilePhotoHandle.addToQueue(model);
                    }
                } catch (Exception e) {
                    // The number cursor is closed before the exception leaves the method because
                    // the normal close below is skipped on this path.
                    cursorNumbers.close();
                    throw new DBWritingException();
                }

                cursorNumbers.close();
            }
        }
        // Returned whether or not it was written; callers see an id only when the stored row
        // existed or save assigned one.
        return contact;
    }

    /**
     * Writes the user's own profile into the Me table, treating every null or empty argument as
     * "keep the current value" except for name and ambassadors, which have defaults. The avatar is
     * stored through LocalFilesManagement and the timestamp is always renewed. After writing it
     * refreshes GlobalMe and returns GlobalMe.getMe(), and any failed save or update becomes
     * DBWritingException.
     */
    public static Me saveMeDataToLocalDB(Context context, String name, String email, String phoneCountryCode, String myPhoneNumber,
                                          String nationality, Uri avatarUri, String avatarPath, String isAutoTopUp, String myAutoTopUpValue,
                                          String dateOfBirth, String avatarUrl, String pushToken, String balance, String chatToken, List<String> ambassadorsList) throws DBWritingException {
        Me meModel;
        boolean isSaveContact = true;
        // Reads one Me row ordered on timeStamp with the ascending flag set to false and limited
        // to one row, so the latest stored profile is the one updated.
        meModel = new Select().from(Me.class).orderBy(false, "timeStamp").limit(1).querySingle();

        long newTimeStamp = System.currentTimeMillis();
        String oldTimeStamp = null;

        // When the table is empty the in-memory profile from GlobalMe is reused if present, else a
        // new Me is created; either way it is inserted with save() below rather than updated.
        if (meModel == null) {
            meModel = GlobalMe.getMe();
            if (meModel == null) {
                meModel = new Me();
            }
        } else {
            isSaveContact = false;
            oldTimeStamp = String.valueOf(meModel.getTimeStamp());
        }

        // A missing name never clears a stored one; only when nothing is stored does the profile
        // fall back to "User".
        if (!TextUtils.isEmpty(name)) {
            meModel.setName(name);
        } else {
            if (TextUtils.isEmpty(meModel.getName())) {
                meModel.setName("User");
            }
        }

        if (!TextUtils.isEmpty(email)) {
            meModel.setEmail(email);
        }

        if (!TextUtils.isEmpty(phoneCountryCode)) {
            meModel.setMyCountryPhoneCode(phoneCountryCode);
        }

        // All non-digits are dropped and a single "+" is put back in front if the input contained
        // one anywhere, e.g. "+49 (151) 234-56" becomes "+4915123456", while "0049 151" becomes
        // "0049151".
        if (!TextUtils.isEmpty(myPhoneNumber)) {

            boolean containsPlus = myPhoneNumber.contains("+");
            String finalMyNumber = String.format(Locale.getDefault(), "%s%s",
                    containsPlus ? "+" : "",
                    myPhoneNumber.replaceAll("\\D+", ""));
            meModel.setMyPhoneNumber(finalMyNumber);

        }


        if (!TextUtils.isEmpty(nationality)) {
            meModel.setNationality(nationality);
        }

        // The numeric fields are parsed from strings; a value that does not parse is logged and
        // the stored value stays unchanged.
        if (!TextUtils.isEmpty(isAutoTopUp)) {
            try {
                meModel.setIsTopUpOn(Integer.valueOf(isAutoTopUp));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(myAutoTopUpValue)) {
            try {
                meModel.setTopUpAlertAmount(Integer.valueOf(myAutoTopUpValue));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(dateOfBirth)) {
            try {
                meModel.setDateOfBirthTimestamp(Long.valueOf(dateOfBirth));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(pushToken)) {
            meModel.setPushToken(pushToken);
        }
        if (!TextUtils.isEmpty(avatarUrl)) {
            meModel.setWebPhotoUrl(avatarUrl);
        }
        if (!TextUtils.isEmpty(balance)) {
            meModel.setBalance(balance);
        }
        // An empty list clears the ambassadors, a non-empty one is stored in Arrays.toString form,
        // e.g. ["a", "b"] becomes "[a, b]", and a null list clears them only when a name was also
        // given.
        if (ambassadorsList != null) {
            if (ambassadorsList.isEmpty()) {
                meModel.setAmbassadors("");
            } else {
                meModel.setAmbassadors(Arrays.toString(ambassadorsList.toArray(new String[ambassadorsList.size()])));
            }
        } else if (!TextUtils.isEmpty(name)) {
            meModel.setAmbassadors("");
        }

        if (!TextUtils.isEmpty(chatToken)) {
            meModel.setChatToken(chatToken);
        }

        // Both the new and the previous timestamp are passed so the avatar file can be tied to the
        // new stamp; the stored path changes only when a non-empty path comes back.
        String avatarFilePath = LocalFilesManagement.saveMeAvatar(avatarUri, avatarPath, newTimeStamp, oldTimeStamp, context);
        if (!TextUtils.isEmpty(avatarFilePath)) {
            meModel.setUserPhotoRawPath(avatarFilePath);
        }

        // The timestamp is renewed on every call, even when no field changed.
        meModel.setTimeStamp(newTimeStamp);

        // isSaveContact is true only when no Me row was found, so an existing row is always
        // updated in place.
        try {
            if (isSaveContact) {
                meModel.save();
            } else {
                meModel.update();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new DBWritingException();
        }
        // GlobalMe is refreshed after the write, and its profile rather than meModel is what the
        // caller receives.
        GlobalMe.setMe();
        return GlobalMe.getMe();
    }

    /**
     * Looks up a chat member by phone number and joins it to the local address book so the caller
     * gets both the local contact's name, photo and colour and the chat server's name and avatar.
     * The argument is the number without its plus sign.
     */
    public static ChatMemberUser getChatMemberUserByChatPhoneNumber(String userChatPhoneId) {

        // Chat member ids are stored with a leading plus, e.g. "4915123456" becomes "+4915123456".
        String userId = String.format("+%s", userChatPhoneId);
        // ChatMember is left-joined to Numbers on the number text and then to Users on
        // phoneContactId, so a chat member with no matching contact still returns a row whose
        // local fields are empty; the aliases match the field names of ChatMemberUser. The result
        // is null when no chat member has that id.
        ChatMemberUser chatMemberUser = new Select(
                ColumnAlias.columnWithTable("U", "name").as("localName"),
                ColumnAlias.column("webPhotoUrl").as("localWebImage"),
                ColumnAlias.column("userPhotoPath").as("localImage"),
                ColumnAlias.column("colorHex").as("localHexColor"),
                ColumnAlias.columnWithTable("CM", "phoneNumberId").as("phoneNumberId"),
                ColumnAlias.columnWithTable("CM", "name").as("chatServerName"),
                ColumnAlias.column("avatar").as("chatServerImage")
        ).from(ChatMember.class).as("CM").join(Numbers.class, Join.JoinType.LEFT).as("N")
                .on(Condition.column(ColumnAlias.columnWithTable("CM", "phoneNumberId")).eq(ColumnAlias.columnWithTable("N", "number")))
                .join(Users.class, Join.JoinType.LEFT).as("U")
                .on(Condition.column(ColumnAlias.columnWithTable("N", "phoneContactId")).eq(ColumnAlias.columnWithTable("U", "phoneContactId")))
                .where(Condition.column(ColumnAlias.columnWithTable("CM", "phoneNumberId")).eq(userId))
                .queryCustomSingle(ChatMemberUser.class);

        return chatMemberUser;
    }

    /**
     * Finds the contact owning an exact number string; a phoneContactId of 0 is treated as having
     * no contact, so the method returns null then as well as when the number is unknown.
     */
    public static Users getUserByChatPhoneNumber(String chatPhoneNumber) {

        Numbers number = new Select().from(Numbers.class).where
                (Condition.column("number").is(chatPhoneNumber)).querySingle();

        if (number != null && number.getPhoneContactId() != 0) {
            return new Select().from(Users.class).where
                    (Condition.column("phoneContactId").is(number.getPhoneContactId())).querySingle();
        }
        return null;
    }

    /**
     * Inserts a prepared list of contacts with their numbers, for example the result of
     * GetAllContacts, and queues each contact for photo handling.
     */
    public static class SaveContactsToDB extends CustomSpiceRequest<Boolean> {

        private List<Users> users;

        public SaveContactsToDB(List<Users> users) {
            super(Boolean.class);
            this.users = users;
        }

        /**
         * Processes users in list order and always returns true; constraint violations are ignored
         * row by row, while any other exception ends the request.
         */
        @Override
        public Boolean loadDataFromNetwork() throws Exception {
            long startTime = System.currentTimeMillis();
            long startTimeUptime = SystemClock.uptimeMillis();
            for (Users user : users) {

                // add to queue
                QModel model = new QModel();
                // Both the new and the old timestamp are set to the current time for these fresh
                // inserts, and queuing happens before any write, so a contact is queued even if it
                // ends up not being saved.
                model.setPhoneContactId(user.getPhoneContactId());
                model.setTimestamp(String.valueOf(System.currentTimeMillis()));
                model.setOldTimeStamp(String.valueOf(System.currentTimeMillis()));
                ProfilePhotoHandle.addToQueue(model);

                // Only numbers whose insert passes the table constraints are collected; a number
                // that is already stored fails with SQLiteConstraintException and is skipped.
                List<Numbers> finalList = new ArrayList<Numbers>();
                for (Numbers number : user.getNumbers()) {
                    try {
                        number.save();
                        finalList.add(number);
                    } catch (SQLiteConstraintException e) {
                    }
                }
                // A contact is inserted only when at least one of its numbers was inserted, so a
                // contact whose numbers all collide is left out.
                if (finalList.size() > 0) {
                    try {
                        user.save();
                    } catch (SQLiteConstraintException e) {
                    }
                }
            }

            long endTimeUptime = SystemClock.uptimeMillis();

            return true;
        }
    }

    /**
     * Reads every phone number row from the address book into an in-memory DBUsersHelper without
     * touching the database. Each phone row becomes its own Users object holding exactly one
     * Numbers entry, so a contact with three numbers appears three times.
     */
    public static class GetAllContacts extends CustomSpiceRequest<DBUsersHelper> {

        private ContentResolver contentResolver;

        public GetAllContacts(ContentResolver contentResolver) {
            super(DBUsersHelper.class);
            this.contentResolver = contentResolver;
        }

        /**
         * Builds the result from the phone-number view of the provider, sorted by display name
         * ascending, and closes the cursor before returning.
         */
        @Override
        public DBUsersHelper loadDataFromNetwork() throws Exception {

            DBUsersHelper returnObject = new DBUsersHelper();
            long currentTimeStamp = System.currentTimeMillis();
            long startTimeUptime = SystemClock.uptimeMillis();

            // The selection is only the HAS_PHONE_NUMBER column name, which makes the provider
            // keep rows where that column is non-zero.
            String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
            // Requests only the columns read below; the phone row _ID becomes phoneNumberId and
            // CONTACT_ID becomes the contact's phoneContactId.
            Cursor cursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.Contacts.PHOTO_URI,
                            ContactsContract.RawContacts.ACCOUNT_TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE
                    }, selection, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // The loop below walks the cursor with isAfterLast, so it has to start on the first
            // row.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                // The selection string is fixed above, so this branch runs for every row, and it
                // is also where the cursor advances.
                if (selection.equals(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) {

                    List<String> phoneNumbers = new ArrayList<String>();
                    List<String> emails = new ArrayList<String>();
                    List<String> addresses = new ArrayList<String>();
                    List<String> ims = new ArrayList<String>();

                    long currentPhoneContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    String currentPhoneContactNumber, currentPhoneContactName, currentPhoneContactImgRef, currentPhoneContactType;
                    int currentPhoneContactLinkId;
                    long phoneNumberId;
                    phoneNumberId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    currentPhoneContactNumber = (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    currentPhoneContactName = (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                    currentPhoneContactImgRef = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    currentPhoneContactLinkId = (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                    currentPhoneContactType = (cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)));

                    // Every object gets a fresh random colour here because nothing is merged with
                    // stored rows in this request.
                    Users contact = new Users();
                    contact.setPhoneContactId(currentPhoneContactLinkId);
                    contact.setName(currentPhoneContactName);
                    contact.setTimeStamp(currentTimeStamp);
                    contact.setColorHex(Tools.getRandomColor());

                    // The list holds just the current row's number; the loop below is written over
                    // a list but runs once per cursor row.
                    phoneNumbers.add(currentPhoneContactNumber);

                    List<Numbers> finalListOfNumbers = new ArrayList<Numbers>();

                    // Normalises a raw number before Tools formatting, e.g. "0049 (151) 23-45"
                    // loses brackets, dashes and spaces to give "00491512345", and the leading
                    // "00" then becomes "+", giving "+491512345".
                    for (String phoneNum : phoneNumbers) {

                        phoneNum = phoneNum.replace("(", "");
                        phoneNum = phoneNum.replace(")", "");
                        phoneNum = phoneNum.replace("-", "");
                        phoneNum = phoneNum.replace(" ", "");
                        if (phoneNum != null) {
                            // Only the first "00" is replaced, and only when the number begins
                            // with it, so zeros inside the number are kept.
                            if (phoneNum.startsWith("00")) {
                                phoneNum = phoneNum.replaceFirst("00", "+");
                            }
                            // Unlike the other sync paths, numbers here always get a country code,
                            // whether or not the profile has a country phone code.
                            String number = Tools.dbFormatPhoneNumber(phoneNum);

                            Numbers contactPhonebookNumber = new Numbers();
                            contactPhonebookNumber.setPhoneContactId(currentPhoneContactLinkId);
                            contactPhonebookNumber.setPhoneNumberId(phoneNumberId);
                            contactPhonebookNumber.setTimeStamp(currentTimeStamp);

                            // The number is passed through dbFormatPhoneNumber a second time
                            // before its country code is derived.
                            number = Tools.dbFormatPhoneNumber(number);
                            String countryCode = Tools.getPhoneCountryCode(number);
                            contactPhonebookNumber.setCountryPhoneCode("+" + countryCode);
                            contactPhonebookNumber.setCountryCode(countryCode);

                            contactPhonebookNumber.setNumber(number);

                            finalListOfNumbers.add(contactPhonebookNumber);
                        }
                    }
                    contact.setNumbers(finalListOfNumbers);
                    // All objects share currentTimeStamp, so if SaveContactsToDB stores them later
                    // they look as fresh as one sync pass.
                    returnObject.addToList(contact);
                    // Advancing here, inside the branch, is what moves the outer loop forward.
                    cursor.moveToNext();
                }
            }
            cursor.close();

            long endTimeUptime = SystemClock.uptimeMillis();

            return returnObject;
        }
    }

    /**
     * Incremental sync: re-reads the contacts changed since the last stored sync time, saves or
     * updates them and their numbers the same way saveNewContactToDb does, drops stored numbers
     * that vanished from those contacts, and records the new sync time. Returns null when no sync
     * time is stored or when no contact was processed.
     */
    public static class LastModifiedContact extends CustomSpiceRequest<DBUsersHelper> {

        private ContentResolver contentResolver;

        /**
         * The resolver is taken from the context once, at construction.
         */
        public LastModifiedContact(Context context) {
            super(DBUsersHelper.class);
            contentResolver = context.getContentResolver();
        }

        /**
         * Walks Contacts newest-first when the build check allows it and stops at the first
         * contact older than the last sync; on other builds no order is requested and every
         * contact with a number is processed.
         */
        @Override
        public DBUsersHelper loadDataFromNetwork() throws Exception {

            DBUsersHelper returnObject = null;
            long currentTimeStamp = System.currentTimeMillis();

            //get the last save timestamp
            long lastModifiedContactTimestamp = ZiptApp.getSharedPreferences().getCustomLong("ContactLastUpdatedTimestamp");
            // -1 is treated as "never synced", in which case nothing is read and the preference is
            // not written either.
            if (lastModifiedContactTimestamp == -1) {
                return returnObject;
            }

            Cursor cursor;
            // Tools.isBuildOver(17) decides whether the query can sort by
            // CONTACT_LAST_UPDATED_TIMESTAMP; the same check below decides whether the early stop
            // is used.
            if (Tools.isBuildOver(17)) {
                cursor = contentResolver.query(
                        ContactsContract.Contacts.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "<> '0'", null,
                        ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC");
            } else {
                cursor = contentResolver.query(
                        ContactsContract.Contacts.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "<> '0'", null,
                        null);
            }

            // With a null cursor no contact is processed, yet the sync time is still saved below.
            if (cursor != null) {

                List<Long> listOfUsersForPurge = new ArrayList<Long>();
                List<Long> listOfNumbersForPurge = new ArrayList<Long>();

                // Each row is one contact; the two lists collect the contact ids and number ids
                // written during this pass for the purge afterwards.
                while (cursor.moveToNext()) {

                    // Because rows come sorted by last update descending, the first contact
                    // updated before the last sync ends the whole loop, e.g. with last sync at
                    // 1000, rows stamped 1500, 1200, 900 process the first two and stop at 900.
                    if (Tools.isBuildOver(17)) {
                        long lastModifiedTimestamp = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                        if (lastModifiedTimestamp < lastModifiedContactTimestamp) {
                            break;
                        }
                    }

                    // The helper is created lazily, so a pass in which the first row already stops
                    // the loop returns null.
                    if (returnObject == null) {
                        returnObject = new DBUsersHelper();
                    }

                    // Duplicate detection here is per contact: the set starts empty for every
                    // contact, so only repeats within one contact's numbers are caught.
                    HashSet<String> addedNumbers = new HashSet<>();

                    Cursor cursorNumbers;
                    long currentPhoneContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    Users contact = new Users();
                    contact.setPhoneContactId(currentPhoneContactId);
                    contact.setName(name);
                    contact.setTimeStamp(currentTimeStamp);

                    long oldTimeStamp = 0;
                    boolean isSaveContact = true;
                    boolean isColorSet = false;
                    boolean isExistingWebImg = false;
                    // Same merge with the stored contact as in saveNewContactToDb: the stored id,
                    // favourite flag, type, photo path, web photo and colour are kept.
                    Users existingUser = new Select().from(Users.class).where(Condition.column("phoneContactId").eq(currentPhoneContactId)).querySingle();

                    if (existingUser != null) {
                        isSaveContact = false;
                        contact.setId(existingUser.getId());
                        if (!TextUtils.isEmpty(existingUser.getWebPhotoUrl())) {
                            isExistingWebImg = true;
                            contact.setWebPhotoUrl(existingUser.getWebPhotoUrl());
                        }
                        contact.setFavored(existingUser.isFavored());
                        contact.setZiptType(existingUser.getZiptType());
                        contact.setUserPhotoRawPath(existingUser.getUserPhotoRawPath());
                        if (!TextUtils.isEmpty(existingUser.getColorHex())) {
                            isColorSet = true;
                            contact.setColorHex(existingUser.getColorHex());
                        }
                        oldTimeStamp = existingUser.getTimeStamp();
                    }
                    if (!isColorSet) {
                        contact.setColorHex(Tools.getRandomColor());
                    }

                    boolean HAS_NUMBER = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0;
                    if (HAS_NUMBER) {

                        // Numbers are read from the phone rows for this contact id, one row per
                        // number.
                        cursorNumbers = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{String.valueOf(currentPhoneContactId)}, null);

                        if (cursorNumbers != null) {

                            boolean isGoodToWrite = true;

                            int x = 0;
                            List<Numbers> finalListOfNumbers = new ArrayList<Numbers>();
                            // Snapshot of the numbers stored for this contact before the pass,
                            // used after the loop to delete those no longer present on the phone.
                            List<Numbers> existingNumbersInDB = new Select().from(Numbers.class).where(Condition.column("phoneContactId").eq(currentPhoneContactId)).queryList();

                            while (cursorNumbers.moveToNext()) {
                                long phoneNumberId;
                                String number;
                                int numberType;

                                phoneNumberId = cursorNumbers.getLong(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                                number = (cursorNumbers.getString(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                numberType = (cursorNumbers.getInt(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                                Numbers contactNumber = new Numbers();
                                contactNumber.setPhoneContactId(currentPhoneContactId);
                                contactNumber.setPhoneNumberId(phoneNumberId);
                                contactNumber.setNumberType(numberType);
                                contactNumber.setTimeStamp(currentTimeStamp);

                                // The country code condition reads the in-memory GlobalMe profile
                                // here instead of querying the Me table.
                                if (GlobalMe.getMe() != null && !TextUtils.isEmpty(GlobalMe.getMe().getMyCountryPhoneCode())) {
                                    number = Tools.dbFormatPhoneNumber(number);
                                    number = Tools.customNumberHandling(number);
                                    contactNumber.setCountryPhoneCode("+" + Tools.getPhoneCountryCode(number));

                                    contactNumber.setCountryCode(Tools.getPhoneCountryCode(number));
                                }

                                number = UserHelper.prepareNumber(number);

                                contactNumber.setNumber(number);

                                // The phone row id finds an already stored number so it is updated
                                // rather than inserted twice.
                                Numbers existingNumber = new Select().from(Numbers.class).where(Condition.column("phoneNumberId").eq(phoneNumberId)).querySingle();
                                boolean isSaveNumber = true;
                                if (existingNumber != null) {
                                    isSaveNumber = false;
                                    contactNumber.setId(existingNumber.getId());
                                }
                                try {

                                    // A number text already written for this contact is not
                                    // written again; with a per-contact set this holds back the
                                    // contact only when no number was saved before the repeat, for
                                    // instance after the first write threw.
                                    if (addedNumbers.contains(number)) {
                                        // a repeated number before any saved one keeps the contact from being written
                                        if (x == 0) {
                                            isGoodToWrite = false;
                                        }
                                    } else {
                                        addedNumbers.add(number);
                                        if (isSaveNumber) {
                                            contactNumber.save();
                                        } else {
                                            contactNumber.update();
                                        }
                                        finalListOfNumbers.add(contactNumber);
                                        // Ids of written numbers are gathered for the purge step
                                        // that runs after all contacts.
                                        listOfNumbersForPurge.add(contactNumber.getId());
                                        isGoodToWrite = true;
                                        x++;
                                    }

                                } catch (Exception e) {
                                    // When writing fails, the stored version of that number still
                                    // counts as present, which keeps it out of the stale-number
                                    // delete below.
                                    if (existingNumber != null) {
                                        finalListOfNumbers.add(existingNumber);
                                    }
                                }
                            }


                            // isGoodToWrite also stays true when the contact has no phone rows at
                            // all, so such a contact is written with an empty number list.
                            if (isGoodToWrite) {
                                try {
                                    if (isSaveContact) {
                                        contact.save();
                                    } else {
                                        contact.update();
                                    }

                                    contact.setNumbers(finalListOfNumbers);

                                    if (!isExistingWebImg) {
                                        QModel model = new QModel();
                                        model.setPhoneContactId(currentPhoneContactId);
                                        model.setTimestamp(String.valueOf(currentTimeStamp));
                                        model.setOldTimeStamp(String.valueOf(oldTimeStamp));

                                        ProfilePhotoHandle.addToQueue(model);
                                    }
                                    // Only contacts actually written reach the purge list and the
                                    // result.
                                    listOfUsersForPurge.add(currentPhoneContactId);
                                    returnObject.addToList(contact);
                                } catch (Exception e) {
                                    // Both cursors are closed before leaving, since the normal
                                    // closes further down are skipped on this path.
                                    cursorNumbers.close();
                                    cursor.close();
                                    throw new DBWritingException();
                                }
                            }

                            cursorNumbers.close();
                            // A stored number is stale when its text matches none of the numbers
                            // kept in this pass, e.g. stored "+4911" and "+4922" against a phone
                            // that now lists only "+4922" deletes "+4911"; delete failures are
                            // ignored.
                            for (Numbers numberFromDB : existingNumbersInDB) {
                                boolean isFound = false;
                                for (Numbers finalNumber : finalListOfNumbers) {
                                    if (numberFromDB.getNumber().equals(finalNumber.getNumber())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    try {
                                        new Delete().from(Numbers.class).where(Condition.column("id").eq(numberFromDB.getId())).queryClose();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
                //delete from all table objects THAT WAS NOT UPDATED
                for (Long phoneContactId : listOfUsersForPurge) {
                    // For each written contact, any other row with the same phoneContactId and an
                    // older timeStamp is removed; the row just written carries currentTimeStamp
                    // and so stays.
                    try {
                    new Delete().from(Users.class).where(
                            Condition.column("phoneContactId").eq(phoneContactId), Condition.column("timeStamp").lessThan(currentTimeStamp)
                    ).query();} catch (Exception e) {
                    }
                }
                // Deletes a written number row only if its timeStamp is still older than this
                // pass; failures are ignored.
                for (Long phoneNumberId : listOfNumbersForPurge) {
                    try {
                    new Delete().from(Numbers.class).where(
                            Condition.column("id").eq(phoneNumberId), Condition.column("timeStamp").lessThan(currentTimeStamp)
                    ).queryClose();} catch (Exception e) {
                    }
                }
                // The sync time is saved after this block even when the cursor was null or nothing
                // was processed.
                cursor.close();
            }

            //save the timestamp on which the last sync was done
            ZiptApp.getSharedPreferences().setCustomLong("ContactLastUpdatedTimestamp", currentTimeStamp);

            // Null means no changed contacts were found, or no previous sync time was stored.
            return returnObject;
        }
    }

    /**
     * Request wrapper around saveMeDataToLocalDB that also derives the nationality from the phone
     * country code. Fields left null are ones the profile keeps unchanged.
     */
    public static class SetMeToDB extends CustomSpiceRequest<Me> {
        private Context context;
        private String name;
        private String email;
        private Uri avatarUri;
        private String avatarPath;
        private String phoneCountryCode;
        private String myPhoneNumber;
        private String pushToken;
        private String isAutoTopUp;
        private String myAutoTopUpValue;
        private String dateOfBirth;
        private String avatarUrl;
        private String balance;
        private String chatToken;

        /**
         * Full profile update; any argument may be null or empty to leave that field as stored.
         */
        public SetMeToDB(String name, String email, Uri avatarUri, String avatarPath, String phoneCountryCode, String myPhoneNumber, String isAutoTopUp,
                         String myAutoTopUpValue, String dateOfBirth, String avatarUrl, String pushToken, String balance, String chatToken, Context context) {
            super(Me.class);
            this.context = context;
            this.name = name;
            this.email = email;
            this.avatarUri = avatarUri;
            this.avatarPath = avatarPath;
            this.phoneCountryCode = phoneCountryCode;
            this.myPhoneNumber = myPhoneNumber;
            this.pushToken = pushToken;
            this.isAutoTopUp = isAutoTopUp;
            this.myAutoTopUpValue = myAutoTopUpValue;
            this.dateOfBirth = dateOfBirth;
            this.avatarUrl = avatarUrl;
            this.balance = balance;
            this.chatToken = chatToken;
        }

        /**
         * Balance-only update: every other field stays null, so only the balance, the timestamp
         * and the avatar lookup reach the profile, and the name and ambassadors stay as stored
         * because name is null.
         */
        public SetMeToDB(String balance, Context context) {
            super(Me.class);
            this.context = context;
            this.balance = balance;
        }

        /**
         * Resolves the nationality first, then writes everything through saveMeDataToLocalDB with
         * a null ambassadors list.
         */
        @Override
        public Me loadDataFromNetwork() throws Exception {
            String nationality = null;
            // Without a phone country code the nationality stays null, which leaves the stored
            // nationality untouched.
            if (!TextUtils.isEmpty(phoneCountryCode)) {
                String formattedPhoneCountryCode = phoneCountryCode.replace("+", "");

                // Each entry of the countries_phone_iso resource is a comma-separated triple
                // handed to Country in order; an entry with fewer than three parts would throw
                // here.
                String[] countries = context.getResources()
                        .getStringArray(R.array.countries_phone_iso);
                for (String str : countries) {
                    String[] parts = str.split(",");
                    Country country = new Country(parts[0], parts[1], parts[2]);
                    // The code is compared without its plus sign, e.g. "+49" is looked up as "49";
                    // the first matching entry wins and its ISO code becomes the nationality.
                    if (country.getCountryPhoneCode().equals(formattedPhoneCountryCode)) {
                        nationality = country.getCountryIsoCode();
                        break;
                    }
                }
            }

            // Passing null for ambassadors, together with a null name, leaves the stored
            // ambassadors unchanged.
            return saveMeDataToLocalDB(context, name, email, phoneCountryCode, myPhoneNumber, nationality, avatarUri, avatarPath,
                    isAutoTopUp, myAutoTopUpValue, dateOfBirth, avatarUrl, pushToken, balance, chatToken, null);
        }
    }

    /**
     * Stores the favourite flag of one contact.
     */
    public static class SetIsUserFavored extends CustomSpiceRequest<Users> {

        private Users user;

        /**
         * The flag is set on the caller's own Users object at construction, before the request
         * runs, so the caller sees the change even if the update fails.
         */
        public SetIsUserFavored(Users user, boolean isUserFavored) {
            super(Users.class);
            this.user = user;
            this.user.setFavored(isUserFavored);
        }

        /**
         * Uses update() only, so the user has to exist in the table already; any failure is turned
         * into DBWritingException and the user is returned unchanged otherwise.
         */
        @Override
        public Users loadDataFromNetwork() throws Exception {
            try {
                user.update();
            } catch (Exception e) {
                throw new DBWritingException();
            }

            return user;
        }
    }

    /**
     * Loads a single contact by one of three id columns chosen by GetType.
     */
    public static class GetUser extends CustomSpiceRequest<Users> {

        private long id;
        private GetType byType;

        /**
         * The same long is read as the row id, the phone provider's contact id or the web user id,
         * depending on byType.
         */
        public GetUser(long id, GetType byType) {
            super(Users.class);
            this.id = id;
            this.byType = byType;
        }

        /**
         * Builds one equality condition on the column picked by byType; a null byType returns null
         * without querying.
         */
        @Override
        public Users loadDataFromNetwork() throws Exception {
            SQLCondition condition;
            if (byType == GetType.BY_ID) {
                condition = Condition.column("id").eq(id);
            } else if (byType == GetType.BY_PHONE_ID) {
                condition = Condition.column("phoneContactId").eq(id);
            } else if (byType == GetType.BY_WEB_ID) {
                condition = Condition.column("userWebId").eq(id);
            } else {
                // Reached only when byType is null, as every enum constant is handled above.
                return null;
            }
            return new Select().from(Users.class).where(condition).querySingle();
        }

        /**
         * BY_ID matches the table's id column, BY_PHONE_ID matches phoneContactId, BY_WEB_ID
         * matches userWebId.
         */
        public enum GetType {
            BY_ID, BY_PHONE_ID, BY_WEB_ID
        }
    }

    /**
     * Suggests up to three countries with up to five contacts each, ranked by how many stored
     * numbers belong to each region. The regions are counted with libphonenumber and mapped to
     * Country entries from the countries_phone_iso resource.
     */
    public static class GetRecommendedBundles extends CustomSpiceRequest<BundleRecommendedList> {

        private Context context;
        /**
         * The result list is a field, so running the same request object again adds to the bundles
         * of the earlier run.
         */
        private List<BundleRecommended> bundleRecommendedList = new ArrayList<>();

        public GetRecommendedBundles(Context context) {
            super(BundleRecommendedList.class);
            this.context = context;
        }

        /**
         * Counts numbers per region, visits the counts from highest to lowest, and for each count
         * takes one region with that count, builds its bundle and removes it from the map,
         * stopping once three bundles exist.
         */
        @Override
        public BundleRecommendedList loadDataFromNetwork() throws Exception {

            // Maximum number of contacts placed in each bundle.
            final int numberOfFinalUsers = 5;

            // libphonenumber's shared parser resolves each stored number to a region code.
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Map<String, Integer> map = new HashMap<>();
            List<Numbers> numbersList = new Select().from(Numbers.class).queryList();
            for (Numbers number : numbersList) {
                try {
                    // Numbers without an international prefix are parsed as local to the region
                    // stored under "MyCountryIsoCode"; numbers that fail to parse are logged and
                    // left out of the count.
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number.getNumber(), ZiptApp.getSharedPreferences().getCustomString("MyCountryIsoCode"));
                    String countryRegionCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
                    if (map.containsKey(countryRegionCode)) {
                        int counter = map.get(countryRegionCode);
                        map.put(countryRegionCode, counter + 1);
                    } else {
                        map.put(countryRegionCode, 1);
                    }
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }

            }
            // Sorting the counts ascending and walking from the end gives the largest first, e.g.
            // counts DE=10, US=3, FR=3 visit 10 then 3 then 3, and removing each region after use
            // makes the second 3 pick the other region.
            List<Integer> values = new ArrayList<>(map.values());
            Collections.sort(values);

            // regions with the most numbers first, one region per count, until three bundles are found
            for (int i = values.size() - 1; i >= 0; i--) {
                // Finds a region whose count equals the current value; the break at the end of
                // this branch ensures one region per value.
                for (Map.Entry<String, Integer> entry : map.entrySet()) {
                    if (entry.getValue() == values.get(i)) {
                        BundleRecommended bundleRecommended = new BundleRecommended();
                        // Resource entries are searched for the region: the second field is
                        // compared with the region code and the third becomes the dialling code,
                        // e.g. a third field "49" gives "+49".
                        String[] countries = context.getResources()
                                .getStringArray(R.array.countries_phone_iso);
                        String countryPhoneCode = "";
                        for (String str : countries) {
                            String[] parts = str.split(",");
                            // countryPhoneCode is overwritten on every entry, so after the search
                            // it holds the code of the matching entry, or of the last entry when
                            // none matched.
                            countryPhoneCode = ("+" + parts[2]);
                            String region = parts[1];

                            if (region.equals(entry.getKey())) {
                                Country country = new Country(parts[0], parts[1], parts[2]);
                                bundleRecommended.setCountry(country);
                                break;
                            }
                        }

                        // A region with no resource entry is dropped and this count is used up
                        // without producing a bundle.
                        if (bundleRecommended.getCountry() == null) {
                            map.remove(entry.getKey());
                            break;
                        }

                        // Contacts are joined to their numbers and filtered on countryPhoneCode
                        // with a pattern that has no wildcard, so only that exact code matches,
                        // and only contacts with a web photo starting with "http" or a photo path
                        // starting with "/" are kept.
                        List<Users> userListWithImage = new Select().from(Users.class).as("U")
                                .join(Numbers.class, Join.JoinType.LEFT).as("N")
                                .on(Condition.column(ColumnAlias.columnWithTable("U", "phoneContactId")).eq(ColumnAlias
                                        .columnWithTable("N", "phoneContactId")))
                                .where(Condition.column("countryPhoneCode").like(countryPhoneCode)).and(Condition.CombinedCondition
                                                .begin(Condition.column("webPhotoUrl").like("http%"))
                                                .or(Condition.column("userPhotoPath").like("/%"))
                                ).queryList();

                        // Up to five contacts are picked at random from those with an image,
                        // falling back to contacts without one.
                        List<Users> finalUserList = new ArrayList<>();

                        Random random = new Random();
                        // With five or more candidates, five are drawn without replacement by
                        // removing each drawn one from the list.
                        if (userListWithImage.size() >= numberOfFinalUsers) {
                            for (int x = 0; x < numberOfFinalUsers; x++) {
                                int randomNumber = random.nextInt(userListWithImage.size());
                                finalUserList.add(userListWithImage.get(randomNumber));
                                userListWithImage.remove(randomNumber);
                            }
                        } else {
                            // diff is how many places are left after taking every contact with an
                            // image, e.g. 2 with images leaves 3 places.
                            int diff = numberOfFinalUsers - userListWithImage.size();
                            finalUserList.addAll(userListWithImage);
                            List<Users> userListWithoutImage = new Select().from(Users.class).as("U")
                                    .join(Numbers.class, Join.JoinType.LEFT).as("N")
                                    .on(Condition.column(ColumnAlias.columnWithTable("U", "phoneContactId")).eq(ColumnAlias
                                            .columnWithTable("N", "phoneContactId")))
                                    .where(Condition.column("countryPhoneCode").like(countryPhoneCode)).queryList();
                            // The fallback list is drawn the same way, stopping early when it runs
                            // out, so a bundle can end up with fewer than five contacts.
                            if (diff > 0 && userListWithoutImage.size() > 0) {
                                for (int x = 0; x < diff; x++) {
                                    if (userListWithoutImage.size() > 0) {
                                        int randomNumber = random.nextInt(userListWithoutImage.size());
                                        finalUserList.add(userListWithoutImage.get(randomNumber));
                                        userListWithoutImage.remove(randomNumber);
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }

                        // The region is removed after use so a later equal count picks a different
                        // region.
                        bundleRecommended.setUsersList(finalUserList);
                        bundleRecommendedList.add(bundleRecommended);
                        map.remove(entry.getKey());
                        break;
                    }
                }
                // At most three bundles are returned; fewer when there are fewer regions or some
                // regions have no resource entry.
                if (bundleRecommendedList.size() == 3) {
                    break;
                }
            }

            // Wraps the accumulated list, which may be empty when no number could be parsed.
            return new BundleRecommendedList(bundleRecommendedList);
        }
    }

    /**
     * Full sync of the address book into the Users and Numbers tables, followed by deletion of
     * every row that this pass did not write. Also decides whether profile photos are queued
     * again, at most once per day.
     */
    public static class HandlePhoneDBSync extends CustomSpiceRequest<DBUsersHelper> {

        private ContentResolver contentResolver;

        public HandlePhoneDBSync(ContentResolver contentResolver) {
            super(DBUsersHelper.class);
            this.contentResolver = contentResolver;
        }

        /**
         * Writes the sync time first, then upserts each contact with a number, then deletes all
         * older rows. Returns the written contacts, null if the contact query gave no cursor or an
         * unexpected error occurred, and rethrows database write and delete failures.
         */
        @Override
        public DBUsersHelper loadDataFromNetwork() throws Exception {

            //get current timestamp
            long currentTimeStamp = System.currentTimeMillis();
            //save the timestamp on which the last sync was done
            ZiptApp.getSharedPreferences().setCustomLong("ContactLastUpdatedTimestamp", currentTimeStamp);

            // Every written contact is collected here for the caller.
            DBUsersHelper returnObject = new DBUsersHelper();
            Me meModel;

            // Photos are queued only when "SyncContactPhotos" holds -1 or a time more than 24
            // hours old, 86400 * 1000 = 86,400,000 ms.
            boolean isAddToQ = false;
            long savedPhotoSyncTime = ZiptApp.getSharedPreferences().getCustomLong("SyncContactPhotos");
            // For example, a stored time of 100,000,000 and a current time of 150,000,000 differ
            // by 50,000,000 ms, under the limit, so no contact is queued in this pass.
            if (savedPhotoSyncTime == -1 || (currentTimeStamp - savedPhotoSyncTime) > 86400 * 1000L) {
                isAddToQ = true;
            }
            // The profile's country phone code decides whether numbers get formatted and country
            // codes, as in saveNewContactToDb.
            meModel = new Select().from(Me.class).querySingle();
            try {
                Cursor cursor;
                // The sort order only matters on builds passing Tools.isBuildOver(17); this
                // request processes every row either way.
                if (Tools.isBuildOver(17)) {
                    cursor = contentResolver.query(
                            ContactsContract.Contacts.CONTENT_URI, null,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER + "<> '0'", null,
                            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC");
                } else {
                    cursor = contentResolver.query(
                            ContactsContract.Contacts.CONTENT_URI, null,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER + "<> '0'", null,
                            null);
                }
                Cursor cursorNumbers;

                // A null cursor skips everything, including the purge, and the method returns null
                // at the end.
                if (cursor != null) {
                    // The purge runs only when at least one contact was returned, so an empty
                    // address book leaves the tables untouched.
                    if (cursor.getCount() > 0) {
                        // Created once for the whole pass, so a number that appeared under an
                        // earlier contact counts as a duplicate for later contacts as well.
                        HashSet<String> addedNumbers = new HashSet<>();
                        // Each row is one contact with at least one phone number according to the
                        // selection.
                        while (cursor.moveToNext()) {

                            long currentPhoneContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            // Falls back to DISPLAY_NAME_ALTERNATIVE and then to the literal "n/n", so a
                            // contact is never stored with an empty name.
                            if (TextUtils.isEmpty(name)) {
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            }
                            if (TextUtils.isEmpty(name)) {
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE));
                            }
                            if (TextUtils.isEmpty(name)) {
                                name = "n/n";
                            }

                            Users contact = new Users();
                            contact.setPhoneContactId(currentPhoneContactId);
                            contact.setName(name);
                            contact.setTimeStamp(currentTimeStamp);

                            long oldTimeStamp = 0;
                            boolean isSaveContact = true;
                            boolean isColorSet = false;
                            boolean isExistingWebImg = false;
                            // Merges with the stored contact the same way as the other paths,
                            // keeping id, favourite flag, type, photo path, web photo and colour.
                            Users existingUser = new Select().from(Users.class).where(Condition.column("phoneContactId").eq(currentPhoneContactId)).querySingle();

                            if (existingUser != null) {
                                isSaveContact = false;
                                contact.setId(existingUser.getId());
                                if (!TextUtils.isEmpty(existingUser.getWebPhotoUrl())) {
                                    isExistingWebImg = true;
                                    contact.setWebPhotoUrl(existingUser.getWebPhotoUrl());
                                }
                                contact.setFavored(existingUser.isFavored());
                                contact.setZiptType(existingUser.getZiptType());
                                contact.setUserPhotoRawPath(existingUser.getUserPhotoRawPath());
                                if (!TextUtils.isEmpty(existingUser.getColorHex())) {
                                    isColorSet = true;
                                    contact.setColorHex(existingUser.getColorHex());
                                }
                                oldTimeStamp = existingUser.getTimeStamp();
                            }
                            if (!isColorSet) {
                                contact.setColorHex(Tools.getRandomColor());
                            }

                            // The selection already filtered on this column, so this check
                            // normally passes.
                            boolean HAS_NUMBER = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0;
                            if (HAS_NUMBER) {

                                cursorNumbers = contentResolver.query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        new String[]{String.valueOf(currentPhoneContactId)}, null);

                                // A null number cursor leaves the contact unwritten, so the purge
                                // below deletes its stored row.
                                if (cursorNumbers != null) {

                                    // Starts true so a contact with no phone rows is still
                                    // written, with an empty number list.
                                    boolean isGoodToWrite = true;

                                    int x = 0;
                                    List<Numbers> finalListOfNumbers = new ArrayList<Numbers>();

                                    while (cursorNumbers.moveToNext()) {
                                        long phoneNumberId;
                                        String number;
                                        int numberType;

                                        phoneNumberId = cursorNumbers.getLong(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                                        number = (cursorNumbers.getString(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                        numberType = (cursorNumbers.getInt(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                                        Numbers contactNumber = new Numbers();
                                        contactNumber.setPhoneContactId(currentPhoneContactId);
                                        contactNumber.setPhoneNumberId(phoneNumberId);
                                        contactNumber.setNumberType(numberType);
                                        contactNumber.setTimeStamp(currentTimeStamp);

                                        // Country formatting again depends on the profile's
                                        // country phone code; without it only prepareNumber is
                                        // applied.
                                        if (meModel != null && !TextUtils.isEmpty(meModel.getMyCountryPhoneCode())) {
                                            number = Tools.dbFormatPhoneNumber(number);
                                            // Spaces are stripped before customNumberHandling
                                            // here, which the other sync paths do not do.
                                            number = Tools.customNumberHandling(number.replace(" ", ""));
                                            contactNumber.setCountryPhoneCode("+" + Tools.getPhoneCountryCode(number));

                                            contactNumber.setCountryCode(Tools.getPhoneCountryCode(number));
                                        }

                                        number = UserHelper.prepareNumber(number);

                                        contactNumber.setNumber(number);

                                        // The phone row id decides between updating the stored
                                        // number and inserting a new one.
                                        Numbers existingNumber = new Select().from(Numbers.class).where(Condition.column("phoneNumberId").eq(phoneNumberId)).querySingle();
                                        boolean isSaveNumber = true;
                                        if (existingNumber != null) {
                                            isSaveNumber = false;
                                            contactNumber.setId(existingNumber.getId());
                                        }
                                        try {
                                            // With a set shared across contacts, a contact whose
                                            // numbers were all seen under earlier contacts is not
                                            // written, e.g. contact A with "+4912" and contact B
                                            // with only "+4912" leaves B unwritten, and B's stored
                                            // row is then purged.
                                            if (addedNumbers.contains(number)) {
                                                // a repeated number before any saved one keeps the contact from being written
                                                if (x == 0) {
                                                    isGoodToWrite = false;
                                                }
                                            } else {
                                                addedNumbers.add(number);
                                                if (isSaveNumber) {
                                                    contactNumber.save();
                                                } else {
                                                    contactNumber.update();
                                                }
                                                finalListOfNumbers.add(contactNumber);
                                                isGoodToWrite = true;
                                                x++;
                                            }

                                        } catch (Exception e) {
                                        }
                                    }


                                    // The contact is written only if the last decision allowed it;
                                    // a later saved number resets isGoodToWrite to true.
                                    if (isGoodToWrite) {
                                        try {
                                            if (isSaveContact) {
                                                contact.save();
                                            } else {
                                                contact.update();
                                            }

                                            contact.setNumbers(finalListOfNumbers);
                                            returnObject.addToList(contact);

                                            // Queued only when the contact has no web photo and
                                            // the daily photo window is open.
                                            if (!isExistingWebImg && isAddToQ) {
                                                QModel model = new QModel();
                                                model.setPhoneContactId(currentPhoneContactId);
                                                model.setTimestamp(String.valueOf(currentTimeStamp));
                                                model.setOldTimeStamp(String.valueOf(oldTimeStamp));
                                                ProfilePhotoHandle.addToQueue(model);
                                            }

                                        } catch (Exception e) {
                                            // Both cursors are closed before raising, since the
                                            // purge and normal closes are skipped.
                                            cursorNumbers.close();
                                            cursor.close();
                                            throw new DBWritingException();
                                        }
                                    }

                                    cursorNumbers.close();
                                }
                            }
                        }
                        //delete from all table objects THAT WAS NOT UPDATED
                        try {
                            // Everything not written in this pass keeps an older timeStamp and is
                            // deleted, which removes contacts gone from the phone; a delete
                            // failure closes the cursor and raises DBDeleteException.
                            new Delete().from(Users.class).where(
                                    Condition.column("timeStamp").lessThan(currentTimeStamp)
                            ).query();
                        } catch (Exception e) {
                            cursor.close();
                            throw new DBDeleteException();
                        }
                        // Same purge for numbers, which also removes numbers whose write failed in
                        // this pass.
                        try {
                            new Delete().from(Numbers.class).where(
                                    Condition.column("timeStamp").lessThan(currentTimeStamp)
                            ).queryClose();
                        } catch (Exception e) {
                            cursor.close();
                            throw new DBDeleteException();
                        }
                    }
                    // Reached with an empty result when the cursor had no rows.
                    cursor.close();
                    return returnObject;
                }
            } catch (Exception e) {
                // Only the two database exceptions leave the request; anything else is swallowed
                // and the method returns null.
                if (e instanceof DBWritingException || e instanceof DBDeleteException) {
                    throw e;
                }
            }
            // Null tells the caller the sync did not complete or the contact query returned no
            // cursor.
            return null;
        }
    }

    /**
     * Writes an avatar given either as a stream or as a bitmap to a fixed JPEG file in the profile
     * images folder and returns its path.
     */
    public static class HandleOuterAvatar extends CustomSpiceRequest<String> {

        /**
         * The same me_temp.jpg path is used for every request, so each run overwrites the previous
         * file.
         */
        private String fileName = LocalFilesManagement.getProfileImagesFolder() + "/me_temp.jpg";
        private InputStream is;
        private Bitmap bitmap;

        public HandleOuterAvatar(InputStream is, Bitmap bitmap) {
            super(String.class);
            this.is = is;
            this.bitmap = bitmap;
        }

        /**
         * Prefers the stream when both are given; the bitmap is used only when the stream is null.
         * Returns null when writing fails or both inputs are null.
         */
        @Override
        public String loadDataFromNetwork() throws Exception {
            // A failure in the stream branch does not fall back to the bitmap; it is logged and
            // null is returned.
            if (is != null) {
                try {
                    // The stream is rewound to its mark before decoding, which needs a stream that
                    // supports reset; otherwise the exception is caught and null is returned.
                    is.reset();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    try (FileOutputStream out = new FileOutputStream(fileName)) {
                        // The bitmap is written as JPEG at quality 100; a stream that cannot be
                        // decoded gives a null bitmap, and the resulting exception is caught
                        // below.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    return fileName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (bitmap != null) {
                try {
                    // The bitmap is encoded to JPEG bytes and decoded again, and that new bitmap,
                    // not the field, is what gets written to the file.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();

                    ByteArrayInputStream byteStream = new ByteArrayInputStream(bitmapdata);
                    // This local bitmap hides the field of the same name for the rest of the
                    // block.
                    Bitmap bitmap = BitmapFactory.decodeStream(byteStream);
                    try (FileOutputStream out = new FileOutputStream(fileName)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    return fileName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Null means neither input could be written.
            return null;
        }
    }

    /**
     * Loads the stored profile row.
     */
    public static class GetMe extends CustomSpiceRequest<Me> {

        public GetMe() {
            super(Me.class);
        }

        /**
         * Reads the Me table directly, without going through GlobalMe.
         */
        @Override
        public Me loadDataFromNetwork() throws Exception {
            // No ordering is given, so with several Me rows any one may come back, unlike
            // saveMeDataToLocalDB, which orders by timeStamp; null when the table is empty.
            return new Select().from(Me.class).querySingle();
        }
    }
}
