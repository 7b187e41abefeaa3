/*
 * Shows an animated image and a text for one exercise at a time. The exercise is picked from a
 * spinner or stepped through with previous and next arrows that wrap around. Every path ends in
 * showInfo, which maps a position from 0 to 8 to a drawable and a string, stops the old frame
 * animation and starts the new one. The shared PaymentStatus singleton decides, when the views are
 * bound, whether an ad banner is added.
 */
package com.milarel.cardiotrainer;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ItemSelect;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.cardiotrainer.payments.PaymentStatus;
import com.dalvavel.adsdk.AdDisplay;
import com.dalvavel.adsdk.SetAdSize;

@EActivity(R.layout.activity_info)
@OptionsMenu(R.menu.activity_info)
public class InfoActivity extends SherlockActivity {
	
	@ViewById
	protected Spinner infoSelector;
	@ViewById
	protected ImageView infoImage;
	@ViewById
	protected TextView infoText;
	
	/**
	 * isAppPurchased is consulted only in initialization, so a purchase made while this screen is
	 * open does not remove the banner.
	 */
	private PaymentStatus paymentStatus = PaymentStatus.getInstance();
	
	@AfterViews
	protected void initialization() {
		if (!paymentStatus.isAppPurchased()) {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// The banner spans the full display width at a height of 75.
			AdDisplay ad = new AdDisplay(this, "AD_PUBLISHER_ID", new SetAdSize(width, 75));
			ad.setAnimationType("alpha");
			adLayout.addView(ad);
		}
		infoSelector.setSelection(0);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This also runs when focus is lost; the isRunning check keeps an animation that is
		// already playing from being started again.
		Drawable drawable = infoImage.getDrawable();
		if ( drawable instanceof AnimationDrawable)
		{
			AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
			if (!frameAnimation.isRunning())
				frameAnimation.start();
		}	
	}
	
	@OptionsItem(R.id.menu_back)
	protected void actionBack() {
		finish();
	}
	
	@ItemSelect(R.id.infoSelector)
	protected void onInformationSelection(boolean selected, int pos) {
		showInfo(pos);
	}
	
	@Click(R.id.previous_exercise)
	protected void onClickLeftArrow() {
		int pos = infoSelector.getSelectedItemPosition();
		// Wraps backwards: position 0 jumps to 8, the last position showInfo maps, and any other
		// position steps back one, so 3 becomes 2.
		if (pos > 0)
			pos--;
		else
			pos = 8;
		infoSelector.setSelection(pos);
		showInfo(pos);
	}
	
	@Click(R.id.next_exercise)
	protected void onClickRightArrow() {
		int pos = infoSelector.getSelectedItemPosition();
		// Mirrors the left arrow: 8 wraps to 0 and any lower position advances by one.
		if (pos < 8)
			pos++;
		else
			pos = 0;
		infoSelector.setSelection(pos);
		showInfo(pos);
	}
	
	private void showInfo(int pos) {
		// A position outside 0 to 8 matches no branch below, so these defaults stay.
		int resImg = 0;
		int resTxt = R.string.info_ex1;

		// Position n selects the pair for exercise n+1; for example, pos 3 gives ex4_anim and
		// info_ex4.
		if (pos == 0) {
			resImg = R.drawable.ex1_anim; 
			resTxt = R.string.info_ex1;
		}
		if (pos == 1) {
			resImg = R.drawable.ex2_anim; 
			resTxt = R.string.info_ex2;
		}
		if (pos == 2) {
			resImg = R.drawable.ex3_anim; 
			resTxt = R.string.info_ex3;
		}
		if (pos == 3) {
			resImg = R.drawable.ex4_anim; 
			resTxt = R.string.info_ex4;
		}
		if (pos == 4) {
			resImg = R.drawable.ex5_anim; 
			resTxt = R.string.info_ex5;
		}
		if (pos == 5) {
			resImg = R.drawable.ex6_anim; 
			resTxt = R.string.info_ex6;
		}
		if (pos == 6) {
			resImg = R.drawable.ex7_anim; 
			resTxt = R.string.info_ex7;
		}
		if (pos == 7) {
			resImg = R.drawable.ex8_anim; 
			resTxt = R.string.info_ex8;
		}
		if (pos == 8) {
			resImg = R.drawable.ex9_anim; 
			resTxt = R.string.info_ex9;
		}
			
		// The animation now on screen is stopped before its drawable is replaced, so only the new
		// one keeps running.
		Drawable drawable = infoImage.getDrawable();
		if ( drawable instanceof AnimationDrawable)
		{
			AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
			frameAnimation.stop();
		}	
		infoText.setText(resTxt);
		drawable = getResources().getDrawable(resImg);
		infoImage.setImageDrawable(drawable);
		// Requests a collection once the old drawable is no longer set; the VM may ignore the
		// request.
		System.gc();
		// A frame animation is started right away; any other drawable type is only displayed.
		if ( drawable instanceof AnimationDrawable)
		{
			AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
			frameAnimation.start();
		}			
	}
}
