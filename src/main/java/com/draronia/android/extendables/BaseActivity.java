/*
 * Base activity that ties two request managers, a set of local broadcast receivers and a
 * background service to the activity lifecycle, so each subclass gets the same push, balance and
 * connectivity handling. The online manager is started in every onStart and told to stop in
 * onStop, while the offline manager is started once and stopped in onDestroy. Six receivers are
 * registered in onResume and removed in onPause, so broadcasts for push-token upload, new
 * messages, bonuses, balance changes, low-balance alerts and the offline snackbar are handled only
 * while the activity is in the foreground. Alongside them, ZiptService is told about foreground
 * and background changes, call-feedback and contact-pick results are handled, and permission
 * results are turned into broadcasts.
 */
package com.draronia.android.extendables;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tapjoy.Tapjoy;
import com.draronia.android.ChatActivity;
import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.database.models.Message;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.dialogs.CallLogDialog;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.GetBonusDialog;
import com.draronia.android.dialogs.LoadingDialog;
import com.draronia.android.gcm.RegistrationIntentService;
import com.draronia.android.models.chat.signin.SigninUUID;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.api.chat.MessagesApi;
import com.draronia.android.networking.api.chat.SignInApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.networking.spice.CustomSpiceManager;
import com.draronia.android.networking.spice.OfflineService;
import com.draronia.android.networking.spice.SpringService;
import com.draronia.android.service.ZiptService;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * refreshBonus and refreshBalance do nothing here; the bonus and balance receivers call them after
 * their own work, so a subclass that overrides them runs its code after the dialog is shown or the
 * balance is saved.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class BaseActivity extends AppCompatActivity {

    // Runs requests through SpringService; it is started in every onStart and, if started, told to
    // stop in onStop, and updateDBInBackground may also start it with another context.
    private CustomSpiceManager spiceManager = new CustomSpiceManager(SpringService.class);
    // Started in onStart only when not already started and stopped in onDestroy, so it stays up
    // across stop/start cycles of the same activity.
    private CustomSpiceManager spiceOfflineManager = new CustomSpiceManager(OfflineService.class);
    // Holds the dialog from the latest workHandle(true) call; each show call overwrites it, and
    // workHandle(false) acts only on the one held here.
    LoadingDialog loadingIndicator;

    public CustomSpiceManager getSpiceManager() {
        return spiceManager;
    }

    public CustomSpiceManager getSpiceOfflineManager() {
        return spiceOfflineManager;
    }

    // Answers the registration service's broadcast. The token is uploaded only once user creation
    // is done, and then only if it was refreshed or has not been uploaded yet. Example:
    // IsUserCreateDone true, IsPushTokenUploaded true, TokenRefreshed false gives no request; the
    // same with TokenRefreshed true uploads again.
    BroadcastReceiver pRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("PushToken")) {
                final String pushToken = intent.getExtras().getString("PushToken");
                final boolean isRefreshed = intent.getBooleanExtra("TokenRefreshed", false);

                if (ZiptApp.getSharedPreferences().getCustomBoolean("IsUserCreateDone") &&
                        (isRefreshed || !ZiptApp.getSharedPreferences()
                                .getCustomBoolean("IsPushTokenUploaded"))) {

                    // The same token is sent under both the push and the VoIP push key.
                    HashMap<String, String> postParams = new HashMap<>();
                    postParams.put("push_token", pushToken);
                    postParams.put("voip_push_token", pushToken);

                    UsersApi.EditMyProfile editProfile = new UsersApi.EditMyProfile(BaseActivity.this, postParams, null);
                    spiceManager.execute(editProfile, new CustomSpiceListener<MeApiResponse>(BaseActivity.this, false) {
                        @Override
                        public void onRequestSuccess(MeApiResponse meApiResponse) {
                            super.onRequestSuccess(meApiResponse);
                            // Flags are set only for a non-empty token, so after an empty upload
                            // IsPushTokenUploaded stays false and the next broadcast tries again.
                            if (!TextUtils.isEmpty(pushToken)) {
                                ZiptApp.getSharedPreferences().setCustomBoolean(
                                        "IsPushTokenUploaded", true);
                                ZiptApp.getSharedPreferences().setPushRegistrationDone();
                                // The chat token is refreshed only after the push token upload has
                                // succeeded.
                                updateChatToken();
                            }
                        }
                    });

                }
            }
        }
    };

    // Inside ChatActivity, a notification is shown only when the activity has a room id and the
    // push is for another room or has none. Example: open room "a" with a push for "b" shows it, a
    // push for "a" is dropped, and an empty activity room id drops every push. Every other
    // activity always shows it.
    BroadcastReceiver pushNotificationNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BaseActivity.this instanceof ChatActivity) {
                String activityRoomId = ((ChatActivity) BaseActivity.this).getChatRoomId();
                // getExtras() is read without a null check, so a broadcast with no extras throws
                // here.
                String pushRoomId = intent.getExtras().getString("roomId");
                if (!TextUtils.isEmpty(activityRoomId)) {
                    if (pushRoomId == null || !pushRoomId.equals(activityRoomId)) {
                        showPushNotification(context, intent);
                    }
                }
            } else {
                showPushNotification(context, intent);
            }
        }
    };

    // Missing extras fall back to Bundle defaults, bonus type 0 and completed false, before the
    // dialog is built.
    BroadcastReceiver pushNotificationBonusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int bonusType = intent.getExtras().getInt("bonus_type");
            boolean completed = intent.getExtras().getBoolean("bonus_completed");
            GetBonusDialog getBonusDialog = GetBonusDialog.getInstance(bonusType, completed);
            getBonusDialog.show(getSupportFragmentManager(), GetBonusDialog.TAG);
            refreshBonus();
        }
    };

    // The balance is stored in the shared Me object and saved before refreshBalance runs, so an
    // override reading GlobalMe already sees the new value.
    BroadcastReceiver changeBalanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String balance = intent.getExtras().getString("balance");
            Me me = GlobalMe.getMe();
            me.setBalance(balance);
            me.save();
            refreshBalance(balance);
        }
    };

    // Shared by balanceLowAlert and its two button listeners; the receiver checks isAdded so a
    // second alert is not stacked over one still showing.
    ErrorDialog dialog = null;

    BroadcastReceiver balanceLowAlert = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dialog == null || !dialog.isAdded()) {
                // The timestamp is written each time an alert is actually built, not when the
                // broadcast is skipped.
                Long currentTimestamp = System.currentTimeMillis();
                ZiptApp.getSharedPreferences().setCustomLong("Alert balance last timestamp", currentTimestamp);
                // Example: text "Low balance", alert amount 10 and balance "3.5" give "Low balance
                // $10 ($3.50)". The default locale can change the decimal sign, and a null or
                // non-numeric balance makes Float.parseFloat throw.
                String balanceTxt = String.format(Locale.getDefault(), "%s $%d ($%.2f)",
                        getString(R.string.balance_alert_text),
                        GlobalMe.getMe().getTopUpAlertAmount(),
                        Float.parseFloat(GlobalMe.getMe().getBalance()));
                dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null,
                        getString(R.string.balance_alert_title), balanceTxt);
                dialog.setButtonLeftText(getString(R.string.go_to_top_up));
                dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                    @Override
                    public void onLeftBtnClick() {
                        startActivity(new Intent(BaseActivity.this, TopUpActivity.class));
                        // Both buttons set AlertBalanceSeen, so the flag records that the alert
                        // was acted on either way.
                        ZiptApp.getSharedPreferences().setCustomBoolean("AlertBalanceSeen", true);
                        dialog.dismiss();
                    }
                });
                dialog.setButtonRightText(getString(R.string.keyOk));
                dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                    @Override
                    public void onRightBtnClick() {
                        ZiptApp.getSharedPreferences().setCustomBoolean("AlertBalanceSeen", true);
                        dialog.dismiss();
                    }
                });
                // showNow commits the fragment at once, so isAdded is already true if another
                // alert broadcast arrives straight after.
                dialog.showNow(getSupportFragmentManager(), ErrorDialog.TAG);
            }
        }
    };

    // The current offline snackbar, cleared by snackReceiver when back online and by onResume when
    // the stored timestamp is -1.
    Snackbar snackbar = null;

    // A false or missing InternetStatusOffline extra means online and dismisses any shown
    // snackbar. When offline, the snackbar is held back for 720000 ms (12 minutes) after the
    // stored timestamp unless it is -1. Example: timestamp at t and a broadcast at t plus 5
    // minutes gives a diff of 300000, below the limit, so nothing shows; at t plus 13 minutes it
    // shows.
    BroadcastReceiver snackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean netStatusOffline = intent.getBooleanExtra("InternetStatusOffline", false);
            if (!netStatusOffline) {
                if (snackbar != null && snackbar.isShownOrQueued()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            } else {
                try {
                    long hiddenSnack = ZiptApp.getSharedPreferences().getCustomLong("SnackbarNoInternetTimestamp");
                    if (hiddenSnack != -1L) {
                        long noticeIntervalMillis = 720000L;
                        long diff = System.currentTimeMillis() - hiddenSnack;
                        if (diff < noticeIntervalMillis) {
                            return;
                        }
                    }
                    // The first child of the content view is the anchor; a missing child or failed
                    // cast lands in the catch below, so the snackbar is skipped rather than
                    // crashing.
                    ViewGroup viewGroup = (ViewGroup) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
                    // Each offline broadcast that gets past the time check builds a new snackbar
                    // and replaces the stored reference.
                    snackbar = Snackbar.make(viewGroup, "", Snackbar.LENGTH_INDEFINITE);
                    Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) snackbar.getView();
                    View snackView = getLayoutInflater().inflate(R.layout.no_internet_snackbar, null);
                    snackbarView.addView(snackView, 0);
                    // The default background is made transparent so only the inflated custom
                    // layout is visible.
                    snackbarView.setBackgroundColor(Color.TRANSPARENT);
                    ImageView imgLoading = (ImageView) snackView.findViewById(R.id.img_loading_spinner);
                    Tools.showLoading(imgLoading, getActivity());
                    snackbar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Builds a general notification that opens pushIntent. Fixed id 102 with no tag means each
    // call replaces the previous one of this kind, and it never clashes with message
    // notifications, which use id 999 with the room id as tag.
    private void showNotification(Intent pushIntent, String messageText) {
        // Request code 88 is fixed for this method. With FLAG_UPDATE_CURRENT, a later
        // PendingIntent for the same target overwrites the extras of an earlier one, so every
        // older notification opens with the newest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 88,
                pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // LED colour with 2000 ms on and 5000 ms off, used by every branch below.
        int rgbLed = 0x43A5DA;
        int ledOn = 2000;
        int ledOff = 5000;

        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131165189");

        Notification notification;
        // Lollipop and later add a category and high priority, API 16 to 20 adds a ticker instead,
        // and older devices set fields on the Notification directly and get no message text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder notifBuilder = new Notification.Builder(this);
            notifBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notifBuilder.setWhen(System.currentTimeMillis());
            notifBuilder.setCategory(Notification.CATEGORY_PROMO);
            notifBuilder.setContentIntent(contentIntent);
            notifBuilder.setAutoCancel(true);
            notifBuilder.setContentText(messageText);
            notifBuilder.setPriority(Notification.PRIORITY_HIGH);
            notifBuilder.setStyle(new Notification.BigTextStyle()
                    .bigText(messageText));
            notifBuilder.setSmallIcon(R.drawable.img_intro_logo);
            notifBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher));
            notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notifBuilder.setLights(rgbLed, ledOn, ledOff);
            notifBuilder.setSound(soundUri);
            notification = notifBuilder.build();
        } else if (Build.VERSION.SDK_INT >= 16) {
            Notification.Builder notifBuilder = new Notification.Builder(this);
            notifBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notifBuilder.setWhen(System.currentTimeMillis());
            notifBuilder.setContentIntent(contentIntent);
            notifBuilder.setAutoCancel(true);
            notifBuilder.setContentText(messageText);
            notifBuilder.setStyle(new Notification.BigTextStyle()
                    .bigText(messageText));
            notifBuilder.setTicker(messageText);
            notifBuilder.setSmallIcon(R.drawable.img_intro_logo);
            notifBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher));
            notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notifBuilder.setLights(rgbLed, ledOn, ledOff);
            notifBuilder.setSound(soundUri);
            notification = notifBuilder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.img_intro_logo)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentIntent(contentIntent);
            notification = builder.getNotification();

            notification.defaults = Notification.DEFAULT_VIBRATE;
            notification.ledARGB = rgbLed;
            notification.ledOnMS = ledOn;
            notification.ledOffMS = ledOff;
            // Assigning flags replaces any flags the builder set, leaving auto-cancel as the only
            // one.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.sound = soundUri;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(102, notification);
    }

    // Requests a chat token; a non-empty one is set on the in-memory Me first and then persisted,
    // with every argument but the token passed as null. If the database write throws, the error is
    // printed and the in-memory token stays set.
    public void updateChatToken() {
        SignInApi.SignInUUID getChatToken = new SignInApi.SignInUUID(this);
        getSpiceManager().execute(getChatToken, new CustomSpiceListener<SigninUUID>(this, false) {
            @Override
            public void onRequestSuccess(final SigninUUID signInUUID) {
                super.onRequestSuccess(signInUUID);
                if (signInUUID != null && signInUUID.data != null &&
                        !TextUtils.isEmpty(signInUUID.data.token)) {
                    GlobalMe.getMe().setChatToken(signInUUID.data.token);
                    // run() is called directly, so the save happens on the thread that delivers
                    // the success callback, before it returns.
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UsersSpice.saveMeDataToLocalDB(BaseActivity.this, null, null, null,
                                        null, null, null, null, null, null, null, null, null, null,
                                        signInUUID.data.token, null);
                            } catch (DBWritingException e) {
                                e.printStackTrace();
                            }
                        }
                    }.run();
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration starts only when preferences say it is due and the Play Services check
        // passes; its result comes back as the broadcast handled by
        // pRegistrationBroadcastReceiver, which is registered only while resumed.
        if (ZiptApp.getSharedPreferences().isTimeForNewPushRegistration() && Tools.checkPlayServices(this)) {
            RegistrationIntentService.initRegistration(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with Tapjoy.onActivityStop in onStop.
        Tapjoy.onActivityStart(this);

        spiceManager.start(this);
        if (!spiceOfflineManager.isStarted()) {
            spiceOfflineManager.start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receivers are registered here and removed in onPause, so a broadcast sent while this
        // activity is paused reaches a later resumed activity, if any, not this one.
        LocalBroadcastManager.getInstance(this).registerReceiver(snackReceiver,
                new IntentFilter("NoInternerSnack"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pRegistrationBroadcastReceiver,
                RegistrationIntentService.REG_INTENT_FILTER);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotificationNewMessageReceiver,
                new IntentFilter("action_push_new_message_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotificationBonusReceiver,
                new IntentFilter("action_push_bonus_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(changeBalanceReceiver,
                new IntentFilter("action_change_balance_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceLowAlert,
                new IntentFilter("AlertForMinBalanceOnAccount"));

        // Reports foreground to ZiptService; onPause reports background with the same call.
        ziptState(false);

        // A snackbar left showing is dismissed on return only when the stored timestamp is -1.
        if (ZiptApp.getSharedPreferences().getCustomLong("SnackbarNoInternetTimestamp")
                == -1L && snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
            snackbar = null;
        }

    }

    // Starts ZiptService with action "state" and the background flag, false from onResume and true
    // from onPause.
    private void ziptState(boolean isBackground) {
        Intent intent = new Intent(this, ZiptService.class);
        intent.putExtra("action", "state");
        intent.putExtra("isBackground", isBackground);
        startService(intent);
    }

    // Same as the full form with no blur view, title or content.
    public void workHandle(boolean isShow) {
        workHandle(isShow, null, null, null);
    }

    // Showing creates a dialog through LoadingDialog.getInstance with this fragment manager.
    // Hiding dismisses only a visible dialog while the activity is not finishing, and any
    // exception is printed and swallowed, so a failed show or hide leaves the screen as it was.
    public void workHandle(boolean isShow, View blurView, String title, String content) {
        try {
            if (isShow) {
                loadingIndicator = LoadingDialog.getInstance(blurView, title, content, getSupportFragmentManager());
            } else {
                if (loadingIndicator != null) {
                    if (loadingIndicator.isVisible() && !isFinishing()) {
                        loadingIndicator.dismiss();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background state is reported before the receivers are removed.
        ziptState(true);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationNewMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationBonusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeBalanceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceLowAlert);

        Tools.hideKeyboard(this);
    }

    @Override
    protected void onStop() {

        // Tapjoy is told before super.onStop, while the activity is still in its started state.
        Tapjoy.onActivityStop(this);

        super.onStop();
        // Only the online manager stops here; the offline one keeps running until onDestroy.
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (spiceOfflineManager.isStarted()) {
            spiceOfflineManager.shouldStop();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void finish() {
        super.finish();
        // Closing uses the opposite slide pair to startActivity.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 999 shows call feedback only when the result carries a "user" extra and the
        // feedback setting is on; the result code is not checked.
        if (requestCode == 999 && data != null && data.getExtras() != null &&
                data.getExtras().containsKey("user") &&
                ZiptApp.getSharedPreferences().getCustomBoolean("showCallFeedbackScreenSettingsKey")) {
            Users user = (Users) data.getExtras().get("user");
            long startTime = data.getExtras().getLong("start_time");
            long duration = data.getExtras().getLong("duration");
            int callType = data.getExtras().getInt("type_call");
            String selectedNumber = data.getExtras().getString("selected_number");
            // ONLINE only for a non-null user whose isZipt is true; a null user gets OFFLINE.
            CallLogDialog dialog = CallLogDialog.getInstance(
                    user != null && user.isZipt() ? CallLogDialog.ProfileMode.ONLINE : CallLogDialog.ProfileMode.OFFLINE,
                    user, selectedNumber, callType, startTime, duration, null);
            dialog.show(getSupportFragmentManager(), CallLogDialog.TAG);
        }
        if (requestCode == 1313 && resultCode == RESULT_OK) {
            // With RESULT_OK the data intent is used without a null check.
            Uri contactData = data.getData();
            Cursor c = getContentResolver().query(contactData, null, null, null, null);
            // Only the first row of the picked contact is saved and synced.
            if (c != null && c.moveToFirst()) {
                try {
                    Users newUser = UsersSpice.saveNewContactToDb(c, this);
                    List<Users> newUserList = new ArrayList<>();
                    newUserList.add(newUser);
                    UsersApi.ContactsSyncWeb contactsSyncWeb = new UsersApi.ContactsSyncWeb(newUserList);
                    // A null listener means the sync result is not observed here.
                    getSpiceManager().execute(contactsSyncWeb, null);
                } catch (DBWritingException e) {
                    e.printStackTrace();
                }
            }
            // The cursor is closed whether or not saving threw.
            if (c != null) {
                c.close();
            }
        }
    }

    // Reads the push extras, with 0 as default for created and type, and rewrites the text through
    // Tools.getPushMessageText. It builds a ChatActivity intent with CLEAR_TOP, starts a message
    // fetch for the room, and posts the notification.
    private void showPushNotification(final Context context, final Intent intent) {
        String messageText = intent.getStringExtra("message");
        long created = intent.getLongExtra("created", 0);
        int type = intent.getIntExtra("type", 0);
        String userId = intent.getStringExtra("userId");
        String roomId = intent.getStringExtra("roomId");

        messageText = Tools.getPushMessageText(context, messageText, type, userId);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent pushIntent = new Intent(context, ChatActivity.class);
        pushIntent.putExtra("from_push_message", true);
        pushIntent.putExtra("roomId", roomId);
        pushIntent.putExtra("userId", userId);
        pushIntent.putExtra("type", type);
        pushIntent.putExtra("message", messageText);
        pushIntent.putExtra("created", created);
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is roomId.hashCode(), so each room keeps its own PendingIntent; two
        // pushes for the same room share one, and FLAG_UPDATE_CURRENT gives the older notification
        // the newer extras. A null room falls back to 88, the same code showNotification uses.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                roomId != null ? roomId.hashCode() : 88,
                pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int rgbLed = 0x43A5DA;
        int ledOn = 2000;
        int ledOff = 5000;

        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131165189");

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder notifBuilder = new Notification.Builder(context);
            notifBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
            notifBuilder.setWhen(System.currentTimeMillis());
            // Message category here, where showNotification uses the promo category.
            notifBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            notifBuilder.setContentIntent(contentIntent);
            notifBuilder.setAutoCancel(true);
            notifBuilder.setContentText(messageText);
            notifBuilder.setPriority(Notification.PRIORITY_HIGH);
            notifBuilder.setStyle(new Notification.BigTextStyle()
                    .bigText(messageText));
            notifBuilder.setSmallIcon(R.drawable.img_intro_logo);
            notifBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher));
            notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notifBuilder.setLights(rgbLed, ledOn, ledOff);
            notifBuilder.setSound(soundUri);
            notification = notifBuilder.build();
        } else if (Build.VERSION.SDK_INT >= 16) {
            Notification.Builder notifBuilder = new Notification.Builder(context);
            notifBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
            notifBuilder.setWhen(System.currentTimeMillis());
            notifBuilder.setContentIntent(contentIntent);
            notifBuilder.setAutoCancel(true);
            notifBuilder.setContentText(messageText);
            notifBuilder.setStyle(new Notification.BigTextStyle()
                    .bigText(messageText));
            notifBuilder.setTicker(messageText);
            notifBuilder.setSmallIcon(R.drawable.img_intro_logo);
            notifBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher));
            notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notifBuilder.setLights(rgbLed, ledOn, ledOff);
            notifBuilder.setSound(soundUri);
            notification = notifBuilder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.img_intro_logo)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentIntent(contentIntent);
            notification = builder.getNotification();

            notification.defaults = Notification.DEFAULT_VIBRATE;
            notification.ledARGB = rgbLed;
            notification.ledOnMS = ledOn;
            notification.ledOffMS = ledOff;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.sound = soundUri;
        }
        // The fetch starts before the notification is posted.
        updateDBInBackground(roomId, context);
        // Tag roomId with id 999 keeps one notification per room, and a new push for the same room
        // replaces it.
        mNotificationManager.notify(roomId, 999, notification);
    }

    // Looks up the chat for the room in the local store; with no chat nothing happens, and
    // otherwise new messages after the last stored message id are requested.
    private void updateDBInBackground(String roomId, Context context) {
        Chat chat = ChatSpice.getChatByRoomId(roomId);
        if (chat != null) {
            Message lastMessage = chat.getLastMessage();
            // The activity's spice manager is used, started with the given context if not yet
            // running. It is used once a chat is found, even when there is no last message to
            // fetch from.
            CustomSpiceManager spiceManager = getSpiceManager();
            if (!spiceManager.isStarted()) {
                spiceManager.start(context);
            }
            if (lastMessage != null) {
                MessagesApi.GetNewMessages getNewMessages = new MessagesApi.GetNewMessages(lastMessage.getMessageId(), chat, false);
                spiceManager.execute(getNewMessages, null);
            }
        }
    }

    // Returns this activity; the snackbar receiver passes it to Tools.showLoading.
    public BaseActivity getActivity() {
        return this;
    }

    public void refreshBonus() {
    }

    public void refreshBalance(String balance) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 7788:
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("AudioPermissionBroadcast"));
                    } else {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("AudioPermissionBroadcastDenied"));
                    }
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("AudioPermissionBroadcastDenied"));
                }
                break;
            case 8877:
                boolean isGranted = false;
                if(grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        isGranted = true;
                    }
                } else if(grantResults.length == 2) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        isGranted = true;
                    }
                }
                if(isGranted) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CameraPermissionBroadcast"));
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("AudioPermissionBroadcastDenied"));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
