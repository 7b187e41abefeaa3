/*
 * Combines a Play Store strategy with an AppLic strategy. Both are initialized together, and the
 * app counts as purchased if either one says so. The price and buying come only from the Play
 * Store side, and ownership verification comes only from AppLic.
 */
package com.milarel.cardiotrainer.payments;

import android.app.Activity;
import android.content.Context;

public class PlayStoreAndAppLicPaymentsStrategy implements PaymentsStrategy {

	private PlayStorePaymentsStrategy playStrategy;
	private AppLicPaymentsStrategy appLicStrategy;

	public PlayStoreAndAppLicPaymentsStrategy(
			PlayStorePaymentsStrategy playStrategy,
			AppLicPaymentsStrategy appLicStrategy) {
		this.playStrategy = playStrategy;
		this.appLicStrategy = appLicStrategy;
	}

	@Override
	public void initialize(Context context) {
		playStrategy.initialize(context);
		appLicStrategy.initialize(context);
	}

	@Override
	public boolean isAppPurchased() {
		// Asks the Play Store first and consults AppLic only when that returns false. For example,
		// Play Store false and AppLic true gives true.
		return playStrategy.isAppPurchased() ? true : appLicStrategy
				.isAppPurchased();
	}

	@Override
	public String getAppPrice() {
		return playStrategy.getAppPrice();
	}

	@Override
	public void buyTheApp(Activity fromWhere) {
		playStrategy.buyTheApp(fromWhere);
	}

	@Override
	public void verifyOwnership(boolean silent) {
		appLicStrategy.verifyOwnership(silent);
	}
}
