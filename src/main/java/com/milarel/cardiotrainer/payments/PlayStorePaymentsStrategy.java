package com.milarel.cardiotrainer.payments;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.utils.PropertiesDB;

import java.util.Arrays;

public class PlayStorePaymentsStrategy implements PaymentsStrategy {

	protected static final String TAG = "PlayStorePaymentsStrategy";

	// SKU of the premium upgrade
	public static final String SKU_PREMIUM = "premium";

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Starts false. initialize sets it from the cached "premium" property, so ownership is known
	 * before the asynchronous inventory query returns.
	 */
	private boolean mIsPremium = false;

	private String base64EncodedPublicKey;

	private IabHelper mHelper;
	private Context context;

	private String premiumPrice = null;

	public void initialize(Context context) {

		this.context = context;

		// Any stored value other than "0" counts as premium.
		if (new PropertiesDB(context).getValue("premium", "0").equals("0")) {
			mIsPremium = false;
		} else {
			mIsPremium = true;
		}

		// The two parts are joined in this order to form the key that IabHelper checks signatures
		// with.
		base64EncodedPublicKey = getFirstPartOfKey();
		base64EncodedPublicKey += getSecondPartOfKey();

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(context, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				try {
					// Marks the helper's previous async operation as ended so the next one can
					// start. Any exception from this is ignored.
					mHelper.flagEndAsync();
				} catch (Exception e) {
				}

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
					// With a null helper, buyTheApp does nothing and the cached premium flag stays
					// in force.
					mHelper = null;
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(true,
						Arrays.asList(SKU_PREMIUM),
						mGotInventoryListener);
			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			try {
				mHelper.flagEndAsync();
			} catch (Exception e) {
			}

			// Is it a failure?
			if (result.isFailure()) {
				// On failure, the cached premium flag and the price keep their previous values.
				return;
			}

			// The result overwrites the cache either way, so an inventory without the purchase
			// resets "premium" to "0".
			mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
			if (mIsPremium) {
				new PropertiesDB(context).setValue("premium", "1");
			} else {
				new PropertiesDB(context).setValue("premium", "0");
			}

			try {
				// Any failure while reading the price leaves it null, and getAppPrice then returns
				// null.
				premiumPrice = inventory.getSkuDetails(SKU_PREMIUM).getPrice();
			} catch (Exception e) {
				premiumPrice = null;
			}
		}
	};

	@Override
	public boolean isAppPurchased() {
		return mIsPremium;
	}

	@Override
	public String getAppPrice() {
		return premiumPrice;
	}

	@Override
	public void buyTheApp(Activity fromWhere) {
		// Users who already own the app get no purchase flow, and neither does a helper whose
		// setup failed.
		if (!isAppPurchased()) {
			String payload = "";
			if (mHelper != null) {
				mHelper.launchPurchaseFlow(fromWhere, SKU_PREMIUM,
						RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			try {
				mHelper.flagEndAsync();
			} catch (Exception e) {
			}

			// Both failure paths show the same error toast and leave ownership unchanged.
			if (result.isFailure()) {
				Toast toast = Toast.makeText(context,
						R.string.purchase_error, Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				Toast toast = Toast.makeText(context,
						R.string.purchase_error, Toast.LENGTH_LONG);
				toast.show();
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Only the premium SKU grants ownership. It is stored at once, so it survives a
			// restart without waiting for the inventory query.
			if (purchase.getSku().equals(SKU_PREMIUM)) {
				// bought the premium upgrade!
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				mIsPremium = true;
				new PropertiesDB(context).setValue("premium", "1");

				Toast toast = Toast.makeText(context,
						R.string.purchase_completed, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};

	@Override
	public void verifyOwnership(boolean silent) {
	}

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		// The developer payload is not checked; every purchase is accepted.
		return true;
	}

	private String getSecondPartOfKey() {

		return "WLsge9EWObeTTMPMXPb25odw1WwDUUJktafQ3i2O94kyoHYKK0bPspZ/"
				+ "gQuZnUiHfcw1CIN/hcsKJ6MvLsEnp+eUdCG+gRF+0Uc8Z+Gjo1lR59r/7pX" + "JG5e5eIFt56rgtvkNp1dkHMi+1QIDAQAB";
	}

	private String getFirstPartOfKey() {
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyI7T2tfgy5MISbFzK"
				+ "/IgjSm5Lt0fJV57FOdcMk8kA2zjjRWGL6ZUEpwDkO2+GKTerpUB0Cxqmce"
				+ "GNOU8fJBDFcedgxtUrnoaZBMZ/k0ZaL+erNUgflyONSAaPQtM" + "g8ItV1/wMHOCSX0NiMTnlask0XIycQ1bALONFFYzGMONxihAtXMq6mjQH+tBvVCWrwCI649Q2Li1";
	}
}
