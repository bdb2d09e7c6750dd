/*
 * Turns incoming push payloads, given as JSON strings, into either an in-app local broadcast or a
 * system notification, chosen by whether this app's package is in the foreground and the screen is
 * interactive. The chat-message handler reads sender, room, content type and timestamp. When the
 * app is in the background it also posts a notification tagged with the room ID and starts a spice
 * manager to fetch either the messages after the stored last message or the conversation details,
 * stopping the manager once the request ends. The bonus handler adds to per-type and overall bonus
 * sums in shared preferences and adds the bonus to the stored user balance, rounded to two
 * decimals, before broadcasting or notifying. The default and missed-call handlers and the bonus
 * path post through showNotification, which builds a notification suited to the platform level and
 * posts it under the content-type ID or the room tag.
 */
package com.draronia.android.gcm;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.Chat;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Message;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.models.chat.GetNewMessagesModel;
import com.draronia.android.networking.api.chat.ConversationApi;
import com.draronia.android.networking.api.chat.MessagesApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.networking.spice.CustomSpiceManager;
import com.draronia.android.networking.spice.SpringService;
import com.draronia.android.utils.Tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;


public class PushHandle {

    /**
     * The JSON fields start at null or 0 and keep those values for any key the parse below does
     * not reach.
     */
    public static void handlePushNewMessageNotification(String message, Context c) {
        ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Receive Message").build());

        String text = null;
        long created = 0L;
        int contentType = 0;
        String userId = null;
        String conversationId = null;

        // Initialises the database library with the given context before the chat lookup further
        // down reads from it.
        FlowManager.init(c);

        // Starts as an empty object so that, when the string is not valid JSON, the has("message")
        // check below returns false instead of dereferencing null.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage = new JSONObject(message);
            // One try covers all four reads, so the first missing key stops the rest: a payload
            // without "type" also leaves userId and conversationId null, and the message is then
            // dropped.
            created =  jsonMessage.getLong("created");
            contentType = jsonMessage.getInt("type");
            userId = jsonMessage.getString("userID");
            conversationId = jsonMessage.getString("roomID");
        } catch (JSONException e) {}

        try {
            // Read in its own try, so the text survives even when one of the reads above failed.
            if (jsonMessage.has("message")) {
                text = jsonMessage.getString("message");
            }
        } catch (JSONException e) {}

