/*
 * Hosts the invite fragment in a frame under a title bar whose back button just finishes the
 * activity. The fragment is added only on first creation. After recreation the fragment manager
 * has already restored it, so it is only looked up by tag.
 */
package com.draronia.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeSidebar.InviteFragment;
import com.draronia.android.utils.Tools;

public class InviteEarnActivity extends BaseActivity {


    InviteFragment fragment;

    ImageButton btnBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_earn);

        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Tools.setStatusBarPadding(findViewById(R.id.tvTitle), this);
        Tools.setStatusBarPadding(findViewById(R.id.ll_title), this);


        // Adding on recreation too would stack a second copy over the restored one. The tag used
        // to add and the tag used to look up must stay equal, or the lookup returns null.
        if (savedInstanceState == null) {
            fragment = InviteFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(
                    R.id.frame_layout, fragment, fragment.getClass().toString()
            ).commit();
        } else {
            fragment = (InviteFragment) getSupportFragmentManager()
                    .findFragmentByTag(InviteFragment.class.toString());
        }
    }
}
