/*
 * Builds the launch intent for the splash ad activity once, from the ad's hash, landing URL and
 * close-button flag. show() starts that activity only when the landing URL is not empty; hide()
 * broadcasts ACTION_CLOSE, which the running activity's receiver turns into close().
 */
package com.dalvavel.adsdk;

import android.content.Context;
import android.content.Intent;

public class DalvavelSplashScreenAdHelper {

	public static final String EXTRA_PLACEMEN_HASH = "placement_hash";
	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_SHOW_CLOSE_BUTTON = "extra_show_close_button";	
	
	private Context context;
	private Intent dalvavelAdIntent;	
	
	public DalvavelSplashScreenAdHelper(Context context, DalvavelAd dalvavelAd) {		
		this.context = context;
		
		dalvavelAdIntent = new Intent(context, DalvavelSplashScreenAdActivity.class);
		dalvavelAdIntent.putExtra(EXTRA_PLACEMEN_HASH, dalvavelAd.getHash());
		dalvavelAdIntent.putExtra(EXTRA_URL, dalvavelAd.getLandingUrl());
		dalvavelAdIntent.putExtra(EXTRA_SHOW_CLOSE_BUTTON, dalvavelAd.isShowCloseButton());			
		// With CLEAR_TOP, an instance already in the task is brought forward and the activities
		// above it are removed.
		dalvavelAdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	public void show() {
		if (!dalvavelAdIntent.getStringExtra(EXTRA_URL).equals("")) {
			context.startActivity(dalvavelAdIntent);
		}
	}
	
	public void hide() {
		Intent intent = new Intent(DalvavelSplashScreenAdActivity.ACTION_CLOSE);
		context.sendBroadcast(intent);
	}
	
}
