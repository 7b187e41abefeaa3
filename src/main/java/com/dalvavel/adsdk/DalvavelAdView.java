package com.dalvavel.adsdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * The banner of a DALVAVEL_AD_TYPE ad, made on AdDisplay's worker thread: it downloads the
 * portrait and landscape images and shows the one for the current orientation. For an in-app
 * landing page (landing_html 1) it also keeps the prelanding image shown while the page loads.
 */
public class DalvavelAdView extends ImageView {

	private Bitmap portraitBitmap;
	private Bitmap landscapeBitmap;
	private Bitmap preloadingBitmap;
	private boolean debugMode;

	public DalvavelAdView(Context context, String portraitUrl, String landscapeUrl, String prelandingLandscapeUrl,
			String prelandingPortraitUrl, int landingHtml, boolean debugMode) {
		super(context);
		this.debugMode = debugMode;
		setAdjustViewBounds(true);
		// Either download can be null. The view then shows nothing in that orientation.
		portraitBitmap = download(portraitUrl);
		landscapeBitmap = download(landscapeUrl);
		if (landingHtml == 1)
			preloadingBitmap = download(isLandscape() ? prelandingLandscapeUrl : prelandingPortraitUrl);
		showImageForOrientation();
	}

	public Bitmap getPreloadingBitmap() {
		return preloadingBitmap;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A view gets this call only when its activity handles the configuration change itself.
		// Otherwise the activity and this view are rebuilt.
		showImageForOrientation();
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private void showImageForOrientation() {
		setImageBitmap(isLandscape() ? landscapeBitmap : portraitBitmap);
	}

	/**
	 * Returns null on any failure, including a null or malformed URL. The stream is closed whether
	 * or not decoding succeeds.
	 */
	private Bitmap download(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			if (debugMode)
				Log.i("Dalvavel", "Image download failed: " + url);
			return null;
		}
	}
}
