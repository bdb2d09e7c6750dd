/*
 * Holds the `Numbers` table name and its column names as constants, matching the names in the
 * adapter's creation query, so queries can refer to columns without repeating literals.
 */
package com.draronia.android.database.models;

public final class Numbers$Table {
	/**
	 * Matches getTableName in the adapter.
	 */
	public static final String TABLE_NAME = "Numbers";

	public static final String ID = "id";

	public static final String PHONECONTACTID = "phoneContactId";

	public static final String PHONENUMBERID = "phoneNumberId";

	public static final String NUMBERTYPE = "numberType";

	public static final String NUMBER = "number";

	public static final String ISZIPT = "isZipt";

	public static final String TIMESTAMP = "timeStamp";

	public static final String COUNTRYCODE = "countryCode";

	public static final String COUNTRYPHONECODE = "countryPhoneCode";

}
