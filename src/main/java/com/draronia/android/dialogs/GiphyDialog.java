/*
 * Displays an animated image from a URL in a dialog with a close button. getInstance stores the
 * URL in a field, and onCreateDialog sets the window animation style. onCreateView then starts a
 * Glide load into the image view and hides the progress bar once the image is ready.
 */
package com.draronia.android.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.draronia.android.R;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.utils.Tools;

public class GiphyDialog extends BaseDialog {
    public static final String TAG = "ImageDialog";

    ImageButton ibClose;
    RelativeLayout rlBtnLay;
    TextView tvError;
    ImageView ivImage;
    ProgressBar pbBar;

    /**
     * Held only in a field, not in the arguments. It must be set before onCreateView runs, because
     * the load starts there.
     */
    String giphyUrl;

    public static GiphyDialog getInstance(String giphy){
        GiphyDialog instance = new GiphyDialog();
        instance.setGiphyUrl(giphy);
        return instance;
    }

    public void setGiphyUrl(String giphyUrl){
        this.giphyUrl = giphyUrl;
    }

    public GiphyDialog() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Sets the enter and exit animation style on the window's attribute object before the
        // dialog is returned.
        params.windowAnimations = R.style.DialogAnimation1;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_giphy, container);
        //getting references for views
        rlBtnLay = (RelativeLayout) v.findViewById(R.id.btn_layout);
        tvError = (TextView) v.findViewById(R.id.tv_error_text);
        ibClose = (ImageButton) v.findViewById(R.id.ib_exit);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ivImage = (ImageView) v.findViewById(R.id.iv_image);
        pbBar = (ProgressBar) v.findViewById(R.id.pb_load_image);


        // The load starts as soon as the view is built. DiskCacheStrategy.ALL caches both the
        // downloaded source and the resized result, so reopening the same URL can be served from
        // disk.
        Glide
                .with(getContext())
                .load(giphyUrl)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(final Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure itself. The listener
                        // changes no view, so the progress bar stays as laid out.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        pbBar.setVisibility(View.GONE);
                        // Returning false lets Glide still place the image into ivImage with the
                        // cross-fade.
                        return false;
                    }
                })
                .into(ivImage);

        Tools.setStatusBarPadding(rlBtnLay, getActivity());
        return v;
    }
}
