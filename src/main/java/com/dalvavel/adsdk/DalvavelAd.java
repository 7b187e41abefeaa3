/*
 * Builds one ad by fetching its description from the ad server inside the constructor and copying
 * the JSON reply into fields that the getters only read back. A system property can override the
 * server's base URL. The cookie from each reply is saved before the body is parsed, so it is kept
 * even when parsing then fails. Keys read with getInt or getString are required: a missing one
 * throws, the catch swallows it, isParseCompletedSuccessfully stays false, and fields parsed
 * before it keep their values.
 */
package com.dalvavel.adsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One ad, fetched from the Dalvavel ad server for a request's placement hash and size. Made on
 * AdDisplay's worker thread; isParseCompletedSuccessfully is false after any failure.
 */
public class DalvavelAd {

	/**
	 * Values of the reply's type field for the three kinds of ad; getAdType returns the raw
	 * number, so any other value is passed on unchanged.
	 */
	public static final int DALVAVEL_AD_TYPE = 1;
	public static final int DALVAVEL_SPLASHSCREEN_TYPE = 2;
	public static final int ADMOB_AD_TYPE = 3;

	private static final String AD_SERVER_URL = "http://ads.dalvavel.example";

	public boolean isParseCompletedSuccessfully = false;

	private DalvavelAdRequest dalvavelAdRequest;
	private int adType;
	private String portraitUrl;
	private String landscapeUrl;
	private String prelandingPortraitUrl;
	private String prelandingLandscapeUrl;
	private String landingUrl;
	private int landingHtml;
	private int delay;
	private int show;
	private int close;
	private int interval;
	private int repeat;
	private int inCaseErrorStandbyTimeInMin;
	private String javascriptSource;
	private String hit;
	private String click;
	private String publisherId;
	private boolean showCloseButton;

	public DalvavelAd(Context context, DalvavelAdRequest dalvavelAdRequest) {
		this.dalvavelAdRequest = dalvavelAdRequest;
		try {
			// For hash AD_PUBLISHER_ID and size 320 by 75 this gives base +
			// "/ad?hash=AD_PUBLISHER_ID&width=320&height=75"; the hash is form-encoded, so a space
			// becomes a plus sign.
			String url = System.getProperty("dalvavel.url", AD_SERVER_URL) + "/ad?hash="
					+ URLEncoder.encode(dalvavelAdRequest.getHash(), "UTF-8")
					+ "&width=" + dalvavelAdRequest.getAdSize().getWidth()
					+ "&height=" + dalvavelAdRequest.getAdSize().getHeight();
			HttpGet httpGet = new HttpGet(url);
			// The server's cookie is kept for the hit and click reports, which AdDisplay sends with it.
			SharedPreferences cookiePreferences = context.getSharedPreferences("dalvavelCookie", Context.MODE_PRIVATE);
			httpGet.addHeader("Cookie", cookiePreferences.getString("cookie", ""));
			HttpResponse response = new DefaultHttpClient().execute(httpGet);
			// Only the first Set-Cookie header is kept, and it replaces the stored value; a reply
			// without one leaves the old cookie in place.
			Header cookie = response.getFirstHeader("Set-Cookie");
			if (cookie != null)
				cookiePreferences.edit().putString("cookie", cookie.getValue()).commit();
			JSONObject ad = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));

			adType = ad.getInt("type");
			// The opt readers make these keys optional: a missing string becomes empty,
			// landing_html becomes 0 and show_close_button becomes false.
			portraitUrl = ad.optString("portrait");
			landscapeUrl = ad.optString("landscape");
			prelandingPortraitUrl = ad.optString("prelanding_portrait");
			prelandingLandscapeUrl = ad.optString("prelanding_landscape");
			landingUrl = ad.optString("landing");
			landingHtml = ad.optInt("landing_html");
			delay = ad.getInt("delay");
			show = ad.getInt("show");
			close = ad.getInt("close");
			interval = ad.getInt("interval");
			repeat = ad.getInt("repeat");
			inCaseErrorStandbyTimeInMin = ad.getInt("in_case_error_standby");
			javascriptSource = ad.optString("script");
			hit = ad.getString("hit");
			click = ad.getString("click");
			publisherId = ad.optString("publisher_id");
			showCloseButton = ad.optBoolean("show_close_button");
			// Set last, so it is true only when every required key was read.
			isParseCompletedSuccessfully = true;
		} catch (Exception e) {
			if (dalvavelAdRequest.isDebugMode())
				Log.i("Dalvavel", "Ad fetch failed: " + e);
		}
	}

	public int getAdType() {
		return adType;
	}

	public String getHash() {
		return dalvavelAdRequest.getHash();
	}

	public boolean isDebugMode() {
		return dalvavelAdRequest.isDebugMode();
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public String getLandscapeUrl() {
		return landscapeUrl;
	}

	public String getPrelandingportraitUrl() {
		return prelandingPortraitUrl;
	}

	public String getPrelandinglandscapeUrl() {
		return prelandingLandscapeUrl;
	}

	public String getLandingUrl() {
		return landingUrl;
	}

	public int getLandingHtml() {
		return landingHtml;
	}

	public int getDelay() {
		return delay;
	}

	public int getShow() {
		return show;
	}

	public int getClose() {
		return close;
	}

	public int getInterval() {
		return interval;
	}

	public int getRepeat() {
		return repeat;
	}

	public int getInCaseErrorStandbyTimeInMin() {
		return inCaseErrorStandbyTimeInMin;
	}

	public String getJavascriptSource() {
		return javascriptSource;
	}

	public String getHit() {
		return hit;
	}

	public String getClick() {
		return click;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public boolean isShowCloseButton() {
		return showCloseButton;
	}
}
