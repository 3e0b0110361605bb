/*
 * Shows the preference screen in the saved theme and puts the device-dependent folder defaults
 * into the two path items. It also turns the clear_cache item into a button that shows the cache
 * size and empties the cache through DBManager.
 */
package com.cybetro.lj;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.cybetro.lj.data.DBManager;
import com.cybetro.lj.tasks.DirectorySizeTask;
import com.cybetro.lj.tasks.Tasks;

/**
 * The preferences Preferences reads, under its keys (res/xml/preferences.xml), and the cache item.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, or the screen is built with the default
		// theme.
		setTheme(Preferences.inst(this).getTheme());
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The folders' defaults depend on the device, so they are filled in here.
		((EditTextPreference) findPreference("cache_path")).setText(Preferences.inst(this).cachePath());
		((EditTextPreference) findPreference("cache_image_path")).setText(Preferences.inst(this).cacheImagePath());

		final Preference cache = findPreference("clear_cache");
		// The size is computed by a task and written into the summary when the task completes.
		// Until then, or if the task is cancelled, the summary keeps whatever the XML gave it.
		new DirectorySizeTask(this, new Tasks.OnCompleteListener<String>() {
			@Override
			public void onComplete(String size) {
				cache.setSummary(getString(R.string.settings_cache_size, size));
			}

			@Override
			public void onCancel() {
			}
		}).execute();

		cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DBManager.inst(SettingsActivity.this).clearCache();
				Toast.makeText(SettingsActivity.this, R.string.settings_cache_cleared, Toast.LENGTH_SHORT).show();
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
}
