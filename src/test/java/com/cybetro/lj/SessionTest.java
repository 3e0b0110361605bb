/*
 * Drives the app through Robolectric as a user or the system would, then checks what was stored:
 * account records, the static session, categories and the posts database. Most tests start from
 * loggedIn(), which opens the main screen, follows the login screen it starts, logs alice in and
 * hands the result back. Later assertions depend on that result having been delivered to the main
 * screen. Background work is awaited with waitUntil or waitLoaded, not with fixed sleeps. The
 * restart test clears two private static fields by reflection before rerunning App.onCreate, so
 * the session it checks can only come from persisted data.
 */
package com.cybetro.lj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cybetro.lj.tasks.FriendshipTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

/** Logging in and out, the saved session, the system's add-account entry, and a new post. */
public class SessionTest extends AppTestCase {

    @Test
    public void loginFromMainScreenAddsAccountAndListsFriends() {
        // loggedIn returns only after the main screen has received RESULT_OK, so the account and
        // the friends' categories are already stored here.
        StoriesActivity stories = loggedIn();

        assertEquals("wonderland", LAccount.find(app, "alice").getPassword());
        assertEquals("alice", LSession.getUserName());
        // bob is one of alice's friends, so his category belongs to her account.
        assertEquals("alice", Category.find(app, "bob").getAccount().getName());
        List<String> shown = categoriesShown(stories);
        assertTrue(shown.toString(), shown.contains("bob") && shown.contains("carol"));
        // Putting the titles in a set and comparing sizes fails if any category appears twice, for
        // example if a friend were added once from the server and once more from an existing row.
        assertEquals(shown.toString(), new HashSet<String>(shown).size(), shown.size());
        // The user's own first category is shown and its posts are loaded.
        assertEquals(0, stories.getSupportActionBar().getSelectedNavigationIndex());
        // The adapter is already bound to alice's own category before loading finishes; waitLoaded
        // then lets the fetch complete so the titles can be checked.
        assertEquals("alice", posts(stories).getCategory().getAccount().getName());
        waitLoaded(stories);
        assertTrue(titles(stories).contains("Tulips are out"));
    }

    @Test
    public void wrongPasswordLeavesNobodyLoggedInAndSaysSo() {
        // "garden" is not the password that loggedIn uses, so the service refuses this login.
        LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "alice", "garden");
        // The refusal arrives asynchronously, so the test waits for any toast before comparing its
        // text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.login_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(LSession.isLoggedIn());
        assertFalse(LAccount.exists(app, "alice"));
        // The login screen stays open so the user can try again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void logOutFromMenuClearsSessionAndJournals() {
        StoriesActivity stories = loggedIn();
        // A journal added to the lists (as from a post), kept on this device only.
        new FriendshipTask(app, null).setJournal("dave").setSyncLJ(false).execute();
        // get_id() is 0 while no row exists, so a positive id means the journal has been stored
        // locally.
        waitUntil(() -> Category.find(app, "dave").get_id() > 0);

        // The menu item is matched by its numeric id, so renumbering the activity's menu breaks
        // this test.
        shadowOf(stories).clickMenuItem(102);

