/*
 * Runs the phone-verification screen where the user types the code sent by SMS to their number,
 * then turns that code into a registered, logged-in account. On creation it reads the number, asks
 * DigitsApi for a code once (guarded by a shared-preference flag) and starts a one-minute timer
 * that requests it again. The request chain either stores a login request id for a known user or
 * registers the device for a new one, and those flags choose which check runs when Continue is
 * pressed. A successful check is exchanged through UsersApi for a CRM access token, with LoginApi
 * as the fallback, and both success paths open CreateAccountActivity and finish this screen. An
 * SMS broadcast received while the screen is resumed fills the field, and the digit count in the
 * field decides whether Continue is shown.
 */
package com.draronia.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.nvanbenschoten.motion.ParallaxImageView;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.crm.CredentialsVerification;
import com.draronia.android.models.digits.DigitsAccessToken;
import com.draronia.android.models.digits.DigitsAuthResponse;
import com.draronia.android.models.digits.DigitsDevice;
import com.draronia.android.models.digits.DigitsGuestToken;
import com.draronia.android.models.digits.DigitsSession;
import com.draronia.android.models.digits.DigitsVerification;
import com.draronia.android.models.nexmo.NexmoVerify;
import com.draronia.android.models.nexmo.NexmoVerifyCheck;
import com.draronia.android.networking.api.DigitsApi;
import com.draronia.android.networking.api.LoginApi;
import com.draronia.android.networking.api.NexmoApi;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.AsteriskPasswordTransformationMethod;
import com.draronia.android.views.fonts.TextViewHelveticaThin;

/**
 * Acts as its own click listener for the code field, Continue and resend buttons; all request
 * state lives in fields so the nested network callbacks can share it.
 */
public class InsertPasswordActivity extends BaseActivity implements View.OnClickListener {

