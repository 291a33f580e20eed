/*
 * Drives browsing the way a user does: the catalogue list and its paging, a genre picked from the
 * drawer, searching from the menu's search box, and a manga's detail screen with its favourite
 * star. Static helpers here open screens and wait for their loads, and the other test classes in
 * this package call them too. A load counts as finished when its footer or header row is gone or
 * the expected rows have appeared.
 */
package com.zallaza.manga_spanish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zallaza.manga_spanish.AppHarness;
import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5: the catalogue, a genre, search and a manga's details, from the start. */
public class BrowseTest extends AppHarness {
    /**
     * Reads the fragment now in the container; its view must already exist, which is why callers
     * wait for it first.
     */
    static ListView shownList(MainActivity activity, int listId) {
        return (ListView) activity.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(listId);
    }

    /**
     * The loading row is a footer, so taking it away leaves only mangas: an adapter count of 4
     * with one footer gives 3.
     */
    static int mangaRows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void catalogueListsPageOneThenTheNextAtTheEndAndStoresEachManga() {
        MainActivity activity = start();
        ListView list = shownList(activity, R.id.mangaList);
        waitFor(() -> mangaRows(list) >= 3);
        List<String> names = rows(list, R.id.txtManga);
        assertEquals(Arrays.asList("Luna Roja", "Kaito", "Espada de Fuego"), names.subList(0, 3));
        assertEquals("Luna Roja 3", rows(list, R.id.txtChapters).get(0));
        // Selecting the last row, the footer, is what asks for the next catalogue page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> mangaRows(list) >= 6);
        assertEquals("Mar Azul", rows(list, R.id.txtManga).get(3));
        // Each listed manga is saved to MangaStore under its name, with its link and update date.
        Manga stored = MangaStore.get("Mar Azul");
        assertEquals("http://es.ninemanga.com/manga/Mar%20Azul.html", stored.url);
        assertEquals("Oct 15, 2026", stored.lastUpdate);
    }

