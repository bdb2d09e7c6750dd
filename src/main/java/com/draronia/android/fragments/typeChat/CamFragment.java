/*
 * A camera screen inside a chat lets the user take a photo or record a video, review it, and hand
 * the file to the host activity for sending. The camera is opened in initCam or onResume and drawn
 * by a CameraPreview placed in flCamera. Photos are decoded, scaled, rotated, cropped, saved as
 * JPEG and shown for review. Videos are recorded through a MediaRecorder that borrows the unlocked
 * camera; afterwards a thumbnail is saved and uploaded, and its returned id goes out with the
 * video. The fields mCamera, mMediaRecorder, videoFile, pictureFile and isRecording carry the
 * shared state between these steps, and the camera must stay held while a recorder exists, because
 * releasing the recorder locks the camera again.
 */
package com.draronia.android.fragments.typeChat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.files.LocalFilesManagement;
import com.draronia.android.models.chat.UploadFileResult;
import com.draronia.android.networking.api.chat.UploadFileManagement;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CamFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity, set in onAttach and cleared in onDetach; it receives the captured files
     * and the size changes.
     */
    private OnClickListener mListener;

    public static CamFragment newInstance() {
        return new CamFragment();
    }

    SurfaceView mPreview;

    ImageButton btnCaptureImage;
    ImageButton btnCaptureVideo;
    ImageButton btnCameraRotate;
    ImageButton btnCameraBig;
    ImageButton btnCameraSmall;
    ImageButton btnActivateVideo;
    ImageButton btnActivateImage;
    ImageButton btnPlayPreviewVideo;
    ImageView imgPreview;

    RelativeLayout rlErrorLayout;
    RelativeLayout rlCameraControl;
    RelativeLayout rlImagePreviewControl;

    FrameLayout flCamera;

    TextView tvError;
    private TextView tvTimer;

    Button btnSendFile;
    Button btnDiscardFile;

    /**
     * Holds a Camera.CameraInfo facing constant; the code treats 1 (CAMERA_FACING_FRONT) as the
     * front camera and any other value as the back one.
     */
    int currentCamera;
    /**
     * True while the preview is pushed down by cameraOffset so that only a strip of it shows; this
     * also selects the cropped branch in captureImage.
     */
    boolean isSmallCamera = true;

    private int screenHeight;
    int keyboardHeight;
    /**
     * Vertical shift in pixels for the small preview, worked out in initCam as half of what is
     * left of the screen after the keyboard height.
     */
    int cameraOffset;

    private Timer audioTimer;

    boolean isRecording = false;

    /**
     * Seconds elapsed in the current recording, raised once per second by audioTimer and reset to
     * 0 when the timer stops.
     */
    private int ticks = 0;

    Camera mCamera;

    MediaRecorder mMediaRecorder;

    final int MEDIA_TYPE_IMAGE = 2;
    final int MEDIA_TYPE_VIDEO = 3;

    /**
     * Becomes false after the first onPause, so that later calls to onResume reopen the previous
     * camera instead of running the full initCam setup.
     */
    private boolean isFirstTime = true;

    File videoFile;
    File pictureFile;

    /**
     * Server id of the uploaded video thumbnail; it is null until the upload answers with a
     * parsable result.
     */
    String thumbId;

    ImageView imgRotation;
    /**
     * The last captured photo as shown for review; onDetach recycles it.
     */
    Bitmap finalBitmap;

    public interface OnClickListener {
        void onSendVideoClick(File file, String thumbId);
        void onSendImageClick(File file);
        void onCameraBigClick();
        void onCameraSmallClick();
    }

    CameraPreview cameraPreview;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam, container, false);
        mPreview = (SurfaceView) view.findViewById(R.id.camera_preview);
        flCamera = (FrameLayout) view.findViewById(R.id.fl_camera);
        tvTimer = (TextView) view.findViewById(R.id.tv_timer);
        rlErrorLayout = (RelativeLayout) view.findViewById(R.id.rl_error_layout);
        tvError = (TextView) view.findViewById(R.id.tv_error_message);
        btnCaptureImage = (ImageButton) view.findViewById(R.id.btn_capture_image);
        btnCaptureVideo = (ImageButton) view.findViewById(R.id.btn_capture_video);
        btnCameraRotate = (ImageButton) view.findViewById(R.id.btn_camera_rotate);
        btnCameraBig = (ImageButton) view.findViewById(R.id.btn_camera_big);
        btnCameraSmall = (ImageButton) view.findViewById(R.id.btn_camera_small);
        btnActivateImage = (ImageButton) view.findViewById(R.id.btn_activate_image);
        btnActivateVideo = (ImageButton) view.findViewById(R.id.btn_activate_video);
        btnPlayPreviewVideo = (ImageButton) view.findViewById(R.id.btn_play_preview_video);
        rlCameraControl = (RelativeLayout) view.findViewById(R.id.rl_camera_control);
        rlImagePreviewControl = (RelativeLayout) view.findViewById(R.id.rl_image_preview_control);
        btnSendFile = (Button) view.findViewById(R.id.btn_send_file);
        btnDiscardFile = (Button) view.findViewById(R.id.btn_discard_file);
        imgPreview = (ImageView) view.findViewById(R.id.img_preview);
        imgPreview.setVisibility(View.GONE);
        imgRotation = (ImageView) view.findViewById(R.id.img_rotation_bar);
        btnActivateImage.setOnClickListener(this);
        btnActivateVideo.setOnClickListener(this);
        btnCameraSmall.setOnClickListener(this);
        btnCameraBig.setOnClickListener(this);
        btnCameraRotate.setOnClickListener(this);
        btnCaptureImage.setOnClickListener(this);
        btnCaptureVideo.setOnClickListener(this);
        btnPlayPreviewVideo.setOnClickListener(this);
        btnSendFile.setOnClickListener(this);
        btnDiscardFile.setOnClickListener(this);
        cameraPreview = new CameraPreview(getContext(), mPreview);
        cameraPreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        flCamera.addView(cameraPreview);
        // Drops any camera still held from an earlier view, so that initCam, which only acts when
        // mCamera is null, opens a new one.
        releaseCameraAndPreview();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the on-screen timer of a recording that the release below ends.
        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
            ticks = 0;
        }
        if (isRecording) {
            isRecording = false;
            imgRotation.clearAnimation();
            imgRotation.setVisibility(View.INVISIBLE);
            enableCameraButtons();
            tvTimer.setText(getString(R.string.zero_time));
        }
        // The recorder is released before the camera because releaseMediaRecorder calls
        // mCamera.lock(), which needs mCamera to be non-null.
        releaseMediaRecorder();
        releaseCameraAndPreview();
        isFirstTime = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstTime) {
            initCam();
        } else {
            releaseCameraAndPreview();
            // Reopens the same facing that was in use before the pause: 1 means front, and
            // everything else falls back to back.
            if (currentCamera == 1) {
                currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
                mCamera = getCameraInstance(currentCamera);
            } else {
                currentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
                mCamera = getCameraInstance(currentCamera);
            }
            cameraPreview.restartCamera(mCamera);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnClickListener; otherwise attaching fails with a
            // ClassCastException that names the context.
            mListener = (OnClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (finalBitmap != null){
            finalBitmap.recycle();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_capture_image:
                captureImage();
                break;
            case R.id.btn_capture_video:
                onRecordVideoClick();
                break;
            case R.id.btn_activate_video:
                btnCaptureImage.setVisibility(View.GONE);
                btnCaptureVideo.setVisibility(View.VISIBLE);
                btnActivateVideo.setVisibility(View.GONE);
                btnActivateImage.setVisibility(View.VISIBLE);
                videoFile = null;
                pictureFile = null;
                break;
            case R.id.btn_activate_image:
                btnCaptureImage.setVisibility(View.VISIBLE);
                btnCaptureVideo.setVisibility(View.GONE);
                btnActivateVideo.setVisibility(View.VISIBLE);
                btnActivateImage.setVisibility(View.GONE);
                tvTimer.setVisibility(View.INVISIBLE);
                videoFile = null;
                pictureFile = null;
                break;
            case R.id.btn_camera_rotate:
                releaseCameraAndPreview();
                // Toggles the facing: front (1) becomes back and any other value becomes front;
                // the old camera is released first because a camera can only be opened while no
                // other holder has it.
                if (currentCamera == 1) {
                    currentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
                    mCamera = getCameraInstance(currentCamera);
                } else {
                    currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    mCamera = getCameraInstance(currentCamera);
                }
                cameraPreview.restartCamera(mCamera);
                break;
            case R.id.btn_camera_big:
                btnCameraBig.setVisibility(View.GONE);
                btnCameraSmall.setVisibility(View.VISIBLE);
                // Slides the preview up from cameraOffset to 0 over 300 ms, and moves the play
                // button at once so that it stays aligned with the preview.
                CustomAnimationUtils.translateY(flCamera, cameraOffset, 0, 300, null);
                CustomAnimationUtils.translateY(btnPlayPreviewVideo, cameraOffset, 0, 0, null);
                isSmallCamera = false;
                mListener.onCameraBigClick();
                break;
            case R.id.btn_camera_small:
                btnCameraSmall.setVisibility(View.GONE);
                btnCameraBig.setVisibility(View.VISIBLE);
                CustomAnimationUtils.translateY(flCamera, 0, cameraOffset, 700, null);
                CustomAnimationUtils.translateY(btnPlayPreviewVideo, 0, cameraOffset, 0, null);
                isSmallCamera = true;
                mListener.onCameraSmallClick();
                break;
            case R.id.btn_discard_file:
                discardFile();
                break;
            case R.id.btn_send_file:
                // The video is checked first because after a recording, pictureFile also holds the
                // video thumbnail, so in that case the image branch must not run.
                if (videoFile != null && videoFile.exists()) {
                    btnPlayPreviewVideo.setVisibility(View.GONE);
                    tvTimer.setText(getString(R.string.zero_time));
                    tvTimer.setVisibility(View.INVISIBLE);
                    mListener.onSendVideoClick(videoFile, thumbId);
                    // Google analytics events
                    ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Send Video").build());
                    discardFile();
                } else if (pictureFile != null && pictureFile.exists()){
                    mListener.onSendImageClick(pictureFile);
                    // Google analytics events
                    ZiptApp.tracker().send(new HitBuilders.EventBuilder("Chat", "Send Picture").build());
                    discardFile();
                }
                break;
            case R.id.btn_play_preview_video:
                if (videoFile != null && videoFile.exists()) {

                    File videoFile = new File(this.videoFile.getAbsolutePath());

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(videoFile), "video/*");
                    getActivity().startActivity(intent);
                }
                break;
        }
    }

    /**
     * Does nothing while a camera is already held, so calling it again from discardFile after a
     * capture only resets the view.
     */
    public void initCam() {
        if (mCamera == null) {
            currentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
            int cameraNum = Camera.getNumberOfCameras();
            // A camera that cannot be opened shows the error layout instead of a preview; the size
            // values below are still worked out.
            if (cameraNum > 0) {
                try {
                    mCamera = getCameraInstance(currentCamera);
                    if (mCamera == null) {
                        throw new RuntimeException("Camera could not be opened");
                    }
                    cameraPreview.setCamera(mCamera);
                } catch (RuntimeException e) {
                    rlErrorLayout.setVisibility(View.VISIBLE);
                    tvError.setText(getString(R.string.e_no_camera_found));
                }
            }
            screenHeight = Tools.getScreenHeight(getActivity());
            keyboardHeight = ZiptApp.getSharedPreferences().getCustomInt("keyboard_height");
            // On API levels below 19 the status bar height is subtracted from the screen height,
            // when the system exposes that dimension.
            if (Build.VERSION.SDK_INT < 19) {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    screenHeight -= getResources().getDimensionPixelSize(resourceId);
                }
            }
            // With no saved keyboard height, a third of the screen is used; for example, a screen
            // height of 1920 gives a keyboard height of 640 and a cameraOffset of (1920 − 640) / 2
            // = 640.
            if (keyboardHeight == 0)
                keyboardHeight = screenHeight / 3;

            cameraOffset = (screenHeight - keyboardHeight) / 2;

            if (isSmallCamera) {

                CustomAnimationUtils.translateY(flCamera, 0, cameraOffset, 10, null);
                CustomAnimationUtils.translateY(btnPlayPreviewVideo, 0, cameraOffset, 0, null);
            }
        }
    }

    /**
     * Opens the camera with the given id in portrait orientation (90 degrees); it returns null if
     * opening or configuring throws.
     */
    public static Camera getCameraInstance(int facing) {
        Camera c = null;
        try {
            c = Camera.open(facing);
            c.setDisplayOrientation(90);
            Camera.Parameters parameters = c.getParameters();
            // Later settings override earlier ones, so continuous picture focus wins over
            // continuous video focus, and that wins over auto, each only when the device supports
            // it.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            parameters.setRecordingHint(true);
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            c.setParameters(parameters);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Resetting and releasing frees the recorder; locking afterward gives the camera back to this
     * process for preview and photos.
     */
    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    private void releaseCameraAndPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Names each file by the current time in milliseconds; any type other than image or video
     * returns null.
     */
    private File getOutputMediaFile(int type){

        File mediaFile = null;

        if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(LocalFilesManagement.getVideoFolder(), System.currentTimeMillis() + "_video" + ".mp4");
        } else if(type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(LocalFilesManagement.getImageFolder() , System.currentTimeMillis() + "_image" + ".jpg");
        }
        return mediaFile;
    }

    /**
     * Buttons stay disabled and the loading animation stays visible until the picture callback
     * saves or fails.
     */
    private void captureImage() {
        Tools.showLoading(imgRotation, getActivity());
        disableCameraButtons();
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                mCamera.takePicture(null, null, new Camera.PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {

                        pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        // This first decode only reads the image bounds into options, because
                        // inJustDecodeBounds is set.
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);

                        int inSampleSize = Tools.calculateInSampleSize(options, 800, 800);

                        BitmapFactory.Options optionsFinal = new BitmapFactory.Options();
                        optionsFinal.inSampleSize = inSampleSize;

                        Bitmap bTemp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        Bitmap bp;

                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        // Scales to the screen height by width, because the sensor image is
                        // landscape while the screen is portrait; the rotation below then turns it
                        // upright.
                        bp = Bitmap.createScaledBitmap(bTemp, size.y, size.x, false);
                        Matrix matrix = new Matrix();
                        // Front cameras are turned 270 degrees and back cameras 90 degrees, around
                        // the centre of the image.
                        matrix.setRotate(currentCamera == 1 ? 270 : 90, bp.getWidth()/2f, bp.getHeight()/2f);
                        if (isSmallCamera) {
                            if (keyboardHeight == 0) {
                                screenHeight = Tools.getScreenHeight(getActivity());
                                keyboardHeight = screenHeight / 3;
                            }
                            // In small mode only a region keyboardHeight wide is cut, starting at
                            // x = cameraOffset across the full height of size.x. In the unrotated
                            // image that region is the strip that is visible on screen.
                            finalBitmap = Bitmap.createBitmap(bp, cameraOffset, 0, keyboardHeight, size.x, matrix, true);
                        } else {
                            finalBitmap = Bitmap.createBitmap(bp, 0, 0, size.y, size.x, matrix, true);
                        }

                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(pictureFile);
                            // Saved as JPEG at quality 90, matching the .jpg file name.
                            if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                                throw new IOException("Bitmap could not be written");
                            }
                            showPreviewImage(finalBitmap);
                            enableCameraButtons();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // After a failed save, pictureFile is cleared so that Send finds no
                            // image and nothing stale is sent.
                            pictureFile = null;
                            imgRotation.clearAnimation();
                            imgRotation.setVisibility(View.INVISIBLE);
                            enableCameraButtons();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Taking a picture stops the preview, so it is restarted here whether the
                        // save succeeded or failed.
                        cameraPreview.restartCamera(mCamera);
                        bTemp.recycle();
                        bp.recycle();
                    }
                });
            }
        });
    }

    private void onRecordVideoClick(){
        // A second tap stops the recording; the capture-video button is left out of
        // disableCameraButtons, so it stays usable as the stop control.
        if (isRecording) {

            imgRotation.clearAnimation();
            imgRotation.setVisibility(View.INVISIBLE);
            enableCameraButtons();
            boolean stopped = true;
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    stopped = false;
                }
            }

            if (audioTimer != null) {
                audioTimer.cancel();
                audioTimer.purge();
                audioTimer = null;
                ticks = 0;
            }

            releaseMediaRecorder();

            // Locks the camera again so this process can use it for preview and photos after the
            // recorder is gone.
            mCamera.lock();
            if (stopped) {
                showPreviewVideo();
            } else {
                // No frames were written, so the file holds no playable video.
                videoFile.delete();
                videoFile = null;
            }

            tvTimer.setText(this.getString(R.string.zero_time));

            isRecording = false;

        } else {

            tvTimer.setText(getString(R.string.zero_time));

            // If preparing fails, the recorder is released and no timer or recording state is set.
            boolean prepared = prepareVideoRecorder();
            if (prepared) {
                mMediaRecorder.start();
                audioTimer = new Timer();
                // Fires at once and then every 1000 ms; ticks × 1000 ms is shown as mm:ss, so 65
                // ticks reads 01:05.
                audioTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread cannot touch views directly, so the text is set on the
                        // UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvTimer.setVisibility(View.VISIBLE);
                                tvTimer.setText(Tools.generateDate("mm:ss", ticks*1000));
                            }
                        });

                        ticks++;
                    }
                }, 0, 1000);
                disableCameraButtons();
                Tools.showLoading(imgRotation, getActivity());

                isRecording = true;
            } else{
                releaseMediaRecorder();
            }
        }
    }

    private boolean prepareVideoRecorder(){

        boolean isPrepared = true;

        // Reopens the camera if it is gone, for instance after a pause, so that it can be handed
        // to the recorder.
        if (mCamera == null){
            mCamera = getCameraInstance(currentCamera);
        }

        mMediaRecorder = new MediaRecorder();

        // The camera must be unlocked before MediaRecorder.setCamera so that the recorder can use
        // it. The calls below follow the order MediaRecorder requires: sources, then profile, then
        // output file, then prepare.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Tags the output with the same rotation used for photos, 270 degrees for front and 90 for
        // back, so that players show it upright.
        mMediaRecorder.setOrientationHint(currentCamera == 1 ? 270 : 90);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Set a CamcorderProfile, falling back to low quality if 720p is unavailable
        try {
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
        } catch (RuntimeException e) {
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
        }

        videoFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        mMediaRecorder.setOutputFile(videoFile.getAbsolutePath());

        // Recording uses the same SurfaceView surface as the preview.
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            releaseMediaRecorder();
            isPrepared = false;
        }

        return isPrepared;
    }

    /**
     * Switches from the capture controls to the review controls and allows sending right away,
     * because a photo needs no upload before Send.
     */
    private void showPreviewImage(Bitmap bitmap){

        imgRotation.clearAnimation();
        imgRotation.setVisibility(View.INVISIBLE);
        rlImagePreviewControl.setVisibility(View.VISIBLE);
        rlCameraControl.setVisibility(View.GONE);
        imgPreview.setImageBitmap(bitmap);
        imgPreview.setVisibility(View.VISIBLE);
        btnSendFile.setEnabled(true);
    }

    private void showPreviewVideo(){

        btnPlayPreviewVideo.setVisibility(View.VISIBLE);
        thumbId = null;
        // Sending waits until the thumbnail upload has answered.
        btnSendFile.setEnabled(false);

        Tools.showLoading(imgRotation, getActivity());

        // Builds a small frame from the video and writes it to a new image file, which becomes
        // pictureFile and is the file that gets uploaded.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.toString(), MediaStore.Video.Thumbnails.MINI_KIND);

        imgPreview.setImageBitmap(bitmap);

        pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        Tools.saveBitmapToFile(bitmap, pictureFile.getAbsolutePath());
        // Keeps the file for this upload so that a later answer can be matched to it.
        final File thumbFile = pictureFile;

        rlImagePreviewControl.setVisibility(View.VISIBLE);
        rlCameraControl.setVisibility(View.GONE);
        imgPreview.setVisibility(View.VISIBLE);

        String mimeType = Tools.getMimeType(pictureFile.getAbsolutePath());
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }

        UploadFileManagement.BackgroundUploader upload = new UploadFileManagement.BackgroundUploader(Tools.backend("http://chat.example/spika/v1/file/upload"), pictureFile, mimeType, new UploadFileManagement.OnUploadResponse() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSetMax(int max) {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFinishUpload() {

            }

            @Override
            public void onResponse(boolean isSuccess, String response) {
                // The answer is ignored once pictureFile has been replaced or cleared, for example
                // by Discard or a newer recording, so an old upload cannot change the current
                // state.
                if (thumbFile != pictureFile) {
                    return;
                }
                // The callback may not run on the UI thread, so enabling the button is posted to
                // the view. Send is enabled on failure as well, in which case thumbId stays null.
                btnSendFile.post(new Runnable() {
                    @Override
                    public void run() {
                        btnSendFile.setEnabled(true);
                    }
                });
                if (isSuccess) {
                    ObjectMapper mapper = new ObjectMapper();

                    try {
                        // Reads the thumbnail id from the JSON answer; if parsing fails, it is
                        // logged and thumbId stays null.
                        UploadFileResult baseResponse = mapper.readValue(response, UploadFileResult.class);
                        thumbId = baseResponse.result.thumb.id;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        upload.execute();
    }

    /**
     * Clears both files and returns to the capture controls; this runs after every send as well as
     * on Discard.
     */
    private void discardFile(){

        btnPlayPreviewVideo.setVisibility(View.GONE);
        imgPreview.setImageBitmap(null);
        imgPreview.setVisibility(View.GONE);
        videoFile = null;
        pictureFile = null;
        rlImagePreviewControl.setVisibility(View.GONE);
        rlCameraControl.setVisibility(View.VISIBLE);
        imgRotation.clearAnimation();
        imgRotation.setVisibility(View.INVISIBLE);

        initCam();
    }

    /**
     * Locks out everything that would change the camera or mode during a capture or recording;
     * btnCaptureVideo is left enabled so that a recording can be stopped.
     */
    private void disableCameraButtons(){
        btnCameraBig.setEnabled(false);
        btnCameraSmall.setEnabled(false);
        btnCameraRotate.setEnabled(false);
        btnCaptureImage.setEnabled(false);
        btnActivateImage.setEnabled(false);
        btnActivateVideo.setEnabled(false);
    }

    private void enableCameraButtons(){
        btnCameraBig.setEnabled(true);
        btnCameraSmall.setEnabled(true);
        btnCameraRotate.setEnabled(true);
        btnCaptureImage.setEnabled(true);
        btnActivateImage.setEnabled(true);
        btnActivateVideo.setEnabled(true);
    }

    /**
     * Moves only the preview to the small position; unlike the small button, it does not move the
     * play button or tell the listener.
     */
    public void switchBigCamToSmall(){
        btnCameraSmall.setVisibility(View.GONE);
        btnCameraBig.setVisibility(View.VISIBLE);
        CustomAnimationUtils.translateY(flCamera, 0, cameraOffset, 700, null);
        isSmallCamera = true;
    }
}
