/*
 * Downloads the page images of a manga's pending chapters (state 1) into app storage. The job
 * works from the last chapter back to the first and checks free space before each one. A chapter
 * with no page list first gets one: listing pages are fetched in parallel and turned into numbered
 * PageImage entries. Then missing files are downloaded two at a time, and pages already on disk
 * are counted as done. The chapter becomes state 2 once the counter matches the page count, and
 * the manga is saved after each chapter and again on exit.
 */
package com.zallaza.manga_spanish.util;

import android.widget.Toast;

import com.zallaza.manga_spanish.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Downloads the pages of every chapter in state 1 of the manga keyed by mangaName. It sets state 2
 * when every page file is present. Every exit releases its activeDownloads slot, never below zero
 * (cancelDownload has released a cancelled one's), and calls startNextQueued.
 */
public final class PageDownloader implements Runnable {
    /**
     * Key for MangaStore lookups and isNotDownloading checks, and the first folder of every page
     * path.
     */
    private String mangaName;

    public PageDownloader(String mangaName) {
        this.mangaName = mangaName;
    }

    /**
     * Drops "." and ".." segments so a chapter name cannot move a path out of its folder, e.g.
     * "m/../c/1.jpg" becomes "m/c/1.jpg". The -1 limit keeps empty segments, so "a//b" stays
     * "a//b".
     */
    private static String stripDotSegments(String path) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String segment : path.split("/", -1)) {
            if (segment.equals(".") || segment.equals("..")) {
                continue;
            }
            if (!first) {
                sb.append('/');
            }
            sb.append(segment);
            first = false;
        }
        return sb.toString();
    }

    @Override
    public final void run() {
        Manga manga = MangaStore.get(this.mangaName);
        // Runs before the try, so the finally block below never sees a null manga.
        if (manga == null || !manga.downloading) {
            if (AppUtils.activeDownloads > 0) {
                AppUtils.activeDownloads--;
            }
            AppUtils.startNextQueued();
            return;
        }
        try {
            // Works from the highest chapter index down to 0.
            for (int i = manga.chapters.size() - 1; i >= 0; i--) {
                if (AppUtils.isNotDownloading(this.mangaName)) {
                    return;
                }
                // Checked before each chapter. Toast must run on the UI thread.
                if (!AppUtils.hasEnoughSpace(AppUtils.getStorageOption(AppUtils.currentActivity))) {
                    AppUtils.cancelDownload(this.mangaName);
                    AppUtils.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(AppUtils.currentActivity, AppUtils.currentActivity.getString(AppUtils.getStorageOption(AppUtils.currentActivity) ? R.string.full_phone_msg : R.string.full_sd_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                final Manga.Chapter chapter = manga.chapters.get(i);
                // Chapters already downloaded (state 2) or in any other state are left alone.
                if (chapter.state != 1) {
                    continue;
                }
                if (chapter.pages.size() == 0) {
                    try {
                        // The queue has no bound, so the pool never grows past its 5 core threads;
                        // at most five listing pages are fetched at once.
                        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue());
                        // The listing tasks fill this list, which reaches the chapter only when
                        // every listing page came in; failed[0] notes a listing page that failed.
                        final List<Manga.PageImage> listed = new ArrayList<>();
                        final boolean[] failed = new boolean[1];
                        String url = chapter.url;
                        final Element body = Jsoup.connect(url).timeout(5000).get().body();
                        // The number of option entries under the "page" element is taken as the
                        // number of listing pages.
                        int size = body.getElementById("page").getElementsByTag("option").size();
                        // Fails early when the page has no download block
                        body.getElementsByClass("pic_download").first().ownText().replaceAll(".* of ", "");
                        for (int pageIndex = 1; pageIndex <= size; pageIndex++) {
                            if (AppUtils.isNotDownloading(this.mangaName)) {
                                // Returns without waiting. Tasks already submitted still run, but
                                // their results are dropped because listed never reaches the
                                // chapter.
                                threadPoolExecutor.shutdown();
                                return;
                            }
                            // Builds the URL of listing page pageIndex by swapping the digit
                            // before ".html", e.g. "x/1.html" with pageIndex 3 gives "x/3.html".
                            final String pageUrl = url.replaceAll("\\d.html", pageIndex + ".html");
                            final int listPage = pageIndex;
                            threadPoolExecutor.execute(new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        // Page 1 reuses the body fetched above, and later pages
                                        // are fetched here.
                                        Elements elementsByClass = (listPage > 1
                                                ? Jsoup.connect(pageUrl).timeout(5000).get().body() : body)
                                                .getElementsByClass("pic_box");
                                        // Each listing page holds up to ten images
                                        int number = ((listPage - 1) * 10) + 1;
                                        for (Element element : elementsByClass) {
                                            // Leaves only word characters, Cyrillic letters,
                                            // digits, '_', '/', '.' and '-', then strips dot
                                            // segments.
                                            String path = stripDotSegments((PageDownloader.this.mangaName + "/" + chapter.name + "/" + number + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
                                            String attr = element.getElementsByTag("img").first().attr("src");
                                            Manga.PageImage pageImage = new Manga.PageImage();
                                            pageImage.path = path;
                                            pageImage.url = attr;
                                            pageImage.number = number;
                                            // Several listing tasks add to the shared list at
                                            // once.
                                            synchronized (listed) {
                                                listed.add(pageImage);
                                            }
                                            number++;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        failed[0] = true;
                                    }
                                }
                            });
                        }
                        // Waits at most 3 minutes; a listing page that failed or had not come in
                        // by then fails the listing. Tasks finish in any order, so the pages are
                        // sorted by number afterwards.
                        threadPoolExecutor.shutdown();
                        // awaitTermination returns false on timeout.
                        if (!threadPoolExecutor.awaitTermination(3, TimeUnit.MINUTES) || failed[0]) {
                            throw new Exception("Listing of " + chapter.name + " failed");
                        }
                        chapter.pages.addAll(listed);
                        Collections.sort(chapter.pages, new Comparator() {
                            @Override
                            public final int compare(Object obj, Object obj2) {
                                // Ascending page number.
                                return ((Manga.PageImage) obj).number - ((Manga.PageImage) obj2).number;
                            }
                        });
                    } catch (Exception th) {
                        th.printStackTrace();
                        // A chapter whose listing fails is skipped and keeps state 1 and no pages,
                        // so that a later run lists it again.
                        continue;
                    }
                }
                // Recounted from zero on every run, since files saved earlier are counted again
                // below.
                chapter.downloadedPages = 0;
                // Two core threads with an unbounded queue, so at most two pages download at once.
                ThreadPoolExecutor threadPoolExecutor2 = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue());
                for (final Manga.PageImage pageImage : chapter.pages) {
                    if (AppUtils.isNotDownloading(this.mangaName)) {
                        threadPoolExecutor2.shutdown();
                        return;
                    }
                    // A page whose file already exists counts as done without being fetched again.
                    if (AppUtils.storedFileExists(pageImage.path, AppUtils.storageDir)) {
                        // Worker threads raise the same counter, so every increment locks on the
                        // chapter.
                        synchronized (chapter) {
                            chapter.downloadedPages++;
                        }
                    } else {
                        threadPoolExecutor2.execute(new Runnable() {
                            @Override
                            public final void run() {
                                // A task still in the queue skips its download once the manga
                                // stops downloading.
                                if (!AppUtils.isNotDownloading(PageDownloader.this.mangaName)) {
                                    try {
                                        if (!AppUtils.isNotDownloading(PageDownloader.this.mangaName)) {
                                            // Spaces in the image URL are escaped as %20 before
                                            // the URL is parsed.
                                            if (AppUtils.downloadToStorage(new URL(pageImage.url.replaceAll(" ", "%20")), pageImage.path, AppUtils.storageDir)) {
                                                synchronized (chapter) {
                                                    chapter.downloadedPages++;
                                                }
                                            } else if (!AppUtils.hasEnoughSpace(AppUtils.getStorageOption(AppUtils.currentActivity))) {
                                                AppUtils.cancelDownload(PageDownloader.this.mangaName);
                                                AppUtils.currentActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        Toast.makeText(AppUtils.currentActivity, AppUtils.currentActivity.getString(AppUtils.getStorageOption(AppUtils.currentActivity) ? R.string.full_phone_msg : R.string.full_sd_msg), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
                threadPoolExecutor2.shutdown();
                // Waits up to five minutes, and downloads still running after that are not counted
                // in the check below.
                threadPoolExecutor2.awaitTermination(5, TimeUnit.MINUTES);
                // If any page is missing, the chapter stays in state 1, and a later run downloads
                // only the files still absent.
                if (chapter.downloadedPages == chapter.pages.size()) {
                    chapter.state = 2;
                }
                // Size and progress are saved after each chapter, so work already finished is kept
                // if the run stops later.
                manga.storageSize = AppUtils.loadSizeText(AppUtils.storageDir + "/" + manga.name);
                MangaStore.save(manga);
            }
        } catch (Exception th2) {
            th2.printStackTrace();
        } finally {
            manga.downloading = false;
            MangaStore.save(manga);
            // The slot is released only when the manga is still marked as downloading.
            if (!AppUtils.isNotDownloading(this.mangaName) && AppUtils.activeDownloads > 0) {
                AppUtils.activeDownloads--;
            }
            AppUtils.startNextQueued();
        }
    }
}
