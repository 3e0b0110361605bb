/*
 * Lists the posts of one category. The constructor asks Preferences for a fresh data id and takes
 * the default category. load runs a PostsTask with that id and category. On success it reads the
 * posts back from App.db through getData, which takes the data id currently stored in Preferences
 * and respects the hide-read setting. An empty result is shown as an error row, whose click
 * triggers reset and a reload with a new data id. StateAdapter draws the rows, and bindView here
 * fills PostHolder rows.
 */
package com.cybetro.lj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.cybetro.lj.App;
import com.cybetro.lj.Cache;
import com.cybetro.lj.Category;
import com.cybetro.lj.Preferences;
import com.cybetro.lj.models.Post;
import com.cybetro.lj.tasks.PostsTask;
import com.cybetro.lj.tasks.Tasks;

import java.util.ArrayList;

public class PostsListAdapter extends StateAdapter {

    private Category category;
    /**
     * Set when no default category existed at construction. load then waits one second before
     * running the task.
     */
    private boolean delay = false;
    /**
     * A null list means no data yet, so StateAdapter shows its single loading or error row.
     */
    private ArrayList<Post> list;
    private int dataId;
    private boolean hideRead;

    public PostsListAdapter(Context context) {
        super(context);
        adapterType = AdapterType.POST;
        dataId = Preferences.inst(context).setNewDataId();

        category = Category.getDefaultCategory(context);
        if (category == null)
            delay = true;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public void load() {

        // Read on every load, so a changed hide-read setting takes effect on the next load.
        hideRead = Preferences.inst(context).getHideRead();

        isLoading = true;
        isError = false;

        if (delay) {
            // A Handler built without a looper binds to the calling thread, so load must run on a
            // looper thread such as the UI thread. After the one-second wait, delay is cleared and
            // the task runs even if the category is still null.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    delay = false;
                    load();
                }
            }, 1000);
        } else {
            PostsTask task = new PostsTask(context, new Tasks.OnCompleteListener<Boolean>() {

                @Override
                public void onComplete(Boolean result) {
                    isLoading = false;
                    if (!result) {
                        isError = true;
                        notifyDataSetChanged();
                    } else {
                        if (list == null)
                            list = new ArrayList<Post>();
                        getData();

                        // An empty result is turned back into "no data" plus an error, so the user
                        // sees the retry row instead of an empty list.
                        if (list.size() == 0) {
                            list = null;
                            isError = true;
                        }

                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            task.setDataId(dataId);
            task.setCategory(category);
            task.execute();
        }
    }

    private void getData() {
        // Replaces the field with the id Preferences now holds, which may differ from the one
        // given to the task.
        dataId = Preferences.inst(context).getDataId();
        Cursor cursor = App.db.getPosts(dataId, hideRead);
        if (cursor.moveToFirst()) {
            do {
                // Rows for which Post.find returns null are skipped.
                Post post = Post.find(cursor);
                if (post != null)
                    list.add(post);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // The list is non-null here, so getCount is list.size(). When no posts were found, the
        // cache entry for the category is removed, keyed by its url or by its feed url when url is
        // null.
        if (getCount() == 0) {
            Cache cache = Cache.find(context, category.getUrl() == null ? category.getFeedUrl() : category.getUrl());
            if (cache != null)
                cache.remove();
        }
    }

    @Override
    public int getCount() {
    	// Before data is ready the count is 1, the single status row.
    	return isDataReady() ? list.size() : super.getCount();
    }

    @Override
    public Post getItem(int position) {
        return list.get(position);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // The view arrives from StateAdapter.getView. If it carries no PostHolder tag it is
        // returned unbound.
        PostHolder holder = (PostHolder) convertView.getTag();
        if (null != holder) {
            holder.bindView(getItem(position));
            convertView = holder.getView();
        }
        return convertView;
    }

    @Override
    protected boolean isDataReady() {
        return list != null;
    }

    @Override
    public void reset() {
        list = null;
        isLoading = true;
        isError = false;
        notifyDataSetChanged();
        // The new id is stored before load so that the task gets it.
        dataId = Preferences.inst(context).setNewDataId();
        load();
    }

    public void refresh() {
    	// Does nothing until a load has produced a list.
    	if (isDataReady()) {
    		Cache cache = Cache.find(context, category.getUrl() == null ? category.getFeedUrl() : category.getUrl());
            // Points Preferences at the cached data id, so getData reads that set of posts.
            Preferences.inst(context).setDataId(cache.getDataId());
            
            hideRead = Preferences.inst(context).getHideRead();
            
            list.clear();
            getData();
            notifyDataSetChanged();
    	}
    }

}
