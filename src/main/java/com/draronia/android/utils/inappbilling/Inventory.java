package com.draronia.android.utils.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * Products the store lists and purchases the user owns, by SKU.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    /**
     * Null when the user owns no purchase of that SKU.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public Map<String, SkuDetails> getSkuMap() {
        return skuMap;
    }
}
