/*
 * Drives the start screen: it wires the payment logic, shows ads and store messages to users who
 * have not bought the app, and opens the other screens. initialization installs a combined Play
 * Store and AppLic strategy into the PaymentStatus singleton and initializes it before any
 * isAppPurchased check, and the other activities read that same singleton. loadMyApps fills the
 * static myApps list on a background thread and only then reveals the button that opens
 * MyAppsListActivity, which reads that list. The AppLic sync menu entry logs in through Facebook
 * and passes the user's id and name to AppLic before verifying ownership.
 */
package com.milarel.cardiotrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.cardiotrainer.helper.AppRater;
import com.milarel.cardiotrainer.helper.FacebookLoginHelper;
import com.milarel.cardiotrainer.helper.ICallback;
import com.milarel.cardiotrainer.payments.AppLicPaymentsStrategy;
import com.milarel.cardiotrainer.payments.FreeFullAppPaymentsStrategy;
import com.milarel.cardiotrainer.payments.PaymentStatus;
import com.milarel.cardiotrainer.payments.PlayStoreAndAppLicPaymentsStrategy;
import com.milarel.cardiotrainer.payments.PlayStorePaymentsStrategy;
import com.milarel.myapps.AppDescriptor;
import com.milarel.myapps.MyAppsLoader;
import com.dalvavel.adsdk.AdDisplay;
import com.dalvavel.adsdk.SetAdSize;

import java.util.List;
import java.util.Locale;

import pl.milarel.applicsdk.AppLic;
import pl.milarel.applicsdk.AppLicCallback;
import pl.milarel.applicsdk.AppLicMessageCallback;

@EActivity(R.layout.activity_main)
@OptionsMenu(R.menu.activity_main)
public class MainActivity extends SherlockActivity {
	
	private PaymentStatus paymentStatus = PaymentStatus.getInstance();
	private FacebookLoginHelper facebookLoginHelper;
	/**
	 * One AppLic client per activity, shared by the payment strategy built in initialization, the
	 * startup message check and the menu sync.
	 */
	private AppLic appLic = new AppLic("APPLIC_APP_ID");
	
	@ViewById(R.id.main_buyLB)
	protected View buyButton;
	
