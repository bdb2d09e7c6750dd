/*
 * Holds one contact row of the Users table, plus a lazily loaded list of Numbers rows and a
 * selected flag that no table column stores. Its fields are package-private, so the adapters in
 * the same package read and write them directly. The accessors add conversions, such as the
 * favourite int to a boolean and the photo path to a file URI. As a Parcelable, it writes its
 * fields in a fixed order that the Parcel constructor reads back in the same order.
 */
package com.draronia.android.database.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.extendables.BaseModelDatabase;

import java.util.List;

public class Users extends BaseModelDatabase implements Parcelable {

    long id;

    long phoneContactId;

    long userWebId;

    String name;

    String userPhotoPath;

    int ziptType;

    /**
     * Stored as an int: setFavored writes 1 or 0, and isFavored treats any nonzero value as true.
     */
    int isFavorite;

    String webPhotoUrl;

    String colorHex;

    long timeStamp;

    long chatId;

    List<Numbers> numbers;

    boolean selected;


    public void setNumbers(List<Numbers> numbers) {
        this.numbers = numbers;
    }

    public List<Numbers> getNumbers() {
        if (numbers == null) {
            // On the first call, queries Numbers rows whose phoneContactId equals this user's and
            // caches the result. setNumbers replaces the cache. A cached list is returned without
            // a new query, even after phoneContactId changes.
            numbers = new Select().from(Numbers.class).where(Condition.column("phoneContactId").is(Long.valueOf(phoneContactId))).queryList();
        }

        return numbers;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPhoneContactId() {
        return phoneContactId;
    }

    public void setPhoneContactId(long phoneContactId) {
        this.phoneContactId = phoneContactId;
    }


    public long getUserWebId() {
        return userWebId;
    }

    public void setUserWebId(long userWebId) {
        this.userWebId = userWebId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserPhotoFilePath() {
        return !TextUtils.isEmpty(userPhotoPath) ? "file://" + userPhotoPath : null;
    }

    public void setUserPhotoRawPath(String userPhotoUri) {
        this.userPhotoPath = userPhotoUri;
    }

    public String getUserPhotoRawPath() {
        return userPhotoPath;
    }

    public int getZiptType() {
        return ziptType;
    }

    public void setZiptType(int ziptType) {
        this.ziptType = ziptType;
    }

    public boolean isZipt() {
        // Only the value 1 counts as true; 0 or any other value gives false.
        return ziptType == 1;
    }

    public boolean isFavored() {
        return isFavorite != 0;
    }

    public void setFavored(boolean isFavorite) {
        this.isFavorite = isFavorite ? 1 : 0;
    }

    public String getWebPhotoUrl() {
        return webPhotoUrl;
    }

    public void setWebPhotoUrl(String webPhotoUrl) {
        this.webPhotoUrl = webPhotoUrl;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getFirstName() {
        // Returns the text before the first space: "Ana Maria" gives "Ana", a name without spaces
        // is returned whole, and a name starting with a space gives an empty string. A null name
        // also gives an empty string.
        return getName() != null ? getName().split(" ", -1)[0] : "";
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public Users() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in Users(Parcel); reordering either side
        // shifts every value that follows.
        dest.writeLong(this.id);
        dest.writeLong(this.phoneContactId);
        dest.writeLong(this.userWebId);
        dest.writeString(this.name);
        dest.writeString(this.userPhotoPath);
        dest.writeInt(this.ziptType);
        dest.writeInt(this.isFavorite);
        dest.writeString(this.webPhotoUrl);
        dest.writeString(this.colorHex);
        dest.writeLong(this.timeStamp);
        dest.writeLong(this.chatId);
        // numbers is written as it currently stands; a list never loaded through getNumbers is not
        // queried here.
        dest.writeTypedList(numbers);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected Users(Parcel in) {
        this.id = in.readLong();
        this.phoneContactId = in.readLong();
        this.userWebId = in.readLong();
        this.name = in.readString();
        this.userPhotoPath = in.readString();
        this.ziptType = in.readInt();
        this.isFavorite = in.readInt();
        this.webPhotoUrl = in.readString();
        this.colorHex = in.readString();
        this.timeStamp = in.readLong();
        this.chatId = in.readLong();
        this.numbers = in.createTypedArrayList(Numbers.CREATOR);
        this.selected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Users> CREATOR = new Parcelable.Creator<Users>() {
        @Override
        public Users createFromParcel(Parcel source) {
            return new Users(source);
        }

        @Override
        public Users[] newArray(int size) {
            return new Users[size];
        }
    };

    @Override
    public String toString() {
        return "Users{" +
                "id=" + id +
                ", phoneContactId=" + phoneContactId +
                ", userWebId=" + userWebId +
                ", name='" + name + '\'' +
                ", userPhotoPath='" + userPhotoPath + '\'' +
                ", ziptType=" + ziptType +
                ", isFavorite=" + isFavorite +
                ", webPhotoUrl='" + webPhotoUrl + '\'' +
                ", colorHex='" + colorHex + '\'' +
                ", timeStamp=" + timeStamp +
                ", chatId=" + chatId +
                ", numbers=" + numbers +
                ", selected=" + selected +
                '}';
    }
}
