/*
 * Finishes sign-up as a chain of asynchronous requests, each started from the previous one's
 * callback: an optional owner-info lookup, the profile upload, the local profile write, the
 * phone-book read, the server check of which numbers use the app, and the contact save. The two
 * profile steps only move forward on success, and their failures loop back through a retry dialog.
 * The contact steps always end in onContactsSaved, even when they fail. Results reach
 * SyncContactsFragment through setPhoneBookZiptUsers and setSyncDone, and also through the two
 * public getters. Before any of this, onCreate sends a user who is not yet registered to
 * InsertPasswordActivity.
 */
package com.draronia.android;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeIntroduction.SyncContactsFragment;
import com.draronia.android.models.Country;
import com.draronia.android.models.DBUsersHelper;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.models.crm.WebContactsSync;
import com.draronia.android.models.crm.data.WebContactsSyncData;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.SignUpAlarmManager;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.accounts.OwnerInfo;
import com.draronia.android.utils.accounts.OwnerSpice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sign-up, last step: saves the new profile (on the server, then locally), then runs the first
 * contact sync while SyncContactsFragment greets the user and lists the friends already here.
 * Extras: "SignUpCountry" (Country), "SignUpFormattedNumber", "SignUpConfirmedNumber" and
 * "OwnerInformation" (the number is the device owner's, so the owner's name and e-mail may fill
 * the profile). The sign-up reminder opens it with the same extras.
 */
public class SignUp3Activity extends BaseActivity {

    /**
     * Only this code is handled in onRequestPermissionsResult; any other request code goes to the
     * superclass.
     */
    private static final int REQUEST_READ_CONTACTS = 4302;

    private Country mCountry;
    private String mConfirmedNumber;
    private boolean isOwnerInformation;

    private ImageView imgLoading;
    private SyncContactsFragment syncContactsFragment;
    /**
     * Starts empty and is replaced as a whole by markZiptContacts, never appended to. It stays
     * empty when contact access is denied, the phone book is empty or the server check fails.
     */
    private List<Users> phoneBookZiptContacts = new ArrayList<>();
    /**
     * Only onContactsSaved sets this, and nothing resets it; every path of the contact sync ends
     * there.
     */
    private boolean isSavingDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whichever way this screen was reached, the sign-up reminder has done its part.
        SignUpAlarmManager.cancelWakeUpSignal();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel("LocalSignUpPush", 999);

        mCountry = getIntent().getParcelableExtra("SignUpCountry");
        mConfirmedNumber = getIntent().getStringExtra("SignUpConfirmedNumber");
        isOwnerInformation = getIntent().getBooleanExtra("OwnerInformation", false);
        // A missing or empty number falls back to the one stored in preferences. A missing country
        // is looked up from the stored ISO code, and later steps still check the country for null.
        if (TextUtils.isEmpty(mConfirmedNumber)) {
            mConfirmedNumber = ZiptApp.getSharedPreferences().getCustomString("my_phone_number");
        }
        if (mCountry == null) {
            mCountry = CreateAccountActivity.findCountry(this, ZiptApp.getSharedPreferences().getCustomString("MyCountryIsoCode"));
        }

        // The reminder can come before the number was verified: the SMS code comes first.
        if (!ZiptApp.getSharedPreferences().getCustomBoolean("is_registered")) {
            ZiptApp.getSharedPreferences().setCustomBoolean("is_digits_request_code_sent", false);
            Intent intent = new Intent(this, InsertPasswordActivity.class);
            intent.putExtra("phone_number", mConfirmedNumber);
            startActivity(intent);
            finish();
            // Returning here skips setContentView, so none of the views below are looked up for an
            // unregistered user.
            return;
        }

        setContentView(R.layout.activity_sign_up3);
        imgLoading = (ImageView) findViewById(R.id.img_loading);
        // Null when the layout holds no such fragment. saveMe then adds one, and markZiptContacts
        // and onContactsSaved skip it while it is null.
        syncContactsFragment = (SyncContactsFragment) getSupportFragmentManager().findFragmentById(R.id.frame_layout);

