/*
 * Holds custom permission name strings as constants under a nested permission class.
 */
package com.draronia.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.draronia.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.draronia.android.permission.MAPS_RECEIVE";
    }
}
