// Stand-in for the Zendesk SDK's com.zendesk.sdk.support.SupportActivity (vendor helpdesk service, not served):
// the Help Center cannot be reached, so the screen says so.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SupportActivity extends Activity {
    public static class Builder {
        /**
         * This call is ignored here and changes nothing about the screen, unlike the Zendesk SDK,
         * where it opens the Help Center on its category list.
         */
        public Builder listCategories() {
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText("The Help Center is not available right now.");
        setContentView(message);
    }
}
