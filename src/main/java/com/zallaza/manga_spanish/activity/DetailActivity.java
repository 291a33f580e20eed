/*
 * Shows one manga's details and chapter list, and lets the user favorite it, start or cancel its
 * download, and delete its stored files. onCreate loads the manga from MangaStore by the
 * "MangaName" extra, falling back to AppUtils.currentManga, and fills the views from it. When the
 * network is up, onCreate also starts ChapterLoader, which scrapes the manga page off the UI
 * thread and then merges chapters and metadata back into manga and saves it. refreshRunnable polls
 * every five seconds while manga.downloading to update the percent and storage text; onResume
 * starts it and onPause stops it. The download button's integer tag holds its state, and several
 * places resync manga through AppUtils.replaceChapters and scroll to the last-read chapter stored
 * in the "MangaInfo" preferences.
 */
package com.zallaza.manga_spanish.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.adapter.ChapterAdapter;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.ImageLoadTask;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;
import com.zallaza.manga_spanish.util.PressFeedbackListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Tag values on downloadButton: 0 shows the download icon and opens the add-download screen on
 * click; 1 (pause icon) and 2 (queue icon) both cancel the download on click.
 */
public class DetailActivity extends ActionBarActivity
{
    TextView storageText;
    ImageButton downloadButton;
    Manga manga;
    ChapterAdapter adapter;
    private View loadingView;
    private ImageView mangaImage;
    private ImageView statusImage;
    private TextView updateText;
    private TextView titleText;
    private TextView genresText;
    private TextView chaptersText;
    private TextView viewsText;
    private TextView descText;
    private TextView percentText;
    private ListView listView;
    private ImageButton storageButton;
    /**
     * These four are copied from manga in onCreate and reassigned by parseChapters on the loader
     * thread; onPostExecute writes them back into manga, so they keep the old values if parsing
     * fails before reaching them.
     */
    private String genres;
    private String description;
    private String lastUpdate;
    private String mangaStatus;
    /**
     * Passed to ChapterAdapter at creation; -1 means no row is highlighted until the last-read
     * chapter is located.
     */
    private int selectedPosition = -1;
    /**
     * Created while the activity is constructed on the main thread, so posted refreshRunnable
     * calls run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Lets onResume skip its extra resync on the first call, since onCreate has just loaded manga.
     */
    private boolean firstResume = true;
    /**
     * Polling loop: while manga.downloading it resyncs chapters and recomputes the percent text,
     * then reposts itself; once downloading is false it resets the button to tag 0 and stops.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Dropping any pending post first keeps at most one loop alive, even when run() is
            // also called directly from onResume or onActivityResult.
            handler.removeCallbacks(refreshRunnable);
            if(manga.downloading)
            {
                manga = AppUtils.replaceChapters(manga);
                new AppUtils.PercentTask(percentText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga);
                handler.postDelayed(refreshRunnable, 5000);
            }
            else
            {
                percentText.setText("");
                downloadButton.setImageResource(R.drawable.download);
                downloadButton.setTag(0);
            }
            // An empty storageSize means no cached size, so StorageTextTask measures the manga
            // folder instead.
            if(manga.storageSize.isEmpty())
            {
                new AppUtils.StorageTextTask(storageText, manga.name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.storageDir + "/" + manga.name);
            }
            else
            {
                storageText.setText(manga.storageSize);
            }
        }
    };
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        mangaImage = (ImageView)findViewById(R.id.imgManga);
        statusImage = (ImageView)findViewById(R.id.imgStatus);
        updateText = (TextView)findViewById(R.id.txtUpdate);
        titleText = (TextView)findViewById(R.id.txtManga);
        genresText = (TextView)findViewById(R.id.txtGenres);
        chaptersText = (TextView)findViewById(R.id.txtChapters);
        viewsText = (TextView)findViewById(R.id.txtViews);
        descText = (TextView)findViewById(R.id.txtDesc);
        storageText = (TextView)findViewById(R.id.txtStorage);
        percentText = (TextView)findViewById(R.id.txtPercent);
        listView = (ListView)findViewById(R.id.lstDetail);
        storageButton = (ImageButton)findViewById(R.id.btnStorage);
        downloadButton = (ImageButton)findViewById(R.id.btnDownload);
        storageButton.setOnTouchListener(new PressFeedbackListener());
        downloadButton.setOnTouchListener(new PressFeedbackListener());
        // Opens a three-button dialog: delete all files, delete only the read chapters, or cancel.
        storageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog dialog = new AlertDialog.Builder(DetailActivity.this).create();
                dialog.setMessage(getString(R.string.delete_manga_msg));
                // "All": stops this manga's download, lets the next queued one start, resets every
                // chapter in the stored record, empties the folder and drops the manga from the
                // "DOWNLOAD" list.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.all_msg), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppUtils.cancelDownload(manga.name);
                        AppUtils.startNextQueued();
                        // This resets the stored copy, not this.manga; the in-memory object is
                        // refreshed later through AppUtils.replaceChapters.
                        Manga dbManga = MangaStore.get(manga.name);
                        if(dbManga != null)
                        {
                            dbManga.downloading = false;
                            for(Manga.Chapter chapter : dbManga.chapters)
                            {
                                chapter.downloadedPages = 0;
                                chapter.state = 0;
                                chapter.pages.clear();
                            }
                            dbManga.storageSize = "";
                            MangaStore.save(dbManga);
                        }
                        // strip characters not allowed in the path
                        String directory = (AppUtils.storageDir + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File dir = new File(directory);
                        try
                        {
                            // Only a folder that resolves under the storage root is emptied;
                            // cleanDirectory removes its contents but keeps the folder itself.
                            if(isInsideStorage(dir))
                            {
                                org.apache.commons.io.FileUtils.cleanDirectory(dir);
                            }
                        } catch(Exception e)
                        {
                            Log.e("cleanDirectory", e.getMessage());
                            e.printStackTrace();
                        }
                        ArrayList<String> downloads = AppUtils.getManager(DetailActivity.this).getList("DOWNLOAD");
                        downloads.remove(manga.name);
                        AppUtils.getManager(DetailActivity.this).putList("DOWNLOAD", downloads);
                        // The size is re-measured from the cleared folder rather than taken from
                        // the reset storageSize.
                        new AppUtils.StorageTextTask(storageText, manga.name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, directory);
                        // The dialog click already runs on the UI thread, so runOnUiThread
                        // executes this block immediately.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                manga = AppUtils.replaceChapters(manga);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                // "Part": only chapters marked read lose their folder and download counters;
                // unread chapters and their pages stay.
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.part_msg), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        for(Manga.Chapter chapter : manga.chapters)
                        {
                            if(chapter.read)
                            {
                                String directory = (AppUtils.storageDir + "/" + manga.name + "/" + chapter.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File dir = new File(directory);
                                try
                                {
                                    if(isInsideStorage(dir))
                                    {
                                        org.apache.commons.io.FileUtils.deleteDirectory(dir);
                                    }
                                } catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                chapter.downloadedPages = 0;
                                chapter.state = 0;
                                chapter.pages.clear();
                            }
                        }
                        String directory = AppUtils.storageDir + "/" + manga.name;
                        try
                        {
                            directory = directory.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File dir = new File(directory);
                            long dirSize = 0;
                            // A missing folder counts as zero bytes, so the cached size still
                            // becomes a display string instead of staying stale.
                            if(dir.exists())
                            {
                                dirSize = org.apache.commons.io.FileUtils.sizeOfDirectory(dir);
                            }
                            manga.storageSize = org.apache.commons.io.FileUtils.byteCountToDisplaySize(dirSize);
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        // Saves this.manga, unlike the "All" branch, which saves the copy fetched
                        // from MangaStore.
                        MangaStore.save(manga);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                manga = AppUtils.replaceChapters(manga);
                                storageText.setText(manga.storageSize);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tag 0 opens the add-download screen; any other tag cancels the running or queued
                // download.
                if((int)downloadButton.getTag() == 0)
                {
                    // The interstitial is requested only while AppUtils.initialized is false, and
                    // onActivityResult shows it once loaded.
                    if(!AppUtils.initialized)
                    {
                        interstitialAd = new InterstitialAd(getApplicationContext());
                        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
                        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
                        interstitialAd.loadAd(adRequest);
                    }
                    Intent in = new Intent(DetailActivity.this, AddDownloadActivity.class);
                    // manga is passed as a serializable extra; the edited object comes back in
                    // onActivityResult under "MangaData".
                    in.putExtra("MangaInfo", manga);
                    startActivityForResult(in, 0);
                }
                else
                {
                    // Resets the button at once and clears the stored downloading flag;
                    // this.manga.downloading is not changed here.
                    downloadButton.setImageResource(R.drawable.download);
                    downloadButton.setTag(0);
                    AppUtils.cancelDownload(manga.name);
                    AppUtils.startNextQueued();
                    Manga dbManga = MangaStore.get(manga.name);
                    if(dbManga != null)
                    {
                        dbManga.downloading = false;
                        MangaStore.save(dbManga);
                    }
                }
            }
        });
        // If no stored record matches the name, the globally shared AppUtils.currentManga is shown
        // instead.
        this.manga = MangaStore.get(getIntent().getStringExtra("MangaName"));
        if(manga == null)
        {
            this.manga = AppUtils.currentManga;
        }
        titleText.setText(manga.name);
        genresText.setText(manga.genres);
        chaptersText.setText(getString(R.string.chapter_name) + ": " + manga.chapters.size());
        viewsText.setText(manga.views);
        descText.setText(manga.description);
        // Placeholder until refreshRunnable in onResume sets the measured or cached size.
        storageText.setText("...KB");
        if(manga.lastUpdate == null || manga.lastUpdate.isEmpty())
        {
            updateText.setVisibility(View.INVISIBLE);
        }
        else
        {
            updateText.setVisibility(View.VISIBLE);
            updateText.setText(manga.lastUpdate);
        }
        lastUpdate = manga.lastUpdate;
        mangaStatus = manga.status;
        genres = manga.genres;
        description = manga.description;
        // ImageLoadTask gets the cover URL, the file name "<name>.jpg" and the cover directory.
        new ImageLoadTask(mangaImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.coverUrl, manga.name + ".jpg", AppUtils.coverDir);
        // Case-insensitive match against the localized "completed" string; any other status,
        // including null, shows the open-book icon.
        if(getString(R.string.status_completed).equalsIgnoreCase(manga.status))
        {
            statusImage.setImageResource(R.drawable.book_close);
        }
        else
        {
            statusImage.setImageResource(R.drawable.book_open);
        }
        adapter = new ChapterAdapter(this, manga, selectedPosition);
        // The loading header is added only when ChapterLoader will also be started, because only
        // its onPostExecute removes it; it goes in before setAdapter, which older ListView
        // versions require.
        if(AppUtils.isNetworkAvailable(this))
        {
            listView.addHeaderView(loadingView);
        }
        listView.setAdapter(adapter);
        // Runs each time the list adds a child view, repeating the scroll to the last-read chapter
        // as rows appear.
        listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
        {
            @Override
            public void onChildViewAdded(View parent, View child)
            {
                if(manga.chapters.size() != 0)
                {
                    SharedPreferences settings = getSharedPreferences("MangaInfo", MODE_PRIVATE);
                    String lastChapter = settings.getString(manga.name, "");
                    if(!lastChapter.isEmpty())
                    {
                        int lastReadPosition = 0;
                        // Counts rows until a name matches case-insensitively; for chapters [A, B,
                        // C] and a stored "b" it stops at 1, and with no match it ends at 3, the
                        // list size.
                        for(Iterator<Manga.Chapter> iterator = manga.chapters.iterator(); iterator.hasNext(); lastReadPosition++)
                        {
                            Manga.Chapter chapter = iterator.next();
                            if(chapter.name.equalsIgnoreCase(lastChapter))
                            {
                                break;
                            }
                        }
                        // Places the row about mid-list; before layout the height is 0, so a fixed
                        // 200-pixel offset is used.
                        int scrollHeight = listView.getHeight() == 0 ? 200 : listView.getHeight() / 2;
                        // Skips scrolling when no chapter matched, since the position then equals
                        // the list size.
                        if(lastReadPosition < manga.chapters.size())
                        {
                            listView.smoothScrollToPositionFromTop(lastReadPosition, scrollHeight);
                        }
                        adapter.setSelectedPosition(lastReadPosition);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View view, View view1)
            {

            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(manga.name);
        if(AppUtils.isNetworkAvailable(this))
        {
            new ChapterLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.url);
        }
        descText.setMovementMethod(new ScrollingMovementMethod());
        // Initial button state: tag 2 with the queue icon when AppUtils.isFinished reports true
        // for this manga, tag 1 with pause otherwise, and tag 0 when not downloading.
        if(manga.downloading)
        {
            if(AppUtils.isFinished(manga.name))
            {
                downloadButton.setTag(2);
                downloadButton.setImageResource(R.drawable.queue);
            }
            else
            {
                downloadButton.setImageResource(R.drawable.pause);
                downloadButton.setTag(1);
            }
        }
        else
        {
            downloadButton.setImageResource(R.drawable.download);
            downloadButton.setTag(0);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the polling loop so it does not keep running while the activity is paused.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onResume()
    {
        // Registered before super.onResume so AppUtils can reach this activity while it is in
        // front.
        AppUtils.currentActivity = this;
        super.onResume();
        // Starts the polling loop, or resets the button once if no download is active.
        refreshRunnable.run();
        if(!firstResume)
        {
            manga = AppUtils.replaceChapters(manga);
            if(manga.storageSize.isEmpty())
            {
                new AppUtils.StorageTextTask(storageText, manga.name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.storageDir + "/" + manga.name);
            }
            else
            {
                storageText.setText(manga.storageSize);
            }
        }
        firstResume = false;
        // Orientation is reapplied on every resume from AppUtils.getScreenOrientation.
        setRequestedOrientation(AppUtils.getScreenOrientation(this));
        // Same last-read lookup and scroll as the hierarchy listener in onCreate, run again on
        // each resume.
        if(!manga.chapters.isEmpty())
        {
            SharedPreferences settings = getSharedPreferences("MangaInfo", MODE_PRIVATE);
            String lastChapter = settings.getString(manga.name, "");
            if(!lastChapter.isEmpty())
            {
                int lastReadPosition = 0;
                for(Iterator<Manga.Chapter> iterator = manga.chapters.iterator(); iterator.hasNext(); lastReadPosition++)
                {
                    Manga.Chapter chapter = iterator.next();
                    if(chapter.name.equalsIgnoreCase(lastChapter))
                    {
                        break;
                    }
                }
                int scrollHeight = listView.getHeight() == 0 ? 200 : listView.getHeight() / 2;
                if(lastReadPosition < manga.chapters.size())
                {
                    listView.smoothScrollToPositionFromTop(lastReadPosition, scrollHeight);
                }
                adapter.setSelectedPosition(lastReadPosition);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // manga is replaced only when the add-download screen returns RESULT_OK with data;
        // otherwise the current object is kept.
        if(resultCode == RESULT_OK && data != null)
        {
            this.manga = (Manga)data.getSerializableExtra("MangaData");
        }
        if(manga.downloading)
        {
            if(AppUtils.isFinished(manga.name))
            {
                downloadButton.setTag(2);
                downloadButton.setImageResource(R.drawable.queue);
            }
            else
            {
                downloadButton.setImageResource(R.drawable.pause);
                downloadButton.setTag(1);
            }
            // Restarts polling, since a download may have just been queued.
            refreshRunnable.run();
        }
        if(interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail, menu);
        // The favorites icon and checked state start from whether this manga's name is in the
        // "FAVORITES" list.
        ArrayList<String> favorites = AppUtils.getManager(this).getList("FAVORITES");
        if(favorites.contains(manga.name))
        {
            MenuItem item = menu.findItem(R.id.action_favorites);
            item.setIcon(R.drawable.favorites_icon);
            item.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch(id)
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_favorites:
                // Checked means already a favorite, so the click removes it; otherwise it adds it.
                if(item.isChecked())
                {
                    item.setIcon(R.drawable.unfavorites_icon);
                    item.setChecked(false);
                    ArrayList<String> favorites = AppUtils.getManager(this).getList("FAVORITES");
                    favorites.remove(manga.name);
                    AppUtils.getManager(this).putList("FAVORITES", favorites);
                    break;
                }
                item.setIcon(R.drawable.favorites_icon);
                item.setChecked(true);
                ArrayList<String> favorites = AppUtils.getManager(this).getList("FAVORITES");
                // Removing before inserting at 0 moves the name to the front without a duplicate:
                // [X, M, Y] becomes [M, X, Y].
                favorites.remove(manga.name);
                favorites.add(0, manga.name);
                AppUtils.getManager(this).putList("FAVORITES", favorites);
                // Only adding saves manga to MangaStore; removing leaves the stored record as it
                // is.
                MangaStore.save(manga);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * check.
     */
    private static boolean isInsideStorage(File dir)
    {
        try
        {
            String base = new File((AppUtils.storageDir + "/").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath();
            String path = dir.getCanonicalPath();
            // A separator is appended so a root of "/s/store" does not match "/s/store2/x"; the
            // root itself yields false because its path lacks the trailing separator.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch(java.io.IOException e)
        {
            // If either path cannot be resolved, nothing is treated as inside storage, so no
            // delete happens.
            return false;
        }
    }

    /**
     * Fetches the manga page in doInBackground and updates the activity's fields and views in
     * onPostExecute on the UI thread.
     */
    final class ChapterLoader extends AsyncTask<String, Void, List<Manga.Chapter>>
    {
        private DetailActivity activity;

        private ChapterLoader()
        {
            this.activity = DetailActivity.this;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected List<Manga.Chapter> doInBackground(String... params)
        {
            return parseChapters(params);
        }

        @Override
        protected void onPostExecute(List<Manga.Chapter> result)
        {
            // A null result (parse failure) or an empty one keeps the chapters already in manga.
            if(result != null && result.size() > 0)
            {
                activity.manga.chapters.clear();
                activity.manga.chapters.addAll(result);
            }
            // Runs even when the fetch failed, so the list still reflects AppUtils's chapter
            // state.
            activity.manga = AppUtils.replaceChapters(activity.manga);
            activity.adapter.notifyDataSetChanged();
            // Scraped genres and description replace manga's only when non-empty.
            if(activity.genres != null && !activity.genres.isEmpty())
            {
                activity.manga.genres = genres;
            }
            if(activity.description != null && !activity.description.isEmpty())
            {
                activity.manga.description = description;
            }
            // Opening the detail page clears the isNew flag, and the result is saved to MangaStore
            // below.
            activity.manga.isNew = false;
            // Status and last update are always copied, holding either the scraped values or the
            // ones taken from manga in onCreate.
            activity.manga.lastUpdate = lastUpdate;
            activity.manga.status = mangaStatus;
            MangaStore.save(activity.manga);
            if(getString(R.string.status_completed).equalsIgnoreCase(activity.manga.status))
            {
                statusImage.setImageResource(R.drawable.book_close);
            }
            else
            {
                statusImage.setImageResource(R.drawable.book_open);
            }
            if(activity.manga.lastUpdate == null || activity.manga.lastUpdate.isEmpty())
            {
                activity.updateText.setVisibility(View.INVISIBLE);
            }
            else
            {
                activity.updateText.setVisibility(View.VISIBLE);
                activity.updateText.setText(activity.manga.lastUpdate);
            }
            activity.chaptersText.setText(getString(R.string.chapter_name) + ": " + activity.manga.chapters.size());
            activity.genresText.setText(genres);
            activity.descText.setText(description);
            // Re-scrolls to the last-read chapter because the chapter list may have changed.
            SharedPreferences settings = getSharedPreferences("MangaInfo", MODE_PRIVATE);
            String lastChapter = settings.getString(activity.manga.name, "");
            if(!lastChapter.isEmpty())
            {
                int lastReadPosition = 0;
                for(Iterator<Manga.Chapter> iterator = activity.manga.chapters.iterator(); iterator.hasNext(); lastReadPosition++)
                {
                    Manga.Chapter chapter = iterator.next();
                    if(chapter.name.equalsIgnoreCase(lastChapter))
                    {
                        break;
                    }
                }
                int scrollHeight = activity.listView.getHeight() == 0 ? 200 : activity.listView.getHeight() / 2;
                if(lastReadPosition < activity.manga.chapters.size())
                {
                    activity.listView.smoothScrollToPositionFromTop(lastReadPosition, scrollHeight);
                }
                activity.adapter.setSelectedPosition(lastReadPosition);
            }
            // Removes the loading header that onCreate added when the network was available.
            if(activity.listView.getHeaderViewsCount() > 0)
            {
                activity.listView.removeHeaderView(activity.loadingView);
            }
        }

        private List<Manga.Chapter> parseChapters(String... params)
        {
            List<Manga.Chapter> chapters = new ArrayList<>();
            try
            {
                // A timeout of 5000 ms; network or HTTP errors throw and fall into the catch,
                // which returns null.
                Document doc = Jsoup.connect(params[0] + "?waring=1").timeout(5000).get();
                Element body = doc.body();
                // Genres come from the second li in the first "message" block; first() returns
                // null for a missing block, so the chained call throws and the whole parse returns
                // null.
                Element genresElement = body.getElementsByClass("message").first().getElementsByTag("li").get(1);
                Element descriptionElement = body.getElementsByClass("bookintro").first().getElementsByTag("p").last();
                Element mangaStatusElement = body.getElementsByClass("message").first().getElementsByClass("red").first();
                if(genresElement != null)
                {
                    genres = genresElement.text();
                    // The localized label text is removed so only the genre list remains.
                    genres = genres.replace(getString(R.string.genres_string), "").trim();
                }
                if(descriptionElement != null)
                {
                    description = descriptionElement.text();
                    description = description.replace(getString(R.string.summary_string), "").trim();
                }
                // Status is the own text of the first "red" element inside the "message" block.
                mangaStatus = mangaStatusElement.ownText();
                lastUpdate = "";
                // Each li in the first "silde" block that has at least two links is one chapter;
                // the first such row also supplies the last-update text from its last span.
                for(Element element : body.getElementsByClass("silde").first().getElementsByTag("li"))
                {
                    if(element.getElementsByTag("a").size() >= 2)
                    {
                        if(lastUpdate.isEmpty())
                        {
                            lastUpdate = element.getElementsByTag("span").last().ownText();
                        }
                        Element chapterElement = element.getElementsByTag("a").last();
                        // The title comes from the first link, while the chapter URL comes from
                        // the last link.
                        String title = element.getElementsByTag("a").first().text();
                        String href = chapterElement.attr("href");
                        // The hrefs are site-relative, so a fixed host is prepended.
                        href = "http://es.ninemanga.com" + href;
                        Manga.Chapter chapter = new Manga.Chapter();
                        chapter.name = title;
                        chapter.url = href;
                        chapters.add(chapter);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // null tells onPostExecute the fetch failed, so the existing chapters are kept.
                return null;
            }
            return chapters;
        }
    }
}
