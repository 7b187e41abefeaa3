/*
 * Stand-in for Google Play's in-app billing helper (a billing service that can't be had here).
 * It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow fails.
 * Only a test's own call to holdPurchase makes it hold a purchase; then the flow for that sku
 * succeeds and the inventory holds it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Set<String> heldPurchases = new HashSet<String>();

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store holds a paid purchase of sku from now on. */
    public static synchronized void holdPurchase(String sku) {
        heldPurchases.add(sku);
    }

    /** For tests only: the store forgets every purchase. */
    public static synchronized void clearPurchases() {
        heldPurchases.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void flagEndAsync() {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : heldPurchases) {
                inventory.addPurchase(new Purchase(sku, ""));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        boolean held;
        synchronized (IabHelper.class) {
            held = heldPurchases.contains(sku);
        }
        if (held) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, extraData));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid"), null);
        }
    }
}
