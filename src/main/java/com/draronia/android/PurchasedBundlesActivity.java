/*
 * Lists the user's purchased bundles and shows how many there are. onCreate sets up the list, the
 * count and the loading views, then getMyProfileBundles fetches the profile and feeds the adapter
 * from whichever form of bundle data the profile carries. A loading image covers the wait and the
 * count stays hidden until the request finishes. Every outcome, success or failure, dismisses the
 * loading image and shows a count, with "0" as the fallback.
 */
package com.draronia.android;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.adapters.BundlesPurchasedAdapter;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class PurchasedBundlesActivity extends BaseActivity {


    RecyclerView recyclerViewBundles;
    BundlesPurchasedAdapter bundlesPurchasedAdapter;

    TextView tvBundleNumber;

    ImageButton btnBack;
    ImageView ivLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased_bundles);

        Tools.setStatusBarPadding(findViewById(R.id.tvTitle), this);
        Tools.setStatusBarPadding(findViewById(R.id.ll_title), this);

        recyclerViewBundles = (RecyclerView) findViewById(R.id.recycler_view_bundles);
        recyclerViewBundles.setLayoutManager(new LinearLayoutManager(getActivity()));
        bundlesPurchasedAdapter = new BundlesPurchasedAdapter(this, getSupportFragmentManager(), this);
        recyclerViewBundles.setAdapter(bundlesPurchasedAdapter);

        tvBundleNumber = (TextView) findViewById(R.id.tv_bundle_number);

        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivLoading = (ImageView) findViewById(R.id.iv_loading);
        getMyProfileBundles();
    }


    /**
     * Hides the count and starts the loading image before the request so that no stale number
     * shows during the fetch; every callback branch below undoes both.
     */
    private void getMyProfileBundles() {
        tvBundleNumber.setVisibility(View.GONE);
        Tools.showLoading(ivLoading, this);


        UsersApi.GetMyProfile getMyProfile = new UsersApi.GetMyProfile(this);
        getSpiceManager().execute(getMyProfile, new CustomSpiceListener<MeApiResponse>(getActivity()) {
            @Override
            public void onRequestSuccess(MeApiResponse meApiResponse) {
                super.onRequestSuccess(meApiResponse);

                // A null response, a false success flag or missing data is handled like an empty
                // result and shows "0" rather than an error.
                if (meApiResponse != null && meApiResponse.success && meApiResponse.data != null) {

                    // Only the single-bundle branch fills this list, wrapping one bundle so the
                    // adapter can take a list.
                    List<ZiptBundle> ziptBundleList = new ArrayList<>();

                    // The list field takes precedence. When present it is passed to the adapter as
                    // is and the count is its size, so an empty list shows "0" with no rows.
                    if (meApiResponse.data.bundlesArray != null) {
                        bundlesPurchasedAdapter.setData(meApiResponse.data.bundlesArray);
                        Tools.dismissLoading(ivLoading);
                        tvBundleNumber.setVisibility(View.VISIBLE);
                        tvBundleNumber.setText(String.valueOf(meApiResponse.data.bundlesArray.size()));
                    } else if (meApiResponse.data.bundles != null && !TextUtils.isEmpty(meApiResponse.data.bundles.getId())) {
                        ziptBundleList.add(meApiResponse.data.bundles);
                        bundlesPurchasedAdapter.setData(ziptBundleList);
                        Tools.dismissLoading(ivLoading);
                        tvBundleNumber.setVisibility(View.VISIBLE);
                        tvBundleNumber.setText(String.valueOf(ziptBundleList.size()));
                    } else {
                        Tools.dismissLoading(ivLoading);
                        tvBundleNumber.setVisibility(View.VISIBLE);
                        tvBundleNumber.setText("0");
                    }

                } else {
                    Tools.dismissLoading(ivLoading);
                    tvBundleNumber.setVisibility(View.VISIBLE);
                    tvBundleNumber.setText("0");
                }
            }

            // A request failure ends the same way as an empty result, with loading dismissed and
            // "0" shown; nothing here retries.
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                Tools.dismissLoading(ivLoading);
                tvBundleNumber.setVisibility(View.VISIBLE);
                tvBundleNumber.setText("0");
            }
        });

    }

}
