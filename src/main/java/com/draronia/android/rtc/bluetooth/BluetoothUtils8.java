/*
 * Routes call audio to a Bluetooth headset through the platform SCO link. setContext must run
 * first: it fetches the AudioManager and, once, the default adapter that the other methods read.
 * setBluetoothOn records the wanted state in targetBt and starts or stops SCO. The platform then
 * broadcasts SCO state changes to mediaStateReceiver, which register installs and unregister
 * removes. The receiver re-applies targetBt, updates isBluetoothConnected and reports the result
 * to the inherited btStatusListener, so isBluetoothOn turns true only after the link is confirmed.
 */
package com.draronia.android.rtc.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.Set;

@TargetApi(8)
public class BluetoothUtils8 extends BluetoothWrapper {
    private AudioManager audioManager;
    /**
     * Protected so BluetoothUtils14 can query profile state. It stays null if the device has no
     * adapter or getDefaultAdapter throws.
     */
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Set only by mediaStateReceiver from SCO broadcasts, never by setBluetoothOn, so it lags a
     * start or stop request until the platform confirms it.
     */
    private boolean isBluetoothConnected = false;
    private static final String THIS_FILE = "BLUETOOTH_DEBUG";

    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(THIS_FILE, ">>> BT SCO state change DETECTED !!! Action: " + action);

            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)
                    || AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // The state is -1 when the extra is missing. Any state other than connected or
                // disconnected, such as connecting, leaves isBluetoothConnected unchanged.
                int type = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                // Re-applies the requested routing on every matching broadcast, whatever state it
                // reports, so routing follows targetBt rather than the event.
                audioManager.setBluetoothScoOn(targetBt);
                if (type == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    Log.d(THIS_FILE, "BT SCO state changed : SCO_AUDIO_STATE_CONNECTED target is " + targetBt);
                    isBluetoothConnected = true;
                } else if (type == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    Log.d(THIS_FILE, "BT SCO state changed : SCO_AUDIO_STATE_DISCONNECTED target is " + targetBt);
                    isBluetoothConnected = false;
                }

                // The listener is called for every matching broadcast even when nothing changed;
                // for example, a connecting update repeats the last status.
                BluetoothStatus btStatus = isBluetoothConnected ?
                        BluetoothStatus.BLUETOOTH_CONNECTED : BluetoothStatus.BLUETOOTH_DISCONNECTED;

                if(btStatusListener != null) {
                    btStatusListener.onBluetoothStatusChanged(btStatus);
                }
            }
        }
    };
    /**
     * Last value passed to setBluetoothOn, false until the first call. The receiver and
     * userWantBluetooth read it.
     */
    private boolean targetBt = false;

    @Override
    public void setContext(Context aContext) {
        super.setContext(aContext);
        Log.d(THIS_FILE, "CONTEXT is REPLACED: " + aContext);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The adapter is fetched only while still null, so later calls keep it. A RuntimeException
        // leaves it null, and then canBluetooth and isBTHeadsetConnected report false.
        if (bluetoothAdapter == null) {
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (RuntimeException e) {
                Log.w(THIS_FILE, "Cant get default bluetooth adapter ", e);
            }
        }
    }

    @Override
    public boolean canBluetooth() {

        boolean retVal = false;
        Log.d(THIS_FILE, "bluetoothAdapter: " + bluetoothAdapter);
        if(bluetoothAdapter!=null) {
            boolean hasConnectedDevice = false;

            if (bluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                for (BluetoothDevice device : pairedDevices) {
                    // Look for a paired device that can render audio
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    if (bluetoothClass != null) {
                        int deviceClass = bluetoothClass.getDeviceClass();
                        // A device qualifies by advertising the rendering service or by one of
                        // three audio device classes. The first match ends the scan.
                        if (bluetoothClass.hasService(BluetoothClass.Service.RENDER)
                                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                            hasConnectedDevice = true;
                            break;
                        }
                    }
                }
            }
            Log.d(THIS_FILE, "Has connected device ? " + hasConnectedDevice);
            Log.d(THIS_FILE, "isBluetoothScoAvailableOffCall ? " + audioManager.isBluetoothScoAvailableOffCall());
            if(hasConnectedDevice && audioManager.isBluetoothScoAvailableOffCall()) {
                retVal=true;
            }
            Log.d(THIS_FILE, "Can I do BT ? " + retVal);
        }
        return retVal;
    }

    @Override
    public void setBluetoothOn(boolean on) {
        Log.d(THIS_FILE, "Ask for (on) " + on + " vs (isBluetoothScoOn) " + audioManager.isBluetoothScoOn());
        Log.d(THIS_FILE, "Ask for (on) " + on + " vs (isBluetoothConnected) " + isBluetoothConnected);

        // Stored before the comparison so the receiver re-applies the new target even when no
        // start or stop is issued here.
        targetBt = on;

        // Acts only when the request differs from what isBluetoothOn reports. For example, on=true
        // with SCO routing already on but no connected broadcast yet gives (false && true) =
        // false, which differs from true. The routing call below is then skipped and
        // startBluetoothSco is called again.
        if (on != (isBluetoothConnected && audioManager.isBluetoothScoOn())) {
            if (on) {
                // Start bluetooth SCO
                if (on != audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(true);
                }
                Log.d(THIS_FILE, "BT SCO on >>>");
                // Failures are only logged. isBluetoothConnected stays false until a connected
                // broadcast arrives.
                try {
                    audioManager.startBluetoothSco();
                } catch (Throwable t) {
                    Log.e(THIS_FILE, "Error starting bluetooth", t);
                }
            } else {
                Log.d(THIS_FILE, "BT SCO off >>>");
                // The off path clears routing and stops SCO at once. isBluetoothConnected drops
                // only when the disconnected broadcast arrives.
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }
    }

    @Override
    public boolean isBluetoothOn() {
        return isBluetoothConnected && audioManager.isBluetoothScoOn();
    }

    @Override
    public void register() {
        // Register a receiver for states
        Log.d(THIS_FILE, "Register BT media receiver");
        // Needs the context from setContext. SCO events that arrive before this call are not seen,
        // so isBluetoothConnected keeps its old value.
        context.registerReceiver(mediaStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
    }

    @Override
    public void unregister() {
        try {
            Log.d(THIS_FILE, "Unregister BT media receiver");
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Catching it lets unregister run without a matching register.
            context.unregisterReceiver(mediaStateReceiver);
        } catch (Exception e) {
            Log.w(THIS_FILE, "Failed to unregister media state receiver", e);
        }
    }

    @Override
    public boolean isBTHeadsetConnected() { return canBluetooth(); }

    @Override
    public boolean userWantBluetooth() {
        // Returns the requested state, not whether SCO is actually up; isBluetoothOn reports the
        // confirmed state.
        return targetBt;
    }
}
