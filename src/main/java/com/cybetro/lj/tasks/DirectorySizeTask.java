/*
 * Background task that sums the size of the cache directory from Preferences, recursing into
 * subdirectories, and returns it as a human-readable string.
 */
package com.cybetro.lj.tasks;

import android.content.Context;

import com.cybetro.lj.Preferences;

import java.io.File;
import java.io.IOException;

public class DirectorySizeTask extends MainTasks<String> {
	
	public DirectorySizeTask(Context context, Tasks.OnCompleteListener<String> listener) {
		super(context, listener);
	}

	@Override
	protected void initTask() {
		task = new Tasks.Task<String>(context, listener) {

			@Override
			public String runTask() throws IOException{

				File file = new File(Preferences.inst(context).cachePath());
				long length = getDirectorySize(file, 1);
				
				if (length < 1024) 
					return  length + " B";
			    
				// human-readable size with a binary unit prefix
				int exp = (int) (Math.log(length) / Math.log(1024));
				// exp counts whole steps of 1024: 1536 bytes gives exp 1, prefix K and "1.5 KB";
				// the decimal separator follows the default locale.
				String pre = "" + "KMGTPE".charAt(exp-1);
				return  String.format("%.1f %sB", length / Math.pow(1024, exp), pre);
			}
		};
	}

	private long getDirectorySize(File directory, long blockSize) {
		long size = 0;
		
	    if (directory == null || !directory.isDirectory())
	        return size;
	    File[] files = directory.listFiles();
	    if (files == null)
	        return size;

	    size = directory.length();
	    // With blockSize 1 each file counts as its length plus one byte, e.g. 10 bytes count as
	    // 11; each directory adds its own length().
	    for (File file : files)
	        if (file.isDirectory())
	            size += getDirectorySize(file, blockSize);
	        else
	            size += (file.length() / blockSize + 1) * blockSize;

	    return size;
	}
}
