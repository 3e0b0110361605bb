/*
 * Row holder for one post in a feed: bindView fills the title, the author and relative time, the
 * description and an optional thumbnail, and colours the background by read state. The description
 * is cleaned with Jsoup and handed to LoadPostTaskOld, which renders it into the content view.
 * That task and showPost both cast the context to Activity. A tap on the row or any of its parts
 * marks the post read, saves it and opens PostDetailActivity for a result.
 */
package com.cybetro.lj.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetro.lj.PostDetailActivity;
import com.cybetro.lj.Preferences;
import com.cybetro.lj.R;
import com.cybetro.lj.RequestCode;
import com.cybetro.lj.TextBuilder;
import com.cybetro.lj.Utils;
import com.cybetro.lj.tasks.LoadPostTaskOld;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PostHolder extends BaseHolder implements View.OnClickListener {

    private com.cybetro.lj.models.Post post;
    private TextView title;
    private TextView content;
    private TextView info;
    private LinearLayout container;
    private ImageView ico;
    private ImageView isNew;
    /**
     * The options are built once per holder and reused for every image this row displays.
     */
    private DisplayImageOptions imageOptions = Utils.getRoundedDisplayImageOptions(4);

    public PostHolder(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.post, null);
        container = (LinearLayout)view.findViewById(R.id.container);
        title = (TextView)view.findViewById(R.id.title);
        info = (TextView)view.findViewById(R.id.info);
        content = (TextView)view.findViewById(R.id.content);
        ico = (ImageView)view.findViewById(R.id.ico);
        isNew = (ImageView)view.findViewById(R.id.isNew);
        isNew.setVisibility(View.GONE);
        content.setMovementMethod(LinkMovementMethod.getInstance());

        view.setOnClickListener(this);
        title.setOnClickListener(this);
        info.setOnClickListener(this);
        content.setOnClickListener(this);
        ico.setOnClickListener(this);
        super.initView();
    }

    @Override
    public <Post> void bindView(Post obj) {
        post = (com.cybetro.lj.models.Post)obj;

        if (Preferences.inst(context).hideDescription())
            content.setVisibility(View.GONE);

        boolean nice = Preferences.inst(context).niceDescription();

        // The timestamp is divided by 1000 before formatting, so a ts of 1,500,000 becomes 1500.
        String infoString =  post.getAuthor() + " | " + Utils.getPrettyTime(post.getTs()/1000L);

        if (post.getTitle() != null) {
            TextBuilder titleSpan = new TextBuilder(post.getTitle());
            titleSpan.addBold(null);
            title.setText(titleSpan.getSpan());
        } else
            title.setText(R.string.post_untitled);

        TextBuilder infoSpan = new TextBuilder(infoString);
        infoSpan.addBold(post.getAuthor());
        String str = post.getReadableDescription(nice);
        if (str != null) {
            // The cleaned copy always comes from the non-nice description, even when str was taken
            // from the nice one.
            Document doc = Jsoup.parse(post.getReadableDescription(false));

            Elements cuts = doc.getElementsByTag("lj-cut");
            for (Element e : cuts)
                e.remove();

            String src = null;
            Elements imgs = doc.getElementsByTag("img");
            // Every img is removed, and src ends up holding the last image's address, which
            // becomes the thumbnail.
            for (Element e : imgs) {
                src = e.attr("src");
                e.remove();
            }

            // With the nice preference the uncleaned nice text is stored. Otherwise the stored
            // text is the cleaned HTML without cuts or images.
            post.setHtmlContent(nice ? str : doc.html());

            if (src != null) {
                // The placeholder is set first, so the thumbnail slot shows the theme's no_image
                // drawable until ImageLoader replaces it.
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.no_image, outValue, true);
                ico.setImageDrawable(context.getResources().getDrawable(outValue.resourceId));
                ico.setVisibility(View.VISIBLE);
                String imageUri = src;
                ImageLoader.getInstance().displayImage(imageUri, ico, imageOptions);
            } else
                ico.setVisibility(View.GONE);

            new LoadPostTaskOld((Activity) context).init(content, post).execute();
        }
        info.setText(infoSpan.getSpan());

        // New posts use the post_bg attribute and read posts use post_bg_read, resolved through
        // the theme to a resource id.
        int resId = post.isNew() ? R.attr.post_bg : R.attr.post_bg_read;
        container.setBackgroundResource(getResource(resId));
    }

    @Override
    public void onClick(View v) {
        v.getId();

        // All click targets share this listener, so a tap anywhere on the row marks the post read
        // and saves it before opening it.
        post.setNew(false);
        post.save(0);

        showPost();
    }

    private void showPost() {
        Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra("_id", post.get_id());
        ((Activity)context).startActivityForResult(intent, RequestCode.POST);
    }
}
