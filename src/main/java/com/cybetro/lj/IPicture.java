/*
 * Downloads one image at a time into a cache directory through a single shared instance. Callers
 * set the post and the URL, then download() fetches the bytes and writes them to a file named from
 * the post id and the URL's last path segment. It also records that path, the name and the HTTP
 * status.
 */
package com.cybetro.lj;

import android.content.Context;
import android.net.Uri;

import com.cybetro.lj.models.Post;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class IPicture {
	
	private Post post;
	private String imageName;
	private String imageURL;
	private int responseCode;
	private String dirPath;
	private String imagePath;
	private static IPicture self;
	
	/**
	 * The first context passed fixes the cache directory for the whole process; later calls ignore
	 * their argument.
	 */
	public static IPicture inst(Context a){
		if (self == null)
			self = new IPicture(a);
		return self;
	}
	
	private IPicture(Context a){
		dirPath = Preferences.inst(a).cachePath();
		File dir = new File(dirPath);
        // mkdir creates only the last directory level, so the parent must already exist.
        if(!dir.isDirectory()){
	        dir.mkdir();
        }
	}
	
	public IPicture setPost(Post post){
		this.post = post;
		return this;
	}
	
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public String getImageName(){
		return imageName;
	}
	
	public String getImagePath(){
		return imagePath;
	}

	public String initImageName(String imgURL){
		Uri uri = Uri.parse(imgURL);
		// For post id 42 and a URL ending in /pics/cat.jpg the name is 42_cat.jpg; with no post
		// set the name starts with the underscore.
		return (post!=null ? post.get_id() : "") +"_"+ fileNameOf(uri.getLastPathSegment());
	}
	
	private static String fileNameOf(String segment){
		return segment == null ? null : new File(segment).getName();
	}
	
	public String getImagePath(String url){
		// dirPath and the name are joined without a separator, so dirPath must end with one for
		// the file to land inside the directory.
		return dirPath + initImageName(url);
	}
	
	public void setImageURL (String theURL) {
		imageURL = theURL;
	}
	
	public boolean download() {
		boolean ok = false;
		imageName = initImageName(imageURL);
		try {
			URL url = new URL(imageURL);
			imagePath = getImagePath(imageURL);
			File file = new File(imagePath);
			URLConnection ucon = url.openConnection();
			//Define InputStreams to read from the URLConnection.
			if (ucon instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection) ucon;
				// Only HTTP connections are status-checked; any code other than 200 returns false
				// before reading, with responseCode kept for the caller.
				responseCode = httpConnection.getResponseCode();
				if (httpConnection.getResponseCode() != 200) {
					return ok;
				}
			}
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			/*
	         * Read bytes to the Buffer until there is nothing more to read(-1).
	         */
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			// The whole body is buffered in memory before the file is opened, so a failed read
			// creates no file.
			while ((current = bis.read()) != -1){
				baf.append((byte) current);
			}
			bis.close(); // gives the connection back
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.close();
			ok=true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ok;
	}			
}
