/*
 * Searches for AppUtils.searchQuery and lists the results page by page as the user scrolls.
 * onCreateView resets paging state, builds the list and loading footer, encodes the query into the
 * base URL and starts SearchTask for page 1. The scroll listener requests the next page when the
 * list end is visible, loadingMore is false and page is below maxPage. SearchTask parses each page
 * off the UI thread in fetchPage, which raises maxPage from pagination labels and stores new
 * mangas in MangaStore. Its onPostExecute appends the results, or caps maxPage on an empty last
 * page, and removes the footer once the last page is reached.
 */
package com.zallaza.manga_spanish.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.adapter.MangaAdapter;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;

/**
 * A simple {@link j} subclass.
 *
 */
public final class SearchFragment extends Fragment {
    private MangaAdapter adapter;
    private ArrayList<Manga> items;
    private ListView listView;
    private View footerView;
    private String baseUrl="";
    private boolean loadingMore;
    private int maxPage = 1;
    /**
     * Last page requested, counting from 1; advanced by the scroll listener before each further
     * SearchTask.
     */
    private int page = 1;
    public SearchFragment () {
        // Required empty public constructor
    }

    public static SearchFragment newInstance () {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }


    @Override
    public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View ret = inflater.inflate(R.layout.activity_search, container, false);

