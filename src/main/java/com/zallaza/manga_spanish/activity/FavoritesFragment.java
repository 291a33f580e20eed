/*
 * Shows the manga whose names are on the stored "FAVORITES" list and lets the user remove selected
 * names from it. A FavoritesLoaderTask reads the names on a pool thread, resolves each through
 * MangaStore, sorts by the "OTHER_SORT" preference and passes the result to the UI thread. There
 * it refills the list the adapter shows and drops the loading footer. Each resume and each
 * confirmed removal starts a new load, and there is no periodic redraw.
 */
package com.zallaza.manga_spanish.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.adapter.MangaAdapter;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;

public final class FavoritesFragment extends Fragment {

    /**
     * Returns a new instance of this fragment.
     */
    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }

    private ListView mListView;
    /**
     * Shared with the adapter; loads clear and refill this same instance.
     */
    private ArrayList<Manga> mMangaList;
    private MangaAdapter mAdapter;

    // Loading footer
    private View mFooterView;

    public FavoritesFragment() {
    }

    // Creates the list view with its loading footer.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);

        mListView = (ListView) rootView.findViewById(R.id.mangaList);
        mMangaList = new ArrayList<Manga>();
        mFooterView = inflater.inflate(R.layout.loading, null, false);


        //Set Manga Adapter for ListView
        mAdapter = new MangaAdapter(getActivity(), mMangaList, -1);

        //Add loading footer and attach adapter to the list view
        mListView.addFooterView(mFooterView);
        // The loading footer stays until the first load completes.
        mListView.setAdapter(mAdapter);
        return rootView;
    }

    // Handles edit, cancel and removal of the selected favorites.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            // Selection mode only changes how rows are drawn; the notify at the end redraws them.
            mAdapter.selectionMode = true;
        }

        if (id == R.id.action_cancel) {
            mAdapter.selectionMode = false;
            mAdapter.selectedNames.clear();
        }

        if (id == R.id.action_ok) {
            // Removal only edits the name list; stored manga data and files are left as they are.
            ArrayList<String> favList = AppUtils.getManager(getActivity()).getList("FAVORITES");
            for (String name : mAdapter.selectedNames) {
                // ArrayList.remove drops only the first equal entry, so a name listed twice stays
                // once.
                favList.remove(name);
            }

            // Written back before the reload starts, so the reload reads the shortened list.
            AppUtils.getManager(getActivity()).putList("FAVORITES", favList);
            mAdapter.selectionMode = false;
            mAdapter.selectedNames.clear();

            new FavoritesLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Runs for every menu item, so mode changes appear at once.
        mAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    // Reloads the favorites on resume.
    @Override
    public void onResume() {
        // The reload starts before super.onResume(). Its result lands later on the UI thread
        // either way.
        new FavoritesLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
    }

    /**
     * Reports section 2 to the host, which must be a MainActivity or the cast throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(2);
    }

    /**
     * doInBackground runs on a pool thread, and onPostExecute gets its result on the UI thread.
     */
    final class FavoritesLoaderTask extends AsyncTask {

        private FavoritesFragment fragment;

        private FavoritesLoaderTask() {
            fragment = FavoritesFragment.this;
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            return loadFavorites();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            ArrayList<Manga> favoritesList = (ArrayList<Manga>) o;

            //Add new manga list to card list
            fragment.mMangaList.clear();
            // Replaces the contents in place, so the adapter, which holds this list, sees the new
            // data after the notify.
            fragment.mMangaList.addAll(favoritesList);
            fragment.mAdapter.notifyDataSetChanged();

            // The count check removes the footer only once, after the first load.
            if (fragment.mListView.getFooterViewsCount() > 0) {
                fragment.mListView.removeFooterView(fragment.mFooterView);
            }
        }

        /**
         * Runs off the UI thread and writes no fragment field; it only builds and returns a new
         * list.
         */
        private ArrayList<Manga> loadFavorites() {
            final ArrayList<Manga> newMangaList = new ArrayList<Manga>();
            try {
                ArrayList<String> favList = AppUtils.getManager(fragment.getActivity()).getList("FAVORITES");

                for (String favName : favList) {
                    // Names for which MangaStore.get returns null are skipped.
                    Manga manga = MangaStore.get(favName);
                    if (manga != null) {
                        newMangaList.add(manga);
                    }
                }

                SharedPreferences pref = fragment.getContext().getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                // The default 3 matches no case and keeps the stored order; 1 sorts by name and 2
                // by last update.
                int sort = pref.getInt("OTHER_SORT", 3);
                switch (sort) {
                    case 1:
                        Collections.sort(newMangaList, new Comparator<Manga>() {
                            public int compare(Manga m1, Manga m2) {
                                return m1.name.compareTo(m2.name);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(newMangaList, new Comparator<Manga>() {
                            public int compare(Manga m1, Manga m2) {
                                // Parsed with the default locale. A date that fails to parse is
                                // taken as the current moment and sorts as newest.
                                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
                                Date d1;
                                try {
                                    d1 = format.parse(m1.lastUpdate);
                                } catch (ParseException e) {
                                    d1 = new Date();
                                    e.printStackTrace();
                                }
                                Date d2;
                                try {
                                    d2 = format.parse(m2.lastUpdate);
                                } catch (ParseException e) {
                                    d2 = new Date();
                                    e.printStackTrace();
                                }
                                // The reversed order gives newest first: an older m1 yields a
                                // positive result and moves after m2.
                                return d2.compareTo(d1);
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                // Failures, such as a null context after detach, are printed, and the names
                // collected so far are returned, possibly unsorted.
                e.printStackTrace();
            }

            return newMangaList;
        }
    }
}
