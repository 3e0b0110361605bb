/*
 * Each test opens the main screen straight from an intent, optionally with a category_url extra,
 * and reads the list through the adapter. choose picks a spinner entry and lets the selection
 * listener run before waiting for the load. read taps a row, checks that PostDetailActivity was
 * started for RequestCode.POST and returns RESULT_CANCELED; the refresh on that return is what the
 * read-state tests check. The expected titles are the data that the local server serves, newest
 * first.
 */
package com.cybetro.lj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.cybetro.lj.adapters.PostsListAdapter;
import com.cybetro.lj.data.DB;
import com.cybetro.lj.data.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The main screen: the posts of each kind of category, the error row, opening a journal, read rows. */
public class StoriesTest extends AppTestCase {

    @Test
    public void topCategoryListsTopFeed() {
        StoriesActivity stories = open(new Intent());
        waitLoaded(stories);

        // With no extra, the screen opens on the Top category.
        assertEquals(Category.Type.TOP, shown(stories).getType());
        assertEquals(Arrays.asList("Tulips are out", "Late bake", "Evening walk", "Moving day", "Seedlings", "New oven", "Hello again"),
                titles(stories));
    }

    @Test
    public void feedCategoryListsThatFeed() {
        StoriesActivity stories = open(new Intent());
        choose(stories, "Garden notes");

        assertEquals(Category.Type.TOP_FEED, shown(stories).getType());
        assertEquals(Arrays.asList("Tulips are out", "Seedlings", "Hello again"), titles(stories));
    }

    @Test
    public void latestCategorySplitsAuthorFromTitle() {
        StoriesActivity stories = open(new Intent());
        choose(stories, "Latest");

        PostsListAdapter posts = posts(stories);
        // Latest lists all seven posts; item 3 is carol's, and its author and URL are split out of
        // the feed entry's title.
        assertEquals(7, posts.getCount());
        assertEquals("Moving day", posts.getItem(3).getTitle());
        assertEquals("carol", posts.getItem(3).getAuthor());
        assertEquals("http://carol.livejournal.com/1.html", posts.getItem(3).getUrl());
        assertEquals("http://bob.livejournal.com/3.html", posts.getItem(1).getUrl()); // in parentheses
        // The description starts with the post URL, followed by the text.
        assertEquals("http://carol.livejournal.com/1.html Boxes everywhere. The cat approves.", posts.getItem(3).getDescription());
    }

    @Test
    public void databaseOfAnOlderVersionIsUpgradedAndListsTop() throws Exception {
        // The open database is closed and the singleton cleared before the file is deleted, so
        // that DBManager.inst builds a new manager on the old file.
        App.db.onDestroy();
        clear(DBManager.class, "sSelf");
        app.deleteDatabase(DB.DATABASE_NAME);
        SQLiteDatabase old = app.openOrCreateDatabase(DB.DATABASE_NAME, 0, null); // version 2: no is_ready
        old.execSQL("CREATE TABLE posts (_id integer primary key autoincrement, id string, title string, date string, "
                + "url string, author string, content string, description string, need_load integer, is_new integer)");
        // Setting version 2 makes the helper run its upgrade when DBManager opens this file, which
        // must add the columns the current code reads.
        old.setVersion(2);
        old.close();
        App.db = DBManager.inst(app);

        StoriesActivity stories = open(new Intent());
        waitLoaded(stories);
        assertEquals(7, posts(stories).getCount());
    }

    @Test
    public void nextCategoryOnAnotherScreenGetsDataOfItsOwn() {
        StoriesActivity top = open(new Intent());
        waitLoaded(top);
        waitLoaded(open(new Intent().putExtra("category_url", "bob"))); // the newest data id
        read(top, "Late bake"); // back to Top's own, older id

        choose(top, "Garden notes");
        // After a second screen has loaded newer data, switching category on the first screen must
        // still list that category's own posts.
        assertEquals(Arrays.asList("Tulips are out", "Seedlings", "Hello again"), titles(top));
    }

    @Test
    public void userJournalListsItsPostsByGetevents() {
        // carol must be in the category list before the screen opens, so that choose can find her.
        journal("carol");
        StoriesActivity stories = open(new Intent());
        choose(stories, "carol");

        assertEquals(Arrays.asList("Moving day"), titles(stories));
        assertEquals("carol", posts(stories).getItem(0).getAuthor());
    }

