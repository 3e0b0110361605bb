/*
 * Models a feed source (the top list, a category, a community, a user or a top feed) and its
 * stored row. Instances come from a cursor row through find or getDefaultCategory, from the
 * default string arrays through initDefaultCategories, or are built and then saved. getFeedUrl
 * turns the stored url into an RSS address, and getDrawableIco picks a themed icon by type.
 */
package com.cybetro.lj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.net.MalformedURLException;
import java.net.URL;

public class Category {
    /**
     * Order matters: getTypeName indexes category_type_names by ordinal, and stored type text is
     * matched against these names.
     */
    public enum Type {
        TOP, CATEGORY, COMMUNITY, USER, TOP_FEED
    }

    private Context context;
    private long _id;
    private String title, url;
    private boolean isManual, isEnabled;
    // A new category belongs to whoever is logged in; a stored one keeps its row's user.
    private LAccount account = LSession.getAccount();
    private Type type;

    /**
     * The array must follow enum order; Type.USER, for example, reads index 3.
     */
    public static String getTypeName(Context context, Type type) {
        String[] array = context.getResources().getStringArray(R.array.category_type_names);
        return array[type.ordinal()];
    }

    public Category(Context context) {
        this.context = context;
    }

    public static Category getDefaultCategory(Context context) {
        // Takes the first category row returned for the current user.
        Cursor cursor = App.db.getCategories(LSession.getUserName(), null, false);
        cursor.moveToFirst();
        Category category = new Category(context, cursor);
        cursor.close();
        return category;
    }

    public static Category find(Context context, String url) {
        Cursor cursor = App.db.findCategory(url);
        cursor.moveToFirst();
        Category category = new Category(context, cursor);
        cursor.close();
        return category;
    }

    public Category(Context context, Cursor cursor) {
        this.context = context;
        // A cursor with no row leaves every field at its default, and account stays the session
        // account.
        if (!cursor.isBeforeFirst()) { // cursor not empty
            this._id = cursor.getLong(cursor.getColumnIndex("_id"));
            this.title = cursor.getString(cursor.getColumnIndex("title"));
            this.url = cursor.getString(cursor.getColumnIndex("url"));
            this.isManual = cursor.getInt(cursor.getColumnIndex("is_manual")) == 1;
            this.isEnabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
            this.account = LAccount.find(context, cursor.getString(cursor.getColumnIndex("user")));
            // Matched case-insensitively, so "top_feed" gives TOP_FEED; unknown text yields null.
            this.type = _getType(cursor.getString(cursor.getColumnIndex("type")));
        }
    }

    public Category() {
    }

    private Type _getType(String typeName) {
        for (Type type : Type.values())
            if (type.toString().equalsIgnoreCase(typeName))
                return type;

        return null;
    }

    public Drawable getDrawableIco() {
        int attr = 0;
        // TOP_FEED shares the category icon; the chosen attribute is resolved against the
        // context's theme.
        switch (type) {
            case TOP:
                attr = R.attr.ic_hot;
                break;
            case CATEGORY:
            case TOP_FEED:
                attr = R.attr.ic_category;
                break;
            case COMMUNITY:
                attr = R.attr.ic_comunity;
                break;
            case USER:
                attr = R.attr.ic_user;
                break;
            default:
                attr = R.attr.ic_category;
        }
        return this.getDrawableByAttr(attr);
    }

    public long get_id() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isManual() {
        return isManual;
    }

    public boolean isEnabled() {
        return isEnabled;
    }


    public LAccount getAccount() {
        return account;
    }

    public Type getType() {
        return type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setManual(boolean isManual) {
        this.isManual = isManual;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void save() {
        this._id = App.db.saveCategory(this);
    }

    public String getFeedUrl() {
        String feed;

        // TOP always reads the fixed top RSS feed. Other types use url as is when it parses as a
        // URL; otherwise url is treated as a journal name and becomes the subdomain in the
        // livejournal.com data/rss address.
        if (type.equals(Type.TOP))
            feed = "http://livejournal.com/top/rss";
        else try { // url
            new URL(url);
            feed = url;
        } catch (MalformedURLException e) {
            String feedUrl = "http://%s.livejournal.com/data/rss";
            feed = String.format(feedUrl, url);
        }

        return feed;
    }


    /**
     * True when url parses as a java.net.URL, which needs a known scheme; a plain journal name
     * gives false.
     */
    public boolean isFeedUrl() {
        boolean isFeed = false;
        try { // url
            new URL(url);
            isFeed = true;
        } catch (MalformedURLException e) {

        }

        return isFeed;
    }

    public boolean isCustomParser() {
        // Only this one stats feed address counts, compared exactly, including the www prefix.
        return url != null && url.equals("http://www.livejournal.com/stats/latest-rss.bml");
    }

    /**
     * Each array entry is "title@url" or just "title". top_categories entries become TOP without a
     * url or CATEGORY with one, while top_feeds entries are always TOP_FEED; every entry is saved
     * as a new enabled, non-manual row.
     */
    public static void initDefaultCategories(Context context) {
        for (String category : context.getResources().getStringArray(R.array.top_categories)) {
            String[] data = category.split("@");
            addDefaultCategory(context, data, null);
        }

        for (String feed : context.getResources().getStringArray(R.array.top_feeds)) {
            String[] data = feed.split("@");
            addDefaultCategory(context, data, Type.TOP_FEED);
        }
    }

    private static void addDefaultCategory(Context context, String[] data, Type type) {
        String title = data[0];
        // An entry without "@" yields a one-element array, so url stays null.
        String url = data.length == 1 ? null : data[1];

        if (type == null)
            type = url == null ? Type.TOP : Type.CATEGORY;

        Category category = new Category(context);
        category.title = title;
        category.url = url;
        category.isEnabled = true;
        category.isManual = false;
        category.type = type;

        category.save();
    }

    /**
     * Resolves a theme attribute to the drawable resource it points at.
     */
    protected Drawable getDrawableByAttr(int resId) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, outValue, true);
        return context.getResources().getDrawable(outValue.resourceId);
    }

    public void remove() {
        App.db.removeCategory(this);
    }


}
