/*
 * Holds the table name and the column-name strings for Rate, matching the keys that Rate$Container
 * uses for container values, ContentValues and cursor lookups.
 */
package com.draronia.android.database.models;

public final class Rate$Table {
    public static final String TABLE_NAME = "Rate";

    /**
     * Primary key column, assigned by SQLite on insert.
     */
    public static final String _ID = "_id";

    public static final String ID = "id";

    public static final String CODE = "code";

    public static final String DESTINATION = "destination";

    public static final String NAME = "name";

    public static final String RPI = "rpi";

    public static final String ISCOUNTRYCODEANDITMATCHES = "isCountryCodeAndItMatches";

    public static final String TYPE = "type";

    public static final String COUNTRYCODE = "countryCode";

    public static final String CATEGORY = "category";

}
