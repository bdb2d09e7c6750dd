/*
 * Parses one purchase JSON string into fixed fields at construction and keeps the string and its
 * signature as given. Only this package can build one, and it offers getters only.
 */
package com.draronia.android.utils.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase, read from the purchase JSON the store signs.
 */
public class Purchase {

    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString and optLong yield an empty string and 0 for a missing field, so only text that
        // is not a JSON object throws.
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // Takes "token" when present, else "purchaseToken", else an empty string.
        this.token = o.optString("token", o.optString("purchaseToken"));
        // Kept verbatim, since the store signs this exact text and not a re-serialized form.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
