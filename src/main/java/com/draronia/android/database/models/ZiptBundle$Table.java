/*
 * Holds the table name and the fourteen column names of the ZiptBundle table as constants, which
 * ZiptBundle$Container uses both as keys into its ModelContainer and as SQL column names, so each
 * value must match its database column exactly.
 */
package com.draronia.android.database.models;

/**
 * Description: A list of field names for a ZiptBundle. Just easier than
 * passing around strings.
 */
public final class ZiptBundle$Table {
    final public static String TABLE_NAME = "ZiptBundle";

    /**
     * _id and id are separate columns; only _id is the key the container uses.
     */
    final public static String _ID = "_id";

    final public static String ID = "id";

    final public static String ACTIVATIONDATE = "activationDate";

    final public static String DEACTIVATIONDATE = "deactivationDate";

    final public static String EXPIRATIONDATE = "expirationDate";

    final public static String CREATEDON = "createdOn";

    final public static String ACTIVE = "active";

    final public static String MINUTES = "minutes";

    final public static String DESCRIPTION = "description";

    final public static String NAME = "name";

    final public static String PERIOD = "period";

    final public static String PRICE = "price";

    final public static String BALANCE = "balance";

    final public static String COUNTRYCOUNT = "countryCount";

}
