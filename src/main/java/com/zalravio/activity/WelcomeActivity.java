/*
 * Shows the welcome image for two seconds, then notifies the server, opens either the first-guide
 * screen or the main screen, and finishes itself so Back does not return here.
 */
package com.zalravio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.zalravio.R;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.Utils;

public class WelcomeActivity extends Activity {

	private long beginTime;
	
	private static final long DURATION_TIME = 2000L;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.welcome_activity);
		// Alpha from 1 to 1 leaves the image unchanged; the animation acts only as a 2000 ms timer
		// whose end callback drives navigation.
		AlphaAnimation anim = new AlphaAnimation(1, 1);
		anim.setDuration(DURATION_TIME);
		anim.setFillAfter(true);
		anim.setAnimationListener(mAnimaListener);
		View appIconIv = findViewById(R.id.image_welcome);
		appIconIv.startAnimation(anim);
	}

	private Animation.AnimationListener mAnimaListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Both notifications use the application context because this activity finishes right
			// after.
			Utils.notifyServerCount(getApplicationContext());
			Utils.notifyServerTime(getApplicationContext());
			// A true first-guide status sends the user to the guide; otherwise they go straight to
			// the main screen.
			if (Utils.getFirstGuideStatus(WelcomeActivity.this)) {
				IntentUtil.startFirstGuideActivity(WelcomeActivity.this);
			} else {
				IntentUtil.startMainActivity(WelcomeActivity.this);
			}
			WelcomeActivity.this.finish();
		}
	};


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		// This stamp and onPause together add the visible time to Utils.addLifeTime.
		beginTime=SystemClock.elapsedRealtime();
		super.onResume();
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {		
		Utils.addLifeTime(SystemClock.elapsedRealtime()-beginTime);		
		super.onPause();		
	}
}
