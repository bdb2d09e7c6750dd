package com.draronia.android;

import android.os.Bundle;
import android.view.View;

import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeSidebar.AboutFragment;
import com.draronia.android.utils.Tools;

/**
 * Host screen of the AboutFragment (version and legal links), opened from Support.
 */
public class AboutActivity extends BaseActivity implements AboutFragment.OnRefreshContentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Tools.setStatusBarPadding(findViewById(R.id.ll_title), this);

        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            AboutFragment fragment = AboutFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_layout, fragment, fragment.getClass().toString()).commit();
        }
    }

    /**
     * The fragment's content changed: its container is redrawn.
     */
    @Override
    public void onContentRefreshed() {
        findViewById(R.id.frame_layout).invalidate();
    }
}
