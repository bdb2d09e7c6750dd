/*
 * Callback that BluetoothUtils8 invokes for each SCO audio state broadcast it receives.
 */
package com.draronia.android.rtc.bluetooth;

public interface BluetoothStatusListener {
    void onBluetoothStatusChanged(BluetoothStatus bluetoothStatus);
}
