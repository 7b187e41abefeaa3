package com.dalvavel.adsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Images of the splash screen ad's close and navigation buttons, shipped beside this class.
 * They are plain placeholders: one solid square each.
 */
public class Assets {

	/**
	 * Decoded at its actual pixel size, since this constructor takes no Resources to scale the
	 * image for the screen density.
	 */
	public static Drawable closeButtonDrawable() {
		return new BitmapDrawable(load("close.png"));
	}

	public static Bitmap navBackButtonBitmap() {
		return load("nav_back.png");
	}

	public static Bitmap navNextButtonBitmap() {
		return load("nav_next.png");
	}

	public static Bitmap navRefreshButtonBitmap() {
		return load("nav_refresh.png");
	}

	public static Bitmap navOpenBrowserButtonBitmap() {
		return load("nav_open_browser.png");
	}

	/**
	 * A relative name resolves against this class's package, so each image must sit beside
	 * Assets.class on the classpath.
	 */
	private static Bitmap load(String name) {
		return BitmapFactory.decodeStream(Assets.class.getResourceAsStream(name));
	}
}
