/*
 * Runs as a started Android service that owns one ZiptClient, relays commands to it and turns its
 * callbacks into broadcasts. Commands arrive through onStart as an "action" string extra: "start"
 * and "push" can create the client from phoneNumber and token extras, and the other actions do
 * nothing until a client exists. Client events return through the ZiptHandler methods, each of
 * which broadcasts ZIPT_RESPONSE to this package with an "event" extra naming what happened. Three
 * receivers registered in onCreate pass push tokens, restored connectivity and ordinary phone call
 * start and end to the client. onDestroy or onTaskRemoved tears all of this down.
 */
package com.draronia.android.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.draronia.android.CallActivity;
import com.draronia.android.database.models.Call;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.CallsSpice;
import com.draronia.android.gcm.PushHandle;
import com.draronia.android.gcm.RegistrationIntentService;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.networking.spice.CustomSpiceManager;
import com.draronia.android.networking.spice.OfflineService;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.UserHelper;

import java.util.Date;
import java.util.List;

public class ZiptService extends IntentService implements ZiptHandler
{
	// Events
	public static final String ZIPT_RESPONSE 			=
		"com.draronia.android.intent.action.ZIPT_RESPONSE";
	public static final String ZIPT_MSG_BALANCE 		=
		"com.draronia.android.intent.action.msg.ZIPT_BALANCE";
	public static final String ZIPT_MSG_ANSWER 			=
		"com.draronia.android.intent.action.msg.ZIPT_ANSWER";
	public static final String ZIPT_MSG_HANGUP 			=
		"com.draronia.android.intent.action.msg.ZIPT_HANGUP";
	public static final String ZIPT_MSG_LOCAL_STREAM	=
		"com.draronia.android.intent.action.msg.ZIPT_LOCAL_STREAM";
	public static final String ZIPT_MSG_REMOTE_STREAM 	=
		"com.draronia.android.intent.action.msg.ZIPT_REMOTE_STREAM";
	public static final String ZIPT_MSG_ON_HOLD 		=
		"com.draronia.android.intent.action.msg.ZIPT_ON_HOLD";

	private final String TAG = getClass().getName();
	/**
	 * Spice manager for the OfflineService, used only by setMissedCall through
	 * getSpiceOfflineManager.
	 */
	private CustomSpiceManager spiceOfflineManager = new CustomSpiceManager(OfflineService.class);

	public ZiptService() {
        super("ZiptService");
    }

