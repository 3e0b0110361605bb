/*
 * Background task that fetches one comment thread of a journal post from the journal's
 * __rpc_get_thread endpoint and saves each returned entry as a Comment. The JSON array is walked
 * in order: for each entry the thread id, depth and state come from JSON fields, while author,
 * text, date and indent margin are scraped from its html fragment with Jsoup. Failures are only
 * logged, and runTask always returns null.
 */
package com.cybetro.lj.tasks;

import android.content.Context;
import android.util.Log;

import com.cybetro.lj.data.RequestMethod;
import com.cybetro.lj.data.RestClient;
import com.cybetro.lj.models.Comment;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class GetComments extends MainTasks<Void> {
	private String journal;
	private String itemId;
	private long thread = 0;
	private int depth = 0;
	/**
	 * Fixed when the task object is created and sent as the "_" query parameter.
	 */
	private long ts = System.currentTimeMillis();
	/**
	 * No setter exists, so every saved comment gets parent "0".
	 */
	private String parent = "0";

	public GetComments(Context context, Tasks.OnCompleteListener<Void> listener) {
		super(context, listener);
	}

	public GetComments setJournal(String journal) {
		this.journal = journal;
		return this;
	}

	public GetComments setItemId(String itemId) {
		this.itemId = itemId;
		return this;
	}

	/**
	 * default 0
	 */
	public GetComments setThread(long thread) {
		this.thread = thread;
		return this;
	}

	/**
	 * default 0
	 */
	public GetComments setDepth(int depth) {
		this.depth = depth;
		return this;
	}

	@Override
	protected void initTask() {
		task = new Tasks.Task<Void>(context, listener) {
			@Override
			public Void runTask() throws IOException{
				StringBuilder builder = new StringBuilder();
				builder.append("http://" + journal + ".livejournal.com");
				builder.append("/" + journal);
				builder.append("/__rpc_get_thread");
				builder.append("?journal=" + journal);
				builder.append("&itemid=" + itemId);
				builder.append("&thread=" + thread);
				builder.append("&depth=" + depth);
				builder.append("&_=" +ts);

				Log.d("checker", builder.toString());
				
				try {
					RestClient restClient = new RestClient();
					restClient.newRequest(builder.toString());
					
					restClient.execute(context, RequestMethod.GET);

					try {
						// A missing or mistyped field throws JSONException, which ends the loop;
						// comments saved before it stay saved.
						JSONArray jsonArray = new JSONArray(restClient.getResponse());
						for (int i = 0; i < jsonArray.length(); i++) {
						    JSONObject jsonObject = jsonArray.getJSONObject(i);
						   	String commentId = jsonObject.getString("thread");
						   	// This local depth, taken from the entry, shadows the requested depth
						   	// field.
						   	int depth = jsonObject.getInt("depth");
						   	String html = jsonObject.getString("html");
						   	String state = jsonObject.getString("state");
						   	String author = "";
						   	String comment = "";
						   	String date = "";
						   	int margin = 0;
						   	
						   	Elements es;
						   	
						   	Document doc = Jsoup.parse(html);
						   	
						   	es = doc.select("[lj:user]");
						   	// The author is set only when exactly one element carries an lj:user
						   	// attribute; otherwise it stays empty, as do the date and margin below
						   	// when their element is not found exactly once.
						   	if (es.size() == 1)
						   		author = es.get(0).attr("lj:user");
						   	
						   	// The comment-text element's HTML, which CommentHolder renders; without
						   	// exactly one such element, the whole fragment.
						   	es = doc.getElementsByClass("comment-text");
						   	if (es.size() == 1)
						   		comment = es.get(0).html();
						   	else
						   		comment = doc.html();	
						   	
						   	es = doc.select("a.comment-permalink>span");
						   	if (es.size() == 1)
						   		date = es.get(0).attr("title");

						   	es = doc.select("div.comment-wrap");
						   	if (es.size() == 1) {
						   		String style = es.get(0).attr("style");
						   		// The first number in the style is taken, e.g. "margin-left: 25px"
						   		// gives 25. With no digit, margin stays 0.
						   		Pattern pattern = Pattern.compile("\\d+");
								Matcher matcher = pattern.matcher(style);
								
								if (matcher.find()) 
									margin = Integer.parseInt(matcher.group(0));
						   	}
						   	
						   	
						   	Comment object = new Comment();
						   	object.author = author;
						   	object.commentId = commentId;
						   	object.journal = journal;
						   	object.comment = comment;
						   	object.date = date;
						   	object.state = state;
						   	object.depth = depth;
						   	object.margin = margin;
						   	object.parent =  parent;
						   	// itemId must be numeric: parseLong otherwise throws
						   	// NumberFormatException, caught by the outer handler, before this
						   	// comment is saved.
						   	object.postId = Long.parseLong(itemId);

						   	object.save();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

					
				} catch (Exception e) {
					// Network and parsing errors other than JSON ones end here, and runTask still
					// returns null.
					Log.e("checker", "error");
					e.printStackTrace();
				}
				
				
				return null;
			}
		};
	}
}
