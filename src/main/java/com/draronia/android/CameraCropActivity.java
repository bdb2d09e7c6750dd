package com.draronia.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoView;

/**
 * Takes a photo with the camera (extra IntentType "CameraIntent") or picks one from the gallery
 * ("GalleryIntent"), lets the user move and zoom it inside a square, and returns that square as a
 * JPEG file whose path is the result extra "PathIntent". A cancelled pick returns no data.
 */
public class CameraCropActivity extends BaseActivity {

    private static final int REQUEST_CAMERA = 501;
    private static final int REQUEST_GALLERY = 502;
    /** The photo is decoded at about this size or more on its shorter side. */
    private static final int DECODE_SIZE = 1024;
    /** Side of the returned square at most. */
    private static final int OUTPUT_SIZE = 640;
    private static final String STATE_HAS_PHOTO = "HasPhoto";

    private PhotoView ivCrop;
    private Button btnDone;
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_crop);
        setResult(RESULT_CANCELED);

        // The view is the crop square: the photo always covers it, so what it shows is the crop.
        ivCrop = (PhotoView) findViewById(R.id.iv_crop);
        int side = Math.min(Tools.getScreenWidth(this), Tools.getScreenHeight(this));
        ivCrop.getLayoutParams().width = side;
        ivCrop.getLayoutParams().height = side;
        ivCrop.setScaleType(ImageView.ScaleType.CENTER_CROP);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crop();
            }
        });

        if (savedInstanceState == null) {
            if ("CameraIntent".equals(getIntent().getStringExtra("IntentType"))) {
                openCamera();
            } else {
                openGallery();
            }
        } else if (savedInstanceState.getBoolean(STATE_HAS_PHOTO)) {
            showPhoto();
        }
        // Otherwise the camera or gallery is still open and its result comes to this instance.
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_HAS_PHOTO, photo != null);
    }

    private void openCamera() {
        File file = ZiptApp.getSamsungPathImage();
        ZiptApp.deleteSamsungPathImage();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IllegalArgumentException e) {
            // No file provider for the folder: the camera returns a small picture instead.
            e.printStackTrace();
        }
        startPicker(intent, REQUEST_CAMERA, getString(R.string.e_no_camera_found));
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startPicker(intent, REQUEST_GALLERY, getString(R.string.something_went_wrong));
    }

    private void startPicker(Intent intent, int requestCode, String errorText) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return;
        }
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // Both sources end up in the same temporary file, which keeps its EXIF orientation.
        File file = ZiptApp.getSamsungPathImage();
        try {
            if (requestCode == REQUEST_GALLERY) {
                InputStream in = data != null && data.getData() != null
                        ? getContentResolver().openInputStream(data.getData()) : null;
                if (in == null) {
                    throw new IOException("no picture picked");
                }
                Tools.copyStream(in, new FileOutputStream(file));
            } else if (!file.exists() || file.length() == 0) {
                // Cameras that ignore EXTRA_OUTPUT put a small picture in the result.
                Bitmap thumbnail = data != null && data.getExtras() != null
                        ? (Bitmap) data.getExtras().get("data") : null;
                if (thumbnail == null) {
                    throw new IOException("no picture taken");
                }
                Tools.saveBitmapToFile(thumbnail, file.getAbsolutePath());
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            failed();
            return;
        }
        showPhoto();
    }

    private void showPhoto() {
        photo = decodePhoto(ZiptApp.getSamsungPathImage());
        if (photo == null) {
            failed();
            return;
        }
        ivCrop.setImageBitmap(photo);
        btnDone.setEnabled(true);
    }

    /**
     * Decodes the file scaled down by a power of two and turned upright by its EXIF orientation;
     * null when it is not a picture.
     */
    private Bitmap decodePhoto(File file) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = Tools.calculateInSampleSize(options, DECODE_SIZE, DECODE_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Cuts the part of the photo shown in the square view, scales it to at most OUTPUT_SIZE and
     * returns it as a new file.
     */
    private void crop() {
        RectF shown = ivCrop.getDisplayRect();
        if (photo == null || shown == null || shown.width() <= 0) {
            return;
        }
        // Photo pixels per view pixel, and the view's centred square in photo pixels (the view is
        // square unless the window is smaller than the screen).
        float scale = photo.getWidth() / shown.width();
        int viewSide = Math.min(ivCrop.getWidth(), ivCrop.getHeight());
        int left = Math.max(0, Math.round(((ivCrop.getWidth() - viewSide) / 2f - shown.left) * scale));
        int top = Math.max(0, Math.round(((ivCrop.getHeight() - viewSide) / 2f - shown.top) * scale));
        int size = Math.round(viewSide * scale);
        size = Math.min(size, Math.min(photo.getWidth() - left, photo.getHeight() - top));
        if (size <= 0) {
            return;
        }
        Bitmap square = Bitmap.createBitmap(photo, left, top, size, size);
        if (size > OUTPUT_SIZE) {
            Bitmap scaled = Bitmap.createScaledBitmap(square, OUTPUT_SIZE, OUTPUT_SIZE, true);
            if (scaled != square) {
                square.recycle();
            }
            square = scaled;
        }
        File output = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        Tools.saveBitmapToFile(square, output.getAbsolutePath());
        if (!output.exists() || output.length() == 0) {
            failed();
            return;
        }
        Intent result = new Intent();
        result.putExtra("PathIntent", output.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    private void failed() {
        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        finish();
    }
}
