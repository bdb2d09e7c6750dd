package com.draronia.android.networking.spice;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;

/**
 * Runs requests on SpringService (network) or OfflineService (local database). The service is
 * bound through the application context, so a screen that goes away without stopping its manager
 * leaks no connection and requests outlive a configuration change.
 */
public class CustomSpiceManager extends SpiceManager {

    public CustomSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }

    @Override
    public synchronized void start(Context context) {
        super.start(context.getApplicationContext());
    }
}
