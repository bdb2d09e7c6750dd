/*
 * Shows one image full screen with pinch zoom, taken either from a chat message or from a plain
 * image address, and lets the user share it or copy it into a library folder. getInstance picks
 * one source, and a non-null message always wins over the address. onCreate turns the message into
 * a load path and a bare file name. onCreateView then loads that path. After a successful load it
 * caches the bitmap on disk and stores the cached path back on the message. shareImage and
 * saveToLibrary find that file again by name in two local folders.
 */
package com.draronia.android.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.draronia.android.R;
import com.draronia.android.database.models.Message;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.files.LocalFilesManagement;
import com.draronia.android.utils.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Only one of image and msg is set per instance, so later code tells the two sources apart by
 * whether msg or imageFileName is filled.
 */
public class ImageDialog extends BaseDialog {
    public static final String TAG = "ImageDialog";

    private String image;
    private Message msg;

    PhotoView ivImage;
    ImageButton ibExit;
    ImageButton ibShare;
    ImageButton ibLibrary;
    ProgressBar pbBar;
    TextView tvError;

    RelativeLayout rlBtnLay;

    PhotoViewAttacher photoViewAttacher;

    private String imageFilePath;
    /**
     * Starts empty so that, without a message, the caching branch is skipped and the fallback load
     * of image runs instead.
     */
    private String imageFileName = "";

    /**
     * A message takes priority, so a non-null msg causes image to be ignored even when both are
     * passed.
     */
    public static ImageDialog getInstance(Message msg, String image) {
        ImageDialog dialog = new ImageDialog();
        if (msg != null) {
            dialog.setMsg(msg);
        }else {
            dialog.setImage(image);
        }

        return dialog;
    }

    public void setImage (String image) {
        this.image = image;
    }

    public void setMsg (Message msg) {
        this.msg = msg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
        // When msg is null, imageFilePath stays null and imageFileName stays empty.
        if (msg != null) {
            if (!TextUtils.isEmpty(msg.getLocalFilePath())) {
                imageFilePath = "file://" + msg.getLocalFilePath();

                String[] strings = imageFilePath.split("/");
                imageFileName = strings[strings.length - 1];
            } else {
                imageFilePath = Tools.getFileUrlFromId(msg.getFileId());

                if (!imageFilePath.startsWith("http://")
                        && !imageFilePath.startsWith("https://")
                        && !imageFilePath.startsWith("file://")) {
                    imageFilePath = "file://" + imageFilePath;
                }
                // The name is reduced to its last segment so it cannot point outside the image
                // folder when it is joined to it later.
                imageFileName = baseFileName(msg.getFileName());
            }
        }
    }

    /**
     * Strips any directory part; for example, "../img/x.jpg" gives "x.jpg". A bare "." or ".."
     * gives "", and null gives null. Both of these leave TextUtils.isEmpty true, which turns off
     * caching.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the dialog window's enter and exit animation style before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation1;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_image, container);

        rlBtnLay = (RelativeLayout) view.findViewById(R.id.btn_layout);

        ibExit = (ImageButton) view.findViewById(R.id.ib_exit);
        ibExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ibShare = (ImageButton) view.findViewById(R.id.ib_share);
        ibShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage();
            }
        });
        ibLibrary = (ImageButton) view.findViewById(R.id.ib_library);
        ibLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveToLibrary();
            }
        });
        tvError = (TextView) view.findViewById(R.id.tv_error_text);

        ivImage = (PhotoView) view.findViewById(R.id.iv_image);
        pbBar = (ProgressBar) view.findViewById(R.id.pb_load_image);

        // Adds zoom and pan gestures to the PhotoView. It must be created after ivImage has been
        // found.
        photoViewAttacher = new PhotoViewAttacher(ivImage);

        // The progress bar and the error text are driven only by this listener's callbacks.
        ImageLoader.getInstance().displayImage(imageFilePath, ivImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                pbBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                pbBar.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                pbBar.setVisibility(View.GONE);

                // A non-empty name is only ever set from a message, so msg is non-null inside this
                // branch.
                if (!TextUtils.isEmpty(imageFileName)) {
                    try {
                        File file = new File(LocalFilesManagement.getImageFolder(), imageFileName);
                        // An existing file is never overwritten, so reopening the same image does
                        // not encode and write it again.
                        if (!file.exists()) {
                            OutputStream os = new FileOutputStream(file);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The decoded bitmap is re-encoded as JPEG at quality 100, whatever
                            // the source format was, and it keeps the source's file name.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();
                            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                            Tools.copyStream(bs, os);
                            // Scans the new file so it shows up in media listings; the saved path
                            // is then written to the message's database row.
                            Tools.scanMedia(file.getAbsolutePath(), getContext());
                            msg.updateLocalFilePathInDb(file.getAbsolutePath());

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    // Without a message, the plain address is loaded only after the first load
                    // reports completion. This second load ignores all its callbacks.
                    if (image != null) {
                        ImageLoader.getInstance().displayImage(image, ivImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    }
                }
            }

            // A cancelled load is shown to the user the same way as a failure.
            @Override
            public void onLoadingCancelled(String s, View view) {
                pbBar.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
            }
        });

        // Pads the button bar so it sits below the status bar.
        Tools.setStatusBarPadding(rlBtnLay, getActivity());

        return view;
    }

    /**
     * Prefers the copy in the public library folder. Otherwise it falls back to the same name in
     * the hidden ".Image" folder without checking that this file exists.
     */
    private void shareImage() {
        File file;
        file = new File(LocalFilesManagement.getLocalFolder() + "/Zipt Image/", imageFileName);

        if(!file.exists()){
            file = new File(LocalFilesManagement.getLocalFolder() + "/.Image/", imageFileName);

        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }

    /**
     * There are three outcomes. If the file is already in the library, a notice is shown.
     * Otherwise, if a hidden copy exists, it is copied in. If neither exists, nothing happens.
     */
    private void saveToLibrary(){
        File fileInLibrary = new File(LocalFilesManagement.getLocalFolder() + "/Zipt Image/", imageFileName);

        if (!fileInLibrary.exists()) {
            File fileInHidden = new File(LocalFilesManagement.getLocalFolder() + "/.Image/", imageFileName);
            if (fileInHidden.exists()) {
                try {
                    copyFile(fileInHidden, fileInLibrary);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ErrorDialog dialog =
                    ErrorDialog.getInstance(ErrorDialog.DialogMode.INFO,
                            getString(R.string.notice),
                            getString(R.string.image_already_saved));
            dialog.show(getChildFragmentManager(), ErrorDialog.TAG);
        }
    }

    /**
     * Copies the whole file in one channel transfer. The success notice appears only if no
     * IOException was thrown, and a missing source does nothing.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {

        if (sourceFile.exists()) {
            FileChannel source = new FileInputStream(sourceFile).getChannel();
            FileChannel destination = null;
            try {
                destination = new FileOutputStream(destFile).getChannel();
                if (destination != null && source != null) {
                    destination.transferFrom(source, 0, source.size());
                }
            } finally {
                // The nested finally blocks make sure destination is closed even when closing
                // source throws.
                try {
                    if (source != null) {
                        source.close();
                    }
                } finally {
                    if (destination != null) {
                        destination.close();
                    }
                }
            }
            ErrorDialog dialog =
                    ErrorDialog.getInstance(ErrorDialog.DialogMode.INFO,
                            getString(R.string.notice),
                            getString(R.string.image_has_been_saved_into_library));
            dialog.show(getChildFragmentManager(), ErrorDialog.TAG);
        }
    }

}
