/*
 * Starts the local blog server, launches the manifest's launcher activity, waits up to 30 seconds
 * for the first rows with a title, prints the selected category and each row's visible texts, and
 * writes a PNG of the window. The server is stopped in finally, so it is stopped even when
 * launching or drawing throws. The helpers each walk the view tree depth-first: find returns the
 * first view of a type, hasRows looks for a row with a title, and texts joins visible text.
 */
package com.cybetro.lj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ljstub.StubServer;

/**
 * The start command (see README): Robolectric, the host here, launches the launcher activity that
 * the manifest names, with the real App, against the stand-in blog service. It prints what the
 * screen shows once the list has loaded and saves a screenshot of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server must be running before the activity is built, because setup starts the first
        // fetch.
        StubServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // getLaunchIntentForPackage resolves the activity with the MAIN/LAUNCHER filter, so
            // the test follows whatever the manifest names.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            View window = activity.getWindow().getDecorView();

            long end = System.currentTimeMillis() + 30000;
            ListView list = find(window, ListView.class);
            // idleFor advances the main looper's clock by 50 ms to run posted work, and
            // Thread.sleep gives background threads real time; after the deadline the test prints
            // whatever is shown.
            while (!hasRows(list) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }

            Spinner categories = find(window, Spinner.class);
            System.out.println("Category: " + (categories == null ? "?" : texts(categories.getSelectedView())));
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).findViewById(R.id.title) != null)
                    System.out.println("  " + texts(list.getChildAt(i)));

            // The class's NATIVE graphics mode is what makes draw produce real pixels in this
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File file = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            StubServer.stop();
        }
    }

    /**
     * A null list counts as having no rows; the loop ends at the first child that contains a title
     * view.
     */
    private static boolean hasRows(ListView list) {
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.title) != null)
                return true;
        return false;
    }

    /**
     * Pre-order search that checks the view itself before its children and returns null when
     * nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The visible texts of a view, joined by " | ". */
    private static String texts(View view) {
        // Hidden text views give an empty part, and empty parts are skipped, so a row with title
        // "Late bake" and a hidden date yields "Late bake" with no stray separator.
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = texts(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty())
                    text.append(text.length() == 0 ? "" : " | ").append(part);
            }
        return text.toString();
    }
}
