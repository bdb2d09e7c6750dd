package com.draronia.android;

import android.content.Intent;
import android.os.Bundle;

import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.files.LocalFilesManagement;

/**
 * Launcher. A user who has finished sign-up opens on HomeActivity; anyone else sees the intro,
 * whose sign-up button leads through the sign-up screens.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalFilesManagement.init();

        if (ZiptApp.getSharedPreferences().getCustomBoolean("IsUserCreateDone")) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            IntroductionActivity.StartActivity(this);
        }
        finish();
    }
}
