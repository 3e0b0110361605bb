/*
 * Supplies the drawables for img tags when Html builds a comment's text. Each call returns a
 * LevelListDrawable at once and starts an asynchronous ImageLoader load. When the load completes,
 * it switches the drawable to the picture and sets the TextView's text again so the layout takes
 * the new size.
 */
package com.cybetro.lj.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cybetro.lj.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Images of a comment: each shows the theme's no_image at once (level 0), then the loaded
 * picture (level 1), and the text view is set again so it redraws.
 */
public class URLImageParser implements Html.ImageGetter {
    private TextView textView;
    private Context context;

    public URLImageParser(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        final LevelListDrawable drawable = new LevelListDrawable();
        TypedValue outValue = new TypedValue();
        // no_image is a theme attribute, so the placeholder's resource id depends on the context's
        // theme.
        context.getTheme().resolveAttribute(R.attr.no_image, outValue, true);
        Drawable placeholder = context.getResources().getDrawable(outValue.resourceId);
        drawable.addLevel(0, 0, placeholder);
        // Html lays out the image with these bounds; a drawable without bounds would take no
        // space.
        drawable.setBounds(0, 0, placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight());

        ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                drawable.addLevel(1, 1, new BitmapDrawable(context.getResources(), bitmap));
                // The new bounds enlarge the slot to the bitmap's pixel size, e.g. 640 by 480.
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawable.setLevel(1);
                // Setting the same text again makes the TextView lay out anew with the new bounds.
                textView.setText(textView.getText());
            }
        });
        return drawable;
    }
}
