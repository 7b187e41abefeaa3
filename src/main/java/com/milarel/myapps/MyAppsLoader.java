/*
 * Downloads a JSON array of app entries and turns each one into an AppDescriptor, preferring
 * locale-specific fields where they exist. initialize must run before getMyApps returns anything
 * and before getNewCount, because initialize creates the PropertiesDB that getNewCount reads. Each
 * successful parse moves the stored current count into the old count, so getNewCount reports how
 * many entries appeared since the previous load.
 */
package com.milarel.myapps;

import android.content.Context;

import com.milarel.utils.PropertiesDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAppsLoader {

	/**
	 * The default source, which the system property myapps.url overrides in initialize.
	 */
	private static final String ANDROID_APPS_URL = "https://files.example/android_apps.json";
	private PropertiesDB propertiesDB;
	private List<AppDescriptor> myAppsList = new ArrayList<AppDescriptor>();

	public List<AppDescriptor> getMyApps() {
		// Returns a copy, so callers cannot change the loader's own list.
		return new ArrayList<AppDescriptor>(myAppsList);
	}

	public boolean initialize(Context context, String packageToFilter) {
		String result = "";
		// Clears earlier results so that a repeated call does not keep stale entries.
		myAppsList.clear();

		propertiesDB = new PropertiesDB(context);

		try {
			// The read blocks until the whole response has arrived.
			URL url = new URL(System.getProperty("myapps.url", ANDROID_APPS_URL));
			BufferedReader in = new BufferedReader(new InputStreamReader(
					url.openStream()));
			StringBuilder jsonString = new StringBuilder();

			String inputLine;
			try {
				while ((inputLine = in.readLine()) != null) {
					jsonString.append(inputLine);
				}
			} finally {
				// Closing the stream in finally ensures it is released even when a read fails.
				in.close();
			}

			result = jsonString.toString();

			try {
				Locale currentLocale = Locale.getDefault();

				JSONArray appsNode = new JSONArray(result);
				for (int i = 0; i < appsNode.length(); i++) {
					JSONObject appNode = appsNode.getJSONObject(i);
					// A null packageToFilter throws here and is caught below like any parse error.
					if (packageToFilter.equals(appNode.getString("package"))) {
						continue;
					}
					String name;
					String description;
					String category;

					// For language "de", the key name_de is tried first and the plain name is the
					// fallback. If the fallback key is also missing, it throws and parsing stops.
					try {
						name = appNode.getString("name_"
								+ currentLocale.getLanguage());
					} catch (JSONException e) {
						name = appNode.getString("name");
					}

					try {
						description = appNode.getString("desc_"
								+ currentLocale.getLanguage());
					} catch (JSONException e) {
						description = appNode.getString("desc");
					}

					try {
						category = appNode.getString("category_"
								+ currentLocale.getLanguage());
					} catch (JSONException e) {
						category = appNode.getString("category");
					}

					AppDescriptor app = new AppDescriptor(name, description,
							category, appNode.getString("package"));

					myAppsList.add(app);
				}
				// The previous current count becomes the old count, and then the new list size
				// becomes current. For example, loads of 5 and then 7 entries give getNewCount 2.
				propertiesDB.setValue("MyApps.OldNumber", propertiesDB.getValue(
						"MyApps.CurrentNumber", "0"));
				propertiesDB.setValue("MyApps.CurrentNumber",
						"" + myAppsList.size());
				return true;
			} catch (Exception e) {
				// A parse error leaves the stored counts unchanged and keeps any entries added
				// before the failure.
				e.printStackTrace();
			}
			// The list was downloaded, even if it could not be parsed
			return true;
		} catch (Exception e) {
		}
		// Reached only when the URL is malformed or the download fails.
		return false;
	}

	public int getNewCount() {
		// The result can be negative if the list shrank. For example, loads of 7 and then 5
		// entries give -2.
		int current = Integer.parseInt(propertiesDB.getValue(
				"MyApps.CurrentNumber", "0"), 10);
		int old = Integer.parseInt(propertiesDB
				.getValue("MyApps.OldNumber", "0"), 10);
		return current - old;
	}
}
