/*
 * Fetches the list of available bundles from the backend once, when the screen is created, and
 * shows it in a vertical list. onCreate finds the views, attaches the adapter to the list and
 * wires the back button, then calls getAvailableBundles last. That method shows the loading
 * indicator and runs the request through the activity's spice manager. On success the response
 * data goes to the adapter; on success or failure the indicator is dismissed.
 */
package com.draronia.android;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.adapters.BundleAdapter;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.crm.AvailableBundlesResponse;
import com.draronia.android.networking.api.BundleApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;

public class BundleListActivity extends BaseActivity
{
    ImageButton btnBack;
    ImageView ivLoading;

    RecyclerView recyclerViewBundles;

    BundleAdapter bundleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_list);

        // The same status-bar padding helper is applied to each header view: the title text, the
        // title row and the search button.
        Tools.setStatusBarPadding(findViewById(R.id.tvTitle), this);
        Tools.setStatusBarPadding(findViewById(R.id.ll_title), this);
        Tools.setStatusBarPadding(findViewById(R.id.btn_search), this);

        recyclerViewBundles = (RecyclerView) findViewById(R.id.recycler_view_bundles);
        recyclerViewBundles.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter is created and attached before the request starts, because the success
        // callback calls setData on this same instance. The list stays empty until the data
        // arrives.
        bundleAdapter = new BundleAdapter(this, getSupportFragmentManager(), this);
        recyclerViewBundles.setAdapter(bundleAdapter);

        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // ivLoading must be found before getAvailableBundles runs, since that method passes it
        // straight to Tools.showLoading.
        ivLoading = (ImageView) findViewById(R.id.iv_loading);

        getAvailableBundles();
    }

    private void getAvailableBundles()
    {
        Tools.showLoading(ivLoading, this);
        BundleApi.GetAvailableBundles getAvailableBundles = new BundleApi.GetAvailableBundles();

        // Each callback calls the CustomSpiceListener super method first so its shared handling
        // still runs, then updates this screen.
        getActivity().getSpiceManager().execute(getAvailableBundles, new CustomSpiceListener<AvailableBundlesResponse>(getActivity()) {
            @Override
            public void onRequestSuccess(AvailableBundlesResponse availableBundlesResponse) {
                super.onRequestSuccess(availableBundlesResponse);

                bundleAdapter.setData(availableBundlesResponse.data);
                Tools.dismissLoading(ivLoading);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);

                // On failure only the indicator is hidden, so the list keeps whatever the adapter
                // already held, which is nothing on the first load.
                Tools.dismissLoading(ivLoading);
            }
        });
    }
}
