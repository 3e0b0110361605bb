/*
 * Holds one cached-URL record for the current user. find reads the first matching row, or leaves
 * the fields at defaults when none exists. isCache checks the record's age against the lifetime
 * from Preferences, and save stamps the time, stores the record and keeps the returned row id.
 */
package com.cybetro.lj;

import android.content.Context;
import android.database.Cursor;

public class Cache {
    private long _id, ts;
    private String url, accountName;
    private int dataId;
    private final long cacheLifetime;


    public Cache(Context context, Cursor cursor) {
        cacheLifetime = Preferences.inst(context).cacheLifeTime();

        // An empty cursor still counts as before the first row after moveToFirst, so a miss leaves
        // ts at 0.
        if (!cursor.isBeforeFirst()) { // cursor not empty
            this._id = cursor.getLong(cursor.getColumnIndex("_id"));
            this.dataId = cursor.getInt(cursor.getColumnIndex("data_id"));
            this.url = cursor.getString(cursor.getColumnIndex("url"));
            this.ts = cursor.getLong(cursor.getColumnIndex("date"));
            this.accountName = cursor.getString(cursor.getColumnIndex("user"));
        }
    }

    public static Cache find(Context context, String url) {
        Cursor cursor = App.db.findCache(url, LSession.getUserName());
        cursor.moveToFirst();
        Cache cache = new Cache(context, cursor);
        cursor.close();
        return cache;
    }


    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public long get_id() {
        return _id;
    }

    public String getAccountName() {
        return accountName;
    }

    public long getTs() {
        return ts;
    }

    public boolean isCache() {
        // Age and lifetime are compared in milliseconds: with a lifetime of 3600000, a record
        // saved 10 minutes ago is fresh and one saved 2 hours ago is not; a ts of 0 is never
        // fresh.
        return ts > 0 && System.currentTimeMillis() - ts < cacheLifetime;
    }

    public void save() {
        this.ts = System.currentTimeMillis();
        this._id = App.db.saveCache(this);
    }


    public void remove() {
        App.db.removeCache(this);
    }
}
