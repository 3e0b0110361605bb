/*
 * Drives dialogs through ShadowAlertDialog.getLatestAlertDialog, menu items by numeric id, and
 * settings rows through tap. tap idles the main looper before the click, so the preference list
 * exists, and after it, so the change listeners have run. Preferences are seeded with commit
 * before an activity is built, because activities read them during setup. The tests then check
 * either the stored preference or the screen an action started.
 */
package com.cybetro.lj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cybetro.lj.models.Post;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The theme chooser, the settings screen, what's new, the about screen, the premium and review dialogs. */
public class ThemeSettingsTest extends AppTestCase {

    @Test
    public void themeChooserSwitchesToDarkAndRestartsScreen() {
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class).setup().get();
        // Menu item 103 opens the theme chooser; list item 1 picks the dark theme.
        shadowOf(stories).clickMenuItem(103);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals(R.style.AppThemeDark, Preferences.inst(app).getTheme());
        // Changing the theme finishes the screen and starts it again with isRestarted set.
        assertTrue(stories.isFinishing());
        Intent restart = shadowOf(stories).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("isRestarted", false));
        StoriesActivity restarted = Robolectric.buildActivity(StoriesActivity.class, restart).setup().get();
        TypedValue bg = new TypedValue();
        // Resolving bg_color on the rebuilt screen shows that the stored theme is applied when the
        // screen is created.
        restarted.getTheme().resolveAttribute(R.attr.bg_color, bg, true);
        assertEquals(app.getResources().getColor(R.color.dark_bg), bg.data);
    }

    @Test
    public void hideReadSettingDropsReadPostOnReturn() {
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class).setup().get();
        waitLoaded(stories);
        shadowOf(stories).clickMenuItem(100);
        // One tap turns hideRead on, as the dropped post below shows.
        tap(Robolectric.buildActivity(SettingsActivity.class, shadowOf(stories).getNextStartedActivity()).setup().get(), "hideRead");

        row(list(stories), "Late bake").performClick();
        ShadowActivity.IntentForResult post = shadowOf(stories).getNextStartedActivityForResult();
        shadowOf(stories).receiveResult(post.intent, Activity.RESULT_CANCELED, null);

        // Seven posts less the one read gives six.
        assertEquals(6, posts(stories).getCount());
        assertFalse(titles(stories).contains("Late bake"));
    }

    @Test
    public void postsPerListLimitsJournalList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The tap opens the preference's edit dialog; its text is set and confirmed with OK.
        tap(settings, "setting_count_posts");
        ((EditTextPreference) settings.findPreference("setting_count_posts")).getEditText().setText("2");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the new value be saved before the journal screen reads it.
        shadowOf(Looper.getMainLooper()).idle();

        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class, new Intent().putExtra("category_url", "bob")).setup().get();
        waitLoaded(stories);
        // bob has three posts; the limit of 2 keeps the two newest.
        assertEquals(Arrays.asList("Late bake", "Evening walk"), titles(stories));
    }

    @Test
    public void readabilityOffLoadsWebVersionItself() {
        // One tap switches readability off.
        tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "readability");

        Intent intent = new Intent(app, PostDetailActivity.class).putExtra("url", "http://news.example.com/garden-report");
        PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        ViewFlipper flipper = (ViewFlipper) post.findViewById(R.id.flipper);
        // The post screen's load is asynchronous, so the test waits until the flipper shows child
        // 2 before tapping errorContainer.
        waitUntil(() -> flipper.getDisplayedChild() == 2);
        post.findViewById(R.id.errorContainer).performClick();

        // With readability off, the screen loads the original URL in its web view.
        assertEquals("http://news.example.com/garden-report", shadowOf(webView(post)).getLastLoadedUrl());
    }

    @Test
    public void cacheSizeShowsAndClearingMakesPostsLoadAgain() throws Exception {
        File dir = new File(Preferences.inst(app).cachePath());
        dir.mkdirs();
        // A 4096-byte file makes the cache size non-zero; alone it would show as "4.0 KB", which
        // the pattern below accepts.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "1_garden.png"))) {
            out.write(new byte[4096]);
        }
        Robolectric.buildActivity(PostDetailActivity.class, new Intent(app, PostDetailActivity.class).putExtra("url", TULIPS)).setup();
        // Loading the Tulips post stores its content, so need_load turns false.
        waitUntil(() -> !Post.find(TULIPS).isNeedLoad());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference cache = settings.findPreference("clear_cache");
        // The summary is filled in asynchronously.
        waitUntil(() -> cache.getSummary() != null);
        assertTrue(cache.getSummary().toString(), cache.getSummary().toString().matches("Cache size: \\d+\\.\\d KB"));
        tap(settings, "clear_cache");

        assertTrue(Post.find(TULIPS).isNeedLoad());
        // Clearing the cache marks the post for loading again and empties its stored content.
        assertEquals("", Post.find(TULIPS).getContent());
    }

    @Test
    public void whatsNewShowsOnceAfterVersionChange() {
        // A last version older than the running one makes the about screen show what's new.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LastAppVersion", "0.9").commit();
        Robolectric.buildActivity(AboutActivity.class).setup();
        AlertDialog whatsNew = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(whatsNew.isShowing());
        assertEquals(app.getString(R.string.whats_new_title), shadowOf(whatsNew).getTitle().toString());
        whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Robolectric.buildActivity(AboutActivity.class).setup();
        // The second launch shows no new dialog, so the version was recorded when the first dialog
        // was confirmed.
        assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aboutListsItemsWithVersionAndDistributor() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", text(about, R.id.version));
        assertEquals(app.getString(R.string.distributor) + " google", text(about, R.id.distributor));
        ListView list = (ListView) about.findViewById(R.id.listView);
        // items reads only the laid-out child rows, so every row must be on screen for the lists
        // to match.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.about_items)), items(list));
    }

    @Test
    public void aboutItemsSendTheirIntents() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = (ListView) about.findViewById(R.id.listView);

        list.getChildAt(0).performClick();
        // The share intent is wrapped in a chooser, under EXTRA_INTENT.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_google), share.getStringExtra(Intent.EXTRA_TEXT));
        int[] links = { R.string.off_page, R.string.help_faq, R.string.google_paid };
        for (int i = 0; i < links.length; i++) {
            // Rows 1 to 3 open these links in this order.
            list.getChildAt(i + 1).performClick();
            assertEquals(app.getString(links[i]), shadowOf(about).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void premiumDialogOpensStorePage() {
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class).setup().get();
        create.findViewById(R.id.howRemovePS).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.premium_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app.getString(R.string.google_paid), intent.getDataString());
    }

    @Test
    public void reviewPromptOpensStorePageAndStops() {
        // Fifteen minutes of total session time makes the review prompt due.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("timeSessionTotal", 15 * 60 * 1000).commit();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AlertDialog whatsNew = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The prompt appears after a delay, so the clock is advanced one second; it must be a
        // different dialog from the one shown first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog review = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(whatsNew, review);
        assertEquals(app.getString(R.string.rate_title), shadowOf(review).getTitle().toString());
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("market://details?id=com.cybetro.lj", shadowOf(about).getNextStartedActivity().getDataString());
        // Confirming the prompt also stops it from showing again.
        assertFalse(Preferences.inst(app).getReviewVisible());
    }

    /** Taps the settings row of the preference, as the user does. */
    private static void tap(SettingsActivity settings, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the text of each laid-out row's textView.
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            items.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        return items;
    }
}
