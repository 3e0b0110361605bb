/*
 * Shows one line of a post, given as an HTML string, inside a LinearLayout. bindView parses the
 * line with Jsoup and compares a copy stripped of its images with the original. A line made of
 * exactly one image and no other markup gets an ImageView filled by an ImageLoader. Any other line
 * is put into a temporary Post and rendered into a TextView by LoadPostTaskOld. setPost should be
 * called before bindView, because the image loader takes the holder's post.
 */
package com.cybetro.lj.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetro.lj.R;
import com.cybetro.lj.models.Post;
import com.cybetro.lj.tasks.ImageLoader;
import com.cybetro.lj.tasks.LoadPostTaskOld;
import com.cybetro.lj.tasks.Tasks;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PostLineHolder extends BaseHolder {
	
	private Post post;
	public PostLineHolder(Context context) {
		super(context);
	}

	public void setPost(Post post) {
		this.post = post;
	}

	@Override
	public void initView() {
		view = LayoutInflater.from(context).inflate(R.layout.post_line, null);
		super.initView();
	}
	
	private String text;
	
	@Override
	public <T> void bindView(T obj) {
		text = (String) obj;
		
		Document doc = Jsoup.parse(text);
		// A clone is stripped, so the original doc keeps its img tags for the single-image branch
		// below.
		Document tDoc = doc.clone();
		
		for (Element e : tDoc.getElementsByTag("img"))
			e.remove();
		
		// Jsoup always builds an html/body shell, so get(0) finds a body even for plain text
		// input.
		String body = tDoc.getElementsByTag("body").get(0).html().trim();
		// the line holds nothing but images once they are stripped out
		boolean onlyImage = body.length() == 0;
		
		
		((LinearLayout)view).removeAllViews();
		// Only a lone image takes this branch. Two images and no text fall to the else branch with
		// an empty body string, and so does a line with no markup and no images.
		if (onlyImage && doc.getElementsByTag("img").size() == 1) {
			String url = doc.getElementsByTag("img").get(0).attr("src");
			final ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.image_view, null);
			((LinearLayout)view).addView(imageView);
			ImageLoader loader = new ImageLoader(context, new Tasks.OnCompleteListener<Bitmap>() {
				@Override
				public void onCancel() {}
				@Override
				public void onComplete(Bitmap bm) {
					int width = 100;
					int height = 100;
					// The bitmap is wrapped with the app's resources so the drawable uses the
					// screen density.
					BitmapDrawable d = new BitmapDrawable(context.getResources(), bm);
					d.setBounds(0, 0, width, height);
					imageView.setImageDrawable(d);
				}
			});
			// Uses the field set by setPost. This is null if setPost was never called.
			loader.setPost(post);
			loader.setUrl(url);
			loader.execute();
		}
		else {
			// This local Post shadows the field and carries only the image-free body.
			Post post = new Post();
			post.setContent(body);
			
			TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.text_view, null);
			((LinearLayout)view).addView(textView);
			// The cast needs the holder's context to be an Activity.
			LoadPostTaskOld loadPostTask = new LoadPostTaskOld((Activity) context).init(textView, post);
			loadPostTask.execute();
		}

	}
}
