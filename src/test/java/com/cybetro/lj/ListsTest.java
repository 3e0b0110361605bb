/*
 * Builds ListsActivity either on its own or from the main screen's request, picks a page with
 * page(), and acts on rows found by their text. Each change made on the lists screen is checked
 * where it lands: the main screen's spinner after receiveResult, the Category table, and, for a
 * manual journal, the service's friend data. Page 0 holds Top, page 1 the default categories and
 * page 2 the user's journals, as the first test pins down.
 */
package com.cybetro.lj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lists screen: its three pages, hiding, removing and opening categories. */
public class ListsTest extends AppTestCase {
    /**
     * Stored URL of the Latest category, used to look it up with Category.find.
     */
    private static final String LATEST = "http://www.livejournal.com/stats/latest-rss.bml";

    @Test
    public void eachPageListsItsTypesCategories() {
        // One manual journal, so the third page has a row.
        journal("carol");
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class).setup().get();
        ViewPager pager = (ViewPager) lists.findViewById(R.id.pager);

        List<String> pageTitles = new ArrayList<String>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            pageTitles.add(pager.getAdapter().getPageTitle(i).toString());
        assertEquals(Arrays.asList("Top", "Categories", "Journals"), pageTitles);
        // Top is listed on both the first and the second page.
        assertEquals(Arrays.asList("Top"), titles(page(lists, 0)));
        assertEquals(Arrays.asList("Top", "Latest"), titles(page(lists, 1)));
        assertEquals(Arrays.asList("carol"), titles(page(lists, 2)));
    }

    @Test
    public void untickingHidesFromMainScreenAndTickingBringsBack() {
        // Latest is shown here without an explicit initDefaultCategories call.
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class).setup().get();
        assertTrue(categoriesShown(stories).contains("Latest"));

        // openLists also checks the request code, so the result can be routed back below.
        ShadowActivity.IntentForResult request = openLists(stories);
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class, request.intent).setup().get();
        // The checkbox toggles whether Latest is enabled.
        row(page(lists, 1), "Latest").findViewById(R.id.checkbox).performClick();
        // Even with RESULT_CANCELED the main screen's categories change, so the tick must already
        // be stored when the result arrives.
        shadowOf(stories).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Latest is gone while the others keep their order.
        assertEquals(Arrays.asList("Top", "Garden notes"), categoriesShown(stories));

        request = openLists(stories);
        // A second lists screen, built afresh, ticks Latest back on.
        lists = Robolectric.buildActivity(ListsActivity.class, request.intent).setup().get();
        row(page(lists, 1), "Latest").findViewById(R.id.checkbox).performClick();
        shadowOf(stories).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Latest returns to its old place before Garden notes.
        assertEquals(Arrays.asList("Top", "Latest", "Garden notes"), categoriesShown(stories));
    }

    @Test
    public void removingDefaultCategoryAsksThenRemovesItLocally() {
        // Seeds the default rows so that Latest exists before the screen reads them.
        Category.initDefaultCategories(app);
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class).setup().get();
        row(page(lists, 1), "Latest").findViewById(R.id.remove).performClick();

        // The remove button only asks first: the row stays stored until the dialog is confirmed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Category.find(app, LATEST).get_id() > 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click posts to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();

        // A get_id of 0 from find means the row is gone.
        assertEquals(0, Category.find(app, LATEST).get_id());
        // The page's list refreshes in place without restarting the screen.
        assertEquals(Arrays.asList("Top"), titles(page(lists, 1)));
    }

    @Test
    public void removingManualJournalAsksThenUnfriendsItOnService() throws Exception {
        // Logs alice in without the login screen: account, then preference, then session.
        new LAccountManager(app).addAccount("alice", "wonderland", null);
        Preferences.inst(app).setAccount("alice");
        LSession.restore(app);
        journal("bob");
        // The service already lists bob among alice's journals, so the removal has something to
        // undo on the server.
        assertTrue(fdata("alice").contains("> bob"));

        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class).setup().get();
        // Remove on a manual journal confirms through the same dialog before calling the service.
        row(page(lists, 2), "bob").findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike the default-category case, this removal waits on a network task, so it polls for
        // the toast.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The journal bob is no longer in your lists", ShadowToast.getTextOfLatestToast());
        // Checked on the service side as well as locally below.
        assertFalse(fdata("alice").contains("> bob"));
        assertEquals(0, Category.find(app, "bob").get_id());
        // The journals page ends up empty.
        assertEquals(Arrays.asList(), titles(page(lists, 2)));
    }

    @Test
    public void tappingRowOpensItsPostsOnMainScreen() {
        journal("carol");
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class).setup().get();
        // Tapping the row itself, not its checkbox or remove button, opens the journal.
        row(page(lists, 2), "carol").performClick();

        // The lists screen starts the main screen with a plain intent, which is replayed into a
        // new activity here.
        Intent intent = shadowOf(lists).getNextStartedActivity();
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class, intent).setup().get();
        Spinner spinner = spinner(stories);
        // The spinner preselects the tapped category, matched by stored id.
        assertEquals(Category.find(app, "carol").get_id(), ((Category) spinner.getSelectedItem()).get_id());
        // Moving day is carol's post; its appearing shows that the list loaded her journal.
        waitUntil(() -> hasText(spinner.getRootView(), "Moving day"));
    }

    private static ShadowActivity.IntentForResult openLists(StoriesActivity stories) {
        // Item 3 of the main screen's menu opens the lists.
        shadowOf(stories).clickMenuItem(3);
        // Started for a result, so the main screen can refresh when the lists close.
        ShadowActivity.IntentForResult request = shadowOf(stories).getNextStartedActivityForResult();
        assertEquals(ListsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(RequestCode.LISTS, request.requestCode);
        return request;
    }

    /** The list of the pager's page, shown as the user swipes to it. */
    private static ListView page(ListsActivity lists, int position) {
        ((ViewPager) lists.findViewById(R.id.pager)).setCurrentItem(position);
        // Idles the looper so the pager creates the page's fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
        // id>:<position>, which is how it is found here.
        return (ListView) lists.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView().findViewById(R.id.listView);
    }
}
