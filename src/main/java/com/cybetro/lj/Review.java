/*
 * Keeps a running total of foreground time across sessions and decides when to ask for a rating.
 * onResume must come before onPause: onResume records a start time and reloads the stored total,
 * and onPause adds the elapsed time and saves it. getReview turns true once the total reaches the
 * limit while prompts are still visible, and resets the total. showReview opens the store page and
 * hides further prompts on OK, or finishes the activity on Cancel.
 */
package com.cybetro.lj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Calendar;

@SuppressLint("InlinedApi")
public class Review {
	private Context context;
	private static Review self = null;
	/**
	 * Fifteen minutes in milliseconds; debug mode lowers it to one minute in the constructor.
	 */
	private static long timeLimitForReview = 1000*60*15;
	private long timeSession = 0; 
	private long startTime;
	private static boolean isDebug = false;
	
	public Review(Context context){
		this.context = context;
		
		if ( isDebug )
			timeLimitForReview = 1000*60;
	}
	
	/**
	 * Keeps the Context from the first call for every later caller.
	 */
	public static Review getInstance(Context context){
		if ( self == null )
			self = new Review(context);
		return self;
	}
	
	public void onResume(){
		long ts = Calendar.getInstance().getTimeInMillis();
		startTime = ts;
		timeSession = getTimeSession();
	}
	
	private long getTimeSession(){
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("timeSessionTotal", 0);
	}
	
	private void setTimeSession(long ts){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("timeSessionTotal", ts).commit();
	}
	
	public void onPause(){
		long ts = Calendar.getInstance().getTimeInMillis();
		// Relies on startTime from the preceding onResume.
		timeSession += ts-startTime;
		setTimeSession(timeSession);
		
	        System.out.println("review session lasts "+(int)timeSession/1000+" seconds");
	}
	
	/**
	 * True only for the Google distribution.
	 */
	public boolean isAvailable(){
		boolean result = false;
		
		if ( Distribution.isGoogle() ) 
			result = true;
		
		return result;		
	}
	
	public boolean isVisible(){
		return isAvailable() && Preferences.inst(context).getReviewVisible(); 
	}
	
	public boolean getReview(){
		// A total of 900000 ms meets the default limit. The total then resets to 0, so the next
		// prompt waits another full period.
		boolean review = timeSession >= timeLimitForReview && isVisible(); 
		if ( review ){
			timeSession = 0;
			setTimeSession(timeSession);
		}
		return review;
	}		
	
	 public void showReview(final Activity activity){
			AlertDialog.Builder dialogBuilder = Theme.getAlertBuilder(activity);		
			dialogBuilder.setCancelable(false);
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					FlurryWrapper.logEvent("Review_Back");
					}
			});
			dialogBuilder.setTitle(context.getResources().getString(R.string.rate_title))
				.setMessage(context.getResources().getString(R.string.rate_message))
				.setNegativeButton(context.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if (dialog != null)
							dialog.dismiss();
						
						activity.finish();
				}
			}).setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The market: URI needs an installed store app; when none handles it, the
						// web store page opens instead.
						try {							
							context.startActivity(new Intent
									(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName())));
						} catch (ActivityNotFoundException anfe) {
							context.startActivity(
									new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName())));
						}
						// Only OK turns prompts off. Cancel leaves reviewVisible as it was and
						// finishes the activity.
						Preferences.inst(context).setReviewVisible(false); 
						if ( dialog != null)
							dialog.dismiss();						
				}
			});
			
			dialogBuilder.create();
			dialogBuilder.show();
			
			FlurryWrapper.logEvent("Review_Show");
	  }
 

}
