/*
 * Plays an alert sound through a MediaPlayer or, when the ringer is in vibrate mode, runs a
 * repeating vibration on a background thread. start picks the path from the ringtone flag and the
 * ringer mode, and stop undoes every path: it cancels scheduled replays, ends the vibration
 * thread, stops and releases the player, and restores any audio mode that start saved. The two
 * calls share the player, the saved mode, the looping flag and the vibrator fields, so each start
 * is expected to be followed by a stop with a Context.
 */
package com.draronia.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

public class AlertManager {
	private MediaPlayer mMediaPlayer;
	private Vibrator vibrator;

	private String TAG_DEBUG = "ZIPT_CLIENT_DEBUG";
	/**
	 * Each vibration lasts this long and the thread then sleeps vibration plus pause, giving a
	 * 1000 ms on, 1000 ms off cycle.
	 */
	private static final int VIBRATE_LENGTH_MS = 1000;
	private static final int PAUSE_LENGTH_MS = 1000;
    /**
     * -1 means there is no audio mode to restore; any other value is the mode saved by a ringtone
     * start and restored by stop.
     */
    private int mode = -1;

	private VibrationThread vibrationThread;

    /**
     * True only while delayed looping is active; the completion listener and the replay runnable
     * both check it, so clearing it in stop ends the loop.
     */
    private boolean isLoopingStarted;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so replays
     * run on that thread and it must have a Looper.
     */
    private Handler loopingHandler = new Handler();
    /**
     * Replays the current sound once; player exceptions are swallowed, so a failed replay produces
     * no completion and the loop ends.
     */
    private final Runnable loopingRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                if(mMediaPlayer != null) {
                    if(mMediaPlayer.isPlaying() && isLoopingStarted){
                        mMediaPlayer.stop();
                    }

                    mMediaPlayer.start();
                }

            } catch (Exception e){}
        }
    };

    /**
     * @param isRingTone whether this is a ringtone
     */
	public void start(Context context, Uri alert, boolean isLoop, boolean isRingTone){
        // Passes an interval of 0, so only isLoop decides whether the sound repeats, without gaps.
        start(context,alert,isLoop,isRingTone,0);
    }
    /**
     * @param isRingTone whether this is a ringtone
     * @param loopIntervalInMillis delay between loops; looping with a delay is used when greater than 0
     */
    public void start(Context context, Uri alert, boolean isLoop, boolean isRingTone, final long loopIntervalInMillis) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Non-ringtone alerts play in any ringer mode; ringtones play only when the ringer is
		// normal.
		boolean ignoreRingerMode = true;
		if (!isRingTone)
			ignoreRingerMode = true;
		else {
			try {
				ignoreRingerMode = false;
            } catch (Exception exception) {
                return;
            }
        }

        // play unless it is a ringtone and the ringer mode isn't normal
        if(ignoreRingerMode || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
            Log.d(TAG_DEBUG, "AlertManager STARTING..., ringtone? => " + isRingTone + ", loop?" + isLoop);
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.d(TAG_DEBUG, "Media player finished!");
                    }
                });
                mMediaPlayer.setDataSource(context, alert);

                // Saves the current audio mode for stop to restore before forcing MODE_NORMAL for
                // ringtone playback.
                if (isRingTone) {
                    mode = audioManager.getMode();
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } else {
                    mode = -1;
                }

                // The stream type is set before prepare, as MediaPlayer requires; ringtones use
                // the ring stream and other alerts the voice-call stream.
                mMediaPlayer.setAudioStreamType(isRingTone ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL);
                // Delayed looping ignores isLoop: each completion posts a replay after the
                // interval, e.g. 3000 ms of silence between plays.
                if(loopIntervalInMillis > 0){

                    isLoopingStarted = true;
                    Log.d("HOLD_DEBUG", "LOOPING STARTED!");
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if(isLoopingStarted) {
                                loopingHandler.postDelayed(loopingRunnable, loopIntervalInMillis);
                                Log.d("HOLD_DEBUG", "SCHEDULED LOOP!");
                            }
                        }
                    });
                    // Returning true marks the error as handled, so the completion listener is not
                    // called and no replay gets scheduled.
                    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });

                } else {
                    mMediaPlayer.setLooping(isLoop);
                }

                // prepare is synchronous; any failure lands in the empty catch and no sound plays.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                Log.d(TAG_DEBUG, "AlertManager started!, ringtone? => " + isRingTone);
            } catch (Exception e) {
            }
        } else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            try {
                Log.d(TAG_DEBUG, "AlertManager starting..., vibration");
				startVibration(context);
			} catch (Exception ex){

			}
        }
    }

	public void stop(Context context) {
        Log.d(TAG_DEBUG, "AlertManager stopping...");

        // The flag is cleared before the pending replay is removed, so a later completion callback
        // cannot post another replay.
        if(isLoopingStarted){
            isLoopingStarted = false;
            loopingHandler.removeCallbacks(loopingRunnable);
            Log.d("HOLD_DEBUG", "LOOPING STOPPED!");
        }

		try {
			stopVibration();
		} catch (Exception ex){

		}
		try {
			if (mMediaPlayer != null) {
				try {
					if (mMediaPlayer.isPlaying()){
						mMediaPlayer.stop();
                        Log.d(TAG_DEBUG, "AlertManager stopped!");
                    }
				} finally {
					// Runs in finally so the player is released even when isPlaying or stop
					// throws.
					mMediaPlayer.release();
				}
			}
		} catch (Exception e) {
		}

        if(mode != -1) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(mode);
            // Reset so a second stop does not restore the mode again.
            mode = -1;
        }
	}

	
	/**
	 * A non-null vibrator marks a running thread, so repeated calls never start a second one.
	 */
	private synchronized void startVibration(Context context){
		if (vibrator == null) {
			vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrationThread = new VibrationThread();
            Log.d(TAG_DEBUG, "Starting vibration...");
			vibrationThread.start();
		}
	}
	
	/**
	 * Interrupts the thread, waits up to 250 ms for it to cancel the vibration, then clears both
	 * fields so the next startVibration builds a new thread.
	 */
	public synchronized void stopVibration(){
		if (vibrator != null) {
            Log.d(TAG_DEBUG, "AlertManager stopping... vibration");
			vibrationThread.interrupt();
			try {
                vibrationThread.join(250);
			} catch (InterruptedException e) {
			}
			vibrationThread = null;
			vibrator = null;
		}
	}
	
	/**
	 * Loops until interrupted; an interrupt during the sleep exits the loop, and finally cancels
	 * any vibration in progress.
	 */
	private class VibrationThread extends Thread {
		@Override
		public void run() {
			try {
				for (;;) {
					vibrator.vibrate(AlertManager.VIBRATE_LENGTH_MS);
					Thread.sleep(AlertManager.VIBRATE_LENGTH_MS
							+ AlertManager.PAUSE_LENGTH_MS);
				}
			} catch (InterruptedException e) {
                Log.d(TAG_DEBUG, "Vibrator thread interrupt");
			} finally {
				vibrator.cancel();
			}
			Log.d(TAG_DEBUG, "Vibrator thread exiting");
		}
	};
}
