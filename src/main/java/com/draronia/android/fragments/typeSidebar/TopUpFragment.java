/*
 * Shows the top-up screen, which has a list of top-up bonuses loaded from the server and priced
 * from Google Play, plus a self-advancing pager of special-deal banners with indicator dots.
 * onCreate prepares the bonus adapter (marking tier-3 countries), the Branch identity, the Tapjoy
 * offerwall placement and PayPal. onCreateView builds the banners and their dots, then starts the
 * server request and the Play inventory query, both of which feed the same bonus adapter. onAttach
 * starts a Handler loop that moves the banner pager every 4000 ms, and onDetach stops it.
 */
package com.draronia.android.fragments.typeSidebar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.draronia.android.BundlesActivity;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.RecommendedTopUpsAdapter;
import com.draronia.android.adapters.TopUpBonusAdapter;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.extendables.BaseFragment;
import com.draronia.android.models.Country;
import com.draronia.android.models.SpecialDeal;
import com.draronia.android.models.crm.data.TopUpResponseData;
import com.draronia.android.networking.api.TopUpApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Const;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.PayPalUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.inappbilling.GoogleBuy;
import com.draronia.android.utils.inappbilling.IabHelper;
import com.draronia.android.utils.inappbilling.IabResult;
import com.draronia.android.utils.inappbilling.Inventory;

