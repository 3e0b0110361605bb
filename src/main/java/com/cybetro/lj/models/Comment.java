/*
 * Holds one comment row as public fields. find rebuilds it from a database cursor and save writes
 * it back through App.db.saveComment; GetComments fills these fields from each fetched thread
 * entry before saving.
 */
package com.cybetro.lj.models;

import android.database.Cursor;

import com.cybetro.lj.App;
import com.cybetro.lj.data.DB;

public class Comment {
	public long id, postId;
	public String commentId, journal, author, comment, date, parent, state;
	public static final String STATE_LOADED = "loaded";
	public int depth, margin;

	
	public void save(){
		App.db.saveComment(this);
	}
	
	/**
	 * Returns null when the cursor has no current row (before the first or after the last);
	 * otherwise reads every field from the current row by column name. The cursor is neither moved
	 * nor closed here.
	 */
	public static Comment find(Cursor c){
		Comment post = null;
		if (!c.isBeforeFirst() && !c.isAfterLast()){
			post = new Comment();
			post.id = c.getLong(c.getColumnIndex("_id"));
			post.commentId = c.getString(c.getColumnIndex("id"));
			post.depth = c.getInt(c.getColumnIndex(DB.DEPTH));
			post.author = c.getString(c.getColumnIndex("author"));
			post.comment = c.getString(c.getColumnIndex(DB.COMMENT));
			post.journal = c.getString(c.getColumnIndex("journal"));
			post.date = c.getString(c.getColumnIndex(DB.DATE));
			post.state = c.getString(c.getColumnIndex(DB.STATE));
			post.parent = c.getString(c.getColumnIndex(DB.PARENT));
			post.postId = c.getLong(c.getColumnIndex("post_id"));
			post.margin = c.getInt(c.getColumnIndex("margin"));
		}

		return post;
	}
	
	
}
