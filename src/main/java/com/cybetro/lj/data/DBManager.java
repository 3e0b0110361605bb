/*
 * Stores the app's posts, categories, cache entries and comments through one shared DB helper and
 * returns query results as Cursors. Save methods build ContentValues from the model object, look
 * for an existing row, then update that row or insert a new one and return its row id. A post or
 * category with no stored _id is matched by url, and a comment is matched by id plus journal.
 * Posts are tied to a data set through posts_id rows, which getPosts joins on. onDestroy drops the
 * helper, so it must be the last call on the instance.
 */
package com.cybetro.lj.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.cybetro.lj.Cache;
import com.cybetro.lj.Category;
import com.cybetro.lj.models.Comment;
import com.cybetro.lj.models.Post;

public class DBManager {
    /**
     * Created lazily by inst and shared by every caller.
     */
    private static DBManager sSelf;
    private DB db;

    private DBManager(Context context) {
        db = new DB(context);
    }

    public static DBManager inst(Context context) {
        // Only the first call's context builds the DB; later calls get the same object whatever
        // context they pass.
        if (sSelf == null) sSelf = new DBManager(context);
        return sSelf;
    }

    /**
     * Callers bracket a batch of saves with this, setTransactionSuccessful and endTransaction, in
     * that order.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void onDestroy() {
        if (db != null) {
            db.onDestroy();
            db = null;
        }
    }

    /********************
     *    POSTS         *
     ********************/
    public long savePost(Post post, int dataId) {
        ContentValues cv = new ContentValues();
        cv.put("id", post.getId());
        cv.put("author", post.getAuthor());
        cv.put("content", post.getContent());
        cv.put("title", post.getTitle());
        cv.put("url", post.getUrl());
        cv.put("description", post.getDescription());
        cv.put("need_load", post.isNeedLoad());
        cv.put("is_new", post.isNew());
        cv.put("is_ready", post.isReady());
        // Stored as epoch milliseconds; with no date the column is left out, so an update keeps
        // the old value.
        if (post.getDate() != null)
            cv.put("date", post.getDate().getTime());

        long postId = post.get_id();
        // A post with no local id is matched by url, so saving a refetched post updates its row
        // instead of inserting a second one.
        if (postId == 0 && post.getUrl() != null) {
            Cursor cursor = db.getCursor("posts", "url = ?", new String[]{post.getUrl()}, null);
            if (cursor.moveToFirst())
                postId = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.close();
        }

        // Zero means neither the object nor the url lookup found a row.
        if (postId == 0)
            postId = db.insert("posts", cv);
        else
            db.update("posts", cv, postId);

        // Links the post to the data set that getPosts later queries; a dataId of zero or less
        // skips the link.
        if (dataId > 0) {
            cv.clear();
            cv.put("data_id", dataId);
            cv.put("post_id", postId);
            db.insert("posts_id", cv);
        }

        return postId;
    }

    public Cursor getPosts(int dataId, boolean hideRead) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT p.* FROM ");
        sql.append("posts p ");
        sql.append(" INNER JOIN ");
        sql.append("posts_id i ");
        sql.append(" ON p._id = i.post_id");
        sql.append(" WHERE data_id = " + dataId);
        // is_new was stored from Post.isNew, so read posts are the ones with 0.
        if (hideRead)
            sql.append(" AND is_new = 1");

