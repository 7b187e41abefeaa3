/*
 * Shows a rotating ad inside a RelativeLayout. A worker thread builds the next ad and its view
 * into temp fields, and requestShowAd swaps them into the current fields either as soon as they
 * arrive or once the current ad has finished. Each shown ad then runs a chain of Handler delays on
 * the UI thread: a delay, a show with a hit report, a hide animation, and an interval that either
 * replays the same ad, counted by adShowCounter against its repeat value, or moves to the
 * preloaded one. Most delayed steps check isDestroying, so destroyAd stops the chain. The ad's
 * script runs in a hidden WebView to collect the extra parameters sent with click reports, and
 * drawer ads follow their own refresh timer.
 */
package com.dalvavel.adsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvavel.adsdk.runnables.CreateDalvavelAdAndAdViewRunnable;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AdDisplay extends RelativeLayout {
	
	/**
	 * How many seconds before the end of an ad's show time the next ad is fetched; for example, a
	 * show of 40 s starts the fetch 25 s after the ad appears.
	 */
	private final static int PRELOAD_AD_VIEW_TIME_IN_SEC = 15;
	/**
	 * Set once by destroyAd and never reset; delayed runnables and fetch callbacks test it so they
	 * do nothing after teardown.
	 */
	private boolean isDestroying = false;
	/**
	 * "defaultAnimation" and "alpha" fade the ad and "translate" slides it; any other value also
	 * fades.
	 */
	private String animationType = "defaultAnimation";
	private DalvavelAdRequest dalvavelAdRequest;
	/**
	 * Only "DRAWER" changes behaviour, in requestShowAd. init accepts just BANNER, DRAWER or
	 * SLIDER, but setAdType stores any string.
	 */
	private String adType = "BANNER";
	private WebView drawerWebView;
	private WebView landingWebView;
	private Dialog landingHtmlDialog;
	/**
	 * Value of "url" from the JSON that the ad's script leaves in its page body; sendClickReport
	 * appends it to the click URL after "&".
	 */
	private String webViewParams;
	/**
	 * The ad currently on screen: either adView holds a view, or adView is null and
	 * dalvavelSplashScreenAdHelper shows it.
	 */
	private View adView;	
	private WebView dalvavelWebView;
	private DalvavelAd dalvavelAd;
	private DalvavelSplashScreenAdHelper dalvavelSplashScreenAdHelper;
	
	/**
	 * Number of landing-page loads in flight in the click dialog; the preloading image is removed
	 * when it drops back to 0.
	 */
	private int running = 0;
	
	/**
	 * The next ad, filled by the fetch thread's callbacks and held here until requestShowAd moves
	 * it into the current fields.
	 */
	private View tempAdView;
	private DalvavelAd tempDalvavelAd;
	private DalvavelSplashScreenAdHelper tempDalvavelSplashScreenAdHelper;
	/**
	 * True once a fetched view or splash helper has arrived and not yet been swapped in;
	 * startShowTimer uses it to tell whether the next ad is ready.
	 */
	private boolean isTempAdViewCreated = false;
	/**
	 * True when the layout wants the next ad shown the moment it arrives; the fetch callbacks then
	 * call requestShowAd straight away.
	 */
	private boolean isRequestShowAd = false;
	/**
	 * Non-null while startShowTimer's standby wait for a late next ad is running; requestShowAd
	 * treats a non-null value as "hide the current ad first".
	 */
	private Timer timerForInCaseError;	
	
	/**
	 * Centres the ad in this layout; rebuilt on every createAd.
	 */
	private LayoutParams relativeLayoutParams;
	
	/**
	 * Completed intervals of the current ad. It is reset to 0 on each swap and compared with the
	 * ad's repeat value.
	 */
	private int adShowCounter;

	public AdDisplay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * XML path: init reads the attributes, then createAd starts the first fetch while the view is
	 * still being inflated.
	 */
	public AdDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
		createAd();
	}
	
	public AdDisplay(Context context, String hash, SetAdSize adSize) {
		this(context, hash, adSize, false, false, false, false);
	}
	
	/**
	 * The fetch starts from the constructor, and its callbacks cast the context to Activity, so
	 * this layout must be built with an Activity context.
	 */
	public AdDisplay(Context context, String hash, SetAdSize adSize, boolean sendNumber, boolean sendCellId, boolean debugMode, boolean adMobTestMode) {
		super(context);
		
		dalvavelAdRequest = new DalvavelAdRequest(hash, adSize, sendNumber, sendCellId, debugMode, adMobTestMode);
		
		createAd();
	}
	
	public AdDisplay(Context context, String hash, SetAdSize adSize, boolean debugMode) {
		this(context, hash, adSize, false, false, debugMode, false);
	}
	
	public AdDisplay(Context context, String hash, SetAdSize adSize, boolean sendNumber, boolean sendCellId) {
		this(context, hash, adSize, sendNumber, sendCellId, false, false);
	}
	
	public AdDisplay(Context context, String hash, SetAdSize adSize, boolean sendNumber, boolean sendCellId, boolean debugMode) {
		this(context, hash, adSize, sendNumber, sendCellId, debugMode, false);
	}
	
	/**
	 * Detaching does not stop the ad cycle; only destroyAd sets isDestroying.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	private void init(AttributeSet attrs) {
		String hash;
		String adType;
		String animationType;
		String adSizeParam;
		
		SetAdSize adSize;
		int customAdWidth;
		int customAdHeight;
		boolean fillScreenWidth;
		boolean sendNumber_atr;
		boolean sendCellId_atr;
		boolean debugMode_atr;
		boolean adMobTestMode_atr;
		
		// Without attributes dalvavelAdRequest stays null, and createAd, which follows, relies on
		// it.
		if (attrs != null)
		{
			// Custom attributes are looked up under the namespace of the application's own
			// package.
			String nameSpace =  "http://schemas.android.com/apk/res/" + getContext().getPackageName();
			hash = attrs.getAttributeValue(nameSpace, "hash");
			adType = attrs.getAttributeValue(nameSpace, "adType");
			animationType = attrs.getAttributeValue(nameSpace, "animationType");
			adSizeParam = attrs.getAttributeValue(nameSpace, "dalvavelAdSize");
			// customAdLandscapeWidth is used as the height; both values must be non-zero for the
			// custom size to apply.
			customAdWidth = attrs.getAttributeIntValue(nameSpace, "customAdPortraitWidth", 0);
			customAdHeight = attrs.getAttributeIntValue(nameSpace, "customAdLandscapeWidth", 0);			
			fillScreenWidth = attrs.getAttributeBooleanValue(nameSpace, "fillScreenWidth", false);
			adSize = new SetAdSize(100, 100);
			
			// fillScreenWidth overrides both the custom size and dalvavelAdSize. In landscape the
			// display size is swapped, so a 1280x720 screen gives SetAdSize(720, 1280).
			if (fillScreenWidth) {
				Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				
				int width, height;
				// Point-based getSize is used from HONEYCOMB_MR2 on; older levels fall back to
				// getWidth and getHeight.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
					width = display.getWidth();
					height = display.getHeight();
				} else {
					Point size = new Point();
					display.getSize(size);
					width = size.x;
					height = size.y;					
				}
				
				adSize = new SetAdSize(width, height);
				
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					adSize = new SetAdSize(height, width);
			}
			else {
				if (customAdWidth != 0 && customAdHeight != 0) {
					adSize = new SetAdSize(customAdWidth, customAdHeight);
				} else {
					// An unrecognised size name falls back to MEDIUM, while a missing attribute
					// gives LARGE.
					if (adSizeParam != null) {
						if (adSizeParam.equals("XX_LARGE"))
							adSize = SetAdSize.XX_LARGE;
						else if (adSizeParam.equals("X_LARGE"))
							adSize = SetAdSize.X_LARGE;
						else if (adSizeParam.equals("LARGE"))
							adSize = SetAdSize.LARGE;
						else if (adSizeParam.equals("LARGE_HIGH"))
							adSize = SetAdSize.LARGE_HIGH;
						else if (adSizeParam.equals("MEDIUM"))
							adSize = SetAdSize.MEDIUM;
						else if (adSizeParam.equals("MEDIUM_HIGH"))
							adSize = SetAdSize.MEDIUM_HIGH;
						else if (adSizeParam.equals("SMALL"))
							adSize = SetAdSize.SMALL;
						else if (adSizeParam.equals("SMALL_HIGH"))
							adSize = SetAdSize.SMALL_HIGH;
						else if (adSizeParam.equals("HANDLE"))
							adSize = SetAdSize.HANDLE;
						else if (adSizeParam.equals("TOWER"))
							adSize = SetAdSize.TOWER;
						else if (adSizeParam.equals("TOWER_LARGE"))
							adSize = SetAdSize.TOWER_LARGE;
						else if (adSizeParam.equals("XX_LARGE_HIGH"))
							adSize = SetAdSize.XX_LARGE_HIGH;
						else
							adSize = SetAdSize.MEDIUM;
					}
					else
						adSize = SetAdSize.LARGE;
				}
			}
			
			sendNumber_atr = attrs.getAttributeBooleanValue(nameSpace, "sendNumber", false);
			sendCellId_atr = attrs.getAttributeBooleanValue(nameSpace, "sendCellId", false);
			debugMode_atr = attrs.getAttributeBooleanValue(nameSpace, "debugMode", false);
			adMobTestMode_atr = attrs.getAttributeBooleanValue(nameSpace, "adMobTestMode", false);
			
			if (animationType != null)
				this.animationType = animationType;
			
			// A missing hash is passed on as an empty string rather than null.
			String saveHash = "";
			if (hash != null)
				saveHash = hash;
			
			dalvavelAdRequest = new DalvavelAdRequest(saveHash, adSize, sendNumber_atr, sendCellId_atr, debugMode_atr, adMobTestMode_atr);
			
			if (dalvavelAdRequest.getAdSize() != null) {
				if(debugMode_atr)
					Log.i("Dalvavel", "Ad size is not null");
			} else {
				if(debugMode_atr)
					Log.i("Dalvavel", "Ad size is null");				
			}
			
			// Any value other than the three accepted names, or no value at all, leaves the layout
			// as a BANNER.
			if (adType != null) {
				if (adType.equals("BANNER") || adType.equals("DRAWER") || adType.equals("SLIDER"))
					this.adType = adType;
				else
					this.adType = "BANNER";				
			} else
				this.adType = "BANNER";
		}
		
	}
	
	/**
	 * Setting isRequestShowAd makes the fetched ad replace whatever is showing as soon as it
	 * arrives, instead of waiting for the current ad's show time to end.
	 */
	private void createAd() {		
		relativeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		isRequestShowAd = true;
		createDalvavelAdAndAdView();
	}
	
	/**
	 * Nothing happens when CheckNetwork reports no connection.
	 */
	public void refreshAd() {
		CheckNetwork cn = new CheckNetwork();
		
		if (cn.isAvaiable(getContext())) {
			if (dalvavelAdRequest.isDebugMode())
				Log.i("Dalvavel", "manual refresh started");
			createAd();
		}		
	}

	/**
	 * The flag makes repeat calls do nothing. Pending Handler posts and timers still fire, but
	 * they see isDestroying and stop.
	 */
	public void destroyAd() {
		if (!isDestroying) {
	    	isDestroying = true;
	    	
	    	destroyWebView(drawerWebView);
			destroyWebView(landingWebView);
			destroyWebView(dalvavelWebView);
			
			if (landingHtmlDialog != null)
				landingHtmlDialog.dismiss();

			// A splash helper is hidden only when it is the current ad, which is when adView is
			// null.
			if (adView == null && dalvavelSplashScreenAdHelper != null) {
				dalvavelSplashScreenAdHelper.hide();
				dalvavelSplashScreenAdHelper = null;
			}
			
			removeAllViews();
		    if (getParent() != null && getParent() instanceof ViewGroup)
		    	((ViewGroup) getParent()).removeView(this);
		    
		    tempAdView = null;
			tempDalvavelAd = null;
		    adView = null;
		    dalvavelAd = null;
		}
	}
	
	/**
	 * Stops and clears the WebView, points it at a blank page, takes it out of its parent, and
	 * only then destroys it.
	 */
	private void destroyWebView(WebView view) {
		if (view != null) {
			view.stopLoading();
			view.clearView();
			view.clearCache(true);
			view.clearHistory();			
			view.loadUrl("about:blank");
			
			view.freeMemory();
			
			if (view.getParent() != null && view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
			
			view.destroy();			
		}
	}
	
	/**
	 * Every fetch gets its own new thread. Results come back through the callbacks below into the
	 * temp fields, never straight into the current ad.
	 */
	private void createDalvavelAdAndAdView() {
		if (dalvavelAdRequest.isDebugMode())
			Log.i("Dalvavel", "Start create dalvavel ad and adView");
		
		CreateDalvavelAdAndAdViewRunnable runnable = new CreateDalvavelAdAndAdViewRunnable(getContext(), dalvavelAdRequest) {
			@Override
			public void onDalvavelAdCreated(DalvavelAd dalvavelAd) {
				super.onDalvavelAdCreated(dalvavelAd);
				
				// The parsed ad is stored even after destroyAd, unlike the view and helper
				// callbacks, which check isDestroying.
				tempDalvavelAd = dalvavelAd;
			}
			
			@Override
			public void onAdViewCreated(View adView) {
				super.onAdViewCreated(adView);

				// Callbacks arrive on the UI thread, posted by the worker thread started below; the
				// context must be an Activity.
				if (!isDestroying) {
					tempAdView = adView;
					isTempAdViewCreated = true;
					
					if (dalvavelAdRequest.isDebugMode())
						Log.i("Dalvavel", "isRequestShowAd: " + isRequestShowAd);
					
					if (isRequestShowAd)
						((Activity) AdDisplay.this.getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {							
								requestShowAd();
							}					
						});
				}
			}
			
			@Override
			public void onDalvavelSplashScreenAdHelperCreated(DalvavelSplashScreenAdHelper dalvavelSplashScreenAdHelper) {
				super.onDalvavelSplashScreenAdHelperCreated(dalvavelSplashScreenAdHelper);
				
				if (!isDestroying) {
					// Clearing tempAdView sends requestShowAd into its splash branch, because that
					// method checks tempAdView first.
					tempAdView = null;
					tempDalvavelSplashScreenAdHelper = dalvavelSplashScreenAdHelper;
					isTempAdViewCreated = true;
					
					if (dalvavelAdRequest.isDebugMode())
						Log.i("Dalvavel", "isRequestShowAd: " + isRequestShowAd);
					
					if (isRequestShowAd)
						((Activity) AdDisplay.this.getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {							
								requestShowAd();
							}
						});
				}
			}
			
			@Override
			public void onDalvavelAdParseError() {
				super.onDalvavelAdParseError();
				
				// A failed parse retries the whole fetch after 30 s on the UI thread, unless destroyAd
				// has run by then; the timer's thread ends after that one run.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						((Activity) AdDisplay.this.getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {							
								if (!isDestroying)
									createDalvavelAdAndAdView();
							}					
						});						
					}
				}, 30000L);
			}
		};
		
		Thread thread = new Thread(runnable);
		
		thread.start();
	}
	
	/**
	 * Waits the ad's delay (0 when missing or not positive), then sends a hit report and reveals
	 * the ad. For example, delay 5 and show 30 make the ad visible at 5 s and end its show at 35
	 * s.
	 */
	private void startDelayTimer() {		
		if (dalvavelAdRequest.isDebugMode())
			Log.i("Dalvavel", "Start delay timer");
		
		int delaySec = 0;
		
		if (dalvavelAd != null) {
			if (dalvavelAd.getDelay() > 0)
				delaySec = dalvavelAd.getDelay();
		}

		Handler delayHandler = new Handler();		
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isDestroying) {
					if (dalvavelAdRequest.isDebugMode())
						Log.i("Dalvavel", "Run after delay");
					
					// The hit is sent even when show or close is 0 and nothing becomes visible.
					sendHitReportInThread();
					
					if (dalvavelAd != null) {
						if (dalvavelAd.getShow() != 0) {
							if (adView != null && dalvavelAd.getClose() != 0) {
								adView.setVisibility(View.VISIBLE);
								setStartAnimation();
							} else if (dalvavelSplashScreenAdHelper != null && dalvavelAd.getClose() != 0) {
								dalvavelSplashScreenAdHelper.show();
							}
						}
					}
					
					// The show timer always starts, but its runnable does nothing further when
					// show or close is 0, so the cycle ends there.
					startShowTimer();
					
					if (dalvavelAd != null)
						if (dalvavelAd.getShow() != 0 && dalvavelAd.getClose() != 0)
							startPreloadNextAdTimer();
				}
			}
		}, delaySec * 1000);
	}
	
	/**
	 * Runs only on an ad's last show. It fetches the next ad early so that ad is waiting in the
	 * temp fields when the interval ends.
	 */
	private void startPreloadNextAdTimer() {
		if (dalvavelAd != null)
			if (isLastShowOfAd()) {
				if (dalvavelAdRequest.isDebugMode())
					Log.i("Dalvavel", "Start preload next ad timer");
	
				int preloadNextAdTimeInSec = 0;
	
				if (dalvavelAd != null) {
					// For show 30 the fetch starts after 15 s. For show 10 the result would be -5,
					// so round(10 * 0.8) = 8 s is used instead.
					preloadNextAdTimeInSec = dalvavelAd.getShow() - PRELOAD_AD_VIEW_TIME_IN_SEC;
					if (preloadNextAdTimeInSec <= 0)
						preloadNextAdTimeInSec = (int) Math.round(dalvavelAd.getShow() * 0.8);
				}
	
				Handler nextAdHandler = new Handler();
				nextAdHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isDestroying)
							createDalvavelAdAndAdView();
					}
				}, preloadNextAdTimeInSec * 1000);
			}
	}
	
	/**
	 * True once the current ad has used up its repeats (repeat -1 never does): the interval then
	 * brings in the next ad instead of a replay, which is also when that ad is preloaded.
	 */
	private boolean isLastShowOfAd() {
		// With repeat 2, this is false at counter 0 and 1 and true at 2, so the ad is shown three
		// times before the next one is taken.
		return dalvavelAd.getRepeat() != -1 && dalvavelAd.getRepeat() <= adShowCounter;
	}
	
	/**
	 * When show time ends, the next step depends on whether a fetched ad is waiting: hide the
	 * current ad, fetch again, or start the standby wait.
	 */
	private void startShowTimer() {
		if (dalvavelAdRequest.isDebugMode())
			Log.i("Dalvavel", "Start show timer");
		
		int showSec = 0;
		
		if (dalvavelAd != null) {
			if (dalvavelAd.getShow() > 0)
				showSec = dalvavelAd.getShow();
		}
		
		Handler showHandler = new Handler();
		showHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isDestroying) {
					if (dalvavelAdRequest.isDebugMode())
						Log.i("Dalvavel", "Run after show");
					
					if (dalvavelAd != null) {
						if (dalvavelAd.getShow() != 0 && dalvavelAd.getClose() != 0) {							
							// A ready next ad starts the hide, and the interval that follows the
							// hide leads on to it.
							if ((tempAdView != null || tempDalvavelSplashScreenAdHelper != null) && isTempAdViewCreated) {
								setHideAnimation();
							} else if (isTempAdViewCreated) {
								isRequestShowAd = true;
								createDalvavelAdAndAdView();
							} else if (!isTempAdViewCreated)
								startCountTimeInCaseError();
						}
					}
				}
			}
		}, showSec * 1000);			
	}
	
	/**
	 * After the interval the counter is increased. An ad with repeat -1, or with repeats left, is
	 * placed again; otherwise requestShowAd takes the waiting ad, or asks for it to be shown on
	 * arrival.
	 */
	private void startIntervalTimer() {
		int intervalSec = 0;
		
		if (dalvavelAd != null) {
			if (dalvavelAd.getInterval() > 0)
				intervalSec = dalvavelAd.getInterval();
		}
		
		Handler intervalHandler = new Handler();
		intervalHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isDestroying) {						
					adShowCounter++;
					if (dalvavelAdRequest.isDebugMode())
						Log.i("Dalvavel", "Run after interval, adShowCounter = " + adShowCounter);
					
					if (dalvavelAd != null && dalvavelAd.getRepeat() == -1)
						placeAd();
					else if (dalvavelAd != null && dalvavelAd.getRepeat() >= adShowCounter)
						placeAd();
					else if (dalvavelAd != null) {
						requestShowAd();
					}
				}
			}
		}, intervalSec * 1000);		
	}
	
	/**
	 * Moves the fetched ad into the current fields and empties the temp fields, so the next fetch
	 * fills them afresh.
	 */
	private void copyAndClearTempObjects() {
		// The ad being replaced leaves the layout, so a new one never stacks on it.
		if (adView != null)
			removeView(adView);
		adView = tempAdView;
		tempAdView = null;
		dalvavelAd = tempDalvavelAd;
		tempDalvavelAd = null;
		dalvavelSplashScreenAdHelper = tempDalvavelSplashScreenAdHelper;
		tempDalvavelSplashScreenAdHelper = null;
	}
	
	/**
	 * Called both when a fetched ad arrives and when the current ad's repeats are used up. It
	 * either swaps the next ad in, starts the hide during a standby wait, or records that the next
	 * arrival should be shown.
	 */
	private void requestShowAd() {		
		if (dalvavelAdRequest.isDebugMode())
			Log.i("Dalvavel", "Request show ad");
		
		if (tempAdView != null) {
			if (dalvavelAdRequest.isDebugMode())
				Log.i("Dalvavel", "Request normal ad");
			
			// The arrival came during the standby wait while the current ad is still up. The wait
			// is cancelled and the hide starts; the interval after the hide comes back here once
			// the current ad's repeats are used up.
			if (timerForInCaseError != null) {
				timerForInCaseError.cancel();
				timerForInCaseError = null;
				
				setHideAnimation();
			} else {
				// Both flags are cleared, so an ad fetched later waits in the temp fields until
				// this one's show cycle asks for it.
				isRequestShowAd = false;
				isTempAdViewCreated = false;
				adShowCounter = 0;
				
				// The swap must come before runJavascriptInWebview and placeAd, which both read
				// dalvavelAd and adView rather than the temp fields.
				copyAndClearTempObjects();
				
				runJavascriptInWebview();
				
				// Drawer ads skip placeAd and the delay and show chain; setupDrawerAd runs their
				// own refresh timer.
				if (adType.equals("DRAWER")) {
					setupDrawerAd();
				} else if (adView != null) {
					if (dalvavelAd != null) {
						// Splash-type ads are shown by their helper, so their view is not added to
						// this layout.
						if (dalvavelAd.getAdType() != DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE)
							addView(adView, relativeLayoutParams);
					}
					
					placeAd();
					
					if (dalvavelAd != null) {
						// The click listener is set on this layout, not on adView, and only for
						// DALVAVEL_AD_TYPE ads.
						if (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_AD_TYPE)						
							setListener();
					}
				}
			}
		} else if (tempDalvavelSplashScreenAdHelper != null) {
			if (dalvavelAdRequest.isDebugMode())
				Log.i("Dalvavel", "Request splash screen ad");
			
			if (timerForInCaseError != null) {
				timerForInCaseError.cancel();
				timerForInCaseError = null;
				
				setHideAnimation();
			} else {
				isRequestShowAd = false;
				isTempAdViewCreated = false;
				adShowCounter = 0;
				
				copyAndClearTempObjects();
				runJavascriptInWebview();				
				placeAd();
			}
		} else {
			// Nothing has arrived yet, so the fetch callback will call back here when it does.
			isRequestShowAd = true;
		}
	}
	
	/**
	 * A standby value of -1 disables the wait. Otherwise, after that many minutes the current ad
	 * is hidden even though no next ad has arrived; for example, 2 minutes gives 120000 ms.
	 */
	private void startCountTimeInCaseError() {
		if (dalvavelAd.getInCaseErrorStandbyTimeInMin() != -1) {
			if (dalvavelAdRequest.isDebugMode())
				Log.i("Dalvavel", "Start count time in case error");
			
			// With this set, an ad arriving during the wait goes to requestShowAd, which sees the
			// running timer and hides the current ad early.
			isRequestShowAd = true;
			
			timerForInCaseError = new Timer();
			timerForInCaseError.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	if (dalvavelAdRequest.isDebugMode())
								Log.i("Dalvavel", "Run after in case error timer end");

                        	isRequestShowAd = true;
                        	
                        	timerForInCaseError = null;
                        	
                        	setHideAnimation();
                        }
                    });
                }
            }, dalvavelAd.getInCaseErrorStandbyTimeInMin() * 60 * 1000);
		}
	}
	
	/**
	 * Drawer ads send their hit at once, with no delay timer. A landingHtml value of 2 shows the
	 * landing page in a WebView inside this layout; any other value shows adView with the click
	 * listener.
	 */
	private void setupDrawerAd() {
		sendHitReportInThread();
		
		if (dalvavelAd.getLandingHtml() == 2) {
			try {
				if (drawerWebView == null)
					drawerWebView = new WebView(getContext());

				drawerWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						if (dalvavelAdRequest.isDebugMode())
							Log.i("Page start", "on page start");
						// Links marked target=_blank open in an external browser, and all others
						// load in the same WebView.
						if (url.contains("target=_blank")) {
							// If url contains target=_blank tag open the url in external browser
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							view.getContext().startActivity(intent);
						} else {
							view.loadUrl(url);
						}

						return true;
					}

				});

				drawerWebView.getSettings().setJavaScriptEnabled(true);

				drawerWebView.loadUrl(dalvavelAd.getLandingUrl());

				// A refresh reuses the WebView, so it is detached before being added again.
				if (drawerWebView.getParent() != null && drawerWebView.getParent() instanceof ViewGroup)
					((ViewGroup) drawerWebView.getParent()).removeView(drawerWebView);
				addView(drawerWebView);

				Handler drawerHandler = new Handler();
				// Fires after interval + show + delay seconds, for example 20 + 30 + 5 = 55 s.
				// dalvavelAd is read when it fires, so a swap in between passes the newer ad.
				drawerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isDestroying)
							refreshDrawerAd(dalvavelAd, dalvavelAd.getRepeat());
					}
				}, (dalvavelAd.getInterval() + dalvavelAd.getShow() + dalvavelAd.getDelay()) * 1000);
				
			} catch (Exception e) {
				e.printStackTrace();
			}					
		} else {
			addView(adView, relativeLayoutParams);
			setListener();
			
			Handler drawerHandler = new Handler();
			drawerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isDestroying)
						refreshDrawerAd(dalvavelAd, dalvavelAd.getRepeat());
				}
			}, (dalvavelAd.getInterval() + dalvavelAd.getShow() + dalvavelAd.getDelay()) * 1000);
		}
	}
	
	/**
	 * Handles a tap on this layout: it sends the click report on its own thread, then opens the
	 * landing URL. A landingHtml value of 3 opens DalvavelSplashScreenAdActivity, 1 opens an
	 * in-app dialog, and any other value opens an ACTION_VIEW intent.
	 */
	private void setListener() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				sendClickReport();
				
				if (dalvavelAdRequest.isDebugMode())
					Log.i("Dalvavel - redirect", dalvavelAd.getLandingUrl());
				if (dalvavelAd.getLandingHtml() == 3) {
					Intent intent = new Intent(getContext(), DalvavelSplashScreenAdActivity.class);
					intent.putExtra("placement_hash", dalvavelAd.getHash());
		            intent.putExtra("extra_url", dalvavelAd.getLandingUrl());
		            intent.putExtra("extra_is_navigation_button_visible", true);
		            intent.putExtra("extra_show_close_button", false);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            getContext().startActivity(intent);
				} else if (dalvavelAd.getLandingHtml() == 1) {
					try {
                        // The dialog is reused across clicks, but its content and the landing
                        // WebView are rebuilt on each click.
                        if (landingHtmlDialog == null) {
                            landingHtmlDialog = new Dialog(getContext());
                            landingHtmlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        }
                        FrameLayout mFrameLayout = new FrameLayout(getContext());
                        final RelativeLayout mRelativeLayout = new RelativeLayout(getContext());
                        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                                RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                                RelativeLayout.TRUE);
                        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        LinearLayout.LayoutParams paramsbar = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        paramsbar.gravity = Gravity.CENTER;

                        final ImageView image = new ImageView(getContext());
                        image.setId(102);

                        // Assumes adView is a DalvavelAdView; the preloading bitmap is shown until
                        // the landing page finishes loading.
                        image.setImageBitmap(((DalvavelAdView) adView).getPreloadingBitmap());

                        image.setLayoutParams(paramsbar);
                        Button mButton = new Button(getContext());
                        mButton.setBackgroundColor(Color.parseColor("#70000000"));
                        mButton.setTextColor(Color.parseColor("#ffffff"));
                        mButton.setHeight(50);
                        mButton.setWidth(50);

                        mButton.setText("X");
                        mButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                landingHtmlDialog.cancel();
                            }
                        });
                        if (landingWebView != null) {
                        	destroyWebView(landingWebView);
                        }
                        landingWebView = new WebView(getContext());
                        landingWebView.setId(101);
                        landingWebView.getSettings().setJavaScriptEnabled(true);
                        landingWebView.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // running counts loads in flight so the preloading image is
                                // removed only once the last redirect has finished.
                                running--;
                                if (running == 0) {
                                    mRelativeLayout.removeView(image);// remove preloading image
                                }
                                super.onPageFinished(view, url);

                            }

                            @Override
                            public void onPageStarted(WebView view, String url,
                                    Bitmap favicon) {
                                // The first load counts as 1, and a load already counted by
                                // shouldOverrideUrlLoading is not counted twice. For example, a
                                // link click makes running 1, onPageStarted keeps it at 1, and
                                // onPageFinished brings it to 0 and removes the image.
                                running = Math.max(running, 1);
                                super.onPageStarted(view, url, favicon);
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view,
                                    String url) {
                                ++running;

                                if (url.contains("target=_blank")) {
                                    // If url contains target=_blank tag open the url in
                                    // external browser
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    view.getContext().startActivity(intent);
                                } else {
                                    view.loadUrl(url);
                                }

                                return true;
                            }

                        });

                        landingWebView.loadUrl(dalvavelAd.getLandingUrl());
                        // Stacking order: the image is at index 0 underneath, the WebView at 1
                        // above it, and the close button at 2 pinned top right.
                        mRelativeLayout.addView(image, 0);
                        if (landingWebView.getParent() != null && landingWebView.getParent() instanceof ViewGroup)
                        	((ViewGroup) landingWebView.getParent()).removeView(landingWebView);
                        mRelativeLayout.addView(landingWebView, 1);
                        mRelativeLayout.addView(mButton, 2, params);
                        mFrameLayout.addView(mRelativeLayout, params2);
                        landingHtmlDialog.setContentView(mFrameLayout);
                        landingHtmlDialog.show();
                        image.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				} else {
					String url = dalvavelAd.getLandingUrl();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getContext().startActivity(i);
				}
			}
		});
	}
	
	/**
	 * A splash helper is shown instead of animated. A view fades in over 3 s, or with "translate"
	 * slides up from twice its own height below its place.
	 */
	private void setStartAnimation() {
		if (adView == null && dalvavelSplashScreenAdHelper != null) {
			dalvavelSplashScreenAdHelper.show();
		} else if (adView != null) {
			if (animationType.equals("defaultAnimation") || animationType.equals("alpha")) {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(3000);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
					
				adView.startAnimation(anim);
			} else if (animationType.equals("translate")) {
				Animation anim = new TranslateAnimation(0, 0, adView.getHeight() * 2, 0);
				anim.setDuration(3000);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				
				adView.startAnimation(anim);
			} else {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(3000);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());				
				
				adView.startAnimation(anim);
			}
		}
	}
	
	private void setHideAnimation() {
		if (adView == null && dalvavelSplashScreenAdHelper != null) {
			// The helper is kept when the interval replays this ad, and otherwise cleared so
			// setStartAnimation and destroyAd do not act on it again; the 500 ms pause comes before
			// the interval count starts.
			dalvavelSplashScreenAdHelper.hide();
			if (isLastShowOfAd())
				dalvavelSplashScreenAdHelper = null;
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startIntervalTimer();
				}
			}, 500);
		} else if (adView != null) {
			Animation.AnimationListener animListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationEnd(Animation arg0) {
						// This reads debug mode from dalvavelAd, not dalvavelAdRequest as
						// everywhere else, so dalvavelAd must be set when the animation ends.
						if (dalvavelAd.isDebugMode())
							Log.i("Dalvavel", "Animation finished, hiding ad banner.");
	
						// The view change and the interval start run as a separate main-thread
						// message, after the animation callback has returned.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// The view stays, hidden, when the interval replays this ad.
								if (adView != null) {
									adView.setVisibility(View.GONE);
									
									// Only on the last show is the view taken out of the layout,
									// which lets copyAndClearTempObjects put the next one in its
									// place.
									if (isLastShowOfAd()) {
										removeView(adView);
										adView = null;
									}
								}
	
								startIntervalTimer();
							}
						});
					}
				};
				
				if (animationType.equals("defaultAnimation") || animationType.equals("alpha")) {
					Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setAnimationListener(animListener);
					anim.setDuration(3000);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					
					adView.startAnimation(anim);
				} else if (animationType.equals("translate")) {
					// Slides the view down by twice its height, mirroring the start animation.
					Animation anim = new TranslateAnimation(0, 0, 0, adView.getHeight() * 2);
					anim.setAnimationListener(animListener);
					anim.setDuration(3000);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					
					adView.startAnimation(anim);
				} else {
					Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setAnimationListener(animListener);
					anim.setDuration(3000);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					
					adView.startAnimation(anim);
				}
		}
	}
	
	/**
	 * Each call waits one more interval + show + delay period. A value of -1 stops without a new
	 * fetch, and 0 calls createAd. For example, with repeats 2 and a 55 s period, createAd runs
	 * 220 s after setupDrawerAd.
	 */
	private void refreshDrawerAd(final DalvavelAd ad, final int repeats) {
		Handler drawerRefreshHandler = new Handler();
		drawerRefreshHandler.postDelayed(new Runnable() {
			@Override 
			public void run() {
				if (!isDestroying) {
					if (repeats == -1)
						return;
					
					if (repeats > 0) {
						refreshDrawerAd(ad, repeats - 1);
					} else {
						createAd();
					}
				}
			}
		}, (ad.getInterval() + ad.getShow() + ad.getDelay()) * 1000);
	}
	
	/**
	 * True only when a running process named after this package has foreground importance; a null
	 * process list counts as background.
	 */
	private boolean isAppOnForeground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null)
	        return false;
	    
	    final String packageName = context.getPackageName();
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
	            return true;
	    }
	    return false;
	}
	
	/**
	 * Hiding first lets setStartAnimation reveal the view once the delay has passed; a splash
	 * helper is left as it is.
	 */
	private void placeAd() {		
		if (adView != null)
			adView.setVisibility(View.GONE);

		startDelayTimer();		
	}
	
	/**
	 * Takes effect from the next start or hide animation.
	 */
	public void setAnimationType(String type) {
		animationType = type;
	}
	
	/**
	 * Bypasses the check in init, so any string is stored; only "DRAWER" changes behaviour, at the
	 * next swap.
	 */
	public void setAdType(String adType) {
		this.adType = adType;
	}
	
	private String getCookie() {
		// An empty cookie is sent when none is stored.
		SharedPreferences settings = getContext().getSharedPreferences("dalvavelCookie", Context.MODE_PRIVATE);
		// Nothing in this class writes this preference.
		return settings.getString("cookie", "");
	}
	
	/**
	 * The WebView is created once, never added to the layout, and reused for every ad. Its
	 * script's page body is passed to DalvavelJavaScriptInterface through whichever bridge the API
	 * level allows.
	 */
	private void runJavascriptInWebview() {		
		if (dalvavelWebView == null)
			dalvavelWebView = new WebView(getContext());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// From JELLY_BEAN_MR1 on, only methods annotated with @JavascriptInterface can be
			// reached from script under the name HTMLOUT.
			dalvavelWebView.addJavascriptInterface(new DalvavelJavaScriptInterface(), "HTMLOUT");
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On these older levels the interfaces the platform registers by itself are
				// removed, and no Java object is exposed.
				dalvavelWebView.removeJavascriptInterface("searchBoxJavaBridge_");
				dalvavelWebView.removeJavascriptInterface("accessibility");
				dalvavelWebView.removeJavascriptInterface("accessibilityTraversal");
			}
			dalvavelWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
					// On older levels the page calls prompt('HTMLOUT', body). The prompt is caught
					// here, its default value is sent to processHTML, and confirming it keeps a
					// dialog from showing.
					if ("HTMLOUT".equals(message)) {
						new DalvavelJavaScriptInterface().processHTML(defaultValue);
						result.confirm("");
						return true;
					}
					return super.onJsPrompt(view, url, message, defaultValue, result);
				}
			});
		}
		
		dalvavelWebView.getSettings().setJavaScriptEnabled(true);
		dalvavelWebView.setWebViewClient(new DalvavelWebViewClient());
		
		if (dalvavelAd != null) {
			if (!isDestroying) {
				// A null base URL loads the ad's script as an inline HTML document;
				// DalvavelWebViewClient.onPageFinished then hands its body back through HTMLOUT.
				dalvavelWebView.loadDataWithBaseURL(null, dalvavelAd.getJavascriptSource(), "text/html", "utf-8", null);
			}
		}
	}
	
	/**
	 * Sends a GET to the ad's click URL with "&" and webViewParams appended and the stored cookie
	 * as a header. The response is ignored, and failures are only printed.
	 */
	private void sendClickReport() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet();
					
					httpGet.addHeader("Cookie", getCookie());
					httpGet.setURI(new URI(dalvavelAd.getClick() + "&" + webViewParams));
					httpClient.execute(httpGet);
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	// Send hit report when ad placed 
	// and animation started
	private void sendHitReportInThread() {
		Thread thread = new Thread() {			
			@Override
			public void run() {
				try {
					// Hits are sent only while the app is in the foreground; in the background the
					// ad's hit is skipped, not retried.
					if (isAppOnForeground(getContext())) {
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet();
												
						httpGet.addHeader("Cookie", getCookie());
						
						if (dalvavelAdRequest.isDebugMode())
							Log.i("Dalvavel", "Sending cookie");
						
						// Reads dalvavelAd when the thread runs, which may be after a swap or
						// after destroyAd set it to null; the exception is then caught.
						httpGet.setURI(new URI(dalvavelAd.getHit()));
						httpClient.execute(httpGet);
						httpClient.getConnectionManager().shutdown();
						
						if (dalvavelAdRequest.isDebugMode())
							Log.i("Dalvavel", "Hit fired up");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
		
	/**
	 * Parses the page body as JSON and keeps its "url" string in webViewParams. Input that is not
	 * JSON, or has no "url", leaves the previous value in place.
	 */
	final private class DalvavelJavaScriptInterface {
	    @JavascriptInterface
	    public void processHTML(String html) {
	        try {
		    	if (html != "" && html != null) {
		    		JSONObject jSONObject = new JSONObject(html);
		    		
		    		if (jSONObject.has("url"))
		    			webViewParams = jSONObject.getString("url");
		    	}
	        } catch (Exception e) {
	        	
	        }
	    }
	}
	
	/**
	 * Lets the hidden WebView follow links itself. When a page finishes, it passes the body's
	 * inner HTML to HTMLOUT using the same API-level split as runJavascriptInWebview, so each
	 * level uses the bridge that was set up for it.
	 */
	final private class DalvavelWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				view.loadUrl("javascript:HTMLOUT.processHTML(document.getElementsByTagName('body')[0].innerHTML)");
			else
				view.loadUrl("javascript:prompt('HTMLOUT', document.getElementsByTagName('body')[0].innerHTML)");
			
			super.onPageFinished(view, url);
		}		
	}
}
