/*
 * Swaps the paired-device scan inherited from BluetoothUtils8 for a live check of the headset
 * profile's connection state on the adapter. It returns false when setContext obtained no default
 * adapter.
 */
package com.draronia.android.rtc.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothProfile;

@TargetApi(14)
public class BluetoothUtils14 extends BluetoothUtils8 {
    @Override
    public boolean isBTHeadsetConnected() {

        if(bluetoothAdapter != null) {
            return bluetoothAdapter
                    .getProfileConnectionState(BluetoothProfile.HEADSET) ==
                    BluetoothProfile.STATE_CONNECTED;
        }
        return false;
    }
}