        return db.getCursor(sql.toString());
    }

    /********************
     *   CATEGORIES     *
     ********************/

    public long saveCategory(Category category) {
        ContentValues cv = new ContentValues();
        cv.put("title", category.getTitle());
        cv.put("url", category.getUrl());
        cv.put("is_manual", category.isManual());
        cv.put("enabled", category.isEnabled());
        // Categories without an account are saved with a null user.
        String user = category.getAccount() == null ? null : category.getAccount().getName();
        cv.put("user", user);
        cv.put("type", category.getType().toString());
        long id = category.get_id();
        // Same fallback as for posts, but through findCategory, which also matches
        // hyphen/underscore variants of the url.
        if (id == 0 && category.getUrl() != null) {
            Cursor cursor = findCategory(category.getUrl());
            if (cursor.moveToFirst())
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.close();
        }

        if (id > 0)
            db.update("categories", cv, id);
        else id = db.insert("categories", cv);

        return id;
    }

    public void removeCategories() {
        db.delete("categories", "is_manual = 1");
    }

    public Cursor findCategory(String link) {
        // Tries the link as given, with every underscore turned into a hyphen, and with every
        // hyphen into an underscore: "a_b-c" also matches "a-b-c" and "a_b_c". In LIKE an
        // underscore also matches any single character.
        return db.getCursor("categories", "url like ? OR url like ? OR url like ? ", new String[]{link, link.replace("_", "-"), link.replace("-", "_")}, null);
    }

    public Cursor getCategories(String userName, Category.Type type, boolean showHidden) {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT *, ");
        // The computed priority ranks TOP 0, CATEGORY 1, TOP_FEED 2 and any other type 100, and is
        // the first sort key below.
        sql.append(" CASE ");
        sql.append(" WHEN type = '" + Category.Type.TOP + "' THEN 0");
        sql.append(" WHEN type = '" + Category.Type.CATEGORY + "' THEN 1");
        sql.append(" WHEN type = '" + Category.Type.TOP_FEED + "' THEN 2");
        sql.append(" ELSE 100");
        sql.append(" END AS priority");
        // The constant true condition lets each optional filter start with AND.
        sql.append(" FROM categories WHERE 1 ");
        if (!showHidden)
            sql.append(" AND enabled = 1");
        if (type != null) {
            // A request for CATEGORY also returns TOP rows.
            if (type.equals(Category.Type.CATEGORY))
                sql.append(" AND (type = '" + type.toString() + "' OR type = '" + Category.Type.TOP.toString() + "')");
            else
                sql.append(" AND type = '" + type.toString() + "'");
        }
        if (userName != null)
            sql.append(" AND user = " + DatabaseUtils.sqlEscapeString(userName));

        sql.append(" ORDER BY priority asc, enabled DESC, title asc");

        return db.getCursor(sql.toString());
    }

    public Cursor getDefaultCategory() {
        // Enabled categories in _id order; the earliest one stands as the default.
        return db.getCursor("categories", "enabled = 1", "_id ASC ");
    }

    /********************
     *     CACHE        *
     ********************/

    public Cursor findCache(String url, String userName) {
        // Without a user name any cached row for the url matches, whichever user saved it.
        return userName == null ?
                db.getCursor("cache", "url = ? ", new String[]{url}, null) :
                db.getCursor("cache", "url = ? AND user = ?", new String[]{url, userName}, null);
    }

    public long saveCache(Cache cache) {
        ContentValues cv = new ContentValues();
        cv.put("data_id", cache.getDataId());
        cv.put("url", cache.getUrl());
        cv.put("date", cache.getTs());
        // The account name, or null when none.
        cv.put("user", cache.getAccountName() == null ? null : cache.getAccountName());

        long id = cache.get_id();
        // A positive id means the entry was loaded from the table and is updated in place.
        if (id > 0)
            db.update("cache", cv, id);
        else id = db.insert("cache", cv);

        return id;
    }


    /** *******************
     * OTHER *************
     ******************* */

    public Cursor findPost(String url, String field) {
        // field names the column compared with url, so one method can look posts up by url or by
        // any other column.
        return db.getCursor("posts", field + " = ? ", new String[]{url}, null);
    }

    public void removeCategory(Category category) {
        db.delete("categories", (int) category.get_id());
    }

    public void clearCache() {
        ContentValues cv = new ContentValues();
        // Marks posts for reloading and blanks their stored text.
        cv.put("need_load", true);
        cv.put("content", "");
        cv.put("description", "");

        db.update("posts", cv, "");
    }

    public void removeCache(Cache cache) {
        db.delete("cache", (int) cache.get_id());
    }

    public void saveComment(Comment comment) {
        ContentValues cv = new ContentValues();
        cv.put("id", comment.commentId);
        cv.put("author", comment.author);
        cv.put(DB.COMMENT, comment.comment);
        cv.put(DB.DATE, comment.date);
        cv.put(DB.STATE, comment.state);
        cv.put(DB.DEPTH, comment.depth);
        cv.put("journal", comment.journal);
        cv.put(DB.PARENT, comment.parent);
        cv.put("post_id", comment.postId);
        cv.put("margin", comment.margin);

        // A comment is identified by its id within a journal, so saving it again overwrites the
        // row.
        Cursor cursor = db.getCursor("comments", "id = ? AND journal = ?", new String[]{comment.commentId, comment.journal}, null);
        if (cursor.moveToFirst())
            db.update("comments", cv, cursor.getLong(cursor.getColumnIndex(DB.RECORD_ID)));
        else
            db.insert("comments", cv);
        cursor.close();
    }

    public Cursor getComments(String postId, String journal, String parent) {
        // Direct replies to one parent within a post and journal, in insertion order.
        return db.getCursor("comments", "post_id = ? AND journal = ? AND " + DB.PARENT + " = ?", new String[]{postId, journal, parent}, "_id ASC");
    }
}
