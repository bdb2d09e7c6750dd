/*
 * Shows a loading dialog with an optional title and message around an image that keeps rotating.
 * getInstance fills the fields and, when given a FragmentManager, shows the dialog at once under a
 * tag built from the current time, ignoring any failure to show it. onCreate applies the theme and
 * the cancelable flag, so setIsCancelable only takes effect if called before the dialog is
 * created. onCreateView binds the texts and repositions the spinner block, then onViewCreated
 * starts the rotation.
 */
package com.draronia.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.extendables.BaseDialog;

public class LoadingDialog extends BaseDialog{

    TextView tvTitle, tvContent;

    ImageView ivRotatingImg;

    RelativeLayout rlBottomLayout;

    View vForBlurring;

    String title, content;

    /**
     * Defaults to true and is read once, in onCreate.
     */
    boolean isCancelable = true;

    /**
     * Returns a dialog that is not yet shown and has no title, content or blur view, so the caller
     * has to show it.
     */
    public static LoadingDialog getInstance(){
        return getInstance(null, null, null, null);
    }

    public static LoadingDialog getInstance(View viewForBlur, String title, String content, FragmentManager fragmentManager){
        LoadingDialog dialog = new LoadingDialog();
        dialog.setViewForBlur(viewForBlur);
        dialog.setTitle(title);
        dialog.setContent(content);
        // Exceptions from show, such as showing after the host's state was saved, are swallowed,
        // so the returned dialog may not be on screen.
        try {
            if(fragmentManager != null)
                dialog.show(fragmentManager, getShowTag());
        }catch (Exception ignored){}
        return dialog;
    }

    public void setIsCancelable(boolean cancelable) {
        isCancelable = cancelable;
    }

    /**
     * Appending the current millisecond time gives each call its own tag. Two loading dialogs can
     * then coexist, but neither can be looked up later by a fixed tag.
     */
    public static String getShowTag(){
        return "LoadingDialog" + System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);

        setCancelable(isCancelable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading,container);
        tvTitle = (TextView) view.findViewById(R.id.title_txt);
        // A null or empty title keeps whatever text the layout defines.
        if(!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        tvContent = (TextView) view.findViewById(R.id.dialog_content);
        rlBottomLayout = (RelativeLayout) view.findViewById(R.id.loading_bottom_layout);
        ivRotatingImg = (ImageView) view.findViewById(R.id.img_loading);
        if(!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        } else { // set new position
            // With no message, the message view is hidden and the bottom block moves from
            // bottom-aligned to centered. Passing 0 to addRule clears the earlier
            // ALIGN_PARENT_BOTTOM and CENTER_HORIZONTAL rules.
            tvContent.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlBottomLayout.setLayoutParams(layoutParams);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
        // Started here rather than in onCreateView, because ivRotatingImg is only assigned once
        // onCreateView has run.
        ivRotatingImg.startAnimation(rotate);
    }

    public void setViewForBlur(View viewForBlur) {
        vForBlurring = viewForBlur;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
