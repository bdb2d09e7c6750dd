/*
 * Lets the user view and edit their own profile: photo, name, email, date of birth, nationality
 * and a low-balance alert amount. onCreate fills the views from the shared GlobalMe record, and
 * the edit listeners mark the screen dirty and show the save button. updateProfile sends only the
 * changed fields, then uploads a new photo if one was picked. Next it refreshes the chat token
 * through updateAttributesForChatServer, which is what closes the screen. Two flags connect the
 * steps: isProfileChanged decides whether leaving asks to save first, and isChanged decides
 * whether finish() reports RESULT_OK.
 */
package com.draronia.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.dialogs.ChooseCountryDialog;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.ImageDialog;
import com.draronia.android.dialogs.LoadingDialog;
import com.draronia.android.dialogs.UpdateProfileDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.Country;
import com.draronia.android.models.chat.signin.SigninUUID;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.UploadFileManagement;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.api.chat.SignInApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.BlurringView;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the listener for its own dialogs, the date picker, the image upload, the network retry
 * and the save-on-exit prompt, so every callback below changes this activity's fields directly.
 */
public class MyProfileActivity extends BaseActivity implements
        View.OnClickListener,
        ChooseCountryDialog.OnNationalitySelected,
        DatePickerDialog.OnDateSetListener,
        UploadFileManagement.OnUploadResponse,
        CustomSpiceListener.TryAgainListener,
        UpdateProfileDialog.OnProfileChanged {

    /**
     * Request code for the crop/capture activity, used for both camera and gallery, so
     * onActivityResult handles the two sources the same way.
     */
    public static final int RESULT_CODE = 9999;
    /**
     * Intent extra key under which startActivity passes the caller's request code; onCreate reads
     * it back into customResultCode.
     */
    public static final String CUSTOM_RESULT_CODE = "CustomResultCode";
    public static final String UPDATE_PROFILE_DIALOG = "Update Profile Dialog";
    RelativeLayout rlToolbarInner, rlLetterLayout;
    ImageButton ibBack;
    BlurringView bvAvatar;
    ImageView ivAvatar, ivBgBlurAvatar, ivBgSlide;
    Button btOpenCamera, btOpenLibrary;
    TextView tvTopUpValue, tvInitials, tvDateValue, tvNationality;
    EditText etMyName, etMail;
    Button btEdit, btDate, btNationality;
    SeekBar sbTopUp;
    String imagePath;
    LoadingDialog loadingDialog;
    Country selectedNationality;
    /**
     * Analytics values for the profile-update event: "No" until changed, then "Yes",
     * "Library"/"Retake" for the photo, the country name for nationality, or "$n" for the balance
     * reminder.
     */
    String photoChanged = "No";
    String nameChanged = "No";
    String dobChanged = "No";
    String emailChanged = "No";
    String nationalityChanged = "No";
    String balanceReminder = "No";
    /**
     * Milliseconds of a newly picked birth date; 0 means none was picked, and updateProfile then
     * leaves dateOfBirth out of the request.
     */
    long newDateTimestamp = 0;
    /**
     * Stays -1 when the screen was started without a result request.
     */
    int customResultCode = -1;
    /**
     * Set once the server accepted a change or the photo upload succeeded; finish() then returns
     * RESULT_OK to the caller.
     */
    boolean isChanged = false;
    /**
     * True while there are edits the user has not saved; back navigation shows the save prompt
     * instead of closing while it is set.
     */
    boolean isProfileChanged = false;
    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * With isForResult the request code travels both as the platform request code and as an intent
     * extra, so the new screen can read it too. The slide animation here is reversed in finish().
     */
    public static void startActivity(boolean isForResult, int requestCode, Activity activity) {
        Intent intent = new Intent(activity, MyProfileActivity.class);

        if (isForResult) {
            intent.putExtra(CUSTOM_RESULT_CODE, requestCode);
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        Tools.trackScreen("My profile");

        rlToolbarInner = (RelativeLayout) findViewById(R.id.top_toolbar_layout_inner);
        Tools.setStatusBarPadding(rlToolbarInner, this);

        ibBack = (ImageButton) findViewById(R.id.back_btn_toolbar);
        ibBack.setOnClickListener(this);

        btEdit = (Button) findViewById(R.id.toolbar_edit_text);
        btEdit.setOnClickListener(this);

        ivBgBlurAvatar = (ImageView) findViewById(R.id.my_blured_photo);
        bvAvatar = (BlurringView) findViewById(R.id.blurring_view_profile);

        tvTopUpValue = (TextView) findViewById(R.id.tv_notify_under_value);

        btOpenLibrary = (Button) findViewById(R.id.library_image);
        btOpenLibrary.setOnClickListener(this);

        ivAvatar = (ImageView) findViewById(R.id.avatar);
        ivAvatar.setOnClickListener(this);

        btOpenCamera = (Button) findViewById(R.id.retake_image);
        btOpenCamera.setOnClickListener(this);

        rlLetterLayout = (RelativeLayout) findViewById(R.id.letter_layout);
        tvInitials = (TextView) findViewById(R.id.user_initials);

        etMyName = (EditText) findViewById(R.id.et_my_name);

        tvDateValue = (TextView) findViewById(R.id.tv_date_of_birth_value);
        btDate = (Button) findViewById(R.id.btn_date_of_birth);
        btDate.setOnClickListener(this);

        etMail = (EditText) findViewById(R.id.et_email);

        tvNationality = (TextView) findViewById(R.id.tv_nationality_value);
        btNationality = (Button) findViewById(R.id.btn_nationality);
        btNationality.setOnClickListener(this);

        sbTopUp = (SeekBar) findViewById(R.id.top_up_seek_bar);
        if (Build.VERSION.SDK_INT > 21) {
            sbTopUp.setSplitTrack(false);
        }
        // Dragging the slider marks the profile dirty in onStartTrackingTouch, so a programmatic
        // setProgress from the layout listener does not show the save button by itself.
        sbTopUp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only nonzero progress resizes the fill image; the label is updated for every
                // value. Progress is turned into a percentage of 50, so progress 25 gives q = 50.
                if (i != 0) {
                    float w = 50;
                    float q = (((float) i / w) * 100);
                    setImageBgWidth(q);
                }
                setTopUpValue(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                btEdit.setVisibility(View.VISIBLE);
                isProfileChanged = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Reads back the code that startActivity stored, or -1 if the extra is missing.
        customResultCode = getIntent().getIntExtra(MyProfileActivity.CUSTOM_RESULT_CODE, -1);

        ivBgSlide = (ImageView) findViewById(R.id.slide_progress_img);
        // The slider width is 0 until layout has run, so the initial fill width is computed once
        // the first layout pass finishes.
        ivBgSlide.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so it runs only once. removeOnGlobalLayoutListener
                // exists from API 16; older versions need the deprecated name.
                if (Build.VERSION.SDK_INT > 15) {
                    ivBgSlide.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    ivBgSlide.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Same percentage mapping as onProgressChanged: a saved alert amount of 10 gives
                // 20 percent of the usable slider width.
                float w = 50;
                float q = (((float) GlobalMe.getMe().getTopUpAlertAmount() / w) * 100);
                sbTopUp.setProgress(GlobalMe.getMe().getTopUpAlertAmount());
                setImageBgWidth(q);
            }
        });

        // Initials stay visible under the photo until an image load completes and hides the letter
        // layout.
        tvInitials.setText(Tools.getInitials(GlobalMe.getMe().getName()));

        etMyName.setText(GlobalMe.getMe().getName());

        etMail.setText(GlobalMe.getMe().getEmail());

        // Nationality is shown only when it differs from the country code saved in preferences, so
        // an unchanged default leaves the field empty.
        if (!GlobalMe.getMe().getNationality().equals(ZiptApp.getSharedPreferences().getCustomString("MyCountryIsoCode"))) {
            tvNationality.setText(GlobalMe.getMe().getNationality());
        }

        // A timestamp of 0 means no birth date is stored, and the label keeps its layout text.
        if (GlobalMe.getMe().getDateOfBirthTimestamp() != 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
            String dateText = simpleDateFormat.format(GlobalMe.getMe().getDateOfBirthTimestamp());
            tvDateValue.setText(dateText);
        }

        // A web photo URL takes priority. Otherwise a local photo is used, found by checking the
        // raw path but loading the file path. Each source is loaded twice: once into the blurred
        // background, which turns on the blurring view, and once into the avatar, which hides the
        // initials.
        if (!TextUtils.isEmpty(GlobalMe.getMe().getWebPhotoUrl())) {
            ImageLoader.getInstance().displayImage(GlobalMe.getMe().getWebPhotoUrl(), ivBgBlurAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    bvAvatar.setVisibility(View.VISIBLE);
                    bvAvatar.setBlurredView(view);
                    bvAvatar.invalidate();
                }
            });
            ImageLoader.getInstance().displayImage(GlobalMe.getMe().getWebPhotoUrl(), ivAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    rlLetterLayout.setVisibility(View.INVISIBLE);
                }
            });
        } else if (!TextUtils.isEmpty(GlobalMe.getMe().getUserPhotoRawPath())) {
            // Local file branch; the completion callbacks match the web branch above.
            ImageLoader.getInstance().displayImage(GlobalMe.getMe().getUserPhotoFilePath(), ivBgBlurAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    bvAvatar.setVisibility(View.VISIBLE);
                    bvAvatar.setBlurredView(view);
                    bvAvatar.invalidate();
                }
            });
            ImageLoader.getInstance().displayImage(GlobalMe.getMe().getUserPhotoFilePath(), ivAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    rlLetterLayout.setVisibility(View.INVISIBLE);
                }
            });
        }

        // The watchers are added after the fields are prefilled, so filling them in onCreate does
        // not mark the profile as changed. Any later setText on these fields does fire them.
        etMyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btEdit.setVisibility(View.VISIBLE);
                isProfileChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Makes the name field focusable only once it is touched. Returning false lets the touch
        // still place the cursor as usual.
        etMyName.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etMyName.setFocusableInTouchMode(true);
                etMyName.setFocusable(true);
                return false;
            }
        });

        // Any edit counts as an email change for analytics, even if the text ends up equal to the
        // stored email.
        etMail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btEdit.setVisibility(View.VISIBLE);
                isProfileChanged = true;
                emailChanged = "Yes";
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * onActivityResult runs before onResume when the crop screen returns, so imagePath is already
     * set here and the new photo is previewed in both the avatar and the blurred background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(imagePath)) {
            ImageLoader.getInstance().displayImage("file://" + imagePath, ivAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    rlLetterLayout.setVisibility(View.INVISIBLE);
                }
            });
            ImageLoader.getInstance().displayImage("file://" + imagePath, ivBgBlurAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    bvAvatar.setVisibility(View.VISIBLE);
                    bvAvatar.setBlurredView(view);
                    bvAvatar.invalidate();
                }
            });
        }
    }

    /**
     * Shows the amount with a dollar sign and keeps the same text as the analytics value; 35
     * becomes "$35".
     */
    private void setTopUpValue(int value) {
        tvTopUpValue.setText(String.format("$%d", value));
        balanceReminder = String.format("$%d", value);
    }

    /**
     * Sizes the fill image behind the slider to value percent of the slider width. On newer APIs
     * half the thumb width is taken off, and 0 is raised to 1 so the fill keeps a sliver. Example:
     * width 600, thumb half 20, value 50 gives (600 - 20) * 0.5 = 290 px.
     */
    private void setImageBgWidth(float value) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivBgSlide.getLayoutParams();
        int thumb = 0;
        if (Build.VERSION.SDK_INT > 21) {
            thumb = sbTopUp.getThumb().getIntrinsicWidth() / 2;
            if (value == 0) {
                value = 1;
            }
        }
        // value is divided by 100 as a float before multiplying, so the result is not truncated to
        // 0 for values under 100.
        layoutParams.width = (int) ((sbTopUp.getWidth() - thumb) * (value / 100));
        ivBgSlide.setLayoutParams(layoutParams);
        ivBgSlide.requestLayout();
    }

    /**
     * Dispatches all clickable views by id; the toolbar back button behaves like onBackPressed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn_toolbar: {
                // The flag is cleared when the prompt opens, so a second back press closes the
                // screen instead of reopening the prompt.
                if (isProfileChanged) {
                    UpdateProfileDialog updateProfileDialog = UpdateProfileDialog.getInstance(this);
                    updateProfileDialog.show(getActivity().getSupportFragmentManager(), UPDATE_PROFILE_DIALOG);
                    isProfileChanged = false;
                } else {
                    finish();
                    isProfileChanged = false;
                }
                break;
            }

            // Camera capture goes through the runtime permission check first; the gallery button
            // skips it.
            case R.id.retake_image:
                handleMarshmallowPermissions();
                break;

            // Deletes any earlier temporary image before picking a new one, so only the latest
            // cropped file is kept.
            case R.id.library_image: {
                clearImage();
                Intent fromGalleryIntent = new Intent(this, CameraCropActivity.class);
                fromGalleryIntent.putExtra("IntentType", "GalleryIntent");
                startActivityForResult(fromGalleryIntent, RESULT_CODE);
                photoChanged = "Library";
                break;
            }

            // Opens a viewer with the web photo URL even when the avatar is showing a newly picked
            // local image.
            case R.id.avatar: {
                ImageDialog imageDialog = ImageDialog.getInstance(null, GlobalMe.getMe().getWebPhotoUrl());
                imageDialog.show(getSupportFragmentManager(), "");
                break;
            }

            // The picker opens 18 years before today and cannot go past that day, so only users
            // aged 18 or over can be entered.
            case R.id.btn_date_of_birth: {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.setLenient(true);
                DatePickerDialog fromDatePickerDialog = new DatePickerDialog(this, R.style.Theme_DatePicker, this, newCalendar.get(Calendar.YEAR) - 18, newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DATE));
                // The deprecated Date constructor counts years from 1900, so year Y becomes Y -
                // 1900 - 18, which is the same day and month 18 years back.
                fromDatePickerDialog.getDatePicker().setMaxDate(new Date(newCalendar.get(Calendar.YEAR) - 1900 - 18, newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DATE)).getTime());
                fromDatePickerDialog.show();
                break;
            }

            // The dialog is created with false and reports the choice through onNationality.
            case R.id.btn_nationality:
                ChooseCountryDialog chooseCountryDialog = ChooseCountryDialog.getInstance(false);
                chooseCountryDialog.setNationalityListener(this);
                chooseCountryDialog.show(getSupportFragmentManager(), ChooseCountryDialog.TAG);
                break;

            // The flag is cleared after updateProfile, because resetting the name field inside it
            // can fire the name watcher and set the flag again.
            case R.id.toolbar_edit_text:
                updateProfile(false);
                isProfileChanged = false;
                break;
        }
    }

    /**
     * On API 23 and higher the camera permission is requested at runtime when it is denied.
     * Otherwise, and on older versions where permissions are granted at install, the camera opens
     * at once.
     */
    private void handleMarshmallowPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
                permissionsList.add(Manifest.permission.CAMERA);

            // The list holds at most the camera permission, so grantResults[0] in the callback
            // refers to it.
            if (!permissionsList.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            } else {
                startCamera();
            }
        } else {
            startCamera();
        }
    }

    /**
     * Only the camera request is handled here; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // An interrupted request delivers no results
                if (grantResults.length > 0 && grantResults[0] == 0)
                    startCamera();
                else {
                    // On denial a plain message is shown and the camera is not started; pressing
                    // the button only dismisses it.
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setMessage(R.string.camera_permissions_disabled)
                            .setPositiveButton(getString(R.string.okSmall), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).create();
                    dialog.show();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Clears the previous temporary image, opens the crop activity in camera mode and records
     * "Retake" for analytics.
     */
    private void startCamera() {
        clearImage();
        Intent takePhotoIntent = new Intent(this, CameraCropActivity.class);
        takePhotoIntent.putExtra("IntentType", "CameraIntent");
        startActivityForResult(takePhotoIntent, RESULT_CODE);
        photoChanged = "Retake";
    }

    /**
     * resultCode is not checked: any returned intent whose extras carry "PathIntent" counts as a
     * new photo, and a missing path leaves imagePath null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESULT_CODE:
                if (data != null) {
                    if (data.getExtras() != null) {
                        imagePath = data.getExtras().getString("PathIntent", null);
                        btEdit.setVisibility(View.VISIBLE);
                        isProfileChanged = true;
                    }
                }
                break;
        }
    }

    /**
     * Collects only the fields that differ from GlobalMe into the POST parameters. If any exist,
     * it saves them and then uploads a pending photo. If only a photo is pending, it uploads just
     * that. If nothing changed, no request is sent and the screen stays open. With isOnBack true
     * the parameters are collected but nothing is sent.
     */
    private void updateProfile(boolean isOnBack) {
        HashMap<String, String> postParams = new HashMap<>();
        // An empty or unchanged name is not sent, and the field is reset to the stored name.
        if (!TextUtils.isEmpty(etMyName.getText().toString()) && !etMyName.getText().toString().equals(GlobalMe.getMe().getName())) {
            postParams.put("name", etMyName.getText().toString());
            nameChanged = "Yes";
        } else {
            etMyName.setText(GlobalMe.getMe().getName());
        }
        // Nationality is sent whenever a country was picked in this session, even if it matches
        // the stored one.
        if (selectedNationality != null) {
            postParams.put("nationality", selectedNationality.getCountryName());
        }
        // Email is compared only when a stored email exists, so a user without one cannot add an
        // email from this screen.
        if (!TextUtils.isEmpty(etMail.getText()) && !TextUtils.isEmpty(GlobalMe.getMe().getEmail()) && !GlobalMe.getMe().getEmail().equals(etMail.getText().toString())) {
            // An invalid address shows an error and returns before any request, so none of the
            // other changes are saved either.
            if (!Patterns.EMAIL_ADDRESS.matcher(etMail.getText().toString()).matches()) {
                final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getString(R.string.notice), getString(R.string.email_error));
                dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                    @Override
                    public void onRightBtnClick() {
                        dialog.dismiss();
                    }
                });
                dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
                return;
            }
            postParams.put("email", etMail.getText().toString());
        }
        // A changed alert amount also clears the "AlertBalanceSeen" flag, presumably so the
        // balance alert can show again for the new threshold. The amount is sent both here and as
        // a separate constructor argument below.
        if (sbTopUp.getProgress() != GlobalMe.getMe().getTopUpAlertAmount()) {
            ZiptApp.getSharedPreferences().setCustomBoolean("AlertBalanceSeen", false);
            postParams.put("notifyMeUnderValue", String.valueOf(sbTopUp.getProgress()));
        }
        // The timestamp comes from parsing the displayed date in onDateSet; if parsing failed it
        // stays 0 and is not sent.
        if (newDateTimestamp != 0) {
            postParams.put("dateOfBirth", String.valueOf(newDateTimestamp));
        }
        if (!isOnBack && !postParams.isEmpty()) {
            loadingDialog = LoadingDialog.getInstance(null, getString(R.string.updating_profile), null, getSupportFragmentManager());
            UsersApi.EditMyProfile editMyProfile = new UsersApi.EditMyProfile(this, postParams, String.valueOf(sbTopUp.getProgress()));
            // The listener gets this activity both as context and as the TryAgainListener, so a
            // retry prompt comes back through onTryAgainRequest.
            getSpiceManager().execute(editMyProfile, new CustomSpiceListener<MeApiResponse>(MyProfileActivity.this, MyProfileActivity.this) {
                @Override
                public void onRequestFailure(SpiceException e) {
                    // On failure the screen closes with RESULT_CANCELED. If isChanged was already
                    // set, finish() overwrites that with RESULT_OK.
                    super.onRequestFailure(e);
                    if (loadingDialog != null && loadingDialog.isVisible())
                        loadingDialog.dismiss();
                    setResult(RESULT_CANCELED);
                    finish();
                    isProfileChanged = false;
                }

                @Override
                public void onRequestSuccess(MeApiResponse meApiResponse) {
                    super.onRequestSuccess(meApiResponse);
                    if (loadingDialog != null && loadingDialog.isVisible())
                        loadingDialog.dismiss();
                    // The photo upload starts only after the field update succeeds; its outcome
                    // arrives in onResponse.
                    if (!TextUtils.isEmpty(imagePath)) {
                        UsersApi.UploadImage(new File(imagePath), MyProfileActivity.this, MyProfileActivity.this);
                    }
                    Map<String, String> values = new HashMap<>();
                    values.put("Photo changed", photoChanged);
                    values.put("Name changed", nameChanged);
                    values.put("Date of birth changed", dobChanged);
                    values.put("Email changed", emailChanged);
                    values.put("Nationality changed", nationalityChanged);
                    values.put("Balance reminder", balanceReminder);
                    // Updates the email property of the Mixpanel people profile with the current
                    // field text.
                    MixpanelAPI.getInstance(getActivity(), "YOUR_MIXPANEL_TOKEN").getPeople().set("$email", etMail.getText().toString());
                    isChanged = true;
                    // This closes the activity once the chat token request succeeds. With an image
                    // upload running, onResponse does this when the upload ends.
                    if (TextUtils.isEmpty(imagePath)) {
                        updateAttributesForChatServer();
                    }
                }
            });
        } else if (!isOnBack && !TextUtils.isEmpty(imagePath)) {
            // Photo-only path: the loading dialog opened here is dismissed in onResponse.
            loadingDialog = LoadingDialog.getInstance(null, getString(R.string.updating_profile), null, getSupportFragmentManager());
            UsersApi.UploadImage(new File(imagePath), this, this);
        }
    }

    /**
     * A null country is ignored. Otherwise the choice is kept for the next save, shown, marks the
     * profile dirty and becomes the analytics value.
     */
    @Override
    public void onNationality(Country country) {
        if (country != null) {
            selectedNationality = country;
            if (!tvNationality.getText().toString().equals(country.getCountryName())) {
                tvNationality.setText(country.getCountryName());
            }
            btEdit.setVisibility(View.VISIBLE);
            isProfileChanged = true;
            nationalityChanged = country.getCountryName();
        }
    }

    /**
     * Same behaviour as the toolbar back button. The prompt's save action arrives as
     * updateChanges.
     */
    @Override
    public void onBackPressed() {
        if (isProfileChanged) {
            UpdateProfileDialog updateProfileDialog = UpdateProfileDialog.getInstance(this);
            updateProfileDialog.show(getActivity().getSupportFragmentManager(), UPDATE_PROFILE_DIALOG);
            isProfileChanged = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every close path goes through here, so a successful save is always reported as RESULT_OK;
     * the slide animation mirrors the one in startActivity.
     */
    @Override
    public void finish() {
        if (isChanged) {
            setResult(RESULT_OK);
        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Removes the temporary cropped image when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearImage();
    }

    /**
     * The cropped image is a temporary file owned by this screen, so it is deleted and forgotten.
     * After that, onResume and updateProfile no longer see a pending photo.
     */
    private void clearImage() {
        ZiptApp.deleteSamsungPathImage();
        if (!TextUtils.isEmpty(imagePath)) {
            new File(imagePath).delete();
            imagePath = null;
        }
    }

    /**
     * The picker's month is zero-based and is used directly as the index into the month names. Day
     * 7, month 2 and year Y give "7. <third month name> Y", which is then parsed back with the
     * same pattern used for display in onCreate.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        String monthString = new DateFormatSymbols().getMonths()[month];
        String newDate = String.format("%d. %s %d", day, monthString, year);
        // Picking the date already shown changes nothing and does not mark the profile dirty.
        if (!tvDateValue.getText().toString().equals(newDate)) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
                Date date = simpleDateFormat.parse(newDate);
                newDateTimestamp = date.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            tvDateValue.setText(newDate);
            btEdit.setVisibility(View.VISIBLE);
            isProfileChanged = true;
            dobChanged = "Yes";
        }
    }

    /**
     * The upload progress callbacks are not used here; the flow only continues in onResponse.
     */
    @Override
    public void onStartUpload() {

    }

    @Override
    public void onSetMax(int maxProgress) {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFinishUpload() {

    }

    /**
     * A successful upload marks the result as changed and moves on to the chat token refresh,
     * which closes the screen. A failed upload shows an error and keeps the screen open.
     */
    @Override
    public void onResponse(boolean isSuccess, String path) {
        if (loadingDialog != null && loadingDialog.isVisible()) {
            loadingDialog.dismiss();
        }
        if (isSuccess) {
            isChanged = true;
            updateAttributesForChatServer();
        } else {
            final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getString(R.string.e_unknown_error_accured), getString(R.string.e_d_image_upload));
            dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                @Override
                public void onRightBtnClick() {
                    dialog.dismiss();
                }
            });
            dialog.show(getSupportFragmentManager(), ErrorDialog.TAG);
        }
    }

    /**
     * Requests a new chat sign-in token. Any successful response closes the screen, and a
     * non-empty token is first stored in GlobalMe and in the local database.
     */
    private void updateAttributesForChatServer() {
        SignInApi.SignInUUID getChatToken = new SignInApi.SignInUUID(this);
        getSpiceManager().execute(getChatToken, new CustomSpiceListener<SigninUUID>(this, false) {
            @Override
            public void onRequestSuccess(final SigninUUID signInUUID) {
                super.onRequestSuccess(signInUUID);
                // Checks each level of the response, because a missing data object or an empty
                // token must not overwrite the stored chat token.
                if (signInUUID != null && signInUUID.data != null && !TextUtils.isEmpty(signInUUID.data.token)) {
                    GlobalMe.getMe().setChatToken(signInUUID.data.token);
                    // run() is called directly, so the database write happens on the callback
                    // thread before finish() below.
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UsersSpice.saveMeDataToLocalDB(MyProfileActivity.this, null, null, null, null, null, null, null, null, null, null, null, null, null, signInUUID.data.token, null);
                            } catch (DBWritingException e) {
                                e.printStackTrace();
                            }
                        }
                    }.run();
                }
                // Runs for every successful response, even when no token was saved.
                finish();
            }
        });
    }

    /**
     * Called from the network listener's retry prompt and repeats the whole save using the current
     * field values.
     */
    @Override
    public void onTryAgainRequest() {
        updateProfile(false);
    }

    /**
     * Save action of the unsaved-changes prompt. The flag is cleared after saving because the name
     * reset in updateProfile can set it again.
     */
    @Override
    public void updateChanges() {
        updateProfile(false);
        isProfileChanged = false;
    }
}
