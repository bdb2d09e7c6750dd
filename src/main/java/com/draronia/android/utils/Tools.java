/*
 * Static helpers for the rest of the app; the class keeps no instance state, and its settings come
 * from the "draronia.backend" system property and ZiptApp's shared preferences. Every backend
 * address passes through onLocalBackend, which, when that property is set, rewrites the address to
 * the local host, with port offsets 0 (HTTP), 1 (socket.io) and 2 (call switch). The phone helpers
 * parse numbers with libphonenumber in a region taken from the signed-in user's country code
 * (GlobalMe), else from a stored ISO code, else "ZZ". The date helpers compare calendar days in
 * the device time zone, and the file helpers turn picked documents into paths through content
 * provider queries.
 */
package com.draronia.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;
import com.draronia.android.gcm.RegistrationIntentService;
import com.draronia.android.models.crm.MeApiResponse;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Shared helpers: backend addresses, authorization headers, phone numbers, dates, screen and
 * keyboard, media files and analytics.
 */
public class Tools {

    /** "HOST:PORT" of the local replacement backend; unset, the code's own hosts are used. */
    public static final String BACKEND_PROPERTY = "draronia.backend";

    private static final String PROD_BASE_URL = "https://crm.example/";
    private static final String DEV_BASE_URL = "https://dev.crm.example/";
    private static final String SWITCH_HOST = "switch.example";
    private static final String FILE_DOWNLOAD_URL = "https://chat.example/spika/v1/file/download/";
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    /**
     * The pool that getRandomColor picks from, with each entry equally likely.
     */
    private static final String[] CONTACT_COLORS = {"#43A5DA", "#E91E63", "#4CAF50", "#FF9800", "#9C27B0", "#009688", "#F44336", "#3F51B5"};
    /**
     * One SecureRandom is shared by generateRandomString and getRandomColor.
     */
    private static final Random RANDOM = new SecureRandom();

    // ---- backend

    /**
     * With the backend setting, scheme://anyhost[:port]/path?q becomes http://HOST:PORT/path?q;
     * without it the URL is returned as given.
     */
    public static String backend(String url) {
        return onLocalBackend(url, 0);
    }

    /** Like {@link #backend(String)}, for the socket.io server on PORT+1. */
    public static String backendSocket(String url) {
        // With the same "local:8080" setting, the socket server address gets port 8081.
        return onLocalBackend(url, 1);
    }

    public static String getSwitchUrl() {
        String backend = System.getProperty(BACKEND_PROPERTY);
        // The host is everything before the last ':', so "local:8080" gives "local".
        return TextUtils.isEmpty(backend) ? SWITCH_HOST : backend.substring(0, backend.lastIndexOf(':'));
    }

    /** The call switch's ports: the code's own, or PORT+2 of the local backend. */
    public static int[] switchPorts(int[] codePorts) {
        String backend = System.getProperty(BACKEND_PROPERTY);
        // A single port replaces the whole list of code ports, so "local:8080" gives {8082}.
        return TextUtils.isEmpty(backend) ? codePorts : new int[]{backendPort(backend) + 2};
    }