    @Test
    public void emptyCategoryShowsErrorRowThatReloads() {
        journal("dave");
        StoriesActivity stories = open(new Intent());
        choose(stories, "dave");
        // dave has no posts, so the first row is the error row.
        assertEquals(ERROR, posts(stories).getItemViewType(0));

        int dataId = Preferences.inst(app).getDataId();
        row(list(stories), app.getString(R.string.load_error)).performClick();
        // The tap replaces the error row with the loading row at once.
        assertEquals(LOADING, posts(stories).getItemViewType(0));
        waitLoaded(stories);
        assertEquals(ERROR, posts(stories).getItemViewType(0));
        // A higher data id proves that a new load was requested, not that the old result was shown
        // again.
        assertTrue(Preferences.inst(app).getDataId() > dataId);
    }

    @Test
    public void categoryUrlOpensThatJournal() {
        StoriesActivity stories = open(new Intent().putExtra("category_url", "bob"));
        waitLoaded(stories);

        assertEquals("bob", ((Category) spinner(stories).getSelectedItem()).getTitle());
        assertEquals(Arrays.asList("Late bake", "Evening walk", "New oven"), titles(stories));
    }

    @Test
    public void readPostShowsAsReadOnReturn() {
        StoriesActivity stories = open(new Intent());
        waitLoaded(stories);
        // Item 1 is "Late bake", which is still new before it is read.
        assertTrue(posts(stories).getItem(1).isNew());

        read(stories, "Late bake");

        assertEquals("Late bake", posts(stories).getItem(1).getTitle());
        assertFalse(posts(stories).getItem(1).isNew());
        // Reading one post leaves the others new.
        assertTrue(posts(stories).getItem(0).isNew());
    }

    @Test
    public void hideReadDropsReadPostOnReturn() {
        // commit writes synchronously, so the setting is in place before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hideRead", true).commit();
        StoriesActivity stories = open(new Intent());
        waitLoaded(stories);
        assertEquals(7, posts(stories).getCount());

        read(stories, "Late bake");

        // Only the read post is dropped; the others keep their order.
        assertEquals(Arrays.asList("Tulips are out", "Evening walk", "Moving day", "Seedlings", "New oven", "Hello again"),
                titles(stories));
    }

    @Test
    public void emptyJournalDropsOnlyItsOwnCache() {
        StoriesActivity top = open(new Intent());
        waitLoaded(top);
        String feed = posts(top).getCategory().getFeedUrl();
        // Loading Top leaves its feed cached.
        assertTrue(Cache.find(app, feed).isCache());

        StoriesActivity dave = open(new Intent().putExtra("category_url", "dave")); // no posts
        waitLoaded(dave);
        assertEquals(ERROR, posts(dave).getItemViewType(0));
        // An empty journal drops its own cache entry but not the feed's.
        assertFalse(Cache.find(app, "dave").isCache());
        assertTrue(Cache.find(app, feed).isCache());
    }

    /** Taps the post's row, then comes back from the post screen it opened. */
    private void read(StoriesActivity stories, String title) {
        row(list(stories), title).performClick();
        // The post is opened for a result so that the list can refresh when it returns.
        ShadowActivity.IntentForResult post = shadowOf(stories).getNextStartedActivityForResult();
        assertEquals(PostDetailActivity.class.getName(), post.intent.getComponent().getClassName());
        assertEquals(RequestCode.POST, post.requestCode);
        shadowOf(stories).receiveResult(post.intent, Activity.RESULT_CANCELED, null);
    }

    private static StoriesActivity open(Intent intent) {
        return Robolectric.buildActivity(StoriesActivity.class, intent).setup().get();
    }

    /** Picks the category in the action bar's list, as the user does. */
    private static void choose(StoriesActivity stories, String title) {
        Spinner spinner = spinner(stories);
        // The loop has no break; if no title matches, the selection stays unchanged and the
        // assertion below fails.
        for (int i = 0; i < spinner.getCount(); i++)
            if (((Category) spinner.getItemAtPosition(i)).getTitle().equals(title))
                spinner.setSelection(i);
        // Idling runs the queued onItemSelected, which switches the adapter's category.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, shown(stories).getTitle());
        waitLoaded(stories);
    }

    private static Category shown(StoriesActivity stories) {
        // The category is read from the adapter, so it is what the list actually shows, not only
        // the spinner's selection.
        return posts(stories).getCategory();
    }
}
