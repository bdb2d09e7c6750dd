/*
 * Shows two bundle lists, recommended and popular, plus two entry points to other bundle screens.
 * onCreate builds both adapters, and onCreateView binds them to their RecyclerViews and starts one
 * request per list. Each request shows its own loading image and hides it on both success and
 * failure, and a successful response replaces the adapter's data. A tap on the search area opens a
 * country dialog whose choice comes back through onNationality. A tap on the select area opens the
 * full bundle list.
 */
package com.draronia.android.fragments.typeSidebar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.BundleForCountryActivity;
import com.draronia.android.BundleListActivity;
import com.draronia.android.R;
import com.draronia.android.adapters.BundleAdapter;
import com.draronia.android.adapters.BundleRecommendedAdapter;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.dialogs.ChooseCountryDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.extendables.BaseFragment;
import com.draronia.android.models.BundleRecommendedList;
import com.draronia.android.models.Country;
import com.draronia.android.models.crm.AvailableBundlesResponse;
import com.draronia.android.networking.api.BundleApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;

public class BundlesFragment extends BaseFragment implements View.OnClickListener, ChooseCountryDialog.OnNationalitySelected {

    /**
     * View references are reassigned in every onCreateView, while the adapters are created once in
     * onCreate.
     */
    RecyclerView recyclerViewBundleRecommended, recyclerViewBundlePopular;
    BundleRecommendedAdapter bundleRecommendedAdapter;
    BundleAdapter bundleAdapter;
    ImageView ivLoadingRecommended, ivLoadingPopular;

    RelativeLayout rlSearch, rlSelect;

    public static BundlesFragment newInstance() {
        BundlesFragment fragment = new BundlesFragment();
        return fragment;
    }

    public BundlesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the adapters are built in onCreate, a recreated view reattaches the same adapter
        // instances rather than new empty ones.
        bundleRecommendedAdapter = new BundleRecommendedAdapter(getContext());
        bundleAdapter = new BundleAdapter(getContext(), getChildFragmentManager(), getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bundles, container, false);

        recyclerViewBundleRecommended = (RecyclerView) rootView.findViewById(R.id.recycler_view_bundle_recommended);
        recyclerViewBundlePopular = (RecyclerView) rootView.findViewById(R.id.recycler_view_bundle_popular);


        recyclerViewBundleRecommended.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewBundleRecommended.setAdapter(bundleRecommendedAdapter);

        recyclerViewBundlePopular.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewBundlePopular.setAdapter(bundleAdapter);

        ivLoadingRecommended = (ImageView) rootView.findViewById(R.id.iv_loading_recommended);
        ivLoadingPopular = (ImageView) rootView.findViewById(R.id.iv_loading_popular);

        // Both loads start each time the view is created and use the loading image fields assigned
        // just above, so they must stay after those lookups.
        getRecommendedBundles();
        getPopularBundles();

        rlSelect = ((RelativeLayout) rootView.findViewById(R.id.rl_select));
        rlSelect.setOnClickListener(this);

        rlSearch = ((RelativeLayout) rootView.findViewById(R.id.rl_search));
        rlSearch.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Tracking runs on every attach, not once per fragment instance.
        Tools.trackScreen("Bundles");
        Tools.trackEvent(context, "Bundles - opened", null);
    }

    /**
     * The recommended list goes through the offline spice manager. The host activity must be a
     * BaseActivity, or the cast fails.
     */
    private void getRecommendedBundles() {
        Tools.showLoading(ivLoadingRecommended, getActivity());

        UsersSpice.GetRecommendedBundles getRecommendedBundles = new UsersSpice.GetRecommendedBundles(getContext());

        ((BaseActivity) getActivity()).getSpiceOfflineManager().execute(getRecommendedBundles, new CustomSpiceListener<BundleRecommendedList>() {
            @Override
            public void onRequestSuccess(BundleRecommendedList bundleRecommendedList) {
                super.onRequestSuccess(bundleRecommendedList);

                // Replaces the recommended adapter's contents with the list from the response.
                bundleRecommendedAdapter.setData(bundleRecommendedList.getBundleRecommendedList());

                Tools.dismissLoading(ivLoadingRecommended);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                // Hiding the indicator on failure as well keeps it from spinning forever after an
                // error.
                Tools.dismissLoading(ivLoadingRecommended);
            }
        });
    }

    /**
     * The popular list goes through the regular spice manager, and its listener is built with the
     * activity, unlike the recommended one.
     */
    private void getPopularBundles() {
        Tools.showLoading(ivLoadingPopular, getActivity());

        BundleApi.GetPopularBundles getPopularBundles = new BundleApi.GetPopularBundles();

        ((BaseActivity) getActivity()).getSpiceManager().execute(getPopularBundles, new CustomSpiceListener<AvailableBundlesResponse>(getActivity()) {
            @Override
            public void onRequestSuccess(AvailableBundlesResponse availableBundlesResponse) {
                super.onRequestSuccess(availableBundlesResponse);

                // The response's data field becomes the popular adapter's contents.
                bundleAdapter.setData(availableBundlesResponse.data);

                Tools.dismissLoading(ivLoadingPopular);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                Tools.dismissLoading(ivLoadingPopular);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_search:
                // The dialog is shown on the child fragment manager with this fragment as its
                // listener, so the chosen country arrives in onNationality.
                ChooseCountryDialog dialog = ChooseCountryDialog.getInstance(false);
                dialog.setNationalityListener(this);
                dialog.show(getChildFragmentManager(), ChooseCountryDialog.TAG);
                break;
            case R.id.rl_select:
                startActivity(new Intent(getActivity(), BundleListActivity.class));
                break;
        }
    }

    @Override
    public void onNationality(Country country) {
        // Hands the chosen country to BundleForCountryActivity, which starts itself from this
        // context.
        BundleForCountryActivity.startActivity(country, getContext());
    }
}
