/*
 * Sends an SMS through a backend endpoint as a background request and reacts to the JSON reply.
 * SendSMS takes the text and destination and fills in the sender from the current user's stored
 * number at load time. It posts a JSON body and then reads a success flag. On success with a
 * balance in the reply, it records an analytics event with the computed cost and broadcasts the
 * new balance locally. On failure, it records an error event and shows an error dialog on the
 * context, which is cast to BaseActivity.
 */
package com.draronia.android.networking.api;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.InviteMoreDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class SMSApi {

    /**
     * Request whose Boolean result is the server's success flag. The context passed in is used for
     * analytics, local broadcasts, string resources and dialog display.
     */
    public static class SendSMS extends CustomSpiceRequest<Boolean> {

        String text;
        String to;
        /**
         * Not set by the constructor; each load fills it from the current user's record.
         */
        String from;
        Context context;

        public SendSMS(Context context, String text, String to) {
            super(Boolean.class);

            this.text = text;
            this.to = to;
            this.context = context;
        }

        @Override
        public Boolean loadDataFromNetwork() throws Exception {
            URI uri = new URI(Tools.backend("http://switch.example:8088/sms"));
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // Read when the request runs rather than at construction, so the sender is the user's
            // number at send time.
            from = GlobalMe.getMe().getMyPhoneNumberWebSocket();

            JSONObject request = new JSONObject();
            // Only digits are sent for the destination, so "+1 (555) 010-2000" becomes
            // "15550102000". The unstripped field is still used for the region lookup below.
            request.put("to", to.replaceAll("\\D+", ""));
            request.put("from", from);
            request.put("text", text);

            // Starts as the raw destination and is replaced by its region code when parsing
            // succeeds. With an empty default region, parsing depends on the number carrying its
            // own country prefix. On NumberParseException the raw string is kept and is what
            // analytics reports as the destination.
            String phoneNumberCountry = to;
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneNumberCountry, "");
                phoneNumberCountry =  phoneNumberUtil.getRegionCodeForNumber(number);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
            HttpEntity<String> entity = new HttpEntity<>(request.toString(), headers);
            ResponseEntity<String> response = getRestTemplate().exchange(uri, HttpMethod.POST, entity, String.class);

            // A reply without a success key leaves isSuccess false and skips both analytics and
            // dialogs.
            JSONObject jsonObject = new JSONObject(response.getBody().toString());
            boolean isSuccess = false;
            if (jsonObject.has("success")) {
                isSuccess = jsonObject.getBoolean("success");
                if (isSuccess) {
                    JSONObject me = (JSONObject) jsonObject.get("data");
                    // Tracking and the balance broadcast only happen when the reply data carries a
                    // balance. A successful reply without one still returns true with no further
                    // action.
                    if (me != null && me.has("balance")) {
                        String balanceBefore = GlobalMe.getMe().getBalance();
                        String balance = me.getString("balance");

                        double balanceDouble = Double.parseDouble(balance);
                        // Cost is the drop from the stored balance to the server's new one. For
                        // example, a stored "10.00" and a reply of "9.25" give 0.75, logged as
                        // "0.75". Both strings must parse as doubles, or the request fails with
                        // NumberFormatException.
                        double cost = Double.parseDouble(balanceBefore) - balanceDouble;
                        Map<String, Object> values = new HashMap<String, Object>();
                        values.put("Size", String.valueOf(text.length()));
                        values.put("From", ZiptApp.getSharedPreferences().getCustomString("MyCountryRegionCode"));
                        values.put("To", phoneNumberCountry);
                        values.put("Cost", String.format("%.2f", cost));
                        values.put("Balance before", balanceBefore);
                        values.put("Balance after", balance);
                        values.put("End reason", "Success");
                        Tools.trackEvent(context, "Messaging - SMS sent", values);

                        // Local receivers for this action get the new balance as a string extra.
                        // The stored user balance is not changed here.
                        Intent inBroadcast = new Intent();
                        inBroadcast.setAction("action_change_balance_intent");
                        inBroadcast.putExtra("balance", balance);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(inBroadcast);
                    }
                } else {
                    // A failure is tracked with zero cost and with the stored balance as both the
                    // before and after values.
                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("Size", String.valueOf(text.length()));
                    values.put("From", ZiptApp.getSharedPreferences().getCustomString("MyCountryRegionCode"));
                    values.put("To", phoneNumberCountry);
                    values.put("Cost", "0");
                    values.put("Balance before", GlobalMe.getMe().getBalance());
                    values.put("Balance after", GlobalMe.getMe().getBalance());
                    values.put("End reason", "Error");
                    Tools.trackEvent(context, "Messaging - SMS sent", values);

                    // A failed reply is read as an error object with string message and code
                    // fields. The message becomes the dialog body.
                    JSONObject error = (JSONObject) jsonObject.get("error");
                    final String message;
                    message = error.getString("message");

                    final String code;
                    code = error.getString("code");

                    // This code gets a two-button dialog offering invite or top-up; any other code
                    // gets a single informational dialog.
                    if (code.equals("1001")) {

                        final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null,
                                context.getString(R.string.notice), message);
                        errorDialog.setButtonLeftText(context.getString(R.string.keyInvite));
                        errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                            @Override
                            public void onLeftBtnClick() {
                                // The left button closes this dialog before opening the invite
                                // dialog, so the two are not stacked.
                                errorDialog.dismiss();
                                InviteMoreDialog dialogMore = new InviteMoreDialog();
                                dialogMore.InviteMoreDialog(false, "", null);
                                dialogMore.show(((BaseActivity) context).getSupportFragmentManager(),
                                        context.getResources().getString(R.string.invite_more_dialog));
                            }
                        });

                        errorDialog.setButtonRightText(context.getString(R.string.keyTopup));
                        errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                            @Override
                            public void onRightBtnClick() {
                                errorDialog.dismiss();
                                // The right button closes the dialog and opens the top-up screen
                                // using the same context.
                                context.startActivity(new Intent(context, TopUpActivity.class));
                            }
                        });

                        errorDialog.show(((BaseActivity) context).getSupportFragmentManager(), errorDialog.getTag());
                    } else {
                        ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.INFO, null,
                                context.getString(R.string.notice), message);
                        errorDialog.show(((BaseActivity) context).getSupportFragmentManager(), errorDialog.getTag());
                    }
                }
            }
            // Returns the server's flag whether or not a dialog was shown, and false when the flag
            // was absent.
            return isSuccess;
        }
    }
}
