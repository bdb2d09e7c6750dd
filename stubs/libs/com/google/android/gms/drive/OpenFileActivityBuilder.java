// Stand-in for Google Play services' com.google.android.gms.drive.OpenFileActivityBuilder (library not served):
// builds the IntentSender of the stand-in Drive picker, OpenFileActivity.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
    OpenFileActivityBuilder() {
    }

    public IntentSender build(GoogleApiClient apiClient) {
        Intent intent = new Intent(apiClient.getContext(), OpenFileActivity.class);
        return PendingIntent.getActivity(apiClient.getContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }
}
