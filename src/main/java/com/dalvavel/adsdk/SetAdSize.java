/*
 * Holds a fixed width and height with no setters, so the shared named sizes below cannot be
 * changed through this class.
 */
package com.dalvavel.adsdk;

import com.google.android.gms.ads.AdSize;

/**
 * Width and height of an ad placement, in pixels, with the named sizes a layout can ask for.
 */
public class SetAdSize {

	public static final SetAdSize XX_LARGE = new SetAdSize(728, 90);
	public static final SetAdSize XX_LARGE_HIGH = new SetAdSize(728, 250);
	public static final SetAdSize X_LARGE = new SetAdSize(468, 60);
	public static final SetAdSize LARGE = new SetAdSize(320, 50);
	public static final SetAdSize LARGE_HIGH = new SetAdSize(320, 100);
	public static final SetAdSize MEDIUM = new SetAdSize(300, 50);
	public static final SetAdSize MEDIUM_HIGH = new SetAdSize(300, 250);
	public static final SetAdSize SMALL = new SetAdSize(234, 60);
	public static final SetAdSize SMALL_HIGH = new SetAdSize(250, 250);
	public static final SetAdSize HANDLE = new SetAdSize(120, 60);
	public static final SetAdSize TOWER = new SetAdSize(120, 600);
	public static final SetAdSize TOWER_LARGE = new SetAdSize(160, 600);

	private int width;
	private int height;

	public SetAdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Builds a new Google Mobile Ads size from the same numbers on each call; LARGE, for example,
	 * gives an AdSize of 320 by 50.
	 */
	public AdSize getAdmobSize() {
		return new AdSize(width, height);
	}
}