import io.branch.referral.Branch;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopUpFragment extends BaseFragment {

    /**
     * Starts hidden behind the progress bar and is faded in once the server top-ups arrive.
     */
    RecyclerView rvTopUpBonus;
    TopUpBonusAdapter topUpBonusesAdapter;

    /**
     * The progress bar and error text below are swapped by the request callbacks; the error text
     * is shown only on failure.
     */
    RelativeLayout rlLoadingError;
    ProgressBar pbLoadingTopUpValues;
    TextView tvLoadingError;

    RecommendedTopUpsAdapter specialAdapter;
    ViewPager topUpBonuses;
    LinearLayout navigationDotsDeals;

    /**
     * The handler and runnable form a self-rescheduling loop that is created in onAttach and
     * cancelled in onDetach.
     */
    Handler bannersHandler;
    Runnable animateBannersRunnable;

    private TJPlacement tapJoyPlacement;
    /**
     * Set when the offerwall banner is tapped before Tapjoy content is ready, so that
     * onContentReady shows the content as soon as it arrives; cleared on dismiss and on detach.
     */
    private boolean isOfferwallClicked = false;


    public static TopUpFragment newInstance() {
        return new TopUpFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  Set tier 3
        String currentCountryISO = null;
        // Each entry must split on commas into at least three fields, passed in order to the
        // Country constructor; the first entry whose phone code matches the user's digits-only
        // code wins, and if none matches the ISO stays null and no tier is set.
        String[] data = getResources().getStringArray(R.array.countries_phone_iso);
        for (String entry : data) {
            String[] details = entry.split(",");
            Country country = new Country(details[0], details[1], details[2]);
            if (country.getCountryPhoneCode().equals(GlobalMe.getMe().getMyCountryPhoneCodeDigitsOnly())) {
                currentCountryISO = country.getCountryIsoCode();
                break;
            }
        }

        // Created here rather than in onCreateView so that the same adapter, with its tier flag
        // and any loaded data, is reused each time the view is rebuilt.
        topUpBonusesAdapter = new TopUpBonusAdapter(getBaseActivity());

        if (!TextUtils.isEmpty(currentCountryISO) && Const.TIER_3_COUNTRIES.containsKey(currentCountryISO)) {
            topUpBonusesAdapter.setThirdTier(true);
        }

        Branch branch = Branch.getInstance(getContext());
        branch.setIdentity(GlobalMe.getMe().getMyPhoneNumber());

        // The listener pairs with the offerwall banner's click handler: a tap either shows ready
        // content at once or sets isOfferwallClicked, and onContentReady then shows the content
        // only if that flag is set.
        tapJoyPlacement = new TJPlacement(getBaseActivity(), "Offerwall", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {

            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {

            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                if (isOfferwallClicked) {
                    tapJoyPlacement.showContent();
                }
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {
                Map<String, String> eventValueContent = new HashMap<>();
                eventValueContent.put("Type", "Offerwall");
                eventValueContent.put("Interaction", "Ad showed");
            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                // Once the user closes the offerwall, a fresh request is made so content is ready
                // for the next tap; the flag is cleared first so the new content does not open by
                // itself.
                if (Tapjoy.isConnected()) {
                    isOfferwallClicked = false;
                    tapJoyPlacement.requestContent();
                }
                Map<String, String> eventValueContent = new HashMap<>();
                eventValueContent.put("Type", "Offerwall");
                eventValueContent.put("Interaction", "Ad closed");
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

            }
        });

        // Content is only requested when the Tapjoy SDK reports a connection; otherwise the banner
        // tap just sets the flag and nothing is shown until content becomes ready.
        if (Tapjoy.isConnected()) {
            tapJoyPlacement.requestContent();
        }

        PayPalUtils.onCreate(getActivity());
    }

    @Override
    public void onDestroy() {
        // Paired with PayPalUtils.onCreate in onCreate and called before super.onDestroy so the
        // activity is still available.
        PayPalUtils.onDestroy(getActivity());
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_top_up2, container, false);

        rvTopUpBonus = (RecyclerView) rootView.findViewById(R.id.recycler_view_top_up_bonuses);
        rvTopUpBonus.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvTopUpBonus.setAdapter(topUpBonusesAdapter);
        rlLoadingError = (RelativeLayout) rootView.findViewById(R.id.rl_loading_error_layout);
        pbLoadingTopUpValues = (ProgressBar) rootView.findViewById(R.id.pb_load_image);
        tvLoadingError = (TextView) rootView.findViewById(R.id.tv_error_in_top_ups);

        navigationDotsDeals = (LinearLayout) rootView.findViewById(R.id.navigationDots);
        topUpBonuses = (ViewPager) rootView.findViewById(R.id.bundleViewPager);

        // Converts 5 dp to pixels for the gap between banner pages, so the spacing scales with
        // screen density.
        topUpBonuses.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, getResources().getDisplayMetrics()));

        List<SpecialDeal> specialDeals = new ArrayList<>();
        // bonus 1
        SpecialDeal bonus1 = new SpecialDeal(getString(R.string.get500Minutes),
                null, R.color.blue_offer, R.drawable.ic_bundle_package_);
        String tempMinutes = String.format("380%s", getString(R.string.keyMinutes));
        Spannable span = new SpannableString(tempMinutes);
        // Shrinks only the localized suffix to 60% size: the span starts at the full length minus
        // the suffix length, so for "380" plus the suffix it covers everything after the first
        // three characters.
        span.setSpan(new RelativeSizeSpan(0.6f), tempMinutes.length() - getString(R.string.keyMinutes).length(),
                tempMinutes.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bonus1.txt1 = span;
        String tempPrice = String.format("$5%s", getString(R.string.keyPrice));
        Spannable spanPrice = new SpannableString(tempPrice);
        spanPrice.setSpan(new RelativeSizeSpan(0.6f), tempPrice.length() - getString(R.string.keyPrice).length(),
                tempPrice.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bonus1.txt2 = spanPrice;
        double rate = 0.013157894736842105;
        // The "#" pattern drops the leading zero and rounds to three decimals, so 0.013157... is
        // rendered as ".013" before the per-minute suffix is appended.
        DecimalFormat df = new DecimalFormat("#.000");
        String tempRate = String.format("%s%s", df.format(rate), getString(R.string.keyRatemin));
        Spannable spanRate = new SpannableString(tempRate);
        spanRate.setSpan(new RelativeSizeSpan(0.6f), tempRate.length() - getString(R.string.keyRatemin).length(),
                tempRate.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bonus1.txt3 = spanRate;
        bonus1.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bundles screen only when the host is not HomeActivity; inside
                // HomeActivity the tap does nothing here.
                if(!(getActivity() instanceof HomeActivity)) {
                    startActivity(new Intent(getContext(), BundlesActivity.class));
                }
            }
        };
        specialDeals.add(bonus1);

        SpecialDeal bonus3 = new SpecialDeal(getString(R.string.earn_zipt_credits),
                getString(R.string.offerwallBannerDescription), R.color.offerwall_bg,
                R.drawable.ic_supersonic_package);
        bonus3.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If content is not ready yet, the tap is remembered so the placement listener can
                // open it later.
                if (tapJoyPlacement.isContentReady()) {
                    tapJoyPlacement.showContent();
                } else {
                    isOfferwallClicked = true;
                }
            }
        };
        specialDeals.add(bonus3);

        specialAdapter = new RecommendedTopUpsAdapter(specialDeals);

        final List<ImageView> dotsDeals = new ArrayList<>();
        // One dot is created per adapter page (two here), and dot 0 is marked active to match the
        // pager's starting page.
        for (int i = 0; i < specialAdapter.getCount(); i++) {
            addDot(navigationDotsDeals, dotsDeals);
        }
        setDots(0, specialAdapter.getCount(), dotsDeals);

        topUpBonuses.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the active dot in step with both swipes and the automatic page changes
                // from animateBannersRunnable.
                setDots(position, specialAdapter.getCount(), dotsDeals);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        topUpBonuses.setAdapter(specialAdapter);

        TopUpApi.GetTopUps getTopUps = new TopUpApi.GetTopUps();
        // The error text and the list both start hidden under the progress bar; whichever callback
        // fires fades the bar out and fades in either the error text or the list.
        getBaseActivity().getSpiceManager().execute(getTopUps, new CustomSpiceListener<TopUpResponseData>(getActivity(), false) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                spiceException.printStackTrace();

                CustomAnimationUtils.fadeOut(pbLoadingTopUpValues, 250, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // INVISIBLE rather than GONE keeps the bar's layout space, so the
                        // surrounding views do not shift after the fade.
                        pbLoadingTopUpValues.setVisibility(View.INVISIBLE);
                    }
                });

                CustomAnimationUtils.fadeIn(tvLoadingError, 250, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Made visible at the start of the fade so the fade-in can be seen.
                        tvLoadingError.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onRequestSuccess(TopUpResponseData result) {
                super.onRequestSuccess(result);
                // Data is handed to the adapter before the list is faded in, so the list appears
                // already filled.
                topUpBonusesAdapter.setData(result);

                CustomAnimationUtils.fadeOut(pbLoadingTopUpValues, 250, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        pbLoadingTopUpValues.setVisibility(View.INVISIBLE);
                    }
                });

                CustomAnimationUtils.fadeIn(rvTopUpBonus, 250, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        rvTopUpBonus.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // Google Play prices are applied to the same adapter as the server data, through
        // updateFromGoogle, whenever the inventory query finishes.
        GoogleBuy.initBuy(new GoogleBuy.IabHelperInitListener() {
            @Override
            public void iabIsSetResponse(boolean isSet) {
                // The inventory query is attempted whatever isSet reports; any exception from it
                // is printed, and the adapter then keeps only the server data.
                try {
                    List<String> inAppList = new ArrayList<String>();
                    inAppList.add("top_up_1");
                    inAppList.add("top_up_2");
                    inAppList.add("top_up_3");
                    inAppList.add("top_up_4");
                    inAppList.add("top_up_5");

                    // Asks for details of the five in-app product IDs listed above.
                    GoogleBuy.getBuyHelper().queryInventoryAsync(true, inAppList, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            topUpBonusesAdapter.updateFromGoogle(inv);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, getActivity());

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Screen and open-event tracking runs on every attach, so each time the fragment is
        // attached again it is counted as a new open.
        Tools.trackScreen("Top Up");
        ZiptApp.tracker().send(new HitBuilders.EventBuilder("TopUp", "Topup - Opened").build());
        Tools.trackEvent(getContext(), "Topup - Opened", null);

        bannersHandler = new Handler();

        // Moves the banner pager one page forward and wraps from the last page back to page 0;
        // with two deals, page 0 goes to 1 and page 1 back to 0. It then calls animateBanners to
        // schedule its own next run.
        animateBannersRunnable = new Runnable() {
            @Override
            public void run() {
                if (topUpBonuses.getCurrentItem() < specialAdapter.getCount() - 1) {
                    topUpBonuses.setCurrentItem(topUpBonuses.getCurrentItem() + 1, true);
                } else {
                    topUpBonuses.setCurrentItem(0, true);
                }
                animateBanners();
            }
        };

        // The first run is 4000 ms after attach; by then onCreateView must have set topUpBonuses
        // and specialAdapter, because run uses both.
        animateBanners();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the pending run, which ends the self-rescheduling loop; resetting the flag stops
        // content that arrives later from opening the offerwall after detach.
        bannersHandler.removeCallbacks(animateBannersRunnable);
        isOfferwallClicked = false;
    }

    private void animateBanners() {
        // Each call queues exactly one run, and each run queues the next, so only one run is
        // pending at a time as long as animateBanners is not called from elsewhere.
        bannersHandler.postDelayed(animateBannersRunnable, 4000);
    }

    /**
     * Only the dot at position gets the active drawable and all others the inactive one; size must
     * not exceed the dots list, or get(i) would throw.
     */
    private void setDots(int position, int size, List<ImageView> dots) {
        int resID;
        for (int i = 0; i < size; i++) {
            resID = i == position ? R.drawable.ic_discover_dot_a : R.drawable.ic_discover_dot_b;
            dots.get(i).setImageDrawable(ContextCompat.getDrawable(getContext(), resID));
        }
    }

    private void addDot(final LinearLayout rootHolder, List<ImageView> dotsList) {
        ImageView dot = new ImageView(getActivity());
        rootHolder.addView(dot);
        // Layout params are copied from the ones the view got from addView, and then changed to a
        // fixed 15 by 15 pixel size (not dp) with a 5 pixel right margin between dots.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dot.getLayoutParams());
        lp.height = 15;
        lp.width = 15;
        lp.setMargins(0, 0, 5, 0);
        dot.setLayoutParams(lp);
        // New dots start inactive; setDots later marks the current page's dot.
        dot.setImageResource(R.drawable.ic_discover_dot_b);
        dotsList.add(dot);
    }
}
