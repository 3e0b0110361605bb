package com.cybetro.lj;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Shows the notification on the constructing thread and saves in the background. onPostExecute
 * hands the saved path (null when saving failed) to the notification and finishes it.
 */
public class SaveImageTask extends AsyncTask<Void, Void, Void> {
	private NotificationDownloadService notify;
	private Context context;
	private Uri uri;
	private ImageSaver saver;
	private boolean saved;
	
	
	public SaveImageTask(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
		
		notify = new NotificationDownloadService(context);
		notify.show();		
	}

	@Override
	protected Void doInBackground(Void... params) {
		saver = new ImageSaver(context, uri);
		saved = saver.save();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		notify.setFilePath(saved ? saver.getFullPath() : null);
		notify.finish();
	}

}