        assertFalse(LSession.isLoggedIn());
        assertNull(Preferences.inst(app).getAccount());
        assertFalse(LAccount.exists(app, "alice"));
        // Logging out also deletes the journal that was only kept on this device.
        assertEquals(0, Category.find(app, "dave").get_id());
        Intent intent = shadowOf(stories).getNextStartedActivity();
        // Building the main screen from the intent that logout started shows the logged-out list,
        // whose first entry must be the Top category.
        StoriesActivity main = Robolectric.buildActivity(StoriesActivity.class, intent).setup().get();
        assertEquals(Category.Type.TOP, ((Category) spinner(main).getAdapter().getItem(0)).getType());
    }

    @Test
    public void restartRestoresLoggedInSession() throws Exception {
        loggedIn();
        // A new process starts with none of the old one's statics.
        Field account = LSession.class.getDeclaredField("account");
        account.setAccessible(true);
        account.set(null, null);
        Field preferences = Preferences.class.getDeclaredField("self");
        preferences.setAccessible(true);
        preferences.set(null, null);

        ((App) app).onCreate();

        // Both values can only come from what was persisted, because the statics were cleared
        // above.
        assertEquals("alice", LSession.getUserName());
        assertEquals("wonderland", LSession.getAccount().getPassword());
    }

    @Test
    public void systemAddAccountOpensLoginScreen() throws Exception {
        // As the system does: find the authenticator of the app's account type and bind to it.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // GET_META_DATA is needed so that loadXmlMetaData can read the authenticator XML that the
        // service declares.
        ServiceInfo info = app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
        XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // The parser starts before the document, so it is advanced to the first element, whose
        // attributes are read next.
        while (xml.getEventType() != XmlResourceParser.START_TAG)
            xml.next();
        assertEquals(LAccountManager.ACCOUNT_TYPE, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
        assertEquals(AuthenticatationService.class.getName(), info.name);

        // The framework's authenticator binder checks the caller for this permission, so without
        // it addAccount throws a SecurityException.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
        AuthenticatationService service = Robolectric.buildService(AuthenticatationService.class, bind).create().get();
        // A one-element array lets the anonymous response object hand the bundle back to the test.
        final Bundle[] result = new Bundle[1];
        // In the same process asInterface returns the local binder object, so addAccount and its
        // onResult run synchronously and result[0] is set before the next line reads it.
        IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle bundle) { result[0] = bundle; }
            public void onRequestContinued() {}
            public void onError(int code, String message) {}
        }, LAccountManager.ACCOUNT_TYPE, null, null, new Bundle());

        // The authenticator answers with an intent to start the login screen, not with an account.
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertNotNull(login.findViewById(R.id.login));
    }

    @Test
    public void newPostIsPublishedWithPostScriptum() {
        loggedIn();
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.postSubject)).setText("Rain");
        ((EditText) create.findViewById(R.id.postBody)).setText("It rains.");
        // Menu item 0 sends the post.
        shadowOf(create).clickMenuItem(0);
        // The screen finishes only after publishing has succeeded.
        waitUntil(create::isFinishing);

        Intent intent = shadowOf(create).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        // The post URL is built from the logged-in user's journal name.
        assertTrue(url, url.startsWith("http://alice.livejournal.com/"));
        Cursor post = App.db.findPost(url, "url");
        assertTrue(post.moveToFirst());
        // The stored content ends with the post-scriptum that the screen appends.
        assertTrue(post.getString(post.getColumnIndex("content")).endsWith(CreatePostActivity.getPostScriptum(app)));
        post.close();

        // The service has it: the journal's list (getevents) and its page show it.
        StoriesActivity journal = Robolectric.buildActivity(StoriesActivity.class,
                new Intent(app, StoriesActivity.class).putExtra("category_url", "alice")).setup().get();
        waitLoaded(journal);
        // The list is newest first, so the new post must be at index 0.
        assertEquals("Rain", titles(journal).get(0));
        PostDetailActivity page = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        // The post page loads asynchronously, so the test waits until its title shows the subject.
        waitUntil(() -> "Rain".equals(text(page, R.id.title)));
    }

    @Test
    public void emptyPostShowsFieldErrorAndSendsNothing() {
        loggedIn();
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class).setup().get();
        // With both fields empty, sending marks the body as missing.
        shadowOf(create).clickMenuItem(0);
        assertEquals(View.VISIBLE, create.findViewById(R.id.postBodyError).getVisibility());

        ((EditText) create.findViewById(R.id.postBody)).setText("No subject.");
        shadowOf(create).clickMenuItem(0);
        // Once the body has text, its error is hidden but the missing subject still blocks
        // sending; no finish and no started screen prove that nothing was sent.
        assertEquals(View.INVISIBLE, create.findViewById(R.id.postBodyError).getVisibility());
        assertEquals(View.VISIBLE, create.findViewById(R.id.postSubjectError).getVisibility());
        assertFalse(create.isFinishing());
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void textSharedFromAnotherAppFillsNewPost() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_SUBJECT, "Garden report").putExtra(Intent.EXTRA_TEXT, "http://news.example.com/garden-report");
        // resolveActivity matches the manifest's ACTION_SEND text/plain filter in this package, so
        // the assertion checks that CreatePostActivity receives shares.
        String target = app.getPackageManager().resolveActivity(share, 0).activityInfo.name;
        assertEquals(CreatePostActivity.class.getName(), target);

        // setClassName makes the share intent explicit, so the activity gets the subject and text
        // extras as another app would send them.
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class, share.setClassName(app, target)).setup().get();
        assertEquals("Garden report", text(create, R.id.postSubject));
        assertEquals("http://news.example.com/garden-report", text(create, R.id.postBody));
    }

    /** Logs alice in from the main screen's menu, as a user does; returns the main screen. */
    private StoriesActivity loggedIn() {
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class).setup().get();
        // Menu item 1 opens the login screen when nobody is logged in.
        shadowOf(stories).clickMenuItem(1);
        Intent intent = shadowOf(stories).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), "alice", "wonderland");
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // receiveResult calls the main screen's onActivityResult for the login request, which is
        // what makes it load alice's categories.
        shadowOf(stories).receiveResult(intent, Activity.RESULT_OK, null);
        return stories;
    }
}
