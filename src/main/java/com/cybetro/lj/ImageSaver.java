/*
 * Copies an image from a URL into the cache image folder under its own file name, then asks
 * MediaScannerWrapper to scan the saved file.
 */
package com.cybetro.lj;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageSaver {
	private Uri uri;
	private Context context;
	private String fileName;
	private String fullPath;
	
	public ImageSaver(Context c, Uri u){
		context = c;
		uri = u; 
		// The folder is created, with its parents, in the constructor; fullPath becomes the full
		// file path only once the name is appended below.
		fileName = fileNameOf(uri.getLastPathSegment());
		fullPath = Preferences.inst(context).cacheImagePath()+File.separator;
		File dir = new File(fullPath);
        if(!dir.isDirectory()){
            dir.mkdirs();
        }
		fullPath+=fileName;
	}
	
	/** False when the picture could not be saved; then nothing is scanned. */
	public boolean save(){
		if (!download())
			return false;
		MediaScannerWrapper scanner = new MediaScannerWrapper(context, fullPath, null, false);
		scanner.scan();
		return true;
	}
	public String getFullPath(){
		return fullPath;
	}
	
	private static String fileNameOf(String segment){
		return segment == null ? null : new File(segment).getName();
	}
	
	private boolean download(){
		try {
			URL url = new URL(uri.toString());
			InputStream is = url.openStream();
			DataInputStream dis =new DataInputStream(is);
			byte[] buffer = new byte[1024];
			int length;
			FileOutputStream fos = new FileOutputStream( new File(fullPath));
			// Copies 1024-byte chunks until the end of the stream, writing only as many bytes as
			// each read returned.
			while ( (length = dis.read(buffer))>0){
				fos.write(buffer, 0, length);
			}
			fos.close();
			dis.close();
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a bad URL or any I/O error, and save uses this false to skip the scan.
		return false;
	}
}