        // Permission is settled before any saving, so that saveProfile can decide whether the
        // owner lookup may run.
        if (hasContactsPermission()) {
            saveProfile();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_READ_CONTACTS);
        }
    }

    /**
     * Without the permission the profile is saved all the same and the sync finds no contacts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_READ_CONTACTS) {
            saveProfile();
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public List<Users> getPhoneBookZiptContacts() {
        return phoneBookZiptContacts;
    }

    public boolean isSavingPhonebookZiptContactsDone() {
        return isSavingDone;
    }

    private void saveProfile() {
        Tools.showLoading(imgLoading, this);
        // The owner lookup also needs contact access, so the permission is checked again here
        // because the user may have just refused it. Both outcomes of the lookup go on to
        // uploadProfile, with null on failure.
        if (isOwnerInformation && hasContactsPermission()) {
            getSpiceOfflineManager().execute(new OwnerSpice(this), new CustomSpiceListener<OwnerInfo>(this, false) {
                @Override
                public void onRequestSuccess(OwnerInfo ownerInfo) {
                    super.onRequestSuccess(ownerInfo);
                    uploadProfile(ownerInfo);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    super.onRequestFailure(spiceException);
                    uploadProfile(null);
                }
            });
        } else {
            uploadProfile(null);
        }
    }

    /**
     * PUT api/me with the nationality and, where the account has none yet, the owner's name and
     * e-mail. The sign-up cannot go on without it, so a failure only offers to try again.
     */
    private void uploadProfile(final OwnerInfo ownerInfo) {
        // Example: if the owner's name is "Ana" and the account's name is "User", "name" is sent,
        // since "User" counts as no name. If the account already has an e-mail, "email" is left
        // out. With no owner info, only "nationality" can be sent.
        HashMap<String, String> postParams = new HashMap<>();
        Me me = GlobalMe.getMe();
        if (ownerInfo != null && !TextUtils.isEmpty(ownerInfo.name)
                && (me == null || TextUtils.isEmpty(me.getName()) || "User".equals(me.getName()))) {
            postParams.put("name", ownerInfo.name);
        }
        if (ownerInfo != null && !TextUtils.isEmpty(ownerInfo.email) && (me == null || TextUtils.isEmpty(me.getEmail()))) {
            postParams.put("email", ownerInfo.email);
        }
        if (mCountry != null) {
            postParams.put("nationality", mCountry.getCountryName());
        }

        UsersApi.EditMyProfile editMyProfile = new UsersApi.EditMyProfile(this, postParams, null);
        getSpiceManager().execute(editMyProfile, new CustomSpiceListener<MeApiResponse>(this, false) {
            @Override
            public void onRequestSuccess(MeApiResponse meApiResponse) {
                super.onRequestSuccess(meApiResponse);
                // A reply without data is treated like a failed request.
                if (meApiResponse == null || meApiResponse.data == null) {
                    offerRetry(ownerInfo);
                    return;
                }
                saveMe();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                offerRetry(ownerInfo);
            }
        });
    }

    /**
     * The dialog is not shown on a finishing activity. The loading image from saveProfile stays up
     * meanwhile, because only saveMe's callbacks dismiss it.
     */
    private void offerRetry(final OwnerInfo ownerInfo) {
        if (isFinishing()) {
            return;
        }
        final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null,
                getString(R.string.title_something_went_wrong),
                "Your profile could not be saved. Please check your connection and try again.");
        dialog.setIsCancelable(false);
        dialog.setButtonRightText(getString(R.string.try_again));
        dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
            @Override
            public void onRightBtnClick() {
                dialog.dismiss();
                // The retry resends with the same owner info, so the same fields are sent again.
                uploadProfile(ownerInfo);
            }
        });
        dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
    }

    /**
     * The own number and its country code go to the local profile; then the greeting shows and the
     * contact sync starts.
     */
    private void saveMe() {
        // Example: a phone code of 44 gives "+44"; with no country the code is passed as null. An
        // empty push token is also passed as null.
        String phoneCountryCode = mCountry != null ? "+" + mCountry.getCountryPhoneCode() : null;
        String pushToken = ZiptApp.getSharedPreferences().getCustomString("push_token");
        UsersSpice.SetMeToDB setMeToDB = new UsersSpice.SetMeToDB(null, null, null, null, phoneCountryCode,
                mConfirmedNumber, null, null, null, null, TextUtils.isEmpty(pushToken) ? null : pushToken,
                null, null, this);
        getSpiceOfflineManager().execute(setMeToDB, new CustomSpiceListener<Me>(this, false) {
            @Override
            public void onRequestSuccess(Me me) {
                super.onRequestSuccess(me);
                // The account exists on the server and here: from now on the app opens on Home.
                ZiptApp.getSharedPreferences().setCustomBoolean("IsUserCreateDone", true);
                Tools.dismissLoading(imgLoading);
                // The fragment is added only when the layout held none. commitAllowingStateLoss
                // lets the commit go through even if this callback arrives after the activity's
                // state was saved.
                if (syncContactsFragment == null) {
                    syncContactsFragment = SyncContactsFragment.newInstance();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.frame_layout, syncContactsFragment).commitAllowingStateLoss();
                }
                syncContacts();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                Tools.dismissLoading(imgLoading);
                // This path retries with null owner info, so the next upload carries only the
                // nationality.
                offerRetry(null);
            }
        });
    }

    /**
     * Reads the phone book, asks the server which numbers use the app, and saves the contacts with
     * that mark. A failed server check still saves them unmarked; the home screen syncs again.
     */
    private void syncContacts() {
        // Without contact access the account is still completed, just with no contacts.
        if (!hasContactsPermission()) {
            onContactsSaved();
            return;
        }
        // Taken before the read starts, so a contact changed during the read is still newer than
        // the stored mark.
        final long readTimestamp = System.currentTimeMillis();
        getSpiceOfflineManager().execute(new UsersSpice.GetAllContacts(getContentResolver()),
                new CustomSpiceListener<DBUsersHelper>(this, false) {
                    @Override
                    public void onRequestSuccess(DBUsersHelper result) {
                        super.onRequestSuccess(result);
                        // Nothing to check with the server, so the sync ends here without saving
                        // anything.
                        if (result == null || result.getListOfUsers().isEmpty()) {
                            onContactsSaved();
                        } else {
                            findZiptContacts(result.getListOfUsers(), readTimestamp);
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        super.onRequestFailure(spiceException);
                        onContactsSaved();
                    }
                });
    }

    private void findZiptContacts(final List<Users> users, final long readTimestamp) {
        // The same list objects are marked in place and then saved, so the marks made in
        // markZiptContacts reach the database.
        getSpiceManager().execute(new UsersApi.GetZiptContacts(users), new CustomSpiceListener<WebContactsSync>(this, false) {
            @Override
            public void onRequestSuccess(WebContactsSync webContactsSync) {
                super.onRequestSuccess(webContactsSync);
                if (webContactsSync != null && webContactsSync.data != null) {
                    markZiptContacts(users, webContactsSync.data);
                }
                // Saving runs whether or not the reply carried data; unmarked contacts are saved
                // as they are.
                saveContacts(users, readTimestamp);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                saveContacts(users, readTimestamp);
            }
        });
    }

    /**
     * Marks the users and numbers the server knows, takes their web photo, and shows each such
     * contact once (the phone book gives one user per number).
     */
    private void markZiptContacts(List<Users> users, List<WebContactsSyncData> serverUsers) {
        // Matching is an exact comparison of number.getNumber() with the server's phoneNumber.
        // When two server entries share a number, the later one wins, and entries with no number
        // are dropped.
        Map<String, WebContactsSyncData> byNumber = new HashMap<>();
        for (WebContactsSyncData serverUser : serverUsers) {
            if (serverUser.phoneNumber != null) {
                byNumber.put(serverUser.phoneNumber, serverUser);
            }
        }
        List<Users> ziptUsers = new ArrayList<>();
        Set<Long> shownContacts = new HashSet<>();
        for (Users user : users) {
            for (Numbers number : user.getNumbers()) {
                WebContactsSyncData serverUser = byNumber.get(number.getNumber());
                if (serverUser == null) {
                    continue;
                }
                // A contact with several known numbers keeps the web photo of the last matching
                // number.
                number.setIsZipt(1);
                user.setZiptType(1);
                if (serverUser.images != null && !TextUtils.isEmpty(serverUser.images.original)) {
                    user.setWebPhotoUrl(serverUser.images.original);
                }
            }
            // Example: if the phone book yields the contact with id 12 twice, once per number, the
            // second add returns false, so the contact is listed once. Both entries are still
            // marked, because the loop above runs for each.
            if (user.getZiptType() == 1 && shownContacts.add(user.getPhoneContactId())) {
                ziptUsers.add(user);
            }
        }
        // The visible list is replaced only on a successful server check; otherwise the previous,
        // usually empty, list stays.
        phoneBookZiptContacts = ziptUsers;
        if (syncContactsFragment != null) {
            syncContactsFragment.setPhoneBookZiptUsers(ziptUsers);
        }
    }

    private void saveContacts(List<Users> users, final long readTimestamp) {
        getSpiceOfflineManager().execute(new UsersSpice.SaveContactsToDB(users), new CustomSpiceListener<Boolean>(this, false) {
            @Override
            public void onRequestSuccess(Boolean result) {
                super.onRequestSuccess(result);
                // Later checks for new or changed contacts start from this read.
                ZiptApp.getSharedPreferences().setCustomLong("ContactLastUpdatedTimestamp", readTimestamp);
                onContactsSaved();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                // A failed save does not store the timestamp, so the next check still starts from
                // the older mark.
                onContactsSaved();
            }
        });
    }

    /**
     * The account is complete: the profile is on the server and the contacts are in the database.
     */
    private void onContactsSaved() {
        // Reached on every contact path, failures included, so the account is marked created even
        // when no contact was saved.
        isSavingDone = true;
        ZiptApp.getSharedPreferences().setCustomBoolean("is_account_created", true);
        if (syncContactsFragment != null) {
            syncContactsFragment.setSyncDone();
        }
    }
}
