package com.cybetro.lj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybetro.lj.adapters.PostsListAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen: the posts of each kind of category, the error row, opening a journal, read rows. */
public class StoriesTest extends AppTestCase {
    private static final int LOADING = 1, ERROR = 2; // StateAdapter's row types
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void topCategoryListsTopFeed() {
        StoriesActivity stories = open(new Intent());
        waitLoaded(stories);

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
        assertEquals(7, posts.getCount());
        assertEquals("Moving day", posts.getItem(3).getTitle());
        assertEquals("carol", posts.getItem(3).getAuthor());
        assertEquals("http://carol.livejournal.com/1.html", posts.getItem(3).getUrl());
    }

    @Test
    public void userJournalListsItsPostsByGetevents() {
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
        assertEquals(ERROR, posts(stories).getItemViewType(0));

        int dataId = Preferences.inst(app).getDataId();
        row(stories, app.getString(R.string.load_error)).performClick();
        assertEquals(LOADING, posts(stories).getItemViewType(0));
        waitLoaded(stories);
        assertEquals(ERROR, posts(stories).getItemViewType(0));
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
        assertTrue(posts(stories).getItem(1).isNew());

        read(stories, "Late bake");

        assertEquals("Late bake", posts(stories).getItem(1).getTitle());
        assertFalse(posts(stories).getItem(1).isNew());
        assertTrue(posts(stories).getItem(0).isNew());
    }

    @Test
    public void hideReadDropsReadPostOnReturn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hideRead", true).commit();
        StoriesActivity stories = open(new Intent());
        waitLoaded(stories);
        assertEquals(7, posts(stories).getCount());

        read(stories, "Late bake");

        assertEquals(Arrays.asList("Tulips are out", "Evening walk", "Moving day", "Seedlings", "New oven", "Hello again"),
                titles(stories));
    }

    /** Taps the post's row, then comes back from the post screen it opened. */
    private void read(StoriesActivity stories, String title) {
        row(stories, title).performClick();
        ShadowActivity.IntentForResult post = shadowOf(stories).getNextStartedActivityForResult();
        assertEquals(PostDetailActivity.class.getName(), post.intent.getComponent().getClassName());
        assertEquals(RequestCode.POST, post.requestCode);
        shadowOf(stories).receiveResult(post.intent, Activity.RESULT_CANCELED, null);
    }

    /** A journal the user keeps in the lists, beside the default categories. */
    private void journal(String name) {
        Category.initDefaultCategories(app);
        Category category = new Category(app);
        category.setTitle(name);
        category.setUrl(name);
        category.setType(Category.Type.USER);
        category.setEnabled(true);
        category.setManual(true);
        category.save();
    }

    private static StoriesActivity open(Intent intent) {
        return Robolectric.buildActivity(StoriesActivity.class, intent).setup().get();
    }

    /** Picks the category in the action bar's list, as the user does. */
    private static void choose(StoriesActivity stories, String title) {
        Spinner spinner = spinner(stories);
        for (int i = 0; i < spinner.getCount(); i++)
            if (((Category) spinner.getItemAtPosition(i)).getTitle().equals(title))
                spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, shown(stories).getTitle());
        waitLoaded(stories);
    }

    private static void waitLoaded(StoriesActivity stories) {
        waitUntil(() -> posts(stories).getItemViewType(0) != LOADING);
    }

    private static Category shown(StoriesActivity stories) {
        return posts(stories).getCategory();
    }

    private static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    private static PostsListAdapter posts(Activity activity) {
        return (PostsListAdapter) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < posts(activity).getCount(); i++)
            titles.add(posts(activity).getItem(i).getTitle());
        return titles;
    }

    /** The list's row showing the text. */
    private static View row(Activity activity, String text) {
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().equals(text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (hasText(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    private static Spinner spinner(Activity activity) {
        List<View> views = new ArrayList<View>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof Spinner)
                return (Spinner) views.get(i);
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++)
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
        }
        return null;
    }
}
