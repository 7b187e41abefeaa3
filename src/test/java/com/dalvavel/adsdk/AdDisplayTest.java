package com.dalvavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdView;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.cardiotrainer.Host;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayTest {
    private StubServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        main = Host.launch().get();
    }

    @Test
    public void theHomeScreenBannerIsShownAfterItsDelayReportedAndOpensItsLandingWhenClicked() throws Exception {
        int hits = server.hits("AD_PUBLISHER_ID");
        int clicks = server.clicks("AD_PUBLISHER_ID");
        ViewGroup adLayout = (ViewGroup) main.findViewById(R.id.adLayout);
        AdDisplay ad = (AdDisplay) adLayout.getChildAt(0);
        assertTrue(Host.waitFor(() -> ad.getChildCount() == 1, 10000));
        View banner = ad.getChildAt(0);
        assertTrue(banner instanceof DalvavelAdView);
        assertEquals(View.GONE, banner.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(Host.waitFor(() -> server.hits("AD_PUBLISHER_ID") == hits + 1, 10000));

        ad.performClick();
        Intent landing = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(server.url() + "/landing?hash=AD_PUBLISHER_ID", landing.getDataString());
        assertTrue(Host.waitFor(() -> server.clicks("AD_PUBLISHER_ID") == clicks + 1, 10000));

        ad.destroyAd();
        assertEquals(0, adLayout.getChildCount());
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void aSplashScreenAdOpensItsActivityWhichClosesOnTheBroadcastAndOnItsCloseButton() throws Exception {
        new AdDisplay(main, "SPLASH_SCREEN", new SetAdSize(320, 75));
        assertTrue(Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(main).peekNextStartedActivity() != null;
        }, 10000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DalvavelSplashScreenAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.url() + "/landing?hash=SPLASH_SCREEN", intent.getStringExtra(DalvavelSplashScreenAdHelper.EXTRA_URL));

        Activity splash = Robolectric.buildActivity(DalvavelSplashScreenAdActivity.class, intent).setup().get();
        main.sendBroadcast(new Intent(DalvavelSplashScreenAdActivity.ACTION_CLOSE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());

        intent.putExtra(DalvavelSplashScreenAdActivity.EXTRA_IS_NAVIGATION_BUTTON_VISIBLE, true);
        splash = Robolectric.buildActivity(DalvavelSplashScreenAdActivity.class, intent).setup().get();
        View content = splash.findViewById(android.R.id.content);
        assertTrue(Host.visibleTexts(content).contains("Gotowe"));
        closeButton(content).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void eachPlacementGetsTheViewOfItsAdTypeAndAnUnknownOneNone() throws Exception {
        AdDisplay admob = new AdDisplay(main, "ADMOB_PLACEMENT", new SetAdSize(320, 75));
        AdDisplay unknown = new AdDisplay(main, "UNKNOWN_PLACEMENT", new SetAdSize(320, 75));
        assertTrue(Host.waitFor(() -> admob.getChildCount() == 1, 10000));
        assertTrue(admob.getChildAt(0) instanceof AdView);
        Host.waitFor(() -> false, 1000);
        assertEquals(0, unknown.getChildCount());
    }

    private static ImageButton closeButton(View view) {
        if (view instanceof ImageButton && ((View) view.getParent()).getId() != 101010101) {
            return (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageButton found = closeButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
