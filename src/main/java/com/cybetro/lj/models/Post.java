/*
 * Represents one journal post, built from an RSS item, from an XML-RPC blog entry or from a stored
 * database row, and saved through App.db.savePost. Lookups by url or row id go through
 * find(Cursor), whose placeholder (row id 0, needs loading) tells callers the post is not stored
 * yet. The post id and author are cut out of the post url, and content and description are read
 * back with runs of line-break tags collapsed.
 */
package com.cybetro.lj.models;

import android.database.Cursor;

import com.cybetro.lj.App;

import java.util.Date;

import nl.matshofman.saxrssreader.RssItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.brarivia.lj.xmlrpc.results.BlogEntry;

public class Post {
	private long _id = 0;
	private String title, author, url, id, content, description;
	private Date date;
	private long ts;
	private boolean needLoad, isNew;
	private int maxCountOfSentencesInDescription = 3;

    /**
     * Set only on failure, e.g. by AddPostTask with the exception message.
     */
    public String error;

	private String htmlContent = null;
	/**
	 * Is article fully loaded
	 */
	private boolean ready = false;
	
	public static Post createPostFromRssItem(RssItem item, boolean isNew){
		Post post = null;
		
		if (item != null){
			post = Post.find(item.getLink());
			
			if (post == null || post.get_id() <= 0){
				post = new Post();
				post.setTitle(item.getTitle());
				post.setUrl(item.getLink());
				post.setDate(item.getPubDate());
				String substr = post.getUrl().substring(post.getUrl().lastIndexOf("/")+1, post.getUrl().lastIndexOf("."));
				post.setId(substr);
				post.setDescription(item.getDescription());
				post.setAuthor(getAuthorFromUrl(post.getUrl()));
				post.setTs(item.getPubDate() != null ? item.getPubDate().getTime() : 0L);
				
				post.setNeedLoad(true);
                post.setNew(isNew);
			}
		}
		
		return post;
	}
	
	public static Post createPostFromBlogEntry(BlogEntry blogEntry){
		
		Post post = Post.find(blogEntry.getPermalink());
		// isNew is true when no row exists for the permalink; the looked-up post is then replaced
		// by a fresh one, so the result always has row id 0.
		boolean isNew = post == null || post.get_id() == 0;
		
		String p = blogEntry.getPermalink();
		String substr = p.substring(p.lastIndexOf("/")+1, p.lastIndexOf("."));
		post = new Post();
		post.setTitle(blogEntry.getSubject());
		post.setUrl(blogEntry.getPermalink());
		post.setDate(blogEntry.getDate());
		post.setId(substr);
		// The entry body is complete, so newlines become <br> and needLoad is set false.
		post.setContent(blogEntry.getBody().replace("\n", "<br>"));
		post.setAuthor(post.getUrl().replace("http://", "").substring(0, post.getUrl().replace("http://", "").indexOf(".")));
		post.setTs(post.getDate().getTime());
		post.setNeedLoad(false);
        post.setNew(isNew);
		
		return post;
	}
	
	
	/**
	 * Reads a post from the current cursor row
	 * @param c
	 * @return an empty post that needs loading when the cursor is before the first row
	 */
	public static Post find(Cursor c){
		Post post = new Post();
		post.setNeedLoad(true);
		
		if (!c.isBeforeFirst()){
			post = new Post();
			post._id = c.getLong(c.getColumnIndex("_id"));
			post.setTitle(c.getString(c.getColumnIndex("title")));
			post.setUrl(c.getString(c.getColumnIndex("url")));
			post.setId(c.getString(c.getColumnIndex("id")));
			post.setAuthor(c.getString(c.getColumnIndex("author")));
			post.setContent(c.getString(c.getColumnIndex("content")));
			post.setDescription(c.getString(c.getColumnIndex("description")));
			
			// The date column holds milliseconds and the Date is rebuilt from them; integer flags
			// count as true only when 1.
			post.setTs(c.getLong(c.getColumnIndex("date")));
			post.setNeedLoad(c.getInt(c.getColumnIndex("need_load")) == 1);
			post.setDate(new Date());
			post.getDate().setTime(post.getTs());
			post.setNew(c.getInt(c.getColumnIndex("is_new")) == 1);
			post.setReady(c.getInt(c.getColumnIndex("is_ready")) == 1);
		}
		
		return post;
	}
	
	/**
	 * An empty result cursor reports isBeforeFirst() as true after moveToFirst, so a missing id
	 * yields the placeholder rather than null.
	 */
	public static Post find(long id){
		Cursor c = App.db.findPost(String.valueOf(id), "_id");
		c.moveToFirst();
		Post post = Post.find(c);
		c.close();
		
		return post;
	}	
	
	public static Post find(String url){
		Cursor c = App.db.findPost(url, "url");
		c.moveToFirst();
		Post post = Post.find(c);
		c.close();
		if (post.getUrl() == null) post.setUrl(url); // not stored yet: loaded from this link
		
		return post;
	}
	
	public long get_id() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public Date getDate() {
		return date;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	public String getContent() {
		// Collapses every run of two or more br tags to one, e.g. "a<br><br/>b" becomes "a<br
		// />b".
		return content != null ? content.replaceAll("(<\\s*br[^>]*>){2,}", "<br />") : null;
	}



	public long getTs() {
		return ts;
	}

	public boolean isNeedLoad() {
		return needLoad;
	}


	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDescription() {
		return description != null ? description.replaceAll("(<\\s*br[^>]*>){2,}", "<br />") : null;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNeedLoad(boolean needLoad) {
		this.needLoad = needLoad;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public String getHtmlContent(){
		// Falls back to the raw content, without the br collapsing that getContent applies.
		return htmlContent == null ? content : htmlContent;
	}

	public void setHtmlContent(String htmlContent){
		this.htmlContent = htmlContent;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void save(int categoryId){
		// Stores the row id returned by the database, so later get_id() calls see the saved row.
		_id = App.db.savePost(this, categoryId);
	}
	
	public String getIdFromUrl(){
		return url.substring(url.lastIndexOf("/")+1, url.lastIndexOf("."));
	}
	
	public static String getAuthorFromUrl(String url){
		return url.replace("http://", "").substring(0, url.replace("http://", "").indexOf("."));
	}

	/**
	 * 
	 * @param isNice if true text will be split to sentences
	 */
	public String getReadableDescription(boolean isNice){
		String text = null;
		String readable = null;
		
		// Prefers the description, with br runs collapsed, and falls back to the raw content.
		if (description != null)
			text = getDescription();
		else
			text = content;

		readable = text;
		if (isNice && text != null){
		
			try {
				Document document = Jsoup.parse(text);
				readable = document.text();
				
				// Dot runs collapse to one dot before splitting, so "A... B. C. D." gives four
				// pieces and becomes "A. B. C..."; with three or fewer pieces the plain text is
				// returned unshortened.
				String[] ar = readable.replaceAll("(\\.){2,}", ".").split("\\.");
				if (ar != null && ar.length > maxCountOfSentencesInDescription){
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < maxCountOfSentencesInDescription; i++) {
						sb.append(ar[i] + ".");
					}
					
					sb.append("..");

					readable = sb.toString();
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		
		return readable;
	}
}
