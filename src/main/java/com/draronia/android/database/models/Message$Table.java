/*
 * Holds the table name and one column-name constant per stored field, each equal to its field
 * name, which Message$Container imports statically for its table name and ContentValues keys.
 */
package com.draronia.android.database.models;

/**
 * For quick reference to the fields in this table. You can use this instead of String literals.
 */
public final class Message$Table {
  public static final String TABLE_NAME = "Message";

  /**
   * Auto-increment key column, left out of the statement and insert bindings in Message$Container.
   */
  public static final String ID = "id";

  public static final String MESSAGEID = "messageId";

  public static final String USERID = "userId";

  public static final String ROOMID = "roomId";

  public static final String TYPE = "type";

  public static final String STATUS = "status";

  public static final String MESSAGE = "message";

  public static final String CREATED = "created";

  public static final String LOCALID = "localId";

  public static final String LAT = "lat";

  public static final String LON = "lon";

  public static final String FILEID = "fileId";

  public static final String FILENAME = "fileName";

  public static final String LOCALFILEPATH = "localFilePath";

  public static final String THUMBID = "thumbId";

  public static final String DATA = "data";
}
