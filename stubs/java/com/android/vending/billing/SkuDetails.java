/* Stand-in for Google Play billing's SkuDetails (a billing service that can't be had here). */
package com.android.vending.billing;

public class SkuDetails {
    private String price;

    public String getPrice() {
        return price;
    }
}
