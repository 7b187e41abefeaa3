/*
 * A process-wide singleton that implements PaymentsStrategy by forwarding each call to the
 * strategy given to setPaymentsStrategy. That setter must run first, because initialize,
 * getAppPrice, buyTheApp and verifyOwnership throw NullPointerException when no strategy is set.
 * Only isAppPurchased handles that case, and it returns false.
 */
package com.milarel.cardiotrainer.payments;

import android.app.Activity;
import android.content.Context;

public class PaymentStatus implements PaymentsStrategy {

	private static PaymentStatus instance = null;
	private PaymentsStrategy paymentsStrategy;

	private PaymentStatus() {
	}

	/**
	 * The method is synchronized so that concurrent first calls still create a single instance.
	 */
	public synchronized static PaymentStatus getInstance() {
		if (instance == null) {
			instance = new PaymentStatus();
		}
		return instance;
	}

	/**
	 * Replaces the delegate, and every later call goes to the new strategy.
	 */
	public void setPaymentsStrategy(PaymentsStrategy paymentsStrategy) {
		this.paymentsStrategy = paymentsStrategy;
	}

	@Override
	public void initialize(Context context) {
		paymentsStrategy.initialize(context);
	}

	@Override
	public boolean isAppPurchased() {
		return paymentsStrategy == null ? false : paymentsStrategy
				.isAppPurchased();
	}

	@Override
	public String getAppPrice() {
		return paymentsStrategy.getAppPrice();
	}

	@Override
	public void buyTheApp(Activity fromWhere) {
		paymentsStrategy.buyTheApp(fromWhere);
	}

	@Override
	public void verifyOwnership(boolean silent) {
		paymentsStrategy.verifyOwnership(silent);
	}
}
