package com.draronia.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.dialogs.VoucherDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeSidebar.TopUpFragment;
import com.draronia.android.utils.PayPalUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.inappbilling.GoogleBuy;

import java.util.Locale;

/**
 * Top-up screen opened from the low-balance alert, insufficient funds, SMS errors, bundles and
 * invites. It hosts TopUpFragment, shows the balance, and offers a voucher.
 */
public class TopUpActivity extends BaseActivity {

    private static final int REQUEST_CHARGE_SUCCESSFUL = 66;

    private TextView tvBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btn_voucher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoucherDialog.getInstance(TopUpActivity.this);
            }
        });

        Tools.setStatusBarPadding(findViewById(R.id.ll_title), this);

        tvBalance = (TextView) findViewById(R.id.tv_balance);
        Me me = GlobalMe.getMe();
        refreshBalance(me != null ? me.getBalance() : null);

        if (savedInstanceState == null) {
            TopUpFragment fragment = TopUpFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_layout, fragment, fragment.getClass().toString()).commit();
        }
    }

    /**
     * Called by BaseActivity when a payment, a voucher or a bundle changed the balance.
     */
    @Override
    public void refreshBalance(String balance) {
        if (TextUtils.isEmpty(balance)) {
            tvBalance.setText("");
            return;
        }
        try {
            tvBalance.setText(String.format(Locale.getDefault(), "$%.2f", Float.parseFloat(balance)));
        } catch (NumberFormatException e) {
            tvBalance.setText(String.format("$%s", balance));
        }
    }

    /**
     * Google Play and PayPal results come back here (the purchases are started on this activity);
     * the success screen was started by the payment dialog, so its request code carries the
     * fragment index in the upper 16 bits.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (GoogleBuy.getBuyHelper().handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        } catch (Exception e) {
            // Google Play billing is not set up: the result is not a purchase.
        }
        PayPalUtils.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // The top-up is done: back to the screen that asked for it.
        if ((requestCode & 0xffff) == REQUEST_CHARGE_SUCCESSFUL && resultCode == RESULT_OK) {
            finish();
        }
    }
}
