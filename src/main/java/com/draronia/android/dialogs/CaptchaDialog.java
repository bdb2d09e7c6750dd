/*
 * Shows a reCAPTCHA challenge with a text field and reports a correct answer to a CaptchaResult.
 * The challenge is requested asynchronously when the view is built, while a spinning progress
 * image runs; the show callback either hides the spinner or shows a load error. OK sends the typed
 * answer for async verification and disables the button meanwhile. Success closes the dialog and
 * calls the listener; failure shows an error, enables OK again and loads a new challenge. The
 * listener is held only in a field, so it is lost when the system recreates the dialog.
 */
package com.draronia.android.dialogs;

import android.lib.recaptcha.ReCaptcha;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.extendables.BaseDialog;

public class CaptchaDialog extends BaseDialog {

    public static final String TAG = "CaptchaDialog";  // class TAG (all CAPS)
    Button btnOk;
    ImageView ivProgress;
    TextView tvError;
    EditText etUserInput;
    ReCaptcha reCaptcha;
    CaptchaResult captchaListener;

    /**
     * Despite its name it returns nothing. It builds the dialog, attaches the listener and shows
     * it at once, and skips showing when the activity is already finishing.
     */
    public static void getInstance(BaseActivity activity, CaptchaResult captchaResult) {
        CaptchaDialog dialog = new CaptchaDialog();
        dialog.setCaptchaListener(captchaResult);

        if (!activity.isFinishing())
            dialog.show(activity.getSupportFragmentManager(), TAG);

    }

    public static interface CaptchaResult {
        public void onCaptchaResult(boolean success);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_captcha, container);


        ivProgress = (ImageView) view.findViewById(R.id.img_loading);
        tvError = (TextView) view.findViewById(R.id.tv_captcha_error);
        reCaptcha = (ReCaptcha) view.findViewById(R.id.recaptcha);

        // The spinner is started in onViewCreated, after this request is made. The callback stops
        // it only when the challenge appears; on a load failure only the error text changes.
        reCaptcha.showChallengeAsync("YOUR_RECAPTCHA_PUBLIC_KEY", new ReCaptcha.OnShowChallengeListener() {
            public void onChallengeShown(boolean shown) {
                if (shown) {
                    ivProgress.clearAnimation();
                    ivProgress.setVisibility(View.GONE);
                } else {
                    captchaLoadingError();
                }
            }
        });

        etUserInput = (EditText) view.findViewById(R.id.et_user_input);

        Button btnCancel = (Button) view.findViewById(R.id.button_left);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnOk = (Button) view.findViewById(R.id.button_right);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCaptcha();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has assigned ivProgress, which startLoadingAnimation needs.
        startLoadingAnimation();
    }

    private void startLoadingAnimation() {
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
        ivProgress.startAnimation(rotation);
        ivProgress.setVisibility(View.VISIBLE);
    }

    public void setCaptchaListener(CaptchaResult captchaListener) {
        this.captchaListener = captchaListener;
    }


    private void checkCaptcha() {
        tvError.setVisibility(View.INVISIBLE);
        // An empty answer is ignored silently: no request is sent, no error is shown, and OK stays
        // enabled.
        if (!TextUtils.isEmpty(etUserInput.getText().toString())) {
            // Disabling OK keeps a second verification from starting while one is pending. Only
            // the failure path enables it again.
            btnOk.setEnabled(false);
            startLoadingAnimation();
            reCaptcha.verifyAnswerAsync("YOUR_RECAPTCHA_PRIVATE_KEY", etUserInput.getText().toString(), new ReCaptcha.OnVerifyAnswerListener() {
                @Override
                public void onAnswerVerified(boolean success) {
                    // An answer that comes after Cancel is dropped.
                    if (!isAdded())
                        return;
                    if (success) {
                        // The dialog is dismissed before the callback runs. One rebuilt by the
                        // system has lost its listener and only closes.
                        dismiss();
                        if (captchaListener != null) {
                            captchaListener.onCaptchaResult(true);
                        }
                    } else {
                        // Failure resets the form and stops the spinner, then fetches a new
                        // challenge, so the user answers a fresh challenge rather than retrying
                        // the old one.
                        btnOk.setEnabled(true);
                        tvError.setText(getString(R.string.e_captcha));
                        tvError.setVisibility(View.VISIBLE);
                        ivProgress.clearAnimation();
                        ivProgress.setVisibility(View.GONE);

                        reCaptcha.showChallengeAsync("YOUR_RECAPTCHA_PUBLIC_KEY", new ReCaptcha.OnShowChallengeListener() {
                            public void onChallengeShown(boolean shown) {
                                if (shown) {
                                    ivProgress.clearAnimation();
                                    ivProgress.setVisibility(View.GONE);
                                } else {
                                    captchaLoadingError();
                                }
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Guarded by isAdded because getString needs the fragment to be attached. A callback that
     * arrives after the dialog has closed does nothing.
     */
    private void captchaLoadingError() {
        if (!isAdded())
            return;
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(getString(R.string.e_web_captcha));
    }

}
