/*
 * Hosts a BundlesFragment in frame_layout below a title bar whose back button closes the activity.
 * On first creation a new fragment is added. After the activity is recreated, the fragment field
 * is pointed at the instance the fragment manager restored, so no second copy is stacked in the
 * container.
 */
package com.draronia.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeSidebar.BundlesFragment;
import com.draronia.android.utils.Tools;

public class BundlesActivity extends BaseActivity
{
    ImageButton btnBack;
    BundlesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles);

        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        Tools.setStatusBarPadding(findViewById(R.id.tvTitle), this);
        Tools.setStatusBarPadding(findViewById(R.id.ll_title), this);

        // A null savedInstanceState means a fresh start. Otherwise the manager has already
        // re-added the fragment, and adding again would duplicate it.
        if (savedInstanceState == null) {
            fragment = BundlesFragment.newInstance();
            // The tag is the Class.toString() form, e.g. "class
            // com.draronia.android.fragments.typeSidebar.BundlesFragment", not the bare class name.
            getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, fragment, fragment.getClass().toString()).commit();
        } else {
            fragment = (BundlesFragment) getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        }
    }
}
