// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib (attribution SDK): keeps and sends nothing.
package com.appsflyer;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCustomerUserId(String id) {
    }
}
