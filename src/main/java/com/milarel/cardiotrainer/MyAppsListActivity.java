/*
 * Lists the apps loaded into MainActivity.myApps and opens the store page of the app that is
 * tapped. The MainActivity button that opens this screen is shown only after that static list has
 * been filled. Users who have not purchased the app also see a full-width ad banner, decided by
 * the PaymentStatus singleton when the views are bound.
 */
package com.milarel.cardiotrainer;

import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.cardiotrainer.adapter.MyAppsListAdapter;
import com.milarel.cardiotrainer.payments.PaymentStatus;
import com.milarel.myapps.AppDescriptor;
import com.dalvavel.adsdk.AdDisplay;
import com.dalvavel.adsdk.SetAdSize;

import java.util.List;

@EActivity(R.layout.activity_myapps_list)
@OptionsMenu(R.menu.activity_info)
public class MyAppsListActivity extends SherlockActivity {
	
	private PaymentStatus paymentStatus = PaymentStatus.getInstance();
	
	@ViewById(R.id.myapps_list)
	protected ListView myAppsListView;
	
	@AfterViews
	protected void initialize() {
		if (!paymentStatus.isAppPurchased()) {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			AdDisplay ad = new AdDisplay(this, "AD_PUBLISHER_ID", new SetAdSize(width, 75));
			ad.setAnimationType("alpha");
			adLayout.addView(ad);
		}
		loadAppsToUI();
	}
	
	private void loadAppsToUI() {
		List<AppDescriptor> apps = MainActivity.myApps;
		// Passing an empty array to toArray makes it allocate a new array sized to the list for
		// the adapter.
		MyAppsListAdapter adapter = new MyAppsListAdapter(this, apps.toArray(new AppDescriptor[]{}));
		myAppsListView.setAdapter(adapter);
	}
	
	@OptionsItem(R.id.menu_back)
	protected void actionBack() {
		finish();
	}
	
	@ItemClick(R.id.myapps_list)
	protected void actionAppClicked(AppDescriptor appDescriptor) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + appDescriptor.getPackageName()));
		startActivity(intent);
	}
}
