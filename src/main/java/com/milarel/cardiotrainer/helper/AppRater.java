/*
 * Counts launches in shared preferences and stores the time of the first one. It shows a rate
 * dialog on any launch where both thresholds are met. Choosing Rate or Never sets a flag that
 * makes later calls return at once. Later has no listener and changes nothing, so the dialog
 * appears again on each following launch.
 */
package com.milarel.cardiotrainer.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.milarel.cardiotrainer.CardioTrainer.R;

/**
 * Asks the user to rate the app once it has been started often enough over enough days.
 */
public class AppRater {
	private static final String PREFS = "apprater";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "date_firstlaunch";
	private static final String STOP_ASKING = "stop_asking";
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final int DAYS_UNTIL_PROMPT = 3;

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(STOP_ASKING, false)) {
			return;
		}
		// The count is incremented and saved on every call until the flag is set, including calls
		// that show the dialog.
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
		// Zero means no first launch has been stored yet, so the current time is taken and saved
		// below.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
		}
		prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).commit();

		// Example: with a first launch at time T, a seventh launch two days after T does not
		// prompt, but an eighth launch three days after T does. Three days is 259,200,000 ms, and
		// the 24L keeps the product in long.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			String appName = context.getString(R.string.app_name);
			new AlertDialog.Builder(context)
					.setTitle("Rate " + appName)
					.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
					.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The flag is committed before the store is opened, so the user is not
							// asked again even if starting the activity then fails.
							prefs.edit().putBoolean(STOP_ASKING, true).commit();
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + context.getPackageName())));
						}
					})
					.setNeutralButton("Later", null)
					.setNegativeButton("Never", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean(STOP_ASKING, true).commit();
						}
					})
					.show();
		}
	}
}
