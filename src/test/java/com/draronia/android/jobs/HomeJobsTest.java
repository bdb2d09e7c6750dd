/*
 * Runs end-to-end checks of the home screen and what hangs off it. Each test signs up a number
 * through AppHost, drives views by clicks and lifecycle calls, and drains or polls the main looper
 * before asserting. Server-side state is set and read through the Backend that AppHost returns.
 * The helpers at the end stand in for Android (resolving links, pausing and resuming) or read what
 * the screen shows, such as text, the visible fragment, a dialog or the spinner. Each test uses
 * its own phone number, and AppHost is closed after every test.
 */
package com.draronia.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draronia.android.AboutActivity;
import com.draronia.android.AppHost;
import com.draronia.android.DeviceContacts;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.Users;
import com.draronia.android.fragments.typeSidebar.RatesFragment;
import com.draronia.android.fragments.typeSidebar.SettingsFragment;
import com.draronia.backend.Backend;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

/**
 * Home, update check, contact sync, account state, push token, settings, about,
 * deep link, offline notice: a signed-up user on the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void endApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void homeTabsAndSidebarSections() throws Exception {
        HomeActivity home = AppHost.signUp("+385956000001", "Nina");
        ViewPager pager = home.findViewById(R.id.main_view_pager);
        ViewGroup tabs = home.findViewById(R.id.pager_main_tab_strip);
        // Tab titles are read from the strip's first three children, in order.
        assertEquals(List.of("Call", "Chat", "Bundles"), List.of(text(tabs.getChildAt(0)), text(tabs.getChildAt(1)), text(tabs.getChildAt(2))));
        assertEquals("Nina", text(home.findViewById(R.id.sidebar_user_name)));

        // The tab click only posts the page change; draining the looper applies it before the
        // pager is checked.
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.toolbar_new_message).isShown());

        // Opens the sidebar first, then picks the rates section in it.
        home.findViewById(R.id.sidebar_ham_btn).performClick();
        home.findViewById(R.id.sidebar_btn_rates).performClick();
        idle();
        assertEquals(home.getString(R.string.keyRates), text(home.findViewById(R.id.toolbar_title_thin)));
        // shown returns null unless the fragment's view is on screen, so a hidden RatesFragment
        // fails this check.
        assertTrue(shown(home, R.id.main_frame_layout) instanceof RatesFragment);
        assertFalse(home.findViewById(R.id.home_layout).isShown());

        // Going home must bring the pager back and hide the frame that held the section.
        home.findViewById(R.id.sidebar_btn_home).performClick();
        idle();
        assertTrue(pager.isShown());
        assertFalse(home.findViewById(R.id.main_frame_layout).isShown());
    }

    @Test
    public void newerForcedBuildOffersOnlyTheUpgrade() throws Exception {
        Backend b = AppHost.backend();
        // Build 105 is above the 104 that the about screen reports in aboutLinksOpenInTheBrowser;
        // the last argument marks the version as forced.
        b.setLatestVersion("2.2.0", 105, true);
        try {
            HomeActivity home = AppHost.signUp("+385956000002", "Ivo");
            // dialog returns null until the fragment has a view, so this polls for up to 10 s
            // until the dialog has been built.
            assertTrue(AppHost.waitFor(10_000, () -> dialog(home, "NewVersionDialogTag") != null));
            View view = dialog(home, "NewVersionDialogTag").getView();
            assertEquals("Version 2.2.0 is available.", text(view.findViewById(R.id.dialog_content)));
            // A forced version hides the continue button, leaving update as the only way out.
            assertFalse(view.findViewById(R.id.button_continue).isShown());
            view.findViewById(R.id.button_update).performClick();
            Intent store = shadowOf(AppHost.app()).getNextStartedActivity();
            assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.draronia.android"), store.getData());
            // After sending the user to the store, home finishes.
            assertTrue(home.isFinishing());
        } finally {
            // Runs even when an assertion fails, so the forced version does not stay set on the
            // backend.
            b.setLatestVersion("1.0", 1, false);
        }
    }

    /**
     * A 1600dp-tall screen gives the contact list room for more rows at once.
     */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void contactAddedWhileAwayIsFoundAsAppUser() throws Exception {
        Backend b = AppHost.backend();
        // Marko and Luka are on the backend; Iva and the nameless contact are not.
        b.registerUser("+385956000103", "Marko");
        b.registerUser("+385956000104", "Luka");
        DeviceContacts.install();
        // Marko is stored in international format with spaces, and the contacts added later use
        // the local 0-prefixed form.
        DeviceContacts.add("Marko", "+385 95 600 0103");
        HomeActivity home = AppHost.signUp("+385956000003", "Lea");

        // These contacts are added while home is paused, so only work done after resume can find
        // Luka.
        pause(home);
        DeviceContacts.add("Luka", "095 600 0104");
        DeviceContacts.add("Iva", "095 600 0105");
        // A contact with no name at all.
        DeviceContacts.add(null, "095 600 0106");
        resume(home);

        // zipt gives -1 while Luka has no Users row, so this waits for the row with type 1; Iva's
        // row must have type 0.
        assertTrue(AppHost.waitFor(10_000, () -> zipt("Luka") == 1));
        assertEquals(0, zipt("Iva"));
        ((ViewGroup) home.findViewById(R.id.pager_call_tab_strip)).getChildAt(0).performClick();
        assertTrue(AppHost.waitFor(5_000, () -> AppHost.texts(home).containsAll(List.of("Luka", "Iva", "Marko"))));
        ((TextView) home.findViewById(R.id.et_contacts_search)).setText("Lu");
        assertTrue(AppHost.waitFor(5_000, () -> AppHost.texts(home).contains("Luka") && !AppHost.texts(home).contains("Marko")));
    }

    @Test
    public void balanceBundlesAndLowBalanceAlertFollowTheAccount() throws Exception {
        Backend b = AppHost.backend();
        String me = "+385956000004";
        HomeActivity home = AppHost.signUp(me, "Maja");
        // A new account starts at zero.
        assertEquals("$0.00", text(home.findViewById(R.id.home_toolbar_value)));
        b.setBalance(me, "9.00");
        // Buys bundle b2 through the REST API as this user, bypassing the UI. The status must be
        // 200 before the app is checked.
        HttpResponse<String> bought = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + b.hostPort()
                        + "/api/me/subscribe/v2/bundle/b2")).header("Authorization", "Bearer " + b.accessToken(me))
                .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, bought.statusCode());

        home.findViewById(R.id.sidebar_ham_btn).performClick();
        home.findViewById(R.id.btn_may_profile).performClick();
        // Home is paused as it would be when the profile covers it, and the for-result intent is
        // kept so its result can be returned.
        pause(home);
        Intent opened = shadowOf(home).peekNextStartedActivityForResult().intent;
        Activity profile = AppHost.followStartedActivity();
        // Moves the top-up seek bar to 10 with a real touch rather than setProgress.
        setProgressByTouch(profile.findViewById(R.id.top_up_seek_bar), 10);
        profile.findViewById(R.id.toolbar_edit_text).performClick();
        assertTrue(AppHost.waitFor(10_000, profile::isFinishing));
        // Returns the profile's result code to home, as Android does when the profile closes.
        shadowOf(home).receiveResult(opened, shadowOf(profile).getResultCode(), null);
        resume(home);

        String low = home.getString(R.string.balance_alert_title);
        TextView bundles = home.findViewById(R.id.tv_number_of_purchased_bundles);
        // All three must hold at the same poll: $6.00 in the toolbar, the low-balance alert, and
        // one purchased bundle.
        assertTrue(AppHost.waitFor(10_000, () -> text(home.findViewById(R.id.home_toolbar_value)).equals("$6.00")
                && AppHost.errorDialog(home, low) != null && text(bundles).equals("1")));
        View alert = AppHost.errorDialog(home, low);
        ((ViewGroup) home.findViewById(R.id.pager_main_tab_strip)).getChildAt(2).performClick();
        idle();
        assertTrue(bundles.isShown());

        // The alert's left button must start TopUpActivity.
        alert.findViewById(R.id.button_left).performClick();
        assertEquals(TopUpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Lowers the balance again and pauses and resumes home so it refreshes.
        b.setBalance(me, "5.50");
        pause(home);
        resume(home);
        assertTrue(AppHost.waitFor(10_000, () -> text(home.findViewById(R.id.home_toolbar_value)).equals("$5.50")));
        // Drains the looper so any alert the resume would post has appeared before the null check.
        idle();
        assertNull("seen this week", AppHost.errorDialog(home, low));
    }

    @Test
    public void pushTokenReachesTheCrmProfile() throws Exception {
        Backend b = AppHost.backend();
        String me = "+385956000005";
        AppHost.signUp(me, "Tea");
        // Polls the stored flag for up to 10 s until the upload is recorded.
        assertTrue(AppHost.waitFor(10_000, () -> ZiptApp.getSharedPreferences().getCustomBoolean("IsPushTokenUploaded")));
        String token = ZiptApp.getSharedPreferences().getCustomString("push_token");
        assertFalse(token.isEmpty());
        // The token stored on the device must match the backend's VoIP push token and the
        // profile's pushToken field.
        assertEquals(token, b.voipPushToken(me));
        assertEquals(token, b.profile(me).get("pushToken"));
    }

    @Test
    public void settingShowsAccountInfoOnTheCallPage() throws Exception {
        HomeActivity home = AppHost.signUp("+385956000006", "Ema");
        View accountInfo = home.findViewById(R.id.account_info);
        // The account info view starts hidden.
        assertFalse(accountInfo.isShown());
        home.findViewById(R.id.sidebar_ham_btn).performClick();
        home.findViewById(R.id.sidebar_btn_settings).performClick();
        idle();
        assertTrue(shown(home, R.id.main_frame_layout) instanceof SettingsFragment);
        // Toggles the fifth settings switch, then returns home to see the effect.
        home.findViewById(R.id.switch_setting5).performClick();
        home.findViewById(R.id.sidebar_btn_home).performClick();
        idle();
        // The switch is saved to the preference and also shows the view on the call page.
        assertTrue(ZiptApp.getSharedPreferences().getCustomBoolean("visibleAccountInfo"));
        assertTrue(accountInfo.isShown());
    }

    @Test
    public void aboutLinksOpenInTheBrowser() throws Exception {
        HomeActivity home = AppHost.signUp("+385956000007", "Ana");
        home.findViewById(R.id.sidebar_ham_btn).performClick();
        home.findViewById(R.id.sidebar_btn_about).performClick();
        idle();
        assertTrue(home.findViewById(R.id.about_relative_layout).isShown());
        // The version label must contain this version string.
        assertTrue(text(home.findViewById(R.id.zipt_version_text)).contains("2.1.1.104"));
        home.findViewById(R.id.terms_zipt_TV).performClick();
        // browsed takes the next started activity and asserts it is a VIEW intent.
        assertEquals(Uri.parse("http://vendor.example/terms-of-use"), browsed());

        home.findViewById(R.id.sidebar_btn_support).performClick();
        idle();
        // The about button in the support section opens AboutActivity in its own activity.
        home.findViewById(R.id.about).performClick();
        Activity about = AppHost.followStartedActivity();
        assertTrue(about instanceof AboutActivity);
        about.findViewById(R.id.privacy_zipt_TV).performClick();
        assertEquals(Uri.parse("http://vendor.example/privacy"), browsed());
        // Back must finish the about activity.
        about.findViewById(R.id.btn_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void deepLinkOpensTheBundlesPage() throws Exception {
        // Both screen values below must open the bundles page, index 2 of the pager.
        AppHost.signUp("+385956000008", "Iris");
        for (String screen : List.of("2", "5")) {
            // BROWSABLE is added as a browser would add it, so resolution matches the manifest
            // filter.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zipt://open?screen=" + screen)).addCategory(Intent.CATEGORY_BROWSABLE);
            Activity handler = open(link);
            // The link's handler finishes at once and starts HomeActivity, which
            // followStartedActivity then creates.
            assertTrue(handler.isFinishing());
            HomeActivity home = (HomeActivity) AppHost.followStartedActivity();
            idle();
            assertEquals(2, ((ViewPager) home.findViewById(R.id.main_view_pager)).getCurrentItem());
            assertTrue(home.findViewById(R.id.btn_purchased_bundles).isShown());
        }
    }

    @Test
    public void offlineNoticeComesAndGoesWithTheConnection() throws Exception {
        HomeActivity home = AppHost.signUp("+385956000009", "Dora");
        Context app = AppHost.app();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection; the broadcast tells the app to check
        // again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(3_000, () -> spinnerShown(home)));
        // The app also records offline state in the InternetOnlineGlobalStatus preference.
        assertFalse(ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus"));

        // A connected WiFi network info, then the same broadcast, must hide the spinner and set
        // the flag back to true.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(3_000, () -> !spinnerShown(home)));
        assertTrue(ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus"));
    }

    /** Links the deep-link screen must not turn into a Home section. */
    @Test
    public void badOrStoreLinksOpenNoHome() throws Exception {
        // This test signs no one up. A non-numeric screen must finish the handler without starting
        // anything.
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("zipt://open?screen=top"))).isFinishing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // screen=0 sends the user to the store listing instead of a home section.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("zipt://open?screen=0")));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.draronia.android"),
                shadowOf(AppHost.app()).getNextStartedActivity().getData());
    }

    // ---- Android's part

    /** Opens a link as Android does: the activity the manifest's filters choose for it. */
    private static Activity open(Intent link) throws ClassNotFoundException {
        // Resolution uses the manifest's intent filters; flags 0 means no extra matching options.
        ResolveInfo info = AppHost.app().getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity for " + link.getData(), info);
        // Starts the resolved class by name, with the link as its intent.
        return AppHost.start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), link);
    }

    /** Another screen (or app) covers the activity. */
    private static void pause(Activity activity) {
        // Runs the activity's onPause through the instrumentation, not by calling the method
        // directly.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    /** The activity is in front again. */
    private static void resume(Activity activity) {
        // Resume goes through the framework's non-public performResume, found by reflection. The
        // argument types must match (boolean, String) exactly, or the lookup fails.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
        // Drains work posted during resume before the caller asserts.
        idle();
    }

    /** A tap on the seek bar where the wanted value lies. */
    private static void setProgressByTouch(SeekBar bar, int progress) {
        // With left and right padding of 10, width 220 and max 100, progress 10 gives x = 10 + 200
        // * 10 / 100 = 30. The float divisor keeps the fraction.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same x on the bar's vertical middle, 50 ms apart, making a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Fails if rounding of the touch position lands on a neighbouring value.
        assertEquals(progress, bar.getProgress());
    }

    // ---- what the user sees

    private static void idle() {
        // Runs every task already queued on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    private static Fragment shown(FragmentActivity activity, int containerId) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(containerId);
        // Null unless a fragment is in the container and its view is on screen.
        return fragment != null && fragment.getView() != null && fragment.getView().isShown() ? fragment : null;
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null until the dialog fragment has created its view, so callers can poll it.
        return dialog != null && dialog.getView() != null ? dialog : null;
    }

    private static Uri browsed() {
        // The application shadow's queue of started activities is consumed by this call.
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    private static boolean spinnerShown(Activity activity) {
        View spinner = activity.findViewById(R.id.img_loading_spinner);
        return spinner != null && spinner.isShown();
    }

    private static int zipt(String name) {
        // Looks up the first Users row whose name matches; -1 means no row, which keeps it apart
        // from a zipt type of 0.
        Users user = new Select().from(Users.class).where(Condition.column("name").eq(name)).querySingle();
        return user == null ? -1 : user.getZiptType();
    }
}
