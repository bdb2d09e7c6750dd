// Stand-in for the Dropbox Chooser's com.dropbox.chooser.android.DbxChooser (vendor file service, not served):
// launch() opens the stand-in chooser screen, DbxChooserActivity, which can reach no Dropbox account.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {
    public enum ResultType { PREVIEW_LINK, DIRECT_LINK, FILE_CONTENT }

    public static class Result {
        private final Uri link;

        public Result(Intent intent) {
            link = intent == null ? null : intent.getData();
        }

        public Uri getLink() {
            return link;
        }
    }

    private final String appKey;
    private ResultType resultType = ResultType.FILE_CONTENT;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, DbxChooserActivity.class)
                .putExtra("appKey", appKey)
                .putExtra("resultType", resultType.name());
        activity.startActivityForResult(intent, requestCode);
    }
}
