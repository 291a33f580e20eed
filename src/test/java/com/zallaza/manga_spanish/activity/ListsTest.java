/*
 * Tests the favourites and recent screens and the stored string lists behind them. The screen
 * tests start the main activity, wait until start-up has loaded the catalogue, store a list under
 * "FAVORITES" or "RECENT", and only then open the drawer section so that section shows the stored
 * names. The row and menu helpers come from BrowseTest. Menu actions go straight to the fragment,
 * and the test then checks both the shown rows and the list kept in the store.
 */
package com.zallaza.manga_spanish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zallaza.manga_spanish.AppHarness;
import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.MangaStore;
import com.zallaza.manga_spanish.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 9 and 11: favourites and recent, and the stored lists they rest on. */
public class ListsTest extends AppHarness {
    /**
     * Waits until the catalogue holds Espada de Fuego before writing, so the list is stored only
     * after start-up's loading; the names are copied into a new ArrayList, the type putList is
     * given throughout.
     */
    static MainActivity startWithList(String key, String... names) {
        MainActivity main = start();
        waitFor(() -> MangaStore.contains("Espada de Fuego"));
        AppUtils.getManager().putList(key, new ArrayList<>(Arrays.asList(names)));
        return main;
    }

    /**
     * Waits for the container fragment's view before reading its list, then until no footer view
     * is left, which is taken to mean every row has been added.
     */
    static ListView shownList(MainActivity main) {
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container).getView() != null);
        ListView list = BrowseTest.shownList(main, R.id.mangaList);
        waitFor(() -> list.getFooterViewsCount() == 0);
        return list;
    }

    /**
     * Picks row 0 in selection mode. That row, recycled for row 1, shows row 1's selection, not
     * the last one's, and shows the pick again when bound to row 0.
     */
    static void pickTheFirstRowAndRecycleIt(ListView list) {
        // Passing a null convert view builds row 0 afresh, and clicking it in selection mode picks
        // it.
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        // Binding the same view to row 1 must clear the box; a view that kept its last state would
        // show row 0's pick on an unpicked row.
        CheckBox box = (CheckBox) list.getAdapter().getView(1, row, list).findViewById(R.id.cbxManga);
        assertFalse(box.isChecked());
        // Binding it back to row 0 must tick the box again, so the pick is kept per position and
        // not in the view.
        list.getAdapter().getView(0, row, list);
        assertTrue(box.isChecked());
    }

    @Test
    public void favouritesListInSavedOrderAndOkRemovesTheSelectedOnes() {
        // Drawer position 1 opens favourites, which must list the names in the order they were
        // stored.
        MainActivity main = startWithList("FAVORITES", "Kaito", "Luna Roja");
        Menu menu = BrowseTest.closedDrawerMenu(main, 1);
        ListView list = shownList(main);
        assertEquals(Arrays.asList("Kaito", "Luna Roja"), rows(list, R.id.txtManga));
        waitFor(() -> menu.findItem(R.id.action_edit) != null && menu.findItem(R.id.action_edit).isVisible());
        // Favourites offers edit but keeps clear hidden.
        assertFalse(menu.findItem(R.id.action_clear).isVisible());

        FavoritesFragment fragment = (FavoritesFragment) main.getFragmentManager().findFragmentById(R.id.container);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        pickTheFirstRowAndRecycleIt(list);
        // OK removes the picked row (Kaito), so one row is left on screen and in the store; the
        // wait allows the adapter to update later.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Luna Roja"), rows(list, R.id.txtManga));
        assertEquals(Arrays.asList("Luna Roja"), AppUtils.getManager().getList("FAVORITES"));
    }

    @Test
    public void recentListsNewestFirstAndClearEmptiesIt() {
        // Drawer position 3 opens recent, shown in stored order; the stored list is taken to be
        // newest first.
        MainActivity main = startWithList("RECENT", "Espada de Fuego", "Kaito");
        Menu menu = BrowseTest.closedDrawerMenu(main, 3);
        ListView list = shownList(main);
        assertEquals(Arrays.asList("Espada de Fuego", "Kaito"), rows(list, R.id.txtManga));
        waitFor(() -> menu.findItem(R.id.action_clear) != null && menu.findItem(R.id.action_clear).isVisible());

        main.getFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        // Checked without waiting, so clear empties the adapter before the handler returns.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(AppUtils.getManager().getList("RECENT").isEmpty());
    }

    @Test
    public void storedListsKeepTheirOrderAndRemoveDropsOneName() {
        MainActivity main = start();
        PreferenceStore store = AppUtils.getManager(main);
        // An unset key reads back as an empty list.
        assertTrue(store.getList("FAVORITES").isEmpty());
        store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Kaito", "Mar Azul", "Kaito")));
        ArrayList<String> favourites = store.getList("FAVORITES");
        assertEquals(Arrays.asList("Kaito", "Mar Azul", "Kaito"), favourites);
        // Duplicates survive storage, and ArrayList.remove(Object) drops only the first match:
        // [Kaito, Mar Azul, Kaito] becomes [Mar Azul, Kaito].
        favourites.remove("Kaito");
        store.putList("FAVORITES", favourites);
        assertEquals(Arrays.asList("Mar Azul", "Kaito"), store.getList("FAVORITES"));
    }
}
