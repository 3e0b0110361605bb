/*
 * Opens PostDetailActivity from a list row, from a VIEW link or from a url extra, and open() waits
 * until the body has reached the web view. Each test then checks what that web view got, the
 * flipper's pane, the menu items by index and the intents they start. The menu indexes used are 0
 * browser, 1 share, 4 journal, 5 repost and 6 comments. The flipper shows child 0 before the page
 * finishes, 1 after progress 100 and 2 for the error pane; the progress is faked through the web
 * chrome client.
 */
package com.cybetro.lj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Reading a post: from a list row or a link, its links and images, its menu, its comments, and the web version. */
public class PostTest extends AppTestCase {

    @Test
    public void tappingListRowShowsPostBody() {
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class).setup().get();
        // Waits for the feed to load from the service before looking for the row.
        waitUntil(() -> hasText(list(stories), "Tulips are out"));
        row(list(stories), "Tulips are out").performClick();

        // The row opens the post screen for a result; its intent is replayed into a new activity.
        PostDetailActivity post = open(shadowOf(stories).getNextStartedActivityForResult().intent);
        // body() reads the HTML last passed to loadDataWithBaseURL, so this checks the text the
        // app rendered.
        assertTrue(body(post).contains("The bed by the gate is in full bloom."));
        assertEquals("Tulips are out", text(post, R.id.title));
        ViewFlipper flipper = (ViewFlipper) post.findViewById(R.id.flipper);
        assertEquals(0, flipper.getDisplayedChild());
        // Robolectric loads no pages, so progress 100 is sent by hand; only then does the flipper
        // move from pane 0 to pane 1.
        shadowOf(webView(post)).getWebChromeClient().onProgressChanged(webView(post), 100);
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void linkToAnotherPostOpensThatPost() {
        PostDetailActivity tulips = open(link(TULIPS));
        // Calls the link hook directly, as if the user tapped a link to another journal's post.
        shadowOf(webView(tulips)).getWebViewClient().shouldOverrideUrlLoading(webView(tulips), "http://bob.livejournal.com/2.html");

        // The hook starts a new post screen rather than loading the link in place.
        PostDetailActivity walk = open(shadowOf(tulips).getNextStartedActivity());
        assertEquals("Evening walk", text(walk, R.id.title));
        assertTrue(body(walk).contains("at sunset."));
    }

    @Test
    public void outsideLinkOpensThroughReadability() {
        // A link in the app's own browser scheme to a site outside the journals; its title and
        // text come through the readability route.
        PostDetailActivity page = open(link("ljreader-app-browser://internal-brow.news.example.com/garden-report"));
        assertEquals("Spring garden report", text(page, R.id.title));
        assertTrue(body(page).contains("Tulips opened a week early this year"));
    }

