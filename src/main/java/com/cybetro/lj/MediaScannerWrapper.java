package com.cybetro.lj;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands a saved file, or every file of a folder, to the platform's media scanner, so galleries
 * list it. A null mime type lets the scanner tell it from the extension.
 */
public class MediaScannerWrapper {
	private Context context;
	private String path, mimeType;
	private boolean isFolder;

	public MediaScannerWrapper(Context context, String path, String mimeType, boolean isFolder) {
		this.context = context;
		this.path = path;
		this.mimeType = mimeType;
		this.isFolder = isFolder;
	}

	public void scan() {
		File[] files = isFolder ? new File(path).listFiles() : new File[] {new File(path)};
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++)
			paths[i] = files[i].getPath();
		MediaScannerConnection.scanFile(context, paths, new String[] {mimeType}, null);
	}
}
