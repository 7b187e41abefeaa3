package com.milarel.cardiotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.dalvavel.adsdk.AdDisplay;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void aNonBuyerSeesTheWorkoutsTheGuideSharingTheBuyButtonAndAnAd() throws Exception {
        Activity main = Host.launch().get();
        assertTrue(Host.visibleTexts(main.getWindow().getDecorView()).containsAll(Arrays.asList("30 minute workout",
                "45 minute workout", "Exercise guide", "Share on Facebook", "Buy the full version")));
        ViewGroup adLayout = (ViewGroup) main.findViewById(com.milarel.cardiotrainer.CardioTrainer.R.id.adLayout);
        assertTrue(adLayout.getChildAt(0) instanceof AdDisplay);
    }

    @Test
    public void theRatePromptComesOnceTheLaunchesAndDaysAreEnough() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 5)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        Host.launch();
        assertNull(ratePrompt());

        Activity main = Host.launch().get();
        AlertDialog prompt = ratePrompt();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.milarel.cardiotrainer.CardioTrainer", store.getDataString());

        ShadowDialog.reset();
        Host.launch();
        assertNull(ratePrompt());
    }

    private static AlertDialog ratePrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (Host.visibleTexts(dialog.getWindow().getDecorView()).contains("Rate Cardio Trainer")) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
