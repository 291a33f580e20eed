/*
 * Tests what the main activity builds when it starts: the drawer's fixed sections followed by the
 * site's genres, the first fragment, the storage folder and the web client. It also shows how
 * settings saved before a start choose the first screen and the orientation, and that a start with
 * no network opens downloads instead.
 */
package com.zallaza.manga_spanish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.zallaza.manga_spanish.AppHarness;
import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.util.AppUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppHarness {
    @Test
    public void startsWithTheDrawerSectionsAndTheSiteGenres() {
        MainActivity activity = start();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // More than six rows means the six fixed entries plus at least one genre from the site.
        waitFor(() -> drawer.getAdapter().getCount() > 6);
        List<String> rows = rows(drawer, R.id.textView1);
        assertEquals(Arrays.asList("Inicio", "Favoritos", "Descargas", "Recientes", "Ajustes", "Géneros"), rows.subList(0, 6));
        assertTrue(rows.contains("Accion"));
        // Gore is one of AppUtils.genres, so it stays out of the drawer.
        assertFalse(rows.contains("Gore"));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof CategoryFragment);
        assertTrue(AppUtils.storageDir.endsWith("/MangaDownload"));
        assertNotNull(AppUtils.webClient);
    }

    @Test
    public void opensTheDefaultScreenAndOrientationFromSettingsOrDownloadsWhenOffline() {
        // Both settings are saved before start, so the activity reads them when created; default
        // screen 1 is favourites.
        AppUtils.setDefaultScreen(RuntimeEnvironment.getApplication(), 1);
        AppUtils.setScreenOrientation(RuntimeEnvironment.getApplication(), ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        MainActivity main = start();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a fresh start opens downloads even though the saved default is
        // still favourites.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(start().getFragmentManager().findFragmentById(R.id.container) instanceof DownloadFragment);
    }
}
