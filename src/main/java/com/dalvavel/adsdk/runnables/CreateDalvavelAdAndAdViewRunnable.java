package com.dalvavel.adsdk.runnables;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvavel.adsdk.DalvavelAd;
import com.dalvavel.adsdk.DalvavelAdRequest;
import com.dalvavel.adsdk.DalvavelAdView;
import com.dalvavel.adsdk.DalvavelSplashScreenAdHelper;

/**
 * Parses the request into a DalvavelAd, then builds the view or splash helper for its type. The
 * created and parse-error callbacks fire on the thread that runs this. The view and helper
 * callbacks are posted to the main looper.
 */
public class CreateDalvavelAdAndAdViewRunnable implements Runnable {

    private static final String TAG = "Dalvavel - Create Thread";
    private DalvavelAdRequest dalvavelAdRequest;
    private DalvavelAd dalvavelAd;
    private View adView;
    private Context context;
    private CreateListener listener;

    public CreateDalvavelAdAndAdViewRunnable(Context context, DalvavelAdRequest dalvavelAdRequest) {
        this.context = context;
        this.dalvavelAdRequest = dalvavelAdRequest;
    }

    public CreateDalvavelAdAndAdViewRunnable(Context context, DalvavelAdRequest dalvavelAdRequest,
                                             CreateListener listener) {
        this(context, dalvavelAdRequest);
        this.listener = listener;
    }

    /**
     * Called on the thread running run(), before any view or helper exists; a null listener makes
     * this a no-op.
     */
    public void onDalvavelAdCreated(DalvavelAd dalvavelAd) {
        if (listener != null) {
            listener.onDalvavelAdCreated(dalvavelAd);
        }
    }

    public void onAdViewCreated(View adView) {
        if (dalvavelAdRequest.isDebugMode()) {
            Log.i(TAG, "AdView created");
        }
        if (listener != null) {
            listener.onAdViewCreated(adView);
        }
    }

    public void onDalvavelSplashScreenAdHelperCreated(DalvavelSplashScreenAdHelper dalvavelSplashScreenAdHelper) {
        if (dalvavelAdRequest.isDebugMode()) {
            Log.i(TAG, "Dalvavel ad splash screen helper created");
        }
        if (listener != null) {
            listener.onDalvavelSplashScreenAdHelperCreated(dalvavelSplashScreenAdHelper);
        }
    }

    /**
     * Called on the thread running run(); run() returns right after, so no view or helper callback
     * follows a parse error.
     */
    public void onDalvavelAdParseError() {
        Log.e(TAG, "Parse Error! Scheduling re-download after 30 seconds.");
        if (listener != null) {
            listener.onDalvavelAdParseError();
        }
    }

    @Override
    public void run() {
        // Constructing DalvavelAd performs the parse; only its isParseCompletedSuccessfully flag
        // decides whether to go on.
        dalvavelAd = new DalvavelAd(context, dalvavelAdRequest);
        if (dalvavelAd.isParseCompletedSuccessfully) {
            onDalvavelAdCreated(dalvavelAd);
        } else {
            onDalvavelAdParseError();
            return;
        }
        // A type matching none of the three constants ends run() with only onDalvavelAdCreated
        // having fired.
        if (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_AD_TYPE) {
            if (dalvavelAdRequest.isDebugMode()) {
                Log.i(TAG, "Ad type: DalvavelAd");
            }
            adView = new DalvavelAdView(
                    context,
                    dalvavelAd.getPortraitUrl(),
                    dalvavelAd.getLandscapeUrl(),
                    dalvavelAd.getPrelandinglandscapeUrl(),
                    dalvavelAd.getPrelandingportraitUrl(),
                    dalvavelAd.getLandingHtml(),
                    dalvavelAd.isDebugMode()
            );
            // The images are downloaded here, off the main thread; the view is handed on there.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            // adView is a field read later by the posted runnable, so the view handed on is
            // whatever the field holds when the post runs.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAdViewCreated(adView);
                }
            });
        } else if (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE) {
            if (dalvavelAdRequest.isDebugMode()) {
                Log.i(TAG, "Ad type: Dalvavel Splash Screen Ad");
            }

            // Unlike the DalvavelAdView branch, the helper itself is built on the main thread, not
            // just handed on there.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    DalvavelSplashScreenAdHelper dalvavelSplashScreenAdHelper = new DalvavelSplashScreenAdHelper(context, dalvavelAd);
                    onDalvavelSplashScreenAdHelperCreated(dalvavelSplashScreenAdHelper);
                }
            });
        } else if (dalvavelAd.getAdType() == DalvavelAd.ADMOB_AD_TYPE) {
            if (dalvavelAdRequest.isDebugMode()) {
                Log.i(TAG, "Ad type: AdMob");
            }
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Built inside the posted runnable, so on the main thread; the cast needs
                    // context to be an Activity or it throws there.
                    adView = new AdView((Activity) context);
                    ((AdView) adView).setAdSize(dalvavelAdRequest.getAdSize().getAdmobSize());
                    ((AdView) adView).setAdUnitId(dalvavelAd.getPublisherId());

                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    // Test mode registers only the emulator as a test device.
                    if (dalvavelAdRequest.isAdMobTestMode()) {
                        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                    }
                    AdRequest adRequest = adRequestBuilder.build();
                    ((AdView) adView).loadAd(adRequest);

                    // loadAd is asynchronous, so the listener may get the view before any ad has
                    // been loaded into it.
                    onAdViewCreated(adView);
                }
            });
        }
    }

    /**
     * Replaces any listener given to the constructor; posted callbacks read the field when they
     * run, so they use the newest listener.
     */
    public void setListener(CreateListener listener) {
        this.listener = listener;
    }

    public interface CreateListener {

        /**
         * Called when the Dalvavel ad view was created successfully.
         * Will be called after {@link #onDalvavelAdCreated(DalvavelAd dalvavelAd)}
         * but only if the ad isn't a splash screen one. Mutually exclusive with
         * {@link #onDalvavelSplashScreenAdHelperCreated(DalvavelSplashScreenAdHelper dalvavelSplashScreenAdHelper)}.
         *
         * @param adView the view representing the ad.
         */
        void onAdViewCreated(View adView);

        /**
         * Called when the Dalvavel ad was created successfully.
         * At this point the android.view.View representing the ad isn't
         * created yet and it won't be created if the ad is a splash screen one.
         * In such case, {@link #onDalvavelSplashScreenAdHelperCreated(DalvavelSplashScreenAdHelper dalvavelSplashScreenAdHelper)}
         * will be called. This method will also be called prior to the other two methods that
         * are mutually exclusive.
         *
         * @param dalvavelAd the dalvavel ad data
         */
        void onDalvavelAdCreated(DalvavelAd dalvavelAd);

        /**
         * Called when the Dalvavel parse process failed resulting in an create ad process fail.
         */
        void onDalvavelAdParseError();

        /**
         * Called on the main thread when the splash screen ad helper was created.
         * Will be called after {@link #onDalvavelAdCreated(DalvavelAd dalvavelAd)}
         * but only if the ad is a splash screen one. Mutually exclusive with
         * {@link #onAdViewCreated(android.view.View adView)}.
         *
         * @param dalvavelSplashScreenAdHelper the helper class for ad insertion of type splash screen.
         */
        void onDalvavelSplashScreenAdHelperCreated(DalvavelSplashScreenAdHelper dalvavelSplashScreenAdHelper);

    }

}
