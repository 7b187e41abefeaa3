/*
 * Adapts an AppLic licence object to the PaymentsStrategy interface. Ownership is read from AppLic
 * and verified through it, while the price lookup and in-app buying do nothing here. Both
 * callbacks are held so that verifyOwnership can pick one by its silent flag.
 */
package com.milarel.cardiotrainer.payments;

import android.app.Activity;
import android.content.Context;

import pl.milarel.applicsdk.AppLic;
import pl.milarel.applicsdk.AppLicCallback;
import pl.milarel.applicsdk.AppLicMissingParameterException;

public class AppLicPaymentsStrategy implements PaymentsStrategy {

	private AppLic applic;
	private AppLicCallback verificationCalback;
	private AppLicCallback silentVerificationCalback;

	public AppLicPaymentsStrategy(AppLic applic,
			AppLicCallback verificationCalback,
			AppLicCallback silentVerificationCalback) {
		this.applic = applic;
		this.verificationCalback = verificationCalback;
		this.silentVerificationCalback = silentVerificationCalback;
	}

	@Override
	public void initialize(Context context) {
		applic.initialize(context, false);
	}

	@Override
	public boolean isAppPurchased() {
		return applic.isOwned();
	}

	@Override
	public String getAppPrice() {
		// There is no price source here, so callers always get null.
		return null;
	}

	@Override
	public void buyTheApp(Activity fromWhere) {
	}

	@Override
	public void verifyOwnership(boolean silent) {
		try {
			// Uses the silent callback when silent is true and the regular one otherwise. A
			// missing-parameter failure is only printed, and the call returns normally.
			applic.verifyOwnershipOnline(silent ? silentVerificationCalback
					: verificationCalback, false);
		} catch (AppLicMissingParameterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exposes the wrapped AppLic object to callers that need more than this interface offers.
	 */
	public AppLic getAppLic() {
		return applic;
	}
}
