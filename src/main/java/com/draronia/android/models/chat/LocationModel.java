/*
 * Latitude and longitude of a shared place, bound from JSON and carried in a Parcel as two
 * doubles.
 */
package com.draronia.android.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Position of a location message in degrees.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationModel implements Parcelable {

    /**
     * JSON without lat or lng leaves the default 0.0 in place.
     */
    public double lat;
    public double lng;

    public LocationModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both sides use the order lat, lng. Since both values are doubles, swapping the order on
        // one side would flip the coordinates without any error.
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
    }

    protected LocationModel(Parcel in) {
        this.lat = in.readDouble();
        this.lng = in.readDouble();
    }

    public static final Parcelable.Creator<LocationModel> CREATOR = new Parcelable.Creator<LocationModel>() {
        @Override
        public LocationModel createFromParcel(Parcel source) {
            return new LocationModel(source);
        }

        @Override
        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };
}
