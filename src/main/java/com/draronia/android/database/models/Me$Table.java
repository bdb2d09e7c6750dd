/*
 * Names the table and each column of Me as string constants. These are the same strings the
 * adapters use as SQL identifiers and ContentValues keys, so callers can name columns without
 * writing literals.
 */
package com.draronia.android.database.models;

public final class Me$Table {
  public static final String TABLE_NAME = "Me";

  public static final String ID = "id";

  public static final String NAME = "name";

  public static final String EMAIL = "email";

  public static final String USERPHOTOPATH = "userPhotoPath";

  public static final String WEBPHOTOURL = "webPhotoUrl";

  public static final String MYCOUNTRYPHONECODE = "myCountryPhoneCode";

  public static final String MYPHONENUMBER = "myPhoneNumber";

  public static final String ISTOPUPON = "isTopUpOn";

  public static final String TOPUPALERTAMOUNT = "topUpAlertAmount";

  /**
   * TIMESTAMP holds the camelCase column name "timeStamp".
   */
  public static final String TIMESTAMP = "timeStamp";

  public static final String DATEOFBIRTHTIMESTAMP = "dateOfBirthTimestamp";

  public static final String NATIONALITY = "nationality";

  public static final String PUSHTOKEN = "pushToken";

  public static final String CHATTOKEN = "chatToken";

  public static final String BALANCE = "balance";

  public static final String AMBASSADORS = "ambassadors";

}