    private static String onLocalBackend(String url, int portOffset) {
        String backend = System.getProperty(BACKEND_PROPERTY);
        // A null URL, or no backend setting, passes through unchanged.
        if (TextUtils.isEmpty(backend) || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        // With no scheme, the host starts at index 0.
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        // The search for '/' starts after the host, so the "//" of the scheme is never taken for
        // the path. A URL with nothing after the host maps to "/".
        int pathStart = url.indexOf('/', hostStart);
        String path = pathStart < 0 ? "/" : url.substring(pathStart);
        // The property must contain a ':'. Without one, lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        String host = backend.substring(0, backend.lastIndexOf(':'));
        // The scheme is always http, whatever the given URL used.
        return "http://" + host + ":" + (backendPort(backend) + portOffset) + path;
    }

    private static int backendPort(String backend) {
        // A port that is not a number throws NumberFormatException on every backend call.
        return Integer.parseInt(backend.substring(backend.lastIndexOf(':') + 1));
    }

    /** The CRM server, production unless the dev switch ("Prod version" false) is on. */
    public static String getBaseUrl() {
        // The server is chosen first and then rewritten, so a local backend replaces both
        // production and dev.
        return backend(isProd() ? PROD_BASE_URL : DEV_BASE_URL);
    }

    private static boolean isProd() {
        ZiptSharedPreferences preferences = ZiptApp.getSharedPreferences();
        // A missing key counts as production, so a fresh install talks to the production server.
        return !preferences.isExist("Prod version") || preferences.getCustomBoolean("Prod version");
    }

    public static void goToDev(Activity activity) {
        switchServer(activity, false);
    }

    public static void goToProd(Activity activity) {
        switchServer(activity, true);
    }

    /**
     * The CRM token of one server is no good on the other, so it is dropped (the next request
     * logs in again) and the calling screen (home) starts afresh.
     */
    private static void switchServer(Activity activity, boolean prod) {
        // The flag is written before the restart, so the new screen's getBaseUrl already reads the
        // new server.
        ZiptApp.getSharedPreferences().setCustomBoolean("Prod version", prod);
        ZiptApp.getSharedPreferences().setCustomString("crm_access_token", "");
        Intent intent = new Intent(activity, activity.getClass());
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so no screen keeps data from the
        // old server. The new intent restarts the same activity class.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static String getFileUrlFromId(String fileId) {
        // The id is appended as given, without URL encoding.
        return backend(FILE_DOWNLOAD_URL + fileId);
    }

    public static String getAuthorizationBasicHeader(String id, String secret) {
        // The credentials are UTF-8 bytes, encoded with NO_WRAP so the header stays on one line:
        // id "a" and secret "b" give "Basic YTpi".
        byte[] credentials = (id + ":" + secret).getBytes(StandardCharsets.UTF_8);
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }

    public static String getAuthorizationBearerHeader(String accessToken) {
        return "Bearer " + accessToken;
    }

    public static boolean checkPlayServices(Activity activity) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        // For a recoverable error, a dialog shows with the resolution request code so the
        // activity's result can be matched. Other errors just return false.
        if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
            GooglePlayServicesUtil.getErrorDialog(result, activity, RegistrationIntentService.PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
        return false;
    }

    // ---- phone numbers

    public static String replaceAllNonDigit(String text) {
        // Every non-digit is removed: "+385 (91) 1" gives "385911". A null text throws
        // NullPointerException.
        return text.replaceAll("\\D", "");
    }

    /** An international prefix typed as "00" (or "+00") becomes "+". */
    public static String checkPlusZeroPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        // The text is trimmed first, so "  0038591" gives "+38591". The "+00" test must come
        // before the "00" test.
        String trimmed = number.trim();
        if (trimmed.startsWith("+00")) {
            return "+" + trimmed.substring(3);
        }
        if (trimmed.startsWith("00")) {
            return "+" + trimmed.substring(2);
        }
        return trimmed;
    }

    /** A phone-book number in E.164 form, read in the user's own region; unparseable ones as given. */
    public static String dbFormatPhoneNumber(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // Numbers without "+" are read as national numbers of getMyRegion(). Under "ZZ", only
            // numbers that start with "+" parse; the others come back unchanged.
            Phonenumber.PhoneNumber parsed = util.parse(number, getMyRegion());
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }

    /**
     * Local numbers that could not be put in international form: "00" becomes "+", and a national
     * trunk "0" is replaced by the user's country code.
     */
    public static String customNumberHandling(String number) {
        // Numbers that are null or already international are returned untouched.
        if (number == null || number.startsWith("+")) {
            return number;
        }
        if (number.startsWith("00")) {
            return "+" + number.substring(2);
        }
        Me me = GlobalMe.getMe();
        // Only a leading single "0" is replaced, and only when the user has a country code. If the
        // digits-only code is "385", "0911234" gives "+385911234". Otherwise the number stays as
        // it was.
        if (number.startsWith("0") && me != null && !TextUtils.isEmpty(me.getMyCountryPhoneCode())) {
            return "+" + me.getMyCountryPhoneCodeDigitsOnly() + number.substring(1);
        }
        return number;
    }

    /** The country calling code digits of a number ("385"), else the user's own. */
    public static String getPhoneCountryCode(String number) {
        try {
            // The int country code is turned into text. If parsing fails, the code falls back to
            // the user's code, or "" when there is no user or code.
            return String.valueOf(PhoneNumberUtil.getInstance().parse(number, getMyRegion()).getCountryCode());
        } catch (NumberParseException e) {
            Me me = GlobalMe.getMe();
            return me != null && !TextUtils.isEmpty(me.getMyCountryPhoneCode()) ? me.getMyCountryPhoneCodeDigitsOnly() : "";
        }
    }

