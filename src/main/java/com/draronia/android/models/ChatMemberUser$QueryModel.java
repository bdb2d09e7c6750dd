/*
 * Column names that ChatMemberUser$QueryModelAdapter looks up in a query cursor. Each value
 * matches a ChatMemberUser field name, so a query's result columns must carry these exact names to
 * be read into the model.
 */
package com.draronia.android.models;

//Column Constants for the ChatMemberUser.
public final class ChatMemberUser$QueryModel {

    public static final String PHONENUMBERID = "phoneNumberId";

    /**
     * Local
     */
    public static final String LOCALNAME = "localName";
    public static final String LOCALWEBIMAGE = "localWebImage";
    public static final String LOCALIMAGE = "localImage";
    public static final String LOCALHEXCOLOR = "localHexColor";

    /**
     * Server
     */
    public static final String CHATSERVERNAME = "chatServerName";
    public static final String CHATSERVERIMAGE = "chatServerImage";
    public static final String CHATSERVERUSERID = "chatServerUserId";

}
