/*
 * Payment screen that MainActivity opens in place of the direct purchase when the default locale
 * country is POL. Its PayPal button starts the purchase through the PaymentStatus singleton, and
 * the back menu item closes it.
 */
package com.milarel.cardiotrainer;

import com.actionbarsherlock.app.SherlockActivity;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.cardiotrainer.payments.PaymentStatus;

@EActivity(R.layout.activity_payments_pl)
@OptionsMenu(R.menu.activity_info)
public class PaymentsPLActivity extends SherlockActivity {	
	
	@OptionsItem(R.id.menu_back)
	protected void actionBack() {
		finish();
	}
	
	@Click(R.id.buy_paypal_button)
	protected void buyTheApp() {
		PaymentStatus.getInstance().buyTheApp(this);
	}

}
