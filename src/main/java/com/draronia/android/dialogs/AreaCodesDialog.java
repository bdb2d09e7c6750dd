/*
 * Shows a non-cancelable dialog that lists the area codes for one country and saves the code the
 * user picks. getInstance sets the country code and shows the dialog. onCreate then builds the
 * adapter from that code, and onCreateView attaches it to a vertical list. The adapter calls back
 * onAreaCodeClick, which stores the choice and closes the dialog.
 */
package com.draronia.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.AreaCodesAdapter;
import com.draronia.android.extendables.BaseDialog;

public class AreaCodesDialog extends BaseDialog implements AreaCodesAdapter.OnAreaCodeClick {
    public static final String TAG = "AreaCodesDialog";

    String countryIsoCode;
    RecyclerView recyclerView;
    AreaCodesAdapter adapter;

    /**
     * Returns null for a null or empty code. Otherwise it returns the new dialog even when the
     * manager is null or show throws, and in those cases the dialog is not on screen.
     */
    public static AreaCodesDialog getInstance(String countryIsoCode, FragmentManager fragmentManager) {
        AreaCodesDialog areaCodesDialog = null;
        if (!TextUtils.isEmpty(countryIsoCode)) {
            areaCodesDialog = new AreaCodesDialog();
            areaCodesDialog.setCountryIsoCode(countryIsoCode);
            if (fragmentManager != null) {
                try {
                    areaCodesDialog.show(fragmentManager, TAG);
                } catch (Exception e) {
                }
            }
        }
        return areaCodesDialog;
    }

    /**
     * Must be called before onCreate, because onCreate reads this code to build the adapter.
     */
    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
        // Back presses and outside taps don't close the dialog. Picking a code in onAreaCodeClick
        // does.
        setCancelable(false);
        adapter = new AreaCodesAdapter(countryIsoCode, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_area_codes, container);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_area_codes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onAreaCodeClick(String areaCode) {
        ZiptApp.getSharedPreferences().setCustomString("MySelectedAreaCode", areaCode);
        dismiss();
    }
}
