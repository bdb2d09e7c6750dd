// Part of the Dropbox Chooser stand-in (vendor file service, not served): no Dropbox account can be reached, so it
// tells the user and finishes with RESULT_CANCELED: no file is chosen.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class DbxChooserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Dropbox is not reachable", Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
