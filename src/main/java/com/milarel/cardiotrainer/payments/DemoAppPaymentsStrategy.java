/*
 * Never reports the app as purchased and has no price (null). Initialize, buy and verify do
 * nothing, so the app stays in its unpurchased state.
 */
package com.milarel.cardiotrainer.payments;

import android.app.Activity;
import android.content.Context;

public class DemoAppPaymentsStrategy implements PaymentsStrategy {

	@Override
	public void initialize(Context context) {

	}

	@Override
	public boolean isAppPurchased() {
		return false;
	}

	@Override
	public String getAppPrice() {
		return null;
	}

	@Override
	public void buyTheApp(Activity fromWhere) {
	}

	@Override
	public void verifyOwnership(boolean silent) {

	}
}
