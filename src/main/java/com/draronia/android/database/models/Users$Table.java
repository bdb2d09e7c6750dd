/*
 * Holds the Users table name and its column names as constants, so queries and conditions, such as
 * the adapters' id lookups, refer to each column by one shared spelling.
 */
package com.draronia.android.database.models;

public final class Users$Table {

    public static final String TABLE_NAME = "Users";

    public static final String ID = "id";

    public static final String PHONECONTACTID = "phoneContactId";

    public static final String USERWEBID = "userWebId";

    public static final String NAME = "name";

    public static final String USERPHOTOPATH = "userPhotoPath";

    public static final String ZIPTTYPE = "ziptType";

    public static final String ISFAVORITE = "isFavorite";

    public static final String WEBPHOTOURL = "webPhotoUrl";

    public static final String COLORHEX = "colorHex";

    public static final String TIMESTAMP = "timeStamp";

    public static final String CHATID = "chatId";

}
