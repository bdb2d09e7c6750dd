/*
 * Shows the details of one calling bundle and lets the user buy it from their account balance.
 * onCreate binds the views and fills them from the bundle through setItemBundle. show works out
 * dates and a per-minute rate, then plays the background fade and body slide animations. The
 * subscribe button leads to buyBundle, which takes one of three paths: a top-up prompt when the
 * price exceeds the balance, a confirm prompt when a bundle was already bought, or a direct
 * subscribe request. On success the request handlers broadcast the new balance and a bundle count,
 * close this dialog and show a notice.
 */
package com.draronia.android.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.BundleForCountryActivity;
import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeSidebar.BundlesFragment;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.BundleApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The context passed in must be an Activity, because the spice listeners cast it. The owner
 * activity set in the constructor is read later by the Branch session setup and the bundle-count
 * broadcast.
 */
public class BundleDialog extends AlertDialog {

    TextView tvCountryNetwork;
    TextView tvExpires;
    TextView tvMinutesIncluded;
    TextView tvPrefixes;
    private Context mContext;
    private int color;
    private ZiptBundle ziptBundle;
    FragmentManager fragmentManager;
    String rate;
    /**
     * These hold "0" or an empty string until show fills them: both dates as yyyy-MM-dd and the
     * name as "name description".
     */
    String bundleExpirationDate = "0";
    String bundleCreatedDate = "0";
    String bundleNameDesc = "";

    private RelativeLayout relBackground;
    private RelativeLayout relDialogBody;

    /**
     * act becomes the owner activity, so getOwnerActivity() returns it in the purchase handlers.
     * rate is kept only to be reported as the call rate in the purchase result values.
     */
    public BundleDialog(Context context, int theme, int color, ZiptBundle ziptBundle, FragmentManager fragmentManager, String rate, Activity act) {
        super(context, theme);
        this.mContext = context;
        this.color = color;
        this.ziptBundle = ziptBundle;
        this.fragmentManager = fragmentManager;
        this.rate = rate;
        this.setOwnerActivity(act);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.dialog_bundle);


        relBackground = (RelativeLayout) findViewById(R.id.rel_background);

        relDialogBody = (RelativeLayout) findViewById(R.id.bundle_dialog_content);

        tvCountryNetwork = (TextView) findViewById(R.id.country_and_networks_value);
        tvExpires = (TextView) findViewById(R.id.expires_value);
        tvMinutesIncluded = (TextView) findViewById(R.id.minutes_included_value);
        tvPrefixes = (TextView) this.findViewById(R.id.tv_prefixes);
        // Lets the excluded prefixes text scroll inside its own bounds when it is longer than the
        // view.
        tvPrefixes.setMovementMethod(new ScrollingMovementMethod());

