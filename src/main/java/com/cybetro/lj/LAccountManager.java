package com.cybetro.lj;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * This app's accounts in the platform's AccountManager, under the app's own account type; the
 * password is kept there.
 */
public class LAccountManager {
	public static final String ACCOUNT_TYPE = "com.cybetro.lj";
	private AccountManager manager;

	public LAccountManager(Context context) {
		manager = AccountManager.get(context);
	}

	/**
	 * Holds no state of its own, so a fresh one is as good as a shared one.
	 */
	public static LAccountManager inst(Context context) {
		return new LAccountManager(context);
	}

	public AccountManager getAccountManager() {
		return manager;
	}

	public Account getAccount(String name) {
		return getAccounts().get(name);
	}

	public Map<String, Account> getAccounts() {
		Map<String, Account> accounts = new HashMap<String, Account>();
		for (Account account : manager.getAccountsByType(ACCOUNT_TYPE))
			accounts.put(account.name, account);
		return accounts;
	}

	public void addAccount(String user, String password, Bundle userData) {
		manager.addAccountExplicitly(new Account(user, ACCOUNT_TYPE), password, userData);
	}
}
