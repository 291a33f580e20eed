package com.zallaza.manga_spanish;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallaza.manga_spanish.activity.MainActivity;
import com.zallaza.manga_spanish.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import mangasite.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app the way its users do, from MainActivity, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    @BeforeClass
    public static void startSite() {
        SiteServer.start();
    }

    /** The sandbox keeps AppUtils' statics from one test to the next. */
    @Before
    public void resetApp() {
        AppUtils.initialized = false;
        AppUtils.categoryUrl = "";
        AppUtils.searchQuery = "";
        AppUtils.activeDownloads = 0;
        AppUtils.currentManga = null;
        AppUtils.excludedGenres = "";
        SiteServer.unavailable.clear();
    }

    /**
     * Lets the background tasks a test left running end, so that none of them writes into the
     * next test's store.
     */
    @After
    public void waitForBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    protected static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the background work goes on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the given view in each row of the list's adapter. */
    protected static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null && row.findViewById(textId) != null) {
                texts.add(((TextView) row.findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }
}
