/*
 * Records a voice message while the user holds a button. A press starts a WAV recording on a
 * background task. Releasing stops it, and if the recording lasted more than two seconds the file
 * path and the shown duration go to the host activity through OnSendAudioRecording. Microphone
 * permission is requested when the view is created, and the permission result sets isAvailable,
 * which gates the touch handler. The volatile mIsRecording flag is shared between the UI thread
 * and the background task, so a release that lands before the recorder starts still stops it. A
 * java.util.Timer counts seconds and posts the elapsed time to tvTimer on the UI thread.
 */
package com.draronia.android.fragments.typeChat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.files.LocalFilesManagement;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.chat.utils.ExtAudioRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordFragment extends Fragment {

    /**
     * Touch target for the recording gesture; its icon switches between two drawables for the
     * recording and idle states.
     */
    private ImageView imgHoldAndRecord;

    /**
     * Faded in when recording starts and hidden again in stopRecording.
     */
    private ImageView imgAudioVisualization;

    /**
     * Host activity, assigned in onAttach and cleared in onDetach; every use checks it for null
     * first.
     */
    private OnSendAudioRecording                listener;
    /**
     * Created on the background thread in startRecording, then stopped and released in
     * stopRecording or onDetach.
     */
    private   ExtAudioRecorder          mExtAudioRecorder = null;

    private View viewLine;

    private TextView tvTimer;
    /**
     * Absolute path of the current WAV file; written by the background task and read by
     * stopRecording when reporting to the listener.
     */
    private String                      mFilePath = null;
    /**
     * Start time in whole seconds. It is set once on the UI thread at the press and again just
     * before the recorder starts, so preparation time is not counted.
     */
    private long  startRecording      = 0;
    /**
     * Volatile because the UI thread writes it and the AsyncTask thread reads it.
     */
    private volatile boolean mIsRecording = false;


    private AsyncTask<Void, Void, Void> recordingAsync;
    /**
     * Identifies this fragment's permission request when the result comes back in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 28346;
    /**
     * Starts as true; becomes false only when a permission result for
     * REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS is denied or empty.
     */
    private boolean                     isAvailable               = true;

    /**
     * One-second ticker that drives the on-screen timer; null whenever no timer is running.
     */
    private Timer audioTimer;

    /**
     * Seconds counted by the timer; reset to 0 each time the timer is cancelled, so the next
     * recording starts from zero.
     */
    private int ticks = 0;




    public static RecordFragment newInstance() {
        RecordFragment fragment = new RecordFragment();
        return fragment;
    }

    public RecordFragment() {
        // Required empty public constructor
    }


    /**
     * Contract the host must implement. onAudioSend receives the file path and the timer text.
     * hideShowAudio receives isAvailable, which is true when permission was granted.
     */
    public interface OnSendAudioRecording {
        void onAudioSend(String name, String length);

        void hideShowAudio(boolean hide);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_record, container, false);

        imgHoldAndRecord = (ImageView) rootView.findViewById(R.id.img_hold_and_record);
        imgAudioVisualization = (ImageView) rootView.findViewById(R.id.img_audio_visualizator);
        viewLine = (View) rootView.findViewById(R.id.view_line);
        tvTimer = (TextView) rootView.findViewById(R.id.tv_timer);


        imgHoldAndRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN starts a recording, and ACTION_UP or ACTION_CANCEL stops it; both
                // are ignored while isAvailable is false.
                if (event.getAction() == MotionEvent.ACTION_DOWN && isAvailable) {

                    startRecording();
                }

                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isAvailable) {
                    stopRecording();
                }
                // Consuming every event keeps the view receiving the rest of the gesture,
                // including the UP that stops recording.
                return true;
            }
        });


        // Runs on every view creation, so permission is checked again whenever the view is
        // rebuilt.
        handleMarshmallowPermissions();

        return rootView;



    }

    /**
     * Only API 23 and above needs a runtime request; older versions get the permission at install
     * time.
     */
    private void handleMarshmallowPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }


            // While a request is pending, isAvailable keeps its current value.
            if (!permissionsList.isEmpty())
                ActivityCompat.requestPermissions(getActivity(),
                        permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            else
                isAvailable = true;
        } else
            isAvailable = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // grantResults is empty when the request was cancelled
                isAvailable = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (listener!=null) {
                    listener.hideShowAudio(isAvailable);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    private void startRecording() {
        // Permission is checked again at press time, and the method returns without changing the
        // UI if it is missing.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {

            imgHoldAndRecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_b));
            viewLine.setVisibility(View.INVISIBLE);
            CustomAnimationUtils.fadeIn(imgAudioVisualization, 500, null);
            imgAudioVisualization.setVisibility(View.VISIBLE);
            tvTimer.setText(getString(R.string.zero_time));

            // Taken on the UI thread so that a release arriving before the task runs still
            // measures from the press.
            startRecording = System.currentTimeMillis() / 1000;
            // Set before the task runs, so the task cannot undo a stop that comes first.
            mIsRecording = true;

            // prepare and start run off the UI thread; the task is kept so stopRecording can
            // cancel it.
            recordingAsync = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Named by millisecond timestamp, so each press gets its own file unless two
                    // presses fall in the same millisecond.
                    String fileName = System.currentTimeMillis() + "_audio.wav";

                    mFilePath = new File(LocalFilesManagement.getAudioFolder(), fileName).getAbsolutePath();

                   mExtAudioRecorder = ExtAudioRecorder.getInstance(false);
                    mExtAudioRecorder.setOutputFile(mFilePath);
                    mExtAudioRecorder.prepare();
                    startRecording = System.currentTimeMillis() / 1000;
                    mExtAudioRecorder.start();

                    // stopRecording may clear mIsRecording while prepare runs. In that case no
                    // timer is started, the recorder just started is stopped, and any leftover
                    // timer is cancelled instead.
                    if (mIsRecording) {

                        audioTimer = new Timer();
                        // Zero delay and a 1000 ms period, so the first tick runs at once and each
                        // later one follows a second apart.
                        audioTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // Timer threads cannot touch views, so the text update is posted
                                // to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvTimer.setVisibility(View.VISIBLE);
                                        tvTimer.setText(Tools.generateDate("mm:ss", ticks * 1000));
                                    }
                                });

                                ticks++;
                            }
                        }, 0, 1000);

                    } else {
                        // This branch handles a stop that arrived while prepare or start was
                        // running.
                        mExtAudioRecorder.stop();
                        mExtAudioRecorder.release();
                        if (audioTimer != null) {
                            audioTimer.cancel();
                            audioTimer.purge();
                            audioTimer = null;
                            ticks = 0;
                        }
                    }

                    return null;
                }


            }.execute();
        }
    }

    private void stopRecording() {
        // Cleared first so the background task, if still running, stops its own recorder instead
        // of starting a timer.
        mIsRecording = false;

        imgHoldAndRecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_a));
        imgAudioVisualization.setVisibility(View.INVISIBLE);
        viewLine.setVisibility(View.VISIBLE);


        if (!mIsRecording) {
            // cancel(true) also interrupts the task's thread if it is running.
            if (recordingAsync != null)
                recordingAsync.cancel(true);

            mIsRecording = false;
        }



         long endRecording = System.currentTimeMillis() / 1000;

        // Exceptions from stop and release are swallowed, for example when no recorder has started
        // yet.
        try {
            mExtAudioRecorder.stop();
            mExtAudioRecorder.release();
        } catch (Exception e) {
        }

        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
            ticks = 0;
        }

        // Both times are whole seconds. A start of 100 and an end of 102 gives 2 and is dropped;
        // an end of 103 gives 3 and is sent.
        if (endRecording - startRecording > 2) { //recordings of two seconds or less are discarded

            if (listener != null) {
                // The reported length is the timer's displayed text, not a value computed from the
                // two timestamps.
                listener.onAudioSend(mFilePath, tvTimer.getText().toString());

                tvTimer.setText(getString(R.string.zero_time));
                tvTimer.setVisibility(View.INVISIBLE);

                // The analytics event is sent only when a listener received the recording.
                ZiptApp.tracker().send(new HitBuilders.EventBuilder().setCategory("Chat").setAction("Send Voice").build());

            }

        } else {
            // A short recording is never passed to the listener; only the timer display is reset.
            tvTimer.setText(getString(R.string.zero_time));

            tvTimer.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Tools.trackScreen("InChat - Audio");

        try {
            // Fails attach with a descriptive ClassCastException if the host does not implement
            // the interface.
            listener = (OnSendAudioRecording) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnSendAudioRecording");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Prevents callbacks to a detached host.
        listener = null;

        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
            ticks = 0;
        }

        // Cleanup errors are ignored, and the recorder reference is dropped afterwards.
        try {

            if (mExtAudioRecorder != null) {
                mExtAudioRecorder.release();
                mExtAudioRecorder.stop();
                mExtAudioRecorder = null;
            }

        } catch (Exception e) {
        }
    }
}
