/*
 * Runs the main screen. It shows a three-page main pager, a call pager that slides up from a strip
 * under page 0, a side drawer that swaps section fragments into a shared frame, and a welcome
 * overlay. onCreate builds the views in a fixed order and then asks the server for the user. On
 * success, that request fills the drawer header and may start the phone-contact sync, whose
 * callback can finish the overlay. Boolean fields record which section, page, pager or panel is
 * showing, and the drawer handler, back handling and deep links read them to decide what to close
 * or open. Balance text reaches the toolbar, the drawer and the call fragment through
 * setTopUpToolbarAmount, fed by local broadcasts, server responses and base-class refresh hooks.
 */
package com.draronia.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.raizlabs.android.dbflow.runtime.TransactionManager;
import com.raizlabs.android.dbflow.runtime.transaction.SelectListTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListenerAdapter;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.adapters.CallPagerAdapter;
import com.draronia.android.adapters.MainPagerAdapter;
import com.draronia.android.database.dao.PhoneDBHandle;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.dialogs.ChooseCountryDialog;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.GetBonusDialog;
import com.draronia.android.dialogs.NewVersionDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.files.ProfilePhotoHandle;
import com.draronia.android.fragments.typeHome.CallFragment;
import com.draronia.android.fragments.typeHome.ContactsFragment;
import com.draronia.android.fragments.typeHome.DialpadFragment;
import com.draronia.android.fragments.typeHome.FavoritesFragment;
import com.draronia.android.fragments.typeHome.NewMessageFragment;
import com.draronia.android.fragments.typeHome.TypeFragment;
import com.draronia.android.fragments.typeSidebar.AboutFragment;
import com.draronia.android.fragments.typeSidebar.BundlesFragment;
import com.draronia.android.fragments.typeSidebar.InviteFragment;
import com.draronia.android.fragments.typeSidebar.RatesFragment;
import com.draronia.android.fragments.typeSidebar.SettingsFragment;
import com.draronia.android.fragments.typeSidebar.SupportFragment;
import com.draronia.android.fragments.typeSidebar.TopUpFragment;
import com.draronia.android.models.Country;
import com.draronia.android.models.DBUsersHelper;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.models.crm.NewVersion;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.networking.spice.CustomSpiceManager;
import com.draronia.android.networking.spice.SpringService;
import com.draronia.android.service.ZiptService;
import com.draronia.android.utils.Const;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.PayPalUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.inappbilling.BillingManager;
import com.draronia.android.utils.inappbilling.GoogleBuy;
import com.draronia.android.views.BlurringView;
import com.draronia.android.views.PagerSlidingTabStripTop;
import com.draronia.android.views.fonts.FontsHolder;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the listeners for both tab strips, both pagers, the phone-contact sync
 * callback, the About refresh callback and the country picker. Each of these events therefore
 * lands in a method of this class instead of a separate listener object.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, PagerSlidingTabStripTop.TabClick, PagerSlidingTabStripTop.OnPageChange, PhoneDBHandle.OnPhoneFlowSync, AboutFragment.OnRefreshContentListener, ViewPager.OnPageChangeListener, ChooseCountryDialog.OnNationalitySelected {

    /**
     * Request code passed to MyProfileActivity. onActivityResult calls initMe again when this code
     * comes back with result -1, which is Activity.RESULT_OK, so the drawer header shows the
     * edited profile.
     */
    private final int UPDATE_ME = 420;


    //Booleans
    boolean isCallStripHidden = false;
    /**
     * Set at the start of a blur fade. Together with isAnimationStarted it stops onDrawerSlide
     * from starting a second fade while one is running. Slide events arrive many times per drag,
     * so without these guards each event would start another animation.
     */
    boolean isBluringViewVisible = false;
    boolean isAnimationStarted = false;


    /**
     * setAllInactive clears these seven section flags and each setXActive method sets only its
     * own. After any drawer switch, exactly one of them holds. The drawer click handler skips the
     * switch when the tapped section's flag is already true.
     */
    boolean isHomeActive = true;
    boolean isTopUpActive = false;
    boolean isRatesActive = false;
    boolean isInviteActive = false;
    boolean isSupportActive = false;
    boolean isSettingsActive = false;
    boolean isAboutActive = false;
    /**
     * isTypeActive, isBundlesActive and isCallFragmentActive mirror main pager pages 1, 2 and 0,
     * as written by onPageChange. setHomeActive reads them to bring back that page's toolbar
     * buttons when the user returns from a drawer section.
     */
    boolean isTypeActive = false;
    boolean isBundlesActive = false;
    boolean isCallFragmentActive = true;
    /**
     * True while the call pager is slid up over the home content. onBackPressed and the drawer's
     * Home entry close it with closeCallPagerInstant, and onPageSelected tracks call screen names
     * only while it holds.
     */
    boolean isCallPagerOpen = false;
    /**
     * True while the new-message panel covers the home layout. The new-message toolbar button uses
     * it to toggle between openNewMessage and closeNewMessage, and back closes the panel before
     * anything else.
     */
    boolean isNewMessageOpen = false;

    /**
     * Filled once by the global layout listeners in onCreate. setParallaxHeight does nothing until
     * both heights are non-zero, because before layout getHeight returns 0.
     */
    int toolbarHeight = 0;
    int psMaintabStripHeight = 0;
    /**
     * getMyProfile sets this to 1 when the profile response carries a bundle with a non-empty id,
     * and to 0 otherwise.
     */
    int purchasedBundlesNumber = 0;
    /**
     * Counts taps on the version label since the drawer was last opened through openSideBar, which
     * resets it to 0. Only the tenth tap shows the environment dialog. The eleventh and later taps
     * do nothing until the count is reset.
     */
    int numberOfVersionClick = 0;
    /**
     * While true, openSideBar refuses to open the drawer, onBackPressed ignores back when nothing
     * else is open, and dismissLoading plays the completion animation. stopInitView clears it.
     */
    boolean isInitOn = false;
    /**
     * databaseHandle sets this before starting the phone-contact sync, and both outcomes of the
     * web upload in onPhoneFlowSync clear it. While it is set, a second sync cannot start,
     * checkForNewContacts skips its incremental check, and onResume holds back dismissLoading.
     */
    boolean isDatabasehandleRunning = false;

    //Fragments
    FragmentManager frManager;
    /**
     * Adapter of the main pager. initChatNew and initCallNew pass the stored "something new" flags
     * to it to change the chat and call tab titles, then tell the strip to redraw.
     */
    MainPagerAdapter mainPagerAdapter;
    CallPagerAdapter callPagerAdapter;
    /**
     * Pages of the main pager, added in the order call, type and bundles. Page indexes 0, 1 and 2
     * used in onPageChange, onResume and the deep-link handler depend on this order.
     */
    CallFragment frCall;
    TypeFragment frType;
    BundlesFragment frBundles;
    /**
     * Drawer section fragments, created once in initSidebarFragments and reused each time
     * switchContent puts one into the shared frame.
     */
    TopUpFragment frTopUp;
    RatesFragment frRates;
    InviteFragment frInvite;
    SupportFragment frSupport;
    SettingsFragment frSettings;
    AboutFragment frAbout;
    /**
     * Pages of the call pager in the order 0 contacts, 1 favorites and 2 dialpad. This matches the
     * screen names tracked in onTabClicked and onPageSelected.
     */
    ContactsFragment frContacts;
    FavoritesFragment frFavorites;
    DialpadFragment frDialpad;
    /**
     * Created once by initNewMessageFragment and shown in the same shared frame as the drawer
     * sections by openNewMessage.
     */
    NewMessageFragment frNewMessage;

    //Views
    Toolbar toolbar;
    DrawerLayout dlDrawer;
    ViewPager vpMainPager;
    ViewPager vpCallPager;
    PagerSlidingTabStripTop psMainTabStrip;
    /**
     * Strip under the home content. Tapping one of its tabs slides the call pager up through
     * onTabClicked. onPageChange slides the strip itself out of view on any main page other than
     * 0.
     */
    PagerSlidingTabStripTop psCallTabStrip;

    ImageButton ibOpenSidebar;
    /**
     * Close button for the call pager, visible only while the pager is open. Both close paths
     * disable it first, so a second tap cannot run the close animation again while the first is
     * still running.
     */
    ImageButton ibCloseRight;
    ImageButton ibCloseSidebar;
    ImageButton ibNewMessage;
    ImageButton ibOfferWall;
    ImageButton ibPurchasedBundles;
    ImageButton ibBundleSearch;

    TextView tvToolbarTitle;
    TextView tvToolbarTitleThin;
    TextView tvHomeToolbarValue;
    LinearLayout llHomeToolbarRightLayout;
    /**
     * Toolbar balance layout for the top-up section. setTopUpActive makes it visible.
     * setHomeActive, opening or closing the new-message panel, and switchContent to any non-top-up
     * fragment set it invisible.
     */
    LinearLayout rlTopUpAmountLayout;
    TextView tvTopAmountToolbarValue;
    TextView tvNumberOfPurchasedBundles;
    TextView tvInitTitle;

    ScrollView svBottomLayout;
    RelativeLayout rlTopLayoutSidebar;
    /**
     * blBluringView blurs the home content behind the open drawer, and bvBluredAvatar blurs the
     * loaded avatar image in the drawer header.
     */
    BlurringView blBluringView;
    BlurringView bvBluredAvatar;
    View vBluredView;
    View vDisableInit;
    RelativeLayout rlAvatarLayout;
    RelativeLayout rlLetterLayout;
    TextView tvUserName;
    TextView tvUserInitials;
    ImageView ivAvatar;
    ImageView ivBluredAvatar;
    /**
     * Parallax background behind the toolbar and the main tab strip. The tab strip moves it and it
     * swallows its own touches. setParallaxHeight sizes it to the toolbar height plus the strip
     * height.
     */
    HorizontalScrollView hvParallaxBg;


    /**
     * Each drawer entry has a bottom line, a button, an icon and a label. setAllInactive gives all
     * of them the thin inactive look, and each setXActive method restyles its own entry as active.
     */
    View vHomeBottomLine;
    Button btHome;
    ImageView ivHomeIcon;
    TextView tvHomeText;

    View vTopUpBottomLine;
    Button btTopUp;
    TextView tvTopUpText;
    ImageView ivTopUpIcon;
    TextView tvTopUpValue;

    View vRatesBottomLine;
    Button btRates;
    TextView tvRatesText;
    ImageView ivRatesIcon;

    View vInviteBottomLine;
    Button btInvite;
    ImageView ivInviteIcon;
    TextView tvInviteText;

    View vSupportBottomLine;
    Button btSupport;
    TextView tvSupportText;
    ImageView ivSupportIcon;

    View vSettingsBottomLine;
    Button btSettings;
    TextView tvSettingsText;
    ImageView ivSettingsIcon;

    View vAboutBottomLine;
    Button btAbout;
    TextView tvAboutText;
    ImageView ivAboutIcon;

    Button btMyProfile;
    Button btInitStartZipt;
    RelativeLayout rlWholeInitView;
    RelativeLayout rlInitLoadingLay;
    ImageView ivInitCheck;
    ImageView ivInitCircle;

    TextView tvZiptVersion;

    RelativeLayout rlHomeLayout;
    /**
     * Drawer panel. initSidebar gives it a minimum width of 80 percent of the screen width, and it
     * consumes touches that land on it.
     */
    FrameLayout llSidebar;
    /**
     * Shared frame that holds either a drawer section or the new-message panel. It is shown in
     * place of rlHomeLayout, or slides over it.
     */
    FrameLayout flMainFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Reports the screen view before any other setup step runs.
        Tools.trackScreen("Home");
        // Runs before any view lookup. This step only starts ChatActivity, shows a bonus dialog or
        // cancels a notification, so it needs none of the views built below.
        handleFromPush();
        // Resets the bonus ceiling to the base constant on each creation. getMyProfile later
        // raises it when the profile response lists extra events.
        ZiptApp.getSharedPreferences().setCustomFloat("Max bonus available", Const.Bonus.MAX_BONUS);
        // Must be set before initMainViewPager and initCallViewPager, whose adapters are built on
        // this manager, and before switchContent or handleMeError use it.
        frManager = getSupportFragmentManager();
        // Asynchronous. It may show NewVersionDialog later, when the server answers with a larger
        // build number.
        checkForNewVersion();
        // Hands the activity to BillingManager to look for unfinished purchases before the rest of
        // the screen is built.
        BillingManager.checkUncompletedPurchase(this);
        // The order of these calls matters. initToolbar creates hvParallaxBg and the toolbar
        // buttons that initMainViewPager and switchContent use. initSidebar creates the drawer
        // views that setHomeActive restyles. initMainViewPager creates mainPagerAdapter, which
        // initChatNew and initCallNew need. initSidebarFragments creates frTopUp and frAbout,
        // which switchContent compares against.
        initInitView();
        initToolbar();
        initSidebar();
        initMainViewPager();
        initCallViewPager();
        initSidebarFragments();
        initNewMessageFragment();
        // Starts the asynchronous user fetch. Its success path fills the drawer header and the
        // balance, and may start the phone-contact sync.
        initMe();
        initChatNew();
        initCallNew();
        // Uses the stored phone number as the customer id for AppsFlyer. initMe, called above, has
        // already rewritten that number without spaces and dashes.
        AppsFlyerLib.getInstance().setCustomerUserId(ZiptApp.getSharedPreferences().getCustomString("my_phone_number"));
        // The toolbar height is only known after the first layout pass. The listener removes
        // itself on its first call, so the height is read once.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                toolbarHeight = toolbar.getHeight();
            }
        });
        // Reads the strip height the same way and then sizes the parallax background. If the
        // toolbar height is still 0 at that point, setParallaxHeight leaves the background as it
        // is.
        psMainTabStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                psMainTabStrip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                psMaintabStripHeight = psMainTabStrip.getHeight();
                setParallaxHeight();
            }
        });
        // Starts with Home styled as active in the drawer and the home layout shown instead of the
        // shared frame.
        setHomeActive();
        // Pads the toolbar, the drawer header and the About fake toolbar by the status bar height,
        // so their content sits below the status bar.
        Tools.setStatusBarPadding(toolbar, this);
        Tools.setStatusBarPadding(findViewById(R.id.top_layout_sidebar_inner_fot_padding), this);
        Tools.setStatusBarPadding(findViewById(R.id.fake_toolbar_for_about), this);
        // The activity is the page listener of both pagers. onPageSelected hides the keyboard on
        // any page change and tracks call screen names only while the call pager is open.
        vpMainPager.addOnPageChangeListener(this);
        vpCallPager.addOnPageChangeListener(this);
        // Updates the daily open counter used for the login loyalty reward.
        countOpenTimes();
        // Starts ZiptService with the stored phone number and push token.
        startZiptService();
        // Runs once per install until the AdjustNationality flag is stored. It fills in the user's
        // nationality from the country phone code.
        refactorNationality();
        chooseAreaCode();
        // Runs last because its cases move the main pager and switch drawer sections, which only
        // works after both are built.
        handleFromPushDeepLink();
        Tools.initMixPanel(this, false);
        // Cleared on every creation. onPageChange reads this flag in its bundles branch.
        ZiptApp.getSharedPreferences().setCustomBoolean("IsDiscoverFirstTime", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These receivers stay registered while paused; a resume registers each one once again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBalanceReceiver);
        // Unregistering first means a receiver that is already registered is not added a second
        // time, so one broadcast does not update the view twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBundleNumberReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateBalanceReceiver, new IntentFilter("action_update_balance"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateBundleNumberReceiver, new IntentFilter("ActionBundleNumberNumber"));
        // Keeps the soft keyboard closed when returning to this screen, together with the explicit
        // hide below.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Tools.hideKeyboard(this);
        // Refreshes the balance, the bundle count and the bonus totals from the server on every
        // resume.
        getMyProfile();
        // Asks ProfilePhotoHandle to process its queue on every resume, using the manager from
        // getSpiceOfflineManager.
        ProfilePhotoHandle.processQueue(getSpiceOfflineManager(), this);
        // When another main page is showing, only the call tab title is refreshed from the stored
        // flag. When page 0 is showing, the call "new" flag is cleared because the call page is
        // already on screen, and the call screen view is tracked.
        if (vpMainPager.getCurrentItem() != 0) {
            initCallNew();
        } else {
            ZiptApp.getSharedPreferences().setCustomBoolean("isSomethingNewOnCall", false);
            Tools.trackScreen("Home - Call");
        }
        // checkForNewContacts uploads contacts changed since the last check, and syncZiptContacts
        // uploads the stored users whose ziptType is 1. Both run on each resume.
        checkForNewContacts();
        syncZiptContacts();
        // Covers a sync that ended while the activity was paused: if the overlay is still on and
        // no sync is running, the completion animation plays now.
        if (isInitOn && !isDatabasehandleRunning) {
            dismissLoading();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks from toolbar and drawer views by view id. The drawer section buttons
        // use sidebarOnclickListener instead.
        switch (v.getId()) {
            case R.id.sidebar_ham_btn:
            // The real and the fake hamburger buttons both open the drawer. openSideBar refuses
            // while the overlay is on.
            case R.id.fake_sidebar_ham_btn:
                openSideBar();
                break;
            case R.id.toolbar_right_ic:
                // Disabled first, so a repeated tap during the 500 ms close animation does
                // nothing. onTabClicked enables it again when the pager next opens.
                ibCloseRight.setEnabled(false);
                Tools.hideKeyboard(this);
                // Slides the call pager down by the full screen height over 500 ms, which moves it
                // out of view.
                CustomAnimationUtils.translateY(vpCallPager, 0, Tools.getScreenHeight(this), 500, null);
                TransitionDrawable transition = (TransitionDrawable) psCallTabStrip.getBackground();
                // Reverses the strip background transition that onTabClicked started forward.
                transition.reverseTransition(500);
                CustomAnimationUtils.rotate(ibCloseRight, 500, 0, -180, null);
                // Fading alone leaves the button clickable. Setting it invisible at the end of the
                // fade takes it out of the layout's visible state.
                CustomAnimationUtils.fadeOut(ibCloseRight, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ibCloseRight.setVisibility(View.INVISIBLE);
                    }
                });
                // Restores the strip's inactive tab look and shows the toolbar balance layout
                // again, which onTabClicked had hidden.
                psCallTabStrip.setIconTabInactive();
                llHomeToolbarRightLayout.setVisibility(View.VISIBLE);
                isCallPagerOpen = false;
                break;
            case R.id.toolbar_new_message:
                // The new-message button toggles. The keyboard is hidden only on the opening path,
                // because closeNewMessage hides it itself when its slide ends.
                if (isNewMessageOpen) {
                    closeNewMessage();
                } else {
                    openNewMessage();
                    Tools.hideKeyboard(this);
                }

                break;
            case R.id.btn_bundle_search:
                // The country chosen in this dialog comes back through onNationality, which opens
                // the bundle screen for that country.
                ChooseCountryDialog dialog = ChooseCountryDialog.getInstance(false);
                dialog.setNationalityListener(this);
                dialog.show(getSupportFragmentManager(), ChooseCountryDialog.TAG);
                break;
            case R.id.btn_purchased_bundles:
                // The purchased-bundles button and the toolbar balance text each open a separate
                // activity and change no state here.
                startActivity(new Intent(HomeActivity.this, PurchasedBundlesActivity.class));
                break;
            case R.id.home_toolbar_value:
                startActivity(new Intent(HomeActivity.this, TopUpActivity.class));
                break;
            case R.id.sidebar_hide_btn:
                closeSideBar();
                break;
            case R.id.zipt_version_string:
                // Counts taps since the drawer was last opened. Only the count reaching exactly 10
                // shows a dialog. Later taps pass 10 and show nothing until openSideBar resets the
                // count.
                numberOfVersionClick += 1;
                if (numberOfVersionClick == 10) {
                    // Without a stored "Prod version" key, the dialog offers a switch to Dev, the
                    // same as when the key holds true. Only a stored false offers Prod. Cancel
                    // only dismisses, and OK calls Tools.goToDev or Tools.goToProd.
                    if (ZiptApp.getSharedPreferences().isExist("Prod version")) {
                        if (ZiptApp.getSharedPreferences().getCustomBoolean("Prod version")) {
                            final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, "Go to Dev", "Go to Dev");
                            errorDialog.setButtonLeftText(getString(R.string.keyCancel));
                            errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                                @Override
                                public void onLeftBtnClick() {
                                    errorDialog.dismiss();
                                }
                            });
                            errorDialog.setButtonRightText(getString(R.string.Ok));
                            errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                                @Override
                                public void onRightBtnClick() {
                                    Tools.goToDev(HomeActivity.this);
                                }
                            });
                            errorDialog.show(getSupportFragmentManager(), errorDialog.getTag());
                        } else {
                            final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, "Go to Prod", "Go to Prod");
                            errorDialog.setButtonLeftText(getString(R.string.keyCancel));
                            errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                                @Override
                                public void onLeftBtnClick() {
                                    errorDialog.dismiss();
                                }
                            });
                            errorDialog.setButtonRightText(getString(R.string.Ok));
                            errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                                @Override
                                public void onRightBtnClick() {
                                    Tools.goToProd(HomeActivity.this);
                                }
                            });
                            errorDialog.show(getSupportFragmentManager(), errorDialog.getTag());
                        }
                    } else {
                        final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, "Go to Dev", "Go to Dev");
                        errorDialog.setButtonLeftText(getString(R.string.keyCancel));
                        errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                            @Override
                            public void onLeftBtnClick() {
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.setButtonRightText(getString(R.string.Ok));
                        errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                            @Override
                            public void onRightBtnClick() {
                                Tools.goToDev(HomeActivity.this);
                            }
                        });
                        errorDialog.show(getSupportFragmentManager(), errorDialog.getTag());
                    }

                }
                break;
            case R.id.btn_may_profile:
                // Opens the profile screen with the UPDATE_ME request code, so a successful edit
                // reloads the user in onActivityResult.
                MyProfileActivity.startActivity(true, UPDATE_ME, this);
                break;
        }
    }

    /**
     * Same steps as the close button, but the slide and the rotation last 1 ms, so the pager
     * disappears at once when back or the drawer's Home entry closes it. The toolbar right layout
     * comes back only when the rotation ends. The background transition still reverses over 500
     * ms.
     */
    private void closeCallPagerInstant() {
        ibCloseRight.setEnabled(false);
        Tools.hideKeyboard(this);
        CustomAnimationUtils.translateY(vpCallPager, 0, Tools.getScreenHeight(this), 1, null);
        TransitionDrawable transition = (TransitionDrawable) psCallTabStrip.getBackground();
        transition.reverseTransition(500);
        CustomAnimationUtils.rotate(ibCloseRight, 1, 0, -180, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                llHomeToolbarRightLayout.setVisibility(View.VISIBLE);
                ibCloseRight.setVisibility(View.INVISIBLE);
            }
        });
        psCallTabStrip.setIconTabInactive();
        isCallPagerOpen = false;
    }

    /**
     * Puts the new-message fragment into the shared frame, then slides the frame up from one
     * screen height below over 300 ms. The home layout is hidden only when the slide ends, so it
     * stays visible behind the moving frame.
     */
    private void openNewMessage() {
        Tools.trackScreen("Home - Chat - New message");
        switchContent(frNewMessage);
        flMainFrameLayout.setVisibility(View.VISIBLE);
        rlTopUpAmountLayout.setVisibility(View.INVISIBLE);
        CustomAnimationUtils.translateY(flMainFrameLayout, Tools.getScreenHeight(this), 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hideHomeLayout();
            }
        });
        CustomAnimationUtils.rotate(ibNewMessage, 300, 0, 90, null);
        isNewMessageOpen = true;
    }

    /**
     * The home layout is made visible first, so it shows as the frame slides down. When the slide
     * ends, the frame is hidden and its translation reset to 0, so the next openNewMessage starts
     * from a known position.
     */
    public void closeNewMessage() {
        rlHomeLayout.setVisibility(View.VISIBLE);
        rlTopUpAmountLayout.setVisibility(View.INVISIBLE);
        CustomAnimationUtils.translateY(flMainFrameLayout, 0, Tools.getScreenHeight(this), 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Tools.hideKeyboard(HomeActivity.this);
                flMainFrameLayout.setVisibility(View.INVISIBLE);
                flMainFrameLayout.setTranslationY(0);
            }
        });
        CustomAnimationUtils.rotate(ibNewMessage, 300, 0, -45, null);
        isNewMessageOpen = false;
    }

    /**
     * Used when the drawer's Home entry is tapped with the panel open. It applies the final state
     * of closeNewMessage without the slide, and the button rotation lasts only 1 ms.
     */
    public void closeNewMessageInstant() {
        rlHomeLayout.setVisibility(View.VISIBLE);
        rlTopUpAmountLayout.setVisibility(View.INVISIBLE);
        flMainFrameLayout.setVisibility(View.INVISIBLE);
        flMainFrameLayout.setTranslationY(0);
        CustomAnimationUtils.rotate(ibNewMessage, 1, 0, -45, null);
        isNewMessageOpen = false;
    }

    /**
     * Closes the drawer panel. The drawer listener's slide callback then fades the blur out once
     * the offset drops below 0.80.
     */
    public void closeSideBar() {
        dlDrawer.closeDrawer(llSidebar);
    }

    public void openSideBar() {
        // Resets the version tap counter on every call, even when the drawer stays shut because
        // the overlay is on.
        numberOfVersionClick = 0;
        if (!isInitOn) {
            Tools.hideKeyboard(this);
            dlDrawer.openDrawer(llSidebar);
        }
    }

    /**
     * Asks the drawer whether the panel is open. onBackPressed uses it to close the drawer before
     * leaving the screen.
     */
    public boolean isSideBarOpen() {
        return dlDrawer.isDrawerOpen(llSidebar);
    }

    /**
     * Finds and wires the welcome overlay: a full-screen touch blocker, the overlay itself, its
     * title, a loading area with spinner and check mark, and a start button.
     */
    private void initInitView() {

        vDisableInit = findViewById(R.id.disable_init_view);
        // Both overlay views consume every touch, so nothing beneath them reacts while the overlay
        // is on screen.
        vDisableInit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        rlWholeInitView = (RelativeLayout) findViewById(R.id.loading_contacts_view);
        rlWholeInitView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        tvInitTitle = (TextView) findViewById(R.id.title_txt);
        // Falls back to "User" when no user is cached yet or the cached name is empty. initMe has
        // not finished at this point, so GlobalMe may still be empty.
        tvInitTitle.setText(String.format("%s %s!", getString(R.string.keyWelcomename), GlobalMe.getMe() != null && !TextUtils.isEmpty(GlobalMe.getMe().getName()) ? GlobalMe.getMe().getName() : "User"));
        rlInitLoadingLay = (RelativeLayout) findViewById(R.id.loading_bottom_layout);
        ivInitCircle = (ImageView) findViewById(R.id.img_loading);
        ivInitCheck = (ImageView) findViewById(R.id.img_check);
        btInitStartZipt = (Button) findViewById(R.id.btn_start_zipt);
        // The start button lets the user leave early. It fades the overlay out over 500 ms and
        // then calls stopInitView, the same end step as the automatic path.
        btInitStartZipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomAnimationUtils.fadeOut(rlWholeInitView, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        stopInitView();
                    }
                });
            }
        });
    }

    /**
     * Timeline: the check mark fades in over 500 ms, and as it starts, the spinner fades out. When
     * the check mark is fully shown, the handler waits another 500 ms and then fades both the
     * loading area and the overlay out over 500 ms. stopInitView runs at the end, about 1.5 s
     * after the start.
     */
    private void setDoneInitViewWork() {
        CustomAnimationUtils.fadeIn(ivInitCheck, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                ivInitCheck.setVisibility(View.VISIBLE);
                CustomAnimationUtils.fadeOut(ivInitCircle, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ivInitCircle.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CustomAnimationUtils.fadeOut(rlInitLoadingLay, 500, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                rlInitLoadingLay.setVisibility(View.INVISIBLE);
                            }
                        });
                        CustomAnimationUtils.fadeOut(rlWholeInitView, 500, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                stopInitView();
                            }
                        });
                    }
                }, 500);
            }
        });
    }

    /**
     * Clears isInitOn, removes the overlay from layout, unlocks the drawer so it can be swiped
     * open, and removes the touch blocker.
     */
    private void stopInitView() {
        isInitOn = false;
        rlWholeInitView.setVisibility(View.GONE);

        dlDrawer.setDrawerLockMode(
                DrawerLayout.LOCK_MODE_UNLOCKED);
        vDisableInit.setVisibility(View.GONE);
    }

    /**
     * Looks up the toolbar and its buttons, wires their clicks to onClick, and sets the toolbar as
     * the support action bar.
     */
    private void initToolbar() {
        hvParallaxBg = (HorizontalScrollView) findViewById(R.id.toolbar_parallx_background);
        // The parallax background swallows its own touches. Only the tab strip moves it, through
        // setParallaxView.
        hvParallaxBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        // Zero content insets let the custom toolbar layout use the full width, with no start
        // inset.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ibOpenSidebar = (ImageButton) findViewById(R.id.sidebar_ham_btn);
        ibOpenSidebar.setOnClickListener(this);
        findViewById(R.id.fake_sidebar_ham_btn).setOnClickListener(this);
        tvToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        tvToolbarTitleThin = (TextView) findViewById(R.id.toolbar_title_thin);
        ibCloseRight = (ImageButton) findViewById(R.id.toolbar_right_ic);
        ibCloseRight.setOnClickListener(this);
        ibNewMessage = (ImageButton) findViewById(R.id.toolbar_new_message);
        ibNewMessage.setOnClickListener(this);
        llHomeToolbarRightLayout = (LinearLayout) findViewById(R.id.home_toolbar_right_layout);
        tvHomeToolbarValue = (TextView) findViewById(R.id.home_toolbar_value);
        tvHomeToolbarValue.setOnClickListener(this);
        rlTopUpAmountLayout = (LinearLayout) findViewById(R.id.top_up_toolbar_layout);
        tvTopAmountToolbarValue = (TextView) findViewById(R.id.top_up_toolbar_value);
        ibPurchasedBundles = (ImageButton) findViewById(R.id.btn_purchased_bundles);
        ibPurchasedBundles.setOnClickListener(this);
        ibBundleSearch = (ImageButton) findViewById(R.id.btn_bundle_search);
        ibBundleSearch.setOnClickListener(this);
        tvNumberOfPurchasedBundles = (TextView) findViewById(R.id.tv_number_of_purchased_bundles);
    }

    /**
     * Wires the drawer and lays out its header. The drawer listener only uses slide events, to
     * fade a blur over the home content.
     */
    private void initSidebar() {
        dlDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        dlDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Blur fades in once the slide reaches 0.95 and fades out once it drops below
                // 0.80. Offsets between the two keep the current state, so small drags near the
                // edge do not toggle it. Example: 0.96 fades in, dragging back to 0.85 does
                // nothing, 0.79 fades out.
                if (slideOffset >= 0.95 && !isBluringViewVisible && !isAnimationStarted) {
                    isAnimationStarted = true;
                    CustomAnimationUtils.fadeIn(blBluringView, 750, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // The visible flag flips when the fade starts, not when it ends. Slide
                            // events that arrive during the fade therefore already see the new
                            // state. invalidate makes the blur redraw from the current home
                            // content.
                            isBluringViewVisible = true;
                            blBluringView.invalidate();
                            blBluringView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Releasing the animation guard only when the fade ends keeps the
                            // opposite fade from starting in the middle of this one.
                            isAnimationStarted = false;
                        }
                    });
                } else if (slideOffset < 0.80 && isBluringViewVisible && !isAnimationStarted) {
                    // Fade-out path. Its visible flag is likewise cleared at the start, and the
                    // view is made invisible only after the fade ends.
                    isAnimationStarted = true;
                    CustomAnimationUtils.fadeOut(blBluringView, 500, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            isBluringViewVisible = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            isAnimationStarted = false;
                            blBluringView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Reads the display size in pixels. Only the width is used here.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        llSidebar = (FrameLayout) findViewById(R.id.sidebar_drawer);
        // The panel consumes touches, so taps on empty drawer areas do not reach the content
        // underneath.
        llSidebar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Example: a 1080 px wide screen gives a minimum panel width of (int) 864.0 = 864 px.
        llSidebar.setMinimumWidth((int) (width * 0.8));
        svBottomLayout = (ScrollView) findViewById(R.id.bottom_layout_sidebar);
        rlTopLayoutSidebar = (RelativeLayout) findViewById(R.id.top_layout_sidebar);
        blBluringView = (BlurringView) findViewById(R.id.blurring_view);
        vBluredView = findViewById(R.id.main_home_content);
        // The blur source is the main home content, so the overlay blurs whatever the home screen
        // shows.
        blBluringView.setBlurredView(vBluredView);


        //Re-drawing
        int topLayoutHeight = (int) (Tools.getScreenHeight(this) / 4.5);
        // The header height is the screen height divided by 4.5, cast to int. Example: 1920 px
        // gives 426.67, truncated to 426 px.
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) rlTopLayoutSidebar.getLayoutParams();
        topParams.height = topLayoutHeight;
        rlTopLayoutSidebar.setLayoutParams(topParams);
        //Re-position
        rlAvatarLayout = (RelativeLayout) findViewById(R.id.avatar_layout);
        RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) rlAvatarLayout.getLayoutParams();
        // Centres the avatar on the header's bottom edge. Example: a 426 px header and a 120 px
        // avatar give a top margin of 426 − 60 = 366 px.
        avatarParams.topMargin = topLayoutHeight - (avatarParams.height / 2);
        rlAvatarLayout.setLayoutParams(avatarParams);
        rlLetterLayout = (RelativeLayout) findViewById(R.id.letter_layout);
        tvUserInitials = (TextView) findViewById(R.id.user_initials);
        tvUserName = (TextView) findViewById(R.id.sidebar_user_name);
        ibCloseSidebar = (ImageButton) findViewById(R.id.sidebar_hide_btn);
        ibCloseSidebar.setOnClickListener(this);
        ivAvatar = (ImageView) findViewById(R.id.avatar);
        ivBluredAvatar = (ImageView) findViewById(R.id.sidebar_blured_profile_image);
        bvBluredAvatar = (BlurringView) findViewById(R.id.blurring_view_profile);
        btMyProfile = (Button) findViewById(R.id.btn_may_profile);
        btMyProfile.setOnClickListener(this);
        btHome = (Button) findViewById(R.id.sidebar_btn_home);
        // Every drawer section button shares sidebarOnclickListener, which switches sections and
        // closes the drawer.
        btHome.setOnClickListener(sidebarOnclickListener);
        vHomeBottomLine = findViewById(R.id.home_bottom_line);
        ivHomeIcon = (ImageView) findViewById(R.id.image_home_button);
        tvHomeText = (TextView) findViewById(R.id.home_text_view);
        btTopUp = (Button) findViewById(R.id.sidebar_btn_topup);
        btTopUp.setOnClickListener(sidebarOnclickListener);
        vTopUpBottomLine = findViewById(R.id.top_up_bottom_line);
        ivTopUpIcon = (ImageView) findViewById(R.id.image_top_up_button);
        tvTopUpText = (TextView) findViewById(R.id.top_up_text_view);
        tvTopUpValue = (TextView) findViewById(R.id.top_up_value);
        btRates = (Button) findViewById(R.id.sidebar_btn_rates);
        btRates.setOnClickListener(sidebarOnclickListener);
        vRatesBottomLine = findViewById(R.id.rates_bottom_line);
        ivRatesIcon = (ImageView) findViewById(R.id.image_rates_button);
        tvRatesText = (TextView) findViewById(R.id.rates_text_view);
        btInvite = (Button) findViewById(R.id.sidebar_btn_invite);
        btInvite.setOnClickListener(sidebarOnclickListener);
        vInviteBottomLine = findViewById(R.id.invite_bottom_line);
        ivInviteIcon = (ImageView) findViewById(R.id.image_invite_button);
        tvInviteText = (TextView) findViewById(R.id.invite_text_view);
        btSupport = (Button) findViewById(R.id.sidebar_btn_support);
        btSupport.setOnClickListener(sidebarOnclickListener);
        vSupportBottomLine = findViewById(R.id.support_bottom_line);
        ivSupportIcon = (ImageView) findViewById(R.id.support_invite_button);
        tvSupportText = (TextView) findViewById(R.id.support_text_view);
        btSettings = (Button) findViewById(R.id.sidebar_btn_settings);
        btSettings.setOnClickListener(sidebarOnclickListener);
        vSettingsBottomLine = findViewById(R.id.settings_bottom_line);
        ivSettingsIcon = (ImageView) findViewById(R.id.settings_invite_button);
        tvSettingsText = (TextView) findViewById(R.id.settings_text_view);
        btAbout = (Button) findViewById(R.id.sidebar_btn_about);
        btAbout.setOnClickListener(sidebarOnclickListener);
        vAboutBottomLine = findViewById(R.id.about_bottom_line);
        ivAboutIcon = (ImageView) findViewById(R.id.about_invite_button);
        tvAboutText = (TextView) findViewById(R.id.about_text_view);

        tvZiptVersion = (TextView) findViewById(R.id.zipt_version_string);
        tvZiptVersion.setText(String.format(Locale.getDefault(), "%s %s.%d", getString(R.string.zipt_version), "2.1.1", 104));
        tvZiptVersion.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase helper sees every result first. If it reports the result handled, the
        // method returns. Any exception from it is caught, and the result goes on to PayPalUtils
        // and the base class.
        try {
            if (GoogleBuy.getBuyHelper().handleActivityResult(
                    requestCode, resultCode, data)) {
                return;
            }
        } catch (Exception e) {
        }
        PayPalUtils.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. A successful result for request 66 restores the Home section,
        // and one for UPDATE_ME reloads the user.
        if (requestCode == 66 && resultCode == -1) {
            setHomeActive();
        }
        if (requestCode == UPDATE_ME && resultCode == -1) {
            initMe();
        }
    }

    /**
     * Both the stored number and the number from the server are stripped of spaces and dashes.
     * Example: "+44 20-7946" becomes "+44207946".
     */
    private void initMe() {
        String formattedNumber = ZiptApp.getSharedPreferences().getCustomString("my_phone_number").replace(" ", "").replace("-", "");
        ZiptApp.getSharedPreferences().setCustomString("my_phone_number", formattedNumber);
        // Logs only whether a push token is stored, not the token itself.
        Log.d("SINEK", "token: " + (TextUtils.isEmpty(ZiptApp.getSharedPreferences().getCustomString("push_token")) ? "missing" : "present"));
        UsersSpice.GetMe getMe = new UsersSpice.GetMe();
        // Runs GetMe through the manager from getSpiceOfflineManager. A request failure and a null
        // result both end in handleMeError, whose only button closes the activity.
        getSpiceOfflineManager().execute(getMe, new CustomSpiceListener<Me>(this) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleMeError();
            }

            @Override
            public void onRequestSuccess(Me me) {
                super.onRequestSuccess(me);
                if (me == null) {
                    handleMeError();
                } else {
                    // A non-empty number from the server is normalised the same way as the stored
                    // one, before the user is published through GlobalMe.
                    if (!TextUtils.isEmpty(me.getMyPhoneNumber()))  {
                        String formattedNumber = me.getMyPhoneNumber().replace(" ", "").replace("-", "");
                        me.setMyPhoneNumber(formattedNumber);
                    }
                    // The user is published before the rest of this block runs, because every
                    // following line reads it back through GlobalMe.getMe().
                    GlobalMe.setMe(me);
                    // Asks the freshly loaded user to run its balance alert check.
                    me.checkBalanceAlert();
                    // An empty chat token on the loaded user triggers updateChatToken before the
                    // header is filled.
                    if (TextUtils.isEmpty(GlobalMe.getMe().getChatToken())) {
                        //update chat token if it is empty
                        updateChatToken();
                    }
                    tvUserInitials.setText(Tools.getInitials(GlobalMe.getMe().getName()));
                    tvUserName.setText(GlobalMe.getMe().getName());
                    // Pushes the user's balance to the toolbar, the drawer and the call fragment.
                    // The false argument avoids starting another fetch.
                    setTopUpToolbarAmount((GlobalMe.getMe().getBalance()), false);
                    // A remote photo URL takes priority. The local file path is used only when
                    // there is no URL but the raw path is set. With neither, the initials layout
                    // stays visible.
                    if (!TextUtils.isEmpty(GlobalMe.getMe().getWebPhotoUrl())) {
                        // The blurred header copy is enabled only when loading completes, with the
                        // loaded image view as its source. On failure the blur view stays as it
                        // was.
                        ImageLoader.getInstance().displayImage(GlobalMe.getMe().getWebPhotoUrl(), ivBluredAvatar, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                bvBluredAvatar.setVisibility(View.VISIBLE);
                                bvBluredAvatar.setBlurredView(view);
                                bvBluredAvatar.invalidate();
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                        // The initials are hidden only once a real photo has loaded. Failure or
                        // cancellation leaves them showing.
                        ImageLoader.getInstance().displayImage(GlobalMe.getMe().getWebPhotoUrl(), ivAvatar, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                rlLetterLayout.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    } else if (!TextUtils.isEmpty(GlobalMe.getMe().getUserPhotoRawPath())) {
                        // Local-file branch: the same two loads as the URL branch, reading from
                        // getUserPhotoFilePath.
                        ImageLoader.getInstance().displayImage(GlobalMe.getMe().getUserPhotoFilePath(), ivBluredAvatar, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                bvBluredAvatar.setVisibility(View.VISIBLE);
                                bvBluredAvatar.setBlurredView(view);
                                bvBluredAvatar.invalidate();
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                        ImageLoader.getInstance().displayImage(GlobalMe.getMe().getUserPhotoFilePath(), ivAvatar, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                rlLetterLayout.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }
                    // The contact sync can only start after the user has loaded successfully. A
                    // failed fetch never reaches this line.
                    databaseHandle();
                }
            }
        });
    }

    /**
     * Both title methods copy a stored flag into the adapter and then call notifyDataSetChanged,
     * so the tab strip redraws its titles.
     */
    public void initChatNew() {
        mainPagerAdapter.setChatTitle(ZiptApp.getSharedPreferences().getCustomBoolean("isSomethingNewOnChat"));
        psMainTabStrip.notifyDataSetChanged();
    }

    public void initCallNew() {
        mainPagerAdapter.setCallTitle(ZiptApp.getSharedPreferences().getCustomBoolean("isSomethingNewOnCall"));
        psMainTabStrip.notifyDataSetChanged();
    }

    /**
     * One-button dialog shown on frManager. Its dismiss button also finishes the activity, because
     * the screen cannot run without a user.
     */
    private void handleMeError() {
        final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, null, getString(R.string.e_d_init_me));
        dialog.setButtonLeftText(getString(R.string.dismiss));
        dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
            @Override
            public void onLeftBtnClick() {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show(frManager, ErrorDialog.TAG);
    }

    /**
     * Looks up the shared frame and creates each drawer section fragment once. The instances are
     * reused, so their state lasts across section switches.
     */
    private void initSidebarFragments() {
        flMainFrameLayout = (FrameLayout) findViewById(R.id.main_frame_layout);

        frTopUp = TopUpFragment.newInstance();
        frRates = RatesFragment.newInstance();
        frBundles = BundlesFragment.newInstance();
        frInvite = InviteFragment.newInstance();
        frSupport = SupportFragment.newInstance();
        frSettings = SettingsFragment.newInstance();
        frAbout = AboutFragment.newInstance();

    }

    /**
     * Fragments are tagged with their class name. If a fragment with that tag is already in the
     * manager, no transaction runs, so choosing the section already shown does not recreate it.
     * The top-up amount layout is hidden only when a transaction actually replaces content with
     * something other than TopUpFragment.
     */
    private void switchContent(Fragment fragment) {
        if (frManager.findFragmentByTag(fragment.getClass().toString()) == null)
        {
            if (!frTopUp.getClass().toString().equals(fragment.getClass().toString())) {
                rlTopUpAmountLayout.setVisibility(View.INVISIBLE);
            }
            frManager.beginTransaction().replace(R.id.main_frame_layout, fragment, fragment.getClass().toString()).commit();
        }
        // These lines run on every call, even when no transaction was committed. They hide the
        // call close button and the toolbar right layout, and show the new-message button only for
        // NewMessageFragment.
        ibCloseRight.setVisibility(View.GONE);
        llHomeToolbarRightLayout.setVisibility(View.GONE);
        if (fragment instanceof NewMessageFragment) {
            ibNewMessage.setVisibility(View.VISIBLE);
        } else {
            ibNewMessage.setVisibility(View.GONE);
        }
        // The About header layout is shown only while About is the requested fragment.
        if (frAbout.getClass().toString().equals(fragment.getClass().toString())) {
            findViewById(R.id.about_relative_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.about_relative_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the main pager with its three pages and links it to the main tab strip and the
     * parallax background.
     */
    private void initMainViewPager() {
        rlHomeLayout = (RelativeLayout) findViewById(R.id.home_layout);
        psMainTabStrip = (PagerSlidingTabStripTop) findViewById(R.id.pager_main_tab_strip);
        // The strip scrolls the parallax background as the pager moves, and reports page changes
        // to onPageChange.
        psMainTabStrip.setParallaxView(hvParallaxBg);
        psMainTabStrip.setOnPageChangeListener(this);
        vpMainPager = (ViewPager) findViewById(R.id.main_view_pager);
        // The later setOffscreenPageLimit(2) below is the one in effect. With three pages, a limit
        // of 2 keeps every page alive from any position.
        vpMainPager.setOffscreenPageLimit(3);
        frCall = CallFragment.newInstance();
        frType = TypeFragment.newInstance();
        frBundles = BundlesFragment.newInstance();
        // The order added here defines page indexes 0, 1 and 2 for the whole activity.
        List<Fragment> mainFragmentList = new ArrayList<>();
        mainFragmentList.add(frCall);
        mainFragmentList.add(frType);
        mainFragmentList.add(frBundles);
        mainPagerAdapter = new MainPagerAdapter(frManager, HomeActivity.this, mainFragmentList);
        vpMainPager.setAdapter(mainPagerAdapter);
        vpMainPager.setOffscreenPageLimit(2);
        psMainTabStrip.setViewPager(vpMainPager);
    }

    /**
     * Builds the call pager with its three pages. Tab taps on its strip arrive in onTabClicked.
     */
    private void initCallViewPager() {
        psCallTabStrip = (PagerSlidingTabStripTop) findViewById(R.id.pager_call_tab_strip);
        psCallTabStrip.setTabClickListener(this);
        vpCallPager = (ViewPager) findViewById(R.id.call_view_pager);
        // A limit of 3 with three pages keeps all call pages alive.
        vpCallPager.setOffscreenPageLimit(3);
        frContacts = ContactsFragment.newInstance();
        frFavorites = FavoritesFragment.newInstance();
        frDialpad = DialpadFragment.newInstance();
        List<Fragment> callFragmentList = new ArrayList<>();
        callFragmentList.add(frContacts);
        callFragmentList.add(frFavorites);
        callFragmentList.add(frDialpad);
        callPagerAdapter = new CallPagerAdapter(frManager, callFragmentList);
        vpCallPager.setAdapter(callPagerAdapter);
        psCallTabStrip.setViewPager(vpCallPager);
    }

    /**
     * Creates the new-message fragment once, so opening the panel reuses the same instance.
     */
    private void initNewMessageFragment() {
        frNewMessage = NewMessageFragment.newInstance();
    }

    @Override
    public void onTabClicked() {
        // Only acts while the pager is closed, so a tab tap with the pager already open changes
        // nothing here.
        if (!isCallPagerOpen) {
            Tools.hideKeyboard(this);
            // Re-enables the close button that both close paths disable.
            ibCloseRight.setEnabled(true);
            // Slides the pager up from one screen height below to its place over 500 ms, and fades
            // the close button in.
            CustomAnimationUtils.translateY(vpCallPager, Tools.getScreenHeight(this), 0, 500, null);
            CustomAnimationUtils.fadeIn(ibCloseRight, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    ibCloseRight.setVisibility(View.VISIBLE);
                }
            });
            TransitionDrawable transition = (TransitionDrawable) psCallTabStrip.getBackground();
            // The forward transition takes 300 ms. Closing reverses it over 500 ms.
            transition.startTransition(300);
            vpCallPager.setVisibility(View.VISIBLE);
            llHomeToolbarRightLayout.setVisibility(View.GONE);
            isCallPagerOpen = true;
            // Tracks the call page already selected, because opening the pager does not fire
            // onPageSelected.
            int position = vpCallPager.getCurrentItem();
            if (position == 0) {
                Tools.trackScreen("Home - Call - Contacts");
            } else if (position == 1) {
                Tools.trackScreen("Home - Call - Favorites");
            } else {
                Tools.trackScreen("Home - Call - Dialpad");
            }
        }
    }

    private void setParallaxHeight() {
        // Example: a 168 px toolbar and a 144 px strip give a 312 px parallax background, enough
        // to sit behind both.
        if (toolbarHeight != 0 && psMaintabStripHeight != 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hvParallaxBg.getLayoutParams();
            params.height = toolbarHeight + psMaintabStripHeight;
            hvParallaxBg.setLayoutParams(params);
        }
    }

    @Override
    public void onPageChange(int currentPage) {
        // Duration in ms of the call strip slide below.
        int animationDuration = 100;
        // Page 1 shows the new-message button, and any other page hides it.
        if (currentPage == 1) {
            Tools.trackScreen("Home - Chat");
            ibNewMessage.setVisibility(View.VISIBLE);
            isTypeActive = true;
        } else {
            ibNewMessage.setVisibility(View.GONE);
            isTypeActive = false;
        }
        if (currentPage == 2) {
            isBundlesActive = true;
        } else {
            isBundlesActive = false;
        }
        // On page 2 the bundle toolbar buttons and the badge are shown and the bundles view is
        // tracked. Any other page hides them.
        if (isBundlesActive) {
            if (!ZiptApp.getSharedPreferences().getCustomBoolean("IsDiscoverFirstTime") && !ZiptApp.getSharedPreferences().getCustomBoolean("lowBandwidthCalls")) {
            }
            ibPurchasedBundles.setVisibility(View.VISIBLE);
            ibBundleSearch.setVisibility(View.VISIBLE);
            tvNumberOfPurchasedBundles.setVisibility(View.VISIBLE);
            Tools.trackScreen("Home - Discover");
            ZiptApp.tracker().send(new HitBuilders.EventBuilder("Discover", "Discover - Main tab opened").build());
            Tools.trackEvent(this, "Discover - Main tab opened", null);
        } else {
            ibPurchasedBundles.setVisibility(View.GONE);
            ibBundleSearch.setVisibility(View.GONE);
            tvNumberOfPurchasedBundles.setVisibility(View.GONE);
        }
        // Page 0 clears the call "new" flag and refreshes the call title, because the call page is
        // now on screen. It also brings back the toolbar balance layout.
        if (currentPage == 0) {
            Tools.trackScreen("Home - Call");
            ZiptApp.getSharedPreferences().setCustomBoolean("isSomethingNewOnCall", false);
            initCallNew();
            llHomeToolbarRightLayout.setVisibility(View.VISIBLE);
            isCallFragmentActive = true;
        } else {
            llHomeToolbarRightLayout.setVisibility(View.GONE);
            isCallFragmentActive = false;
        }
        // Back on page 0 with the strip hidden: the strip is made visible at the start and slides
        // up from its own height to 0. Only at the end is the pager anchored above it again, so
        // the pager does not jump during the slide.
        if (currentPage == 0 && isCallStripHidden) {
            ObjectAnimator translateUp = CustomAnimationUtils.translateY(psCallTabStrip, psCallTabStrip.getHeight(), 0, animationDuration, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    psCallTabStrip.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isCallStripHidden = false;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vpMainPager.getLayoutParams();
                    params.addRule(RelativeLayout.ABOVE, psCallTabStrip.getId());
                    vpMainPager.setLayoutParams(params);
                }
            });
            translateUp.start();
            if (frCall != null) {
                // Refreshes the call fragment's balance from the cached user when page 0 becomes
                // visible.
                frCall.setTopUpValue(GlobalMe.getMe().getBalance());
            }
        } else if (currentPage > 0 && !isCallStripHidden) {
            // Leaving page 0 with the strip shown: the anchor is set to 0 at the start, so the
            // pager grows into the space. The strip goes GONE at the end. Moving between pages 1
            // and 2 does nothing, because the strip is already hidden.
            ObjectAnimator translateDown = CustomAnimationUtils.translateY(psCallTabStrip, 0, psCallTabStrip.getHeight(), animationDuration, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vpMainPager.getLayoutParams();
                    params.addRule(RelativeLayout.ABOVE, 0);
                    vpMainPager.setLayoutParams(params);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isCallStripHidden = true;
                    psCallTabStrip.setVisibility(View.GONE);
                }
            });
            translateDown.start();
        }

    }

    private View.OnClickListener sidebarOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaving Home for any section first swaps the home layout for the shared frame, so
            // the section fragment is visible.
            if (v.getId() != R.id.sidebar_btn_home && isHomeActive) {
                hideHomeLayout();
            }
            switch (v.getId()) {
                // Home is restyled only when it was not already active. An open new-message panel
                // or call pager is still closed instantly each time.
                case R.id.sidebar_btn_home:
                    if (!isHomeActive) {
                        setAllInactive();
                        setHomeActive();
                    }
                    if (isNewMessageOpen) {
                        closeNewMessageInstant();
                    }
                    if (isCallPagerOpen) {
                        closeCallPagerInstant();
                    }
                    break;
                // Each section case switches only when that section is not already active. Tapping
                // the current section just closes the drawer below.
                case R.id.sidebar_btn_topup:
                    if (!isTopUpActive) {
                        setAllInactive();
                        setTopUpActive();
                    }
                    break;
                case R.id.sidebar_btn_rates:
                    if (!isRatesActive) {
                        setAllInactive();
                        setRatesActive();
                    }
                    break;
                case R.id.sidebar_btn_invite:
                    if (!isInviteActive) {
                        setAllInactive();
                        setInviteActive();
                    }
                    break;
                case R.id.sidebar_btn_support:
                    if (!isSupportActive) {
                        setAllInactive();
                        setSupportActive();
                    }
                    break;
                case R.id.sidebar_btn_settings:
                    if (!isSettingsActive) {
                        setAllInactive();
                        setSettingsActive();
                    }
                    break;
                case R.id.sidebar_btn_about:
                    if (!isAboutActive) {
                        setAllInactive();
                        setAboutActive();
                    }
                    break;
            }
            // Runs for every entry, including Home and the active section.
            dlDrawer.closeDrawer(llSidebar);
        }
    };

    /**
     * Gives every drawer entry its inactive look and clears its flag. It also hides the bundle
     * toolbar buttons and the About header. Each caller follows it with exactly one setXActive
     * call.
     */
    public void setAllInactive() {
        vHomeBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line));
        ivHomeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_home));
        tvHomeText.setTypeface(FontsHolder.getInstance(this).getTypefaceThin());
        isHomeActive = false;
        vTopUpBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line));
        ivTopUpIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_topup));
        tvTopUpText.setTypeface(FontsHolder.getInstance(this).getTypefaceThin());
        isTopUpActive = false;
        vRatesBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line));
        ivRatesIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_rates));
        tvRatesText.setTypeface(FontsHolder.getInstance(this).getTypefaceThin());
        isRatesActive = false;
        ibPurchasedBundles.setVisibility(View.GONE);
        ibBundleSearch.setVisibility(View.GONE);
        tvNumberOfPurchasedBundles.setVisibility(View.GONE);
        vInviteBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line));
        ivInviteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_invite));
        tvInviteText.setTypeface(FontsHolder.getInstance(this).getTypefaceThin());
        isInviteActive = false;
        vSupportBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line));
        ivSupportIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_support));
        tvSupportText.setTypeface(FontsHolder.getInstance(this).getTypefaceThin());
        isSupportActive = false;
        vSettingsBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line));
        ivSettingsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_settings));
        tvSettingsText.setTypeface(FontsHolder.getInstance(this).getTypefaceThin());
        isSettingsActive = false;
        vAboutBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line));
        ivAboutIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_about));
        tvAboutText.setTypeface(FontsHolder.getInstance(this).getTypefaceThin());
        findViewById(R.id.about_relative_layout).setVisibility(View.GONE);
        isAboutActive = false;
    }

    /**
     * Styles Home as active and shows the home layout. The toolbar buttons of the page the pager
     * was on come back through the flags that onPageChange set.
     */
    private void setHomeActive() {
        vHomeBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line_zipt));
        ivHomeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_home_active));
        tvHomeText.setTypeface(FontsHolder.getInstance(this).getTypefaceRegular());
        // The top-up amount layout belongs to the top-up section, so it is hidden on Home.
        rlTopUpAmountLayout.setVisibility(View.INVISIBLE);
        isHomeActive = true;
        showHomeLayout();
        if (isTypeActive) {
            ibNewMessage.setVisibility(View.VISIBLE);
        }
        if (isCallFragmentActive) {
            llHomeToolbarRightLayout.setVisibility(View.VISIBLE);
        }
        if (isBundlesActive) {
            ibPurchasedBundles.setVisibility(View.VISIBLE);
            ibBundleSearch.setVisibility(View.VISIBLE);
            tvNumberOfPurchasedBundles.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the shared frame for the home layout and the thin section title for the main title.
     */
    private void showHomeLayout() {
        flMainFrameLayout.setVisibility(View.INVISIBLE);
        rlHomeLayout.setVisibility(View.VISIBLE);
        tvToolbarTitleThin.setVisibility(View.INVISIBLE);
        tvToolbarTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the "action_update_balance" local broadcast registered in onResume. It reads the
     * "balance" string extra and shows it without fetching the user again.
     */
    BroadcastReceiver updateBalanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String balance = intent.getExtras().getString("balance");
            setTopUpToolbarAmount(balance, false);
        }
    };

    /**
     * A count above 0 sets the badge text, but the badge becomes visible only while the bundles
     * page is active. A count of 0 or less hides it. Example: 3 received on page 0 sets the text
     * "3" and leaves the badge hidden.
     */
    BroadcastReceiver updateBundleNumberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int number = intent.getExtras().getInt("BundleNumber");
            if (number > 0) {
                tvNumberOfPurchasedBundles.setText(String.valueOf(number));
                if (isBundlesActive) {
                    tvNumberOfPurchasedBundles.setVisibility(View.VISIBLE);
                }
            } else {
                tvNumberOfPurchasedBundles.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shows the shared frame in place of the home layout and hides the toolbar right layout that
     * belongs to the call page.
     */
    public void hideHomeLayout() {
        flMainFrameLayout.setVisibility(View.VISIBLE);
        rlHomeLayout.setVisibility(View.INVISIBLE);
        llHomeToolbarRightLayout.setVisibility(View.GONE);
    }

    /**
     * Same pattern as the other section methods, plus the toolbar amount layout. switchContent
     * does not hide that layout for TopUpFragment, so it stays visible.
     */
    private void setTopUpActive() {
        vTopUpBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line_zipt));
        ivTopUpIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_topup_active));
        tvTopUpText.setTypeface(FontsHolder.getInstance(this).getTypefaceRegular());
        tvToolbarTitle.setVisibility(View.INVISIBLE);
        tvToolbarTitleThin.setVisibility(View.VISIBLE);
        tvToolbarTitleThin.setText(getString(R.string.keyTopup));
        rlTopUpAmountLayout.setVisibility(View.VISIBLE);
        isTopUpActive = true;
        switchContent(frTopUp);
    }

    /**
     * Writes the same "$value" text to three labels and to the call fragment. Example: "12.50"
     * becomes "$12.50". With callInitMe true it first starts a fresh user fetch, which calls back
     * here with false on success, so there is no loop.
     */
    public void setTopUpToolbarAmount(String value, boolean callInitMe) {
        if (callInitMe) {
            initMe();
        }
        tvTopAmountToolbarValue.setText(String.format("$%s", value));
        tvTopUpValue.setText(String.format("$%s", value));
        tvHomeToolbarValue.setText(String.format("$%s", value));
        if (frCall != null) {
            frCall.setTopUpValue(value);
        }
    }

    /**
     * Marks Rates active in the drawer, shows its thin toolbar title and puts the shared
     * RatesFragment into the frame.
     */
    private void setRatesActive() {
        vRatesBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line_zipt));
        ivRatesIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_rates_active));
        tvRatesText.setTypeface(FontsHolder.getInstance(this).getTypefaceRegular());
        tvToolbarTitle.setVisibility(View.INVISIBLE);
        tvToolbarTitleThin.setVisibility(View.VISIBLE);
        tvToolbarTitleThin.setText(getString(R.string.keyRates));
        isRatesActive = true;
        switchContent(frRates);
    }

    /**
     * Marks Invite active in the drawer, shows its title and puts the shared InviteFragment into
     * the frame.
     */
    private void setInviteActive() {
        vInviteBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line_zipt));
        ivInviteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_invite_active));
        tvInviteText.setTypeface(FontsHolder.getInstance(this).getTypefaceRegular());
        tvToolbarTitle.setVisibility(View.INVISIBLE);
        tvToolbarTitleThin.setVisibility(View.VISIBLE);
        tvToolbarTitleThin.setText(getString(R.string.keyInviteEarn));
        isInviteActive = true;
        switchContent(frInvite);
    }

    /**
     * Marks Support active in the drawer, shows its title and puts the shared SupportFragment into
     * the frame.
     */
    private void setSupportActive() {
        vSupportBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line_zipt));
        ivSupportIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_support_active));
        tvSupportText.setTypeface(FontsHolder.getInstance(this).getTypefaceRegular());
        tvToolbarTitle.setVisibility(View.INVISIBLE);
        tvToolbarTitleThin.setVisibility(View.VISIBLE);
        tvToolbarTitleThin.setText(getString(R.string.keySupports));
        isSupportActive = true;
        switchContent(frSupport);
    }

    /**
     * Public, unlike the other section setters. It marks Settings active, shows its title and puts
     * the shared SettingsFragment into the frame.
     */
    public void setSettingsActive() {
        vSettingsBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line_zipt));
        ivSettingsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_settings_active));
        tvSettingsText.setTypeface(FontsHolder.getInstance(this).getTypefaceRegular());
        tvToolbarTitle.setVisibility(View.INVISIBLE);
        tvToolbarTitleThin.setVisibility(View.VISIBLE);
        tvToolbarTitleThin.setText(getString(R.string.keySettings));
        isSettingsActive = true;
        switchContent(frSettings);
    }

    /**
     * Marks About active in the drawer. switchContent also shows the About header layout for this
     * fragment.
     */
    private void setAboutActive() {
        vAboutBottomLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.sidebar_gradient_line_zipt));
        ivAboutIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sidebar_about_active));
        tvAboutText.setTypeface(FontsHolder.getInstance(this).getTypefaceRegular());
        tvToolbarTitle.setVisibility(View.INVISIBLE);
        tvToolbarTitleThin.setVisibility(View.VISIBLE);
        tvToolbarTitleThin.setText(getString(R.string.keyAbout));
        isAboutActive = true;
        switchContent(frAbout);
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: the new-message panel, then the call pager, then
        // the drawer. Only when none is open and the overlay is off does the base class handle
        // back. With the overlay on and nothing open, back does nothing.
        if (isNewMessageOpen) {
            closeNewMessage();
        } else if (isCallPagerOpen) {
            closeCallPagerInstant();
        } else if (isSideBarOpen()) {
            closeSideBar();
        } else if (!isInitOn) {
            super.onBackPressed();
        }
    }

    private void databaseHandle() {
        // Starts the phone-contact sync only when the preferences say a global sync is due and
        // none is running. The flag is set before the call, so a second call while the sync runs
        // sees it. The results arrive in onPhoneFlowSync.
        if (ZiptApp.getSharedPreferences().isTimeForGlobalSync() && !isDatabasehandleRunning) {
            try {
                isDatabasehandleRunning = true;
                PhoneDBHandle.getInstance(this).syncPhoneContacts(getSpiceOfflineManager(), this, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkForNewContacts() {
        // Skipped while a full sync runs. LastModifiedContact returns the changed contacts. If
        // there are any, they go to the web, and both outcomes broadcast
        // "ContactsHaveBeenUpdated". A null or empty result ends without a broadcast.
        if (!isDatabasehandleRunning) {
            UsersSpice.LastModifiedContact call = new UsersSpice.LastModifiedContact(this);
            getSpiceOfflineManager().execute(call, new CustomSpiceListener<DBUsersHelper>() {
                @Override
                public void onRequestSuccess(DBUsersHelper result) {
                    super.onRequestSuccess(result);
                    if (result != null
                            && result.getListOfUsers() != null
                            && !result.getListOfUsers().isEmpty()) {
                        UsersApi.ContactsSyncWeb webSync = new UsersApi.ContactsSyncWeb(result.getListOfUsers(), true);
                        getSpiceManager().execute(webSync, new CustomSpiceListener<Boolean>(HomeActivity.this, false) {
                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                super.onRequestFailure(spiceException);
                                notifyAboutContactsUpdate();
                            }

                            @Override
                            public void onRequestSuccess(Boolean aBoolean) {
                                super.onRequestSuccess(aBoolean);
                                notifyAboutContactsUpdate();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sends the "ContactsHaveBeenUpdated" local broadcast. The contact screens listening for it
     * can reload.
     */
    private void notifyAboutContactsUpdate() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ContactsHaveBeenUpdated"));
    }

    @Override
    public void onPhoneFlowSync(List<Users> usersList) {
        // Runs after the phone contacts have been read. It first asks ProfilePhotoHandle to
        // process its queue again, then uploads the user list.
        ProfilePhotoHandle.processQueue(getSpiceOfflineManager(), this);
        UsersApi.ContactsSyncWeb webSync = new UsersApi.ContactsSyncWeb(usersList);

        // The upload uses its own manager, started on the application context and separate from
        // the activity's managers. Both outcomes call dismissLoading, clear
        // isDatabasehandleRunning and call shouldStop on that manager.
        final SpiceManager sp = new CustomSpiceManager(SpringService.class);
        sp.start(getApplicationContext());
        sp.execute(webSync, new CustomSpiceListener<Boolean>(this, false) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                dismissLoading();
                isDatabasehandleRunning = false;
                sp.shouldStop();
            }

            @Override
            public void onRequestSuccess(Boolean aBoolean) {
                super.onRequestSuccess(aBoolean);
                dismissLoading();
                isDatabasehandleRunning = false;
                sp.shouldStop();
            }
        });
    }

    private void dismissLoading() {
        // Only does something while the overlay is on. It plays the completion animation and
        // stores "IsInitDialogShown" as true.
        if (isInitOn) {
            setDoneInitViewWork();
            ZiptApp.getSharedPreferences().setCustomBoolean("IsInitDialogShown", true);
        }
    }

    private void syncZiptContacts() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The AsyncTask only queues a DBFlow select of the users whose ziptType is 1,
                // ordered by lower-case name. The result listener then uploads that list, and
                // broadcasts the contacts update only when the web call returns false.
                TransactionManager.getInstance().addTransaction(new SelectListTransaction<>(new Select().from(Users.class).where(Condition.column("ziptType").eq(1)).orderBy("LOWER(name)"), new TransactionListenerAdapter<List<Users>>() {
                            @Override
                            public void onResultReceived(List<Users> usersList) {
                                if (usersList != null && !usersList.isEmpty()) {
                                    UsersApi.ContactsSyncWeb webSync = new UsersApi.ContactsSyncWeb(usersList, true);
                                    getSpiceManager().execute(webSync, new CustomSpiceListener<Boolean>(HomeActivity.this, false) {
                                        @Override
                                        public void onRequestSuccess(Boolean aBoolean) {
                                            super.onRequestSuccess(aBoolean);
                                            if (!aBoolean) {
                                                notifyAboutContactsUpdate();
                                            }
                                        }
                                    });
                                }
                            }
                        }));
                return null;
            }
        }.execute();
    }

    @Override
    public void onContentRefreshed() {
        // The About fragment changed content that may lie behind the blur, so the blur redraws
        // from its source.
        blBluringView.invalidate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Final unregistration of the two receivers that onResume registers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBalanceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBundleNumberReceiver);
    }

    private void startZiptService() {
        // Passes the action "start" with the stored phone number and push token as extras to
        // ZiptService.
        String phoneNumber = ZiptApp.getSharedPreferences().getCustomString("my_phone_number");
        String pushToken = ZiptApp.getSharedPreferences().getCustomString("push_token");
        Intent intent = new Intent(HomeActivity.this, ZiptService.class);
        intent.putExtra("action", "start");
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("token", pushToken);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The Branch session runs only for accounts marked as created. Its identity is the cached
        // user's phone number, so it relies on GlobalMe holding a user.
        if (ZiptApp.getSharedPreferences().getCustomBoolean("is_account_created")) {

            final Branch branch = Branch.getInstance(this);
            branch.setIdentity(GlobalMe.getMe().getMyPhoneNumber());

            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    try {
                        // Reports "custom_register" only for a first session opened from a link.
                        // The link must carry a phone_number, with no Branch error, that differs
                        // from the user's own number. The report includes both numbers.
                        if (referringParams.getBoolean("+clicked_branch_link")) {
                            if (referringParams.getBoolean("+is_first_session")) {
                                if (error == null && referringParams.has("phone_number")) {
                                    String initiatorPhoneNumber = referringParams.getString("phone_number");
                                    if (!initiatorPhoneNumber.equals(GlobalMe.getMe().getMyPhoneNumber())) {
                                        JSONObject params = new JSONObject();
                                        params.put("initiator_phone_number", initiatorPhoneNumber);
                                        params.put("my_phone_number", GlobalMe.getMe().getMyPhoneNumber());
                                        branch.userCompletedAction("custom_register", params);
                                        // The invite method defaults to "Unknown" when the link
                                        // data has no invite_method.
                                        String inviteMethod = "Unknown";
                                        if (referringParams.has("invite_method")) {
                                            inviteMethod = referringParams.getString("invite_method");
                                        }
                                        new HashMap<String, String>().put("Invite method", inviteMethod);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A missing key ends the referral block here. The update check below sits
                        // in its own try, so it still runs.
                        e.printStackTrace();
                    }
                    try {
                        // An "update" value of "1" shows a thanks-for-update info dialog. Any
                        // exception here, including a missing key, is ignored.
                        if (referringParams.getString("update").equals("1")) {
                            ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.INFO, null, getString(R.string.notice), getString(R.string.thanks_for_update));
                            errorDialog.show(frManager, ErrorDialog.TAG);
                        }
                    } catch (Exception e) {

                    }
                }
            }, getIntent().getData(), this);
        }
    }

    private void checkForNewVersion() {
        // Compares the server build number with 104, the build shown in the version label.
        // Example: "105" shows NewVersionDialog with the server's texts and forced flag, and "104"
        // shows nothing. A non-numeric value throws and is ignored.
        UsersApi.GetVersion getVersion = new UsersApi.GetVersion();
        getSpiceManager().execute(getVersion, new CustomSpiceListener<NewVersion>(HomeActivity.this, false) {
            @Override
            public void onRequestSuccess(NewVersion newVersion) {
                super.onRequestSuccess(newVersion);
                if (newVersion != null && newVersion.success) {
                    try {
                        if (Integer.parseInt(newVersion.data.buildVersion) > 104) {
                            NewVersionDialog.getInstance(newVersion.data.forced, newVersion.data.updateTitle, newVersion.data.updateText, newVersion.data.continueButton, newVersion.data.upgradeButton).show(getSupportFragmentManager(), "NewVersionDialogTag");
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent, so the next onStart passes the new link data to Branch. The
        // push extra handlers in onCreate do not run again.
        setIntent(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (isCallPagerOpen) {
            if (position == 0) {
                Tools.trackScreen("Home - Call - Contacts");
            } else if (position == 1) {
                Tools.trackScreen("Home - Call - Favorites");
            } else {
                Tools.trackScreen("Home - Call - Dialpad");
            }
        }
        Tools.hideKeyboard(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void refreshBonus() {
        // After the base class refreshes, the invite list reloads only if Invite is the active
        // section. The balance then comes from the cached user.
        super.refreshBonus();
        if (frBundles != null && isBundlesActive) {
        }
        if (frInvite != null && isInviteActive) {
            frInvite.refreshInvites();
        }
        setTopUpToolbarAmount(GlobalMe.getMe().getBalance(), false);
    }

    @Override
    public void refreshBalance(String balance) {
        super.refreshBalance(balance);
        setTopUpToolbarAmount(balance, false);
    }

    private void handleFromPush() {
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // A chat push opens ChatActivity with all of this intent's extras, on top of this
            // activity.
            if (extras.containsKey("from_push_message")) {


                Intent intent = new Intent(HomeActivity.this, ChatActivity.class);
                intent.putExtras(getIntent().getExtras());
                startActivity(intent);
            }

            // A bonus push shows GetBonusDialog built from the bonus_type and bonus_completed
            // extras.
            if (extras.containsKey("from_push_bonus")) {
                int bonusType = getIntent().getExtras().getInt("bonus_type");
                boolean completed = getIntent().getExtras().getBoolean("bonus_completed");
                GetBonusDialog getBonusDialog = GetBonusDialog.getInstance(bonusType, completed);
                getBonusDialog.show(getSupportFragmentManager(), GetBonusDialog.TAG);
            }

            // A missed-call push cancels the notification with id 100.
            if (extras.containsKey("from_push_missed_call")) {
                NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancel(100);
            }
        }
    }

    private void handleFromPushDeepLink() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("from_push_deep_link")) {
                // A missing "Screen" extra gives 0, which falls to default and does nothing.
                int screen = getIntent().getIntExtra("Screen", 0);
                // Screen mapping: 2 selects page 1, and 3, 5 and 6 select page 2. 7, 8, 10, 11 and
                // 12 switch to Top up, Rates, Invite, Support and Settings. 9 selects Home and
                // page 2. Each section case calls hideHomeLayout itself, because the drawer
                // listener that normally does it is bypassed.
                switch (screen) {
                    case 2:
                        vpMainPager.setCurrentItem(1, true);
                        break;
                    case 3:
                        vpMainPager.setCurrentItem(2, true);
                        break;
                    case 5:
                        vpMainPager.setCurrentItem(2, true);
                        break;
                    case 6:
                        vpMainPager.setCurrentItem(2, true);
                        break;
                    case 7:
                        if (!isTopUpActive) {
                            hideHomeLayout();
                            setAllInactive();
                            setTopUpActive();
                        }
                        break;
                    case 8:
                        if (!isRatesActive) {
                            hideHomeLayout();
                            setAllInactive();
                            setRatesActive();
                            // Besides Rates, opens the single-rate screen when the intent carries
                            // both the country name and the country code.
                            if (getIntent().getExtras().containsKey("ExtraCountryName") && getIntent().getExtras().containsKey("ExtraCountryCode")) {
                                SingleRateActivity.StartActivity(getIntent().getStringExtra("ExtraCountryName"), getIntent().getStringExtra("ExtraCountryCode"), this);
                            }
                        }
                        break;
                    case 9:
                        if (!isBundlesActive) {
                            hideHomeLayout();
                            setAllInactive();
                            setHomeActive();
                            vpMainPager.setCurrentItem(2, true);
                        }
                        break;
                    case 10:
                        if (!isInviteActive) {
                            hideHomeLayout();
                            setAllInactive();
                            setInviteActive();
                        }
                        break;
                    case 11:
                        if (!isSupportActive) {
                            hideHomeLayout();
                            setAllInactive();
                            setSupportActive();
                        }
                        break;
                    case 12:
                        if (!isSettingsActive) {
                            hideHomeLayout();
                            setAllInactive();
                            setSettingsActive();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void countOpenTimes() {
        // Dates use "yyyy/MM/dd" strings, so days are compared by string equality. The first run
        // stores today as both the saved day and the start date, with a counter of 1.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String currentDate = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        if (ZiptApp.getSharedPreferences().getCustomString("Saved day").equals("")) {
            ZiptApp.getSharedPreferences().setCustomString("Start counter date", currentDate);
            ZiptApp.getSharedPreferences().setCustomString("Saved day", currentDate);
            ZiptApp.getSharedPreferences().setCustomInt("Open counter", 1);
        }
        String savedDay = ZiptApp.getSharedPreferences().getCustomString("Saved day");
        String startDate = ZiptApp.getSharedPreferences().getCustomString("Start counter date");
        if (!savedDay.equals(currentDate)) {
            // 86400000L ms per day times 30 is 2,592,000,000 ms. That is above Integer.MAX_VALUE,
            // so the long literal avoids overflow. The branch runs only when the last counted day
            // is exactly 30 days ago. It reports "login_loyalty" through Branch only if the
            // counter equals 20, and changes nothing otherwise.
            if (savedDay.equals(simpleDateFormat.format(new Date(System.currentTimeMillis() - 86400000L * 30)))) {
                if (ZiptApp.getSharedPreferences().getCustomInt("Open counter") == 20) {
                    ZiptApp.getSharedPreferences().setCustomBoolean("Login loyalty finished", true);
                    final Branch branch = Branch.getInstance(this);
                    branch.setIdentity(GlobalMe.getMe().getMyPhoneNumber());
                    branch.initSession(new Branch.BranchReferralInitListener() {
                        @Override
                        public void onInitFinished(JSONObject referringParams, BranchError error) {
                            if (error == null) {
                                branch.userCompletedAction("login_loyalty");
                            }
                        }
                    }, getIntent().getData(), this);
                }
            } else {
                // On any other new day the counter goes up by 1 and the saved day moves to today,
                // until loyalty is finished. Example: counter 5 saved yesterday becomes 6 saved
                // today.
                if (!ZiptApp.getSharedPreferences().getCustomBoolean("Login loyalty finished")) {
                    ZiptApp.getSharedPreferences().setCustomInt("Open counter", ZiptApp.getSharedPreferences().getCustomInt("Open counter") + 1);
                    ZiptApp.getSharedPreferences().setCustomString("Saved day", currentDate);
                }
            }
        }
    }
    /**
     * Public entry that shows the Invite section without checking whether it is already active.
     */
    public void getInviteFragment() {
        hideHomeLayout();
        setAllInactive();
        setInviteActive();
    }

    private void getMyProfile() {
        UsersApi.GetMyProfile getMyProfile = new UsersApi.GetMyProfile(this);
        // Runs on every resume. The whole update needs data.bonus to be present. Without it,
        // nothing changes here, not even the balance or the bundle count.
        getSpiceManager().execute(getMyProfile, new CustomSpiceListener<MeApiResponse>(getActivity()) {
            @Override
            public void onRequestSuccess(MeApiResponse meApiResponse) {
                super.onRequestSuccess(meApiResponse);
                if (meApiResponse != null && meApiResponse.data != null && meApiResponse.data.bonus != null) {
                    if (meApiResponse != null && meApiResponse.success && meApiResponse.data != null && meApiResponse.data.bundles != null && !TextUtils.isEmpty(meApiResponse.data.bundles.getId())) {
                        purchasedBundlesNumber = 1;
                    } else {
                        purchasedBundlesNumber = 0;
                    }
                    if (!TextUtils.isEmpty(meApiResponse.data.balance)) {
                        setTopUpToolbarAmount(meApiResponse.data.balance, false);
                    }
                    // Only when the branch bonus block is present are all stored totals set to
                    // zero first. The sums below then rebuild from this response instead of adding
                    // to earlier runs.
                    if (meApiResponse.data.bonus.branch != null) {
                        ZiptApp.getSharedPreferences().setCustomFloat("Total invite and earn", 0);
                        ZiptApp.getSharedPreferences().setCustomInt("Top up first", 0);
                        ZiptApp.getSharedPreferences().setCustomInt("Top up second", 0);
                        ZiptApp.getSharedPreferences().setCustomInt("Top up third", 0);
                        ZiptApp.getSharedPreferences().setCustomInt("Top up bonus sum", 0);
                        ZiptApp.getSharedPreferences().setCustomInt("First bundle sum", 0);
                        ZiptApp.getSharedPreferences().setCustomFloat("Custom register sum", 0);
                        ZiptApp.getSharedPreferences().setCustomFloat("Login Loyalty sum", 0);
                        ZiptApp.getSharedPreferences().setCustomFloat("First top up sum", 0);
                        ZiptApp.getSharedPreferences().setCustomFloat("Supersonic bonus sum", 0);
                        // Tier sums are cast to int at each step. Example: amounts 1.5 and 2.5
                        // give (int)(0 + 1.5) = 1, then (int)(1 + 2.5) = 3.
                        if (meApiResponse.data.bonus.branch.first_tier_topup != null) {
                            for (int i = 0; i < meApiResponse.data.bonus.branch.first_tier_topup.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomInt("Top up first", (int) (ZiptApp.getSharedPreferences().getCustomInt("Top up first") + meApiResponse.data.bonus.branch.first_tier_topup.get(i).amount));
                            }
                        }
                        if (meApiResponse.data.bonus.branch.second_tier_topup != null) {
                            for (int i = 0; i < meApiResponse.data.bonus.branch.second_tier_topup.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomInt("Top up second", (int) (ZiptApp.getSharedPreferences().getCustomInt("Top up second") + meApiResponse.data.bonus.branch.second_tier_topup.get(i).amount));
                            }
                        }
                        if (meApiResponse.data.bonus.branch.third_tier_topup != null) {
                            for (int i = 0; i < meApiResponse.data.bonus.branch.third_tier_topup.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomInt("Top up third", (int) (ZiptApp.getSharedPreferences().getCustomInt("Top up third") + meApiResponse.data.bonus.branch.third_tier_topup.get(i).amount));
                            }
                        }
                        // The first-bundle sum counts entries, not amounts. Example: three entries
                        // store 3.
                        if (meApiResponse.data.bonus.branch.first_bundle != null) {
                            ZiptApp.getSharedPreferences().setCustomBoolean("First bundle", true);
                            for (int i = 0; i < meApiResponse.data.bonus.branch.first_bundle.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomInt("First bundle sum", ZiptApp.getSharedPreferences().getCustomInt("First bundle sum") + 1);
                            }
                        }
                        // The custom-register amounts are summed as a float and stored once.
                        if (meApiResponse.data.bonus.branch.custom_register != null) {
                            float num = 0;
                            for (int i = 0; i < meApiResponse.data.bonus.branch.custom_register.size(); i++) {
                                num += meApiResponse.data.bonus.branch.custom_register.get(i).amount;
                            }
                            ZiptApp.getSharedPreferences().setCustomFloat("Custom register sum", num);
                        }
                        // Each entry overwrites the loyalty sum, so the last entry's amount
                        // remains. Example: amounts 1.0 and 2.0 store 2.0.
                        if (meApiResponse.data.bonus.branch.login_loyalty != null) {
                            ZiptApp.getSharedPreferences().setCustomBoolean("Login Loyalty", true);
                            for (int i = 0; i < meApiResponse.data.bonus.branch.login_loyalty.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomFloat("Login Loyalty sum", meApiResponse.data.bonus.branch.login_loyalty.get(i).amount);
                            }
                        }
                        // top_up_1 to top_up_6 each overwrite "First top up sum" with their last
                        // entry. Later lists win: if top_up_1 and top_up_3 are both present, the
                        // value from top_up_3 remains.
                        if (meApiResponse.data.bonus.branch.top_up_1 != null) {
                            ZiptApp.getSharedPreferences().setCustomBoolean("First top up", true);
                            ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);
                            for (int i = 0; i < meApiResponse.data.bonus.branch.top_up_1.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomFloat("First top up sum", meApiResponse.data.bonus.branch.top_up_1.get(i).amount);
                            }
                        }
                        if (meApiResponse.data.bonus.branch.top_up_2 != null) {
                            ZiptApp.getSharedPreferences().setCustomBoolean("First top up", true);
                            ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);
                            for (int i = 0; i < meApiResponse.data.bonus.branch.top_up_2.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomFloat("First top up sum", meApiResponse.data.bonus.branch.top_up_2.get(i).amount);
                            }
                        }
                        if (meApiResponse.data.bonus.branch.top_up_3 != null) {
                            ZiptApp.getSharedPreferences().setCustomBoolean("First top up", true);
                            ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);
                            for (int i = 0; i < meApiResponse.data.bonus.branch.top_up_3.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomFloat("First top up sum", meApiResponse.data.bonus.branch.top_up_3.get(i).amount);
                            }
                        }
                        if (meApiResponse.data.bonus.branch.top_up_4 != null) {
                            ZiptApp.getSharedPreferences().setCustomBoolean("First top up", true);
                            ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);
                            for (int i = 0; i < meApiResponse.data.bonus.branch.top_up_4.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomFloat("First top up sum", meApiResponse.data.bonus.branch.top_up_4.get(i).amount);
                            }
                        }
                        if (meApiResponse.data.bonus.branch.top_up_5 != null) {
                            ZiptApp.getSharedPreferences().setCustomBoolean("First top up", true);
                            ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);
                            for (int i = 0; i < meApiResponse.data.bonus.branch.top_up_5.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomFloat("First top up sum", meApiResponse.data.bonus.branch.top_up_5.get(i).amount);
                            }
                        }
                        if (meApiResponse.data.bonus.branch.top_up_6 != null) {
                            ZiptApp.getSharedPreferences().setCustomBoolean("First top up", true);
                            ZiptApp.getSharedPreferences().setCustomBoolean("IsTopUpDoneOnce", true);
                            for (int i = 0; i < meApiResponse.data.bonus.branch.top_up_6.size(); i++) {
                                ZiptApp.getSharedPreferences().setCustomFloat("First top up sum", meApiResponse.data.bonus.branch.top_up_6.get(i).amount);
                            }
                        }
                        // "First top up" becomes false only when all six lists are absent.
                        // "IsTopUpDoneOnce" is never cleared here.
                        if (meApiResponse.data.bonus.branch.top_up_6 == null
                                && meApiResponse.data.bonus.branch.top_up_5 == null
                                && meApiResponse.data.bonus.branch.top_up_4 == null
                                && meApiResponse.data.bonus.branch.top_up_3 == null
                                && meApiResponse.data.bonus.branch.top_up_2 == null
                                && meApiResponse.data.bonus.branch.top_up_1 == null) {
                            ZiptApp.getSharedPreferences().setCustomBoolean("First top up", false);
                        }
                        // The bonus ceiling is the base constant plus the sum of the event
                        // amounts. Example: events of 0.5 and 1.5 raise it by 2.0. Without events
                        // it is reset to the base constant.
                        if (meApiResponse.data.bonus.supersonic != null
                                && meApiResponse.data.bonus.supersonic.events != null) {
                            float num = 0;
                            for (int i = 0; i < meApiResponse.data.bonus.supersonic.events.size(); i++) {
                                num += meApiResponse.data.bonus.supersonic.events.get(i).amount;
                            }
                            float max_bonus = Const.Bonus.MAX_BONUS + num;
                            ZiptApp.getSharedPreferences().setCustomFloat("Max bonus available", max_bonus);
                            ZiptApp.getSharedPreferences().setCustomFloat("Supersonic bonus sum", num);
                        } else {
                            ZiptApp.getSharedPreferences().setCustomFloat("Max bonus available", Const.Bonus.MAX_BONUS);
                        }
                        // Stored as int from the three tier totals. Example: 1, 3 and 0 give 4.
                        ZiptApp.getSharedPreferences().setCustomInt("Top up bonus sum", ZiptApp.getSharedPreferences().getCustomInt("Top up first") +
                                ZiptApp.getSharedPreferences().getCustomInt("Top up second") +
                                ZiptApp.getSharedPreferences().getCustomInt("Top up third"));
                        float topUpFirst = ZiptApp.getSharedPreferences().getCustomInt("Top up first");
                        float topUpSecond = ZiptApp.getSharedPreferences().getCustomInt("Top up second");
                        float topUpThird = ZiptApp.getSharedPreferences().getCustomInt("Top up third");
                        float customRegisterSum = ZiptApp.getSharedPreferences().getCustomFloat("Custom register sum");
                        float loginLoyaltySum = ZiptApp.getSharedPreferences().getCustomFloat("Login Loyalty sum");
                        float firstBundleSum = ZiptApp.getSharedPreferences().getCustomInt("First bundle sum");
                        float firstTopUpSum = ZiptApp.getSharedPreferences().getCustomFloat("First top up sum");
                        float supersonicBonusSum = ZiptApp.getSharedPreferences().getCustomFloat("Supersonic bonus sum");
                        // Total of the eight parts read back from preferences. Example: tiers 1, 3
                        // and 0, register 2.0, loyalty 1.0, bundles 3, first top-up 5.0 and
                        // supersonic 2.0 give 17.0.
                        float totalInviteAndEarn = topUpFirst + topUpSecond + topUpThird + customRegisterSum + loginLoyaltySum + firstBundleSum + firstTopUpSum + supersonicBonusSum;
                        ZiptApp.getSharedPreferences().setCustomFloat("Total invite and earn", totalInviteAndEarn);
                        if (frBundles != null) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the type fragment to reload its chat list from the database.
     */
    public void refreshChatList() {
        frType.getChatListFromDb();
    }

    private void refactorNationality() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs until "AdjustNationality" is stored as true, and only with a loaded user
                // that has a country phone code. The work happens on the AsyncTask's background
                // thread, including the user save.
                if (!ZiptApp.getSharedPreferences().getCustomBoolean("AdjustNationality")
                        && GlobalMe.getMe() != null && GlobalMe.getMe().getMyCountryPhoneCode() != null) {

                    // The leading "+" is removed to match the resource entries. Example: "+44"
                    // becomes "44".
                    String formattedPhoneCountryCode = GlobalMe.getMe().getMyCountryPhoneCode().replace("+", "");
                    //we take our country phone codes
                    String[] countryEntries = getResources().getStringArray(R.array.countries_phone_iso);

                    // Each entry is split on commas into three fields for Country. The first match
                    // with a non-empty ISO code sets and saves the nationality, stores the flag
                    // and stops the loop. With no match the flag stays unset, and the next
                    // creation tries again.
                    for (String entry : countryEntries) {
                        String[] fields = entry.split(",");
                        Country country = new Country(fields[0], fields[1], fields[2]);
                        if (country.getCountryPhoneCode().equals(formattedPhoneCountryCode)) {
                            //now we have our country
                            String nationalityIso = country.getCountryIsoCode();
                            if (!TextUtils.isEmpty(nationalityIso)) {
                                GlobalMe.getMe().setNationality(nationalityIso);
                                GlobalMe.getMe().save();
                                ZiptApp.getSharedPreferences().setCustomBoolean("AdjustNationality", true);
                                break;
                            }
                        }

                    }
                }
                return null;
            }
        }.execute();

    }

    private void chooseAreaCode() {
    }

    @Override
    public void onNationality(Country country) {
        // Opens the bundle screen for the country picked in the dialog from the bundle search
        // button.
        BundleForCountryActivity.startActivity(country, this);
    }



}