    private ParallaxImageView mBackground;
    private EditText etTypePassword;
    private TextViewHelveticaThin txtTypePassword;
    private View viewBelowTypePassword2;
    private View viewBelowTypePassword;
    private Button btnContinue;
    private RelativeLayout relTypePassword;
    private TextView txtBottom;
    private ImageView imgPasswordMark;
    private String mPhoneNumber;
    private RelativeLayout relPasswordTitleDesc;
    /**
     * Tracks whether Continue is hidden so the text watcher animates only on a change of state; it
     * starts true, so the first time four digits appear the button is shown.
     */
    private boolean isContinueHide = true;
    private Button btnResendPassword;
    /**
     * Set when GetCode succeeds for a known number, and later sent with the pin by
     * LoginVerification together with mDigitsUserId.
     */
    private String mRequestId;
    /**
     * Access and guest tokens from the first two steps of getCodeFromDigits; both check paths need
     * them, so they are saved across recreation.
     */
    private String mAccessToken;
    private String mGuestToken;
    /**
     * True after RegisterDevice succeeded and false after GetCode succeeded; on Continue it picks
     * CheckPin over LoginVerification.
     */
    private boolean isNewDigitsUser = false;
    private ImageView imgLoading;
    /**
     * Set only once a code request chain has succeeded; until then Continue runs no check.
     */
    private boolean isRegisteredOverDigits = false;
    /**
     * Set by getCodeFromNexmo; when true it takes precedence over the Digits path in onClick.
     */
    private boolean isRegisteredOverNexmo = false;
    private String mNexmoRequestId;
    /**
     * Number of timer ticks so far; it is not reset anywhere in this class.
     */
    private int timerValue = 0;
    private Handler timer;
    private RelativeLayout rlErrorLayout;
    private TextView txtErrorText;
    private boolean isTimerStarted = false;
    /**
     * Error kinds passed to showErrorMessage; only ERROR_WRONG_CODE sets a message text.
     */
    private int ERROR_TIMEOUT = 1;
    private int ERROR_WRONG_CODE = 2;
    /**
     * Created in each onResume and unregistered in onPause, so it exists only while the screen is
     * in the foreground.
     */
    private BroadcastReceiver mIntentReceiver;
    private String mDigitsUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_password);

        mBackground = (ParallaxImageView) findViewById(R.id.img_signup_bg);
        etTypePassword = (EditText) findViewById(R.id.et_type_password);
        viewBelowTypePassword = findViewById(R.id.view_below_type_password);
        viewBelowTypePassword2 = findViewById(R.id.view_below_type_password2);
        txtTypePassword = (TextViewHelveticaThin) findViewById(R.id.txt_type_password);
        relPasswordTitleDesc = (RelativeLayout) findViewById(R.id.rel_password_title_desc);
        relTypePassword = (RelativeLayout) findViewById(R.id.rel_type_password);
        btnContinue = (Button) findViewById(R.id.btn_continue);
        txtBottom = (TextView) findViewById(R.id.txt_bottom);
        imgPasswordMark = (ImageView) findViewById(R.id.img_password_mark);
        btnResendPassword = (Button) findViewById(R.id.btn_resend_pass);
        imgLoading = (ImageView) findViewById(R.id.img_loading);
        rlErrorLayout = (RelativeLayout) findViewById(R.id.rl_error_layout);
        txtErrorText = (TextView) findViewById(R.id.txt_error_text);

        // Masks the typed digits with asterisks.
        etTypePassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        etTypePassword.setOnClickListener(this);
        // Fires both on gaining and on losing focus, each time clearing the label text and showing
        // the second underline.
        etTypePassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                viewBelowTypePassword2.setVisibility(View.VISIBLE);
                txtTypePassword.setText("");
            }
        });

        etTypePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The continue button is only offered once at least four digits are entered
                if (s.length() < 4) {
                    // The isContinueHide checks keep the animations from replaying on every
                    // keystroke; typing 1, 2, 3, 4 shows Continue once on the fourth digit, and
                    // deleting back to three digits hides it once.
                    if (!isContinueHide) {
                        hideContinue();
                    }
                } else if (s.length() > 3) {
                    if (isContinueHide) {
                        showContinue();
                    }
                }
            }
        });

        btnResendPassword.setOnClickListener(this);
        btnContinue.setOnClickListener(this);

        // The stored number is the default; a non-empty phone_number extra in the launching intent
        // replaces it.
        mPhoneNumber = ZiptApp.getSharedPreferences().getCustomString("my_phone_number");

        if (!TextUtils.isEmpty(getIntent().getStringExtra("phone_number"))) {
            mPhoneNumber = getIntent().getStringExtra("phone_number");
        }

        // A recreated screen keeps the tokens and request id of the code already requested.
        if (savedInstanceState != null) {
            mAccessToken = savedInstanceState.getString("digits_access_token");
            mGuestToken = savedInstanceState.getString("digits_guest_token");
            mRequestId = savedInstanceState.getString("digits_request_id");
            mDigitsUserId = savedInstanceState.getString("digits_user_id");
            isNewDigitsUser = savedInstanceState.getBoolean("is_new_digits_user");
            isRegisteredOverDigits = savedInstanceState.getBoolean("is_registered_over_digits");
        }

        // The flag lives in shared preferences, not in the bundle, so it survives recreation and
        // the code is not requested a second time; getCodeFromDigits sets it and nothing in this
        // class clears it.
        if (!ZiptApp.getSharedPreferences().getCustomBoolean("is_digits_request_code_sent")) {
            getCodeFromDigits(mPhoneNumber);
        }
        // Started on every creation, whether or not a request was sent, so a recreated screen
        // still requests the code again after a minute.
        startTimer();

        // The title block fades in first, and the code entry area only becomes visible when that
        // animation ends.
        Animation animFadingIn = AnimationUtils.loadAnimation(InsertPasswordActivity.this, R.anim.fade_in_05sec);
        animFadingIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animFadingInSecond = AnimationUtils.loadAnimation(InsertPasswordActivity.this, R.anim.fade_in_05sec);
                relTypePassword.startAnimation(animFadingInSecond);
                relTypePassword.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        relPasswordTitleDesc.startAnimation(animFadingIn);
    }

    @Override
    protected  void onResume(){
        super.onResume();
        // Parallax motion follows the device sensors only while resumed; onPause unregisters it.
        mBackground.registerSensorManager();
        // A fresh receiver is made for the custom SmsMessage.intent.PASSWORD action on each
        // resume, so onPause always unregisters the current one.
        IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.PASSWORD");
        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fills the field with the digits of the received SMS
                String body = intent.getStringExtra("msg_body");
                if (body == null) {
                    return;
                }
                // Keeps only digits, so a body of "Code: 123-456" becomes "123456"; setting it
                // into the field triggers the text watcher, which shows Continue for four or more
                // digits.
                String code = body.replaceAll("[^0-9]", "");
                viewBelowTypePassword2.setVisibility(View.VISIBLE);
                txtTypePassword.setText("");
                etTypePassword.setText(code);
            }
        };
        Tools.registerNotExported(this, mIntentReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBackground.unregisterSensorManager();
        // Must match the receiver registered in the most recent onResume.
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending timer ticks so no new code request fires after the activity is gone.
        endTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the Digits state is saved; the Nexmo flag and request id and the timer count start
        // fresh on recreation.
        outState.putString("digits_access_token", mAccessToken);
        outState.putString("digits_guest_token", mGuestToken);
        outState.putString("digits_request_id", mRequestId);
        outState.putString("digits_user_id", mDigitsUserId);
        outState.putBoolean("is_new_digits_user", isNewDigitsUser);
        outState.putBoolean("is_registered_over_digits", isRegisteredOverDigits);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_type_password:
                Tools.showKeyboard(etTypePassword, InsertPasswordActivity.this);
                break;

            // Clears any error and runs the whole token and code chain again.
            case R.id.btn_resend_pass:
                hideErrorMessage();
                getCodeFromDigits(mPhoneNumber);
                break;

            case R.id.btn_continue:
                Tools.hideKeyboard(InsertPasswordActivity.this);
                // Stopping the timer first keeps the one-minute request from replacing the code
                // while it is being checked.
                endTimer();

                // If neither flag is set yet, for example while the code request is still running,
                // Continue only hides the keyboard and stops the timer.
                if (isRegisteredOverNexmo) {
                    checkNexmoPin(etTypePassword.getText().toString());
                } else if (isRegisteredOverDigits) {
                    if (isNewDigitsUser) {
                        checkDigitsPinForNewUser(etTypePassword.getText().toString());
                    } else {
                        checkDigitsPinForOldUser(etTypePassword.getText().toString());
                    }
                }
                break;
        }
    }

    /**
     * Requests a code in up to four chained calls: GetToken gives an access token, ActivateToken
     * turns it into a guest token, and GetCode sends both with the phone number to ask for a login
     * code. If GetCode fails, the number is treated as new and RegisterDevice is sent instead.
     * Loading stays on until a branch ends, and each failure path dismisses it.
     */
    private void getCodeFromDigits(final String phoneNumber) {
        showLoading();
        // Set before the first call, so even a chain that later fails counts as sent and onCreate
        // will not request again.
        ZiptApp.getSharedPreferences().setCustomBoolean("is_digits_request_code_sent", true);
        DigitsApi.GetToken tokenRequest = new DigitsApi.GetToken();
        getSpiceManager().execute(tokenRequest, new CustomSpiceListener<DigitsAccessToken>(InsertPasswordActivity.this, false) {
            @Override
            public void onRequestSuccess(final DigitsAccessToken digitsAccessToken) {
                super.onRequestSuccess(digitsAccessToken);
                // Kept in a field because CheckPin and LoginVerification send it later.
                mAccessToken = digitsAccessToken.access_token;
                DigitsApi.ActivateToken activationRequest = new DigitsApi.ActivateToken(digitsAccessToken.access_token);
                getSpiceManager().execute(activationRequest, new CustomSpiceListener<DigitsGuestToken>(InsertPasswordActivity.this, false) {
                    @Override
                    public void onRequestSuccess(final DigitsGuestToken digitsGuestToken) {
                        super.onRequestSuccess(digitsGuestToken);
                        mGuestToken = digitsGuestToken.guest_token;
                        final DigitsApi.GetCode requestCodeRequest = new DigitsApi.GetCode(digitsAccessToken.access_token, String.valueOf(digitsGuestToken.guest_token), phoneNumber);
                        getSpiceManager().execute(requestCodeRequest, new CustomSpiceListener<DigitsAuthResponse>(InsertPasswordActivity.this, false) {
                            @Override
                            public void onRequestSuccess(final DigitsAuthResponse digitsAuthResponse) {
                                super.onRequestSuccess(digitsAuthResponse);
                                // Known user: the request id and user id are what
                                // LoginVerification needs along with the pin.
                                isNewDigitsUser = false;
                                mRequestId = digitsAuthResponse.login_verification_request_id;
                                mDigitsUserId = digitsAuthResponse.login_verification_user_id;
                                isRegisteredOverDigits = true;
                                dismissLoading();
                            }

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                super.onRequestFailure(spiceException);
                                // Unknown number: register the device as a new user instead
                                DigitsApi.RegisterDevice registerDevice = new DigitsApi.RegisterDevice(digitsAccessToken.access_token,
                                        String.valueOf(digitsGuestToken.guest_token), phoneNumber);
                                getSpiceManager().execute(registerDevice, new CustomSpiceListener<DigitsDevice>(InsertPasswordActivity.this, false) {
                                    @Override
                                    public void onRequestSuccess(DigitsDevice aVoid) {
                                        super.onRequestSuccess(aVoid);
                                        // New user: CheckPin later uses the tokens, phone number
                                        // and pin, with no request id.
                                        isNewDigitsUser = true;
                                        isRegisteredOverDigits = true;
                                        dismissLoading();
                                    }

                                    @Override
                                    public void onRequestFailure(SpiceException spiceException) {
                                        super.onRequestFailure(spiceException);
                                        // Restarts the timer if Continue had stopped it; because
                                        // timerValue keeps its count, a restarted timer requests
                                        // again only if its first minute had not yet passed.
                                        if (!isTimerStarted) {
                                            startTimer();
                                        }
                                        dismissLoading();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        super.onRequestFailure(spiceException);
                        dismissLoading();
                    }
                });
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                dismissLoading();
            }
        });
    }

    /**
     * New-user check: CheckPin sends the tokens, number and typed pin. On success the new
     * account's OAuth token and secret go to verifyDigitsCredentials, and the returned id_str is
     * kept in shared preferences as digits_user_id. Loading stays on in the success path; the
     * following calls end it or leave the screen.
     */
    private void checkDigitsPinForNewUser(String pin) {
        showLoading();
        DigitsApi.CheckPin checkPin = new DigitsApi.CheckPin(mAccessToken, mGuestToken, mPhoneNumber, pin);
        getSpiceManager().execute(checkPin, new CustomSpiceListener<DigitsVerification>(InsertPasswordActivity.this, false) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                // showErrorMessage also dismisses loading and clears the field, which hides
                // Continue through the text watcher.
                showErrorMessage(ERROR_WRONG_CODE);
            }

            @Override
            public void onRequestSuccess(DigitsVerification digitsVerification) {
                super.onRequestSuccess(digitsVerification);

                verifyDigitsCredentials(digitsVerification.getTwitterNewAccountOauthAccessToken(), digitsVerification.getTwitterNewAccountOauthSecret());
                ZiptApp.getSharedPreferences().setCustomString("digits_user_id", digitsVerification.id_str);
            }
        });
    }

    /**
     * Known-user check: LoginVerification sends the stored request and user ids with the pin. The
     * returned session's OAuth token and secret then go to verifyDigitsCredentials, and its
     * user_id is saved as digits_user_id.
     */
    private void checkDigitsPinForOldUser(String pin) {
        showLoading();
        final DigitsApi.LoginVerification loginVerification = new DigitsApi.LoginVerification(mAccessToken, mGuestToken, mRequestId, mDigitsUserId, pin);
        getSpiceManager().execute(loginVerification, new CustomSpiceListener<DigitsSession>(InsertPasswordActivity.this, false) {
            @Override
            public void onRequestSuccess(DigitsSession digitsSession) {
                super.onRequestSuccess(digitsSession);
                verifyDigitsCredentials(digitsSession.oauth_token, digitsSession.oauth_token_secret);
                ZiptApp.getSharedPreferences().setCustomString("digits_user_id", digitsSession.user_id);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                showErrorMessage(ERROR_WRONG_CODE);
            }
        });
    }

    /**
     * Hiding the error first means that entering a fourth digit after a wrong code clears the
     * message; one fade animation drives both the button and the bottom text.
     */
    private void showContinue() {
        hideErrorMessage();
        btnContinue.setVisibility(View.VISIBLE);
        txtBottom.setVisibility(View.VISIBLE);
        imgPasswordMark.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(InsertPasswordActivity.this, R.anim.fade_in_1sec);
        btnContinue.startAnimation(anim);
        txtBottom.startAnimation(anim);

        Animation animZoomInBounce = AnimationUtils.loadAnimation(InsertPasswordActivity.this, R.anim.zoom_in_bounce);
        imgPasswordMark.startAnimation(animZoomInBounce);

        isContinueHide = false;
    }

    private void hideContinue() {
        Animation anim = AnimationUtils.loadAnimation(InsertPasswordActivity.this, R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Continue becomes INVISIBLE and keeps its space, while the text and the mark
                // become GONE.
                btnContinue.setVisibility(View.INVISIBLE);
                txtBottom.setVisibility(View.GONE);
                imgPasswordMark.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        btnContinue.startAnimation(anim);
        txtBottom.startAnimation(anim);
        imgPasswordMark.startAnimation(anim);

        // Set before the fade ends, so typing back up to four digits during the fade calls
        // showContinue right away.
        isContinueHide = true;
    }

    /**
     * Exchanges the OAuth credentials for a CRM access token through UsersApi, with null as the
     * third argument. On success the token and an is_registered flag are stored, an analytics
     * event is sent, CreateAccountActivity starts and this screen finishes. On failure the base
     * failure handling is not invoked, and loginUser is tried instead.
     */
    private void verifyDigitsCredentials(String oauthToken, String oauthTokenSecret) {
        UsersApi.VerifyDigitsCredentials request =
                new UsersApi.VerifyDigitsCredentials(oauthToken, oauthTokenSecret, null);
        getSpiceManager().execute(request, new CustomSpiceListener<CredentialsVerification>(InsertPasswordActivity.this, false) {
            @Override
            public void onRequestSuccess(CredentialsVerification credentialsVerification) {
                super.onRequestSuccess(credentialsVerification);

                ZiptApp.getSharedPreferences()
                        .setCustomString("crm_access_token", credentialsVerification.data.access_token);
                ZiptApp.getSharedPreferences()
                        .setCustomBoolean("is_registered", true);

                startActivity(new Intent(InsertPasswordActivity.this, CreateAccountActivity.class));
                ZiptApp.tracker().send(new HitBuilders.EventBuilder("Registration", "Successfully Registered").build());
                finish();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Falls back to a regular login
                loginUser();
            }
        });
    }

    /**
     * Asks NexmoApi to send a code to the number; success stores its request id and sets
     * isRegisteredOverNexmo so Continue routes to checkNexmoPin, while failure changes no state.
     */
    private void getCodeFromNexmo(final String phoneNumber) {
        NexmoApi.Verify verifyRequestNexmo = new NexmoApi.Verify(phoneNumber);
        getSpiceManager().execute(verifyRequestNexmo, new CustomSpiceListener<NexmoVerify>(InsertPasswordActivity.this, false) {
            @Override
            public void onRequestSuccess(NexmoVerify nexmoVerify) {
                super.onRequestSuccess(nexmoVerify);
                mNexmoRequestId = nexmoVerify.request_id;
                isRegisteredOverNexmo = true;
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
            }
        });
    }

    /**
     * Sends the stored Nexmo request id with the typed code; mNexmoRequestId stays null until
     * getCodeFromNexmo has succeeded.
     */
    private void checkNexmoPin(String code) {
        showLoading();
        NexmoApi.VerifyCheck verifyCheckRequest = new NexmoApi.VerifyCheck(mNexmoRequestId, code);
        getSpiceManager().execute(verifyCheckRequest, new CustomSpiceListener<NexmoVerifyCheck>(InsertPasswordActivity.this, false) {
            @Override
            public void onRequestSuccess(NexmoVerifyCheck nexmoVerifyCheck) {
                super.onRequestSuccess(nexmoVerifyCheck);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
            }
        });
    }

    /**
     * The first tick runs after 100 ms with timerValue 0 and only counts up. The next, a minute
     * later with timerValue 1, shows the timeout error and requests a new code. Later ticks repeat
     * every 60 seconds and only count, until endTimer clears them.
     */
    private void startTimer() {
        isTimerStarted = true;
        timer = new Handler();
        // Ticks once a minute; after the first minute the code is requested again
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timerValue == 1) {
                    showErrorMessage(ERROR_TIMEOUT);
                    getCodeFromDigits(mPhoneNumber);
                }
                if (timerValue == 4) {
                }
                timerValue++;
                timer.postDelayed(this, 60 * 1000);
            }
        }, 100);
    }

    /**
     * Clears the flag and drops every pending tick; the null check lets it run before any timer
     * exists.
     */
    private void endTimer() {
        isTimerStarted = false;
        if (timer != null) {
            timer.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Fallback when credential verification fails: a Login request whose true result stores
     * is_registered and moves on to CreateAccountActivity, while a false result or a failed
     * request opens the login error dialog.
     */
    private void loginUser() {
        LoginApi.Login login = new LoginApi.Login();
        getSpiceManager().execute(login, new CustomSpiceListener<Boolean>(InsertPasswordActivity.this, false) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The base failure handler is not called here, so the dialog is the only reaction.
                loginError();
            }

            @Override
            public void onRequestSuccess(Boolean isSuccess) {
                super.onRequestSuccess(isSuccess);
                if (isSuccess) {
                    dismissLoading();
                    ZiptApp.getSharedPreferences().setCustomBoolean("is_registered", true);
                    startActivity(new Intent(InsertPasswordActivity.this, CreateAccountActivity.class));
                    finish();
                } else {
                    loginError();
                }
            }
        });
    }

    /**
     * One-button dialog with the login error title and text; its dismiss button closes both the
     * dialog and this activity, leaving the verification flow.
     */
    private void loginError() {
        final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN,
                null, getString(R.string.e_login), getString(R.string.e_d_login));
        dialog.setButtonRightText(getString(R.string.dismiss));
        dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
            @Override
            public void onRightBtnClick() {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
    }

    /**
     * Hides resend while a request runs, so a second chain cannot be started from it;
     * dismissLoading shows it again.
     */
    private void showLoading() {
        Tools.showLoading(imgLoading, InsertPasswordActivity.this);
        btnResendPassword.setVisibility(View.INVISIBLE);
    }

    private void dismissLoading() {
        Tools.dismissLoading(imgLoading);
        btnResendPassword.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the error banner after stopping the loader and emptying the field, which also hides
     * Continue. Only ERROR_WRONG_CODE sets text, so for ERROR_TIMEOUT the banner keeps whatever
     * text it last showed.
     */
    private void showErrorMessage(int errorType) {
        dismissLoading();
        btnResendPassword.setVisibility(View.VISIBLE);
        etTypePassword.setText("");
        CustomAnimationUtils.fadeIn(rlErrorLayout, 500, null);
        rlErrorLayout.setVisibility(View.VISIBLE);
        if (errorType == ERROR_WRONG_CODE) {
            txtErrorText.setText(getResources().getString(R.string.check_your_last_code));
        }
    }

    /**
     * Fades the banner out over 500 ms and sets it GONE only once the fade ends.
     */
    private void hideErrorMessage() {
        CustomAnimationUtils.fadeOut(rlErrorLayout, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlErrorLayout.setVisibility(View.GONE);
            }
        });
    }
}