    public static boolean isNumberValid(String number, String regionIso) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // The region is upper-cased with Locale.US, so "hr" works on any device locale. A null
            // region lets only "+" numbers parse.
            return util.isValidNumber(util.parse(number, regionIso == null ? null : regionIso.toUpperCase(Locale.US)));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** The first mobile number of a contact, or null when it has none. */
    public static String getFirstMobile(Users user, Context context) {
        // A null contact or number list gives null.
        if (user == null || user.getNumbers() == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String likelyMobile = null;
        for (Numbers number : user.getNumbers()) {
            // A number stored with the mobile type wins at once, even over a likely mobile found
            // earlier in the list.
            if (number.getNumberType() == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                return number.getNumber();
            }
            // Only the first number that libphonenumber thinks is mobile is kept.
            // FIXED_LINE_OR_MOBILE counts too, and numbers that fail to parse are skipped.
            if (likelyMobile == null) {
                try {
                    PhoneNumberUtil.PhoneNumberType type = util.getNumberType(util.parse(number.getNumber(), getMyRegion()));
                    if (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                        likelyMobile = number.getNumber();
                    }
                } catch (NumberParseException ignored) {
                }
            }
        }
        return likelyMobile;
    }

    private static String getMyRegion() {
        // The region comes from the user's country calling code, then from the stored
        // "MyCountryIsoCode", and last from libphonenumber's unknown region "ZZ".
        Me me = GlobalMe.getMe();
        if (me != null && !TextUtils.isEmpty(me.getMyCountryPhoneCode())) {
            String digits = me.getMyCountryPhoneCodeDigitsOnly();
            // An empty digit string would make parseInt throw, so it falls through to the stored
            // ISO code.
            if (!digits.isEmpty()) {
                // An unknown calling code also gives "ZZ". A code shared by several countries
                // gives that code's main region.
                return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(digits));
            }
        }
        String iso = ZiptApp.getSharedPreferences().getCustomString("MyCountryIsoCode");
        return TextUtils.isEmpty(iso) ? "ZZ" : iso.toUpperCase(Locale.US);
    }

    // ---- text, dates, colours

    public static boolean isNotNullNotEmptyNotWhiteSpaceOnly(String text) {
        // A string of only whitespace counts as empty.
        return text != null && !text.trim().isEmpty();
    }