        page =  1;
        // Starts at 1, so no second page is requested unless fetchPage finds a higher numeric
        // pagination label.
        maxPage = 1;
        // True until page 1 arrives, so scroll events from the first layout request nothing extra.
        loadingMore = true;
        // Captured because inside the anonymous listener this refers to the listener, not the
        // fragment.
        final SearchFragment fragment = this;
        listView = (ListView)ret.findViewById(R.id.lstDetail);
        items = new ArrayList<>();
        adapter = new MangaAdapter(getActivity(), items,-1);
        footerView = inflater.inflate(R.layout.loading,null,false);
        // Added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged (AbsListView absListView, int i) {

            }

            @Override
            public void onScroll (AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible position, i1 the visible count and i2 the total with
                // footer: i 10, i1 4 and i2 14 mean the footer row is showing.
                if(i + i1 == i2){
                    //load more
                    if(!loadingMore && fragment.maxPage > fragment.page) {
                        loadingMore = true;
                        // Incremented before the task starts so the request and the later
                        // onPostExecute both use the new page.
                        fragment.page++;
                        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{fragment.baseUrl, String.valueOf(fragment.page)});
                    }
                }
            }
        });
        listView.setAdapter(adapter);

        // The term from AppUtils.searchQuery is URI-encoded so that spaces and reserved characters
        // stay in the query. The page number goes straight after "&page=": "one piece" on page 2
        // gives "...?wd=one%20piece&page=2".
        baseUrl ="http://es.ninemanga.com/search/?wd=" + Uri.encode(AppUtils.searchQuery) + "&page=";

        // THREAD_POOL_EXECUTOR runs the fetch alongside other AsyncTasks rather than behind them
        // on the serial default.
        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(page)});



        return ret;
    }
    @Override
    public final void onResume () {
        super.onResume();
    }
    @Override
    public final void onAttach (Activity activity) {
        super.onAttach(activity);
    }
    /**
     * Raw AsyncTask: doInBackground runs fetchPage on a worker thread, and onPostExecute updates
     * the list on the UI thread.
     */
    final class SearchTask extends AsyncTask {
        private SearchFragment owner;

        private SearchTask(){
            owner = SearchFragment.this;
        }
        @Override
        protected final Object doInBackground (Object[] params) {

            return fetchPage((String[])params);
        }
        @Override
        protected final void onPostExecute (Object result) {
            List<Manga> r = (List<Manga>) result;
            if(r.isEmpty() && owner.page >= owner.maxPage){
                // An empty last page caps maxPage at the current page, so scrolling stops
                // requesting more. This also happens when the fetch failed. An earlier page whose
                // mangas were all excluded adds none and the next page loads. The toast appears
                // only when owner.getContext() is non-null and nothing was found.
                owner.maxPage = owner.page;
                if(owner.getContext()!=null && owner.items.isEmpty()){
                    Toast.makeText(owner.getContext(), "No manga found!",Toast.LENGTH_SHORT).show();
                }

            }else {
                owner.items.addAll(r);
                owner.adapter.notifyDataSetChanged();
                // Only page 1 scrolls to the top, leaving the position alone when later pages are
                // appended.
                if (owner.page == 1) {
                    owner.listView.setSelection(0);
                }
            }
            // Cleared in every case so scrolling can request the next page if any remains.
            owner.loadingMore = false;

            // With maxPage 3 the footer goes after page 3 loads; nulling it makes later calls skip
            // the removal.
            if(owner.page >= owner.maxPage && owner.footerView != null) {
                owner.listView.removeFooterView(owner.footerView);
                owner.footerView = null;
            }
        }

        @Override
        protected final void onPreExecute () {

        }
        /**
         * params[0] is the base URL ending in "&page=" and params[1] the page number. An exception
         * stops parsing, and the mangas gathered so far are still returned.
         */
        private List<Manga> fetchPage(String ... params){
            List<Manga> res = new ArrayList<Manga>();
            try {
                //http://es.ninemanga.com/search/?wd=mangafolderhere&page=xx
                Document doc = Jsoup.connect(params[0] + params[1]).timeout(5000).get();

                Element body = doc.body();
                Element pageEl = body.getElementsByClass("pagelist").first();
                // Without pagination maxPage stays as it was, which is 1 for a fresh search.
                if(pageEl!=null) {
                    Elements listEl = pageEl.getElementsByTag("li");


                    for (Element el : listEl) {
                        String str = el.text();
                        // Non-numeric labels such as next links are skipped; labels 1, 2 and 5
                        // raise maxPage to 5.
                        if (StringUtil.isNumeric(str)) {
                            int i = Integer.parseInt(str);
                            if (owner.maxPage < i) {
                                owner.maxPage = i;
                            }
                        }
                    }
                }

                // Without this block the next line throws and the catch yields an empty result.
                Element direlistEl = body.getElementsByClass("direlist").first();
                Elements bookinfoEl = direlistEl.getElementsByClass("bookinfo");
                // img = thumb, bookname = name/url, p = description, chaptername = latest chapter, span = update time
                for (Element e:bookinfoEl){

                    Element imgEl = e.getElementsByTag("img").first();
                    Element bookNameEl = e.getElementsByClass("bookname").first();
                    Element bookIntroEl = e.getElementsByTag("p").first();
                    Element chapterNameEl = e.getElementsByClass("chaptername").first();
                    Element updatetimeEl= e.getElementsByTag("span").first();

                    String name, url, description, genre, latestChap, latestChapUrl, thumbUrl, updateTime;

                    name = bookNameEl.text();
                    // The href is relative, so the site root is prepended; the chapter link is
                    // built the same way.
                    url =  "http://es.ninemanga.com" + bookNameEl.attr("href");
                    description = bookIntroEl.text();
                    latestChap = chapterNameEl.text();
                    latestChapUrl = "http://es.ninemanga.com" + chapterNameEl.attr("href");
                    thumbUrl = imgEl.attr("src");
                    updateTime= updatetimeEl.text();

                    genre = "";
                    // Runs only when genres are excluded and costs one extra page request per
                    // manga. The genre is the second li of the message block minus the
                    // R.string.genres_string label, and disallowed mangas are left out.
                    if(!AppUtils.excludedGenres.isEmpty()){

                        Document doc2 = Jsoup.connect(url + "?waring=1").get();
                        Element body2 = doc2.body();
                        Element msgEl = body2.getElementsByClass("message").first();
                        Elements iconEl = msgEl.getElementsByTag("li");
                        Element genreEl = iconEl.get(1);
                        genre = genreEl.text();
                        genre = genre.replace(owner.getString(R.string.genres_string),"").trim();
                        if(!AppUtils.isAllowed(genre)){
                            continue;
                        }
                    }

                    Manga manga = new Manga();
                    manga.name = name;
                    manga.url = url;
                    manga.description = description;
                    manga.genres = genre;
                    manga.latestChapter = latestChap;
                    manga.latestChapterUrl = latestChapUrl;
                    manga.coverUrl = thumbUrl;
                    manga.lastUpdate = updateTime;

                    // Stored only under a name not yet in MangaStore, so an existing entry is
                    // kept; the fresh object is returned either way.
                    if( !MangaStore.contains(manga.name)) {
                        MangaStore.save(manga);
                    }
                    res.add(manga);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }


    }
}
