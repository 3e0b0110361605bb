package com.cybetro.lj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Keeps downloaded pictures of posts on disk, in the folder "name" of the app's cache. ImageHandler
 * downloads, scales and names each file; the key of a picture is that file name.
 */
public class DiskLruImageCache {
	private Context context;
	private File dir;
	private String salt;
	private int photoCount = 1;
	private boolean available;

	public DiskLruImageCache(Context context, String name) {
		this.context = context;
		dir = new File(Utils.getDiskCachePath(context), name); // where ImageHandler saves too
		available = dir.isDirectory() || dir.mkdirs();
	}

	/** Keeps the pictures of different posts apart, e.g. by the post's _id. */
	public void setUniqueKeySalt(String salt) {
		this.salt = salt;
	}

	/** How many pictures are loaded together; each is decoded smaller so that all fit in memory. */
	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	/** False when the cache folder can't be made. */
	public boolean isAvailable() {
		return available;
	}

	public String getKey(String url) {
		return new File(new ImageHandler(context, url, salt).getPath()).getName();
	}

	public boolean containsKey(String key) {
		return new File(dir, key).exists();
	}

	public Bitmap getBitmap(String key) {
		return decode(new File(dir, key).getPath());
	}

	/**
	 * Downloads the picture unless it is on disk already (or reload is set), then decodes it; null
	 * when it can't be had.
	 */
	public Bitmap loadBitmap(String url, boolean reload) {
		File file = new File(dir, getKey(url));
		if (reload || !file.exists()) {
			String path = new ImageHandler(context, url, salt).load();
			if (path != null)
				new File(path).renameTo(file);
		}
		return decode(file.getPath());
	}

	/** Halves the size until photoCount such bitmaps take at most an eighth of the heap. */
	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		long budget = Runtime.getRuntime().maxMemory() / 8 / Math.max(photoCount, 1);
		options.inSampleSize = 1;
		while ((long) options.outWidth * options.outHeight * 4 > budget * options.inSampleSize * options.inSampleSize)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
