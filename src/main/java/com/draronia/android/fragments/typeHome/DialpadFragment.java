/*
 * Runs a phone dial pad screen: keypad presses are inserted at the caret of a number field with a
 * DTMF tone, and each change that leaves two or more characters reformats the number and looks up
 * per-minute call rates. Rate lookup tries the offline cache through getRates first and falls back
 * to the web when the cache fails or is empty; after a cache hit it refreshes once from the web,
 * unless a web request was already flagged. The cheaper of the first mobile rate and the first
 * landline rate is shown in tvRates. Dialling checks a stored network flag, asks for the
 * microphone permission on Android M and later, and resumes through a local broadcast; it then
 * rejects the user's own number and invalid numbers, and either offers a two-button choice or
 * starts the call directly, depending on a local user lookup or a server check. The fields sCode,
 * countryCode, filteredRates and finalRate carry state between the typing, lookup and display
 * steps, and clearRates resets most of it.
 */
package com.draronia.android.fragments.typeHome;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.CallActivity;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.Call;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.models.Me;
import com.draronia.android.database.models.Rate;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.CallsSpice;
import com.draronia.android.database.spice.RatesSpice;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.InvalidNumberFormatDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.RatesHelper;
import com.draronia.android.networking.api.RatesApi;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.DtmfPlayer;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.UserHelper;
import com.draronia.android.views.KeypadView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DialpadFragment extends Fragment implements View.OnClickListener, KeypadView.OnKeyClicked, View.OnTouchListener, KeypadView.OnKeyLongClick {

    KeypadView keypadView;
    TextView tvNumberField;
    ImageButton btnNumpadDelete;
    ImageButton btnAddToContacts;
    ImageButton btnDial;
    TextView tvRates;
    DtmfPlayer dtmfPlayer;

    /**
     * Created in onCreate for the region stored under "MyCountryIsoCode". The formatter keeps
     * state across inputDigit calls, so checkPhoneNumber must clear it after each full pass.
     */
    AsYouTypeFormatter mAsYouTypeFormatter;
    PhoneNumberUtil mPhoneUtil;

    /**
     * formattedPhoneNumber holds the formatter's output for the last digit fed in.
     * unformattedPhoneNumber is the field text without spaces; getRatesFromMyCountry reads it
     * again when its asynchronous response arrives.
     */
    String formattedPhoneNumber;
    String unformattedPhoneNumber;

    /**
     * Digits sent as the lookup key to the cache and web rate requests; clearRates sets it back to
     * empty.
     */
    String sCode = "";
    /**
     * Country calling code, taken either from a parsed international number or from the stored Me
     * record.
     */
    String countryCode = "";

    /**
     * Set to true when checkPhoneNumber treats the input as a national number, meaning one leading
     * zero.
     */
    boolean isFromMe = false;
    /**
     * Re-entry guard. checkPhoneNumber calls setText, which fires afterTextChanged again; while
     * this is true, that nested call does not start another format and lookup pass.
     */
    boolean isInAfterTextChanged = false;
    /**
     * Set by the two web request methods. Nothing in this class sets it back to false, so once it
     * is true, updateRatesFromWeb sends no request for the life of this fragment instance.
     */
    boolean isFromWebInit = false;
    /**
     * True from the moment a microphone permission request is made until
     * startAudioCallWithPermission runs. While it is set, onResume keeps the typed number instead
     * of clearing it.
     */
    boolean isPermissionAsked = false;
    /**
     * Last rate set shown by setRatesToView; alreadyFiltered searches it by prefix.
     */
    RatesHelper filteredRates;
    Rate finalRate;
    /**
     * Count of leading zeros in the digits last checked by alreadyFiltered, capped at 2.
     */
    int noOfLeadingZeros;

    public static DialpadFragment newInstance() {
        return new DialpadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPhoneUtil = PhoneNumberUtil.getInstance();
        // The region code comes from shared preferences, so formatting follows the user's stored
        // country and not the device locale.
        mAsYouTypeFormatter = mPhoneUtil.getAsYouTypeFormatter(ZiptApp.getSharedPreferences().getCustomString("MyCountryIsoCode"));

        // Registered in onCreate and removed in onDestroy, so the receiver lives as long as the
        // fragment and not just its view. Any "AudioPermissionBroadcast" sent through the local
        // broadcast manager resumes the call path.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(audioPermissionReceiver, new IntentFilter("AudioPermissionBroadcast"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialpad, container, false);

        keypadView = (KeypadView) rootView.findViewById(R.id.keypad_layout);
        keypadView.setBorderColor(getResources().getColor(R.color.zipt));
        keypadView.setOnClickKeyListener(this);
        // The touch listener consumes touches on the keypad itself; see onTouch.
        keypadView.setOnTouchListener(this);
        keypadView.setOnLongClickKeyListener(this);

        tvNumberField = (TextView) rootView.findViewById(R.id.tv_number_field);
        tvRates = (TextView) rootView.findViewById(R.id.rates_before_call);
        // Needs tvRates, which is assigned just above; it also resets any rate state left from an
        // earlier view.
        clearRates();
        btnNumpadDelete = (ImageButton) rootView.findViewById(R.id.btn_numpad_delete);
        btnAddToContacts = (ImageButton) rootView.findViewById(R.id.btn_add_to_contacts);
        btnDial = (ImageButton) rootView.findViewById(R.id.btn_dial);
        btnDial.setEnabled(true);

        tvNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The add-contact and delete buttons are shown only while the field holds text, so
                // a long-press clear hides them at once.
                if (tvNumberField.length() > 0){
                    btnAddToContacts.setVisibility(View.VISIBLE);
                    btnNumpadDelete.setVisibility(View.VISIBLE);
                }else {
                    btnAddToContacts.setVisibility(View.INVISIBLE);
                    btnNumpadDelete.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // One character or fewer is too short to look up. An empty field or a single digit
                // clears the shown rate and the lookup state.
                if(s != null && s.length() >= 2) {
                    // Without this check, the setText inside checkPhoneNumber would re-enter here
                    // and start the format and lookup again.
                    if (!isInAfterTextChanged) {
                        isInAfterTextChanged = true;
                        checkPhoneNumber(s);
                    }
                } else {
                    // Clear rates
                    clearRates();
                }
            }
        });

        btnNumpadDelete.setOnClickListener(this);
        // Long-press clears the whole field. The watcher then sees an empty text and calls
        // clearRates.
        btnNumpadDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tvNumberField.setText("");
                return true;
            }
        });
        btnAddToContacts.setOnClickListener(this);
        btnDial.setOnClickListener(this);

        dtmfPlayer = new DtmfPlayer(true);

        // The field takes input only from the on-screen keypad, so the system keyboard is hidden.
        // The call that stops it opening on focus exists only from API 21 (Lollipop), hence the
        // version check.
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(tvNumberField.getWindowToken(), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvNumberField.setShowSoftInputOnFocus(false);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs when the system permission dialog closes. Skipping the clear in that
        // case keeps the number the user was about to dial.
        if (!isPermissionAsked) {
            tvNumberField.setText("");
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate; the tone
        // player is then released.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(audioPermissionReceiver);
        super.onDestroy();
        if (dtmfPlayer != null) {
            dtmfPlayer.dispose();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_to_contacts:
                if (tvNumberField.length() > 0) {
                    // Opens the contacts app's show-or-create screen for a tel: URI built from the
                    // shown text. The FORCE_CREATE extra asks it to create a new contact.
                    Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + tvNumberField.getText()));
                    intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                    startActivity(intent);
                }
                break;
            case R.id.btn_numpad_delete:
                // Deletes the character before the caret. For "123" with the caret at 3, the text
                // becomes "12" and the caret moves to 2. With the caret at 1, it becomes "" + "23"
                // = "23" and the caret moves to 0. With the caret at 0, nothing changes.
                if (tvNumberField.length() > 0) {
                    String text = tvNumberField.getText().toString();
                    int position = tvNumberField.getSelectionStart();
                    try {
                        if (position == tvNumberField.getText().length()) {
                            tvNumberField.setText(text.subSequence(0, tvNumberField.getSelectionStart() - 1).toString());
                            Selection.setSelection((Spannable) tvNumberField.getText(), position - 1);
                        } else if (position != 0) {
                            tvNumberField.setText(text.subSequence(0, tvNumberField.getSelectionStart() - 1).toString() +
                                    text.subSequence(tvNumberField.getSelectionStart(), tvNumberField.getText().length()).toString());

                            Selection.setSelection((Spannable) tvNumberField.getText(), position - 1);
                        }
                    } catch (Exception e) {
                        // An out-of-range index lands here, for example when there is no selection
                        // (getSelectionStart gives -1) or when the watcher reformats the text to a
                        // shorter length before the caret is set. The caret is then put at the
                        // end; any other exception is ignored.
                        if (e instanceof IndexOutOfBoundsException) {
                            Selection.setSelection((Spannable) tvNumberField.getText(), tvNumberField.getText().length());
                        }
                    }
                }
                break;
            case R.id.btn_dial:
                // This reads a stored flag from shared preferences rather than querying the
                // network, so it reflects whatever state was last written there.
                boolean isNetworkAvailable = ZiptApp.getSharedPreferences().getCustomBooleanForInternet("InternetOnlineGlobalStatus");
                if (!isNetworkAvailable) {
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN,
                            null,
                            getResources().getString(R.string.notice),
                            getResources().getString(R.string.no_internet_connection_new)
                    );
                    dialog.setButtonRightText(getResources().getString(R.string.keyOk));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getFragmentManager(), "");
                } else {
                    startVoiceCall();
                }
                break;
            default:
                break;
        }
    }

    private void startVoiceCall() {
        // Runtime permissions exist only from Android M, so older versions go straight to the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();

            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (!permissionsList.isEmpty()) {
                // Set before the request so onResume keeps the number while the system dialog is
                // open. The call continues later only when audioPermissionReceiver calls
                // startAudioCallWithPermission.
                isPermissionAsked = true;
                ActivityCompat.requestPermissions(getActivity(),
                        permissionsList.toArray(new String[permissionsList.size()]),
                        7788);
            } else {
                startAudioCallWithPermission();
            }
        } else {
            startAudioCallWithPermission();
        }
    }

    private void startAudioCallWithPermission() {
        // Clears the pending-permission state whether this was reached directly or through the
        // broadcast.
        isPermissionAsked = false;

        // The broadcast can arrive after the fragment has detached. In that case the context is
        // null and nothing is done.
        if (getContext() != null) {
            // The self-call check runs before the empty check. An empty field prepares to a value
            // that is compared here first, and only then falls through to the last-call branch.
            if (GlobalMe.getMe().getMyPhoneNumber().equals(UserHelper.prepareNumber(String.valueOf(tvNumberField.getText()))))
            {
                final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN,
                        null,
                        getResources().getString(R.string.keyWarning),
                        getResources().getString(R.string.you_cant_call_yourself));

                dialog.setButtonRightText(getResources().getString(R.string.action_close));
                dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                    @Override
                    public void onRightBtnClick() {
                        dialog.dismiss();
                    }
                });

                dialog.show(getFragmentManager(), ErrorDialog.TAG);
            }

            else if (tvNumberField.length() > 0) {
                String number = String.valueOf(tvNumberField.getText());
                // The number is normalised in two steps: the plus/zero prefix check first, then
                // prepareNumber. The resulting dialNumber is used both for validation and for the
                // call.
                number = Tools.checkPlusZeroPhoneNumber(number);
                final String dialNumber = UserHelper.prepareNumber(number);
                // Validation uses the user's nationality as its region. A failure records the
                // destination, the origin and a Unix time in seconds, then shows the
                // invalid-format dialog instead of calling.
                if (!Tools.isNumberValid(dialNumber, GlobalMe.getMe().getNationality()))
                {
                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("Destination", number);
                    values.put("Origin", GlobalMe.getMe().getMyPhoneNumber());
                    values.put("Date", System.currentTimeMillis() / 1000L);
                    Tools.trackEvent(getContext(), "Call - wrong number format", values);

                    InvalidNumberFormatDialog.getInstance(getFragmentManager());
                }else {
                    final Users user = UserHelper.findUser(dialNumber);

                    // A locally known user gets a two-button choice at once. The left button sets
                    // type 0 and the right button type 1 before CallActivity starts.
                    if (user.isZipt()) {
                        final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN,
                                null,
                                getContext().getString(R.string.keyChoose),
                                getContext().getString(R.string.string1));
                        errorDialog.setIsCancelable(true);
                        errorDialog.setButtonLeftText(getString(R.string.keyZiptOut));
                        errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                            @Override
                            public void onLeftBtnClick() {
                                user.setZiptType(0);
                                CallActivity.startActivity(user, dialNumber, 0, CallActivity.CallMode.IN_CALL_VOICE,
                                        ((BaseActivity) getContext()).getSpiceManager(),getContext());
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.setButtonRightText(getString(R.string.zipt_free));
                        errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                            @Override
                            public void onRightBtnClick() {
                                user.setZiptType(1);
                                CallActivity.startActivity(user, dialNumber, 0, CallActivity.CallMode.IN_CALL_VOICE,
                                        ((BaseActivity) getContext()).getSpiceManager(),getContext());
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.show(getChildFragmentManager(), ErrorDialog.TAG);
                    } else {
                        // Otherwise the server is asked whether the number belongs to a user. A
                        // true answer shows the same choice; a false answer or a failed request
                        // starts the call directly and sends a "Placed Call via Dialpad" analytics
                        // event.
                        UsersApi.CheckIsZiptNumber checkIsZiptNumber = new UsersApi.CheckIsZiptNumber(dialNumber);
                        ((BaseActivity) getActivity()).getSpiceManager().execute(checkIsZiptNumber, new CustomSpiceListener<Boolean>(getActivity()) {
                            @Override
                            public void onRequestSuccess(Boolean isZipt) {
                                super.onRequestSuccess(isZipt);
                                if (isZipt){
                                    final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN,
                                            null,
                                            DialpadFragment.this.getContext().getString(R.string.keyChoose),
                                            DialpadFragment.this.getContext().getString(R.string.string1));
                                    errorDialog.setIsCancelable(true);
                                    errorDialog.setButtonLeftText(DialpadFragment.this.getString(R.string.keyZiptOut));
                                    errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                                        @Override
                                        public void onLeftBtnClick() {
                                            // This left-button path starts the call with the user
                                            // as it is and changes no type.
                                            CallActivity.startActivity(user, dialNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) DialpadFragment.this.getContext()).getSpiceManager(), DialpadFragment.this.getContext());
                                            ZiptApp.tracker().send(new HitBuilders.EventBuilder("Call", "Placed Call via Dialpad")
                                                    .build());
                                            errorDialog.dismiss();
                                        }
                                    });
                                    errorDialog.setButtonRightText(DialpadFragment.this.getString(R.string.zipt_free));
                                    errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                                        @Override
                                        public void onRightBtnClick() {
                                            user.setZiptType(1);
                                            CallActivity.startActivity(user, dialNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) DialpadFragment.this.getContext()).getSpiceManager(), DialpadFragment.this.getContext());
                                            ZiptApp.tracker().send(new HitBuilders.EventBuilder("Call", "Placed Call via Dialpad")
                                                    .build());
                                            errorDialog.dismiss();
                                        }
                                    });
                                    errorDialog.show(DialpadFragment.this.getChildFragmentManager(), ErrorDialog.TAG);
                                } else {
                                    CallActivity.startActivity(user, dialNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) DialpadFragment.this.getContext()).getSpiceManager(), DialpadFragment.this.getContext());
                                    ZiptApp.tracker().send(new HitBuilders.EventBuilder("Call", "Placed Call via Dialpad")
                                            .build());
                                }
                            }

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                super.onRequestFailure(spiceException);
                                CallActivity.startActivity(user, dialNumber, 0, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) DialpadFragment.this.getContext()).getSpiceManager(), DialpadFragment.this.getContext());
                                ZiptApp.tracker().send(new HitBuilders.EventBuilder("Call", "Placed Call via Dialpad")
                                        .build());
                            }
                        });
                    }
                }
            } else {
                // Fill last called number here
                isInAfterTextChanged = false;
                Call lastCall = CallsSpice.getLastCall();
                if (lastCall != null) {
                    tvNumberField.setText(lastCall.getNumberId());
                    initSpecificRateWeb(lastCall.getNumberId());
                }
            }
        }
    }

    /**
     * Strips spaces and feeds every remaining character through the formatter, then writes the
     * final formatted string back to the field. After that it picks the rate lookup: a single
     * leading zero means a national number, and anything else is treated as an international
     * number.
     */
    private void checkPhoneNumber(Editable s) {
        // Remove spaces from input (if exists)
        unformattedPhoneNumber = s.toString().replaceAll(" ", "");

        // Format phone number
        for (int i = 0; i < unformattedPhoneNumber.length(); i++) {
            // Only the output for the last character matters, since the formatter returns the
            // whole number formatted so far.
            formattedPhoneNumber = mAsYouTypeFormatter.inputDigit(unformattedPhoneNumber.charAt(i));
        }

        // Update EditText with formatted phone number
        tvNumberField.setText(formattedPhoneNumber);

        // Clearing here lets the next call start from scratch instead of appending to this number.
        mAsYouTypeFormatter.clear();

        try {
            // If the string is not correct number, Parse will throw NumberFormatException
            if (unformattedPhoneNumber.substring(0, 1).equals("0") && !unformattedPhoneNumber.substring(1, 2).equals("0")) {
                isFromMe = true;
                getRatesFromMyCountry();
            } else {
                // The int conversion keeps digits only and drops leading zeros: "0044 20" gives
                // 4420, which becomes sCode "4420". More than ten digits overflow an int and
                // throw, as does a field with no digits such as "*#"; the empty catch below then
                // skips the lookup and leaves sCode unchanged.
                int niceNumber = Integer.parseInt(unformattedPhoneNumber.replaceAll("\\D+", ""));
                try {
                    // With a null region, libphonenumber can only parse numbers that start with
                    // '+'. Other input throws, and countryCode keeps its previous value.
                    Phonenumber.PhoneNumber phoneNumber = mPhoneUtil.parse(formattedPhoneNumber, null);
                    countryCode = String.valueOf(phoneNumber.getCountryCode());
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                sCode = String.valueOf(niceNumber);
                getRates();
            }

        } catch (NumberFormatException e) {
        }
        // Reset after the pass so the next user edit is checked again.
        isInAfterTextChanged = false;
    }

    @Override
    public void onKeyClicked(String key) {
        addKey(key);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result;

        switch (v.getId()) {
            case R.id.keypad_layout:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onKeyLongClick(String key) {
        addKey(key);
    }

    /**
     * Plays the tone first, then inserts the key at the caret. Each setText fires the watcher,
     * which may reformat the text before the caret is placed.
     */
    private void addKey(String key) {
        // play the tone if dtmfPlayer is available
        if (dtmfPlayer != null) {
            dtmfPlayer.startShort(key);
        }

        // add the key to the EditText
        int startSelection = tvNumberField.getSelectionStart();
        String text = tvNumberField.getText().toString();
        try {
            // Empty field: the key becomes the whole text and the caret goes to 1. Caret at the
            // end: the key is appended. Otherwise it is spliced in: "12" with the caret at 1 and
            // key "5" gives "152" with the caret at 2.
            if (startSelection == 0 && tvNumberField.getText().length() == 0) {
                tvNumberField.setText(String.format("%s%s", tvNumberField.getText().toString(), key));
                Selection.setSelection((Spannable) tvNumberField.getText(), 1);
            } else if (startSelection == tvNumberField.getText().length()) {
                tvNumberField.setText(String.format("%s%s", tvNumberField.getText().toString(), key));
                Selection.setSelection((Spannable) tvNumberField.getText(), tvNumberField.length());
            } else {
                tvNumberField.setText(text.substring(0, startSelection) + key + text.substring(startSelection, text.length()));
                Selection.setSelection((Spannable) tvNumberField.getText(), startSelection + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the international prefix from the stored Me record: code "44" with number "0201"
     * gives sCode "44201" and countryCode "44". If Me is null or has no phone code, nothing
     * changes.
     */
    private void getRatesFromMyCountry() {
        // Get own country phone code from Me table, then load rates
        UsersSpice.GetMe getMe = new UsersSpice.GetMe();
        ((BaseActivity) getActivity()).getSpiceOfflineManager().execute(getMe, new CustomSpiceListener<Me>(getActivity(), false) {
            @Override
            public void onRequestSuccess(Me me) {
                super.onRequestSuccess(me);
                if (me != null) {
                    if (!TextUtils.isEmpty(me.getMyCountryPhoneCode())) {
                        // Uses unformattedPhoneNumber as it is when the response arrives, which
                        // may be later than the keystroke that started the request.
                        sCode = me.getMyCountryPhoneCode() + unformattedPhoneNumber.substring(1, unformattedPhoneNumber.length());
                        countryCode = me.getMyCountryPhoneCode();
                        getRates();
                    }
                }
            }
        });
    }

    private void getRates() {
        // Cache lookup by sCode through the offline spice manager. A failure, a null result, or a
        // result where both lists are null or empty goes to the web; a hit is shown and then
        // refreshed.
        RatesSpice.GetRates rates = new RatesSpice.GetRates(sCode);
        ((BaseActivity) getActivity()).getSpiceOfflineManager().execute(rates, new CustomSpiceListener<RatesHelper>(getActivity(), false) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                // Call web
                initRatesWeb();
            }

            @Override
            public void onRequestSuccess(RatesHelper getRatesResponse) {
                super.onRequestSuccess(getRatesResponse);
                if (getRatesResponse != null
                        && ((getRatesResponse.getLandLines() != null && !getRatesResponse.getLandLines().isEmpty())
                        || (getRatesResponse.getMobileLines() != null && !getRatesResponse.getMobileLines().isEmpty())))
                {
                    // Database has result
                    setRatesToView(getRatesResponse, true);
                }else
                {
                    // Call web
                    initRatesWeb();
                }
            }
        });
    }

    private void initRatesWeb() {
        // Flagged before the request so that later cache hits skip updateRatesFromWeb. A null or
        // empty web response leaves the shown rate as it was.
        isFromWebInit = true;
        RatesApi.GetRates getRates = new RatesApi.GetRates(sCode, true);
        ((BaseActivity) getActivity()).getSpiceManager().execute(getRates, new CustomSpiceListener<RatesHelper>(getActivity(), false) {
            @Override
            public void onRequestSuccess(RatesHelper getRatesResponse) {
                super.onRequestSuccess(getRatesResponse);
                if (getRatesResponse != null) {
                    if ((getRatesResponse.getLandLines() != null && !getRatesResponse.getLandLines().isEmpty())
                            || (getRatesResponse.getMobileLines() != null && !getRatesResponse.getMobileLines().isEmpty()))
                    {
                        // Web has result
                        setRatesToView(getRatesResponse, false);
                    }
                }
            }
        });
    }

    /**
     * Asks the web for the rate of one whole number rather than a prefix list; the last-call
     * refill uses it. A null rate leaves the view unchanged.
     */
    private void initSpecificRateWeb(String phoneNumber) {
        isFromWebInit = true;
        RatesApi.GetSpecificRate getRates = new RatesApi.GetSpecificRate(phoneNumber, false);
        ((BaseActivity) getActivity()).getSpiceManager().execute(getRates, new CustomSpiceListener<Rate>(getActivity(), false) {
            @Override
            public void onRequestSuccess(Rate rate) {
                super.onRequestSuccess(rate);
                if (rate != null) {
                    // Web has result
                    setRateToView(rate);
                }
            }
        });
    }

    /**
     * Picks the cheaper of the first mobile rate and the first landline rate by their rpi values,
     * with a tie going to the landline. For example, mobile "0.05" and landline "0.02" select the
     * landline, which shows as "Name, +code, 2.00 cents/min". The default locale may print a comma
     * as the decimal separator.
     */
    private void setRatesToView(RatesHelper ratesForView, boolean callWeb) {
        filteredRates = ratesForView;
        // Take the first mobile and the first land line rate
        Rate mRate = null;
        Rate lRate = null;
        if(!ratesForView.getMobileLines().isEmpty()) {
            mRate = ratesForView.getMobileLines().get(0);
        }
        if(!ratesForView.getLandLines().isEmpty()) {
            lRate = ratesForView.getLandLines().get(0);
        }

        if(mRate != null && lRate != null) {
            float mRateValue = Float.valueOf(mRate.getRpi());
            float lRateValue = Float.valueOf(lRate.getRpi());

            if(mRateValue < lRateValue) {
                finalRate = mRate;
            } else {
                finalRate = lRate;
            }
        } else if(mRate != null) {
            finalRate = mRate;
        } else if(lRate != null) {
            finalRate = lRate;
        } else {
            finalRate = null;
        }

        // A rate is shown only while the field still holds text, so a response that arrives after
        // the field was cleared does not bring the line back.
        if (finalRate != null && tvNumberField.getText().length() > 0) {
            String name = null;
            if (!TextUtils.isEmpty(finalRate.getName())) {
                name = finalRate.getName();
            } else if (!TextUtils.isEmpty(finalRate.getDestination())) {
                name = finalRate.getDestination();
            }

            if (!TextUtils.isEmpty(name)) {
                String finalString = String.format(Locale.getDefault(), "%s, +%s, %.2f cents/min",
                        name,
                        finalRate.getCode(),
                        (Float.parseFloat(finalRate.getRpi()) * 100));
                tvRates.setText(finalString);
            } else {
                String finalString = String.format(Locale.getDefault(), "+%s, %.2f cents/min",
                        finalRate.getCode(),
                        (Float.parseFloat(finalRate.getRpi()) * 100));
                tvRates.setText(finalString);
            }
        } else {
            // Clear rates
            clearRates();
        }
        // Only cache results ask for a refresh. Web results pass false, so the refresh cannot call
        // itself again.
        if (callWeb) {
            updateRatesFromWeb();
        }
    }

    /**
     * Sets finalRate directly and always uses the format that includes a name, with the
     * destination as fallback when the rate has no name.
     */
    private void setRateToView(Rate rateForView) {
        finalRate = rateForView;
        String name = null;
        if (!TextUtils.isEmpty(finalRate.getName())) {
            name = finalRate.getName();
        } else if (!TextUtils.isEmpty(finalRate.getDestination())) {
            name = finalRate.getDestination();
        }

        if (finalRate != null) {
            String finalString = String.format(Locale.getDefault(), "%s, +%s, %.2f cents/min",
                    name,
                    finalRate.getCode(),
                    (Float.parseFloat(finalRate.getRpi()) * 100));
            tvRates.setText(finalString);
        } else {
            // Clear rates
            clearRates();
        }
    }

    /**
     * Finds a rate in filteredRates whose code prefixes the dialled digits, skipping up to two
     * leading zeros. For "0044 20": the digits are "004420", two zeros are skipped, and code "44"
     * matches substring(2,4).
     */
    private void alreadyFiltered(String number) {
        String niceNumber = number.replaceAll("\\D+", "");
        noOfLeadingZeros = 0;
        for(int i = 0; i < niceNumber.length(); i++) {
            String firstDigit = niceNumber.substring(i, i + 1);
            if(firstDigit.equals("0")) {
                noOfLeadingZeros++;
            } else {
                break;
            }
        }
        // The cap means "0001…" still skips only two zeros, so the code is compared from the third
        // digit on.
        if(noOfLeadingZeros > 2) {
            noOfLeadingZeros = 2;
        }

        boolean isFound = false;
        // If there is no rate list, neither the shown text nor finalRate changes.
        if(filteredRates != null) {
            if(filteredRates.getMobileLines() != null) {
                for(Rate rate : filteredRates.getMobileLines()) {
                    String compare;
                    // Codes longer than the remaining digits are skipped, which keeps substring in
                    // range. Mobile codes are tried before landline codes, and the first match in
                    // list order wins.
                    if(noOfLeadingZeros + rate.getCode().length() <= niceNumber.length()) {
                        compare = niceNumber.substring(noOfLeadingZeros, noOfLeadingZeros + rate.getCode().length());
                        if(compare.equals(rate.getCode())) {
                            isFound = true;
                            finalRate = rate;
                            break;
                        }
                    }
                }
            }
            if(!isFound && filteredRates.getLandLines() != null) {
                for(Rate rate : filteredRates.getLandLines()) {
                    String compare;
                    if(noOfLeadingZeros + rate.getCode().length() <= niceNumber.length()) {
                        compare = niceNumber.substring(noOfLeadingZeros, noOfLeadingZeros + rate.getCode().length());
                        if(compare.equals(rate.getCode())) {
                            isFound = true;
                            finalRate = rate;
                            break;
                        }
                    }
                }
            }

            if(isFound) {
                String name = null;
                if (!TextUtils.isEmpty(finalRate.getName())) {
                    name = finalRate.getName();
                } else if (!TextUtils.isEmpty(finalRate.getDestination())) {
                    name = finalRate.getDestination();
                }

                if (!TextUtils.isEmpty(name)) {
                    String finalString = String.format(Locale.getDefault(), "%s, +%s, %.2f cents/min",
                            name,
                            finalRate.getCode(),
                            (Float.parseFloat(finalRate.getRpi()) * 100));
                    tvRates.setText(finalString);
                } else {
                    String finalString = String.format(Locale.getDefault(), "+%s, %.2f cents/min",
                            finalRate.getCode(),
                            (Float.parseFloat(finalRate.getRpi()) * 100));
                    tvRates.setText(finalString);
                }
            } else {
                // Clear rates
                clearRates();
            }
        }
    }

    /**
     * Resets the lookup key and the shown rate. countryCode and isFromWebInit are left as they
     * are.
     */
    private void clearRates() {
        filteredRates = null;
        finalRate = null;
        sCode = "";
        tvRates.setText("");
    }

    private void updateRatesFromWeb() {
        // Refresh from web unless a web rates request has already been made
        if(!isFromWebInit)
        {
            RatesApi.GetRates getRates = new RatesApi.GetRates(sCode, true);
            ((BaseActivity) getActivity()).getSpiceManager().execute(getRates, new CustomSpiceListener<RatesHelper>(getActivity(), false) {
                @Override
                public void onRequestSuccess(RatesHelper ratesHelper) {
                    super.onRequestSuccess(ratesHelper);
                    if (ratesHelper != null) {
                        if ((ratesHelper.getLandLines() != null && !ratesHelper.getLandLines().isEmpty())
                                || (ratesHelper.getMobileLines() != null && !ratesHelper.getMobileLines().isEmpty()))
                        {
                            // Web has result
                            setRatesToView(ratesHelper, false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Field-initialised so it exists before onCreate registers it. Each broadcast re-runs
     * startAudioCallWithPermission, which reads the field's current text.
     */
    BroadcastReceiver audioPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startAudioCallWithPermission();
        }
    };
}
