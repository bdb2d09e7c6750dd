// Stand-in for the Drive file picker of Google Play services (library not served). No Drive account can be
// reached, so it tells the user and finishes with RESULT_CANCELED: no file is picked.
package com.google.android.gms.drive;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class OpenFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Google Drive is not reachable", Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
