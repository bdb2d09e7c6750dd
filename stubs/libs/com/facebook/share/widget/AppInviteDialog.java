// Stand-in for the Facebook SDK's com.facebook.share.widget.AppInviteDialog (share SDK, not used from a registry):
// the invite link goes out through the same share path as ShareDialog.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private AppInviteDialog() {
    }

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        ShareDialog.share(activity, content.getApplinkUrl());
    }
}
