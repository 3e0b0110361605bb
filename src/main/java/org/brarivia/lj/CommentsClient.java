package org.brarivia.lj;

import org.brarivia.lj.comments.Comment;
import org.brarivia.lj.comments.CommentsMetaData;

/**
 * CommentsClient for getting comments-related data from abstract place.
 * 
 */
public interface CommentsClient {
	/**
	 * The timeout applies to this call only; the returned metadata is what getComments expects as
	 * its input.
	 */
	CommentsMetaData getCommentsMetaData(String journal, int timeout);
	Comment[] getComments(String journal, CommentsMetaData commentsMetaData, int timeout);
}
