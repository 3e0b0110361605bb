/*
 * Sets up process-wide state at application start: restores the saved session, configures the
 * shared image loader, starts analytics and error reporting outside test builds, and opens the
 * database. It also holds the static list that BaseActivity uses to track live activities.
 */
package com.cybetro.lj;

import android.app.Application;

import com.dynamixsoftware.ErrorAgent;
import com.cybetro.lj.data.DBManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

public class App extends Application {
	public static DBManager db;
	/**
	 * BaseActivity adds itself in onCreate and removes itself in onDestroy; restart() walks this
	 * list.
	 */
	public static ArrayList<BaseActivity> activityStack = new ArrayList<BaseActivity>();

	@Override
	public void onCreate() {
		super.onCreate();
		LSession.restore(this);

		// LIFO processing loads the newest requested images first; the memory cache keeps one size
		// per image; disk files are named by MD5.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.enableLogging() // Not necessary in common
		.build();


		if (!Distribution.isTest()) {
			FlurryWrapper.init(this, "YOUR_FLURRY_API_KEY");
			ErrorAgent.register(this, 0L);
		}

		// The configuration must be built first; the loader singleton is used only after this
		// init.
		ImageLoader.getInstance().init(config); 

		db = DBManager.inst(this);
	}



}
