/* Stand-in for Google Play billing's Inventory (a billing service that can't be had here). */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** The stand-in's store lists no prices, so this answers null. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
