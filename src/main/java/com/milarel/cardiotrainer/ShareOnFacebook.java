/*
 * Work is split over threads. The share click runs on the UI thread. The post runs in the
 * @Background method, and the result goes back through the @UiThread method. When no session is
 * valid, the post runs from the login callback instead of at once. The helper is initialised in
 * the @AfterViews method, which runs before any click can reach the share button.
 */
package com.milarel.cardiotrainer;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.eclipsesource.json.JsonObject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.cardiotrainer.helper.FacebookLoginHelper;
import com.milarel.cardiotrainer.helper.ICallback;

/**
 * Shows the message MainActivity hands over and posts it to the user's Facebook wall, signing in
 * first when no valid session is stored.
 */
@EActivity(R.layout.activity_share_on_facebook)
public class ShareOnFacebook extends SherlockActivity {

	@Extra("facebookMessage")
	protected String facebookMessage;
	@ViewById
	protected TextView shareMessage;

	private FacebookLoginHelper facebookLoginHelper = new FacebookLoginHelper();

	@AfterViews
	protected void initialization() {
		facebookLoginHelper.initialize(getApplicationContext());
		shareMessage.setText(facebookMessage);
	}

	@Click(R.id.share_button)
	protected void btnClickShare() {
		if (facebookLoginHelper.getFacebook().isSessionValid()) {
			postToWall();
		} else {
			facebookLoginHelper.login(this, new ICallback() {
				@Override
				public void command() {
					postToWall();
				}
			});
		}
	}

	@Background
	protected void postToWall() {
		Bundle parameters = new Bundle();
		parameters.putString("message", facebookMessage);
		boolean posted = false;
		try {
			// The request blocks, which is why this method is marked @Background.
			String response = facebookLoginHelper.getFacebook().request("me/feed", parameters, "POST");
			// A reply counts as posted only when its JSON has an id; any exception, including a
			// reply that is not JSON, leaves posted false.
			posted = JsonObject.readFrom(response).get("id") != null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called from the background thread; the @UiThread annotation posts the toast and finish
		// onto the main thread.
		showResult(posted);
	}

	@UiThread
	protected void showResult(boolean posted) {
		Toast.makeText(getApplicationContext(), posted ? R.string.facebook_posted : R.string.facebook_post_failed,
				Toast.LENGTH_SHORT).show();
		// The activity closes after success and failure alike, so the user is not left on it to
		// retry.
		finish();
	}

	@Click(R.id.cancel_button)
	protected void btnClickCancel() {
		finish();
	}
}
