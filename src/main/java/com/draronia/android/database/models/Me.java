/*
 * Holds one user record stored in table Me: contact details, photo locations, phone numbers,
 * tokens, a balance kept as text and a top-up alert threshold. Some getters reshape stored values,
 * such as adding a file scheme, stripping characters from phone numbers or defaulting an empty
 * balance to "0". insert and update call checkBalanceAlert after persisting. It compares the
 * balance with the threshold and may send a local broadcast, using two shared-preference values to
 * limit repeats. Parcelable support writes and reads every field in one fixed order.
 */
package com.draronia.android.database.models;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.draronia.android.ZiptApp;
import com.draronia.android.extendables.BaseModelDatabase;

public class Me extends BaseModelDatabase implements Parcelable {


    /**
     * The fields are package-private so Me$Adapter and Me$Container, in the same package, read and
     * assign them directly.
     */
    long id;

    String name;

    String email;

    String userPhotoPath;

    String webPhotoUrl;

    String myCountryPhoneCode;

    String myPhoneNumber;

    /**
     * Kept as an int to match the INTEGER column. getIsTopUpOn treats only 1 as on.
     */
    int isTopUpOn;


    int topUpAlertAmount;

    long timeStamp;

    long dateOfBirthTimestamp;

    String nationality;

    String pushToken;

    String chatToken;

    /**
     * Kept as text. checkBalanceAlert parses it with Double.parseDouble, through getBalance.
     */
    String balance;

    String ambassadors;


    public Me() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserPhotoFilePath() {
        return (!TextUtils.isEmpty(userPhotoPath)) ? "file://" + userPhotoPath : null;
    }

    public void setUserPhotoRawPath(String userPhotoUri) {
        this.userPhotoPath = userPhotoUri;
    }

    public String getUserPhotoRawPath() {
        return userPhotoPath;
    }

    public String getWebPhotoUrl() {
        return webPhotoUrl;
    }

    public void setWebPhotoUrl(String webPhotoUrl) {
        this.webPhotoUrl = webPhotoUrl;
    }

    public String getMyCountryPhoneCode() {
        return myCountryPhoneCode;
    }

    public String getMyCountryPhoneCodeDigitsOnly() {
        // myCountryPhoneCode must not be null here. Every non-digit run is removed, so "+44"
        // becomes "44".
        return myCountryPhoneCode.replaceAll("\\D+", "");
    }


    public void setMyCountryPhoneCode(String myCountryPhoneCode) {
        this.myCountryPhoneCode = myCountryPhoneCode;
    }

    public String getMyPhoneNumberWebSocket() {
        // Removes every non-digit, for example "+1 555-0100" becomes "15550100". myPhoneNumber
        // must not be null.
        return myPhoneNumber.replaceAll("\\D+", "");
    }

    public String getMyPhoneNumber() {
        return myPhoneNumber;
    }

    public String getMyPhoneNumberDigitsOnly() {
        // Removes only '+' signs, so "+1 555-0100" becomes "1 555-0100" with its space and dash
        // kept. A null or empty number is returned as it is.
        return (!TextUtils.isEmpty(myPhoneNumber)) ? myPhoneNumber.replace("+", "") : myPhoneNumber;
    }

    public void setMyPhoneNumber(String myPhoneNumber) {
        this.myPhoneNumber = myPhoneNumber;
    }

    public boolean getIsTopUpOn() {
        // Only the value 1 counts as on; 0, 2 or any other value gives false.
        return (isTopUpOn == 1);
    }

    public void setIsTopUpOn(int isTopUpOn) {
        this.isTopUpOn = isTopUpOn;
    }

    public int getTopUpAlertAmount() {
        return topUpAlertAmount;
    }

