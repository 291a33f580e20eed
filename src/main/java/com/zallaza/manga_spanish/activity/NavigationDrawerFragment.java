/*
 * Runs the navigation drawer, which lists fixed sections, a genres heading and genre names fetched
 * from a web page, and reports the chosen position to the host through NavigationDrawerCallbacks.
 * The host must implement that interface and call setUp with its DrawerLayout; until then the
 * drawer fields stay null and selectItem skips them. The icon, badge and selection arrays and the
 * title list are shared with DrawerAdapter, so changing an entry and calling notifyDataSetChanged
 * updates the drawer. A GenreLoaderTask scrapes genres off the UI thread and appends them once; it
 * starts when the view is built and is retried when the drawer opens before any genres were added.
 */
package com.zallaza.manga_spanish.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.adapter.DrawerAdapter;
import com.zallaza.manga_spanish.util.AppUtils;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. Outside that span it is null, and selectItem
     * reports nothing.
     */
    private NavigationDrawerCallbacks mCallbacks;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Index into mTitleList. It is 0 by default and restored from saved state in onCreate.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    /**
     * Persisted flag; while it is false, setUp opens the drawer at start.
     */
    boolean mUserLearnedDrawer;

    private DrawerAdapter mAdapter;
    /**
     * One-element array shared with the adapter so it can read the highlighted position.
     */
    private int[] mSelectedArray;
    private String[] mSectionTitles;
    /**
     * Entry 1 holds the count text set by setBadgeCount; null shows no badge.
     */
    private String[] mBadgeCounts;
    /**
     * Starts with six fixed titles, and genre names are appended after index 5. A size of 6 or
     * less therefore means no genres have been added yet.
     */
    private List<String> mTitleList;
    private int[] mIcons;

    // Restores the drawer state when the fragment is created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before setUp uses it.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            mFromSavedInstanceState = false;
        }
        // Runs before onCreateView, so the list view and titles are still null and the callback
        // gets an empty title.
        selectItem(mCurrentSelectedPosition);
    }

    // Enables the options menu once the activity exists.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    // Builds the drawer list and starts loading the genres.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout's root is the ListView itself.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Index 5 is the genres heading and cannot be selected; genre rows after it can.
                if (position == 5) {
                    return;
                }

                // Positions 0 to 3 set the five section icons to the same defaults as at creation;
                // other positions leave them as they are.
                if (position == 0) {
                    mIcons[0] = R.drawable.home_icon;
                    mIcons[1] = R.drawable.favorites_icon;
                    mIcons[2] = R.drawable.download_green;
                    mIcons[3] = R.drawable.recent_icon;
                    mIcons[4] = R.drawable.setting;
                } else if (position == 1) {
                    mIcons[0] = R.drawable.home_icon;
                    mIcons[1] = R.drawable.favorites_icon;
                    mIcons[2] = R.drawable.download_green;
                    mIcons[3] = R.drawable.recent_icon;
                    mIcons[4] = R.drawable.setting;
                } else if (position == 2) {
                    mIcons[0] = R.drawable.home_icon;
                    mIcons[1] = R.drawable.favorites_icon;
                    mIcons[2] = R.drawable.download_green;
                    mIcons[3] = R.drawable.recent_icon;
                    mIcons[4] = R.drawable.setting;
                } else if(position==3)
                {
                    mIcons[0] = R.drawable.home_icon;
                    mIcons[1] = R.drawable.favorites_icon;
                    mIcons[2] = R.drawable.download_green;
                    mIcons[3] = R.drawable.recent_icon;
                    mIcons[4] = R.drawable.setting;
                }

                // Written into the shared array so the adapter highlights the clicked row on the
                // notify.
                mSelectedArray[0] = position;
                mAdapter.notifyDataSetChanged();
                selectItem(position);
            }
        });
        // Six entries: five sections, then the genres heading at index 5.
        mSectionTitles = new String[]{getString(R.string.title_section1), getString(R.string.title_section2), getString(R.string.title_section3), getString(R.string.title_section4),getString(R.string.title_section5), getString(R.string.genres_name)};
        mIcons = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green, R.drawable.recent_icon,R.drawable.setting,};
        mSelectedArray = new int[]{mCurrentSelectedPosition};
        // Five entries, one per section icon.
        mBadgeCounts = new String[]{null, null, null, null,null};

        mTitleList = new ArrayList<String>(Arrays.asList(mSectionTitles));
        mAdapter = new DrawerAdapter(getActivity(), mTitleList, mBadgeCounts, mIcons,mSelectedArray);
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        // Online, genres start loading and the position from AppUtils.getDefaultScreen is
        // selected. Offline, index 2, whose icon is the download one, is selected instead.
        if (AppUtils.isNetworkAvailable(getContext())) {
            new GenreLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            selectItem(AppUtils.getDefaultScreen(getContext()));
        } else {
            selectItem(2);
        }

        return mDrawerListView;
    }

    /**
     * Shows count on the row at index 1; zero or a negative count clears the badge.
     */
    public void setBadgeCount(int count) {
        if (count > 0) {
            mBadgeCounts[1] = String.valueOf(count);
        } else {
            mBadgeCounts[1] = null;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * False until setUp has supplied a DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Called by the host after this fragment's view exists.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(R.id.navigation_drawer);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

        // The toggle rebuilds the options menu on every open and close, which lets
        // onCreateOptionsMenu switch to the global menu.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Events may arrive after the fragment is removed, when getActivity can return
                // null, so they are ignored.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                ((ActionBarActivity) NavigationDrawerFragment.this.getActivity()).supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // The first open by the user is stored, so later starts no longer open the drawer
                // on their own.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).commit();
                }

                ((ActionBarActivity) NavigationDrawerFragment.this.getActivity()).supportInvalidateOptionsMenu();
            }


        };


        // mUserLearnedDrawer is read in onCreate, so that must run before setUp for the stored
        // flag to count here.
        if (!mUserLearnedDrawer) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Deferred with post so syncState() runs on a later pass of the UI thread's message
        // queue, not inside setUp.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Routes drawer events to the toggle so the callbacks above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Records the position, checks its row, closes the drawer and tells the host; each step is
     * skipped when its target is not set yet.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            // The title is looked up only when the list exists and covers the position. For
            // example, position 8 with only six titles reports an empty title.
            if (mTitleList != null && mTitleList.size() > position) {
                mCallbacks.onNavigationDrawerItemSelected(position, mTitleList.get(position));
            } else {
                mCallbacks.onNavigationDrawerItemSelected(position, "");
            }
        }
    }

    // The hosting activity receives the drawer callbacks.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Hosts that do not implement the interface fail here with a clearer message.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    // Drops the callbacks when detached.
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    // Saves the selected position.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putInt("selected_navigation_drawer_position", mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Needs the toggle created by setUp.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    // Shows the global menu while the drawer is open.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items are added only while the drawer is open; otherwise this fragment adds none.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            ActionBar actionBar = getActionBarCompat();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.app_name);

            // Retries the genre load if none were appended, for example after an earlier empty
            // fetch or an offline start.
            if (mTitleList.size() <=6 && AppUtils.isNetworkAvailable(getContext())) {
                new GenreLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Lets the drawer toggle handle the item first.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button presses to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The host must be an ActionBarActivity.
     */
    private ActionBar getActionBarCompat() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    final class GenreLoaderTask extends AsyncTask {

        /**
         * The enclosing instance, used to reach its fields from the callbacks.
         */
        private NavigationDrawerFragment fragment;

        private GenreLoaderTask() {
            fragment = NavigationDrawerFragment.this;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchGenres();
        }

        @Override
        protected void onPostExecute(Object o) {
            // fetchGenres always returns a list, possibly empty.
            List<String> fetchedGenre = (List<String>) o;
            // Several tasks can be running at once. The size check lets only the first non-empty
            // result to arrive append, so genres are not listed twice. An empty result leaves the
            // size at 6 and allows a later retry.
            if (fetchedGenre != null && fragment.mTitleList.size() <=6) {
                fragment.mTitleList.addAll(fetchedGenre);
            }
            if (fragment.mAdapter != null) {
                fragment.mAdapter.notifyDataSetChanged();
            }
        }

        private List<String> fetchGenres() {
            List<String> genres = new ArrayList<String>();
            try {
                // A blocking HTTP fetch with a 5000 ms timeout, run on the pool thread.
                Document doc = Jsoup.connect("http://es.ninemanga.com/category/index").timeout(5000).get();
                Element body = doc.body();
                // first() returns null if no element has that class, and the next call then throws
                // into the catch.
                Element genreList = body.getElementsByClass("genreidex").first();
                Elements genreItemList = genreList.getElementsByTag("li");
                for (Element genreItem : genreItemList) {
                    // Each list item's first link text is taken as a genre name.
                    String genre = genreItem.getElementsByTag("a").first().text();
                    if (AppUtils.isAllowed(genre)) {
                        genres.add(genre);
                    }
                }

                // Names also present in AppUtils.genres are dropped.
                genres.removeAll(AppUtils.genres);

            } catch (Exception e) {
                // Network or parsing failures are printed, and whatever was collected so far is
                // returned.
                e.printStackTrace();
            }

            return genres;
        }
    }


    /**
     * The hosting activity must implement this; onAttach enforces it.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Receives the position and its title, or an empty string when no title is known for that
         * position.
         */
        void onNavigationDrawerItemSelected(int position, String title);
    }
}
