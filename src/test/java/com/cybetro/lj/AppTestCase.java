package com.cybetro.lj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybetro.lj.adapters.PostsListAdapter;
import com.cybetro.lj.data.DBManager;
import com.cybetro.lj.tasks.Tasks;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import ljstub.StubServer;

/**
 * Runs the app under Robolectric against the stand-in blog service (stubs/server), which each test
 * class starts afresh from its data file. The app keeps process-wide singletons; a real process
 * would start with none, so they are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final int LOADING = 1, ERROR = 2; // StateAdapter's row types
    protected static final String TULIPS = "http://alice.livejournal.com/3.html";
    protected final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startService() {
        StubServer.start();
    }

    @AfterClass
    public static void stopService() {
        StubServer.stop();
    }

    @After
    public void endProcess() throws Exception {
        Tasks.inst().onDestroy();
        ImageLoader.getInstance().destroy();
        App.activityStack.clear();
        clear(Tasks.class, "self");
        clear(DBManager.class, "sSelf");
        clear(Preferences.class, "self");
        clear(Review.class, "self");
        clear(IPicture.class, "self");
    }

    protected static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Lets the main looper run what the app's worker threads post, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the main screen's list shows something other than its loading row. */
    protected static void waitLoaded(Activity activity) {
        waitUntil(() -> posts(activity).getItemViewType(0) != LOADING);
    }

    /** The main screen's list of posts. */
    protected static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    protected static PostsListAdapter posts(Activity activity) {
        return (PostsListAdapter) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    protected static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < posts(activity).getCount(); i++)
            titles.add(posts(activity).getItem(i).getTitle());
        return titles;
    }

    /** The list's row showing the text. */
    protected static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    protected static boolean hasText(View view, String text) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().equals(text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (hasText(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The action bar's list of categories. */
    protected static Spinner spinner(Activity activity) {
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

    protected static List<String> categoriesShown(Activity activity) {
        return titles(spinner(activity));
    }

    /** The titles of the categories that a list or the action bar's navigation holds. */
    protected static List<String> titles(AdapterView<?> view) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < view.getCount(); i++)
            titles.add(((Category) view.getItemAtPosition(i)).getTitle());
        return titles;
    }

    /** The post screen's web view, the last one its container holds; null before it has one. */
    protected static PSWebView webView(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.browserContainer);
        int count = container.getChildCount();
        return count == 0 ? null : (PSWebView) container.getChildAt(count - 1);
    }

    /** Fills in the login screen and taps its button. */
    protected static LoginActivity logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** A journal the user keeps in the lists, beside the default categories. */
    protected static void journal(String name) {
        Application app = RuntimeEnvironment.getApplication();
        Category.initDefaultCategories(app);
        Category category = new Category(app);
        category.setTitle(name);
        category.setUrl(name);
        category.setType(Category.Type.USER);
        category.setEnabled(true);
        category.setManual(true);
        category.save();
    }

    /** The user's friend data as the service gives it ("> name" for each journal listed). */
    protected static String fdata(String user) throws IOException {
        try (InputStream in = new URL("http://www.livejournal.com/misc/fdata.bml?user=" + user).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