    public void setTopUpAlertAmount(int topUpAlertAmount) {
        this.topUpAlertAmount = topUpAlertAmount;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public long getDateOfBirthTimestamp() {
        return dateOfBirthTimestamp;
    }

    public void setDateOfBirthTimestamp(long dateOfBirthTimestamp) {
        this.dateOfBirthTimestamp = dateOfBirthTimestamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getBalance() {
        // A null or empty balance reads as "0", so checkBalanceAlert always has text to parse.
        return TextUtils.isEmpty(balance) ? "0" : balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getChatToken() {
        return chatToken;
    }

    public void setChatToken(String chatToken) {
        this.chatToken = chatToken;
    }

    public String getAmbassadors() { return ambassadors; }

    public void setAmbassadors(String ambassadors) { this.ambassadors = ambassadors; }

    @Override
    public void save() {

        super.save();

    }

    @Override
    public void update() {

        super.update();

        // Runs after the row is written, so the check sees the balance just stored.
        checkBalanceAlert();
    }

    @Override
    public void insert() {

        super.insert();

        checkBalanceAlert();
    }

    /**
     * Sends "AlertForMinBalanceOnAccount" when the balance is below the threshold and the
     * "AlertBalanceSeen" flag is false, or when the flag is true and more than a week has passed
     * since the stored timestamp. A balance at or above the threshold resets the flag to false.
     * This method never sets the flag to true and never writes the timestamp.
     */
    public void checkBalanceAlert() {
        double alertAmount = this.getTopUpAlertAmount();
        // Throws NumberFormatException if the stored balance text is not a number.
        double userBalance = Double.parseDouble(this.getBalance());
        Long lastDisplayBalanceTimestamp = 0l;
        // -1 means no timestamp is stored; the time then counts as 0, so the difference is larger
        // than a week.
        if (ZiptApp.getSharedPreferences().getCustomLong("Alert balance last timestamp") != -1) {
            lastDisplayBalanceTimestamp = ZiptApp.getSharedPreferences().getCustomLong("Alert balance last timestamp");
        }
        Long currentTimeStamp = System.currentTimeMillis();
        Long difference = currentTimeStamp - lastDisplayBalanceTimestamp;
        // 7 × 24 × 60 × 60 × 1000 = 604800000 ms.
        Long weekInMillis = 604800000l;
        // Example: balance "3.50" and threshold 5 give 3.5 < 5, so an alert is sent when the flag
        // is false. When the flag is true and the last timestamp is under a week old, none of the
        // branches runs and nothing happens.
        if (userBalance < alertAmount && ZiptApp.getSharedPreferences().getCustomBoolean("AlertBalanceSeen") == false) {
            LocalBroadcastManager.getInstance(ZiptApp.getAppContext()).sendBroadcast(new Intent("AlertForMinBalanceOnAccount"));
        } else if (userBalance < alertAmount && ZiptApp.getSharedPreferences().getCustomBoolean("AlertBalanceSeen") == true && difference > weekInMillis) {
            LocalBroadcastManager.getInstance(ZiptApp.getAppContext()).sendBroadcast(new Intent("AlertForMinBalanceOnAccount"));
        } else if (userBalance >= alertAmount) {
            ZiptApp.getSharedPreferences().setCustomBoolean("AlertBalanceSeen", false);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Me(Parcel); swapping two writes would give
        // fields the wrong values when the object is recreated.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.userPhotoPath);
        dest.writeString(this.webPhotoUrl);
        dest.writeString(this.myCountryPhoneCode);
        dest.writeString(this.myPhoneNumber);
        dest.writeInt(this.isTopUpOn);
        dest.writeInt(this.topUpAlertAmount);
        dest.writeLong(this.timeStamp);
        dest.writeLong(this.dateOfBirthTimestamp);
        dest.writeString(this.nationality);
        dest.writeString(this.pushToken);
        dest.writeString(this.chatToken);
        dest.writeString(this.balance);
        dest.writeString(this.ambassadors);
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them.
     */
    protected Me(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.email = in.readString();
        this.userPhotoPath = in.readString();
        this.webPhotoUrl = in.readString();
        this.myCountryPhoneCode = in.readString();
        this.myPhoneNumber = in.readString();
        this.isTopUpOn = in.readInt();
        this.topUpAlertAmount = in.readInt();
        this.timeStamp = in.readLong();
        this.dateOfBirthTimestamp = in.readLong();
        this.nationality = in.readString();
        this.pushToken = in.readString();
        this.chatToken = in.readString();
        this.balance = in.readString();
        this.ambassadors = in.readString();
    }

    public static final Parcelable.Creator<Me> CREATOR = new Parcelable.Creator<Me>() {
        @Override
        public Me createFromParcel(Parcel source) {
            return new Me(source);
        }

        @Override
        public Me[] newArray(int size) {
            return new Me[size];
        }
    };
}
