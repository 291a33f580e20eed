/*
 * Shows the manga on the stored "DOWNLOAD" name list and lets the user cancel and erase selected
 * downloads. A DownloadLoaderTask reads the names on a pool thread, resolves each through
 * MangaStore, sorts by the "OTHER_SORT" preference and hands the result to the UI thread. There it
 * refills the list shared with the adapter and drops the loading footer. While the fragment is
 * resumed, a handler loop redraws the adapter every ten seconds: onResume starts a load, the
 * load's completion starts the loop, and onPause stops it. The edit, cancel and ok menu items
 * drive the adapter's selection mode.
 */
package com.zallaza.manga_spanish.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.adapter.DownloadAdapter;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;

public final class DownloadFragment extends Fragment {

    /**
     * Bound to the thread that creates the fragment, normally the main thread; it runs the refresh
     * loop.
     */
    private Handler mHandler = new Handler();

    private ListView mListView;
    /**
     * The adapter was built with this same list instance, so new data reaches the screen by
     * refilling it in place and notifying.
     */
    private ArrayList<Manga> mMangaList;
    private DownloadAdapter mAdapter;

    // Loading footer
    private View mFooterView;

    // Refreshes the list every 10 seconds
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first keeps at most one copy of this runnable queued, even
            // if it was posted twice. It only redraws rows from the current list and does not
            // reload names or MangaStore.
            mHandler.removeCallbacks(mRefreshRunnable);
            mAdapter.notifyDataSetChanged();
            mHandler.postDelayed(mRefreshRunnable, 10000);
        }
    };

    /**
     * Returns a new instance of this fragment.
     */
    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        return fragment;
    }

    public DownloadFragment() {
    }

    // Creates the list view with its loading footer.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        mListView = (ListView) rootView.findViewById(R.id.mangaList);
        // Created empty here; the first DownloadLoaderTask fills it.
        mMangaList = new ArrayList<Manga>();
        mFooterView = inflater.inflate(R.layout.loading, null, false);


        //Set Manga Adapter for ListView
        mAdapter = new DownloadAdapter(getActivity(), mMangaList, -1);

        //Add loading footer and attach adapter to the list view
        mListView.addFooterView(mFooterView);
        // The footer is added before setAdapter, so it shows until the first load completes.
        mListView.setAdapter(mAdapter);
        return rootView;
    }

    // Handles edit, cancel and deletion of the selected downloads.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            // Selection mode only changes how the adapter draws rows; the redraw happens at the
            // notify call at the end.
            mAdapter.selectionMode = true;
        }

        if (id == R.id.action_cancel) {
            mAdapter.selectionMode = false;
            mAdapter.selectedNames.clear();
        }

        if (id == R.id.action_ok) {
            // Edited in memory and written back once after the loop.
            ArrayList<String> downloadList = AppUtils.getManager(getActivity()).getList("DOWNLOAD");
            for (String name : mAdapter.selectedNames) {
                // For each selected name, the download is cancelled, the stored manga's chapter
                // progress is reset and saved, the folder contents are emptied and the name is
                // dropped from the list.
                AppUtils.cancelDownload(name);


                Manga manga = MangaStore.get(name);
                if (manga != null) {

                    manga.downloading = false;

                    for (Manga.Chapter chapter : manga.chapters) {

                        // Chapters go back to zero downloaded pages, state 0 and no pages.
                        chapter.downloadedPages = 0;
                        chapter.state = 0;
                        chapter.pages.clear();

                    }
                    manga.storageSize = "";
                    MangaStore.save(manga);
                }
                String folderPath = AppUtils.storageDir + "/" + name;
                // Removes runs of characters other than word characters, Cyrillic letters, digits,
                // underscore, slash, dot and hyphen from the whole path, storageDir included. For
                // example, a name "One Piece!" becomes "OnePiece".
                folderPath = folderPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File folderToRemove = new File(folderPath);
                try {
                    // cleanDirectory deletes the folder's contents but keeps the folder. A missing
                    // folder or failed delete throws and is printed, and the name is still removed
                    // below.
                    org.apache.commons.io.FileUtils.cleanDirectory(folderToRemove);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // ArrayList.remove removes only the first matching entry.
                downloadList.remove(name);
            }

            AppUtils.getManager(getActivity()).putList("DOWNLOAD", downloadList);
            mAdapter.selectionMode = false;
            mAdapter.selectedNames.clear();

            // Reloads so the removed names disappear; selection was cleared first, so the redraw
            // shows normal rows.
            new DownloadLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Runs for every item, so a change of selection mode is drawn at once.
        mAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    // Reloads the downloads on resume.
    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts a fresh load, and its completion restarts the ten-second loop.
        new DownloadLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Stops the periodic refresh on pause.
    @Override
    public void onPause() {
        super.onPause();
        // Only the queued runnable is removed. A load still running can finish later, and its
        // isResumed check then keeps it from restarting the loop.
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    /**
     * Tells the host that section 3 is showing; the host must be a MainActivity or the cast
     * throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(3);
    }

    /**
     * Raw AsyncTask: doInBackground runs on the pool thread, and onPostExecute receives its return
     * value on the UI thread.
     */
    final class DownloadLoaderTask extends AsyncTask {

        private DownloadFragment fragment;

        private DownloadLoaderTask() {
            fragment = DownloadFragment.this;
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            return loadDownloads();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Always the ArrayList built by loadDownloads, so the cast holds.
            ArrayList<Manga> downloadList = (ArrayList<Manga>) o;

            //Add new manga list to card list
            fragment.mMangaList.clear();
            fragment.mMangaList.addAll(downloadList);
            fragment.mAdapter.notifyDataSetChanged();
            // A load that ends after onPause starts no chain; onResume loads again.
            if (fragment.isResumed())
                fragment.mHandler.postDelayed(mRefreshRunnable, 10000);

            // The count check removes the footer only once, after the first load.
            if (fragment.mListView.getFooterViewsCount() > 0) {
                fragment.mListView.removeFooterView(fragment.mFooterView);
            }
        }

        /**
         * Runs off the UI thread and writes no fragment field; it only builds and returns a new
         * list.
         */
        private ArrayList<Manga> loadDownloads() {
            final ArrayList<Manga> newMangaList = new ArrayList<Manga>();
            try {
                ArrayList<String> downloadList = AppUtils.getManager(fragment.getActivity()).getList("DOWNLOAD");

                for (String downloadName : downloadList) {
                    // Names for which MangaStore.get returns null are skipped.
                    Manga manga = MangaStore.get(downloadName);
                    if (manga != null) {
                        newMangaList.add(manga);
                    }
                }

                SharedPreferences pref = fragment.getContext().getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
                // The default 3 matches no case, so the list keeps the order of the stored names;
                // 1 sorts by name and 2 by last update.
                int sort = pref.getInt("OTHER_SORT", 3);
                switch (sort) {
                    case 1:
                        Collections.sort(newMangaList, new Comparator<Manga>() {
                            public int compare(Manga m1, Manga m2) {
                                // String.compareTo compares character codes, so upper-case names
                                // come before lower-case ones.
                                return m1.name.compareTo(m2.name);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(newMangaList, new Comparator<Manga>() {
                            public int compare(Manga m1, Manga m2) {
                                // Parsing uses the default locale, so month abbreviations must
                                // match that locale.
                                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
                                Date d1;
                                try {
                                    d1 = format.parse(m1.lastUpdate);
                                } catch (ParseException e) {
                                    // An unparsable date counts as the current moment, so that
                                    // manga sorts as the newest.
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
                                // The arguments are reversed to give newest first: if m1 is older,
                                // d2 is after d1, the result is positive and m1 moves later.
                                return d2.compareTo(d1);
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                // Any failure, such as a null context after detach, is printed, and whatever was
                // collected so far is returned, possibly unsorted or empty.
                e.printStackTrace();
            }

            return newMangaList;
        }
    }
}
