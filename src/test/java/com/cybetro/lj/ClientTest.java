/*
 * Logs in through LoginTask, then drives the create-post and post screens and checks three things:
 * toasts, the service's friend data read with fdata, and the local Category table. The tasks
 * finish on worker threads and post back to the main looper, so every check first waits with
 * waitUntil. The friend test taps the same menu item twice and expects the first tap to add alice
 * and the second to remove her.
 */
package com.cybetro.lj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.cybetro.lj.models.Post;
import com.cybetro.lj.tasks.LoginTask;
import com.cybetro.lj.tasks.Tasks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** The blog service client as the tasks use it: refusals, friends, and the post-page fallback. */
public class ClientTest extends AppTestCase {

    @Test
    public void refusedPostShowsServiceMessage() {
        // Logging in first stores the account whose password is overwritten below.
        logIn("alice", "wonderland");
        // The password changed on the service since this device logged in.
        AccountManager.get(app).setPassword(LSession.getAccount().getAccount(), "old-password");

        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.postSubject)).setText("Hello");
        ((EditText) create.findViewById(R.id.postBody)).setText("Body");
        // Clicks the first menu item, then waits for any toast, because the post task reports back
        // asynchronously.
        shadowOf(create).clickMenuItem(0);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast carries the service's own error text, and the screen must not finish after a
        // refusal.
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }

    @Test
    public void postMenuAddsAuthorToListsOnServiceAndRemovesThem() throws Exception {
        logIn("dave", "dave-pw");
        // Opening the post by a VIEW link and waiting for its web view means the post is loaded
        // before the menu is used.
        PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(TULIPS))).setup().get();
        waitUntil(() -> webView(post) != null);

        toggleFriend(post);
        assertEquals("The journal alice is in your lists", ShadowToast.getTextOfLatestToast());
        // fdata reads the service's side, so this checks that the add reached the server and not
        // only the local table.
        assertTrue(fdata("dave").contains("> alice"));
        // Locally the author is stored as a USER category.
        assertEquals(Category.Type.USER, Category.find(app, "alice").getType());

        toggleFriend(post);
        assertEquals("The journal alice is no longer in your lists", ShadowToast.getTextOfLatestToast());
        assertFalse(fdata("dave").contains("> alice"));
        // A get_id of 0 from find is read here as no stored row for alice.
        assertEquals(0, Category.find(app, "alice").get_id());
    }

    @Test
    public void unreadablePostPageFallsBackToGeteventsByDay() {
        // carol's journal has its own design: its pages have none of the classes the parser knows.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://carol.livejournal.com/1.html"));
        PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, link).setup().get();
        // A non-empty title only appears once the fallback has produced the post.
        waitUntil(() -> text(post, R.id.title).length() > 0);

        assertEquals("Moving day", text(post, R.id.title));
        // Post.find reads the stored post, so the fallback's body must be saved as well as shown.
        assertEquals("<p>Boxes everywhere. The cat approves.</p>", Post.find("http://carol.livejournal.com/1.html").getContent());
    }

    private void logIn(String user, String password) {
        // Null until the listener fires; waitUntil polls it.
        AtomicReference<Boolean> done = new AtomicReference<>();
        new LoginTask(app, listener(done)).setUserName(user).setPassword(password).execute();
        waitUntil(() -> done.get() != null);
        // Fails at once if the login reported false or was cancelled.
        assertTrue(done.get());
    }

    /** Taps the post menu's add or remove item and waits for its toast. */
    private static void toggleFriend(PostDetailActivity post) {
        // Counts toasts before the click, because after the first toggle the latest toast text is
        // no longer null and can't tell a new toast from an old one.
        int shown = ShadowToast.shownToastCount();
        // Item 3 is the add-or-remove entry.
        shadowOf(post).clickMenuItem(3);
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
    }

    private static Tasks.OnCompleteListener<Boolean> listener(AtomicReference<Boolean> done) {
        return new Tasks.OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                // A null result counts as failure, so done is always set to a non-null value and
                // the wait ends.
                done.set(result == null ? Boolean.FALSE : result);
            }

            @Override
            public void onCancel() {
                // Cancelling also ends the wait, counted as a failed login.
                done.set(Boolean.FALSE);
            }
        };
    }
}
