/*
 * Shows call and SMS rates for one country, given by the name and code in the intent, together
 * with a special-deals list and an offerwall button. initRates loads rates from an offline store
 * first. If that fails or returns null, initRatesWeb requests them from the network.
 * setRatesToView fills the landline, mobile and SMS rows, and after an offline result it calls
 * updateRatesFromWeb for a single network refresh, which is skipped if the network path already
 * ran. The offerwall placement and the isOfferwallClicked flag together let a tap made before
 * content is ready open the wall once the content arrives.
 */
package com.draronia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.draronia.android.adapters.SpecialDealsAdapter;
import com.draronia.android.database.spice.RatesSpice;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.RatesHelper;
import com.draronia.android.networking.api.RatesApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class SingleRateActivity extends BaseActivity implements CustomSpiceListener.TryAgainListener {

    RelativeLayout rlLandlineLayout;
    RelativeLayout rlMobileLayout;
    RelativeLayout rlSmsLayout;
    TextView landlineValue;
    TextView mobileValue;
    TextView smsValue;
    RecyclerView recyclerView;
    SpecialDealsAdapter dealsAdapter;
    /**
     * Both are set from the intent in onCreate; countryCode keys every rate request and appears in
     * the no-rates error text.
     */
    String countryCode;
    String countryName;
    /**
     * Becomes true once the network path has run, and the shown code never resets it; it stops
     * updateRatesFromWeb from making a second network request.
     */
    boolean isFromWebInit = false;
    private TJPlacement tapJoyPlacement;
    /**
     * True when the user tapped the offerwall button before content was ready, and onContentReady
     * shows the wall only while it is set. Cleared in onPause, and on dismissal while connected.
     */
    private boolean isOfferwallClicked = false;

    /**
     * Does nothing unless both the name and the code are non-empty, so this helper never starts
     * the screen without the two extras it reads. The extra keys here must match those read in
     * onCreate.
     */
    public static void StartActivity(String CountryName, String CountryCode, Activity ac) {

        if (!(TextUtils.isEmpty(CountryName) || TextUtils.isEmpty(CountryCode))) {
            Intent intent = new Intent(ac, SingleRateActivity.class);
            intent.putExtra("ExtraCountryName", CountryName);
            intent.putExtra("ExtraCountryCode", CountryCode);
            ac.startActivity(intent);
            // Slides in from the right, and finish below plays the reverse slide.
            ac.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_rate);

        Tools.setStatusBarPadding(findViewById(R.id.header_for_padding), this);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        countryName = getIntent().getStringExtra("ExtraCountryName");
        countryCode = getIntent().getStringExtra("ExtraCountryCode");
        // The screen name joins a fixed label and the country name, e.g. "Rates - France".
        Tools.trackScreen(String.format("%s - %s", "Rates", countryName));
        // The rate request starts before the row views below are looked up. Its results come back
        // through listener callbacks, and setRatesToView needs those row fields assigned by then.
        initRates();

        TextView countryNameTV = (TextView) findViewById(R.id.country_name);
        TextView countryCodeTV = (TextView) findViewById(R.id.country_code);
        TextView titleLabelTV = (TextView) findViewById(R.id.title_label);
        countryNameTV.setText(countryName);
        countryCodeTV.setText(countryCode);
        titleLabelTV.setText(countryName);

        // May be null when no asset matches the country name, and the check below then keeps the
        // image the layout sets.
        Bitmap flag = Tools.getFlagFromAssets(this, countryName);

        ImageView flagIV = (ImageView) findViewById(R.id.flag_icon);

        rlLandlineLayout = (RelativeLayout) findViewById(R.id.landline_layout);
        landlineValue = (TextView) findViewById(R.id.landline_price);

        rlMobileLayout = (RelativeLayout) findViewById(R.id.mobile_layout);
        mobileValue = (TextView) findViewById(R.id.mobile_price);

        rlSmsLayout = (RelativeLayout) findViewById(R.id.sms_layout);
        smsValue = (TextView) findViewById(R.id.sms_price);


        if (flag != null) {
            flagIV.setImageBitmap(flag);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_special_deals);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        dealsAdapter = new SpecialDealsAdapter();

        recyclerView.setAdapter(dealsAdapter);

        findViewById(R.id.visit_zipt_for_rates_TV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://calls.example/call-rates"));
                startActivity(browserIntent);
            }
        });


        /////////////////////////////////////TAPJOY

        Button btnOfferWall = (Button) findViewById(R.id.btn_whole_item);
        btnOfferWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap made before content is ready is remembered rather than lost, and
                // onContentReady opens the wall when the content arrives, unless onPause has
                // cleared the flag first.
                if (tapJoyPlacement.isContentReady()) {
                    tapJoyPlacement.showContent();
                } else {
                    isOfferwallClicked = true;
                }
            }
        });

        tapJoyPlacement = new TJPlacement(this, "Offerwall", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                // Shows the content only if a tap is pending; content that arrives without one
                // waits for the next button press.
                if (isOfferwallClicked) {
                    tapJoyPlacement.showContent();
                }
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {

                Map<String, String> values = new HashMap<String, String>();
                values.put("Type", "Offerwall");
                values.put("Interaction", "Ad showed");
            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                // After a dismissal, the pending flag is cleared and fresh content is requested so
                // that the next tap can show the wall again. Neither happens when not connected.
                if (Tapjoy.isConnected()) {
                    isOfferwallClicked = false;
                    tapJoyPlacement.requestContent();

                    Map<String, String> values= new HashMap<String, String>();
                    values.put("Type", "Offerwall");
                    values.put("Interaction", "Ad closed");
                }
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

            }


        });

        // Content is requested here only when connected; otherwise nothing is requested up front,
        // and a tap only records the pending flag.
        if (Tapjoy.isConnected()) {
            tapJoyPlacement.requestContent();
        }
    }

    /**
     * Clearing the flag here stops content that becomes ready while the screen is in the
     * background from opening the wall unprompted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isOfferwallClicked = false;
    }

    /**
     * First stage of the load, reading from the offline store. A failure or a null result falls
     * through to initRatesWeb. A non-null result is shown with callWeb true, so a network refresh
     * follows.
     */
    private void initRates() {
        RatesSpice.GetRates getRates = new RatesSpice.GetRates(countryCode);
        getSpiceOfflineManager().execute(getRates, new CustomSpiceListener<RatesHelper>(this, false) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                initRatesWeb();
            }

            @Override
            public void onRequestSuccess(RatesHelper getRatesResponse) {
                super.onRequestSuccess(getRatesResponse);

                if (getRatesResponse != null) {
                    setRatesToView(getRatesResponse, true);
                } else {
                    initRatesWeb();
                }
            }
        });


    }

    /**
     * Network stage. isFromWebInit is set before the request so that setRatesToView's later
     * refresh is skipped. This activity, which implements TryAgainListener, is handed to the
     * listener. A null result opens the same two-button dialog as setRatesToView: the left button
     * closes the screen and the right one retries through initRates.
     */
    private void initRatesWeb() {
        isFromWebInit = true;
        workHandle(true, null, getString(R.string.keyGettingrates), null);

        RatesApi.GetRates getRates = new RatesApi.GetRates(countryCode, true);
        getSpiceManager().execute(getRates, new CustomSpiceListener<RatesHelper>(this, this) {
            @Override
            public void onRequestSuccess(RatesHelper getRatesResponse) {
                super.onRequestSuccess(getRatesResponse);


                if (getRatesResponse != null) {
                    setRatesToView(getRatesResponse, false);
                } else {

                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN,
                            null,
                            getString(R.string.e_rates_error),
                            String.format("%s (%s)", getString(R.string.e_rates_error_no_rates), countryCode));

                    dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                        @Override
                        public void onLeftBtnClick() {
                            dialog.dismiss();
                            finish();
                        }
                    });

                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            // The retry restarts from the offline store, not the network.
                            initRates();
                            dialog.dismiss();
                        }
                    });

                    dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
                }
            }
        });

    }

    /**
     * Fills each of the three rate rows from the first entry of its list. When all three lists are
     * null the no-rates dialog is shown but the method keeps going: the rows are all hidden, and
     * if callWeb is true the network refresh still starts, so its result can fill the rows behind
     * the dialog. Empty but non-null lists hide their rows without a dialog.
     */
    private void setRatesToView(RatesHelper ratesForView, boolean callWeb) {

        if (ratesForView.getLandLines() == null && ratesForView.getMobileLines() == null && ratesForView.getSmsLines() == null) {
            final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN,
                    null,
                    getString(R.string.e_rates_error),
                    String.format("%s (%s)", getString(R.string.e_rates_error_no_rates), countryCode));

            dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                @Override
                public void onLeftBtnClick() {
                    dialog.dismiss();
                    finish();
                }
            });

            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    initRates();
                    dialog.dismiss();
                }
            });

            dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
        }

        // callWeb is true only for offline results. Network results pass false, which keeps this
        // method and updateRatesFromWeb from calling each other without end.
        if (callWeb) {
            updateRatesFromWeb();
        }

        if (ratesForView.getMobileLines() != null && !ratesForView.getMobileLines().isEmpty()) {
            rlMobileLayout.setVisibility(View.VISIBLE);
            // getRpi must hold a number that Float.parseFloat can read. The value is multiplied by
            // 100 and printed with two decimals, so "0.015" becomes 1.5 and shows as "1.50 cents /
            // min".
            float rate = Float.parseFloat(ratesForView.getMobileLines().get(0).getRpi()) * 100;
            String mobileValueString = String.format("%.2f cents / min", rate);
            Spannable mobileValueSpan = new SpannableString(mobileValueString);
            // The last six characters, " / min", are drawn gray at 60% size so that the number
            // stands out; the offset of 6 depends on that exact suffix.
            mobileValueSpan.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.gray)), mobileValueString.length() - 6, mobileValueString.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mobileValueSpan.setSpan(
                    new RelativeSizeSpan(0.6f), mobileValueString.length() - 6, mobileValueString.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mobileValue.setText(mobileValueSpan);

        } else {
            rlMobileLayout.setVisibility(View.GONE);
        }
        if (ratesForView.getLandLines() != null && !ratesForView.getLandLines().isEmpty()) {
            rlLandlineLayout.setVisibility(View.VISIBLE);
            float rate = Float.parseFloat(ratesForView.getLandLines().get(0).getRpi()) * 100;
            String landlineValueString = String.format("%.2f cents / min", rate);
            Spannable landlineValueSpan = new SpannableString(landlineValueString);
            landlineValueSpan.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.gray)), landlineValueString.length() - 6, landlineValueString.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            landlineValueSpan.setSpan(
                    new RelativeSizeSpan(0.6f), landlineValueString.length() - 6, landlineValueString.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            landlineValue.setText(landlineValueSpan);
        } else {
            rlLandlineLayout.setVisibility(View.GONE);
        }
        if (ratesForView.getSmsLines() != null && !ratesForView.getSmsLines().isEmpty()) {
            rlSmsLayout.setVisibility(View.VISIBLE);
            float rate = Float.parseFloat(ratesForView.getSmsLines().get(0).getRpi()) * 100;
            // The SMS suffix " cents" is also six characters long, so the same offset dims just
            // the unit, e.g. " cents" in "2.00 cents".
            String smsValueString = String.format("%.2f cents", rate);
            Spannable smsValueSpan = new SpannableString(smsValueString);
            smsValueSpan.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.gray)), smsValueString.length() - 6, smsValueString.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            smsValueSpan.setSpan(
                    new RelativeSizeSpan(0.6f), smsValueString.length() - 6, smsValueString.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            smsValue.setText(smsValueSpan);
        } else {
            rlSmsLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Background refresh after an offline result, skipped once the network path has run. The
     * listener gets null as its second argument. A null result is ignored, which leaves the
     * offline rates on screen.
     */
    private void updateRatesFromWeb() {


        if (!isFromWebInit) {
            RatesApi.GetRates getRates = new RatesApi.GetRates(countryCode, true);
            getSpiceManager().execute(getRates, new CustomSpiceListener<RatesHelper>(this, null) {
                @Override
                public void onRequestSuccess(RatesHelper getRatesResponse) {
                    super.onRequestSuccess(getRatesResponse);

                    if (getRatesResponse != null) {
                        setRatesToView(getRatesResponse, false);
                    }

                }
            });
        }
    }

    /**
     * Every exit through finish, including the back button and the error dialog's left button,
     * plays the reverse of the opening slide.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Called back through the listener that initRatesWeb hands this activity to; it restarts the
     * whole two-stage load from the offline store.
     */
    @Override
    public void onTryAgainRequest() {
        initRates();
    }
}
