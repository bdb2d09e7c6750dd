/*
 * Holds the database's name and schema version as shared constants.
 */
package com.draronia.android.database;

public class ZiptDatabase {
	public static final String NAME = "ZiptDatabase";
	public static final int VERSION = 3;
}
