package com.cybetro.lj;

import android.content.Context;

/**
 * The logged-in account of this process, restored from the account name saved in Preferences;
 * null when nobody is logged in.
 */
public class LSession {
	private static LAccount account;

	public static void restore(Context context) {
		account = Preferences.inst(context).getAccount();
	}

	public static boolean isLoggedIn() {
		return account != null;
	}

	public static String getUserName() {
		return account == null ? null : account.getName();
	}

	public static LAccount getAccount() {
		return account;
	}

	/**
	 * Removes the account, with its password, from the AccountManager. Call it on a Looper thread.
	 */
	public static void logOut(Context context) {
		if (account != null)
			account.removeAccount();
		account = null;
	}
}
