/*
 * Tests the settings screen, moving stored downloads between SD card and phone, the ad banner, and
 * purchase handling. The helpers open settings through the drawer, build each row afresh from the
 * adapter, and click rows and then run posted work so dialogs and intents exist before any check.
 * DownloadTest supplies quiet starts, mounted storage and a downloaded chapter. AppUtils statics
 * such as initialized, storageDir and currentManga carry state between the activities of one test,
 * so a test that changes them sets them itself before each start it depends on.
 */
package com.zallaza.manga_spanish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallaza.manga_spanish.AppHarness;
import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.segmented.SegmentedRadioGroup;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 13, 14 and 15: settings, ads with the billing stand-in, and the validity check. */
public class SettingsTest extends AppHarness {
    static ListView openSettings(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Drawer position 4 is Ajustes; the click is passed the row view, built by the adapter,
        // that a real tap would supply.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 0);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment
                && main.getFragmentManager().findFragmentById(R.id.container).getView() != null);
        ListView list = (ListView) main.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listSetting);
        // Row 2 reads "...KB" until the storage size is computed; waiting keeps callers from
        // reading that placeholder.
        waitFor(() -> !value(list, 2).equals("...KB"));
        return list;
    }

    static View row(ListView list, int position) {
        // A null convert view gives a fresh row, bound to the adapter's current data, on every
        // call.
        return list.getAdapter().getView(position, null, list);
    }

    static String value(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.item_value)).getText().toString();
    }

    static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
        // Idling runs the work the click posted, such as dialogs and started activities, before
        // the caller checks it.
        idle();
    }

    @Test
    public void eachSettingsRowSavesItsChoiceOrSendsItsIntent() {
        MainActivity main = DownloadTest.quietStart();
        ListView list = openSettings(main);
        assertEquals("Ajustes", main.getActionBar().getTitle());
        ((SegmentedRadioGroup) row(list, 0).findViewById(R.id.segmentControl)).check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppUtils.getScreenOrientation(main));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        ((RadioButton) row(list, 1).findViewById(R.id.radioON)).setChecked(true);
        assertTrue(AppUtils.isZoomControls(main));
        Spinner screen = (Spinner) row(list, 4).findViewById(R.id.spinner);
        // The spinner's listener is called directly with position 2, which is then saved as the
        // default screen.
        screen.getOnItemSelectedListener().onItemSelected(screen, null, 2, 0);
        assertEquals(2, AppUtils.getDefaultScreen(main));
        ((RadioButton) row(list, 5).findViewById(R.id.radioON)).setChecked(true);
        assertTrue(AppUtils.isAutoDelete(main));

        // Rows 9 to 11 only start intents: the app's store page, a chooser wrapping an ACTION_SEND
        // intent, and a store search.
        click(list, 9);
        assertEquals("market://details?id=com.zallaza.manga_spanish", shadowOf(main).getNextStartedActivity().getDataString());
        click(list, 10);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        click(list, 11);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search"));
        assertEquals("1.4.7", value(list, 13));
    }

    @Test
    public void deleteAllDownloadsEmptiesStorageAndTheDownloadsList() {
        DownloadTest.mountStorage();
        MainActivity main = DownloadTest.quietStart();
        DownloadTest.downloaded("Mar Azul", 1);
        ListView list = openSettings(main);
        // Row 2 shows the used space, so a downloaded chapter makes it start with something other
        // than 0.
        assertFalse(value(list, 2).startsWith("0"));
        click(list, 2);
        // Confirming the dialog deletes every file; the wait then covers the size being recounted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> value(list, 2).startsWith("0"));
        assertEquals(0, new File(AppUtils.storageDir).list().length);
        assertTrue(AppUtils.getManager().getList("DOWNLOAD").isEmpty());
        Manga marAzul = DownloadTest.stored("Mar Azul");
        // The chapter record goes back to state 0 with no pages, so nothing still counts as
        // downloaded.
        assertEquals(0, marAzul.chapters.get(0).state);
        assertTrue(marAzul.chapters.get(0).pages.isEmpty());
    }

    /** Mar Azul's chapter 1 downloaded to the SD card, then the phone, with that many free blocks, chosen. */
    static MainActivity phoneChosenAfterADownloadToTheSdCard(int freeBlocks) {
        DownloadTest.mountStorage();
        // The data directory reports 100000 blocks with freeBlocks of them free and available,
        // which decides whether the move to the phone has room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, freeBlocks, freeBlocks);
        MainActivity main = DownloadTest.quietStart();
        DownloadTest.downloaded("Mar Azul", 1);
        assertEquals(sdFolder(main), AppUtils.storageDir);
        ListView list = openSettings(main);
        Spinner place = (Spinner) row(list, 3).findViewById(R.id.spinner);
        // Spinner position 0 picks the phone; the confirmation dialog this opens is left for the
        // caller.
        place.getOnItemSelectedListener().onItemSelected(place, null, 0, 0);
        return main;
    }

    static String sdFolder(Activity main) {
        return main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/MangaDownload";
    }

    @Test
    public void movingStorageToThePhoneTransfersTheFilesAndKeepsChaptersDownloaded() {
        // All 100000 blocks free leaves room for the move.
        MainActivity main = phoneChosenAfterADownloadToTheSdCard(100000);
        String sdFolder = sdFolder(main);
        assertTrue(AppUtils.getStorageOption(main));
        // The option and storageDir switch to the phone before the move is confirmed.
        assertEquals(main.getFilesDir().getPath() + "/MangaDownload", AppUtils.storageDir);
        // Dialogs shown so far are counted so the wait below looks only for the two new ones.
        int shown = ShadowDialog.getShownDialogs().size();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The transfer's progress, then the recount's, both shown and gone.
        waitFor(() -> ShadowDialog.getShownDialogs().size() >= shown + 2
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(new File(AppUtils.storageDir, "MarAzul/MarAzul1/1.jpg").exists());
        assertFalse(new File(sdFolder).exists());
        // The recount finds the moved pages where they are stored, so the chapter stays downloaded.
        assertEquals(2, DownloadTest.stored("Mar Azul").chapters.get(0).state);
        assertEquals(3, DownloadTest.stored("Mar Azul").chapters.get(0).downloadedPages);
    }

    @Test
    public void movingStorageToAPhoneWithoutRoomKeepsTheSdCardAndItsDownloads() {
        // No free blocks: confirming the move yields the not-enough-room message instead of a
        // transfer.
        MainActivity main = phoneChosenAfterADownloadToTheSdCard(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.not_enough_phone_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining there puts storage and the option back on the SD card and leaves the chapter
        // downloaded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(sdFolder(main), AppUtils.storageDir);
        assertFalse(AppUtils.getStorageOption(main));
        assertEquals(2, DownloadTest.stored("Mar Azul").chapters.get(0).state);
    }

    @Test
    public void adsShowUntilRemovedAndTheReaderBannerCloses() {
        MainActivity main = DownloadTest.quietStart();
        TextView banner = (TextView) main.findViewById(R.id.adView);
        // Until initialized is set the main screen shows the banner text.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Publicidad", banner.getText().toString());
        // The reader gets Mar Azul through both AppUtils.currentManga and the MangaName extra.
        AppUtils.currentManga = DownloadTest.toDownload("Mar Azul", 1);
        Intent read = new Intent(main, ChapterActivity.class).putExtra("MangaName", "Mar Azul");
        ChapterActivity reader = Robolectric.buildActivity(ChapterActivity.class, read).setup().get();
        assertEquals("Publicidad", ((TextView) reader.findViewById(R.id.adView)).getText().toString());
        // hideAdView hides the banner and its close button together.
        reader.hideAdView(null);
        assertEquals(View.GONE, reader.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.btnClose).getVisibility());

        // Once initialized is set, later starts of main and of the reader show no banner, and a
        // download click creates no interstitial.
        AppUtils.initialized = true;
        assertEquals(View.GONE, DownloadTest.quietStart().findViewById(R.id.adView).getVisibility());
        ChapterActivity adFree = Robolectric.buildActivity(ChapterActivity.class, read).setup().get();
        assertEquals(View.GONE, adFree.findViewById(R.id.adView).getVisibility());
        DetailActivity detail = DownloadTest.detailOf(main, "Mar Azul");
        detail.findViewById(R.id.btnDownload).performClick();
        assertNull(detail.interstitialAd);
    }

    @Test
    public void billingUnpaidBuysNothingAndRestoresNothing() {
        MainActivity main = DownloadTest.quietStart();
        ListView list = openSettings(main);
        // Row 7 is buy, row 8 restore; unpaid, buying starts nothing and restoring only shows a
        // message, so ads stay.
        click(list, 7);
        assertNull(shadowOf(main).getNextStartedActivity());
        click(list, 8);
        assertEquals("No in-app products has been restored", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AppUtils.initialized);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aPaidRestoreOrPurchaseRemovesTheAds() {
        MainActivity main = DownloadTest.quietStart();
        ListView list = openSettings(main);
        ((com.a.a.a.a) AppUtils.webClient).answerPaid(true);
        // With the web client answering paid, restoring sets initialized, ticks row 7 and hides
        // the main banner.
        click(list, 8);
        assertTrue(AppUtils.initialized);
        assertEquals("✔", value(list, 7));
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

        AppUtils.initialized = false;
        Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"removeads\"}");
        // Request code 1001 with RESULT_OK and purchase data naming removeads sets initialized
        // again.
        main.onActivityResult(1001, Activity.RESULT_OK, bought);
        assertTrue(AppUtils.initialized);
    }

    @Test
    public void theValidityCheckAgainstTheRefusingStoreAnswersFalseAndSetsNothing() {
        MainActivity main = DownloadTest.quietStart();
        // A failed check returns false and leaves no ValidData entry in the MangaInfo preferences.
        assertFalse(AppUtils.isDataValid(main));
        assertFalse(main.getSharedPreferences("MangaInfo", 0).contains("ValidData"));
    }
}
