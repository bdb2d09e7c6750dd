package com.draronia.android.extendables;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs.
 */
public abstract class BaseDialog extends DialogFragment {

    /** The hosting activity; every screen of the app is a BaseActivity. */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Dialogs are often closed from request callbacks that may come after the screen saved its
     * state, or before the dialog was ever shown: the first is allowed, the second does nothing.
     */
    @Override
    public void dismiss() {
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }
}
