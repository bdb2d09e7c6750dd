package com.draronia.android.rtc.bluetooth;

import android.content.Context;

import com.draronia.android.rtc.compatibility.Compatibility;

/**
 * Routes call audio to a Bluetooth headset. One instance per process, the variant chosen by API
 * level; each getInstance hands it the application context of the caller.
 */
public abstract class BluetoothWrapper {

    private static BluetoothWrapper instance;

    protected Context context;
    protected BluetoothStatusListener btStatusListener;

    public static synchronized BluetoothWrapper getInstance(Context context) {
        if (instance == null) {
            if (Compatibility.isCompatible(14)) {
                instance = new BluetoothUtils14();
            } else if (Compatibility.isCompatible(8)) {
                instance = new BluetoothUtils8();
            } else {
                instance = new BluetoothUtils3();
            }
        }
        // The application context outlives the caller, so register and unregister always meet.
        instance.setContext(context.getApplicationContext());
        return instance;
    }

    public void setContext(Context aContext) {
        context = aContext;
    }

    public void setBluetoothStatusListener(BluetoothStatusListener listener) {
        btStatusListener = listener;
    }

    public abstract boolean canBluetooth();

    public abstract void setBluetoothOn(boolean on);

    public abstract boolean isBluetoothOn();

    public abstract void register();

    public abstract void unregister();

    public abstract boolean isBTHeadsetConnected();

    public abstract boolean userWantBluetooth();
}
