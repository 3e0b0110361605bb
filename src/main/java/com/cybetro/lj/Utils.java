/*
 * Holds static helpers for relative post times, pixel-to-dp conversion, rounded image options and
 * the disk cache folder.
 */
package com.cybetro.lj;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;

public class Utils {

	/**
	 * The time of a post, given in seconds, relative to now, e.g. "2 hours ago".
	 */
	public static String getPrettyTime(long seconds) {
		// Seconds become milliseconds for DateUtils. For example, 7200 seconds before now gives
		// 7,200,000 ms, shown as "2 hours ago". Nothing finer than minutes is shown.
		return DateUtils.getRelativeTimeSpanString(seconds * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static float convertPixelsToDp(float px, Context context) {
		// densityDpi over 160 is the pixels per dp. At 320 dpi the factor is 2, so 100 px gives 50
		// dp.
		return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	public static DisplayImageOptions getRoundedDisplayImageOptions(int radius) {
		return new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(radius))
				.build();
	}

	/** The external cache when mounted or not removable, otherwise the internal one. */
	public static String getDiskCachePath(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable() ? getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();
	}

	public static boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}