    @Test
    public void imageLinkOffersChoicesAndDownloadSavesScansAndNotifies() throws Exception {
        PostDetailActivity post = open(link(TULIPS));
        // An image link opens a choice dialog instead of a new screen.
        shadowOf(webView(post)).getWebViewClient().shouldOverrideUrlLoading(webView(post), "http://pics.example.com/garden.png");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Share", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The download runs in the background and reports through a notification.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the newest notification until it says the file was saved.
        waitUntil(() -> notificationText(manager).startsWith("Saved to"));
        // The saved file's path is whatever follows "Saved to " in that text.
        File saved = new File(notificationText(manager).substring("Saved to ".length()));
        assertEquals("garden.png", saved.getName());
        // Byte-for-byte equal to the image served from stubs/data.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/garden.png")), Files.readAllBytes(saved.toPath()));
        // The file is also handed to the media scanner.
        assertEquals(saved, new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next()));
    }

    @Test
    public void openInBrowserSendsPostUrl() {
        PostDetailActivity post = open(link(TULIPS));
        // Menu item 0 opens the post in a browser.
        shadowOf(post).clickMenuItem(0);

        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The post's own URL, not a readability one.
        assertEquals(TULIPS, intent.getDataString());
    }

    @Test
    public void shareSendsUrlAndTitle() {
        PostDetailActivity post = open(link(TULIPS));
        shadowOf(post).clickMenuItem(1);

        // Share wraps the send intent in a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent intent = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Tulips are out", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the URL, a blank line, the title, a newline, then the shared-by string.
        assertEquals(TULIPS + "\n\nTulips are out\n" + app.getString(R.string.shared_by_free), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repostOpensNewPostFilledIn() {
        LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "alice", "wonderland");
        // The login screen finishes when the login succeeds.
        waitUntil(login::isFinishing);
        open(link("http://bob.livejournal.com/2.html")); // loaded and stored, so the menu knows its author

        // A second screen for the same post, which now finds it stored with its author.
        PostDetailActivity post = open(link("http://bob.livejournal.com/2.html"));
        assertNotNull(post.menu.findItem(5));
        // Item 5 is repost.
        shadowOf(post).clickMenuItem(5);

        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), intent.getComponent().getClassName());
        // category_url carries the author's journal name.
        assertEquals("bob", intent.getStringExtra("category_url"));
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        assertEquals("Evening walk", text(create, R.id.postSubject));
        String body = text(create, R.id.postBody);
        // The body quotes the author and the link ahead of the original text; on failure the
        // message shows the actual body.
        assertTrue(body, body.startsWith("Originally posted by bob: http://bob.livejournal.com/2.html\n\nWalked past Alice's tulips"));
    }

    @Test
    public void openJournalShowsAuthorsPosts() {
        PostDetailActivity post = open(link(TULIPS));
        // Item 4 opens the author's journal on the main screen.
        shadowOf(post).clickMenuItem(4);

        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(StoriesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("alice", intent.getStringExtra("category_url"));
    }

    @Test
    public void unreadablePostShowsErrorPaneThatLoadsWebVersion() {
        // A url extra instead of a VIEW link; this page can't be read, so the screen ends on the
        // error pane, child 2.
        Intent intent = new Intent(app, PostDetailActivity.class).putExtra("url", "http://news.example.com/garden-report");
        PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        ViewFlipper flipper = (ViewFlipper) post.findViewById(R.id.flipper);
        waitUntil(() -> flipper.getDisplayedChild() == 2);

        // Tapping the error pane switches to loading the web version.
        post.findViewById(R.id.errorContainer).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        // The URL goes through readability's mobile page, percent-encoded as one query value.
        assertEquals("http://readability.com/m?url=http%3A%2F%2Fnews.example.com%2Fgarden-report", shadowOf(webView(post)).getLastLoadedUrl());
        // Finishing the load shows the web pane.
        shadowOf(webView(post)).getWebChromeClient().onProgressChanged(webView(post), 100);
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void commentsShowOnceEachIndentedByDepthWithCollapsedOneCollapsed() {
        PostDetailActivity post = open(link(TULIPS));
        // If loaded comments were appended rather than replaced, the second pass would count 6
        // instead of 3.
        for (int time = 0; time < 2; time++) { // opening the screen again shows the same comments
            ListView list = comments(post);
            ListAdapter comments = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            // Three comments: bob's, alice's reply and carol's.
            assertEquals(3, comments.getCount());
            // Views are built straight from the adapter rather than taken from the list's
            // children, so no layout pass is needed.
            View bob = comments.getView(0, null, list), alice = comments.getView(1, null, list);
            assertEquals("bob", text(bob, R.id.user));
            // The date is shown in yyyy-MM-dd HH:mm:ss form.
            assertEquals("2013-05-06 09:12:00", text(bob, R.id.date));
            assertEquals("Lovely colours!", text(bob, R.id.comment));
            assertEquals("alice", text(alice, R.id.user)); // alice answers bob
            // One level deeper adds to the container's left margin: alice's margin minus bob's is
            // 30.
            assertEquals(30, margin(alice) - margin(bob)); // the page's 30px
            View carol = comments.getView(2, null, list);
            // Carol's comment is collapsed, so its flipper shows child 1 instead of the text.
            assertEquals(1, ((ViewFlipper) carol.findViewById(R.id.flipper)).getDisplayedChild());
        }
    }

    @Test
    public void postWithoutCommentsShowsErrorRow() {
        // This post has no comments.
        ListView list = comments(open(link("http://alice.livejournal.com/1.html")));
        // The first row after the headers is the adapter's ERROR row type.
        assertEquals(ERROR, list.getAdapter().getItemViewType(list.getHeaderViewsCount()));
    }

    /**
     * Targets PostDetailActivity explicitly, so the app handles the link rather than a browser.
     */
    private Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, PostDetailActivity.class);
    }

    /** Starts the post screen and waits until its body is in the web view. */
    private static PostDetailActivity open(Intent intent) {
        PostDetailActivity activity = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitUntil(() -> webView(activity) != null);
        return activity;
    }

    /** Opens the post's comments from its menu and waits until they are loaded. */
    private static ListView comments(PostDetailActivity post) {
        // Item 6 opens the comments in a new activity, rebuilt here from the started intent.
        shadowOf(post).clickMenuItem(6);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, shadowOf(post).getNextStartedActivity()).setup().get();
        ListView list = list(comments);
        // Waits until the first row past the headers is no longer the loading row.
        waitUntil(() -> list.getAdapter().getItemViewType(list.getHeaderViewsCount()) != LOADING);
        return list;
    }

    private static String text(View row, int id) {
        // Overloads AppTestCase's text for views inside a row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int margin(View row) {
        // Indentation is read from the left margin of the row's container.
        return ((ViewGroup.MarginLayoutParams) row.findViewById(R.id.container).getLayoutParams()).leftMargin;
    }

    private static String body(Activity activity) {
        // Only the latest loadDataWithBaseURL call is held, so this is the body as last rendered.
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    private static String notificationText(NotificationManager manager) {
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // An empty string until a notification exists, so startsWith can run while polling; after
        // that, the newest notification's EXTRA_TEXT.
        return all.isEmpty() ? "" : String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
