/*
 * Lets the user pick one of two themes in a single-choice dialog, and builds dialogs that use the
 * theme saved in Preferences. The theme is stored as a style resource id, and THEMES and NAMES are
 * matched by index.
 */
package com.cybetro.lj;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

public class Theme {
	// The app's themes and their names, in the chooser's order.
	private static final int[] THEMES = { R.style.AppThemeLight, R.style.AppThemeDark };
	private static final int[] NAMES = { R.string.theme_light, R.string.theme_dark };

	private BaseActivity activity;

	public Theme(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Lists the themes; choosing another one saves it and restarts the open screens.
	 */
	public void showChooser() {
		final int current = Preferences.inst(activity).getTheme();
		String[] names = new String[NAMES.length];
		// Stays 0, the first theme, when the saved id matches neither entry.
		int checked = 0;
		for (int i = 0; i < NAMES.length; i++) {
			names[i] = activity.getString(NAMES[i]);
			if (THEMES[i] == current)
				checked = i;
		}

		getAlertBuilder(activity).setTitle(R.string.ab_theme)
		.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Picking the theme already in use only closes the dialog. Otherwise the choice is
				// saved before the restart, so the new screens read it.
				if (THEMES[which] != current) {
					Preferences.inst(activity).setTheme(THEMES[which]);
					activity.restart();
				}
			}
		})
		.show();
	}

	public static AlertDialog.Builder getAlertBuilder(Context context) {
		return new AlertDialog.Builder(themed(context));
	}

	public static ProgressDialog getProgressDialog(Context context) {
		return new ProgressDialog(themed(context));
	}

	/**
	 * Wrapping lets a dialog use the saved theme even when the given context carries another.
	 */
	private static Context themed(Context context) {
		return new ContextThemeWrapper(context, Preferences.inst(context).getTheme());
	}
}
