/*
 * Holds the column names under which a UserCall row is read from a query cursor. Each constant's
 * value equals the literal string that UserCall$QueryModelAdapter passes to getColumnIndex, so a
 * column rename has to change both places to keep them loading the same field.
 */
package com.draronia.android.models;

/**
 * This class provides the column names for the queryable objects.
 */
public final class UserCall$QueryModel {


    public static final String CALLID = "callId";

    public static final String CONTACTNAME = "contactName";

    public static final String CONTACTWEBIMAGE = "contactWebImage";

    public static final String CONTACTLOCALIMAGE = "contactLocalImage";

    public static final String CONTACTCOLORHEX = "contactColorHex";

    public static final String CONTACTPHONEID = "contactPhoneId";

    public static final String TIME = "time";

    public static final String TYPECALL = "typeCall";

    public static final String TYPEZIPT = "typeZipt";

    public static final String NUMBERID = "numberId";

}
