/*
 * Shows a confirmation screen after a charge. It builds one styled sentence from four string
 * resources and shows the balance passed in the intent. The back button and the two option rows
 * all go to a single onClick switch that closes the screen.
 */
package com.draronia.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.utils.Tools;

public class ChargeSuccessfulActivity extends BaseActivity implements View.OnClickListener {

    ImageButton btnBack;
    RelativeLayout rlActivateNow;
    RelativeLayout rlNotNow;
    TextView tvFreeCredits;
    TextView tvBalance;

    LinearLayout llTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charge_successful);

        btnBack = (ImageButton) findViewById(R.id.btn_back);
        llTitle = (LinearLayout) findViewById(R.id.ll_title);
        tvFreeCredits = (TextView) findViewById(R.id.tv_free_credits);
        rlActivateNow = (RelativeLayout) findViewById(R.id.rl_activate_now);
        rlNotNow = (RelativeLayout) findViewById(R.id.rl_not_now);
        tvBalance = (TextView) findViewById(R.id.tv_balance);

        Tools.setStatusBarPadding(llTitle, this);
        btnBack.setOnClickListener(this);
        rlActivateNow.setOnClickListener(this);
        rlNotNow.setOnClickListener(this);

        // The sentence is joined in order as plain, highlighted, plain, highlighted. Each
        // highlighted part gets its colour and bold spans over its full length before it is
        // appended, so the styling covers exactly that segment inside the builder.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String youWantFreeCredits = getResources().getString(R.string.you_want_free_credits);
        Spannable youWant10 = new SpannableString(getResources().getString(R.string.you_want_free_10));
        String youWantMore = getResources().getString(R.string.you_want_more);
        Spannable youWantForFree = new SpannableString(getResources().getString(R.string.you_want_for_free));

        builder.append(youWantFreeCredits);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing to cover text later appended right
        // before or after the segment.
        youWant10.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.zipt)), 0, youWant10.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        youWant10.setSpan(new StyleSpan(Typeface.BOLD), 0, youWant10.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(youWant10);
        builder.append(youWantMore);
        youWantForFree.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.zipt)), 0, youWantForFree.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        youWantForFree.setSpan(new StyleSpan(Typeface.BOLD), 0, youWantForFree.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(youWantForFree);

        // BufferType.SPANNABLE keeps the colour and bold spans on the text that is shown.
        tvFreeCredits.setText(builder, TextView.BufferType.SPANNABLE);

        if (getIntent().getExtras() != null) {
            // The balance extra is placed after a dollar sign; for example "12.50" is shown as
            // "$12.50". The check only covers whether any extras exist at all.
            tvBalance.setText(String.format("$%s", getIntent().getStringExtra("balance")));
        }
    }

    @Override
    public void onClick(View view) {
        // Back finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
        // Both option rows set RESULT_OK, so the caller cannot tell them apart by the result code.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_activate_now:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.rl_not_now:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }
}
