package com.draronia.android.database.models;

/**
 * This is generated code. Please do not modify
 */
public final class Call$Table {

	/**
	 * Column name constants. They must match the names in Call$Adapter's creation query.
	 */
	public static final String TABLE_NAME = "Call";

	public static final String ID = "id";

	public static final String NUMBERID = "numberId";

	public static final String TIME = "time";

	public static final String TYPECALL = "typeCall";

	public static final String TYPEZIPT = "typeZipt";
}
