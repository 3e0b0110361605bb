/*
 * Wraps the default SharedPreferences with typed getters and setters, each reading or writing one
 * key with its own default. inst keeps a single shared instance built from the first Context it
 * receives, and later contexts are ignored. Setters commit at once. The class also hands out
 * increasing data ids and spots the first launch after a version change by comparing stored
 * version names.
 */
package com.cybetro.lj;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dynamixsoftware.ErrorAgent;

import java.io.File;

public class Preferences {
	private Context context;
	private static Preferences self;
	/**
	 * Starts as the opposite of the stored reviewVisible flag, which defaults to true, so it is
	 * false by default.
	 */
	public boolean showReview = false;
	
	public Preferences(Context context){
		this.context = context;
		
		showReview = !getReviewVisible();
	}
	
	/**
	 * The Context from the first call is kept for the rest of the process.
	 */
	public static Preferences inst(Context context){
		if ( self == null )
			self = new Preferences(context);
		return self; 
	}
	
	private SharedPreferences getPrefs(){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private SharedPreferences.Editor getEditor(){
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}
	
	public void setAccount(String name){
		getEditor().putString("account", name).commit();
	}
	
	public LAccount getAccount(){
		String account = getPrefs().getString("account", null);
		return account != null ? LAccount.find(context, account) : null; 
	}
	
	
	public void logOut(){
		getEditor().remove("account").commit();
	}
	
	/**
	 * Returns one more than the larger of dataId and maxDataId, and stores it in both keys. For
	 * example, dataId 3 and maxDataId 7 give 8, so ids stay unique even after setDataId moves
	 * dataId back.
	 */
	public int setNewDataId(){
		int maxDataId = getPrefs().getInt("maxDataId", 0);
		int dataId = getPrefs().getInt("dataId", 0);
		
		dataId++;
		if ( maxDataId >= dataId ) dataId = maxDataId+1; 
		
		getEditor().putInt("dataId", dataId).commit();
		getEditor().putInt("maxDataId", dataId).commit();
		return dataId;
	}
	
	public int getDataId(){
		 return getPrefs().getInt("dataId", 0);
	}
	
	public void setDataId(int dataId){
		 getEditor().putInt("dataId", dataId).commit();
	}
	
	public boolean getHideRead(){
		return getPrefs().getBoolean("hideRead", false);
	}
	
	public boolean getUseReadability(){
		return getPrefs().getBoolean("readability", true);
	}
	
	public boolean startWebIfCantParsePost(){
		return getPrefs().getBoolean("startWebVersionIfCantParse", false);
	}
	
	public int getCountPosts(){
		// Stored as a string and parsed here, with a default of 20; Integer.valueOf throws
		// NumberFormatException on text that is not a number.
		return Integer.valueOf(getPrefs().getString("setting_count_posts", "20"));
	}
	
	public boolean hideDescription(){
		return getPrefs().getBoolean("hide_description", false);
	}
	
	public boolean smartPostParse(){
		return getPrefs().getBoolean("smart_post_parse", true);
	}
	
	public boolean niceDescription(){
		return getPrefs().getBoolean("nice_description", true);
	}
	
	public String cachePath(){
		// Used only when cache_path is unset: a ljreader folder on external storage.
		String filePath = Environment.getExternalStorageDirectory() +  File.separator + "ljreader" + File.separator;
		return getPrefs().getString("cache_path", filePath);	
	}
	
	public int fontSize(){
		return getPrefs().getInt("font_size", 16);
	}
	
	public void setFontSize(int progress){
		getEditor().putInt("font_size", progress).commit();		
	}
	
	public void setReviewVisible(boolean result){
		getEditor().putBoolean("reviewVisible", result).commit();
	}
	
	public boolean getReviewVisible(){
		return getPrefs().getBoolean("reviewVisible", true);
	}
	
	public boolean useInternalBrowser(){
		return getPrefs().getBoolean("internal_browser", true);
	}
	
	public long cacheLifeTime(){
		// Stored as a string and parsed to a long, with a default of 3600000.
		return Long.valueOf(getPrefs().getString("cache_life_time", "3600000"));
	}
	
	/**
	 * Returns true on the first call after versionName changes, including the very first launch,
	 * since the stored name defaults to empty. The new name is saved at once, so later calls
	 * return false. A lookup failure is reported and gives false.
	 */
	public boolean isFirstLaunchAfterUpdate(){
		boolean result = false;
		try {
		    PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    if ( !pinfo.versionName.equals(getLastAppVersion()) ){
		    	setLastAppVersion(pinfo.versionName);
		    	result = true; 
		    }
		      	    
		} catch (PackageManager.NameNotFoundException e) {
			ErrorAgent.reportError(e, null);
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getLastAppVersion(){
		return getPrefs().getString("LastAppVersion", "");
	}
	
	public void setLastAppVersion(String value){
		getEditor().putString("LastAppVersion", value).commit();
	}
	
	public int getTheme(){
		return getPrefs().getInt("theme", R.style.AppThemeLight);
	}
	
	public void setTheme(int theme){
		getEditor().putInt("theme", theme).commit();
	}
	
	public String cacheImagePath(){
		String filePath = Environment.getExternalStorageDirectory() +  File.separator + "livejournal" + File.separator;
		return getPrefs().getString("cache_image_path", filePath);	
	}
}
