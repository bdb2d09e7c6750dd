/*
 * Holds string constants for the Chat table name and each of its fourteen column names. They are
 * the same literals the adapter and container pass to cursors, ContentValues and conditions, so
 * code elsewhere can build queries without retyping them.
 */
package com.draronia.android.database.models;

public final class Chat$Table {

  public static final String TABLE_NAME = "Chat";

  public static final String ID = "id";

  public static final String ROOMID = "roomId";

  public static final String OWNER = "owner";

  public static final String NAME = "name";

  public static final String IMAGE = "image";

  public static final String THUMB = "thumb";

  public static final String TYPE = "type";

  public static final String LASTMESSAGETEXT = "lastMessageText";

  public static final String LASTMESSAGETYPE = "lastMessageType";

  public static final String MODIFIED = "modified";

  public static final String UNREADCOUNT = "unreadCount";

  public static final String REMOVEDMEFROMCHAT = "removedMeFromChat";

  public static final String DELETEDAT = "deletedAt";

  public static final String ADDAT = "addAt";

}
