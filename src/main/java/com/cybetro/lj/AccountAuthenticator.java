/*
 * Links this app's account type to the platform's account system. When an account of the type is
 * added, addAccount does not create the account itself. It answers with an intent for
 * LoginActivity, and the platform starts that screen. Every other request to the authenticator
 * returns null and does nothing.
 */
package com.cybetro.lj;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The system's entry to this app's account type: adding an account opens the login screen, which
 * adds it. Nothing else is offered.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Kept only to build the login intent in addAccount.
	 */
	private Context context;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		Bundle bundle = new Bundle();
		// A bundle holding KEY_INTENT tells AccountManager to start that activity for the caller.
		// The response object is not used, so the only answer is this bundle.
		bundle.putParcelable(AccountManager.KEY_INTENT, new Intent(context, LoginActivity.class));
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		return null;
	}
}
