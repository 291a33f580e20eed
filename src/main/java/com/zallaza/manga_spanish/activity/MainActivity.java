/*
 * Sets up the app-wide state in AppUtils, then runs the main screen: the navigation drawer picks
 * which fragment fills the container, and the options menu carries the search box and the edit,
 * OK, cancel and clear actions of the screen on show. The manager, current activity, storage
 * folders and web client are set before the layout is inflated. Search hands its query to
 * SearchFragment through AppUtils.searchQuery rather than through fragment arguments.
 */
package com.zallaza.manga_spanish.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.util.AppUtils;

import java.io.File;

/**
 * The start: the drawer's sections and genres, the screen on show, the search box and the banner.
 */
public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Indexed by onSectionAttached with number - 1, so only section numbers 1 to 5 have a title
     * here.
     */
    private static final int[] sectionTitles = {R.string.title_section1, R.string.title_section2,
            R.string.title_section3, R.string.title_section4, R.string.title_section5};

    /**
     * Taken from the layout in onCreate; it tells onCreateOptionsMenu whether the drawer is open.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * The action bar title, put back on every menu rebuild so it survives the drawer opening and
     * closing.
     */
    private CharSequence mTitle;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initManager(this);
        // Set here and again in onResume, so that it names whichever instance is in front.
        AppUtils.currentActivity = this;
        // The same folders as the storage choice in SettingsFragment: phone or SD card.
        File base = AppUtils.getStorageOption(this) ? getFilesDir() : getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is not available, so the choice
        // falls back to internal storage.
        if (base == null) {
            base = getFilesDir();
        }
        // Both folders hang off the same base; with the internal choice and a files folder of
        // /data/app/files this gives /data/app/files/MangaDownload.
        AppUtils.storageDir = base.getPath() + "/MangaDownload";
        AppUtils.coverDir = base.getPath() + "/MangaCover";
        AppUtils.webClient = new com.a.a.a.a();
        mTitle = getTitle();

        setContentView(R.layout.activity_main);
        adView = (AdView) findViewById(R.id.adView);
        // The banner is loaded only while AppUtils.initialized is false; otherwise it is hidden
        // and no request is made.
        if (AppUtils.initialized) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        }
        // Runs on its own thread so that onCreate does not wait for it; its result is not used
        // here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.isDataValid(MainActivity.this);
            }
        }).start();

        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Needs setContentView first, since both the drawer fragment and the DrawerLayout come
        // from that layout.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        AppUtils.currentActivity = this;
        super.onResume();
        // Applied on every resume, so an orientation chosen in settings or in the reader takes
        // effect on return.
        setRequestedOrientation(AppUtils.getScreenOrientation(this));
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String title) {
        Fragment fragment;
        // Rows 1 to 4 are fixed screens; every other row, including 0 and 5, falls to default and
        // shows CategoryFragment.
        switch (position) {
            case 1:
                fragment = FavoritesFragment.newInstance();
                break;
            case 2:
                fragment = DownloadFragment.newInstance();
                break;
            case 3:
                fragment = RecentFragment.newInstance();
                break;
            case 4:
                fragment = SettingsFragment.newInstance();
                break;
            default:
                // Row 0 is the whole catalogue; the rows after the genres header are genres.
                AppUtils.categoryUrl = "";
                // Row 5 gets the empty category and so the whole catalogue; a row such as
                // "Comedia" past it sets the category path ending in "Comedia" and that title.
                if (position > 5) {
                    AppUtils.categoryUrl = "http://es.ninemanga.com/category/" + title;
                    mTitle = title;
                    getSupportActionBar().setTitle(mTitle);
                }
                fragment = CategoryFragment.newInstance();
                break;
        }
        show(fragment);
    }

    private void show(Fragment fragment) {
        // replace leaves one fragment in the container, which the menu and onActivityResult rely
        // on; the commit runs later on the main thread.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Takes the 1-based section number; number 1 gives title_section1.
     */
    public void onSectionAttached(int number) {
        mTitle = getString(sectionTitles[number - 1]);
        getSupportActionBar().setTitle(mTitle);
    }

    public void removeAds() {
        adView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to the fragment in the container, so a screen that started an
        // activity from there receives the answer.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open nothing is inflated, so the menu stays empty and the drawer's
        // own title is left alone.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            getSupportActionBar().setTitle(mTitle);
            final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Stored before the fragment is created, as SearchFragment is built without
                    // arguments.
                    AppUtils.searchQuery = query;
                    searchView.clearFocus();
                    show(SearchFragment.newInstance());
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves each keystroke to SearchView's default handling; only
                    // a submit searches.
                    return false;
                }
            });
            Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
            // instanceof is false for null, so an empty container hides edit, OK, cancel and clear
            // alike.
            boolean editable = fragment instanceof FavoritesFragment || fragment instanceof DownloadFragment;
            menu.findItem(R.id.action_edit).setVisible(editable);
            menu.findItem(R.id.action_ok).setVisible(editable);
            menu.findItem(R.id.action_cancel).setVisible(editable);
            menu.findItem(R.id.action_clear).setVisible(fragment instanceof RecentFragment);
        }
        return super.onCreateOptionsMenu(menu);
    }
}
