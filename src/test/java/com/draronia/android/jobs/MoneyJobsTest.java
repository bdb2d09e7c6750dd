/*
 * Drives the app under Robolectric through its money flows: browsing bundles, buying one from the
 * balance, voucher redemption, Google Play and PayPal top-ups and the offerwall banner. Each test
 * checks both the screens and what the local backend recorded. Every test starts with home(),
 * which sets a balance, signs up a fresh number and waits until Home shows that balance; home()
 * also assigns the shared backend field, so tests read balances and checkouts only after calling
 * it. Helpers act as a user would: click, then idle the main looper or poll with AppHost.waitFor.
 * After each test the store stub is reset and the app closed.
 */
package com.draronia.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draronia.android.AppHost;
import com.draronia.android.BundleForCountryActivity;
import com.draronia.android.BundleListActivity;
import com.draronia.android.DeviceContacts;
import com.draronia.android.HomeActivity;
import com.draronia.android.PurchasedBundlesActivity;
import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.dialogs.ChooseCountryDialog;
import com.draronia.android.dialogs.TopUpPaymentDialog;
import com.draronia.android.dialogs.VoucherDialog;
import com.draronia.android.fragments.typeSidebar.BundlesFragment;
import com.draronia.android.utils.inappbilling.PlayStore;
import com.draronia.backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Bundles, top-up and the offerwall for a signed-up user, against the local CRM. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    /**
     * Assigned by home() at the start of each test and null before that.
     */
    private Backend backend;

    @After
    public void storeOwesNothing() throws Exception {
        // Passing nulls resets the store stub after the one test that calls pay with a product and
        // order id, so that payment does not carry into the next test's Google flow.
        PlayStore.pay(null, null);
        AppHost.close();
    }

    @Test
    public void browseBundlesRecommendedPopularAllAndByCountry() throws Exception {
        // Two French contacts and one German contact, added before sign-up; the recommended row is
        // then checked to rank France ahead of Germany.
        DeviceContacts.install();
        DeviceContacts.add("Luc", "+33 6 12 34 56 78");
        DeviceContacts.add("Marie", "+33 6 12 34 56 79");
        DeviceContacts.add("Jonas", "+49 151 2345 6789");
        HomeActivity home = home("+385997770001", "0");
        assertTrue(AppHost.waitFor(5_000, () -> AppHost.texts(home).containsAll(List.of("Croatia 100", "France 300"))));
        List<String> recommended = AppHost.texts(home.findViewById(R.id.recycler_view_bundle_recommended));
        // indexOf gives -1 for a missing entry, so both countries must be present: France at 0 and
        // Germany at 2 passes, while a missing Germany makes the check 0 < -1 and fails; the list
        // text is the failure message.
        assertTrue(recommended.toString(), recommended.indexOf("France") >= 0 && recommended.indexOf("France") < recommended.indexOf("Germany"));

        bundlesTab(home).getView().findViewById(R.id.rl_select).performClick();
        Activity all = AppHost.followStartedActivity();
        assertTrue(all instanceof BundleListActivity);
        assertTrue(AppHost.waitFor(5_000, () -> rows(all) == 4));

        bundlesTab(home).getView().findViewById(R.id.rl_search).performClick();
        // The country chooser is looked up in the bundles fragment's child manager, not the
        // activity's, which is why the FragmentManager overload of dialog() is used.
        View choose = dialog(bundlesTab(home).getChildFragmentManager(), ChooseCountryDialog.TAG);
        ((EditText) choose.findViewById(R.id.et_country_search)).setText("Germany");
        ((StickyListHeadersListView) choose.findViewById(R.id.lv_countries)).getWrappedList().performItemClick(null, 0, 0);
        // Clicking position 0 after typing "Germany" assumes the filter leaves Germany first; that
        // opens the bundles for Germany, expected to list two bundles.
        Activity germany = AppHost.followStartedActivity();
        assertTrue(AppHost.waitFor(5_000, () -> rows(germany) == 2));
        assertTrue(AppHost.texts(germany).containsAll(List.of("Germany", "$8.00", "$2.50")));
    }

    @Test
    public void buyABundleWithTheBalance() throws Exception {
        String ana = "+385997770002";
        HomeActivity home = home(ana, "6.00");
        Activity croatia = openCroatia(home);
        buyCroatia100(croatia);
        // 6.00 minus the $5.00 price quoted in the purchase notice leaves 1.00.
        assertEquals("1.00", backend.balance(ana));
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_number_of_purchased_bundles)).getText().toString());
    }

    @Test
    public void purchasedBundles() throws Exception {
        String ana = "+385997770003";
        // The bundle is given before sign-up, so the purchased list already has it when Home first
        // loads; the assertions expect it to appear as France 300 at $3.00.
        AppHost.backend().giveBundle(ana, "b2");
        HomeActivity home = home(ana, "0");
        home.findViewById(R.id.btn_purchased_bundles).performClick();
        Activity bought = AppHost.followStartedActivity();
        assertTrue(bought instanceof PurchasedBundlesActivity);
        TextView count = bought.findViewById(R.id.tv_bundle_number);
        // The counter is polled until it becomes visible, and only then is its text checked.
        assertTrue(AppHost.waitFor(5_000, () -> count.getVisibility() == View.VISIBLE));
        assertEquals("1", count.getText().toString());
        assertTrue(AppHost.texts(bought).containsAll(List.of("France", "300", "$3.00")));
    }

    @Test
    public void voucherCreditsTheBalance() throws Exception {
        String ana = "+385997770004";
        AppHost.backend().addVoucher("GIFT-0004", "10");
        HomeActivity home = home(ana, "2.00");
        // Tapping the balance in Home's toolbar is expected to open the top-up screen.
        home.findViewById(R.id.home_toolbar_value).performClick();
        Activity topUp = AppHost.followStartedActivity();
        assertTrue(topUp instanceof TopUpActivity);
        topUp.findViewById(R.id.btn_voucher).performClick();
        View voucher = dialog(topUp, VoucherDialog.TAG);
        ((EditText) voucher.findViewById(R.id.et_voucher_1)).setText("GIFT-0004");
        voucher.findViewById(R.id.btn_continue).performClick();
        TextView balance = topUp.findViewById(R.id.tv_balance);
        // 2.00 plus the 10 voucher gives $12.00, both on screen and in the backend.
        assertTrue(AppHost.waitFor(5_000, () -> balance.getText().toString().equals("$12.00")));
        assertEquals("12.00", backend.balance(ana));
    }

    @Test
    public void googlePlayAndPayPalLeftUnpaidCreditNothing() throws Exception {
        String ana = "+385997770005";
        HomeActivity home = home(ana, "0");
        View pay = payFiveDollars(home);
        pay.findViewById(R.id.bt_google).performClick();
        pay.findViewById(R.id.btn_continue_new).performClick();
        // With no purchase queued in the store stub, the Google path is run to rest before PayPal
        // is tried in the same dialog.
        shadowOf(Looper.getMainLooper()).idle();

        pay.findViewById(R.id.bt_pay_pal).performClick();
        pay.findViewById(R.id.btn_continue_new).performClick();
        View loading = pay.findViewById(R.id.rl_loading_layout);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The PayPal screen is started and its result handed back to Home, without any payment
        // having been made.
        runForResult(home);
        // Advances the looper clock by one second, so delayed work runs, including hiding the
        // loading layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, loading.getVisibility());

        // An unpaid attempt leaves the payment dialog open and sends no checkout, so the balance
        // stays 0.00.
        assertTrue(shown(home, TopUpPaymentDialog.TAG));
        assertTrue(backend.checkouts(ana).isEmpty());
        assertEquals("0.00", backend.balance(ana));
    }

    @Test
    public void paidGooglePurchaseIsSentForCheckingAndResentUntilTheServerConfirmsIt() throws Exception {
        String ana = "+385997770006";
        HomeActivity home = home(ana, "0");
        // Queues a paid purchase of top_up_2 with this order id, which the $5 row's Google flow
        // then receives.
        PlayStore.pay("top_up_2", "GPA.0006");
        View pay = payFiveDollars(home);
        pay.findViewById(R.id.bt_google).performClick();
        pay.findViewById(R.id.btn_continue_new).performClick();
        assertTrue(AppHost.waitFor(5_000, () -> backend.checkouts(ana).size() == 1));
        Map<String, String> sent = backend.checkouts(ana).get(0);
        assertEquals("googleCheckout", sent.get("checkout"));
        assertEquals("top_up_2", sent.get("productId"));
        assertEquals("GPA.0006", sent.get("orderId"));

        // Starting Home again is expected to send the same order id a second time; the balance
        // still reads 0.00 after both checkouts.
        AppHost.start(HomeActivity.class, new Intent(AppHost.app(), HomeActivity.class));
        assertTrue(AppHost.waitFor(5_000, () -> backend.checkouts(ana).size() == 2));
        assertEquals("GPA.0006", backend.checkouts(ana).get(1).get("orderId"));
        assertEquals("0.00", backend.balance(ana));
    }

    @Test
    public void offerwallBannerOffersNothingWithoutTapjoy() throws Exception {
        String ana = "+385997770007";
        HomeActivity home = home(ana, "0");
        openTopUp(home);
        ViewPager banners = home.findViewById(R.id.bundleViewPager);
        View offerwall = null;
        for (int i = 0; i < banners.getChildCount(); i++) {
            // Scans the pager's attached pages for the offerwall text; a later match replaces an
            // earlier one.
            if (AppHost.texts(banners.getChildAt(i)).contains("Earn Zipt credits")) offerwall = banners.getChildAt(i);
        }
        offerwall.findViewById(R.id.btn_whole_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the offerwall starts no activity and credits nothing.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals("0.00", backend.balance(ana));
    }

    // ---- the rules these rest on

    @Test
    public void aBundleDearerThanTheBalanceLeftOffersTopUpAndBuysNothing() throws Exception {
        String ana = "+385997770008";
        HomeActivity home = home(ana, "6.00");
        Activity croatia = openCroatia(home);
        // After the first purchase leaves 1.00, the notice's right button is pressed and the same
        // $5.00 bundle is tried again.
        buyCroatia100(croatia).findViewById(R.id.button_right).performClick();
        subscribe(croatia);
        View refusal = AppHost.errorDialog(croatia, croatia.getString(R.string.you_don_t_have_enough_credit_ngo_to_topup_and_add_credit));
        assertNotNull(refusal);
        // The refusal's right button is expected to lead to the top-up screen, while the balance
        // stays at 1.00.
        refusal.findViewById(R.id.button_right).performClick();
        assertTrue(AppHost.followStartedActivity() instanceof TopUpActivity);
        assertEquals("1.00", backend.balance(ana));
    }

    @Test
    public void aLockedAccountCanNeitherRedeemNorBuy() throws Exception {
        String ana = "+385997770009";
        AppHost.backend().addVoucher("GIFT-0009", "10");
        HomeActivity home = home(ana, "6.00");
        // The lock is set after home() has already loaded the 6.00 balance, so the purchase
        // reaches the server and fails there.
        backend.setLocked(ana, true);
        Activity croatia = openCroatia(home);
        subscribe(croatia);
        String failed = home.getString(R.string.title_something_went_wrong);
        assertTrue(AppHost.waitFor(5_000, () -> AppHost.errorDialog(croatia, failed) != null));

        View pay = payFiveDollars(home);
        pay.findViewById(R.id.bt_voucher).performClick();
        ((EditText) pay.findViewById(R.id.et_voucher_1)).setText("GIFT-0009");
        pay.findViewById(R.id.btn_continue_new).performClick();
        TextView error = pay.findViewById(R.id.tv_voucher_error);
        assertTrue(AppHost.waitFor(5_000, () -> error.getVisibility() == View.VISIBLE));
        // The voucher path through the payment dialog shows the locked message inline and leaves
        // the balance at 6.00.
        assertEquals(home.getString(R.string.e_content_error_or_locked), error.getText().toString());
        assertEquals("6.00", backend.balance(ana));
    }

    @Test
    public void aVoucherCreditsOnlyOnce() throws Exception {
        String ana = "+385997770010";
        AppHost.backend().addVoucher("GIFT-0010", "10");
        HomeActivity home = home(ana, "0");
        View pay = payFiveDollars(home);
        pay.findViewById(R.id.bt_voucher).performClick();
        ((EditText) pay.findViewById(R.id.et_voucher_1)).setText("GIFT-0010");
        pay.findViewById(R.id.btn_continue_new).performClick();
        // A successful redemption closes the payment dialog, and the toolbar shows the 10
        // credited.
        assertTrue(AppHost.waitFor(5_000, () -> !shown(home, TopUpPaymentDialog.TAG)));
        assertEquals("$10.00", ((TextView) home.findViewById(R.id.home_toolbar_value)).getText().toString());

        home.findViewById(R.id.home_toolbar_value).performClick();
        Activity topUp = AppHost.followStartedActivity();
        topUp.findViewById(R.id.btn_voucher).performClick();
        View voucher = dialog(topUp, VoucherDialog.TAG);
        ((EditText) voucher.findViewById(R.id.et_voucher_1)).setText("GIFT-0010");
        voucher.findViewById(R.id.btn_continue).performClick();
        TextView error = voucher.findViewById(R.id.tv_error_message);
        // Redeeming the same code again from the top-up screen shows an error and leaves the
        // balance at 10.00.
        assertTrue(AppHost.waitFor(5_000, () -> error.getVisibility() == View.VISIBLE));
        assertEquals("10.00", backend.balance(ana));
    }

    // ---- as a person would

    private HomeActivity home(String number, String balance) throws Exception {
        backend = AppHost.backend();
        backend.setBalance(number, balance);
        HomeActivity home = AppHost.signUp(number, "Ana");
        // The bundle dialog checks the price against the balance that Home loads (GET api/me).
        TextView value = home.findViewById(R.id.home_toolbar_value);
        // Compares against the backend's own formatting, not the argument: home(ana, "0") waits
        // for "$0.00". Sign-up can take longer, hence ten seconds.
        assertTrue(AppHost.waitFor(10_000, () -> value.getText().toString().equals("$" + backend.balance(number))));
        return home;
    }

    /** Popular "Croatia 100" on the bundles tab, to the bundles for Croatia. */
    private static Activity openCroatia(HomeActivity home) {
        assertTrue(AppHost.waitFor(5_000, () -> AppHost.texts(home).contains("Croatia 100")));
        RecyclerView popular = home.findViewById(R.id.recycler_view_bundle_popular);
        // Assumes Croatia 100 is the first popular row once its text has appeared.
        popular.getChildAt(0).findViewById(R.id.ll_main).performClick();
        Activity croatia = AppHost.followStartedActivity();
        assertTrue(croatia instanceof BundleForCountryActivity);
        assertTrue(AppHost.waitFor(5_000, () -> rows(croatia) == 1));
        return croatia;
    }

    private static void subscribe(Activity country) {
        ((RecyclerView) country.findViewById(R.id.recycler_view_bundles)).getChildAt(0).findViewById(R.id.ll_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.subscribe_click).performClick();
        // Runs the queued main-thread work so the purchase request is issued before callers start
        // polling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys "Croatia 100" there: the notice that says it was bought. */
    private static View buyCroatia100(Activity croatia) {
        subscribe(croatia);
        String bought = "You have successfully purchased the 'Croatia 100' bundle for $5.00";
        assertTrue(AppHost.waitFor(5_000, () -> AppHost.errorDialog(croatia, bought) != null));
        // Returns the notice view so callers can press its buttons; it is found through
        // AppHost.errorDialog by its exact text.
        return AppHost.errorDialog(croatia, bought);
    }

    private static void openTopUp(HomeActivity home) {
        home.findViewById(R.id.sidebar_btn_topup).performClick();
        assertTrue(AppHost.waitFor(5_000, () -> {
            // The list is looked up inside the poll, because the section's views may not exist
            // when it starts.
            RecyclerView rows = home.findViewById(R.id.recycler_view_top_up_bonuses);
            return rows != null && rows.getChildCount() > 0;
        }));
    }

    /** Top-up from the sidebar, the $5 row: the payment dialog. */
    private static View payFiveDollars(HomeActivity home) {
        openTopUp(home);
        RecyclerView rows = home.findViewById(R.id.recycler_view_top_up_bonuses);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows are matched by the label's tag, not its shown text; only rows that are laid out
            // as children are scanned, and the loop falls through to the AssertionError when no
            // tag is "$5.00".
            if ("$5.00".equals(row.findViewById(R.id.tv_label_white_bg_1).getTag())) {
                row.findViewById(R.id.bt_top_up_1).performClick();
                return dialog(home, TopUpPaymentDialog.TAG);
            }
        }
        throw new AssertionError("no $5 top-up");
    }

    /** Plays Android: runs the activity the caller started for a result and hands the result back. */
    private static void runForResult(Activity caller) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        // Drops the application's next started intent so later lookups of started activities skip
        // this one.
        shadowOf(AppHost.app()).getNextStartedActivity();
        // Starts the requested activity by the class name in the intent, then feeds its result
        // code and intent back to the caller.
        Activity started = AppHost.start(Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class), request.intent);
        shadowOf(caller).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    private static BundlesFragment bundlesTab(HomeActivity home) {
        // Returns the first BundlesFragment among Home's fragments; Home must show the bundles
        // tab.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof BundlesFragment) return (BundlesFragment) f;
        }
        throw new AssertionError("no bundles tab");
    }

    private static int rows(Activity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler_view_bundles)).getAdapter();
        // -1 while no adapter is set, so polls waiting for a count do not stop early on an empty
        // screen.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private static boolean shown(Activity activity, String tag) {
        // True while a fragment with this tag is in the activity's manager.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private static View dialog(Activity activity, String tag) {
        return dialog(((FragmentActivity) activity).getSupportFragmentManager(), tag);
    }

    private static View dialog(FragmentManager manager, String tag) {
        // Idles first so pending fragment transactions are committed before the lookup; then both
        // the fragment and its view must exist.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(tag);
        assertTrue("no " + tag, dialog != null && dialog.getView() != null);
        return dialog.getView();
    }
}
