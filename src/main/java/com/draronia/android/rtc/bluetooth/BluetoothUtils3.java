/*
 * Bluetooth implementation that does nothing: every query returns false and every setter or
 * lifecycle call is empty. Callers use the same BluetoothWrapper calls while Bluetooth audio stays
 * unavailable.
 */
package com.draronia.android.rtc.bluetooth;

import android.content.Context;

public class BluetoothUtils3 extends BluetoothWrapper {

    @Override
    public boolean canBluetooth() {
        return false;
    }

    @Override
    public void setBluetoothOn(boolean on) {

    }

    @Override
    public boolean isBluetoothOn() {
        return false;
    }

    @Override
    public void setContext(Context aContext) {

    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }

    @Override
    public boolean isBTHeadsetConnected() { return false; }

    @Override
    public boolean userWantBluetooth() {
        return false;
    }
}