        // Without a room ID nothing is broadcast or shown, so a payload missing roomID, or any key
        // read before it, is dropped without notice.
        if (!TextUtils.isEmpty(conversationId)) {
            // Only when the app's package is in the foreground and the screen is interactive does
            // the message go to in-app receivers; otherwise it becomes a system notification.
            if (isAppActive(c) && isScreenActive(c)) {
                Intent inBroadcast = new Intent();
                // Receivers must register for this exact action with LocalBroadcastManager; this
                // path carries the raw message text, not display text.
                inBroadcast.setAction("action_push_new_message_intent");
                inBroadcast.putExtra("roomId", conversationId);
                inBroadcast.putExtra("userId", userId);
                inBroadcast.putExtra("type", contentType);
                inBroadcast.putExtra("message", text);
                inBroadcast.putExtra("created", created);
                LocalBroadcastManager.getInstance(c).sendBroadcast(inBroadcast);
            }
            else {
                // Replaces the raw text with display text built from the content type and sender,
                // and that display text is what both the intent extras and the notification body
                // carry.
                text = Tools.getPushMessageText(c, text, contentType, userId);

                Intent pushIntent = new Intent(c, HomeActivity.class);
                pushIntent.putExtra("from_push_message", true);
                pushIntent.putExtra("roomId", conversationId);
                pushIntent.putExtra("userId", userId);
                pushIntent.putExtra("type", contentType);
                pushIntent.putExtra("message", text);
                pushIntent.putExtra("created", created);

                // Passing the room ID makes showNotification post with the room as tag and the
                // constant ID 999, so a later message in the same room replaces its notification
                // while other rooms keep their own.
                showNotification(c, pushIntent, text, 999, conversationId);

                /**
                 * Get new message from push notify
                 */
                if (!TextUtils.isEmpty(text)) {
                    // A fresh manager is started for each push, and every branch below stops it,
                    // either directly or from the request listener.
                    final CustomSpiceManager spiceManager = new CustomSpiceManager(SpringService.class);
                    spiceManager.start(c);


                    // Chooses the request from the local database: a stored chat with a last
                    // message asks only for newer messages, and an unknown room fetches the
                    // conversation details instead.
                    Chat chatFromDb = ChatSpice.getChatByRoomId(conversationId);
                    if (chatFromDb != null) {
                        Message lastMessage = chatFromDb.getLastMessage();
                        if (lastMessage != null) {
                            MessagesApi.GetNewMessages mes = new MessagesApi.GetNewMessages(lastMessage.getMessageId(), chatFromDb, false);
                            spiceManager.execute(mes, new CustomSpiceListener<GetNewMessagesModel>(null, false) {
                                @Override
                                public void onRequestFailure(SpiceException spiceException) {
                                    super.onRequestFailure(spiceException);
                                    // Stops the manager only while it still reports started,
                                    // whether the request succeeded or failed.
                                    if (spiceManager.isStarted()) {
                                        spiceManager.shouldStop();
                                    }
                                }

                                @Override
                                public void onRequestSuccess(GetNewMessagesModel getNewMessagesModel) {
                                    super.onRequestSuccess(getNewMessagesModel);
                                    if (spiceManager.isStarted()) {
                                        spiceManager.shouldStop();
                                    }
                                }
                            });
                        } else {
                            // There is no last message to page from, so no request is made and the
                            // manager is stopped right away.
                            spiceManager.shouldStop();
                        }
                    } else {
                        ConversationApi.GetConversationDetail chat = new ConversationApi.GetConversationDetail(conversationId);
                        // Same stop-on-completion handling as the new-messages request, applied to
                        // the conversation-detail fetch.
                        spiceManager.execute(chat, new CustomSpiceListener<Chat>(null, false) {
                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                super.onRequestFailure(spiceException);
                                if (spiceManager.isStarted()) {
                                    spiceManager.shouldStop();
                                }
                            }

                            @Override
                            public void onRequestSuccess(Chat chat) {
                                super.onRequestSuccess(chat);
                                if (spiceManager.isStarted()) {
                                    spiceManager.shouldStop();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public static void handlePushBonusNotification(String message, Context c) {

        String bonusValue = "";
        int bonusType = 0;

        // A parse failure leaves bonusType 0, which falls to the default case. The empty
        // bonusValue then fails to parse, so the totals and balance are rewritten with nothing
        // added, and a broadcast or notification still follows.
        try {
            JSONObject jsonMessage = new JSONObject(message);
            bonusValue = jsonMessage.getString("bonusValue");
            bonusType = jsonMessage.getInt("bonusType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        float valueFloat = 0.0f;
        try {
            // Any unparseable value, including the empty default, leaves valueFloat at 0 instead
            // of ending the handler.
            valueFloat = Float.valueOf(bonusValue);
        } catch (Exception e) {

        }

        // Tells receivers whether this bonus counts as complete: types 1, 2 and 7 complete on
        // arrival, and the cumulative types 3 to 6 complete once their running sum reaches a
        // threshold.
        boolean bonusCompletedValue = false;

        // Fixed symbols so the formatted value can always be parsed back with Float.parseFloat
        DecimalFormat twoDecimalsNoZero = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        // Shared by the cumulative cases; holds the stored running sum plus this bonus, before
        // rounding.
        float savedSumBonus;
        switch (bonusType) {
            // Types 1, 2 and 7 store only the latest amount, overwriting any earlier value, and
            // set a matching flag.
            case 1:
                bonusCompletedValue = true;
                ZiptApp.getSharedPreferences()
                        .setCustomFloat("Login Loyalty sum", valueFloat);
                ZiptApp.getSharedPreferences()
                        .setCustomBoolean("Login Loyalty", true);
                break;
            case 2:
                bonusCompletedValue = true;
                ZiptApp.getSharedPreferences()
                        .setCustomFloat("First bundle sum", valueFloat);
                ZiptApp.getSharedPreferences()
                        .setCustomBoolean("First bundle", true);
                break;
            case 3:
                savedSumBonus = ZiptApp.getSharedPreferences()
                        .getCustomFloat("Custom register sum");
                savedSumBonus += valueFloat;
                // The "0.0" pattern keeps one fractional digit, so 0.45 + 0.81 = 1.26 is saved as
                // 1.3, while the completion test below still uses the unrounded 1.26.
                ZiptApp.getSharedPreferences()
                        .setCustomFloat("Custom register sum",
                                Float.parseFloat(twoDecimalsNoZero.format(savedSumBonus)));
                // Type 3 completes once its running sum reaches 1.
                if (savedSumBonus >= 1)
                    bonusCompletedValue = true;
                break;
            // Types 4, 5 and 6 share one running total, which completes at 10: a stored 4 plus a
            // bonus of 6.5 gives 10.5 and sets the flag.
            case 4:
            case 5:
            case 6:
                savedSumBonus = ZiptApp.getSharedPreferences()
                        .getCustomFloat("Top up bonus sum");
                savedSumBonus += valueFloat;
                ZiptApp.getSharedPreferences()
                        .setCustomFloat("Top up bonus sum",
                                Float.parseFloat(twoDecimalsNoZero.format(savedSumBonus)));
                if (savedSumBonus >= 10)
                    bonusCompletedValue = true;
                break;
            case 7:
                bonusCompletedValue = true;
                ZiptApp.getSharedPreferences()
                        .setCustomFloat("First top up sum", valueFloat);
                ZiptApp.getSharedPreferences()
                        .setCustomBoolean("First top up", true);

                break;
            default:
                break;
        }

        // Every bonus type, including unknown ones, is added to the overall total, which is stored
        // with the same one-decimal rounding.
        float saveGlobalSumBonus = ZiptApp.getSharedPreferences()
                .getCustomFloat("Total invite and earn");
        saveGlobalSumBonus += valueFloat;
        // If parsing the formatted total throws, the exception is logged and the stored total
        // keeps its previous value.
        try {
            ZiptApp.getSharedPreferences()
                    .setCustomFloat("Total invite and earn",
                            Float.parseFloat(twoDecimalsNoZero.format(saveGlobalSumBonus)));
        }catch (NumberFormatException e){
            e.printStackTrace();
        }

        // The balance is held as a string. It is parsed, the bonus is added as a float, and the
        // float's decimal text is rounded half-up to two places: a balance of "10" with a bonus of
        // 2.5 gives "12.5" and is saved as "12.50".
        float newBalance = Float.valueOf(GlobalMe.getMe().getBalance()) + valueFloat;
        BigDecimal bd = new BigDecimal(Float.toString(newBalance));
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        GlobalMe.getMe().setBalance(bd.toString());
        GlobalMe.getMe().save();

        // Uses the same foreground-and-screen test as for chat messages: in-app receivers get the
        // raw bonusValue string, and otherwise the user sees a fixed localized text.
        if (isAppActive(c) && isScreenActive(c)) {
            Intent inBroadcast = new Intent();
            inBroadcast.setAction("action_push_bonus_intent");
            inBroadcast.putExtra("bonus_type", bonusType);
            inBroadcast.putExtra("bonus_value", bonusValue);
            inBroadcast.putExtra("bonus_completed", bonusCompletedValue);
            LocalBroadcastManager.getInstance(c).sendBroadcast(inBroadcast);
        } else {
            String text = c.getString(R.string.bonus_push_text);
            Intent pushIntent = new Intent(c, HomeActivity.class);
            pushIntent.putExtra("from_push_bonus", true);
            pushIntent.putExtra("bonus_type", bonusType);
            pushIntent.putExtra("bonus_value", bonusValue);
            pushIntent.putExtra("bonus_completed", bonusCompletedValue);
            // The bonus type becomes the notification ID, so a new bonus of the same type replaces
            // the previous notification.
            showNotification(c, pushIntent, text, bonusType);
        }
    }

    /**
     * A missing "text" key or invalid JSON leaves an empty body; ID 100 is also used for missed
     * calls, so either notification replaces the other.
     */
    public static void handleDefaultPushNotification(String message, Context c) {

        String text = "";
        try {
            JSONObject jsonMessage = new JSONObject(message);
            if (jsonMessage.has("text")) {
                text = jsonMessage.getString("text");
            }
        } catch (JSONException e) {}

        Intent pushIntent = new Intent(c, HomeActivity.class);
        showNotification(c, pushIntent, text, 100);
    }

    public static void handleMissedCallNotification(Context c, String userName){

        // The extra is checked by showNotification to pick the call category on newer platforms.
        Intent pushIntent = new Intent(c, HomeActivity.class);
        pushIntent.putExtra("from_push_missed_call", true);

        String text = String.format("%s %s", c.getString(R.string.missed_call_from), userName);

        showNotification(c, pushIntent, text, 100);
    }

    /**
     * Untagged variant: with no room ID the notification is posted with contentType as its ID.
     */
    public static void showNotification(Context c, Intent pushIntent, String text, int contentType) {
        showNotification(c, pushIntent, text, contentType, null);
    }

    public static void showNotification(Context c, Intent pushIntent, String text, int contentType, String conversationId) {

        // setFlags replaces any flags already on the intent before CLEAR_TASK is added to
        // CLEAR_TOP.
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Different request codes keep PendingIntents for otherwise equal intents apart; a random
        // code from 0 to 9999 makes a clash unlikely but not impossible, and FLAG_ONE_SHOT lets
        // each one fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(c, randInt(0, 9999),
                pushIntent, PendingIntent.FLAG_ONE_SHOT);

        // LED colour as an RGB value with no alpha bits set, blinking 2000 ms on and 5000 ms off.
        int color = 0x43A5DA;
        int onMs = 2000;
        int offMs = 5000;

        // Builds a resource URI from this package name and the numeric ID of the bundled raw
        // sound.
        Uri uri = Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.push_message_snd);
        Notification notification;
        // Three builds by platform level: Lollipop and later add a category and high priority,
        // Jelly Bean and later add big text, and older platforms set vibration, LED, sound and
        // auto-cancel directly on the built object's fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder notifBuilder = new Notification.Builder(c);
            notifBuilder.setContentTitle(c.getResources().getString(R.string.app_name));
            notifBuilder.setWhen(System.currentTimeMillis());
            // Missed calls get the call category, notifications tagged with a room get the message
            // category, and all others get the promo category.
            notifBuilder.setCategory(pushIntent.getBooleanExtra("from_push_missed_call", false)
                    ? Notification.CATEGORY_CALL
                    : !TextUtils.isEmpty(conversationId) ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_PROMO);
            notifBuilder.setContentIntent(contentIntent);
            notifBuilder.setAutoCancel(true);
            notifBuilder.setContentText(text);
            notifBuilder.setPriority(Notification.PRIORITY_HIGH);
            notifBuilder.setStyle(new Notification.BigTextStyle().bigText(text));
            notifBuilder.setSmallIcon(R.drawable.img_intro_logo);
            notifBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.mipmap.ic_launcher));
            notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notifBuilder.setLights(color, onMs, offMs);
            notifBuilder.setSound(uri);

            notification = notifBuilder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder notifBuilder = new Notification.Builder(c);
            notifBuilder.setContentTitle(c.getResources().getString(R.string.app_name));
            notifBuilder.setWhen(System.currentTimeMillis());

            notifBuilder.setContentIntent(contentIntent);
            notifBuilder.setAutoCancel(true);

            notifBuilder.setContentText(text);
            notifBuilder.setStyle(new Notification.BigTextStyle().bigText(text));
            // Only this middle branch sets a ticker text.
            notifBuilder.setTicker(text);
            notifBuilder.setSmallIcon(R.drawable.img_intro_logo);
            notifBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.mipmap.ic_launcher));
            notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notifBuilder.setLights(color, onMs, offMs);
            notifBuilder.setSound(uri);

            notification = notifBuilder.build();
        } else {
            // Below Jelly Bean the builder sets only icon, title and tap intent, so the text
            // argument is never shown on this path.
            Notification.Builder builder = new Notification.Builder(c);
            builder.setSmallIcon(R.drawable.img_intro_logo)
                    .setContentTitle(c.getResources().getString(R.string.app_name))
                    .setContentIntent(contentIntent);

            notification = builder.getNotification();
            notification.defaults = Notification.DEFAULT_VIBRATE;
            notification.ledARGB = color;
            notification.ledOnMS = onMs;
            notification.ledOffMS = offMs;
            // Plain assignment replaces any flags the builder had set, leaving only auto-cancel.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notification.sound = uri;
        }

        NotificationManager mNotificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Untagged notifications use contentType as the ID, while tagged ones use the room as tag
        // with the constant ID 999, so each room holds one notification slot.
        if (TextUtils.isEmpty(conversationId)) {
            mNotificationManager.notify(contentType, notification);
        }
        else {
            mNotificationManager.notify(conversationId, 999, notification);
        }
    }


    /**
     * When Tools.isBuildOver reports a build past KitKat, running-process importance is checked;
     * otherwise the top activity of the most recent task is compared with this package name.
     */
    private static boolean isAppActive(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        boolean active;

        if (Tools.isBuildOver(Build.VERSION_CODES.KITKAT)) {
            active = isAppInForeground(am, c);
        }
        else {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            ComponentName componentInfo = tasks.get(0).topActivity;
            active = componentInfo.getPackageName().equalsIgnoreCase(c.getPackageName());
        }

        return active;
    }

    /**
     * Gathers the package lists of every process at foreground importance into a set and reports
     * whether this app's package is among them.
     */
    public static boolean isAppInForeground(ActivityManager am, Context c) {
        boolean isActive = false;
        Set<String> activePackages = new HashSet<String>();
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        }

        String activePackageNames[] = activePackages.toArray(new String[activePackages.size()]);
        for (String pkg : activePackageNames) {
            if (pkg.equals(c.getPackageName())) {
                isActive = true;
                break;
            }
        }

        return isActive;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isScreenActive(Context c) {
        PowerManager pm;
        boolean isActive;
        pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (Tools.isBuildOver(Build.VERSION_CODES.KITKAT))
            isActive = pm.isInteractive();
        else
            isActive = pm.isScreenOn();

        return isActive;
    }


    /**
     * Returns a value from min to max inclusive: randInt(0, 9999) calls nextInt(10000). max must
     * be at least min, otherwise the bound is not positive and nextInt throws
     * IllegalArgumentException.
     */
    public static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }
}
