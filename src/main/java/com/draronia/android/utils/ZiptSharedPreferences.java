package com.draronia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Typed access to the app's preferences by key. A missing key reads as "" for strings, false for
 * booleans (true for the internet status), 0 for floats and -1 for ints and longs ("never set").
 * Numbers are read whatever numeric type they were stored with.
 */
public class ZiptSharedPreferences {

    static final String PREFERENCES_NAME = "ZiptPreferences";
    static final String GLOBAL_SYNC_DONE = "GlobalSyncDoneTimestamp";
    static final String PUSH_REGISTRATION_DONE = "PushRegistrationDoneTimestamp";
    /** A full phone-book sync with the server is repeated once a day. */
    static final long GLOBAL_SYNC_INTERVAL = TimeUnit.DAYS.toMillis(1);
    /** The push token is registered again once a week, or at once until an upload succeeded. */
    static final long PUSH_REGISTRATION_INTERVAL = TimeUnit.DAYS.toMillis(7);

    private final SharedPreferences preferences;

    public ZiptSharedPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isExist(String key) {
        return preferences.contains(key);
    }

    public String getCustomString(String key) {
        return preferences.getString(key, "");
    }

    public void setCustomString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getCustomBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /** The connection is taken as up until the connectivity watch has stored otherwise. */
    public boolean getCustomBooleanForInternet(String key) {
        return preferences.getBoolean(key, true);
    }

    public void setCustomBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getCustomInt(String key) {
        Number value = getNumber(key);
        return value == null ? -1 : value.intValue();
    }

    public void setCustomInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public float getCustomFloat(String key) {
        Number value = getNumber(key);
        return value == null ? 0f : value.floatValue();
    }

    public void setCustomFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public long getCustomLong(String key) {
        Number value = getNumber(key);
        return value == null ? -1L : value.longValue();
    }

    public void setCustomLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void setGlobalSyncDoneTimestamp() {
        setCustomLong(GLOBAL_SYNC_DONE, System.currentTimeMillis());
    }

    public boolean isTimeForGlobalSync() {
        return isDue(GLOBAL_SYNC_DONE, GLOBAL_SYNC_INTERVAL);
    }

    public void setPushRegistrationDone() {
        setCustomLong(PUSH_REGISTRATION_DONE, System.currentTimeMillis());
    }

    public boolean isTimeForNewPushRegistration() {
        return isDue(PUSH_REGISTRATION_DONE, PUSH_REGISTRATION_INTERVAL);
    }

    /**
     * Due when never done, when the interval has passed, or when the stored time lies in the
     * future (the clock was set back).
     */
    private boolean isDue(String key, long interval) {
        long done = getCustomLong(key);
        long now = System.currentTimeMillis();
        return done < 0 || now - done >= interval || done > now;
    }

    private Number getNumber(String key) {
        Object value = preferences.getAll().get(key);
        return value instanceof Number ? (Number) value : null;
    }
}
