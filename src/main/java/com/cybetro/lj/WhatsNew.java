package com.cybetro.lj;

/**
 * The dialog of what this version changed; BaseActivity shows it once after an update.
 */
public class WhatsNew {

	public WhatsNew(BaseActivity activity) {
		Theme.getAlertBuilder(activity)
		.setTitle(R.string.whats_new_title)
		.setMessage(R.string.whats_new_text)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
}
