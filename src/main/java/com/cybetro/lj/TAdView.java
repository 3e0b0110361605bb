package com.cybetro.lj;

/**
 * Stand-in for the ad slot of a screen: ads are not rebuilt, so it shows no ad and does nothing.
 */
public class TAdView {

	public static TAdView instance(BaseActivity activity) {
		return new TAdView();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
