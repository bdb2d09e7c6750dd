package com.draronia.android.utils.inappbilling;

import org.json.JSONException;

/** Test-only access to IabHelper's hook: the store's side of a paid purchase. */
public final class PlayStore {
    private PlayStore() {}

    /** The user pays for sku in the store (unsigned: no store key signs it); null orderId pays nothing. */
    public static void pay(String sku, String orderId) throws JSONException {
        IabHelper.testPurchase = orderId == null ? null : new Purchase("{\"orderId\":\"" + orderId
                + "\",\"packageName\":\"com.draronia.android\",\"productId\":\"" + sku + "\",\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + orderId + "\"}", "");
    }
}
