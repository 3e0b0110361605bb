/*
 * Task whose background step only constructs a CommentsMetaData from two nulls and zero, discards
 * it, and completes with a null result.
 */
package com.cybetro.lj.tasks;

import android.content.Context;

import java.io.IOException;

import org.brarivia.lj.comments.CommentsMetaData;

public class CommentsTask extends MainTasks<Void> {
	public CommentsTask(Context context, Tasks.OnCompleteListener<Void> listener) {
		super(context, listener);
	}

	@Override
	protected void initTask() {
		task = new Tasks.Task<Void>(context, listener) {
			@Override
			public Void runTask() throws IOException{
				new CommentsMetaData(null, null, 0);

				return null;
			}
		};
	}
}