	/**
	 * Static so that MyAppsListActivity can read it; it stays null until loadMyApps succeeds.
	 */
	public static List<AppDescriptor> myApps;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The AppLic sync entry is made visible only when the default locale country is POL and
		// the app is not purchased; otherwise its visibility is left as the menu resource sets it.
		if (!"POL".equals(Locale.getDefault().getISO3Country())) {
		} else {
			if ( !paymentStatus.isAppPurchased() )
				menu.findItem(R.id.menu_applic_sync).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@AfterViews
	protected void initialization() {
		// Callback for ownership checks. EC_OK and EC_OK_WITH_INSTALL_BIND mean the user owns the
		// app, EC_NOT_OWNER means not bought, and EC_ALREADY_INSTALLED means the license is bound to
		// another phone. Any other result is reported as a connection error.
		AppLicCallback verificationCallback = new AppLicCallback() {
			
			@Override
			public void onResult(int result) {
				if ( (result == AppLic.EC_OK) ||
					 (result == AppLic.EC_OK_WITH_INSTALL_BIND)) {
					Toast.makeText(getApplicationContext(), "AppLic.pl - Jesteś właścicielem tej aplikacji", Toast.LENGTH_SHORT).show();
				} else if (result == AppLic.EC_NOT_OWNER) {
					Toast.makeText(getApplicationContext(), "AppLic.pl - Nie zakupiłeś tej aplikacji na portalu AppLic.pl", Toast.LENGTH_SHORT).show();
				} else if (result == AppLic.EC_ALREADY_INSTALLED) {
					Toast.makeText(getApplicationContext(), "AppLic.pl - Masz licencję na tą aplikację, ale została ona zainstalowana już na innym telefonie. Odblokuj instalacje w portalu AppLic.pl, przypisać licencje temu telefonowi.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "Wystąpił błąd połączenia...", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Callback used on a later check. Only EC_ALREADY_INSTALLED and EC_NOT_OWNER produce a
		// message; all others are silent.
		AppLicCallback silentVerificationCallback = new AppLicCallback() {
			
			@Override
			public void onResult(int result) {
				if (result == AppLic.EC_ALREADY_INSTALLED) {
					Toast.makeText(getApplicationContext(), "AppLic.pl - Masz licencję na tą aplikację, ale została ona zainstalowana już na innym telefonie. Odblokuj instalacje w portalu AppLic.pl, przypisać licencje temu telefonowi.", Toast.LENGTH_LONG).show();
				} if (result == AppLic.EC_NOT_OWNER) {
					Toast.makeText(getApplicationContext(), "AppLic.pl - Nie jesteś właścicielem licencji na tą aplikacjie.. Czemu aplikacja twierdzi, że wczesniej ją miałeś?", Toast.LENGTH_LONG).show();
				} 				
			}
		};
		
		// With isAppFree false, the combined strategy is installed and it carries both AppLic
		// callbacks; when the flag is true, the free strategy is used instead.
		boolean isAppFree = false;
		if (isAppFree) {
			paymentStatus.setPaymentsStrategy(new FreeFullAppPaymentsStrategy());
		} else {
			AppLicPaymentsStrategy applicStrategy = new AppLicPaymentsStrategy(appLic, verificationCallback, silentVerificationCallback);
			PlayStorePaymentsStrategy playStoreStrategy = new PlayStorePaymentsStrategy();
			paymentStatus.setPaymentsStrategy(new PlayStoreAndAppLicPaymentsStrategy(playStoreStrategy, applicStrategy));
		}
		
		// The strategy is set first, then initialize runs, then the purchase queries below follow,
		// all through the same singleton that the other activities read.
		paymentStatus.initialize(getApplicationContext());
		AppRater.app_launched(this);

		if (!paymentStatus.isAppPurchased()) {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// The banner width equals the display width, and its height is 75.
			AdDisplay ad = new AdDisplay(this, "AD_PUBLISHER_ID", new SetAdSize(width, 75));
			ad.setAnimationType("alpha");
			adLayout.addView(ad);
			// The buy button is made visible only on this unpurchased path.
			buyButton.setVisibility(View.VISIBLE);
			
			if (isOnline()) {
				// The message is queried only when a network is active or connecting; the callback
				// receives a title and a message to show.
				appLic.checkForMessage(new AppLicMessageCallback() {
	
					@Override
					public void onResult(String title, String message) {
						 AlertDialog alertDialog;
					     alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					     alertDialog.setTitle(title);
					     // The message is wrapped in a paragraph and parsed as HTML into a
					     // TextView with LinkMovementMethod, so links in it can be tapped; the
					     // view has 5 pixels of padding on each side and black text.
					     TextView msg = new TextView(MainActivity.this);
					     msg.setPadding(5, 5, 5, 5);
					     msg.setTextColor(Color.BLACK);
					     msg.setMovementMethod(LinkMovementMethod.getInstance());
					     msg.setText(Html.fromHtml("<p>"+message+"</p>"));
					     alertDialog.setView(msg);
					     // The listener is empty because an AlertDialog button closes its dialog
					     // by itself.
					     alertDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
					     });
					     alertDialog.show();
					}
				});
			}
		} else {
			if (isOnline()) {
				// Users who have already purchased are verified again at startup with true, while
				// the menu sync passes false.
				paymentStatus.verifyOwnership(true);
			}
		}
		
		facebookLoginHelper = new FacebookLoginHelper();
		facebookLoginHelper.initialize(getApplicationContext());
		
		loadMyApps();
	}
	
	@Background
	protected void loadMyApps() {
		MyAppsLoader myAppsLoader = new MyAppsLoader();
		if (myAppsLoader.initialize(getApplicationContext(), "com.milarel.cardiotrainer.CardioTrainer")) {
			myApps = myAppsLoader.getMyApps();
			showMyAppsButton();
		}
	}
	
	@UiThread
	protected void showMyAppsButton() {
		this.findViewById(R.id.main_my_apps).setVisibility(View.VISIBLE);
	}
	
	@Click(R.id.main_workout30LB)
	protected void btnClickWorkout30() {
		// Intents name the underscore-suffixed classes that AndroidAnnotations generates from
		// @EActivity classes; the constant under the workout_type key tells CustomTrainingActivity
		// which workout to run.
		Intent intent = new Intent(getApplicationContext(), CustomTrainingActivity_.class);
		intent.putExtra("workout_type", CustomTrainingActivity.WORKOUT_TYPE_30);
		startActivity(intent);
		
		if (!paymentStatus.isAppPurchased()) {
		}
	}
	
	@Click(R.id.main_workout45LB)
	protected void btnClickWorkout45() {
		Intent intent = new Intent(getApplicationContext(), CustomTrainingActivity_.class);
		intent.putExtra("workout_type", CustomTrainingActivity.WORKOUT_TYPE_45);
		startActivity(intent);
		
		if (!paymentStatus.isAppPurchased()) {
		}
	}
	
	@Click(R.id.main_infoLB)
	protected void btnClickInformation() { 
		Intent intent = new Intent(getApplicationContext(), InfoActivity_.class);
		startActivity(intent);
	}
	
	@Click(R.id.main_shareOnFacebookLB)
	protected void btnClickShareOnFB() {
		Intent postOnFacebookWallIntent = new Intent(this, ShareOnFacebook_.class);
		// The message text comes from a string resource and is sent under the facebookMessage key.
		String msg = getApplicationContext().getString(R.string.facbook_msg);
		postOnFacebookWallIntent.putExtra("facebookMessage", msg);
        startActivity(postOnFacebookWallIntent);
	}
	
	@Click(R.id.main_buyLB)
	protected void btnClickBuy() {
		// Outside POL locales the app is bought directly through PaymentStatus; POL locales open
		// the PaymentsPLActivity screen instead.
		if (!"POL".equals(Locale.getDefault().getISO3Country())) {
			paymentStatus.buyTheApp(this);
		} else {
			Intent intent = new Intent(getApplicationContext(), PaymentsPLActivity_.class);
			startActivity(intent);
		}
	}
	
	@OptionsItem(R.id.menu_applic_sync)
	protected void actionAppLicSync() {
		if (isOnline()) {
			// The callback runs only after a login completes; it hands the Facebook id and name to
			// AppLic before asking for ownership verification with false.
			facebookLoginHelper.login(this, new ICallback(){

				@Override
				public void command() {
					appLic.setUserData(facebookLoginHelper.getFacebookId(), facebookLoginHelper.getFacebookName());
					paymentStatus.verifyOwnership(false);
				}});
		} else {
			Toast.makeText(getApplicationContext(), "Musisz być online...", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Click(R.id.main_my_apps)
	protected void actionShowMyApps() {
		Intent intent = new Intent(this, MyAppsListActivity_.class);
		startActivity(intent);
	}
	
	/**
	 * Returns false when there is no active network; a network that is still connecting counts as
	 * online.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}

}
