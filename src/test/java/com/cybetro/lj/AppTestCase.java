package com.cybetro.lj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cybetro.lj.data.DBManager;
import com.cybetro.lj.tasks.Tasks;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import ljstub.StubServer;

/**
 * Runs the app under Robolectric against the stand-in blog service (stubs/server), which each test
 * class starts afresh from its data file. The app keeps process-wide singletons; a real process
 * would start with none, so they are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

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

    private static void clear(Class<?> type, String name) throws Exception {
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
}
