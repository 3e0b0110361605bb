/*
 * Builds the display HTML for a post as a queued background task. All inline style attributes are
 * stripped, and the body is wrapped in a page with a viewport meta tag and CSS built from the
 * theme's background and text colors. Each image is then wrapped in a link to its own source, and
 * the result is stored back with post.setContent. execute() from MainTasks calls initTask, whose
 * Task runs preparePost and hands the same Post object to the listener, so setPost must be called
 * first.
 */
package com.cybetro.lj.tasks;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.cybetro.lj.R;
import com.cybetro.lj.models.Post;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoadPostTask extends MainTasks<Post> {
	private Post post;
    private String fontColor = "#000";
    private int screenWidth = 0;
    private ArrayList<String> imageList = new ArrayList<String>();

	public LoadPostTask(Context context, Tasks.OnCompleteListener<Post> listener) {
        super(context, listener);
	}

    public LoadPostTask setPost(Post post) {
        this.post = post;
        return this;
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<Post>(context, listener) {

            @Override
            public Post runTask() throws IOException {
                preparePost();
                return post;
            }
        };
    }

    /**
     * Drops alpha and formats the RGB bytes: 0xFF3366CC becomes "rgb(51,102,204)".
     */
    private String getColor(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;
        return "rgb(" + r + "," + g + "," + b +")";
    }

    private void preparePost() {
        String html = post.getHtmlContent();

        Document postDoc = Jsoup.parse(html);
        // The loop body is empty; the update clause advances and removes style from each matched
        // element in turn.
        for(Iterator<Element> iterator = postDoc.select("[style]").iterator(); iterator.hasNext(); iterator.next().removeAttr("style"));

        // Only the body's outer HTML is kept; anything in the original head is discarded.
        html = postDoc.body().toString();


        // Index 0 is the background and index 1 the text color, with white and black as defaults
        // when the theme lacks them.
        int caseColorAttrs[] = new int[] {R.attr.bg_color, android.R.attr.textColor};
        TypedArray ta = context.getTheme().obtainStyledAttributes(caseColorAttrs);
        int bgRes = ta.getColor(0, Color.WHITE);
        int textResId = ta.getColor(1, Color.BLACK);
        ta.recycle();

        final String bgCssColor = getColor(bgRes);
        String textCssColor = getColor(textResId);

        String css = "<style type='text/css'> body{background-color: " + bgCssColor + "; margin:0; padding:0} img " +
                "{max-width: 100%;height:initial;} div,p,span,a,iframe,object {max-width: 100%;} h1{font-size:2em; font-weight:bold;}   </style>";

        // This fragment opens with the style block and a closing head tag, so the head prefix
        // added below is what makes it a full document.
        String content = css +
                "</head><body style='background-color: " + bgCssColor + ";'>" +
                "<div style=\"background-color:" + bgCssColor + "; min-height:" + (100) + "%; color:" + textCssColor + "\">"
                + html +
                "</div></body></html>";

        String head = "<html><head><meta name=\"viewport\" content=\"width=device-width, " +
                "initial-scale=1.0, user-scalable=no\">";

        content = head + content;

        // Re-parsing normalizes the assembled string before images are wrapped.
        Document docc = Jsoup.parse(content);

        // wrap every image in a link to its source
        Elements elements = docc.getElementsByTag("img");
        for (Element el : elements) {

            // The source is read before wrapping, because after wrap the element's parent is the
            // new anchor that receives it as href.
            String txt = el.attr("src");
            el.wrap("<a></a>");
            el.parent().attr("href", txt);
        }

        content = docc.html();

        post.setContent(content);
    }

    public void setFontColor(String font) {
        this.fontColor = font;
    }
}
