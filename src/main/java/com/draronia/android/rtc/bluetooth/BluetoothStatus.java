/*
 * Two-state Bluetooth SCO audio link status that BluetoothUtils8 reports to its listener.
 */
package com.draronia.android.rtc.bluetooth;

public enum BluetoothStatus {
    BLUETOOTH_DISCONNECTED,
    BLUETOOTH_CONNECTED
}
