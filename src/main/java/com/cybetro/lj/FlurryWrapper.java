/*
 * Wraps the Flurry analytics agent. init stores the key and application and installs a default
 * uncaught-exception handler. Activities register through start_flurry_session and
 * stop_flurry_session, so a single Flurry session spans all of them. reportThrowable sends errors
 * as Flurry error events. init must run before any session call, because those calls pass the
 * stored application and key to the agent.
 */
package com.cybetro.lj;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

public class FlurryWrapper {
	/**
	 * fs is true while a Flurry session is open; alst holds one key per started activity, made
	 * from its class name plus its hash code.
	 */
	private static boolean fs=false;
	private static HashSet<String> alst = new HashSet<String>();

	private static String flurry_key;
	private static Application application;
	
	
	public static void init(Application app, String flurryKey){
		flurry_key = flurryKey;
		application = app;
		FlurryAgent.setCaptureUncaughtExceptions(false);
		Thread.setDefaultUncaughtExceptionHandler(new UEH());
		alst.clear();
	}


	
	public static void terminate(){
		stop_flurry_session(null);
		alst.clear();
	}
	
	public static void start_flurry_session(Activity a){
		FlurryAgent.setLogEnabled(true);
		String ac= null;
		if (a != null)
			ac = a.getClass().getName()+a.hashCode();
		
		// A session opens only when none is open and either no activity is given or none is
		// registered yet; later activities are simply added to the set.
		if (!fs && (ac == null || alst.size() == 0)){
			fs = true;
			// 3 * 60 * 1000 = 180000 ms is the continuation window passed to the agent.
			FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
			FlurryAgent.onStartSession(application, flurry_key);
		}

		if (ac != null)
			alst.add(ac);
	}

	public static void stop_flurry_session(Activity a){
		String ac= null;
		if (a != null)
			ac = a.getClass().getName()+a.hashCode();
		
		if (ac != null)
			alst.remove(ac);
		
		// The session ends once the last registered activity stops, or at once when no activity is
		// given, as in terminate.
		if (fs && (ac == null || alst.size() == 0)){
			fs = false;
			FlurryAgent.onEndSession(application);
		}
	}

	
	   public static final void reportThrowable(Throwable org_th, boolean uncaught, String log_key) {
		      try {
		         // tt receives the cause chain from the outermost throwable to the root, e.g. A
		         // caused by B caused by C gives [A, B, C]; the loop below walks it from the last
		         // entry back.
		         Vector<Throwable> tt = new Vector<Throwable>();
		         Throwable th =org_th;
		         
		         for (;;){
		            Throwable cause= th.getCause();
		            if (cause==null)
		               break;
		            tt.add(th);
		            th=cause;
		         }
		         tt.add(th);
		         String sh = "";
		         String model=android.os.Build.MODEL;
		         String version=android.os.Build.VERSION.RELEASE;
		         for (int k=tt.size()-1; k>=0;k--){
		            th=tt.elementAt(k);
		            String rs = "";
		            StackTraceElement[] st = th.getStackTrace();
		            
                  for (int i=0; i<st.length;i++){
			            boolean our = st[i].getClassName().startsWith(sh);
                     if (i==0 || our)
			               rs += " \nat " + st[i].toString().replace(sh, "");
			            else
				            if (!rs.endsWith("\n..."))
					            rs += "\n..." ;
			         }
			         if (k>0 && rs.indexOf(sh)<0)
			            continue;
		            String msg= th.getMessage();
		            if (msg==null)
		               msg = "";
			         rs = th.getClass().getName() + rs;
			         
			         String info = model+"|" + version +"|";
	                  if (log_key!=null)
                        info+= log_key;
			         info += "|" + msg;
			         FlurryAgent.onError(uncaught?"uncaught_error":"internal_error", rs, info);
			         // At most one error event is sent per call, because the loop stops after the
			         // first entry it reports.
			         break;
		         }
		      }
		      catch (Exception ex) {
				   // If building the report throws, two fallback events carry that exception's
				   // text and the original throwable's text, each with "DEAD" as info.
				   ex.printStackTrace();
		         FlurryAgent.onError("uncaught_error", ex.toString(), "DEAD");
		         FlurryAgent.onError(uncaught?"uncaught_error":"internal_error", org_th.toString(), "DEAD");
		      }
		   }

		   /**
		    * Installed by init, it keeps the handler that was the default when it was built. On a
		    * crash it opens a session, reports the crash, ends the session and then passes the
		    * crash on to that earlier handler.
		    */
		   static class UEH implements java.lang.Thread.UncaughtExceptionHandler {
		      private java.lang.Thread.UncaughtExceptionHandler def_ueh = java.lang.Thread.getDefaultUncaughtExceptionHandler();

		      @Override
		      public final void uncaughtException(java.lang.Thread t, Throwable th)
		      {
			      try {
                  start_flurry_session(null);
				      reportThrowable(th, true, null);
			      }
                finally {
                  terminate();
				      if (def_ueh!=null)
				    	  def_ueh.uncaughtException(t, th);
			      }
		      }
		   }
	
	public static void logEvent (String event, Map<String, String> params){
		if (!Distribution.isTest()){
			FlurryAgent.logEvent(event, params);
		}
	}
	
	public static void logEvent (String event){
		if (!Distribution.isTest()){
			FlurryAgent.logEvent(event);
		}
	}
	
	public static void onEvent(String event){
	}
	
}