	/**
	 * Overrides onStart without calling super, so IntentService does not queue these intents to
	 * its worker thread. Commands run here on the main thread, and onHandleIntent does not receive
	 * them.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		if (intent == null) {
			Log.d(TAG, "Cannot do zipt service command, intent is null!");
			return;
		}

		Log.d(TAG, "onStart is fired!");
		String action = intent.getStringExtra("action");

		Log.d(TAG, "Action: " + action);

		// "start" and "call" are matched case-sensitively, while the later actions use
		// equalsIgnoreCase. For example, "STATE" reaches state(), but "Start" matches nothing.
		if ("start".equals(action))
		{
			// A second "start" while a client exists is ignored, including any new phoneNumber or
			// token. Without a phoneNumber no client is made; the token may be null.
			if (ziptClient == null)
			{
				String phoneNumber = intent.getStringExtra("phoneNumber");
				String token = intent.getStringExtra("token");

				if (null != phoneNumber) {
					ziptClient = new ZiptClient(getApplicationContext(), phoneNumber, token, this);
				}
			}
		}
		else if ("call".equals(action))
		{
			String origin = intent.getStringExtra("origin");
			boolean video = intent.getBooleanExtra("video", false);
			boolean ziptCall = intent.getBooleanExtra("ziptCall", false);
			Log.d(TAG, "Will do the call, ziptClient: " + ziptClient);
			// Without a client the call request is dropped and nothing is reported back.
			if (ziptClient != null) {
				ziptClient.call(origin, video, ziptCall);
			}
		}
		else if ("answer".equals(action))
		{
			if (null != ziptClient)
				ziptClient.answer();
		}
		else if ("hangup".equals(action))
		{
			if (null != ziptClient)
				ziptClient.hangup();
		}
		else if ("dtmf".equals(action))
		{
			String phoneNumber = intent.getStringExtra("phoneNumber");
			String remotePhoneNumber = intent.getStringExtra("remotePhoneNumber");
			String key = intent.getStringExtra("key");
			if (ziptClient != null) {
				ziptClient.dtmf(phoneNumber, remotePhoneNumber, key);
			}
		}
		else if ("state".equalsIgnoreCase(action))
		{
			boolean isBackground = intent.getBooleanExtra("isBackground", false);
			if (ziptClient != null) {
				ziptClient.state(isBackground);
			}
		}
		else if ("push".equalsIgnoreCase(action))
		{
			String msg = intent.getStringExtra("msg");

			Log.d(TAG, "Push, ziptClient: " + ziptClient);
			// Creates the client on demand in the same way as "start", so a push that arrives
			// before any "start" can still be delivered to push().
			if (ziptClient == null) {
				String phoneNumber = intent.getStringExtra("phoneNumber");
				String token = intent.getStringExtra("token");

				Log.d(TAG, "Push, phoneNumber? " + phoneNumber);
				Log.d(TAG, "Push, token? " + (token != null));
				if (phoneNumber != null) {
					ziptClient = new ZiptClient(getApplicationContext(), phoneNumber, token, this);
				}
			}
			Log.d(TAG, "Push, ziptClient created? " + ziptClient);

			if (ziptClient != null) {
				ziptClient.push(msg);
			}
		} else if ("ringtone".equalsIgnoreCase(action)) {
			if (ziptClient != null) {
				ziptClient.startRingtone();
			}
		} else if ("ringback".equalsIgnoreCase(action)) {
			if (ziptClient != null) {
				ziptClient.startRingback();
			}
		} else if ("onhold".equalsIgnoreCase(action)) {
			// A missing "hold" extra reads as false.
			boolean hold = intent.getBooleanExtra("hold", false);
			if (ziptClient != null) {
				ziptClient.onHold(hold, true);
			}
		} else if ("holdmsg".equalsIgnoreCase(action)) {
			// One flag picks the method: true starts the on-hold message and false stops it.
			boolean hold = intent.getBooleanExtra("hold", false);
			if (ziptClient != null) {
				if (hold) {
					ziptClient.startOnHold();
				} else {
					ziptClient.stopOnHold();
				}
			}
		} else if ("busymsg".equalsIgnoreCase(action)) {
			if (ziptClient != null) {
				ziptClient.startBusy();
			}
		} else if ("unavailablemsg".equalsIgnoreCase(action)) {
			if (ziptClient != null) {
				ziptClient.startUnavailable();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		LocalBroadcastManager.getInstance(this).registerReceiver(pRegistrationBroadcastReceiver,
				RegistrationIntentService.REG_INTENT_FILTER);

		// permitAll clears the StrictMode checks for the main thread. onStart and the receivers
		// call into the client on that thread, so blocking work there is not flagged or rejected.
		StrictMode.ThreadPolicy policy =
			new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		IntentFilter lFilter = new IntentFilter();
        lFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(pConnectivityBroadcastReceiver, lFilter);
        // The flag also guards unregistering pRegistrationBroadcastReceiver from
        // LocalBroadcastManager, since both are registered and removed together.
        isConnectivityBroadcastReceiverRegistered = true;

        IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addAction("com.draronia.android.intent.phone.PHONE_CALL_INCOMING_START");
        phoneFilter.addAction("com.draronia.android.intent.phone.PHONE_CALL_INCOMING_END");
        // Not exported: PhoneCallReceiver in this app sends these actions.
        Tools.registerNotExported(this, pPhoneCallMessageReceiver, phoneFilter);
        // The flags stop teardown from unregistering twice, which would throw
        // IllegalArgumentException when both onTaskRemoved and onDestroy run.
        isPhoneCallMessageReceiverRegistered = true;

		Log.i(TAG, "ZiptService onCreate");
	}

	/**
	 * Returns null, so the service cannot be bound and is driven only by start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "ZiptService onBind");
		return null;
	}

	/**
	 * Only logs. Because onStart skips super, start commands never reach this method.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent is fired!");
	}

	/**
	 * Disconnects before disposing. It then nulls the field so that receivers or commands arriving
	 * afterwards find no client.
	 */
	@Override
	public void onDestroy()
	{
		Log.i(TAG, "ZiptService onDestroy");
		
		if (null != ziptClient)
		{
			ziptClient.disconnect();
			ziptClient.dispose();
		}
		ziptClient = null;

		if (isPhoneCallMessageReceiverRegistered) {

			unregisterReceiver(pPhoneCallMessageReceiver);
			isPhoneCallMessageReceiverRegistered = false;
		}

		if (isConnectivityBroadcastReceiverRegistered)
		{
			unregisterReceiver(pConnectivityBroadcastReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(pRegistrationBroadcastReceiver);
			isConnectivityBroadcastReceiverRegistered = false;
		}

		super.onDestroy();
	}

	/**
	 * Performs the same teardown as onDestroy when the app's task is removed. The flags keep a
	 * following onDestroy from unregistering again. The receivers are not registered again until
	 * onCreate runs.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Log.d(TAG, "ZiptService: ZiptService onTaskRemoved");

		if (null != ziptClient)
		{
			ziptClient.disconnect();
			ziptClient.dispose();
		}
		ziptClient = null;

		if (isPhoneCallMessageReceiverRegistered) {

			unregisterReceiver(pPhoneCallMessageReceiver);
			isPhoneCallMessageReceiverRegistered = false;
		}

		if (isConnectivityBroadcastReceiverRegistered)
		{
			unregisterReceiver(pConnectivityBroadcastReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(pRegistrationBroadcastReceiver);
			isConnectivityBroadcastReceiverRegistered = false;
		}

		super.onTaskRemoved(rootIntent);
	}

	// ZiptHandler
	@Override
	public void onRegistered()
	{
		Log.i(TAG, "ZiptService registered!");
		Intent ziptIntent = new Intent();
		ziptIntent.setAction(ZIPT_RESPONSE);
		ziptIntent.setPackage(getPackageName());
		ziptIntent.putExtra("event", "registered");
		sendBroadcast(ziptIntent);
	}

	@Override
	public void onUnregistered()
	{
		Log.i(TAG, "ZiptService unregistered!");
		Intent ziptIntent = new Intent();
		ziptIntent.setAction(ZIPT_RESPONSE);
		ziptIntent.setPackage(getPackageName());
		ziptIntent.putExtra("event", "unregistered");
		sendBroadcast(ziptIntent);
	}

	/**
	 * Listeners read the caller from "remoteNumber" and the call type from "video".
	 */
	@Override
	public void onIncoming(String number, boolean video)
	{
		Log.i(TAG, "ZiptService incoming!");

		Intent ziptIntent = new Intent();
		ziptIntent.setAction(ZIPT_RESPONSE);
		ziptIntent.setPackage(getPackageName());
		ziptIntent.putExtra("event", "incoming");
		ziptIntent.putExtra("remoteNumber", number);
		ziptIntent.putExtra("video", video);
		sendBroadcast(ziptIntent);
	}

	@Override
	public void onAnswer()
	{
		Intent ziptIntent = new Intent();
		ziptIntent.setAction(ZIPT_RESPONSE);
		ziptIntent.setPackage(getPackageName());
		ziptIntent.putExtra("event", "answer");
		sendBroadcast(ziptIntent);
	}

	@Override
	public void onHangup(String error)
	{
		// Logs under a fixed tag instead of TAG. The error string is passed on unchanged in the
		// "error" extra.
		Log.d("ZIPT_CLIENT_DEBUG", "ZIPT SERVICE ON HANG UP");
		Intent ziptIntent = new Intent();
		ziptIntent.setAction(ZIPT_RESPONSE);
		ziptIntent.setPackage(getPackageName());
		ziptIntent.putExtra("event", "hangup");
		ziptIntent.putExtra("error", error);
		sendBroadcast(ziptIntent);
	}

	@Override
	public void onBalance(String balance, String balanceMinutes)
	{
		Intent ziptIntent = new Intent();
		ziptIntent.setAction(ZIPT_RESPONSE);
		ziptIntent.setPackage(getPackageName());
		ziptIntent.putExtra("event", "balance");
		ziptIntent.putExtra("balance", balance);
		// balanceMinutes is sent under the key "bundleMinutes", so listeners must read that key,
		// not "balanceMinutes".
		ziptIntent.putExtra("bundleMinutes", balanceMinutes);
		sendBroadcast(ziptIntent);
	}

	@Override
	public void onLocalStream()
	{
		Intent ziptIntent = new Intent();
		ziptIntent.setAction(ZIPT_RESPONSE);
		ziptIntent.setPackage(getPackageName());
		ziptIntent.putExtra("event", "localStream");
		sendBroadcast(ziptIntent);
	}

	@Override
	public void onRemoteStream()
	{
		Intent ziptIntent = new Intent();
		ziptIntent.setAction(ZIPT_RESPONSE);
		ziptIntent.setPackage(getPackageName());
		ziptIntent.putExtra("event", "remoteStream");
		sendBroadcast(ziptIntent);
	}

	@Override
	public void onHold(boolean hold)
	{
		Intent ziptIntent = new Intent();
		ziptIntent.setAction(ZIPT_RESPONSE);
		ziptIntent.setPackage(getPackageName());
		// The event name is "onHold", with the new state in the "hold" extra.
		ziptIntent.putExtra("event", "onHold");
		ziptIntent.putExtra("hold", hold);
		sendBroadcast(ziptIntent);
	}

	/**
	 * Handles each number the client reports as missed during an ordinary phone call. It
	 * normalizes the number, queues a missed-call record and posts a notification with the
	 * matching user's name. An empty list does nothing.
	 */
	@Override
	public void onAfterNetCall(List<String> missedCalls) {

		for (String remoteNumber : missedCalls) {
			Log.d("NET_CALL", "Remote number (for notification): " + remoteNumber);
			// The normalized number is used for both the user lookup and the database record, so
			// both refer to the same form.
			String fixedNumber = UserHelper.prepareNumber(remoteNumber);
			Log.d("NET_CALL", "Dial number (for notification): " + fixedNumber);
			Users currentUser = UserHelper.findUser(fixedNumber);

			// Queues the database write before the notification is posted. The write runs
			// asynchronously through the spice manager.
			setMissedCall(fixedNumber);

			Log.d("NET_CALL", "User (for notification): " + currentUser.getName());
			PushHandle.handleMissedCallNotification(this, currentUser.getName());
		}
	}

	/**
	 * Stores the missed call as an INCOMING_MISSED Call stamped with the current time in whole
	 * seconds.
	 */
	private void setMissedCall(String remoteNumber) {

		// set missed call to database
		int timeStamp = (int) (new Date().getTime() / 1000);
		Call cal = new Call(remoteNumber, timeStamp, CallActivity.TypeCall.INCOMING_MISSED.getId(), 1);

		Log.d("ZIPT_CLIENT_DEBUG", "SETTING CALL INTO DB");
		CallsSpice.SetCallToDb request = new CallsSpice.SetCallToDb(cal);
		// The success handler only defers to the base listener; nothing here reacts to the stored
		// result.
		getSpiceOfflineManager().execute(request, new CustomSpiceListener<Call>(null) {
			@Override
			public void onRequestSuccess(Call result) {
				super.onRequestSuccess(result);
			}
		});
	}

	private boolean isConnectivityBroadcastReceiverRegistered;
	private boolean isPhoneCallMessageReceiverRegistered;
	/**
	 * Shared by onStart, the ZiptHandler callbacks and all three receivers. It is null until
	 * "start" or "push" supplies a phone number, and again after teardown.
	 */
	private ZiptClient ziptClient;

	/**
	 * Passes a refreshed push token from RegistrationIntentService to the live client. Without a
	 * client the token is dropped here, and a later client gets its token from the start or push
	 * intent.
	 */
	BroadcastReceiver pRegistrationBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (null != intent
				&& null != intent.getExtras()
				&& intent.getExtras().containsKey("PushToken"))
			{
				String token = intent.getExtras().getString("PushToken");
				if (null != ziptClient)
					ziptClient.token(token);
			}
		}
	};

	/**
	 * Reacts only when connectivity returns, calling connection(true). Loss of connectivity, where
	 * noConnectivity is true, is ignored.
	 */
	BroadcastReceiver pConnectivityBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
            String action = intent.getAction();
            // This literal is the value of ConnectivityManager.CONNECTIVITY_ACTION, the one action
            // in the filter registered in onCreate.
            if(action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
            {
            	boolean noConnectivity = 
					intent.getBooleanExtra("noConnectivity", false);
        		if (!noConnectivity)
				{
					if (null != ziptClient) {
						ziptClient.connection(true);
					}
				}
            }
        }
    };

	/**
	 * Sets the client's ordinary-phone-call flag from the start and end actions. Events that
	 * arrive while no client exists are lost.
	 */
	BroadcastReceiver pPhoneCallMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null && ziptClient != null) {

				String action = intent.getAction();
				if (action.equalsIgnoreCase("com.draronia.android.intent.phone.PHONE_CALL_INCOMING_START")) {

					ziptClient.setIsOnNetCall(true);
				} else if (action.equalsIgnoreCase("com.draronia.android.intent.phone.PHONE_CALL_INCOMING_END")) {

					ziptClient.setIsOnNetCall(false);
				}
			}
		}
	};

	/**
	 * Gives setMissedCall, and any other caller, the offline manager created with this service.
	 */
	public CustomSpiceManager getSpiceOfflineManager() {
		return spiceOfflineManager;
	}

}