    @Test
    public void aGenreRowListsThatGenreTitledWithIt() {
        MainActivity activity = start();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // The drawer has its genre rows only once the count passes 6.
        waitFor(() -> drawer.getAdapter().getCount() > 6);
        int row = rows(drawer, R.id.textView1).indexOf("Comedia");
        // Clicking the genre's row makes MainActivity set the category and the action bar title.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, 0);
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container).getView() != null);
        ListView list = shownList(activity, R.id.mangaList);
        waitFor(() -> mangaRows(list) >= 3);
        assertEquals("Comedia", activity.getActionBar().getTitle());
        assertEquals(Arrays.asList("Kaito", "Mar Azul", "Sakura Club"), rows(list, R.id.txtManga));
    }

    /** Closes the drawer by picking a section, as a user does, and gives the rebuilt menu. */
    static Menu closedDrawerMenu(MainActivity activity, int section) {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // A drawer click closes the drawer, so the rebuilt menu is inflated with the search box.
        drawer.performItemClick(drawer.getAdapter().getView(section, null, drawer), section, 0);
        waitFor(() -> shadowOf(activity).getOptionsMenu() != null
                && shadowOf(activity).getOptionsMenu().findItem(R.id.action_search) != null);
        return shadowOf(activity).getOptionsMenu();
    }

    static void search(MainActivity activity, String term) {
        // Section 0 is the whole catalogue, so the search starts from the catalogue screen.
        SearchView box = (SearchView) closedDrawerMenu(activity, 0).findItem(R.id.action_search).getActionView();
        // Passing true submits, which runs onQueryTextSubmit and shows SearchFragment.
        box.setQuery(term, true);
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment
                && activity.getFragmentManager().findFragmentById(R.id.container).getView() != null);
    }

    @Test
    public void searchListsTheMatchingMangas() {
        MainActivity activity = start();
        search(activity, "luna");
        ListView list = shownList(activity, R.id.lstDetail);
        // The footer goes once the search has no more pages to load.
        waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals("luna", AppUtils.searchQuery);
        assertEquals(Arrays.asList("Luna Roja"), rows(list, R.id.txtManga));
    }

    @Test
    public void searchWithoutMatchSaysNoMangaFound() {
        MainActivity activity = start();
        search(activity, "xyz");
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, mangaRows(shownList(activity, R.id.lstDetail)));
    }

    @Test
    public void searchPagesUpToTheLastPageTheSiteLists() {
        MainActivity activity = start();
        search(activity, "a");
        ListView list = shownList(activity, R.id.lstDetail);
        waitFor(() -> mangaRows(list) >= 3);
        // At most four more pages, stopping once the footer is gone; each round waits for new rows
        // or for the end.
        for (int i = 0; i < 4 && list.getFooterViewsCount() > 0; i++) {
            int before = mangaRows(list);
            list.setSelection(list.getAdapter().getCount() - 1);
            waitFor(() -> mangaRows(list) > before || list.getFooterViewsCount() == 0);
        }
        // Three pages hold all seven mangas once; the footer goes once the last page is in.
        assertEquals(7, mangaRows(list));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void searchPassesOverAPageWhoseMangasAreAllExcluded() {
        // Page 1 holds Luna Roja, Kaito and Espada de Fuego; only Viaje 7, on page 2, is left.
        AppUtils.excludedGenres = "Comedia;Romance;Gore";
        MainActivity activity = start();
        search(activity, "a");
        ListView list = shownList(activity, R.id.lstDetail);
        // Every manga on page 1 is excluded, yet the search moves on and the footer still goes.
        waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals(Arrays.asList("Viaje 7"), rows(list, R.id.txtManga));
        // No toast, since one manga was found in the end.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    static DetailActivity openDetail(MainActivity activity, String name) {
        ListView list = shownList(activity, R.id.mangaList);
        waitFor(() -> rows(list, R.id.txtManga).contains(name));
        // The row's click starts DetailActivity; the intent is taken from the shadow and the
        // activity built from it.
        list.getAdapter().getView(rows(list, R.id.txtManga).indexOf(name), null, list).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    public void detailLoadsTheMangaFromTheSiteAndTheStarTogglesFavourite() {
        DetailActivity detail = openDetail(start(), "Luna Roja");
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        // The detail screen drops its header row when its load is done.
        waitFor(() -> chapters.getHeaderViewsCount() == 0);
        assertEquals("Accion, Romance", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertEquals("Una cazadora persigue a la luna que cambio de color.", ((TextView) detail.findViewById(R.id.txtDesc)).getText().toString());
        assertEquals("Dec 10, 2026", ((TextView) detail.findViewById(R.id.txtUpdate)).getText().toString());
        ImageView status = (ImageView) detail.findViewById(R.id.imgStatus);
        assertEquals(R.drawable.book_close, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("Luna Roja 3", "Luna Roja 2", "Luna Roja 1"), rows(chapters, R.id.txtChapterName));
        Manga stored = MangaStore.get("Luna Roja");
        assertEquals(3, stored.chapters.size());
        assertEquals("Completado", stored.status);

        // Pressing the star twice adds the name to the FAVORITES list and then removes it.
        RoboMenuItem star = new RoboMenuItem(R.id.action_favorites);
        detail.onOptionsItemSelected(star);
        assertTrue(AppUtils.getManager().getList("FAVORITES").contains("Luna Roja"));
        detail.onOptionsItemSelected(star);
        assertFalse(AppUtils.getManager().getList("FAVORITES").contains("Luna Roja"));
    }

    @Test
    public void aDetailPageThatFailsToParseLeavesTheStoredMangaAsItWas() {
        MainActivity activity = start();
        // A manga saved by hand before its detail screen opens; once the load ends, every saved
        // field must be as it was and shown as saved.
        Manga gone = new Manga();
        gone.name = "Perdido";
        gone.url = "http://es.ninemanga.com/manga/Perdido.html";
        gone.status = "En curso";
        gone.lastUpdate = "Jan 1, 2026";
        gone.genres = "Comedia";
        gone.chapters.add(new Manga.Chapter());
        gone.chapters.get(0).name = "Perdido 1";
        MangaStore.save(gone);
        Intent intent = new Intent(activity, DetailActivity.class).putExtra("MangaName", "Perdido");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        waitFor(() -> chapters.getHeaderViewsCount() == 0);
        Manga stored = MangaStore.get("Perdido");
        assertEquals("En curso", stored.status);
        assertEquals("Jan 1, 2026", stored.lastUpdate);
        assertEquals("Comedia", stored.genres);
        assertEquals("Comedia", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertEquals("Perdido 1", stored.chapters.get(0).name);
        // An unknown name gives null, while the saved one still reads back.
        assertNull(MangaStore.get("Nadie"));
        assertNotNull(MangaStore.get("Perdido"));
    }
}
