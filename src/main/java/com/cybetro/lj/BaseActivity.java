/*
 * Common base for the app's screens. onCreate registers the activity in App.activityStack, applies
 * the saved theme, and may show what's-new and review prompts. Pause, resume and destroy are
 * forwarded to the review and ad views, and analytics sessions follow start and stop. It also
 * builds the shared options menu. restart() recreates every tracked activity with the isRestarted
 * extra, which onResume reads once.
 */
package com.cybetro.lj;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class BaseActivity extends SherlockFragmentActivity {

	protected boolean isRestarted;
	protected Menu menu;
	public TAdView adView;
	protected FrameLayout root;
	private Review review;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.activityStack.add(this);
		// Applied after super.onCreate but before subclasses inflate their layouts, so their views
		// pick up the chosen theme.
		setTheme(Preferences.inst(this).getTheme());

		initActionBar();

		review = Review.getInstance(this);
		boolean changedVersion = Preferences.inst(this).isFirstLaunchAfterUpdate();
		if (changedVersion) {
			new WhatsNew(this);
		}
	}

	protected void initActionBar() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;

		// Ids 100-103 are matched in onMenuItemSelected; the theme item's order 99 places it
		// before the others.
		menu.add(0, 100, 100, R.string.ab_settings);
		menu.add(0, 101, 100, R.string.ab_about);
		// Log out is offered only for a logged-in session.
		if (LSession.isLoggedIn())
			menu.add(0, 102, 100, R.string.ab_log_out);
		menu.add(0, 103, 99, R.string.ab_theme);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 100:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, 0);
			break;

		case 101:
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;

		case 102:
			// After logging out, the stories screen is opened and this screen is finished.
			LAccount.logOut(this);
			intent = new Intent(this, StoriesActivity.class);
			startActivity(intent);
			finish();
			break;

		case 103:
			Theme theme = new Theme(this);
			theme.showChooser();
			break;

		case android.R.id.home: {
			finish();
			return true;
		}
		}

		// Handled items still reach the superclass; only home returns early.
		return super.onMenuItemSelected(featureId, item);
	}


	protected Drawable getDrawableByAttr(int attr) {
		return getResources().getDrawable(getResId(attr));
	}

	/**
	 * Resolves a theme attribute to the resource id it points at, following references.
	 */
	protected int getResId(int attr) {
		TypedValue typeValue = new TypedValue();
		getTheme().resolveAttribute(attr, typeValue, true);
		return typeValue.resourceId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (review != null && review.isVisible())
			review.onPause();

		if (adView != null)
			adView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRestarted = getIntent().getBooleanExtra("isRestarted", false);
		// Removing the extra makes the flag true only for the first resume after a restart.
		getIntent().removeExtra("isRestarted");

		if (review != null && review.isVisible()) {
			review.onResume();
			// Shown one second after resume rather than during it.
			if (review.getReview())
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						review.showReview(BaseActivity.this);
					}
				}, 1000);
		}
		

		if (adView != null)
			adView.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!Distribution.isTest())
			FlurryWrapper.start_flurry_session(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!Distribution.isTest())
			FlurryWrapper.stop_flurry_session(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null)
			adView.onDestroy();
		App.activityStack.remove(this);
	}

	/**
	 * Writes text to temp/<name>.txt on external storage; a failure is only logged, never thrown.
	 */
	protected final void putInFile(String html, String name) {
		try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory() + "/temp/" +name+ ".txt"))) {
			out.write(html);
			Log.e("checker", name + " created");
		} catch (IOException e) {
			Log.e("checker", name + " failed");
		}

	}

	/**
	 * Iterates a copy so adds and removes made to App.activityStack during the loop do not disturb
	 * it; each old instance is re-added after it is told to restart.
	 */
	public void restart() {
		@SuppressWarnings("unchecked")
		ArrayList<BaseActivity> newActivityStack = (ArrayList<BaseActivity>) App.activityStack.clone();
		App.activityStack.clear();

		for (BaseActivity activity : newActivityStack) {
			activity.onCustomRestart();
			App.activityStack.add(activity);
		}
	}

	/**
	 * Finishes this instance and starts the same intent again with isRestarted set; the zero
	 * transitions and no-animation flag make the swap instant.
	 */
	private void onCustomRestart() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		intent.putExtra("isRestarted", true);
		overridePendingTransition(0, 0);
		startActivity(intent);
	}


	public FrameLayout getRoot() {
		return root;
	}
	
	/**
	 * Unlike getResId, returns the resolved value itself, such as a color.
	 */
	protected final int getColorCustom(int color) {
		TypedValue typeValue = new TypedValue();
		getTheme().resolveAttribute(color, typeValue, true);
		return typeValue.data;
	}


	/**
	 * Kills this app's own process 1.5 seconds later.
	 */
	public void kill() {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, 1500);
	}

}
