package com.milarel.cardiotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IabHelper;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.utils.PropertiesDB;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyingTest {
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        IabHelper.clearPurchases();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        IabHelper.clearPurchases();
    }

    @Test
    public void anUnpaidBuyOutsidePolandFails() throws Exception {
        Locale.setDefault(Locale.UK);
        Activity main = Host.launch().get();
        main.findViewById(R.id.main_buyLB).performClick();
        assertEquals(main.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast());
        assertEquals("0", new PropertiesDB(main).getValue("premium", "0"));
    }

    @Test
    public void inPolandTheBuyButtonOpensThePaymentsScreenWhoseButtonRunsTheSameFlow() throws Exception {
        Locale.setDefault(new Locale("pl", "PL"));
        Activity main = Host.launch().get();
        main.findViewById(R.id.main_buyLB).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentsPLActivity_.class.getName(), intent.getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());

        Activity payments = Robolectric.buildActivity(PaymentsPLActivity_.class, intent).setup().get();
        payments.findViewById(R.id.buy_paypal_button).performClick();
        assertEquals(main.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast());
        shadowOf(payments).clickMenuItem(R.id.menu_back);
        assertTrue(payments.isFinishing());
    }

    @Test
    public void aCompletedPurchaseIsStoredAndTheNextStartTreatsTheUserAsABuyer() throws Exception {
        Locale.setDefault(Locale.UK);
        Activity main = Host.launch().get();
        IabHelper.holdPurchase("premium");
        main.findViewById(R.id.main_buyLB).performClick();
        assertEquals(main.getString(R.string.purchase_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("1", new PropertiesDB(RuntimeEnvironment.getApplication()).getValue("premium", "0"));

        Activity next = Host.launch().get();
        assertEquals(View.GONE, next.findViewById(R.id.main_buyLB).getVisibility());
        assertEquals(0, ((ViewGroup) next.findViewById(R.id.adLayout)).getChildCount());
    }
}
