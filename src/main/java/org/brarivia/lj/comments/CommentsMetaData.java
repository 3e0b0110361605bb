/*
 * Holds one batch of comments indexed by comment id, together with an integer-keyed string map and
 * a maximum id supplied by the caller.
 */
package org.brarivia.lj.comments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transfer representation of comments results.
 */
public class CommentsMetaData {
	private int maxId;
	private Map<Integer, String> usermap;
	private Map<Integer, Comment> comments;

	public CommentsMetaData(List<Comment> commentsList, Map<Integer, String> usermap, int maxId) {
		super();
		this.maxId = maxId;
		// The map is kept as given, so later changes to it by the caller show through getUsermap.
		this.usermap = usermap;
		// Builds a fresh map from the list. When two comments share an id, the later one in list
		// order replaces the earlier. A null list throws NullPointerException.
		this.comments = new HashMap<Integer, Comment>();
		
		for (Comment comment : commentsList) {
			this.comments.put(comment.getId(), comment);
		}
	}

	public Map<Integer, Comment> getComments() {
		return comments;
	}

	public Map<Integer, String> getUsermap() {
		return usermap;
	}

	/**
	 * Returned as passed to the constructor and never checked against the ids in comments.
	 */
	public int getMaxId() {
		return maxId;
	}
}
