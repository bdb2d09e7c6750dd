/*
 * Reacts to a token refresh by restarting RegistrationIntentService with the refreshed key, so its
 * completion broadcast is marked refreshed even when the token string is unchanged.
 */
package com.draronia.android.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class ZiptInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra(RegistrationIntentService.REG_INTENT_TOKEN_REFRESHED, true);
        startService(intent);
    }
}
