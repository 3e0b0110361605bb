/*
 * Splits a post's HTML into separate lines for a list, and each line is bound through
 * PostLineHolder together with the post. setPost must be called before load, which fills lines and
 * redraws.
 */
package com.cybetro.lj.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cybetro.lj.models.Post;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

public class LoadPostAdapter extends StateAdapter {
    private Post post;
    private ArrayList<String> lines = new ArrayList<>();

    public LoadPostAdapter(Context context) {
        super(context);
        adapterType = AdapterType.POST_LINE;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    @Override
    public void load() {
        Document doc = Jsoup.parse(post.getContent());
        Elements elm = doc.getElementsByTag("p");

        // Each paragraph is swapped for a line break followed by its plain text, so paragraph
        // bounds become split points just like br tags.
        for (Element e : elm) {
            e.after("<br />" + Entities.escape(e.text())); // the text stays text, not markup
            e.remove();
        }

        String content = doc.html();
        // Serialised br elements come out as <br>, so they are rewritten to the form the split
        // uses. Whitespace-only pieces are then dropped.
        content = content.replace("<br>", "<br />");
        String[] list = content.split("<br />");
        for (String l : list)
            if (l.trim().length() > 0)
                lines.add(l);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return lines.size(); }

    @Override
    public String getItem(int position) { return lines.get(position); }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        PostLineHolder holder = (PostLineHolder)convertView.getTag();
        holder.setPost(post);
        holder.bindView(getItem(position));

        return holder.getView();
    }
}
