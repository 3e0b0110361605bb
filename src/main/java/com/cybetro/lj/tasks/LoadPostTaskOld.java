/*
 * Renders a post into a TextView as styled text. init strips color attributes, adds a line break
 * and a text link after each image, and converts the HTML with an image getter that gives every
 * image a placeholder. It then shows the result, so init must run before the task executes.
 * doInBackground loads each image span's source through DiskLruImageCache and publishes one
 * Updater per image. onProgressUpdate reads the cached bitmap back, and setUi swaps in a resized
 * ImageSpan over the same text range before setting the text again. onDestroy recycles the
 * collected bitmaps under the same lock used when they are added.
 */
package com.cybetro.lj.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.cybetro.lj.DiskLruImageCache;
import com.cybetro.lj.R;
import com.cybetro.lj.models.Post;

import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class LoadPostTaskOld extends AsyncTask<Void, Updater, Void> {
    private Post post;
    private TextView textView;
    private SpannableStringBuilder htmlSpannable;
    private Activity activity;
    private DiskLruImageCache cache;
    private DisplayMetrics metrics = new DisplayMetrics();

    private int stubWidth;
    private int stubHeight;
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public LoadPostTaskOld(Activity activity) {
        this.activity = activity;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    public LoadPostTaskOld init(TextView textView, Post post) {
        this.textView = textView;
        this.post = post;

        // The cache key salt is the post id, so keys are scoped per post.
        cache = new DiskLruImageCache(activity, "ljreader");
        cache.setUniqueKeySalt(String.valueOf(post.get_id()));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM;

        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.image_not_available, typedValue, true);

        // Decoded at medium density only to record the stub's size, which setUi uses for
        // unavailable images, then recycled at once.
        Bitmap b = BitmapFactory.decodeResource(activity.getResources(), typedValue.resourceId, options);
        stubWidth = b.getWidth();
        stubHeight = b.getHeight();
        b.recycle();

        Document doc = Jsoup.parse(post.getHtmlContent());

        // ignore colors
        Elements fonts = doc.getElementsByAttribute("color");
        for(Iterator<Element> iterator = fonts.iterator(); iterator.hasNext(); iterator.next().removeAttr("color"));

        // make href to images
        Elements elements = doc.getElementsByTag("img");
        for (Element el : elements) {
            // Link text is the alt attribute when non-empty, otherwise the image source.
            String txt = (el.attr("alt") == null || el.attr("alt").length() <= 0) ? el.attr("src") : el.attr("alt");
            Element link = new Element(Tag.valueOf("a"), "");
            link.attr("href", el.attr("src"));
            link.text(txt);
            el.after(link);
            // Each after() inserts directly behind the image, so the final order is image, line
            // break, link.
            el.after(new Element(Tag.valueOf("br"), ""));
        }

        Spanned span = Html.fromHtml(doc.html(), imageGetter, null);

        // Kept as a builder so setUi can replace spans in place later.
        if (span instanceof SpannableStringBuilder) {
            htmlSpannable = (SpannableStringBuilder) span;
        } else {
            htmlSpannable = new SpannableStringBuilder(span);
        }


        textView.setText(htmlSpannable);

        return this;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ImageSpan[] photos = htmlSpannable.getSpans(0, htmlSpannable.length(), ImageSpan.class);
        int photoCount = photos.length;

        for (ImageSpan img : photos) {
            String url = img.getSource();

            DiskLruImageCache itemCache = new DiskLruImageCache(activity, "ljreader");
            itemCache.setUniqueKeySalt(String.valueOf(post.get_id()));
            itemCache.setPhotoCount(photoCount);

            // The bitmap may be null; it is still stored, and onDestroy skips nulls.
            Bitmap b = itemCache.loadBitmap(url, false);
            Updater updater = new Updater();
            updater.span = img;
            updater.available = itemCache.isAvailable();
            synchronized (bitmaps) { // onDestroy may recycle them meanwhile
                bitmaps.add(b);
            }

            publishProgress(updater);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Updater... values) {
        Updater updater = values[0];
        ImageSpan img = updater.span;
        boolean available = updater.available;

        // When available, the bitmap is fetched again from the cache by key, and containsKey
        // decides whether it counts as available.
        if (!available)
            setUi(false, null, img);
        else {
            cache = new DiskLruImageCache(activity, "ljreader");
            cache.setUniqueKeySalt(String.valueOf(post.get_id()));

            String key = cache.getKey(img.getSource());
            setUi(cache.containsKey(key), cache.getBitmap(key), img);
        }
    }

    private void setUi(boolean available, Bitmap bitmap, ImageSpan img) {
        Drawable d;
        if (!available) {
            d = activity.getResources().getDrawable(R.drawable.ic_photo_128);
        } else
            d = new BitmapDrawable(activity.getResources(), bitmap);

        // The margins are given in dp and taken off in pixels.
        int maxH = (int) (metrics.widthPixels - 150 * metrics.density);
        int scaledW = (int) (d.getIntrinsicWidth() * metrics.density);
        int h = (int) (d.getIntrinsicHeight() * metrics.density);
        int w = (int) (scaledW - 180 * metrics.density);
        // Small drawables go negative here, for example a 50 px one at density 2 (100-360), and
        // keep their full scaled width instead.
        if (w < 0)
            w = scaledW;

        if (scaledW > 0)
            h = h * w / scaledW;
        else
            w = scaledW;

        if (w > metrics.widthPixels) {
            h = (h * maxH) / w;
            w = maxH;

        } else if (w > 0 && (int) (maxH / w) < 3) {
            h = (h * maxH) / w;
            w = maxH;
        }

        // Placeholders always take the recorded stub size, overriding the computed bounds.
        if (!available) {
            w = stubWidth;
            h = stubHeight;
        }

        d.setBounds(0, 0, w, h);

        ImageSpan newImg = new ImageSpan(d, img.getSource());
        // The old span's range is read before removal so the replacement covers exactly the same
        // characters.
        int start = htmlSpannable.getSpanStart(img);
        int end = htmlSpannable.getSpanEnd(img);
        htmlSpannable.removeSpan(img);
        if (newImg != null)
            htmlSpannable.setSpan(newImg, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (textView != null)
            textView.setText(htmlSpannable);
    }

    private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        // Called by Html.fromHtml for every img tag; it returns the theme's no_image drawable at
        // its intrinsic size so the layout reserves space until the real bitmap arrives.
        public Drawable getDrawable(String source) {

            // loading default image
            int resId;
            Drawable drawFromPath;
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.no_image, typedValue, true);
            resId = typedValue.resourceId;

            drawFromPath = activity.getResources().getDrawable(resId);
            drawFromPath.setBounds(0, 0, drawFromPath.getIntrinsicWidth(), drawFromPath.getIntrinsicHeight());
            return drawFromPath;
        }
    };


    public void onDestroy() {
        // Holds the same lock as doInBackground, so no bitmap is added while this loop recycles.
        synchronized (bitmaps) {
            for (Bitmap b : bitmaps) {
                if (b != null && !b.isRecycled())
                    b.recycle();
            }
        }
    }
}
