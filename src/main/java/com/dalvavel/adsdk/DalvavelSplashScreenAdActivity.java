/*
 * Shows a web ad full screen in a WebView, with the whole layout built in code, plus an optional
 * top-right close button and an optional bottom navigation bar. onCreate reads the placement hash,
 * URL and flags from the launching intent, registers a receiver for ACTION_CLOSE, assembles the
 * views and then loads the URL. The close button, done button, back key, broadcast and the page's
 * own hidden-ad report all end in close(), which destroys the WebView, sets it to null and
 * finishes, so each callback checks webView before use. The navigation flag switches behaviour:
 * without the bar, links to other hosts and new windows go to an external browser, while with it
 * they stay inside and the bar is refreshed.
 */
package com.dalvavel.adsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class DalvavelSplashScreenAdActivity extends Activity {

	/**
	 * Broadcast action that makes a running instance close itself;
	 * DalvavelSplashScreenAdHelper.hide() sends it and Receiver handles it.
	 */
	public static final String ACTION_CLOSE = "com.dalvavel.adsdk.ACTION_CLOSE";
	/**
	 * Read with a default of false, so the navigation bar appears only when the launcher sets this
	 * extra to true.
	 */
	public static final String EXTRA_IS_NAVIGATION_BUTTON_VISIBLE = "extra_is_navigation_button_visible";
	
	/**
	 * Request code for every browser hand-off; onActivityResult closes the ad for any result
	 * carrying it.
	 */
	private static final int REQUEST_CODE_FOR_BROWSER = 1111;

	private String url;
	private String placement_hash;
	private WebView webView;
	private Receiver receiver;
	private RelativeLayout mainLayout;
	private ImageButton closeButton;
	/**
	 * When false, no close button is built and a tap on the WebView instead starts the visibility
	 * polling in its touch listener.
	 */
	private boolean showCloseButton;
	private boolean isNavigationButtonVisible = false;
	private LinearLayout navigationButtonsLayout;	
	private ImageButton navBackButton;
	private ImageButton navNextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without extras the fields keep their defaults: url and placement_hash stay null and both
		// flags stay false.
		if (getIntent().getExtras() != null) {
			placement_hash = getIntent().getExtras().getString(DalvavelSplashScreenAdHelper.EXTRA_PLACEMEN_HASH);
			url = getIntent().getExtras().getString(DalvavelSplashScreenAdHelper.EXTRA_URL);
			showCloseButton = getIntent().getExtras().getBoolean(DalvavelSplashScreenAdHelper.EXTRA_SHOW_CLOSE_BUTTON);
			isNavigationButtonVisible = getIntent().getBooleanExtra(EXTRA_IS_NAVIGATION_BUTTON_VISIBLE, false);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CLOSE);
		receiver = new Receiver();
		// Registered before any view exists, so a close broadcast works from creation on;
		// onDestroy unregisters it.
		this.registerReceiver(receiver, filter);

		mainLayout = new RelativeLayout(this);
		mainLayout.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));

		// createWebView reads isNavigationButtonVisible, so the extras must be parsed first, and
		// the WebView must exist before the layout code below adds it.
		createWebView();

		RelativeLayout.LayoutParams webViewLayoutParams =
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// With the bar, views stack bottom-up: the bar is aligned to the parent bottom, a 1dp line
		// sits above it and the WebView fills the space above the line.
		if (isNavigationButtonVisible) {
			createNavigationButtons();
			
			View horizontalLine = new View(this);
			// RelativeLayout ABOVE rules refer to views by ID, so the line needs one for the
			// WebView rule to point at.
			horizontalLine.setId(202020202);
			horizontalLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
			RelativeLayout.LayoutParams horizontalLineLayoutParams =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
			horizontalLineLayoutParams.addRule(RelativeLayout.ABOVE, navigationButtonsLayout.getId());
			
			webViewLayoutParams.addRule(RelativeLayout.ABOVE, horizontalLine.getId());
			
			mainLayout.addView(webView, webViewLayoutParams);
			mainLayout.addView(horizontalLine, horizontalLineLayoutParams);
			mainLayout.addView(navigationButtonsLayout);
		} else {
			mainLayout.addView(webView, webViewLayoutParams);
		}

		// Added after the WebView, so it is drawn over it in the top-right corner.
		if (showCloseButton) {
			closeButton = new ImageButton(this);
			setBackgroundToImageButton(this.closeButton, Assets.closeButtonDrawable());
			RelativeLayout.LayoutParams closeButtonRelativeLayoutParams
			= new RelativeLayout.LayoutParams(dpToPx(30), dpToPx(30));
			closeButtonRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButtonRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButton.setLayoutParams(closeButtonRelativeLayoutParams);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
			
			mainLayout.addView(closeButton);		
		}
		
		// setContent applies the theme before setContentView; loadAd runs last, once the WebView
		// clients and the layout are in place.
		setContent();
		loadAd();
	}

	/**
	 * Converts dp to px: px = dp * density. For example, 30 at density 2.0 gives 60.
	 */
	private int dpToPx(int dp) {
		Resources r = getApplicationContext().getResources();
		return (int) (dp * r.getDisplayMetrics().density);
	}

	@SuppressLint("NewApi")
	private void setBackgroundToImageButton(ImageButton imgButton, Drawable d) {
		// setBackground exists from API 16 on; older releases fall back to setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		     imgButton.setBackground(d);
		} else {
			imgButton.setBackgroundDrawable(d);
		}
	}

	@SuppressLint("NewApi")
	private void setBackgroundToButton(Button button, Drawable d) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		     button.setBackground(d);
		} else {
			button.setBackgroundDrawable(d);
		}
	}

	private void setContent() {
		this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		ViewGroup.LayoutParams layoutParams
		= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(mainLayout, layoutParams);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from any browser launched with this code finishes the ad, whatever the
		// result code; close() does nothing if the WebView is already gone.
		if (requestCode == REQUEST_CODE_FOR_BROWSER) {
			this.close();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// When close() ran first, webView is null and this step is skipped; it covers finishes
		// that bypass close(), such as the one in onReceivedError.
		if (webView != null) {
			mainLayout.removeView(webView);
			webView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// close() finishes only while a WebView still exists; super.onBackPressed then finishes
		// the activity in either case.
		this.close();
		super.onBackPressed();
	}

	/**
	 * Exposed to page script as window.dalvavelSDK. Only the value "none" (a display style)
	 * triggers a close.
	 */
	private class JSInterface {

		@JavascriptInterface
		public void get(final String displayStyle) {
			// JavascriptInterface methods run on a WebView background thread, so close() is posted
			// to the main looper, where views may be touched.
			if (displayStyle.equals("none")) {
				new Handler(getMainLooper()).post(new Runnable() {
					public void run() {
						close();
					}
				});
			}
		}
	}

	/**
	 * Builds the 40dp bottom bar: four 40dp icon buttons, then a spacer that takes the leftover
	 * width, then a 100dp text button that closes the ad.
	 */
	private void createNavigationButtons() {
		navigationButtonsLayout = new LinearLayout(this);
		navigationButtonsLayout.setId(101010101);
		navigationButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		navigationButtonsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		
		RelativeLayout.LayoutParams navigationButtonsLayoutLayoutParams =
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40));
		navigationButtonsLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		navigationButtonsLayout.setLayoutParams(navigationButtonsLayoutLayoutParams);
		
		LinearLayout.LayoutParams navigationButtonLayoutParams =
			new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));

		// Each button later gets its own instance of the state list through
		// getConstantState().newDrawable(), so no two views share one Drawable object.
		ShapeDrawable navBarButtonShapeDrawable = new ShapeDrawable(new RectShape());
		navBarButtonShapeDrawable.getPaint().setColor(Color.parseColor("#00000000"));

		ShapeDrawable selectedNavBarButtonShapeDrawable = new ShapeDrawable(new RectShape());
		selectedNavBarButtonShapeDrawable.getPaint().setColor(Color.parseColor("#330099FF"));
		StateListDrawable navBarButtonDrawable = new StateListDrawable();
		navBarButtonDrawable.addState(new int[] {android.R.attr.state_pressed}, selectedNavBarButtonShapeDrawable);
		// The empty state set matches every state, and StateListDrawable uses the first matching
		// entry, so it must come after the pressed entry.
		navBarButtonDrawable.addState(new int[0], navBarButtonShapeDrawable);
		
		// button 1 - back
		navBackButton = new ImageButton(this);
		navBackButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		navBackButton.setImageBitmap(Assets.navBackButtonBitmap());
		setBackgroundToImageButton(navBackButton, navBarButtonDrawable.getConstantState().newDrawable());
		navBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// webView is null once close() has run, so each bar handler checks it first.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		
		// button 2 - forward
		navNextButton = new ImageButton(this);
		navNextButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		navNextButton.setImageBitmap(Assets.navNextButtonBitmap());		
		setBackgroundToImageButton(navNextButton, navBarButtonDrawable.getConstantState().newDrawable());
		navNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView != null && webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		
		// button 3 - reload
		ImageButton navReloadButton = new ImageButton(this);
		navReloadButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		navReloadButton.setImageBitmap(Assets.navRefreshButtonBitmap());		
		setBackgroundToImageButton(navReloadButton, navBarButtonDrawable.getConstantState().newDrawable());
		navReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView != null) {
					webView.reload();
				}
			}
		});
		
		// button 4 - open in web browser
		ImageButton navOpenBrowserButton = new ImageButton(this);
		navOpenBrowserButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		navOpenBrowserButton.setImageBitmap(Assets.navOpenBrowserButtonBitmap());
		setBackgroundToImageButton(navOpenBrowserButton, navBarButtonDrawable.getConstantState().newDrawable());
		navOpenBrowserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getUrl() is null before any page has loaded; a tap then does nothing.
				if (webView != null && webView.getUrl() != null) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));  
					startActivityForResult(browserIntent, REQUEST_CODE_FOR_BROWSER);
					close();
				}
			}
		});
		
		View spaceView = new View(this);
		spaceView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		LinearLayout.LayoutParams spaceViewLayoutParams
		= new LinearLayout.LayoutParams(0, dpToPx(40));
		// Zero width with weight 1 takes all remaining width, which pushes the done button to the
		// right edge.
		spaceViewLayoutParams.weight = 1;
		
		Button navDoneButton = new Button(this);
		navDoneButton.setText("Gotowe");
		navDoneButton.setTextColor(Color.parseColor("#303030"));
		navDoneButton.setGravity(Gravity.CENTER);
		setBackgroundToButton(navDoneButton, navBarButtonDrawable.getConstantState().newDrawable());
		LinearLayout.LayoutParams navDoneButtonLayoutParams =
			new LinearLayout.LayoutParams(dpToPx(100), dpToPx(40));		
		navDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		// One LayoutParams object serves the four icon buttons, so each is 40 by 40 dp.
		navigationButtonsLayout.addView(navBackButton, navigationButtonLayoutParams);
		navigationButtonsLayout.addView(navNextButton, navigationButtonLayoutParams);
		navigationButtonsLayout.addView(navReloadButton, navigationButtonLayoutParams);
		navigationButtonsLayout.addView(navOpenBrowserButton, navigationButtonLayoutParams);
		navigationButtonsLayout.addView(spaceView, spaceViewLayoutParams);
		navigationButtonsLayout.addView(navDoneButton, navDoneButtonLayoutParams);		
	}

	/**
	 * Called from page start, progress and finish whenever the bar is shown. A button that cannot
	 * navigate fades to 0.3 alpha and is disabled, one that can returns to full alpha; fillAfter
	 * keeps the final alpha once the animation ends.
	 */
	private void refreshNavigationButtons() {
		// The back and next buttons exist only after createNavigationButtons, so these checks also
		// make the call a no-op without the bar.
		if (webView != null && navBackButton != null && navNextButton != null) {
			if (!webView.canGoBack()) {
				AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f , 0.3f);
				fadeAnimation.setFillAfter(true);
				navBackButton.startAnimation(fadeAnimation);				
				navBackButton.setEnabled(false);
			} else {
				AlphaAnimation fadeAnimation = new AlphaAnimation(0.3f , 1.0f);
				fadeAnimation.setFillAfter(true);
				navBackButton.startAnimation(fadeAnimation);
				navBackButton.setEnabled(true);
			}			
			if (!webView.canGoForward()) {
				AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f , 0.3f);
				fadeAnimation.setFillAfter(true);
				navNextButton.startAnimation(fadeAnimation);
				navNextButton.setEnabled(false);
			} else {
				AlphaAnimation fadeAnimation = new AlphaAnimation(0.3f , 1.0f);
				fadeAnimation.setFillAfter(true);
				navNextButton.startAnimation(fadeAnimation);
				navNextButton.setEnabled(true);
			}
		}		
	}

	private void createWebView() {
		webView = new WebView(this);

		WebChromeClient webChromeClient = new WebChromeClient() {		
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {	
				// Only without the navigation bar are new-window requests sent to the browser,
				// using the link URL from the last hit test, when it has one. Returning false means
				// no WebView window is created either way.
				if (!isNavigationButtonVisible) {
					WebView.HitTestResult result =  view.getHitTestResult();
					String url = result.getExtra();				
					if (url != null) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
						startActivityForResult(browserIntent, REQUEST_CODE_FOR_BROWSER);
					}
				}
				
				return false;
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (isNavigationButtonVisible) {
					refreshNavigationButtons();
				}
				
				super.onProgressChanged(view, newProgress);
			}
		};

		webView.setInitialScale(100);
		
		// Multiple-window support is on only without the bar, so only then does WebView call
		// onCreateWindow, which sends the link to the browser.
		if (!isNavigationButtonVisible) {
			webView.getSettings().setSupportMultipleWindows(true);	
	 	} else {
	 		webView.getSettings().setSupportMultipleWindows(false);	
	 	}
				
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Together with JavaScript enabled above, this lets the injected polling script report the
		// ad element's display style back to JSInterface.get.
		webView.addJavascriptInterface(new JSInterface(), "dalvavelSDK");
		webView.setWebViewClient(createWebViewClient());		
		webView.setWebChromeClient(webChromeClient);
		webView.setBackgroundColor(Color.parseColor("#70000000"));
		
		// After a tap, poll the ad element's visibility for about a second and close once it is hidden
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only a finger lift while no close button is shown starts polling; returning
				// false leaves the touch to the WebView as usual.
				if (event.getAction() == MotionEvent.ACTION_UP && !showCloseButton) {
					// The first check runs at 100ms and repeats every 100ms while less than 1000ms
					// have passed since the tap, about ten checks; each tap starts its own chain.
					final long startTimestamp = (new Date()).getTime();
					final Handler checkCloseHandler = new Handler();
					
					checkCloseHandler.postDelayed(new Runnable() {
					    public void run() {
							if (webView != null) {
								// The placement hash is escaped through toJsStringLiteral so it
								// cannot end the quoted string in the injected script. A null hash
								// becomes the text "null" via String.valueOf. The page answers
								// through the dalvavelSDK interface registered in createWebView.
								webView.loadUrl("javascript:window.dalvavelSDK.get(document.getElementById('adrad' + " + toJsStringLiteral(String.valueOf(placement_hash)) + ").style.display);");
								
								// For example, a check at 950ms schedules one more near 1050ms,
								// which runs but schedules nothing further.
								if ((new Date()).getTime() - startTimestamp < 1000) {
									checkCloseHandler.postDelayed(this, 100);
								}
							}
					    }
					}, 100);
				}
				return false;
			}
		});
	}

	private static String toJsStringLiteral(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
				sb.append(c);
			} else {
				// %04x gives four lowercase hex digits, enough for any char up to 0xFFFF;
				// characters beyond that arrive as two surrogate chars and are escaped one by one.
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	private WebViewClient createWebViewClient() {
		return new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error ends the ad immediately; onDestroy then releases the WebView.
				DalvavelSplashScreenAdActivity.this.finish();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Without the bar, a load to a different host goes to the external browser and is
				// stopped here; same-host loads continue in the WebView.
				if (!isNavigationButtonVisible) {
					// While getUrl() is null there is no page host to compare against, so the load
					// goes ahead unchecked.
					if (webView.getUrl() != null) {
						try {
							String mainHost = new URL(webView.getUrl()).getHost();
							String newUrlHost = new URL(url).getHost();
	
							// Hosts are compared ignoring case. Example: on ads.example.com, a
							// link to shop.example.com differs and opens the browser, while
							// ADS.example.com counts as the same host and stays.
							if ((url.contains("http://") || url.contains("https://")) && mainHost != null && newUrlHost != null && !mainHost.equalsIgnoreCase(newUrlHost)) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
								startActivityForResult(browserIntent, REQUEST_CODE_FOR_BROWSER);
								webView.stopLoading();											
							}
						} catch (MalformedURLException e) {
							// A URL that java.net.URL cannot parse, such as one with an unknown
							// scheme, is only logged, and the load continues.
							e.printStackTrace();
						}
					}
				} else {
					refreshNavigationButtons();
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (isNavigationButtonVisible) {
					refreshNavigationButtons();
				}
				
				super.onPageFinished(view, url);
			}
		};
	}

	/**
	 * Loads the URL taken from the intent; onCreate calls it last.
	 */
	public void loadAd() {
		webView.loadUrl(url);
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_CLOSE)) {
				close();
			}
		}
	}

	/**
	 * The first call destroys the WebView, sets it to null and finishes; later calls see null and
	 * do nothing, so every close path can call it freely.
	 */
	public void close() {
		if (webView != null) {
			webView.stopLoading();
			webView.clearView();
			webView.clearCache(true);
			webView.clearHistory();
			webView.loadUrl("about:blank");
			webView.freeMemory();
			mainLayout.removeView(webView);
			webView.destroy();
			// A null webView marks the ad as closed for every handler that checks it.
			webView = null;
			finish();
		}
	}
}
