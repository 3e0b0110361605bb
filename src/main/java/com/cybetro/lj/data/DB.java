/*
 * Holds one writable SQLiteDatabase, opened through a private SQLiteOpenHelper, and delegates
 * inserts, updates, deletes, queries and transactions to it. Each operation first calls checkDb,
 * which reopens the database if it was closed. The string constants are the table and column names
 * shared by callers. The helper builds the posts, posts_id, categories, cache and comments tables
 * and their indexes through TablesManager on creation. On upgrade it rebuilds them and adds
 * missing columns with checkColumn. After onDestroy the instance cannot be used.
 */
package com.cybetro.lj.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB {

    public static final String TABLE_NAME_POSTS = "posts";
    public static final String RECORD_ID = "_id";
    public static final String ID = "id";
    public static final String TITLE = "title";
    /**
     * TS and DATE both name the same "date" column name, used in different tables.
     */
    public static final String TS = "date";
    public static final String URL = "url";
    public static final String AUTHOR = "author";
    public static final String CONTENT = "content";
    public static final String NEED_LOAD = "need_load";
    public static final String IS_NEW = "is_new";
    public static final String IS_READY = "is_ready";
    public static final String TABLE_POSTS_IDS = "posts_id";
    public static final String DATA_ID = "data_id";
    public static final String POST_ID = "post_id";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String MANUAL = "is_manual";

    public static final String JOURNAL = "journal";

    public static final String DESCRIPTION = "description";
    public static final String ENABLED = "enabled";
    public static final String USER = "user";
    public static final String TYPE = "type";
    public static final String TABLE_CACHE = "cache";
    public static final String TABLE_COMMENTS = "comments";
    public static String DATABASE_NAME = "cache.db";
    public static String COMMENT = "comment";
    public static String DATE = "date";
    public static String STATE = "state";
    public static String DEPTH = "depth";
    public static String PARENT = "parent";
    public static final String MARGIN = "margin";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions on
     * the next open.
     */
    private static final int DATABASE_VERSION = 7;

    private MyDbOpenHelper openHelper;

    private SQLiteDatabase db;

    public DB(Context context) {
        openHelper = new MyDbOpenHelper(context);
        // Opening here may create or upgrade the file immediately, on the calling thread.
        db = openHelper.getWritableDatabase();
    }

    public void beginTransaction() {
        checkDb();
        // Follow the usual Android pattern: begin, then setTransactionSuccessful, then
        // endTransaction in a finally block. Ending without marking success rolls back.
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        checkDb();
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        checkDb();
        db.endTransaction();
    }

    public int insert(String tablename, ContentValues values) {
        checkDb();
        // Returns the new row id, or -1 on failure. The cast to int truncates ids above the int
        // range.
        return (int) db.insert(tablename, null, values);
    }

    public int update(String tablename, ContentValues values, long index) {
        // Builds a literal selection, so index 5 gives "_id=5".
        return this.update(tablename, values, RECORD_ID + "=" + index);
    }

    public int update(String tablename, ContentValues values, String selection) {
        checkDb();
        // Returns the number of rows changed. With null args, the selection must hold literal
        // values.
        return this.db.update(tablename, values, selection, null);
    }

    public int delete(String tablename, int index) {
        return this.delete(tablename, RECORD_ID + "=" + index);
    }

    public int delete(String tablename, String selection) {
        checkDb();
        return db.delete(tablename, selection, null);
    }

    public int delete(String tablename, String selection, String[] args) {
        checkDb();
        // args fill the ? placeholders in the selection, in order.
        return db.delete(tablename, selection, args);
    }

    public Cursor getCursor(String tablename, String selection, String order) {
        checkDb();
        // A null column list returns every column.
        return this.db.query(tablename, null, selection, null, null, null, order);
    }

    public Cursor getCursor(String tablename, String selection, String[] args, String order) {
        checkDb();
        return this.db.query(tablename, null, selection, args, null, null, order);
    }

    public Cursor getCursor(String query) {
        checkDb();
        return db.rawQuery(query, null);
    }

    public int getCount(String tablename, String selection, String order) {
        checkDb();
        // Only _id is fetched, since just the row count is needed.
        Cursor cursor = this.db.query(tablename, new String[]{
                RECORD_ID}, selection, null, null, null, order);

        cursor.moveToLast();
        int count = cursor.getCount();

        cursor.close();
        return count;
    }

    /**
     * openHelper is nulled here, so any later call reaching checkDb fails.
     */
    public void onDestroy() {
        if (db != null)
            db.close();
        openHelper.close();
        openHelper = null;
    }

    private void checkDb() {
        // Reopens a database that was closed elsewhere before each operation.
        if (!db.isOpen())
            db = openHelper.getWritableDatabase();
    }

    private static class MyDbOpenHelper extends SQLiteOpenHelper {

        MyDbOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // createTables already ends by calling createIndexes, so indexes are requested twice
            // on creation.
            createTables(db);
            createIndexes(db);
        }

        private void createTables(SQLiteDatabase db) {

            // TablesManager works as a builder: addNewTable starts a definition, addField appends
            // columns in order, and createTable emits it.
            TablesManager table = new TablesManager(db);

            table.addNewTable(TABLE_NAME_POSTS);
            table.addField(RECORD_ID, "integer primary key autoincrement");
            table.addField(ID, "string");
            table.addField(TITLE, "string");
            table.addField(TS, "string");
            table.addField(URL, "string");
            table.addField(AUTHOR, "string");
            table.addField(CONTENT, "string");
            table.addField(DESCRIPTION, "string");
            table.addField(NEED_LOAD, "integer");
            table.addField(IS_NEW, "integer");
            table.addField(IS_READY, "integer");
            table.createTable();

            // Pairs a data_id with a post_id, both stored as strings.
            table.addNewTable(TABLE_POSTS_IDS);
            table.addField(RECORD_ID, "integer primary key autoincrement");
            table.addField(DATA_ID, "string");
            table.addField(POST_ID, "string");
            table.createTable();

            table.addNewTable(TABLE_CATEGORIES);
            table.addField(RECORD_ID, "integer primary key autoincrement");
            table.addField(TITLE, "string");
            table.addField(URL, "string");
            table.addField(MANUAL, "integer");
            table.addField(ENABLED, "integer");
            table.addField(USER, "string");
            table.addField(TYPE, "string");
            table.createTable();

            table.addNewTable(TABLE_CACHE);
            table.addField(RECORD_ID, "integer primary key autoincrement");
            // Here data_id is an integer, unlike the string column in posts_id.
            table.addField(DATA_ID, "integer");
            table.addField(URL, "string");
            table.addField(TS, "string");
            table.addField(USER, "string");
            table.createTable();

            table.addNewTable(TABLE_COMMENTS);
            table.addField(RECORD_ID, "integer primary key autoincrement");
            table.addField(ID, "string");
            table.addField(DEPTH, "integer");
            table.addField(AUTHOR, "string");
            table.addField(COMMENT, "string");
            table.addField(JOURNAL, "string");
            table.addField(DATE, "string");
            table.addField(STATE, "string");
            table.addField(PARENT, "integer");
            table.addField(POST_ID, "string");
            table.addField(MARGIN, "string");
            table.createTable();

            createIndexes(db);
        }

        private void createIndexes(SQLiteDatabase db) {
            TablesManager table = new TablesManager(db);

            table.addNewIndex("postUrl", TABLE_NAME_POSTS);
            table.addIndexField(URL);
            table.createIndex();

            table.addNewIndex("commentIndex", TABLE_COMMENTS);
            table.addIndexField(JOURNAL);
            table.addIndexField(ID);
            table.createIndex();

            table.addNewIndex("commentIndex2", TABLE_COMMENTS);
            table.addIndexField(PARENT);
            table.addIndexField(JOURNAL);
            table.addIndexField(ID);

            table.addNewIndex("commentIndex3", TABLE_COMMENTS);
            table.addIndexField(POST_ID);
            table.addIndexField(PARENT);
            table.createIndex();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Tables are created first so that every table exists before the column checks below
            // query it.
            createTables(db);

            // is_ready came with version 3; the later branches test the target version.
            if (oldVersion < 3)
                checkColumn(db, TABLE_NAME_POSTS, IS_READY, "integer");

            // The helper is always opened with DATABASE_VERSION, so this test is true on every
            // upgrade.
            if (newVersion == DATABASE_VERSION) {
                TablesManager table = new TablesManager(db);
                table.addNewTable(TABLE_COMMENTS);
                table.addField(ID, "string");
                table.addField(DEPTH, "integer");
                table.addField(AUTHOR, "string");
                table.addField(COMMENT, "string");
                table.addField(JOURNAL, "string");
                table.addField(DATE, "string");
                table.addField(STATE, "string");
                table.addField(PARENT, "integer");
                table.addField(POST_ID, "integer");
                table.addField(MARGIN, "string");
                table.createTable();
            }

            if (newVersion == DATABASE_VERSION)
                checkColumn(db, TABLE_COMMENTS, POST_ID, "string");

            createIndexes(db);
        }

    }

    public static boolean isColumnExist(SQLiteDatabase db, String table, String column) {
        // Queries the whole table only to read its column names. getColumnIndex gives -1 for a
        // missing column.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        boolean result = !(cursor.getColumnIndex(column) == -1);
        cursor.close();
        return result;
    }

    public static void checkColumn(SQLiteDatabase db, String table, String column, String type) {
        if (!isColumnExist(db, table, column))
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
    }
}
