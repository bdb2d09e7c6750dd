package com.draronia.android.networking.spice;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.draronia.android.R;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.extendables.BaseActivity;

/**
 * Listener of the app's requests, called on the main thread. When the request ends either way it
 * hides the loading dialog of its screen (BaseActivity.workHandle). On failure it shows an error
 * dialog unless built with showErrorDialog false; with a TryAgainListener the dialog offers
 * "try again". Without a screen (null) it shows nothing. Subclasses call super first.
 */
public abstract class CustomSpiceListener<T> implements RequestListener<T> {

    private static final String TAG = "CustomSpiceListener";

    /** A screen that can run its request again from the error dialog. */
    public interface TryAgainListener {
        void onTryAgainRequest();
    }

    private final Activity activity;
    private final boolean showErrorDialog;
    private final TryAgainListener tryAgainListener;

    /** No screen: nothing is shown. */
    public CustomSpiceListener() {
        this(null, false);
    }

    public CustomSpiceListener(Activity activity) {
        this(activity, true);
    }

    /** showErrorDialog false: the caller handles failures itself. */
    public CustomSpiceListener(Activity activity, boolean showErrorDialog) {
        this.activity = activity;
        this.showErrorDialog = showErrorDialog;
        this.tryAgainListener = null;
    }

    /** The error dialog offers "try again" when tryAgainListener is not null. */
    public CustomSpiceListener(Activity activity, TryAgainListener tryAgainListener) {
        this.activity = activity;
        this.showErrorDialog = true;
        this.tryAgainListener = tryAgainListener;
    }

    @Override
    public void onRequestSuccess(T result) {
        hideLoading();
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        Log.w(TAG, "request failed", spiceException);
        hideLoading();
        if (showErrorDialog) {
            showErrorDialog(spiceException);
        }
    }

    private void hideLoading() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).workHandle(false);
        }
    }

    private void showErrorDialog(SpiceException spiceException) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing() || activity.isDestroyed()
                || ((FragmentActivity) activity).getSupportFragmentManager().isStateSaved()) {
            return;
        }
        String content = activity.getString(spiceException instanceof NoNetworkException
                ? R.string.no_internet_connection_new : R.string.e_unknown_error_accured);
        final ErrorDialog dialog;
        if (tryAgainListener != null) {
            dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null,
                    activity.getString(R.string.title_something_went_wrong), content);
            dialog.setButtonLeftText(activity.getString(R.string.keyCancel));
            dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                @Override
                public void onLeftBtnClick() {
                    dialog.dismiss();
                }
            });
            dialog.setButtonRightText(activity.getString(R.string.try_again));
            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    dialog.dismiss();
                    tryAgainListener.onTryAgainRequest();
                }
            });
        } else {
            dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null,
                    activity.getString(R.string.title_something_went_wrong), content);
            dialog.setButtonRightText(activity.getString(R.string.keyOk));
            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    dialog.dismiss();
                }
            });
        }
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), ErrorDialog.TAG);
    }
}
