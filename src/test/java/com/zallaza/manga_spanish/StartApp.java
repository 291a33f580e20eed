/*
 * Launches MainActivity in Robolectric, waits until the drawer has its genre rows and the
 * container's list has loaded some mangas, then prints the title, the drawer rows and the list
 * rows. When Robolectric draws natively it also renders the whole window to a PNG under target.
 */
package com.zallaza.manga_spanish;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zallaza.manga_spanish.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start command (README): launches MainActivity, lets it settle and prints its screen. Kept
 * out of the default test run.
 */
public class StartApp extends AppHarness {
    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // More than six drawer rows means the genres have arrived; more than one row in the
        // container's list means the first catalogue page is in, since a list still loading shows
        // only its footer.
        waitFor(() -> drawer.getAdapter().getCount() > 6 && list(activity.findViewById(R.id.container)) != null
                && list(activity.findViewById(R.id.container)).getAdapter().getCount() > 1);
        System.out.println("Title: " + activity.getActionBar().getTitle());
        System.out.println("Drawer: " + rows(drawer, R.id.textView1));
        System.out.println("List: " + rows(list(activity.findViewById(R.id.container)), R.id.txtManga));
        // Only native graphics draw real pixels, so the picture is made just in that mode and the
        // text output is printed either way.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View screen = activity.getWindow().getDecorView();
            // Sized from the decor view, which setup has already laid out.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/screen.png");
        }
    }

    /**
     * Depth-first search of the view tree; gives the first ListView found, or null when there is
     * none, which keeps the wait condition false.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
