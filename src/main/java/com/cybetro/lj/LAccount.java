/*
 * Wraps an Android account looked up by user name through LAccountManager, and reads or writes its
 * password and user data through the system AccountManager; logOut clears the session, the
 * preferences and the stored categories.
 */
package com.cybetro.lj;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.Handler;

public class LAccount {
	public enum Params{
		AVATAR
	}
	
	private LAccountManager manager;
	private Account account;
	private String name;
	
	public LAccount(Context context, String username) {
		name=username;
		manager = LAccountManager.inst(context);
		// account can be null when the name is unknown; only the remove methods check for that, so
		// use find or exists before the getters.
		account = manager.getAccount(username);
	}
	
	public static LAccount find(Context context, String username){
		// Returns null rather than an LAccount with no account behind it.
		return exists(context, username) ? new LAccount(context, username) : null;
	}
	
	public static boolean exists(Context context, String username){
		return LAccountManager.inst(context).getAccounts().containsKey(username);
	}
	
	public void removeAccount(){
		if (account!=null)
			manager.getAccountManager().removeAccount(account, null, new Handler());
	}
	
	public void removeAccount(AccountManagerCallback<Boolean> callback){
		if (account!=null)
			manager.getAccountManager().removeAccount(account, callback, new Handler());
	}
	
	public String getName(){
		return name;
	}
	
	public String getPassword(){
		return manager.getAccountManager().getPassword(account);
	}
	
	public String getTokenSecret(){
		return manager.getAccountManager().getPassword(account);
	}
	
	public void setParam(Params param, String value){
		// User data keys are the enum constant names, e.g. Params.AVATAR is stored under "AVATAR".
		manager.getAccountManager().setUserData(account, param.toString(), value);
	}
	
	public String getParam(Params param){
		return manager.getAccountManager().getUserData(account, param.toString());
	}
	
	public Account getAccount(){
		return account;
	}
	
	public static void logOut(Context context) {
		LSession.logOut(context);
		Preferences.inst(context).logOut();
		App.db.removeCategories();
	}
}
