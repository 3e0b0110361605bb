/*
 * Holds build-wide distribution constants and uses the distributor string to choose the store page
 * for the paid version, which showPremiumDialog offers in an alert with buy and cancel buttons.
 */
package com.cybetro.lj;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class Distribution {
	public final static boolean isPremium = false;
	public final static String name = "ljreader";
	public final static String distributor = "google"; //google; amazon
	private static boolean isTest = false;
	
	public static boolean isGoogle(){
		return distributor.equals("google");
	}
	
	public static boolean isAmazon(){
		return distributor.equals("amazon");
	}
	
	public static boolean isTest(){
		return isTest;
	}
	
	/**
	 * Returns false and shows nothing when no store matches the distributor. A msg of 0 selects
	 * the default premium message, and any other value is used as a string resource id. Buy opens
	 * the URL held in the resource that getPremiumUrlId returns.
	 */
	public static boolean showPremiumDialog(final Context context, int msg){
		int id = getPremiumUrlId();
		if (id!=-1){
			if (msg==0)
				msg=R.string.premium_dialog_message;
			Theme.getAlertBuilder(context)
			.setTitle(context.getResources().getString(R.string.premium_dialog_title))
			.setMessage(context.getResources().getString(msg))
			.setPositiveButton(context.getResources().getString(R.string.buy), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(getPremiumUrlId())));
					context.startActivity(intent);
				}
			})
			.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
			
			return getPremiumUrlId()!=-1;
		} 
		
		return false;	
	}
	
	/**
	 * Returns -1 when the distributor string is neither of the two values checked here.
	 */
	public static int getPremiumUrlId(){
		int id = -1;
		
		if (Distribution.isGoogle())
			id= R.string.google_paid;
		else if (Distribution.isAmazon())
			id=R.string.amazon_paid;
		
		return id;
	}
	
}
