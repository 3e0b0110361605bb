/*
 * Downloads an image from a URL and decodes it. If it is wider than the screen's shorter side
 * minus 300 pixels it is shrunk, then it is saved as PNG in an "ljreader" folder under the disk
 * cache path, and that file's path is returned. The file name comes from getKey, which uses the
 * salt and the URL's last path segment. The extension comes from that segment.
 */
package com.cybetro.lj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageHandler {
	private String url;
	private Context context;
	private int width=0, height=0;
	private int screenWidth;
	private File cacheDir;
	private String salt;
	private boolean inJustDecodeBounds;
	private String folder;
	
	public ImageHandler(Context c, String u, String s){
		context = c;
		url=u;
		salt= s;
		
		init();
	}
	
	private void init(){
		initScreenWidth();
		setDiskCacheDir();
	}
	
	/**
	 * screenWidth is the smaller display dimension, so the size limit is the same in either
	 * orientation; API 13 and later read it through getSize, older versions through the separate
	 * width and height getters.
	 */
	private void initScreenWidth(){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int x=0, y=0;
		if (Build.VERSION.SDK_INT>=13){
			Point size = new Point();
			display.getSize(size);
			x=size.x;
			y=size.y;
		}
		else {
			x=display.getWidth();
			y=display.getHeight();
		}
		screenWidth = x<y ? x : y;
	}
	
	public String getKey(){
		// Example: salt "u1" and segment "Photo-01.JPG" give "u1_photo-01.jpg", cut at the first
		// dot to "u1_photo-01", then reduced to "u1photo01"; only ASCII letters and digits remain
		// and the key is capped at 60 characters.
		String key = salt+"_"+Uri.parse(url).getLastPathSegment().toLowerCase();
		if (key.contains("."))
			key = key.substring(0, key.indexOf("."));
		
		key = key.replaceAll("[^a-zA-Z0-9]", "");
		if (key.length()>=60)
			key = key.substring(0, 60);
		
		return key;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	public String getPath(){
		String ext = ".png";
		String file = new File(Uri.parse(url).getLastPathSegment()).getName();
		
		if (file.contains(".")){
			// ext keeps its dot; with no dot in the name ".png" is appended, e.g. key "abc"
			// becomes "abc.png".
			ext = file.substring(file.lastIndexOf("."), file.length());
		}
		return  cacheDir + File.separator + getKey()+ext;
	}
	
	public String get(){
		return load();
	}
	
	/**
	 * Bad URLs and network errors are logged and leave the result null.
	 */
	public String load(){
		String path = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.setUseCaches(true);
			
			conn.connect();
			
			
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// inJustDecodeBounds is never assigned in this class, so it stays false and a full
			// bitmap is decoded.
			Bitmap bitmap = getBitmapFromStream(bis, inJustDecodeBounds);
			bis.close(); // gives the connection back
			if (bitmap!=null){
				File file = new File(getPath());
				try{
					FileOutputStream fOut = new FileOutputStream(file);
					// PNG is lossless, so the quality value 85 does not change the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
					fOut.flush();
					fOut.close();
					// The path is returned only once written; else it stays null.
					path = getPath();
				}
				catch (Exception e) {
					Log.e("checker", "EEEEEEEEEEEEEEEEEERRRRRRRRRRRRRRRRRRRRRRRRROOOOOOOOOOOOOOOOOOOOOOOOORRRRRRRRRRRRRRRRRRRRRRRRRRRRR");
					e.printStackTrace();
				}
			}
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return path;
	}
	
	private Bitmap getBitmapFromStream(BufferedInputStream bis, boolean justInfo){
		Bitmap bitmap = null;
		if (bis!=null){
			 BitmapFactory.Options options = new BitmapFactory.Options();
			 options.inJustDecodeBounds = justInfo;
			 try {
				 bitmap = BitmapFactory.decodeStream(bis, null, options);
			 }
			 catch (OutOfMemoryError e) {
				//try again
				bitmap=getBitmapFromStream(bis, justInfo);
			}
			 
			 if (bitmap!=null){
				 width= bitmap.getWidth();
				 height= bitmap.getHeight();
			 }
			 
			 // Example: with screenWidth 1080, a 2000x1000 image gives w = 780 and h =
			 // 780*1000/2000 = 390, and the stored width and height become the scaled size.
			 if (width>0 && screenWidth>0 && width>screenWidth-300){
					int w = (screenWidth-300); 
					int h = (w * height)/width;				
					
				 height = h;
				 width= w;
				 bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
			 }
		}
		return bitmap;
	}
	
	private void setDiskCacheDir(){
		String cachePath = Utils.getDiskCachePath(context);
		// The folder is not created here, so the FileOutputStream in load needs it to exist
		// already.
		cacheDir = new File(cachePath + File.separator + "ljreader");
	}
}
