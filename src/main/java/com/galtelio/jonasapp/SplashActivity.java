/*
 * Shows the splash layout and then opens MainActivity in one of two ways. For three hard-coded
 * package names it plays a GIF a single time and starts the main screen from the animation's
 * completion callback. For any other package a background thread sleeps three seconds and then
 * starts it. Finishing in onPause takes the splash off the back stack once the next screen covers
 * it.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// change status bar color to app theme/accent color
		AppManager.setAppStatusBarColor(SplashActivity.this);

		setContentView();
	}

	// change the default animation for specific apps
	public boolean isClubHouseOnlineAppTarget() {
		String packageName = this.getPackageName();
		// True only when the running package equals one of three fixed names; every other build
		// takes the timed default path.
		return ((packageName.equals("com.droid.mobile.clubhouseonline"))
				|| (packageName.equals("com.droid.mobile.clubhouseonlineuat"))
				|| (packageName.equals("com.droid.mobile.clubhouseonlinestag")));
	}
	
	public void setContentView() {
		setContentView(R.layout.splash);

		// specific app animation overrides
		boolean isSplashTarget = isClubHouseOnlineAppTarget();

		if (isSplashTarget) {
			ImageView imageView = findViewById(R.id.imgSplash);
			GifDrawable gifFromResource = null;
			try {
				gifFromResource = new GifDrawable(getResources(), R.drawable.cho_gif);
				// A loop count of 1 plays the animation once, so the completion listener below
				// starts the main screen after that single pass.
				gifFromResource.setLoopCount(1);
				gifFromResource.setSpeed(1.0f);
			} catch (IOException e) {
				e.printStackTrace();
			}

			imageView.setImageDrawable(gifFromResource);

			gifFromResource.addAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationCompleted(int loopNumber) {
					final Intent i = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(i);
				}
			});
		} else {
			// default splash: wait three seconds, then open the main screen
			Thread timer = new Thread() {
				public void run() {
					// The finally block starts the main screen whether the sleep runs its full
					// 3000 ms or is interrupted.
					try {
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// start main launch activity / screen
						Intent openMainUI = new Intent(SplashActivity.this, MainActivity.class);
						startActivity(openMainUI);
					}
				}
			};
			timer.start();
		}
	}

	/**
	 * Each call runs setContentView() again, which on the default path starts another timer
	 * thread.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// rebuild the splash content
		setContentView();
	}

	/**
	 * Because the splash finishes here, pressing Back on the main screen does not come back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// kill this activity upon pause
		finish();
	}
}
