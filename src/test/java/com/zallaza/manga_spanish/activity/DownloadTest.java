/*
 * Drives downloads, the reader and deleting through the app's own screens and AppUtils: helpers
 * save mangas to MangaStore and the DOWNLOAD list the way the app does, start downloads and wait
 * until each is finished and stored as not downloading. Tests begin on the recent list so that no
 * catalogue page writes into the store while they set it up. Storage is mounted with free space by
 * mountStorage; a test that leaves it out sees the full-storage path.
 */
package com.zallaza.manga_spanish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zallaza.manga_spanish.AppHarness;
import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 6, 7, 8, 10 and 12: choosing, downloading, reading, listing and deleting chapters. */
public class DownloadTest extends AppHarness {
    /** The host's part: an SD card with free space. */
    static void mountStorage() {
        // A mounted SD card with registered block counts gives the download's free-space check
        // room to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** Starts on the recent list, so that no catalogue page races the store a test prepares. */
    static MainActivity quietStart() {
        // Screen 3 is the recent list in MainActivity's drawer switch.
        AppUtils.setDefaultScreen(org.robolectric.RuntimeEnvironment.getApplication(), 3);
        return start();
    }

    static Manga stored(String name) {
        return MangaStore.get(name);
    }

    /** A manga stored as the catalogue stores it. */
    static Manga listed(String name) {
        Manga manga = new Manga();
        manga.name = name;
        // Spaces become %20, so "Mar Azul" gets the link ending Mar%20Azul.html, the form the
        // catalogue stores.
        manga.url = "http://es.ninemanga.com/manga/" + name.replace(" ", "%20") + ".html";
        MangaStore.save(manga);
        return manga;
    }

    /** A stored manga whose given chapters of the site are to be downloaded. */
    static Manga toDownload(String name, int... chapters) {
        Manga manga = listed(name);
        // The flag, state 1 on each chapter and the name at the head of DOWNLOAD are what
        // startDownload works from.
        manga.downloading = true;
        for (int number : chapters) {
            Manga.Chapter chapter = new Manga.Chapter();
            chapter.name = name + " " + number;
            // The link to the first listing page of that chapter; further pages change the last
            // number.
            chapter.url = "http://es.ninemanga.com/chapter/" + name.replace(" ", "%20") + "/" + number + "-1.html";
            chapter.state = 1;
            manga.chapters.add(chapter);
        }
        MangaStore.save(manga);
        ArrayList<String> downloads = AppUtils.getManager().getList("DOWNLOAD");
        // Put at index 0, as AddDownloadActivity does, so the newest download comes first.
        downloads.add(0, name);
        AppUtils.getManager().putList("DOWNLOAD", downloads);
        return manga;
    }

    static void waitDownloaded(String name) {
        // Both are needed: the download has finished in AppUtils and its stored copy no longer
        // says downloading.
        waitFor(() -> AppUtils.isFinished(name) && !stored(name).downloading);
    }

    static Manga downloaded(String name, int... chapters) {
        toDownload(name, chapters);
        AppUtils.startDownload(name);
        waitDownloaded(name);
        return stored(name);
    }

    static DetailActivity detailOf(Activity from, String name) {
        Intent intent = new Intent(from, DetailActivity.class).putExtra("MangaName", name);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        waitFor(() -> chapters.getHeaderViewsCount() == 0);
        return detail;
    }

    /** Chapters 2 and 1 of Mar Azul downloaded, chapter 1 read. */
    static MainActivity downloadedWithChapterOneRead() {
        mountStorage();
        MainActivity main = quietStart();
        Manga marAzul = downloaded("Mar Azul", 2, 1);
        // Chapters were given as 2, 1, so index 1 is chapter 1.
        marAzul.chapters.get(1).read = true;
        MangaStore.save(marAzul);
        return main;
    }

    /** Opens the downloads screen from the drawer, once its first load is shown. */
    static DownloadFragment openDownloads(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Drawer row 2 is the downloads screen.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 0);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof DownloadFragment
                && main.getFragmentManager().findFragmentById(R.id.container).getView() != null);
        DownloadFragment fragment = (DownloadFragment) main.getFragmentManager().findFragmentById(R.id.container);
        ListView list = (ListView) fragment.getView().findViewById(R.id.mangaList);
        // The footer goes when the downloads list has loaded.
        waitFor(() -> list.getFooterViewsCount() == 0);
        return fragment;
    }

    static int[] states(Manga manga) {
        int[] states = new int[manga.chapters.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = manga.chapters.get(i).state;
        }
        return states;
    }

    @Test
    public void choosingChaptersPreselectsNewerOnesAndStartsTheirDownload() {
        mountStorage();
        MainActivity main = quietStart();
        listed("Mar Azul");
        DetailActivity detail = detailOf(main, "Mar Azul");
        Manga marAzul = stored("Mar Azul");
        // The detail load stored the site's four chapters newest first, so index 0 is chapter 4
        // and index 2 is chapter 2.
        marAzul.chapters.get(0).state = 2;
        marAzul.chapters.get(2).read = true;
        MangaStore.save(marAzul);

        detail.findViewById(R.id.btnDownload).performClick();
        assertNotNull(detail.interstitialAd);
        Intent choose = shadowOf(detail).getNextStartedActivityForResult().intent;
        AddDownloadActivity add = Robolectric.buildActivity(AddDownloadActivity.class, choose).setup().get();
        // Chapter 4 stays downloaded (2), chapter 3, newer than the read chapter 2, is preselected
        // (1), and chapters 2 and 1 are left out (0).
        assertTrue(Arrays.equals(new int[]{2, 1, 0, 0}, states(add.manga)));
        CheckBox all = (CheckBox) add.findViewById(R.id.cbxCheckAll);
        // Unchecking all clears every chapter not already downloaded; checking all marks each of
        // those with 1, while the downloaded one keeps 2.
        all.setChecked(false);
        assertTrue(Arrays.equals(new int[]{2, 0, 0, 0}, states(add.manga)));
        all.setChecked(true);
        assertTrue(Arrays.equals(new int[]{2, 1, 1, 1}, states(add.manga)));

        // The download action puts the name at the head of DOWNLOAD and ends with RESULT_OK.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        assertEquals("Mar Azul", AppUtils.getManager().getList("DOWNLOAD").get(0));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result is handed back by hand, as Robolectric does not deliver it between the two
        // activities.
        shadowOf(detail).receiveResult(choose, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        int tag = (int) detail.findViewById(R.id.btnDownload).getTag();
        // After the result the button's tag has left 0; it may be 1 or 2 depending on how far the
        // download got.
        assertTrue(tag == 1 || tag == 2);
        waitDownloaded("Mar Azul");
        assertTrue(Arrays.equals(new int[]{2, 2, 2, 2}, states(stored("Mar Azul"))));
        // The open detail screen polls every 5 s and sees the download end.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(0, (int) detail.findViewById(R.id.btnDownload).getTag());
    }

    @Test
    public void aDownloadSavesEveryPageAndMarksTheChapterDownloaded() {
        mountStorage();
        quietStart();
        Manga noche = downloaded("Noche Eterna", 2);
        Manga.Chapter chapter = noche.chapters.get(0);
        assertEquals(2, chapter.state);
        // The site serves twelve pages for this chapter, and all twelve count as downloaded.
        assertEquals(12, chapter.pages.size());
        assertEquals(12, chapter.downloadedPages);
        // Paths drop the spaces: manga folder, then manga name and chapter number, then page
        // number with .jpg, under the storage folder.
        assertEquals("NocheEterna/NocheEterna2/12.jpg", chapter.pages.get(11).path);
        assertTrue(new File(AppUtils.storageDir, "NocheEterna/NocheEterna2/12.jpg").length() > 0);
        assertFalse(noche.storageSize.isEmpty());
    }

    @Test
    public void atMostTwoDownloadsRunAndTheQueueKeepsMoving() {
        mountStorage();
        quietStart();
        toDownload("Noche Eterna", 1);
        toDownload("Mar Azul", 1);
        toDownload("Viaje 7", 1);
        AppUtils.startDownload("Noche Eterna");
        AppUtils.startDownload("Mar Azul");
        AppUtils.startDownload("Viaje 7");
        // Only two count as running; the third waits in the queue until a slot frees.
        assertEquals(2, AppUtils.activeDownloads);
        waitDownloaded("Noche Eterna");
        waitDownloaded("Mar Azul");
        waitDownloaded("Viaje 7");
        assertEquals(2, stored("Viaje 7").chapters.get(0).state);
        // Finished downloads leave no slot taken: a later one still starts.
        assertEquals(2, downloaded("Sakura Club", 2).chapters.get(0).state);
    }

    @Test
    public void aChapterWithAPageMissingKeepsStateOne() throws Exception {
        mountStorage();
        quietStart();
        Manga marAzul = toDownload("Mar Azul", 3);
        Manga.Chapter chapter = marAzul.chapters.get(0);
        // The page list is given up front; the second page's link names image 99 instead of 2, so
        // only one of the two pages is saved and the chapter stays at 1.
        for (int number = 1; number <= 2; number++) {
            Manga.PageImage page = new Manga.PageImage();
            page.number = number;
            page.path = "MarAzul/MarAzul3/" + number + ".jpg";
            page.url = "http://es.ninemanga.com/img/Mar%20Azul/3/" + (number == 1 ? "1" : "99") + ".png";
            chapter.pages.add(page);
        }
        MangaStore.save(marAzul);
        AppUtils.startDownload("Mar Azul");
        waitDownloaded("Mar Azul");
        assertEquals(1, stored("Mar Azul").chapters.get(0).state);
        assertEquals(1, stored("Mar Azul").chapters.get(0).downloadedPages);
    }

    @Test
    public void aChapterWhoseListingPageFailsKeepsNoPagesAndIsListedAgain() {
        mountStorage();
        quietStart();
        toDownload("Noche Eterna", 2);
        // The chapter's second listing page (pages 11 and 12) fails once.
        mangasite.SiteServer.unavailable.add("/chapter/Noche Eterna/2-2.html");
        AppUtils.startDownload("Noche Eterna");
        waitDownloaded("Noche Eterna");
        mangasite.SiteServer.unavailable.clear();
        Manga noche = stored("Noche Eterna");
        assertEquals(1, noche.chapters.get(0).state);
        assertEquals(0, noche.chapters.get(0).pages.size());
        // The finished run cleared the flag, so it is set again before the second start.
        noche.downloading = true;
        MangaStore.save(noche);
        AppUtils.startDownload("Noche Eterna");
        waitDownloaded("Noche Eterna");
        assertEquals(12, stored("Noche Eterna").chapters.get(0).pages.size());
        assertEquals(2, stored("Noche Eterna").chapters.get(0).state);
    }

    @Test
    public void fullStorageStopsTheDownloadWithAToast() {
        // No storage is mounted here, so the download stops with the full-storage toast and the
        // chapter keeps state 1.
        MainActivity main = quietStart();
        toDownload("Mar Azul", 1);
        AppUtils.startDownload("Mar Azul");
        waitDownloaded("Mar Azul");
        waitFor(() -> main.getString(R.string.full_sd_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, stored("Mar Azul").chapters.get(0).state);
        assertTrue(AppUtils.isNotDownloading("Mar Azul"));
    }

    @Test
    public void storagePathsWithDotDotAreRefused() throws Exception {
        start();
        // Each helper refuses a relative path containing "..", giving false or null instead of
        // touching a file outside the folder.
        assertFalse(AppUtils.downloadToStorage(new URL("http://es.ninemanga.com/cover/Kaito.png"), "../Kaito.png", AppUtils.storageDir));
        assertFalse(AppUtils.storedFileExists("Kaito/../../x", AppUtils.storageDir));
        assertNull(AppUtils.getStoredFilePath("../MangaCover", AppUtils.storageDir));
        assertNull(AppUtils.loadThumbnail("../x.jpg", AppUtils.storageDir));
    }

    @Test
    public void cancellingFromDetailStopsTheDownloadAndClearsTheStoredFlag() {
        MainActivity main = quietStart();
        toDownload("Mar Azul", 1);
        // With both slots taken, this start only queues Mar Azul, which shows as tag 2 on the
        // detail button.
        AppUtils.activeDownloads = 2;
        AppUtils.startDownload("Mar Azul");
        DetailActivity detail = detailOf(main, "Mar Azul");
        ImageButton button = (ImageButton) detail.findViewById(R.id.btnDownload);
        assertEquals(2, (int) button.getTag());
        // A press that turns into a scroll ends in a cancel, which takes the pressed tint off.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(0, android.graphics.Color.alpha(((android.graphics.PorterDuffColorFilter) button.getColorFilter()).getColor()));
        button.performClick();
        assertEquals(0, (int) button.getTag());
        assertTrue(AppUtils.isNotDownloading("Mar Azul"));
        assertFalse(stored("Mar Azul").downloading);
        // It was only queued, so the two running downloads keep their slots.
        assertEquals(2, AppUtils.activeDownloads);
    }

    @Test
    public void aChapterRowOpensTheReaderWhichShowsItsPagesAndMovesBetweenChapters() {
        MainActivity main = quietStart();
        listed("Mar Azul");
        DetailActivity detail = detailOf(main, "Mar Azul");
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        // The site lists chapters 4 to 1, so row 1 is chapter 3; the click also puts the manga at
        // the head of RECENT.
        chapters.getAdapter().getView(1, null, chapters).performClick();
        assertEquals("Mar Azul", AppUtils.getManager().getList("RECENT").get(0));
        Intent read = shadowOf(detail).getNextStartedActivity();
        ChapterActivity reader = Robolectric.buildActivity(ChapterActivity.class, read).setup().get();
        ShadowWebView web = shadowOf(reader.webView);
        // The reader writes its page HTML into the WebView; page 5 appearing means chapter 3's
        // five pages are listed.
        waitFor(() -> web.getLastLoadDataWithBaseURL().data.contains("/img/Mar%20Azul/3/5.png"));
        assertTrue(stored("Mar Azul").chapters.get(1).read);
        // The MangaInfo preferences keep the last chapter read for each manga, by name.
        assertEquals("Mar Azul 3", reader.getSharedPreferences("MangaInfo", 0).getString("Mar Azul", ""));

        // The page's script reaches the reader through this object, registered as AndroidFunction.
        ChapterActivity.JsBridge bridge = (ChapterActivity.JsBridge) web.getJavascriptInterface("AndroidFunction");
        // Next moves to the newer chapter at index 0, chapter 4 with ten pages; previous goes back
        // to chapter 3.
        bridge.nextChapter();
        waitFor(() -> web.getLastLoadDataWithBaseURL().data.contains("/img/Mar%20Azul/4/10.png"));
        assertEquals("Mar Azul 4", ((TextView) reader.findViewById(R.id.txtChapterName)).getText().toString());
        bridge.previousChapter();
        waitFor(() -> web.getLastLoadDataWithBaseURL().data.contains("/img/Mar%20Azul/3/1.png"));

        // A null view is enough here; the mode switch lays the pages out in a table and shows the
        // guide.
        reader.changeMode(null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<table>"));
        assertEquals(android.view.View.VISIBLE, reader.findViewById(R.id.guide).getVisibility());
        // Locking stores the sensor-portrait orientation that AppUtils then gives back, and swaps
        // the button's icon.
        reader.lockScreen(null);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, AppUtils.getScreenOrientation(reader));
        assertEquals(R.drawable.lock, shadowOf(reader.lockButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theReaderListsEachChapterIntoItsOwnPagesAndKeepsNoPartialList() throws InterruptedException {
        MainActivity main = quietStart();
        listed("Mar Azul");
        detailOf(main, "Mar Azul");
        Intent read = new Intent(main, ChapterActivity.class).putExtra("MangaName", "Mar Azul").putExtra("iPosChapter", 1);
        // Only created, so nextChapter is called while chapter 3's list may still be loading.
        ChapterActivity reader = Robolectric.buildActivity(ChapterActivity.class, read).create().get();
        ShadowWebView web = shadowOf(reader.webView);
        // On to chapter 4 before chapter 3's list arrives
        ((ChapterActivity.JsBridge) web.getJavascriptInterface("AndroidFunction")).nextChapter();
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null
                && web.getLastLoadDataWithBaseURL().data.contains("/img/Mar%20Azul/4/10.png"));
        // Chapter 3's list, which may come later, is not shown
        waitForBackgroundTasks();
        idle();
        assertFalse(web.getLastLoadDataWithBaseURL().data.contains("/img/Mar%20Azul/3/"));
        // Each chapter keeps its own full list: ten pages for chapter 4 at index 0 and five for
        // chapter 3 at index 1.
        assertEquals(10, stored("Mar Azul").chapters.get(0).pages.size());
        assertEquals(5, stored("Mar Azul").chapters.get(1).pages.size());
        assertEquals("MarAzul/MarAzul3/1.jpg", stored("Mar Azul").chapters.get(1).pages.get(0).path);

        // Chapter 2 of Noche Eterna has two listing pages, and the second one fails once.
        mangasite.SiteServer.unavailable.add("/chapter/Noche Eterna/2-2.html");
        listed("Noche Eterna");
        detailOf(main, "Noche Eterna");
        read = new Intent(main, ChapterActivity.class).putExtra("MangaName", "Noche Eterna").putExtra("iPosChapter", 1);
        ShadowWebView failed = shadowOf(Robolectric.buildActivity(ChapterActivity.class, read).setup().get().webView);
        // The reader still loads its HTML, with the chapter links, though no page could be listed.
        waitFor(() -> failed.getLastLoadDataWithBaseURL().data.contains("nextChap"));
        assertTrue(stored("Noche Eterna").chapters.get(1).pages.isEmpty());
        mangasite.SiteServer.unavailable.clear();
        // A new reader, once the page is served again, lists and shows all twelve pages.
        ShadowWebView again = shadowOf(Robolectric.buildActivity(ChapterActivity.class, read).setup().get().webView);
        waitFor(() -> again.getLastLoadDataWithBaseURL().data.contains("/img/Noche%20Eterna/2/12.png"));
        assertEquals(12, stored("Noche Eterna").chapters.get(1).pages.size());
    }

    @Test
    public void theReaderPrefersStoredFilesAndAutoDeletesOtherReadChapters() {
        MainActivity main = downloadedWithChapterOneRead();
        // Auto-delete works on AppUtils.currentManga and the setting switched on here.
        AppUtils.currentManga = stored("Mar Azul");
        AppUtils.setAutoDelete(main, true);
        Intent read = new Intent(main, ChapterActivity.class).putExtra("MangaName", "Mar Azul").putExtra("iPosChapter", 0);
        ChapterActivity reader = Robolectric.buildActivity(ChapterActivity.class, read).setup().get();
        String html = shadowOf(reader.webView).getLastLoadDataWithBaseURL().data;
        // A downloaded chapter is shown from its files by file path, not from the site.
        assertTrue(html.contains("file://" + new File(AppUtils.storageDir, "MarAzul/MarAzul2/1.jpg").getAbsolutePath()));
        assertFalse(html.contains("/img/Mar%20Azul/2/1.png"));
        // Chapter 1 is read and is not the one opened, so its folder goes and its state drops to
        // 0, while chapter 2's files stay.
        waitFor(() -> !new File(AppUtils.storageDir, "MarAzul/MarAzul1").exists());
        waitFor(() -> stored("Mar Azul").chapters.get(1).state == 0);
        assertTrue(new File(AppUtils.storageDir, "MarAzul/MarAzul2/1.jpg").exists());
    }

    @Test
    public void theDownloadsListShowsProgressStartsCancelsAndDeletes() {
        mountStorage();
        MainActivity main = quietStart();
        downloaded("Mar Azul", 4);
        DownloadFragment fragment = openDownloads(main);
        ListView list = (ListView) fragment.getView().findViewById(R.id.mangaList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        // One chapter was downloaded, so the row reads 1 of 1.
        assertEquals("Descargados: 1/1 capítulos", ((TextView) row.findViewById(R.id.txtDownload)).getText().toString());
        waitFor(() -> "100%".equals(((TextView) row.findViewById(R.id.txtPercent)).getText().toString()));

        ImageButton play = (ImageButton) row.findViewById(R.id.btnDownload);
        // A click sets a non-zero tag; after that download ends, the next click brings the tag
        // back to 0 and the stored flag to false.
        play.performClick();
        assertTrue((int) play.getTag() != 0);
        waitDownloaded("Mar Azul");
        play.performClick();
        assertEquals(0, (int) play.getTag());
        assertFalse(stored("Mar Azul").downloading);

        // Edit mode, a tap on the row and OK delete the manga: it leaves DOWNLOAD, its folder is
        // emptied and the chapter goes back to state 0.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        row.performClick();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertFalse(AppUtils.getManager().getList("DOWNLOAD").contains("Mar Azul"));
        assertEquals(0, new File(AppUtils.storageDir, "MarAzul").list().length);
        assertEquals(0, stored("Mar Azul").chapters.get(0).state);
    }

    @Test
    public void aDownloadsSelectionShowsOnItsOwnRowsAndCancelEndsIt() {
        MainActivity main = quietStart();
        listed("Kaito");
        listed("Mar Azul");
        AppUtils.getManager().putList("DOWNLOAD", new ArrayList<>(Arrays.asList("Kaito", "Mar Azul")));
        DownloadFragment fragment = openDownloads(main);
        ListView list = (ListView) fragment.getView().findViewById(R.id.mangaList);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        ListsTest.pickTheFirstRowAndRecycleIt(list);
        // Kaito's selection was cancelled, so OK deletes only Mar Azul.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // Row 1 is Mar Azul, the second name in DOWNLOAD.
        list.getAdapter().getView(1, null, list).performClick();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        assertEquals(Arrays.asList("Kaito"), AppUtils.getManager().getList("DOWNLOAD"));
    }

    @Test
    public void theStorageButtonDeletesReadChaptersOrAllTheMangasFiles() {
        MainActivity main = downloadedWithChapterOneRead();
        DetailActivity detail = detailOf(main, "Mar Azul");

        detail.findViewById(R.id.btnStorage).performClick();
        // The negative button deletes nothing, so chapter 1's folder is still there.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(new File(AppUtils.storageDir, "MarAzul/MarAzul1").exists());

        detail.findViewById(R.id.btnStorage).performClick();
        // The neutral button deletes the read chapters only.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(new File(AppUtils.storageDir, "MarAzul/MarAzul1").exists());
        assertTrue(new File(AppUtils.storageDir, "MarAzul/MarAzul2/1.jpg").exists());
        // The site lists chapters 4 to 1; only chapter 1 was read.
        assertEquals(0, stored("Mar Azul").chapters.get(3).pages.size());
        // After the detail load the chapters are 4 to 1, so only chapter 2 at index 2 stays
        // downloaded.
        assertTrue(Arrays.equals(new int[]{0, 0, 2, 0}, states(stored("Mar Azul"))));

        detail.findViewById(R.id.btnStorage).performClick();
        // The positive button deletes every file of the manga, resets all states and takes it off
        // DOWNLOAD.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, new File(AppUtils.storageDir, "MarAzul").list().length);
        assertEquals(0, stored("Mar Azul").chapters.get(2).pages.size());
        assertTrue(Arrays.equals(new int[]{0, 0, 0, 0}, states(stored("Mar Azul"))));
        assertFalse(AppUtils.getManager().getList("DOWNLOAD").contains("Mar Azul"));
    }
}