    public static String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder(length);
        // Each character comes from the 62 letters and digits, all equally likely. A length of 0
        // gives "".
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }

    public static String getRandomColor() {
        return CONTACT_COLORS[RANDOM.nextInt(CONTACT_COLORS.length)];
    }

    /** True while the holder still shows this item of the list, so a late callback may draw it. */
    public static boolean isBoundTo(RecyclerView.ViewHolder holder, List<?> list, Object item) {
        int pos = holder.getAdapterPosition();
        // The position is NO_POSITION while the holder is detached or waiting for a layout. The
        // size check guards against a list that has shrunk. The == test compares identity, so an
        // equal but replaced item counts as not bound.
        return pos != RecyclerView.NO_POSITION && pos < list.size() && list.get(pos) == item;
    }

    /**
     * Registers a receiver that other apps cannot reach. RECEIVER_NOT_EXPORTED exists from API 33
     * onward; older versions use the plain overload.
     */
    public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Up to two capital letters: "ana maria lopez" gives "AM", "ana" gives "A". */
    public static String getInitials(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        // Words are split on runs of whitespace after trimming. Only the first character of each
        // word counts, so "ana-maria" gives "A". A blank name gives "".
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString();
    }

    /**
     * Formats a time; a pattern of minutes and seconds only is a duration and is read in UTC, so
     * generateDate("mm:ss", 61000) gives "01:01" in every time zone.
     */
    public static String generateDate(String pattern, long millis) {
        // The default locale sets month names and digits.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Any year, month, day, weekday, am/pm or hour letter makes the pattern a clock time in
        // the device zone. This also holds for letters inside quoted text.
        if (!pattern.matches(".*[yMdDEaHhkK].*")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(new Date(millis));
    }

    /** A call time in seconds: "14:05" today, "Yesterday at 14:05", else "Mar 05, 2020". */
    public static String getCallTimeString(int timeSeconds, Context context) {
        // The seconds are multiplied by 1000L, so the result is a long. An int product would
        // overflow after about 24 days of seconds.
        return getDayString(timeSeconds * 1000L, context, "MMM dd, yyyy");
    }

    /** A chat time in milliseconds, like the call time with the hour on older days too. */
    public static String getChatTimeString(long timeMillis, Context context) {
        return getDayString(timeMillis, context, "MMM dd, yyyy HH:mm");
    }

    private static String getDayString(long millis, Context context, String olderPattern) {
        // time is the given moment and day starts as now, both in the device time zone.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        Calendar day = Calendar.getInstance();
        String hour = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time.getTime());
        if (sameDay(time, day)) {
            return hour;
        }
        // Stepping DAY_OF_YEAR back also rolls the year, so on Jan 1 the check compares with Dec
        // 31 of the year before. sameDay compares the year as well.
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(time, day)) {
            return String.format("%s %s", context.getString(R.string.keyYesterdayat), hour);
        }
        // Days before yesterday use the caller's pattern, and so do days in the future.
        return new SimpleDateFormat(olderPattern, Locale.getDefault()).format(time.getTime());
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The text of a chat message notification: "Sender: text" or "Sender: <kind of message>". */
    public static String getPushMessageText(Context context, String text, int type, String userId) {
        String body;
        // Types 2 to 7 and 9 each show their own string resource instead of the text. Any other
        // type shows the text, and a null text shows as "".
        switch (type) {
            case 2:
                body = context.getString(R.string.push_photo);
                break;
            case 3:
                body = context.getString(R.string.push_video);
                break;
            case 4:
                body = context.getString(R.string.push_sticker);
                break;
            case 5:
                body = context.getString(R.string.push_voice);
                break;
            case 6:
                body = context.getString(R.string.push_file);
                break;
            case 7:
                body = context.getString(R.string.push_location);
                break;
            case 9:
                body = context.getString(R.string.push_gif);
                break;
            default:
                body = text == null ? "" : text;
        }
        // Without a user id, there is no sender prefix.
        if (TextUtils.isEmpty(userId)) {
            return body;
        }
        // The sender's name comes from the user that UserHelper finds for the id.
        return String.format("%s: %s", UserHelper.findUser(userId).getName(), body);
    }

    // ---- money

    /** Stores the balance of a payment answer on Me and tells the screens. */
    public static void saveNewBalance(MeApiResponse response, Context context) {
        // There is no null check: when GlobalMe has no user, this throws NullPointerException.
        Me me = GlobalMe.getMe();
        me.setBalance(response.data.balance);
        me.save();
        // The balance is stored before the broadcast goes out, and it also travels in the
        // "balance" extra.
        Intent intent = new Intent("action_change_balance_intent");
        intent.putExtra("balance", response.data.balance);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ---- screen, views, keyboard

    public static boolean isBuildOver(int sdk) {
        // The test is strictly greater: isBuildOver(28) is false on API 28 itself.
        return Build.VERSION.SDK_INT > sdk;
    }

    /** The height apps can use (without system bars). */
    public static int getScreenHeight(FragmentActivity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /** The full height of the display. */
    public static int getActualScreenHeight(FragmentActivity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWidth(FragmentActivity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The width is measured over the same area as getScreenHeight, without system bars.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /** Room for the status bar when the window draws under it. */
    public static void setStatusBarPadding(View view, Activity activity) {
        if (view == null) {
            return;
        }
        // A window draws under the status bar when it has the translucent flag or uses a
        // fullscreen layout.
        boolean underStatusBar = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        // The system dimension is looked up by name. It is 0 when absent, and then the view keeps
        // its padding.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (underStatusBar && resourceId > 0) {
            // The top padding is replaced, not added to, so repeated calls do not stack. The other
            // three sides are kept.
            view.setPadding(view.getPaddingLeft(), activity.getResources().getDimensionPixelSize(resourceId),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setBackgroundDrawable(View view, int drawableRes) {
        view.setBackgroundResource(drawableRes);
    }

    /** Colours a switch by its state: the app colour when on, grey when off. */
    public static void customizeSwitch(SwitchCompat switchCompat, Resources resources) {
        // The colour follows the state at the time of the call, so it must be called again after
        // each toggle. MULTIPLY tints the thumb and the track, and a missing drawable is skipped.
        int color = ResourcesCompat.getColor(resources, switchCompat.isChecked() ? R.color.zipt : R.color.light_gray, null);
        if (switchCompat.getThumbDrawable() != null) {
            switchCompat.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        if (switchCompat.getTrackDrawable() != null) {
            switchCompat.getTrackDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /** Shows a spinning loading image. */
    public static void showLoading(ImageView imageView, FragmentActivity activity) {
        imageView.setVisibility(View.VISIBLE);
        // A new animation is loaded on each call. dismissLoading stops it.
        imageView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_infinite));
    }

    public static void dismissLoading(ImageView imageView) {
        // The endless rotation is cleared before the view is hidden.
        imageView.clearAnimation();
        imageView.setVisibility(View.GONE);
    }

    /** Hides the keyboard of the focused view of an activity. */
    public static void hideKeyboard(Context context) {
        // A context that is not an Activity has no window to take a token from, so nothing
        // happens.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            // Without a focused view, the decor view still gives the window token, so the keyboard
            // is hidden anyway.
            focused = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, focused);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(EditText editText, Context context) {
        // The view must have focus before showSoftInput will show the keyboard for it.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ---- images and files

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // The result is the largest power of two that keeps both sides at or above the request.
        // For 4000x3000 and a request of 1000x750, the halves are 2000x1500: 2 is taken, then 4
        // (1000>=1000, 750>=750), then 8 fails (500<1000), so the result is 4. outWidth and
        // outHeight must already be filled in.
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static void saveBitmapToFile(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The file is always JPEG at quality 90, whatever its extension. Errors are only
            // printed, so the caller cannot tell that saving failed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Makes a new file known to the gallery. */
    public static void scanMedia(String path, Context context) {
        // The application context lets the scan outlive the calling screen. There is no MIME type
        // and no callback.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /** The MIME type by file extension, "application/octet-stream" when unknown. */
    public static String getMimeType(String path) {
        // Uri.encode, keeping '/', makes spaces and other characters acceptable to
        // getFileExtensionFromUrl, which rejects anything that is not a URL character. The
        // extension is lower-cased so "JPG" maps too.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(path, "/"));
        String type = TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (type == null) {
            // If the extension table has no match, URLConnection's own name table is tried next.
            type = URLConnection.guessContentTypeFromName(path);
        }
        return type == null ? "application/octet-stream" : type;
    }

    /** The file path behind a picked document, or null when it has none. */
    public static String getDocumentPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // Document ids take the form "kind:id". An id without ':' gives a single element.
            String[] split = documentId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume has a known path; other volumes give null.
                    return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                            ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
                case "com.android.providers.downloads.documents":
                    // A "raw:" id already holds the file path.
                    if (documentId.startsWith("raw:")) {
                        return documentId.substring(4);
                    }
                    try {
                        // A numeric id is looked up in the public downloads; a non-numeric id
                        // gives null.
                        return getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    // The kind picks the image or video table, falling back to the audio table.
                    Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    // The id is passed as a selection argument, not joined into the query text.
                    return split.length > 1 ? getDataColumn(context, contentUri, "_id=?", new String[]{split[1]}) : null;
                default:
                    return null;
            }
        }
        // Other content URIs are queried directly; any other scheme gives null.
        return "content".equalsIgnoreCase(uri.getScheme()) ? getDataColumn(context, uri, null, null) : null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        // The cursor is closed by try-with-resources. A RuntimeException from the provider, such
        // as a missing column, gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** A country's flag from the assets (flags/<iso>.png), found by the country's English name. */
    public static Bitmap getFlagFromAssets(Context context, String countryName) {
        if (countryName == null) {
            return null;
        }
        // Each entry is "Name,ISO". The name is matched after trimming and without regard to case,
        // and the first match wins.
        for (String entry : context.getResources().getStringArray(R.array.countries_phone_iso)) {
            String[] details = entry.split(",");
            if (details.length > 1 && details[0].trim().equalsIgnoreCase(countryName.trim())) {
                return getFlagFromAssetsByISO(context, details[1].trim());
            }
        }
        return null;
    }

    public static Bitmap getFlagFromAssetsByISO(Context context, String iso) {
        if (TextUtils.isEmpty(iso)) {
            return null;
        }
        // The ISO code is lower-cased for the asset name. A missing asset gives null, and so does
        // a stream that cannot be decoded.
        try (InputStream in = context.getAssets().open("flags/" + iso.toLowerCase(Locale.US) + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- analytics

    /** Names the signed-in user (by phone number) to the event analytics. */
    public static void initMixPanel(Context context, boolean isNewAccount) {
        String phoneNumber = ZiptApp.getSharedPreferences().getCustomString("my_phone_number");
        // Without a stored phone number, nothing is sent.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        // The events and the people profile are identified by the same number, so both belong to
        // one user.
        mixpanel.identify(phoneNumber);
        mixpanel.getPeople().identify(phoneNumber);
        mixpanel.getPeople().set("$phone", phoneNumber);
        if (isNewAccount) {
            // The sign-up date is set only for new accounts.
            mixpanel.getPeople().set("Sign up date", new Date());
        }
    }

    public static void trackEvent(Context context, String event, Map<String, Object> properties) {
        MixpanelAPI.getInstance(context, MIXPANEL_TOKEN).trackMap(event, properties);
    }

    public static void trackScreen(String screenName) {
        // Each screen is sent as an event with category "Screen" and the screen name as the
        // action, through the app's tracker.
        ZiptApp.tracker().send(new HitBuilders.EventBuilder("Screen", screenName).build());
    }
}
