/*
 * Lists the bundles on sale for one country, which arrives as a parcelable extra. onCreate reads
 * that country, shows its name and flag in the title bar, attaches the adapter to the list and
 * then calls getBundles. getBundles asks the server for bundles by the country's phone code and
 * ISO code. A reply fills the adapter, and a null or empty reply shows the no-bundles text; a
 * failure only removes the loading indicator, and the try-again listener repeats the same request.
 */
package com.draronia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.adapters.BundleAvailableForCountryAdapter;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.Country;
import com.draronia.android.models.crm.AvailableBundlesResponse;
import com.draronia.android.networking.api.BundleApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Bundles on sale for one country. A row opens BundleDialog, which buys the bundle through this
 * activity's spice manager.
 */
public class BundleForCountryActivity extends BaseActivity {

    /**
     * Key of the Country parcelable; onCreate reads it back under the same key.
     */
    private static final String EXTRA_COUNTRY = "Country";

    private Country country;
    private ImageView ivLoading;
    private TextView tvNoBundles;
    private BundleAvailableForCountryAdapter bundleAdapter;

    /**
     * Works from any context: outside an activity the screen opens in a new task.
     */
    public static void startActivity(Country country, Context context) {
        Intent intent = new Intent(context, BundleForCountryActivity.class);
        intent.putExtra(EXTRA_COUNTRY, country);
        // Starting an activity from a context that is not an activity, such as the application
        // context, needs FLAG_ACTIVITY_NEW_TASK or the platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        country = getIntent().getParcelableExtra(EXTRA_COUNTRY);
        // Without a country there is nothing to request, so the screen closes before any view is
        // set up; every later use of country relies on this check.
        if (country == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_bundle_for_country);

        Tools.setStatusBarPadding(findViewById(R.id.ll_title), this);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tvTitle)).setText(country.getCountryName());
        Bitmap flag = Tools.getFlagFromAssetsByISO(this, country.getCountryIsoCode());
        ImageView ivFlag = (ImageView) findViewById(R.id.iv_flag);
        // When no flag bitmap comes back for the ISO code, the flag view is removed rather than
        // left empty.
        if (flag != null) {
            ivFlag.setImageBitmap(flag);
        } else {
            ivFlag.setVisibility(View.GONE);
        }

        ivLoading = (ImageView) findViewById(R.id.iv_loading);
        tvNoBundles = (TextView) findViewById(R.id.tv_no_bundles);

        RecyclerView recyclerViewBundles = (RecyclerView) findViewById(R.id.recycler_view_bundles);
        recyclerViewBundles.setLayoutManager(new LinearLayoutManager(this));
        // BundleDialog takes the adapter's context as this activity.
        bundleAdapter = new BundleAvailableForCountryAdapter(this, getSupportFragmentManager(), this);
        recyclerViewBundles.setAdapter(bundleAdapter);

        getBundles();
    }

    private void getBundles() {
        // Each call, the try-again one included, puts the screen back into loading, and the
        // no-bundles text stays hidden until a reply shows an empty list.
        Tools.showLoading(ivLoading, this);
        tvNoBundles.setVisibility(View.GONE);
        BundleApi.GetAvailableBundlesForCountry request = new BundleApi.GetAvailableBundlesForCountry(
                country.getCountryPhoneCode(), country.getCountryIsoCode());
        getSpiceManager().execute(request, new CustomSpiceListener<AvailableBundlesResponse>(this,
                new CustomSpiceListener.TryAgainListener() {
                    @Override
                    public void onTryAgainRequest() {
                        // Retrying reruns the whole method, so the loading indicator shows again
                        // and a new request goes out for the same country.
                        getBundles();
                    }
                }) {
            @Override
            public void onRequestSuccess(AvailableBundlesResponse response) {
                super.onRequestSuccess(response);
                Tools.dismissLoading(ivLoading);
                // A null response or null data counts as no bundles: for example, data == null
                // gives an empty list, so the adapter is emptied and tvNoBundles is shown.
                List<ZiptBundle> bundles = response != null && response.data != null
                        ? response.data : new ArrayList<ZiptBundle>();
                bundleAdapter.setData(bundles);
                tvNoBundles.setVisibility(bundles.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                // Only the loading indicator is cleared here: the adapter keeps its previous rows
                // and tvNoBundles stays hidden, as getBundles left it.
                Tools.dismissLoading(ivLoading);
            }
        });
    }
}
