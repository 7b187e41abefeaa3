/*
 * Robolectric tests that drive AdDisplay against the stub ad server from Host.setUp, where each
 * placement hash selects a kind of ad. They check which view appears, when it shows and hides,
 * what hits and clicks reach the server, and what a click opens. Timed steps advance the main
 * looper's clock instead of sleeping, and Host.waitFor is given a condition and a limit in
 * milliseconds.
 */
package com.dalvavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dalvavel.adsdk.runnables.CreateDalvavelAdAndAdViewRunnable;
import com.google.android.gms.ads.AdView;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.cardiotrainer.Host;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        // Counts are read first, so the checks below expect exactly one more hit and one more
        // click, whatever earlier activity reported.
        int hits = server.hits("AD_PUBLISHER_ID");
        int clicks = server.clicks("AD_PUBLISHER_ID");
        ViewGroup adLayout = (ViewGroup) main.findViewById(R.id.adLayout);
        AdDisplay ad = (AdDisplay) adLayout.getChildAt(0);
        assertTrue(Host.waitFor(() -> ad.getChildCount() == 1, 10000));
        View banner = ad.getChildAt(0);
        assertTrue(banner instanceof DalvavelAdView);
        // The banner is added hidden; two seconds of main-looper time must be enough for it to
        // become visible, and showing it reports one hit.
        assertEquals(View.GONE, banner.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(Host.waitFor(() -> server.hits("AD_PUBLISHER_ID") == hits + 1, 10000));

        ad.performClick();
        Intent landing = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        // The click opens a VIEW intent on the stub server's landing URL for this hash.
        assertEquals(server.url() + "/landing?hash=AD_PUBLISHER_ID", landing.getDataString());
        assertTrue(Host.waitFor(() -> server.clicks("AD_PUBLISHER_ID") == clicks + 1, 10000));

        // destroyAd must take the display out of adLayout and drop its own banner.
        ad.destroyAd();
        assertEquals(0, adLayout.getChildCount());
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void aSplashScreenAdOpensItsActivityWhichClosesOnTheBroadcastAndOnItsCloseButton() throws Exception {
        // The display is not attached to any layout; constructing it is enough for the splash
        // activity to start.
        new AdDisplay(main, "SPLASH_SCREEN", new SetAdSize(320, 75));
        assertTrue(Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(main).peekNextStartedActivity() != null;
        }, 10000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DalvavelSplashScreenAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.url() + "/landing?hash=SPLASH_SCREEN", intent.getStringExtra(DalvavelSplashScreenAdHelper.EXTRA_URL));

        // Three fresh splash activities are built from the same intent, and the first must finish
        // on the ACTION_CLOSE broadcast.
        Activity splash = Robolectric.buildActivity(DalvavelSplashScreenAdActivity.class, intent).setup().get();
        main.sendBroadcast(new Intent(DalvavelSplashScreenAdActivity.ACTION_CLOSE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());

        splash = Robolectric.buildActivity(DalvavelSplashScreenAdActivity.class, intent).setup().get();
        WebView page = (WebView) find(splash.findViewById(android.R.id.content), view -> view instanceof WebView);
        // The page asking for a new window must neither start an activity nor finish the splash.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, false, null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // With navigation buttons on, the text Gotowe is shown, and clicking the first ImageButton
        // whose parent does not have id 101010101 must finish the splash.
        intent.putExtra(DalvavelSplashScreenAdActivity.EXTRA_IS_NAVIGATION_BUTTON_VISIBLE, true);
        splash = Robolectric.buildActivity(DalvavelSplashScreenAdActivity.class, intent).setup().get();
        View content = splash.findViewById(android.R.id.content);
        assertTrue(Host.visibleTexts(content).contains("Gotowe"));
        find(content, view -> view instanceof ImageButton && ((View) view.getParent()).getId() != 101010101).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void eachPlacementGetsTheViewOfItsAdTypeAndAnUnknownOneNone() throws Exception {
        AdDisplay admob = new AdDisplay(main, "ADMOB_PLACEMENT", new SetAdSize(320, 75));
        AdDisplay unknown = new AdDisplay(main, "UNKNOWN_PLACEMENT", new SetAdSize(320, 75));
        assertTrue(Host.waitFor(() -> admob.getChildCount() == 1, 10000));
        assertTrue(admob.getChildAt(0) instanceof AdView);
        // The condition never holds, so this is a fixed one-second wait; the unknown placement has
        // nothing to wait for and must still have no child.
        Host.waitFor(() -> false, 1000);
        assertEquals(0, unknown.getChildCount());
    }

    @Test
    public void aLandingDialogKeepsItsPageWhenTheUserFollowsALink() throws Exception {
        AdDisplay ad = new AdDisplay(main, "LANDING_DIALOG", new SetAdSize(320, 75));
        assertTrue(Host.waitFor(() -> ad.getChildCount() == 1, 10000));
        ad.performClick();
        // The dialog's page is found by view id 101, and its parent starts with three children.
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(101);
        ViewGroup dialogLayout = (ViewGroup) page.getParent();
        assertEquals(3, dialogLayout.getChildCount());
        WebViewClient client = shadowOf(page).getWebViewClient();
        String landing = server.url() + "/landing?hash=LANDING_DIALOG";
        // This simulates the landing loading, a link to a second page being followed and that page
        // loading; the page must stay in the same layout, which drops to two children.
        client.onPageStarted(page, landing, null);
        client.onPageFinished(page, landing);
        client.shouldOverrideUrlLoading(page, landing + "&page=2");
        client.onPageStarted(page, landing + "&page=2", null);
        client.onPageFinished(page, landing + "&page=2");
        assertEquals(dialogLayout, page.getParent());
        assertEquals(2, dialogLayout.getChildCount());
    }

    @Test
    public void aBannerReachesItsListenerOnTheMainThread() throws Exception {
        Thread[] delivered = new Thread[1];
        // The runnable runs on a plain thread that is joined; idling the main looper then delivers
        // onAdViewCreated, which must run on the main thread.
        Thread worker = new Thread(new CreateDalvavelAdAndAdViewRunnable(main,
                new DalvavelAdRequest("AD_PUBLISHER_ID", new SetAdSize(320, 75), false, false, false, false)) {
            @Override
            public void onAdViewCreated(View adView) {
                delivered[0] = Thread.currentThread();
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), delivered[0]);
    }

    @Test
    public void aBannerWithRepeatsLeftIsShownAgainAfterItsInterval() throws Exception {
        AdDisplay ad = new AdDisplay(main, "REPLAYED", new SetAdSize(320, 75));
        ((ViewGroup) main.findViewById(R.id.adLayout)).addView(ad);
        assertTrue(Host.waitFor(() -> ad.getChildCount() == 1, 10000));
        View banner = ad.getChildAt(0);
        // Visible, then hidden, then visible again while still a child of this display.
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE));
        assertTrue(waitFor(() -> banner.getVisibility() == View.GONE));
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getParent() == ad));
        ad.destroyAd();
    }

    @Test
    public void aDrawerRefreshReplacesItsAdAndKeepsRefreshing() throws Exception {
        for (String hash : new String[] { "DRAWER_BANNER", "DRAWER_PAGE" }) {
            int hits = server.hits(hash);
            AdDisplay ad = new AdDisplay(main, hash, new SetAdSize(320, 75));
            // As a drawer, each refresh must report one more hit while the display keeps exactly
            // one child; shown is copied into a final local so the lambda can capture it.
            ad.setAdType("DRAWER");
            for (int refresh = 1; refresh <= 3; refresh++) {
                int shown = hits + refresh;
                assertTrue(hash + " " + refresh, waitFor(() -> server.hits(hash) >= shown));
                assertEquals(1, ad.getChildCount());
            }
            ad.destroyAd();
        }
    }

    /** Waits on the app while its clock runs a second at a time. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each poll advances the main looper by one second before testing, so the app's timers
        // fire without real waiting; 20000 is passed as the limit.
        return Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        }, 20000);
    }

    /** The first view in the tree, in screen order, that matches. */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // Depth-first, with children in index order; a view that is not a ViewGroup has nothing to
        // visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
