package com.dynamixsoftware;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ErrorAgent error-reporting service, which no registry serves: it sends
 * nothing, it only logs.
 */
public class ErrorAgent {
    private static final String TAG = "ErrorAgent";

    public static void register(Context context, long id) {
        Log.i(TAG, "register " + id);
    }

    public static void reportError(Throwable error, String info) {
        Log.w(TAG, "reportError " + info, error);
    }
}
