/*
 * Background task that loads a bitmap for the set url through a DiskLruImageCache named
 * "ljreader", using the set post's row id as the key salt and a photo count of 1.
 */
package com.cybetro.lj.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import com.cybetro.lj.DiskLruImageCache;
import com.cybetro.lj.models.Post;

import java.io.IOException;

public class ImageLoader extends MainTasks<Bitmap> {
    private String url;
    private Post post;

    public ImageLoader(Context context, Tasks.OnCompleteListener<Bitmap> listener) {
        super(context, listener);
    }

    public ImageLoader setPost(Post post){
        this.post = post;
        return this;
    }


    public ImageLoader setUrl(String url){
        this.url = url;
        return this;
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<Bitmap>(context, listener) {
            @Override
            public Bitmap runTask() throws IOException{
                DiskLruImageCache diskLruImageCache = new DiskLruImageCache(context, "ljreader");
                // setPost must be called before the task runs, since the post is dereferenced
                // here; an unsaved post gives salt "0".
                diskLruImageCache.setUniqueKeySalt(String.valueOf(post.get_id()));
                diskLruImageCache.setPhotoCount(1);

                return diskLruImageCache.loadBitmap(url, false);
            }
        };
    }
}