        FrameLayout layoutForItemBundle = (FrameLayout) findViewById(R.id.frame_layout_for_bundle_in_dialog);
        // Inflated with attachToRoot false, so it takes its layout params from the frame but is
        // only added at the addView call below.
        View itemBundle = LayoutInflater.from(mContext).inflate(R.layout.item_bundle, layoutForItemBundle, false);
        // Must run after the lookups above. setItemBundle also writes tvMinutesIncluded,
        // tvExpires, tvCountryNetwork and tvPrefixes and sets listeners on relBackground and
        // relDialogBody, so calling it earlier would hit null fields.
        setItemBundle(itemBundle, ziptBundle);
        layoutForItemBundle.addView(itemBundle);

    }

    @Override
    public void show() {


        Tools.trackScreen("Bundles - " + ziptBundle.getName());

        // Converts the period from days to milliseconds in long arithmetic. For example, "30"
        // gives 30*24*60*60*1000 = 2,592,000,000. A non-numeric period throws
        // NumberFormatException here, before super.show, so the dialog is never shown.
        long period = Long.parseLong(ziptBundle.getPeriod()) * 24 * 60 * 60 * 1000;
        // Both dates count from the moment show is called, not from the purchase.
        bundleCreatedDate = Tools.generateDate("yyyy-MM-dd", System.currentTimeMillis());
        bundleExpirationDate = Tools.generateDate("yyyy-MM-dd", System.currentTimeMillis() + period);
        bundleNameDesc = String.format("%s %s", ziptBundle.getName(), ziptBundle.getDescription());

        Map<String, String> values = new HashMap<String, String>();
        values.put("Bundle name", String.format("%s %s", ziptBundle.getName(), ziptBundle.getDescription()));
        values.put("Bundle minutes", ziptBundle.getMinutes());
        // Price per minute. For example, price "5" and minutes "100" give 0.05, which formats as
        // "0.050" followed by the rate label. Minutes "0" gives Infinity rather than throwing,
        // because this is double division.
        double rate = Double.parseDouble(ziptBundle.getPrice()) / Double.parseDouble(ziptBundle.getMinutes());
        DecimalFormat df = new DecimalFormat("0.000");
        String rateLabel = getContext().getString(R.string.keyRatemin);
        String tempRate = String.format("%s%s", df.format(rate), rateLabel);

        values.put("Bundle rate", tempRate);


        // The animations start only after super.show has attached the window. Any exception is
        // printed and swallowed, so a failed show leaves the dialog hidden without crashing the
        // caller.
        try {
            super.show();
            Animation a_black_trans = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_1sec);
            relBackground.startAnimation(a_black_trans);
            Animation a = AnimationUtils.loadAnimation(mContext, R.anim.slide_up_bounce);
            relDialogBody.startAnimation(a);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills the inflated item view with name, minutes and price, styles its background, fills the
     * dialog's detail fields, and wires the close, background and subscribe clicks.
     */
    public void setItemBundle(View itemBundle, final ZiptBundle ziptBundle) {
        TextView titleBundle = (TextView) itemBundle.findViewById(R.id.title_bundle_label);
        titleBundle.setText(ziptBundle.getName());

        TextView minutes_bundle_value_and_label = (TextView) itemBundle.findViewById(R.id.minutes_bundle_value_and_label);
        String minutesNumber = ziptBundle.getMinutes();
        String minutesLabel = getContext().getString(R.string.keyMinutes);
        String tempMinutes = String.format("%s%s", minutesNumber, minutesLabel);
        Spannable spannable = new SpannableString(tempMinutes);
        // Shrinks only the trailing label to 60% size. For example, with minutes "100" and a
        // 4-character label, the text is 7 characters and the span covers indices 3 to 7, leaving
        // the number full size.
        spannable.setSpan(new RelativeSizeSpan(0.6f), tempMinutes.length() - minutesLabel.length(),
                tempMinutes.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        minutes_bundle_value_and_label.setText(spannable);

        TextView price_bundle_value_and_label = (TextView) itemBundle.findViewById(R.id.price_bundle_value_and_label);
        // The price gets a "$" prefix. For example, "4.99" becomes "$4.99" plus the label, and
        // only the label is shrunk below.
        String priceNumber = "$" + ziptBundle.getPrice();
        String priceLabel = getContext().getString(R.string.keyPrice);
        String tempPrice = String.format("%s%s", priceNumber, priceLabel);
        Spannable spannableP = new SpannableString(tempPrice);
        spannableP.setSpan(new RelativeSizeSpan(0.6f), tempPrice.length() - priceLabel.length(),
                tempPrice.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        price_bundle_value_and_label.setText(spannableP);

        ImageView background_image = (ImageView) itemBundle.findViewById(R.id.background_image);

        ShapeDrawable paint = new ShapeDrawable(new RectShape());
        paint.getPaint().setColor(getContext().getResources().getColor(R.color.bundle_pink_1));
        paint.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        paint.getPaint().setStrokeWidth(1);
        // The corner radius is 10dp converted to pixels, for example 20px on a screen with density
        // 2. It rounds the corners of the filled pink rectangle.
        paint.getPaint().setPathEffect(new CornerPathEffect(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, background_image.getResources().getDisplayMetrics()
        )));

        Tools.setBackgroundDrawable(background_image, paint);

        tvMinutesIncluded.setText(ziptBundle.getMinutes());
        // For example, period "30" shows as "30" followed by a space and the days string.
        tvExpires.setText(String.format("%s %s", ziptBundle.getPeriod(), mContext.getString(R.string.days)));


        tvCountryNetwork.setText(String.valueOf(ziptBundle.getCountryCount()));

        // The item's edit or arrow icon is reused as a close button here.
        ImageView ivClose = (ImageView) itemBundle.findViewById(R.id.edit_or_arrow_icon);
        ivClose.setImageResource(R.drawable.ic_navbar_close_plus);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        // Tapping the dimmed area outside the body closes the dialog.
        relBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        // Consumes clicks on the dialog body so they don't reach the background
        relDialogBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
        // The subscribe button is looked up on the dialog's content, not on the inflated item
        // view.
        findViewById(R.id.subscribe_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBundle();
            }
        });



        tvPrefixes.setText(ziptBundle.getExcludedRates());

    }

    /**
     * Returns the expiry date as dd.MM.yyyy in the default locale. For example, period "7" adds
     * 7*86400*1000 = 604,800,000 ms to the current time.
     */
    private String convertBundleExpiresDate(String bundlePeriod) {

        long currentTimeInMilliseconds = System.currentTimeMillis();
        long bundleValidity = 86400;
        long lPeriod = Long.parseLong(bundlePeriod) * bundleValidity * 1000;
        long bundleExpirationDateInMilliseconds = currentTimeInMilliseconds + lPeriod;

        Date expiresDate = new Date(bundleExpirationDateInMilliseconds);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String dateFormatted = sdf.format(expiresDate);
        return dateFormatted;
    }

    /**
     * Checks the balance first, then the "Bundle purchased" flag. A price equal to the balance
     * passes the first check.
     */
    private void buyBundle() {

        boolean subscribedBundle = ZiptApp.getSharedPreferences().getCustomBoolean("Bundle purchased");

        // Both strings are parsed as floats, so a non-numeric price or balance throws
        // NumberFormatException before any prompt appears.
        if (Float.valueOf(ziptBundle.getPrice()) > Float.valueOf(GlobalMe.getMe().getBalance())) {
            // Offers Cancel or Topup, and no request is sent on this path.
            final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null, getContext().getString(R.string.keyBundlewarning), mContext.getString(R.string.you_don_t_have_enough_credit_ngo_to_topup_and_add_credit));


            dialog.setButtonLeftText(getContext().getString(R.string.keyCancel));
            dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                @Override
                public void onLeftBtnClick() {
                    dialog.dismiss();
                }
            });
            dialog.setButtonRightText(getContext().getString(R.string.keyTopup));
            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    dialog.dismiss();


                    // Starts the top-up screen from the dialog's context. This bundle dialog stays
                    // open behind it.
                    getContext().startActivity(new Intent(getContext(), TopUpActivity.class));
                }
            });
            // Shown through the fragment manager given to the constructor, so that manager must be
            // able to commit at this point.
            dialog.show(fragmentManager, ErrorDialog.TAG);

        } else if (subscribedBundle) {
            // A bundle is already flagged as bought, so the user confirms before the same
            // subscribe request as the direct path is sent.
            final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null, getContext().getString(R.string.keyBundlewarning), getContext().getString(R.string.keyYouhaveanactivebundlenAreyousureyouwanttobuy));

            dialog.setButtonLeftText(getContext().getString(R.string.keyNo));
            dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                @Override
                public void onLeftBtnClick() {
                    dialog.dismiss();
                }
            });
            dialog.setButtonRightText(getContext().getString(R.string.keyYes));
            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    dialog.dismiss();


                    // Created before the request so that both the success and failure callbacks
                    // can dismiss it.
                    final LoadingDialog loadingDialog = LoadingDialog.getInstance(null, getContext().getString(R.string.subscribing_bundle), "", fragmentManager);
                    BundleApi.SubscribeBundle subscribeBundle = new BundleApi.SubscribeBundle(ziptBundle.getId());
                    ((BaseActivity) mContext).getSpiceManager().execute(subscribeBundle, new CustomSpiceListener<MeApiResponse>((Activity) mContext) {
                        @Override
                        public void onRequestSuccess(MeApiResponse meApiResponse) {
                            // The base listener runs first, before the local handling.
                            super.onRequestSuccess(meApiResponse);
                            fragmentManager.findFragmentByTag(BundlesFragment.class.toString());
                            ZiptApp.tracker().send(new HitBuilders.EventBuilder().setCategory("Purchase").setAction("Bundles - purchased").build());

                            Map<String, String> values = new HashMap<String, String>();
                            values.put("Cost", ziptBundle.getPrice());
                            values.put("Balance before", GlobalMe.getMe().getBalance());
                            values.put("Balance after", meApiResponse.data.balance);
                            values.put("To", ziptBundle.getCountry());
                            values.put("From", ZiptApp.getSharedPreferences().getCustomString("MyCountryRegionCode"));
                            values.put("Minutes", ziptBundle.getMinutes());
                            values.put("Call rate", rate);
                            values.put("Result", "Success");

                            // The Branch session is only set up while the "First bundle" flag is
                            // still false.
                            if (!ZiptApp.getSharedPreferences().getCustomBoolean("First bundle")) {

                                final Branch branch = Branch.getInstance(getContext());
                                // Identifies the Branch user by their phone number before the
                                // session starts.
                                branch.setIdentity(GlobalMe.getMe().getMyPhoneNumber());

                                branch.initSession(new Branch.BranchReferralInitListener() {
                                            @Override
                                            public void onInitFinished(JSONObject referringParams, BranchError error) {
                                                if (error == null) {
                                                    // The completed action is reported only if the
                                                    // session starts without error.
                                                    branch.userCompletedAction("first_bundle");
                                                }
                                            }
                                        }

                                        , getOwnerActivity().getIntent().getData(), getOwnerActivity());

                            }
                            // The flag is set only when the response carries a first_bundle bonus.
                            // Otherwise a later purchase starts the Branch session again.
                            if (meApiResponse.data.bonus != null && meApiResponse.data.bonus.branch != null && meApiResponse.data.bonus.branch.first_bundle != null)
                                ZiptApp.getSharedPreferences().setCustomBoolean("First bundle", true);

                            // Receivers of this local broadcast get the new balance from the
                            // server response.
                            Intent inBroadcast = new Intent();
                            inBroadcast.setAction("action_change_balance_intent");
                            inBroadcast.putExtra("balance", meApiResponse.data.balance);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(inBroadcast);
                            // The loading dialog and this dialog are closed before the success
                            // notice is shown.
                            loadingDialog.dismiss();
                            dismiss();
                            final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, getContext().getString(R.string.notice), "You have successfully purchased the '" + ziptBundle.getName() + "' bundle for $" + ziptBundle.getPrice());
                            errorDialog.setButtonRightText(getContext().getString(R.string.Ok));
                            errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                                @Override
                                public void onRightBtnClick() {
                                    errorDialog.dismiss();
                                }
                            });
                            errorDialog.show(fragmentManager, ErrorDialog.TAG);
                            Intent intent2 = new Intent();
                            intent2.setAction("ActionBundleNumberNumber");
                            intent2.putExtra("BundleNumber", 1);
                            // Always sends a bundle number of 1, through the owner activity's
                            // local broadcast manager.
                            LocalBroadcastManager.getInstance(getOwnerActivity()).sendBroadcast(intent2);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            super.onRequestFailure(spiceException);
                            Map<String, String> values = new HashMap<String, String>();
                            values.put("Cost", ziptBundle.getPrice());
                            values.put("Balance before", GlobalMe.getMe().getBalance());
                            values.put("Balance after", GlobalMe.getMe().getBalance());
                            values.put("To", ziptBundle.getCountry());
                            values.put("From", ZiptApp.getSharedPreferences().getCustomString("MyCountryRegionCode"));
                            values.put("Minutes", ziptBundle.getMinutes());
                            values.put("Call rate", rate);
                            values.put("Result", "Error");
                            loadingDialog.dismiss();

                        }
                    });
                }
            });
            dialog.show(fragmentManager, ErrorDialog.TAG);

        } else {

            // This path is taken when the balance covers the price and no bundle is flagged as
            // bought. It subscribes without asking.
            final LoadingDialog loadingDialog = LoadingDialog.getInstance(null, getContext().getString(R.string.subscribing_bundle), "", fragmentManager);
            BundleApi.SubscribeBundle subscribeBundle = new BundleApi.SubscribeBundle(ziptBundle.getId());
            ((BundleForCountryActivity) mContext).getSpiceManager().execute(subscribeBundle, new CustomSpiceListener<MeApiResponse>((Activity) mContext) {
                @Override
                public void onRequestSuccess(MeApiResponse meApiResponse) {
                    super.onRequestSuccess(meApiResponse);
                    fragmentManager.findFragmentByTag(BundlesFragment.class.toString());
                    ZiptApp.tracker().send(new HitBuilders.EventBuilder().setCategory("Purchase").setAction("Bundles - purchased").build());

                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("Cost", ziptBundle.getPrice());
                    values.put("Balance before", GlobalMe.getMe().getBalance());
                    values.put("Balance after", meApiResponse.data.balance);
                    values.put("To", ziptBundle.getCountry());
                    values.put("From", ZiptApp.getSharedPreferences().getCustomString("MyCountryRegionCode"));
                    values.put("Minutes", ziptBundle.getMinutes());
                    values.put("Call rate", rate);
                    values.put("Result", "Success");

                    // On this path the result values are passed to Tools.trackEvent together with
                    // the event name.
                    Tools.trackEvent(getContext(), "Bundles - purchased", values);
                     if (!ZiptApp.getSharedPreferences().getCustomBoolean("First bundle")) {

                        final Branch branch = Branch.getInstance(getContext());
                        branch.setIdentity(GlobalMe.getMe().getMyPhoneNumber());

                        branch.initSession(new Branch.BranchReferralInitListener() {
                                    @Override
                                    public void onInitFinished(JSONObject referringParams, BranchError error) {
                                        if (error == null) {
                                            // This path reports the action name
                                            // "first_bundle_purchased", while the confirm path
                                            // reports "first_bundle".
                                            branch.userCompletedAction("first_bundle_purchased");
                                        }
                                    }
                                }

                                , getOwnerActivity().getIntent().getData(), getOwnerActivity());

                    }
                    // Same rule as the confirm path: the flag is set only when the server returns
                    // a first_bundle bonus.
                    if (meApiResponse.data.bonus != null && meApiResponse.data.bonus.branch != null && meApiResponse.data.bonus.branch.first_bundle != null)
                        ZiptApp.getSharedPreferences().setCustomBoolean("First bundle", true);

                    // The action is set through the constructor here, with the same action and
                    // extra that the confirm path uses.
                    Intent inBroadcast = new Intent("action_change_balance_intent");
                    inBroadcast.putExtra("balance", meApiResponse.data.balance);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(inBroadcast);
                    loadingDialog.dismiss();
                    // This dialog is closed before the notice, so the notice is the only dialog
                    // left on screen.
                    dismiss();
                    final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, getContext().getString(R.string.notice), "You have successfully purchased the '" + ziptBundle.getName() + "' bundle for $" + ziptBundle.getPrice());
                    errorDialog.setButtonRightText(getContext().getString(R.string.Ok));
                    errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            errorDialog.dismiss();
                        }
                    });
                    errorDialog.show(fragmentManager, ErrorDialog.TAG);
                    Intent intent2 = new Intent();
                    intent2.setAction("ActionBundleNumberNumber");
                    intent2.putExtra("BundleNumber", 1);
                    LocalBroadcastManager.getInstance(getOwnerActivity()).sendBroadcast(intent2);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // As on the confirm path, a failure only closes the loading dialog, so the
                    // user can tap subscribe again.
                    super.onRequestFailure(spiceException);
                    Map<String, String> values = new HashMap<String, String>();
                    values.put("Cost", ziptBundle.getPrice());
                    values.put("Balance before", GlobalMe.getMe().getBalance());
                    values.put("Balance after", GlobalMe.getMe().getBalance());
                    values.put("To", ziptBundle.getCountry());
                    values.put("From", ZiptApp.getSharedPreferences().getCustomString("MyCountryRegionCode"));
                    values.put("Minutes", ziptBundle.getMinutes());
                    values.put("Call rate", rate);
                    values.put("Result", "Error");
                    loadingDialog.dismiss();
                }
            });
        }


    }




}
