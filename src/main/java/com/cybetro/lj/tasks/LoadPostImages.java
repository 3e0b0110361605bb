/*
 * Loads each image URL from the list on a background thread through ImageHandler, points the
 * matching img element in a parsed copy of the post HTML at the local file with its width and
 * height, and publishes a full HTML page after each image that resolves. Each update runs on the
 * UI thread: it replaces the browser content and fades the web view out. When the browser reports
 * completion, the task re-applies the scroll offset and fades the view back in. The single parsed
 * document is edited in place, so each published page carries every image resolved so far.
 * setImageList, setBrowser and setPost must all be called before the task executes.
 */
package com.cybetro.lj.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.cybetro.lj.BrowserBase;
import com.cybetro.lj.ImageHandler;
import com.cybetro.lj.OnActionListener;
import com.cybetro.lj.models.Post;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class LoadPostImages extends AsyncTask<Void, ProgressItem, Void> {
    private ArrayList<String> imageList;
    private Post post;
    private BrowserBase browserBase;
    private Document doc;
    private boolean loadingImages = false;

    private Context context;
    private int screenWidth;
    /**
     * Cleared by stop() and checked before each image starts, so the loop ends at the next image
     * boundary.
     */
    private boolean work = true;

    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;

    public LoadPostImages(Context context) {
        this.context = context;

        fadeIn = new AlphaAnimation(0,1);
        fadeIn.setDuration(250);

        // The end listeners dereference browserBase, so setBrowser must have been called before
        // either animation runs.
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                browserBase.getWebView().setVisibility(View.VISIBLE);
            }
        });

        fadeOut = new AlphaAnimation(1,0);
        fadeOut.setDuration(150);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                browserBase.getWebView().setVisibility(View.GONE);
            }
        });
    }

    public void setImageList(ArrayList<String> imageList) {
        this.imageList = imageList;
    }

    public void setBrowser(BrowserBase browserBase) {
        this.browserBase = browserBase;
    }

    public void setPost(Post post) {
        this.post = post;
        // Parsed once here; doInBackground then changes this same document on every image.
        doc = Jsoup.parse(post.getHtmlContent());
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The loop index doubles as the element id suffix: the URL at index 2 updates the element
        // with id image_id_2.
        for (int i = 0; i < imageList.size() && work; i++) {
            ProgressItem item = new ProgressItem();
            item.position = i;
            ImageHandler handler = new ImageHandler(context, imageList.get(i), String.valueOf(post.get_id()));
            String f = handler.get();
            Log.e("checker", "f: " + f);
            item.path = "file://" + f;
            item.url = imageList.get(i);
            item.width = handler.getWidth();
            item.height = handler.getHeight();

            // An image whose file is null publishes nothing and does not sleep; the loop moves on
            // to the next URL.
            if (f != null) {
                Element el = doc.getElementById("image_id_" + item.position);
                // If no element carries the id, the page is still rebuilt and published without
                // that image.
                if (el != null) {
                    el.attr("src", item.path);
                    el.attr("width", String.valueOf(item.width));
                    el.attr("height", String.valueOf(item.height));
                }

                item.html = "<html>" +
                        "<head><meta name=\"viewport\" content=\"width=device-width\"></head>" +
                        "<body style=\"background-color:#FFF\" font-size=20px padding=20px>" +
                        doc.body().toString() +
                        "</body></html>";
                publishProgress(item);
                // Spaces published pages at least two seconds apart; an interruption is only
                // logged and the loop goes on.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(ProgressItem... values) {
        super.onProgressUpdate(values);

        // publishProgress is always given exactly one item, so only the first element is read.
        final ProgressItem item = values[0];

        browserBase.setContent(item.html);
        browserBase.getWebView().startAnimation(fadeOut);
        Toast.makeText(context, "loading " + item.url, Toast.LENGTH_SHORT).show();
        // Replaced on every update, so only the completion of the latest page triggers the scroll
        // restore and fade-in.
        browserBase.setOnActionListener(new OnActionListener() {
            @Override
            public void complete(int id) {
                // The offset is read when loading completes and re-applied after 300 ms, just
                // before fading in.
                final int y = browserBase.getWebView().getScrollY();
                browserBase.getWebView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        browserBase.getWebView().setScrollY(y);
                        browserBase.getWebView().startAnimation(fadeIn);
                    }
                }, 300);
            }
        });
    }

    /**
     * Does not cancel the AsyncTask: an image already in progress still finishes and may still be
     * published.
     */
    public void stop() {
        work = false;
    }
}
