/*
 * Robolectric tests of a signed-up user's profile, invite, rates and support sections, checking
 * both the profile the local backend stores and the intents the app starts. Each test signs up its
 * own number, opens a screen by clicking, idles the main looper so fragment and dialog work runs,
 * then asserts on views or polls the backend with AppHost.waitFor. Sidebar sections are found by a
 * fragment tag made from the fragment class, and dialogs by their tags; the app is closed after
 * each test.
 */
package com.draronia.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draronia.android.AppHost;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.fragments.typeSidebar.InviteFragment;
import com.draronia.android.fragments.typeSidebar.RatesFragment;
import com.draronia.android.fragments.typeSidebar.SupportFragment;
import com.draronia.backend.Backend;
import com.zendesk.sdk.support.SupportActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Map;

import javax.imageio.ImageIO;

/** My profile, invite and earn, rates, support: a signed-up user on the local backend. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @After
    public void endApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void editNameBirthDateAndPhoto() throws Exception {
        String number = "+385911110001";
        Activity profile = openProfile(AppHost.signUp(number, "Ana"));
        ((EditText) profile.findViewById(R.id.et_my_name)).setText("Ana Horvat");
        profile.findViewById(R.id.btn_date_of_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets May 5, 1990 and confirms; only the year and month are checked later.
        picker.updateDate(1990, Calendar.MAY, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        profile.findViewById(R.id.library_image).performClick();
        Activity crop = AppHost.followStartedActivity();
        // The crop screen is expected to have started a content picker, whose intent is taken from
        // the application's started list.
        Intent pick = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("photo", ".png");
        // A 300 by 200 PNG written to a temporary file serves as the picked image.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        crop.findViewById(R.id.btn_done).performClick();
        assertTrue(crop.isFinishing());
        // The crop result is delivered by hand to the profile screen.
        shadowOf(profile).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        profile.findViewById(R.id.toolbar_edit_text).performClick();
        Backend b = AppHost.backend();
        // Waits until saving finishes the profile screen and the backend holds an original image.
        assertTrue(AppHost.waitFor(10_000, () -> profile.isFinishing() && !image(b.profile(number)).isEmpty()));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        Map<String, Object> me = b.profile(number);
        assertEquals("Ana Horvat", me.get("name"));
        Calendar born = Calendar.getInstance();
        // The birth date is stored as epoch milliseconds in a string.
        born.setTimeInMillis(Long.parseLong((String) me.get("dateOfBirth")));
        assertEquals(1990, born.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, born.get(Calendar.MONTH));
    }

    @Test
    public void invalidEmailStopsTheSaveAndAValidOneIsSaved() throws Exception {
        String number = "+385911110002";
        Backend b = AppHost.backend();
        b.setEmail(number, "ana@mail.example");
        Activity profile = openProfile(AppHost.signUp(number, "Ana"));
        EditText mail = profile.findViewById(R.id.et_email);
        assertEquals("ana@mail.example", mail.getText().toString());
        ((EditText) profile.findViewById(R.id.et_my_name)).setText("Ana K");
        mail.setText("ana@@mail");
        profile.findViewById(R.id.toolbar_edit_text).performClick();
        idle();
        assertEquals(profile.getString(R.string.email_error), dialogText(profile, ErrorDialog.TAG, R.id.dialog_content));
        // For one second the stored name must stay "Ana", so the invalid email stopped the whole
        // save, including the name change.
        assertFalse(AppHost.waitFor(1_000, () -> !"Ana".equals(b.profile(number).get("name"))));

        mail.setText("ana.k@mail.example");
        profile.findViewById(R.id.toolbar_edit_text).performClick();
        assertTrue(AppHost.waitFor(10_000, () -> "ana.k@mail.example".equals(b.profile(number).get("email"))));
        // The valid email's save also stores the name edited before the failed attempt.
        assertEquals("Ana K", b.profile(number).get("name"));
    }

    @Test
    public void birthDatePickerStopsEighteenYearsBack() throws Exception {
        Activity profile = openProfile(AppHost.signUp("+385911110003", "Ana"));
        profile.findViewById(R.id.btn_date_of_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar adult = Calendar.getInstance();
        adult.add(Calendar.YEAR, -18);
        // The picker's latest date must not be later than today minus eighteen years.
        assertTrue(picker.getDatePicker().getMaxDate() <= adult.getTimeInMillis());
    }

    @Test
    public void leavingWithUnsavedChangesAsksAndSaves() throws Exception {
        String number = "+385911110004";
        Activity profile = openProfile(AppHost.signUp(number, "Ana"));
        ((EditText) profile.findViewById(R.id.et_my_name)).setText("Ana M");
        profile.onBackPressed();
        idle();
        // Back with an edited name does not finish the screen; it shows the update dialog instead.
        assertFalse(profile.isFinishing());
        dialog(profile, "Update Profile Dialog").getView().findViewById(R.id.yes).performClick();
        Backend b = AppHost.backend();
        assertTrue(AppHost.waitFor(10_000, () -> "Ana M".equals(b.profile(number).get("name"))));
    }

    @Test
    public void inviteShowsEarnedBonusAndSendsTheLinkBySms() throws Exception {
        // A new number in each run, so that a rerun's bonus isn't added to the last one's.
        String number = AppHost.newNumber();
        // Seeds a 1.00 bonus for the new number before sign-up.
        AppHost.backend().addBranchBonus(number, "custom_register", "1.00");
        HomeActivity home = AppHost.signUp(number, "Ana");
        // Home loads the account's bonus totals (GET api/me) when it shows.
        assertTrue(AppHost.waitFor(10_000, () -> ZiptApp.getSharedPreferences().getCustomFloat("Total invite and earn") > 0));
        View invite = section(home, R.id.sidebar_btn_invite, InviteFragment.class);
        // The 1.00 bonus is expected as "$1.0" here, not "$1.00"; the first row shows the same
        // 1.0.
        assertEquals("$1.0", ((TextView) invite.findViewById(R.id.totalSum)).getText().toString());
        RecyclerView rows = invite.findViewById(R.id.recyclerView);
        View inviteFriends = rows.getChildAt(0);
        assertEquals("1.0", ((TextView) inviteFriends.findViewById(R.id.moneyText)).getText().toString());

        inviteFriends.performClick();
        idle();
        // The invite dialog's tag is the invite_more string.
        dialog(home, home.getString(R.string.invite_more)).getView().findViewById(R.id.smsInvite).performClick();
        Intent sms = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        String text = sms.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(home.getString(R.string.app_invite_new)));
        // The link is taken as the text after its last space; its phone_number parameter must be
        // the signed-up number.
        Uri link = Uri.parse(text.substring(text.lastIndexOf(' ') + 1));
        assertEquals(number, link.getQueryParameter("phone_number"));
    }

    @Test
    public void ratesOfACountryComeFromTheServer() throws Exception {
        HomeActivity home = AppHost.signUp("+385911110006", "Ana");
        Activity rate = openCountry(home, "Croatia");
        assertTrue(AppHost.waitFor(10_000, () -> "9.50 cents / min".equals(text(rate, R.id.mobile_price))));
        assertEquals("1.90 cents / min", text(rate, R.id.landline_price));
        assertEquals("6.00 cents", text(rate, R.id.sms_price));
    }

    @Test
    public void aCountryWithoutRatesSaysSo() throws Exception {
        Activity rate = openCountry(AppHost.signUp("+385911110007", "Ana"), "Afghanistan");
        // The expected message is the no-rates text followed by the country's code in parentheses.
        String expected = rate.getString(R.string.e_rates_error_no_rates) + " (+93)";
        assertTrue(AppHost.waitFor(10_000, () -> {
            DialogFragment shown = (DialogFragment) ((FragmentActivity) rate).getSupportFragmentManager()
                    .findFragmentByTag(ErrorDialog.TAG);
            return shown != null && shown.getView() != null
                    && expected.equals(((TextView) shown.getView().findViewById(R.id.dialog_content)).getText().toString());
        }));
        // With no rates, the mobile price layout is hidden.
        assertEquals(View.GONE, rate.findViewById(R.id.mobile_layout).getVisibility());
    }

    @Test
    public void supportOpensHelpdeskLiveChatAndHelpCenter() throws Exception {
        HomeActivity home = AppHost.signUp("+385911110008", "Ana");
        View support = section(home, R.id.sidebar_btn_support, SupportFragment.class);
        support.findViewById(R.id.support).performClick();
        Intent web = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The helpdesk opens as a web view intent; live chat and help centre open activities,
        // compared by class name.
        assertEquals("helpdesk.example", web.getData().getHost());
        support.findViewById(R.id.conversation).performClick();
        assertEquals(ZopimChatActivity.class.getName(), AppHost.followStartedActivity().getClass().getName());
        support.findViewById(R.id.helpAndFaq).performClick();
        assertEquals(SupportActivity.class.getName(), AppHost.followStartedActivity().getClass().getName());
    }

    private static Activity openProfile(HomeActivity home) {
        home.findViewById(R.id.btn_may_profile).performClick();
        Activity profile = AppHost.followStartedActivity();
        assertNotNull(profile);
        return profile;
    }

    private static Activity openCountry(HomeActivity home, String country) {
        View rates = section(home, R.id.sidebar_btn_rates, RatesFragment.class);
        ((EditText) rates.findViewById(R.id.et_search)).setText(country);
        idle();
        RecyclerView list = rates.findViewById(R.id.recycler_view_rates);
        // Typing the country must leave exactly one match, which is then opened.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.content_view).performClick();
        return AppHost.followStartedActivity();
    }

    /** Opens a sidebar section and returns its fragment's view. */
    private static View section(HomeActivity home, int button, Class<? extends Fragment> cls) {
        home.findViewById(button).performClick();
        idle();
        // The tag is the class's toString(), e.g. "class
        // com.draronia.android.fragments.typeSidebar.RatesFragment", not its bare name.
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(cls.toString());
        assertNotNull(fragment);
        return fragment.getView();
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        // Unlike section(), this does not idle; callers idle before looking the dialog up.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static String dialogText(Activity activity, String tag, int id) {
        return ((TextView) dialog(activity, tag).getView().findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static String image(Map<String, Object> me) {
        // The image URL is read from the "original" entry of the profile's images map.
        return (String) ((Map<String, Object>) me.get("images")).get("original");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
