package com.draronia.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.dialogs.AreaCodesDialog;
import com.draronia.android.dialogs.CheckYourNumberDialog;
import com.draronia.android.dialogs.ChooseCountryDialog;
import com.draronia.android.dialogs.InitLoadingDialog;
import com.draronia.android.dialogs.InvalidNumberFormatDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.Country;
import com.draronia.android.models.crm.MeApiResponse;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Const;
import com.draronia.android.utils.SignUpAlarmManager;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.accounts.OwnerInfo;
import com.draronia.android.utils.accounts.OwnerSpice;

import java.util.Locale;

/**
 * Sign-up, step 1: the user's country and phone number. A confirmed number goes to
 * InsertPasswordActivity for its SMS code. Once the number is verified, that screen opens this one
 * again: it then welcomes the user while the account loads and hands over to SignUp3Activity.
 */
public class CreateAccountActivity extends BaseActivity implements View.OnClickListener,
        ChooseCountryDialog.OnNationalitySelected, CheckYourNumberDialog.OnNumberConfirmed {

    private static final int REQUEST_READ_CONTACTS = 4301;
    private static final String CHECK_NUMBER_TAG = "CheckYourNumberDialog";
    private static final String STATE_COUNTRY = "SignUpCountry";
    private static final String STATE_FORMATTED_NUMBER = "SignUpFormattedNumber";
    private static final String STATE_CONFIRMED_NUMBER = "SignUpConfirmedNumber";
    private static final String STATE_AREA_CODE = "AreaCode";

    private ImageView ivFlag;
    private TextView tvCountryName;
    private TextView tvCountryCode;
    private EditText etPhoneNumber;
    private Button btnAreaCode;

    private Country mSelectedCountry;
    /** The device owner's number (E.164) from the contacts profile, if it has a valid one. */
    private String mOwnerNumber;
    /** The area code last put in front of the typed number. */
    private String mAreaCode = "";
    private String mFormattedNumber;
    private String mConfirmedNumber;
    private InitLoadingDialog initLoadingDialog;
    private boolean isDestroying = false;
    private boolean isRemovingAreaCodes = false;

    /**
     * AreaCodesDialog and InitLoadingDialog only close through their own buttons, so their end is
     * the user's answer, unless this screen is going away or takes the dialog out itself.
     */
    private final FragmentManager.FragmentLifecycleCallbacks dialogCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            if (isDestroying || isRemovingAreaCodes) {
                return;
            }
            if (f instanceof AreaCodesDialog) {
                applyAreaCode(ZiptApp.getSharedPreferences().getCustomString("MySelectedAreaCode"));
            } else if (f instanceof InitLoadingDialog) {
                openSignUp3();
            }
        }
    };

    public static void StartActivity(Activity activity) {
        activity.startActivity(new Intent(activity, CreateAccountActivity.class));
    }

    /**
     * The entry of R.array.countries_phone_iso with this ISO code, or null.
     */
    static Country findCountry(Context context, String isoCode) {
        if (TextUtils.isEmpty(isoCode)) {
            return null;
        }
        for (String entry : context.getResources().getStringArray(R.array.countries_phone_iso)) {
            String[] parts = entry.split(",");
            if (parts.length > 2 && parts[1].equalsIgnoreCase(isoCode)) {
                return new Country(parts[0], parts[1], parts[2]);
            }
        }
        return null;
    }

    /**
     * The number read in the given region ("ZZ" when unknown) if it is a valid one, else null.
     */
    private static Phonenumber.PhoneNumber parseValidNumber(String text, String isoCode) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(Tools.checkPlusZeroPhoneNumber(text),
                    TextUtils.isEmpty(isoCode) ? "ZZ" : isoCode.toUpperCase(Locale.US));
            return util.isValidNumber(number) ? number : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * International form with spaces only, e.g. "+385 91 234 5678": removing the spaces gives
     * the E.164 number back.
     */
    private static String formatNumber(Phonenumber.PhoneNumber number) {
        return PhoneNumberUtil.getInstance()
                .format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replace('-', ' ');
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(dialogCallbacks, false);

        if (ZiptApp.getSharedPreferences().getCustomBoolean("is_registered")) {
            loadAccount();
            return;
        }

        ivFlag = (ImageView) findViewById(R.id.iv_flag);
        tvCountryName = (TextView) findViewById(R.id.tv_country_name);
        tvCountryCode = (TextView) findViewById(R.id.tv_country_code);
        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        btnAreaCode = (Button) findViewById(R.id.btn_area_code);
        findViewById(R.id.ll_country).setOnClickListener(this);
        findViewById(R.id.btn_continue).setOnClickListener(this);
        btnAreaCode.setOnClickListener(this);

        Country country = null;
        if (savedInstanceState != null) {
            country = savedInstanceState.getParcelable(STATE_COUNTRY);
            mFormattedNumber = savedInstanceState.getString(STATE_FORMATTED_NUMBER);
            mConfirmedNumber = savedInstanceState.getString(STATE_CONFIRMED_NUMBER);
            mAreaCode = savedInstanceState.getString(STATE_AREA_CODE, "");
            // Restored dialogs come back without their listener and number.
            FragmentManager fm = getSupportFragmentManager();
            CheckYourNumberDialog checkDialog = (CheckYourNumberDialog) fm.findFragmentByTag(CHECK_NUMBER_TAG);
            if (checkDialog != null) {
                checkDialog.setPhoneNumber(mFormattedNumber);
                checkDialog.setOnConfirmListener(this);
            }
            ChooseCountryDialog countryDialog = (ChooseCountryDialog) fm.findFragmentByTag(ChooseCountryDialog.TAG);
            if (countryDialog != null) {
                countryDialog.setNationalityListener(this);
            }
        }
        setCountry(country != null ? country : guessCountry());

        if (hasContactsPermission()) {
            readOwnerNumber();
        } else if (savedInstanceState == null) {
            // RECEIVE_SMS lets SmsReceiver fill in the code on the next screen.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.RECEIVE_SMS}, REQUEST_READ_CONTACTS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // AreaCodesDialog keeps its country in a field and cannot be rebuilt from saved state, so
        // it is closed here; the area code button opens it again.
        Fragment areaCodes = getSupportFragmentManager().findFragmentByTag(AreaCodesDialog.TAG);
        if (areaCodes != null) {
            isRemovingAreaCodes = true;
            getSupportFragmentManager().beginTransaction().remove(areaCodes).commitNowAllowingStateLoss();
            isRemovingAreaCodes = false;
        }
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_COUNTRY, mSelectedCountry);
        outState.putString(STATE_FORMATTED_NUMBER, mFormattedNumber);
        outState.putString(STATE_CONFIRMED_NUMBER, mConfirmedNumber);
        outState.putString(STATE_AREA_CODE, mAreaCode);
    }

    @Override
    protected void onDestroy() {
        isDestroying = true;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_country:
                openCountries();
                break;
            case R.id.btn_area_code:
                AreaCodesDialog.getInstance(mSelectedCountry.getCountryIsoCode(), getSupportFragmentManager());
                break;
            case R.id.btn_continue:
                checkNumber();
                break;
        }
    }

    private void openCountries() {
        ChooseCountryDialog dialog = ChooseCountryDialog.getInstance(true);
        dialog.setNationalityListener(this);
        dialog.show(getSupportFragmentManager(), ChooseCountryDialog.TAG);
    }

    @Override
    public void onNationality(Country country) {
        setCountry(country);
    }

    /**
     * Shows the country and stores it as the user's own, which phone numbers are read against.
     */
    private void setCountry(Country country) {
        if (country == null) {
            return;
        }
        if (mSelectedCountry != null && !mSelectedCountry.getCountryIsoCode().equals(country.getCountryIsoCode())) {
            mAreaCode = "";
        }
        mSelectedCountry = country;
        String isoCode = country.getCountryIsoCode().toUpperCase(Locale.US);
        ZiptApp.getSharedPreferences().setCustomString("MyCountryIsoCode", isoCode);

        tvCountryName.setText(country.getCountryName());
        tvCountryCode.setText(String.format("+%s", country.getCountryPhoneCode()));
        Bitmap flag = Tools.getFlagFromAssetsByISO(this, isoCode);
        ivFlag.setImageBitmap(flag);
        ivFlag.setVisibility(flag != null ? View.VISIBLE : View.GONE);

        boolean hasAreaCodes = Const.AreaCodes.AREA_CODES.containsKey(isoCode);
        btnAreaCode.setVisibility(hasAreaCodes ? View.VISIBLE : View.GONE);
        btnAreaCode.setText(TextUtils.isEmpty(mAreaCode) ? "Area code" : mAreaCode);
    }

    /**
     * The stored country, else the SIM's, the network's or the locale's.
     */
    private Country guessCountry() {
        Country country = findCountry(this, ZiptApp.getSharedPreferences().getCustomString("MyCountryIsoCode"));
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (country == null && telephony != null) {
            country = findCountry(this, telephony.getSimCountryIso());
            if (country == null) {
                country = findCountry(this, telephony.getNetworkCountryIso());
            }
        }
        return country != null ? country : findCountry(this, Locale.getDefault().getCountry());
    }

    /**
     * Puts the chosen area code in front of the typed number, in place of one put there before.
     */
    private void applyAreaCode(String areaCode) {
        if (TextUtils.isEmpty(areaCode) || etPhoneNumber == null) {
            return;
        }
        String number = etPhoneNumber.getText().toString();
        if (!TextUtils.isEmpty(mAreaCode) && number.startsWith(mAreaCode)) {
            number = number.substring(mAreaCode.length());
        }
        mAreaCode = areaCode;
        btnAreaCode.setText(areaCode);
        etPhoneNumber.setText(areaCode + number);
        etPhoneNumber.setSelection(etPhoneNumber.length());
    }

    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readOwnerNumber();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Offers the device owner's own number, with its country, while nothing has been typed.
     */
    private void readOwnerNumber() {
        getSpiceOfflineManager().execute(new OwnerSpice(this), new CustomSpiceListener<OwnerInfo>(this, false) {
            @Override
            public void onRequestSuccess(OwnerInfo owner) {
                super.onRequestSuccess(owner);
                Phonenumber.PhoneNumber number = owner == null ? null : parseValidNumber(owner.phoneNumber,
                        mSelectedCountry != null ? mSelectedCountry.getCountryIsoCode() : null);
                if (number == null) {
                    return;
                }
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                mOwnerNumber = util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
                if (etPhoneNumber.length() == 0) {
                    setCountry(findCountry(CreateAccountActivity.this, util.getRegionCodeForNumber(number)));
                    etPhoneNumber.setText(util.getNationalSignificantNumber(number));
                    etPhoneNumber.setSelection(etPhoneNumber.length());
                }
            }
        });
    }

    private void checkNumber() {
        if (mSelectedCountry == null) {
            openCountries();
            return;
        }
        Phonenumber.PhoneNumber number = parseValidNumber(etPhoneNumber.getText().toString(),
                mSelectedCountry.getCountryIsoCode());
        if (number == null) {
            InvalidNumberFormatDialog.getInstance(getSupportFragmentManager());
            return;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // A number typed with its own country code may belong to another country than the one shown.
        Country numberCountry = findCountry(this, util.getRegionCodeForNumber(number));
        if (numberCountry != null && !numberCountry.getCountryIsoCode().equalsIgnoreCase(mSelectedCountry.getCountryIsoCode())) {
            setCountry(numberCountry);
        }
        mConfirmedNumber = util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        mFormattedNumber = formatNumber(number);

        Tools.hideKeyboard(this);
        CheckYourNumberDialog dialog = CheckYourNumberDialog.getInstance();
        dialog.setPhoneNumber(mFormattedNumber);
        dialog.setOnConfirmListener(this);
        dialog.show(getSupportFragmentManager(), CHECK_NUMBER_TAG);
    }

    /**
     * The number is the user's: it goes to the SMS-code screen, and a reminder is set in case the
     * sign-up is left unfinished. This screen stays below, so Back can correct the number.
     */
    @Override
    public void onNumberConfirmed(String verifiedNumber, boolean isFromAccountKit) {
        boolean isOwnerInformation = mConfirmedNumber.equals(mOwnerNumber);
        ZiptApp.getSharedPreferences().setCustomString("my_phone_number", mConfirmedNumber);
        ZiptApp.getSharedPreferences().setCustomBoolean("OwnerInformation", isOwnerInformation);
        // A newly confirmed number gets its own code on the next screen.
        ZiptApp.getSharedPreferences().setCustomBoolean("is_digits_request_code_sent", false);
        SignUpAlarmManager.setWakeUpSignal(mSelectedCountry, mFormattedNumber, mConfirmedNumber, isOwnerInformation);

        Intent intent = new Intent(this, InsertPasswordActivity.class);
        intent.putExtra("phone_number", mConfirmedNumber);
        startActivity(intent);
    }

    /**
     * After verification: "Welcome <name>!" while the account's profile loads from the server;
     * the dialog's start button leads on to SignUp3Activity.
     */
    private void loadAccount() {
        String name = null;
        if (ZiptApp.getSharedPreferences().getCustomBoolean("OwnerInformation") && hasContactsPermission()) {
            name = new OwnerInfo(this).name;
        }
        if (TextUtils.isEmpty(name)) {
            name = ownNumberFormatted();
        }
        FragmentManager fm = getSupportFragmentManager();
        initLoadingDialog = (InitLoadingDialog) fm.findFragmentByTag(InitLoadingDialog.TAG);
        if (initLoadingDialog == null) {
            initLoadingDialog = InitLoadingDialog.getInstance(findViewById(R.id.rl_root), name);
            initLoadingDialog.show(fm, InitLoadingDialog.TAG);
        } else {
            // Restored with the screen: its view is made after this, from these values.
            initLoadingDialog.setUsername(name);
            initLoadingDialog.setViewForBlur(findViewById(R.id.rl_root));
        }

        getSpiceManager().execute(new UsersApi.GetMyProfile(this), new CustomSpiceListener<MeApiResponse>(this, false) {
            @Override
            public void onRequestSuccess(MeApiResponse meApiResponse) {
                super.onRequestSuccess(meApiResponse);
                initLoadingDialog.setDone();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                // SignUp3Activity saves the profile, so the sign-up goes on without it.
                initLoadingDialog.setDone();
            }
        });
    }

    private String ownNumberFormatted() {
        String number = ZiptApp.getSharedPreferences().getCustomString("my_phone_number");
        Phonenumber.PhoneNumber parsed = parseValidNumber(number, null);
        return parsed != null ? formatNumber(parsed) : number;
    }

    /**
     * SignUp3Activity becomes the only screen of the task: the intro and number screens are done.
     */
    private void openSignUp3() {
        Intent intent = new Intent(this, SignUp3Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("SignUpCountry", findCountry(this, ZiptApp.getSharedPreferences().getCustomString("MyCountryIsoCode")));
        intent.putExtra("SignUpFormattedNumber", ownNumberFormatted());
        intent.putExtra("SignUpConfirmedNumber", ZiptApp.getSharedPreferences().getCustomString("my_phone_number"));
        intent.putExtra("OwnerInformation", ZiptApp.getSharedPreferences().getCustomBoolean("OwnerInformation"));
        startActivity(intent);
        finish();
    }
}
