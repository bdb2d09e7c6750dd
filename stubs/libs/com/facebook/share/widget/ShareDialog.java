// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog (share SDK, not used from a registry):
// hands the link to the system share sheet, preferring the Facebook app when it is installed.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareContent content, Mode mode) {
        String text = String.valueOf(content.getContentUrl());
        if (content instanceof ShareLinkContent && ((ShareLinkContent) content).getContentDescription() != null) {
            text = ((ShareLinkContent) content).getContentDescription() + " " + text;
        }
        share(activity, text);
    }

    static void share(Activity activity, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(new Intent(send).setPackage("com.facebook.katana"));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(Intent.createChooser(send, null));
        }
    }
}
