/*
 * Loads a post's comment thread: load runs GetComments for the set id and journal, and when it
 * finishes the comments are read from App.db into a flat list in thread order. Before anything
 * loads, or when the read finds no comments, getCount reports a single row, and isError marks the
 * empty case. setId and setJournal come before load.
 */
package com.cybetro.lj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.cybetro.lj.App;
import com.cybetro.lj.models.Comment;
import com.cybetro.lj.tasks.GetComments;
import com.cybetro.lj.tasks.Tasks;

import java.util.ArrayList;

public class CommentsAdapter extends StateAdapter {
    private ArrayList<Comment> list = null;
    private String id;
    private String journal;

    public CommentsAdapter(Context context) {
        super(context);
        adapterType = AdapterType.COMMENT;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJournal(String journal) {
        this.journal = journal;
    }

    @Override
    public void load() {
        isLoading = true;
        isError = false;
        new GetComments(context, new Tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Void aVoid) {
                isLoading = false;

                if (list == null)
                    list = new ArrayList<>();

                // Reading starts with the id "0", and getData descends from there.
                getData("0");
                Log.i("checker", "size: " + list.size());
                if (getCount() == 0) {
                    list = null; // back to null, so the count is the single error row
                    isError = true;
                }

                notifyDataSetChanged();
            }

            @Override public void onCancel() { }

        }).setItemId(id).setJournal(journal).execute();
    }

    /**
     * Depth-first walk: each comment is added, and if its state is loaded, the rows returned for
     * its commentId are added right after it. For top rows A (loaded, with rows B and C under its
     * id) and D, the list becomes A, B, C, D.
     */
    private void getData(String commentId) {

        Cursor c = App.db.getComments(id, journal, commentId);
        if (c.moveToFirst()) {
            do {
                Comment comment = Comment.find(c);
                if (comment != null) {
                    list.add(comment);
                    if (comment.state.equals("loaded"))
                        getData(comment.commentId);
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    @Override public int getCount() { return list == null ? 1 : list.size(); }
    @Override public Comment getItem(int position) { return list.get(position); }
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder = (CommentHolder)convertView.getTag();
        holder.bindView(getItem(position));

        return holder.getView();
    }
}
