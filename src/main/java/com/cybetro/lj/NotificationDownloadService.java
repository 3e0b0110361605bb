/*
 * Posts one notification per instance and updates it in place. show() posts an ongoing "saving"
 * entry, setFilePath() records where the picture went, and finish() replaces the entry with that
 * path or an error. Each instance takes the next value of a process-wide counter as its
 * notification id, so two downloads at once keep separate entries.
 */
package com.cybetro.lj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification of a picture being saved: "saving" while it downloads, then the saved file, or
 * the error when there is none.
 */
public class NotificationDownloadService {
	private static final String CHANNEL = "downloads";
	private static int lastId = 0;
	private Context context;
	private NotificationManager manager;
	/**
	 * The first instance gets id 1 and the second gets 2. show() and finish() of one instance both
	 * post under its id, so the second post replaces the first.
	 */
	private int id = ++lastId;
	private String filePath;

	public NotificationDownloadService(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.download), NotificationManager.IMPORTANCE_LOW));
	}

	public void show() {
		notify(android.R.drawable.stat_sys_download, context.getString(R.string.picture_saving), true);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void finish() {
		// filePath stays null unless setFilePath ran, and null selects the error text.
		notify(android.R.drawable.stat_sys_download_done, filePath != null ? context.getString(R.string.picture_saved, filePath) : context.getString(R.string.unknown_error), false);
	}

	@SuppressWarnings("deprecation")
	private void notify(int icon, String text, boolean ongoing) {
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(context.getString(R.string.what_do_picture_title))
				.setContentText(text)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing);
		// Channels exist only from API 26; before that the builder is used without one.
		if (Build.VERSION.SDK_INT >= 26)
			builder.setChannelId(CHANNEL);
		manager.notify(id, builder.getNotification());
	}
}
