/*
 * The contract for initializing, checking, pricing, buying and verifying the app's paid upgrade.
 * Implementations range from fixed answers to store-backed checks.
 */
package com.milarel.cardiotrainer.payments;

import android.app.Activity;
import android.content.Context;

public interface PaymentsStrategy {

	void initialize(Context context);
	boolean isAppPurchased();
	String getAppPrice();
	void buyTheApp(Activity fromWhere);
	void verifyOwnership(boolean silent);
}
