/*
 * Shows a two-option filter picker (recents, favorites) and stores the choice as an int under the
 * "filter_on_call_screen" preference. When the view is built, setActive reads that int and
 * highlights the matching option. Tapping the other option clears both highlights, highlights the
 * new one, writes its code, tells the listener and closes the dialog. The highlight methods update
 * both the views and the flags isRecentActive and isFavoritesActive, which onClick reads to skip
 * reselecting the current option. The views and mContext are set only in onCreateView, so the
 * highlight methods must not run before it.
 */
package com.draronia.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.views.fonts.TextViewHelveticaThin;

public class CallFilterDialog extends BaseDialog implements View.OnClickListener {
    /**
     * The suffix is taken once when the class is initialised, so the tag stays the same within a
     * process but differs between runs.
     */
    public static final String TAG = "CallFilterDialog" + System.currentTimeMillis();
    private TextViewHelveticaThin tvRecents, tvFavorites;
    private ImageView imgRecentsMark, imgFavoritesMark;
    private View viewRecentsGradient, viewFavoritesGradient;
    private ImageButton btnClose;
    private RelativeLayout rlDialogRoot;
    private Context mContext;
    /**
     * At most one flag is true at a time, because an option is only turned on after setAllInactive
     * has cleared both.
     */
    private boolean isRecentActive = false, isFavoritesActive = false;
    private OnFilterClickListener onFilterClickListener;

    /**
     * Returns a fresh dialog with no listener. Call setOnFilterClickListener before the view is
     * created if the restored selection should also be reported.
     */
    public static CallFilterDialog getInstance() {
        CallFilterDialog callFilterDialog = new CallFilterDialog();
        return callFilterDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_call_filter, container);
        tvRecents = (TextViewHelveticaThin) view.findViewById(R.id.tv_filter_recents);
        imgRecentsMark = (ImageView) view.findViewById(R.id.img_recents_mark);
        viewRecentsGradient = view.findViewById(R.id.view_recents_gradient);
        tvFavorites = (TextViewHelveticaThin) view.findViewById(R.id.tv_filter_favorites);
        imgFavoritesMark = (ImageView) view.findViewById(R.id.img_favorites_mark);
        viewFavoritesGradient = view.findViewById(R.id.view_favorites_gradient);
        btnClose = (ImageButton) view.findViewById(R.id.btn_close);
        rlDialogRoot = (RelativeLayout) view.findViewById(R.id.rl_dialog_root);

        // Must be set before setActive, because the highlight methods read their colors through
        // mContext.
        mContext = getContext();

        // Restoring the stored filter goes through the same setters as a tap, so it rewrites the
        // preference and calls the listener if one is already set.
        setActive();

        btnClose.setOnClickListener(this);
        tvRecents.setOnClickListener(this);
        tvFavorites.setOnClickListener(this);

        return view;
    }


    @Override
    public void dismiss() {
        super.dismiss();
        CustomAnimationUtils.fadeOut(rlDialogRoot, 500, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.tv_filter_recents:
                // Tapping the option that is already active only closes the dialog, with no
                // preference write and no listener call.
                if (!isRecentActive) {
                    setAllInactive();
                    setRecentActive();
                }
                dismiss();
                break;
            case R.id.tv_filter_favorites:
                if (!isFavoritesActive) {
                    setAllInactive();
                    setFavoritesActive();
                }
                dismiss();
                break;
        }
    }

    /**
     * Resets both options to the unselected look and clears both flags. Callers run it before
     * turning one option on, which keeps a single option highlighted.
     */
    private void setAllInactive() {
        isRecentActive = false;
        tvRecents.setTextColor(mContext.getResources().getColor(R.color.light_black));
        imgRecentsMark.setVisibility(View.GONE);
        viewRecentsGradient.setVisibility(View.GONE);
        isFavoritesActive = false;
        tvFavorites.setTextColor(mContext.getResources().getColor(R.color.light_black));
        imgFavoritesMark.setVisibility(View.GONE);
        viewFavoritesGradient.setVisibility(View.GONE);
    }

    private void setRecentActive() {
        // Code 1 must match case 1 in setActive, or this choice will not be restored the next time
        // the dialog opens.
        ZiptApp.getSharedPreferences().setCustomInt("filter_on_call_screen", 1);
        isRecentActive = true;
        tvRecents.setTextColor(mContext.getResources().getColor(R.color.zipt));
        imgRecentsMark.setVisibility(View.VISIBLE);
        viewRecentsGradient.setVisibility(View.VISIBLE);

        if (onFilterClickListener != null)
            onFilterClickListener.onRecentClick();
    }

    private void setFavoritesActive() {
        // Code 4 must match case 4 in setActive, or this choice will not be restored the next time
        // the dialog opens.
        ZiptApp.getSharedPreferences().setCustomInt("filter_on_call_screen", 4);
        isFavoritesActive = true;
        tvFavorites.setTextColor(mContext.getResources().getColor(R.color.zipt));
        imgFavoritesMark.setVisibility(View.VISIBLE);
        viewFavoritesGradient.setVisibility(View.VISIBLE);

        if (onFilterClickListener != null)
            onFilterClickListener.onFavoritesClick();
    }

    public void setOnFilterClickListener(OnFilterClickListener onFilterClickListener) {
        this.onFilterClickListener = onFilterClickListener;
    }

    public interface OnFilterClickListener {
        public void onRecentClick();

        public void onFavoritesClick();

        public void onMostCommonClick();

        public void onNewestClick();
    }

    /**
     * Values other than 1, 4 and -1 match no case, so the dialog opens with neither option
     * highlighted and nothing is written.
     */
    private void setActive() {
        int active = ZiptApp.getSharedPreferences().getCustomInt("filter_on_call_screen");
        // -1 means no filter stored yet; recents is the default
        switch (active) {
            case 1:
                setRecentActive();
                break;
            case 4:
                setFavoritesActive();
                break;
            case -1:
                setRecentActive();
                break;
        }
    }


}
