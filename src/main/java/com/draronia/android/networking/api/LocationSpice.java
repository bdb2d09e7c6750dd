package com.draronia.android.networking.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.draronia.android.networking.spice.CustomSpiceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding through the platform's Geocoder.
 */
public class LocationSpice {

    /**
     * The address lines of the nearest address joined by ", ", or null when the Geocoder knows
     * none. Throws when no geocoding service is reachable.
     */
    public static class GetAddress extends CustomSpiceRequest<String> {

        private double lat;
        private double lon;
        private Context context;

        public GetAddress(double lat, double lon, Context context) {
            super(String.class);
            this.lat = lat;
            this.lon = lon;
            this.context = context;
        }

        @Override
        public String loadDataFromNetwork() throws Exception {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            List<String> lines = new ArrayList<>();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            return TextUtils.join(", ", lines);
        }
    }
}
