/*
 * Shows a category listing of mangas that grows page by page as the user scrolls. onCreateView
 * builds the list, adapter and loading footer, chooses the base URL and starts CategoryTask for
 * page 1. The scroll listener starts the next page when the list end is visible, loadingMore is
 * false and page is below maxPage. CategoryTask parses each page off the UI thread in fetchPage,
 * which may raise maxPage and stores new mangas in MangaStore. Its onPostExecute then appends the
 * results on the UI thread and clears loadingMore.
 */
package com.zallaza.manga_spanish.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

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

public final class CategoryFragment extends Fragment {
    private MangaAdapter adapter;
    private ArrayList<Manga> items;
    private ListView listView;
    /**
     * Highest page the scroll listener may request; onCreateView sets it to 5 and fetchPage only
     * ever raises it, never lowers it.
     */
    private int maxPage = 1;
    private int page = 1;
    private String baseUrl="";
    private View footerView;
    private boolean loadingMore;
    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of CategoryFragment.
     */
    public static CategoryFragment newInstance () {
        return new CategoryFragment();
    }

    @Override
    public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View ret = inflater.inflate(R.layout.fragment_home, container, false);

        // State is reset here rather than left to the field initialisers, since onCreateView can
        // run again on the same fragment instance.
        page =  1;
        maxPage = 5;
        // Starts true so scroll events from the first layout cannot request page 2 before page 1
        // arrives: with only the footer shown, first 0 plus visible 1 equals total 1.
        loadingMore = true;
        final CategoryFragment fragment = this;
        listView = (ListView)ret.findViewById(R.id.mangaList);
        items = new ArrayList<>();
        adapter = new MangaAdapter(getActivity(), items,-1);
        footerView = inflater.inflate(R.layout.loading,null,false);
        // The footer is added before setAdapter, which older ListView versions require; it stays
        // as the loading row until an empty page removes it.
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged (AbsListView absListView, int i) {

            }

            @Override
            public void onScroll (AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible position, i1 the visible count and i2 the total including
                // the footer; with i 8, i1 5 and i2 13 the footer is on screen and the next page
                // is due.
                if(i + i1 == i2){
                    //load more
                    if(!loadingMore && fragment.maxPage > fragment.page) {
                        loadingMore = true;
                        // page is advanced before the task starts, so the task fetches the new
                        // number and the later onPostExecute sees it.
                        fragment.page++;
                        new CategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{fragment.baseUrl, String.valueOf(fragment.page)});
                    }
                }
            }
        });
        listView.setAdapter(adapter);

        baseUrl ="http://es.ninemanga.com/category/index";
        // A non-empty AppUtils.categoryUrl replaces the default base. It must take the same form,
        // since fetchPage appends "_<page>.htm"; for example, base ".../category/index" and page 2
        // give ".../category/index_2.htm".
        if(!AppUtils.categoryUrl.isEmpty()) {
            baseUrl = AppUtils.categoryUrl;
        }
        // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new CategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(page)});


        return ret;
    }


    @Override
    public final void onResume () {
        listView.invalidateViews();
        super.onResume();
    }

    @Override
    public final void onAttach (Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only for the default category view; the cast throws unless the
        // host is MainActivity.
        if (AppUtils.categoryUrl.isEmpty()) ((MainActivity)activity).onSectionAttached(1);
    }
    final class CategoryTask extends AsyncTask {
        private CategoryFragment owner;

        private CategoryTask(){
            owner = CategoryFragment.this;
        }
        @Override
        protected final Object doInBackground (Object[] params) {

            return fetchPage((String[])params);
        }
        @Override
        protected final void onPostExecute (Object result) {
            List<Manga> r = (List<Manga>) result;
            // An empty list also results when the fetch throws, since fetchPage catches
            // everything. footerView is nulled after removal so later empty pages skip the
            // removal.
            if(r.isEmpty()){
                if(owner.footerView != null) {
                    owner.listView.removeFooterView(footerView);
                    owner.footerView = null;
                }

            }else {
                owner.items.addAll(r);
                owner.adapter.notifyDataSetChanged();
                if (owner.page == 1) {
                    owner.listView.setSelection(0);
                }
            }
            owner.loadingMore = false;

        }

        @Override
        protected final void onPreExecute () {

        }
        /**
         * params[0] is the base URL and params[1] the page number. Any exception ends parsing, and
         * the mangas collected so far are still returned.
         */
        private List<Manga> fetchPage(String ... params){
            List<Manga> res = new ArrayList<Manga>();
            try {
                //http://es.ninemanga.com/category/index
                Document doc = Jsoup.connect(params[0] +"_"+ params[1] +".htm").timeout(5000).get();

                Element body = doc.body();
                Element pageEl = body.getElementsByClass("pagelist").first();
                if(pageEl!=null) {
                    Elements listEl = pageEl.getElementsByTag("li");


                    for (Element el : listEl) {
                        String str = el.text();
                        // Only numeric labels count, and a missing pagination block leaves maxPage
                        // alone: labels 1, 2, 7 and a non-numeric next link raise maxPage to 7
                        // when it is below that.
                        if (StringUtil.isNumeric(str)) {
                            int i = Integer.parseInt(str);
                            if (owner.maxPage < i) {
                                owner.maxPage = i;
                            }
                        }
                    }
                }

                // A page without a direlist block throws on the next line, and the catch then
                // returns an empty list.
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
                    // The href is relative, so the site root is prepended to make an absolute URL;
                    // the chapter link below is built the same way.
                    url =  "http://es.ninemanga.com" + bookNameEl.attr("href");
                    description = bookIntroEl.text();
                    latestChap = chapterNameEl.text();
                    latestChapUrl = "http://es.ninemanga.com" + chapterNameEl.attr("href");
                    thumbUrl = imgEl.attr("src");
                    updateTime= updatetimeEl.text();

                    genre = "";
                    // Runs only when some genres are excluded, costing one extra request per
                    // manga; otherwise genre stays empty. The genre is the second li of the
                    // message block with the R.string.genres_string label stripped, and disallowed
                    // mangas are skipped entirely.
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

                    // MangaStore is keyed by name here; an existing entry is kept as is, while the
                    // fresh object is still returned for display.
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
