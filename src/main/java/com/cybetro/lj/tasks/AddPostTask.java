/*
 * Background task that publishes a new journal entry with the configured subject and body, adding
 * the app's postscript, and records a successful post locally. The listener gets the saved post, a
 * post carrying only an error message when publishing throws, or null when subject or body is
 * missing.
 */
package com.cybetro.lj.tasks;

import android.content.Context;

import com.cybetro.lj.CreatePostActivity;
import com.cybetro.lj.LSession;
import com.cybetro.lj.models.Post;

import java.io.IOException;
import java.util.Date;

import org.brarivia.lj.ClientsFactory;
import org.brarivia.lj.xmlrpc.results.PostResult;

public class AddPostTask extends MainTasks<Post> {
    private String body, subject;

    public AddPostTask(Context context, Tasks.OnCompleteListener<Post> listener) {
        super(context, listener);
    }

    public AddPostTask setBody(String body){
        this.body = body;
        return this;
    }

    public AddPostTask setSubject(String subject){
        this.subject = subject;
        return this;
    }


    @Override
    protected void initTask() {
        task = new Tasks.Task<Post>(context, listener) {
            @Override
            public Post runTask() throws IOException{
                PostResult postResult = null;
                Post post = null;
                // The postscript is appended to the body field itself, so the stored content
                // matches what was sent.
                if (body != null)
                    body += "<br /><br />" + CreatePostActivity.getPostScriptum(context);

                if (body != null && subject != null)
                    try {
                        postResult = ClientsFactory.getLJConvenientClient(context).addBlogEntry(new Date(), body, subject, 10000);
                    } catch (Exception e) {
                        post = new Post();
                        post.error = e.getMessage();
                        e.printStackTrace();
                    }

                if (postResult != null) {
                    post = new Post();
                    post.setAuthor(LSession.getUserName());
                    post.setContent(body);
                    post.setDate(new Date());
                    post.setTitle(subject);
                    post.setUrl(postResult.getUrl());
                    // Saved with category 0, which also sets its row id.
                    post.save(0);
                }

                return post;
            }
        };
    }
}
