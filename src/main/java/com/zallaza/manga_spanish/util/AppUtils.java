/*
 * Static helper hub: it holds shared global state (current manga, activity, storage folders, genre
 * filter) and runs a small download queue of PageDownloader threads. It merges freshly fetched
 * Manga objects with copies cached in MangaStore, and reads and writes files under a storage
 * folder after stripping characters and rejecting ".." segments. It also checks free space and the
 * network, and keeps reader settings in the private "MangaInfo" shared preferences. Download
 * bookkeeping goes through downloadThreads and activeDownloads: startDownload registers a thread,
 * startNextQueued starts a waiting one, and cancelDownload removes one. The two nested AsyncTask
 * classes compute a string off the main thread and set it on a TextView on the UI thread.
 */
package com.zallaza.manga_spanish.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;

public final class AppUtils {
  /**
   * Lazily creates the shared PreferenceStore on first call; later calls return the same instance
   * whichever context is passed.
   */
  public static PreferenceStore getManager(Context paramContext) {

    if (AppUtils.dataManager == null) {
      AppUtils.initManager(paramContext);
    }
    return AppUtils.dataManager;
  }

  /**
   * Context-free variant: if no store exists yet it falls back to currentActivity, and returns
   * null when neither is set.
   */
  public static PreferenceStore getManager() {

    if (AppUtils.dataManager == null && AppUtils.currentActivity != null) {
      AppUtils.initManager(AppUtils.currentActivity);
    }
    return AppUtils.dataManager;
  }

  /**
   * Replaces any existing store unconditionally, so calling it again discards the earlier
   * instance.
   */
  public static void initManager(Context paramContext) {
    AppUtils.dataManager = new PreferenceStore(paramContext);
  }


  /**
   * Returns true when the installed version is not newer than the version scraped from the Play
   * Store page, and records "ValidData" in preferences when it passes. Any network or parse
   * failure ends in the catch and returns false, including a page without the version element,
   * where first() gives null. It performs blocking network calls, so it must not run on the main
   * thread.
   */
  public static boolean isDataValid(Context paramContext) {
    Boolean local1 = true;
    SharedPreferences localPreferenceStore = paramContext.getSharedPreferences("MangaInfo", 0);

    try {
      PackageInfo localPackageInfo = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0);
      String str = localPackageInfo.versionName;

      /*
       * Check Google Play for new version:
       */
      String localUrl = "https://play.google.com/store/apps/details?id=" + paramContext.getPackageName() + "&hl=en";
      // Scrapes the softwareVersion element with a 3-second timeout; ownText takes only that
      // element's direct text, not its children's.
      String currentVersion = Jsoup.connect(localUrl)
          .timeout(3000)
          .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
          .referrer("http://www.google.com")
          .get()
          .select("div[itemprop=softwareVersion]")
          .first()
          .ownText();

      // Example: installed "1.2.3" gives 10203 and store "1.3" gives 103, so 10203 <= 103 is
      // false; segments are not padded, so versions with different segment counts compare by this
      // raw number.
      Boolean isValid = Boolean.valueOf(parseVersion(str) <= parseVersion(currentVersion));

      /*
       * Otherwise check the flag file on the server:
       */
      if (isValid || !org.apache.commons.io.IOUtils.toString(new URL("http://appdata.example/Data/Manga_Android/" + paramContext.getPackageName() + ".tvt"), "UTF-8").equals("SampleOwner")) {
        local1 = isValid;
      }

      // Only a passing result is written; a failure never clears an earlier stored true.
      if (local1) {
        SharedPreferences.Editor localEditor = localPreferenceStore.edit();
        localEditor.putBoolean("ValidData", true);
        localEditor.apply();
      }
    } catch (Exception localException) {
      local1 = false;
      localException.printStackTrace();
    }
    return local1;
  }

  /**
   * Turns a dotted version into one number by recursing on the last dot: everything before it is
   * multiplied by 100 and the last segment added, so "2.10" gives 210. This assumes segments after
   * the first stay below 100, and a non-numeric segment throws NumberFormatException.
   */
  private static long parseVersion(String paramString) {
    String str = paramString.trim();
    Object localObject = null;
    if (!str.contains(".")) {
      localObject = Long.valueOf(str);
    } else {
      int i = str.lastIndexOf(".");
      localObject = Long.valueOf(Long.valueOf(100L * parseVersion(str.substring(0, i)) + parseVersion(str.substring(i + 1))));
    }
    return (Long) localObject;
  }

  /**
   * True only when an active network exists and reports connected; no active network gives null,
   * handled as false.
   */
  public static boolean isNetworkAvailable(Context paramContext) {
    ConnectivityManager localConnectivityManager = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();

    Boolean local1 = false;
    if (localNetworkInfo != null && localNetworkInfo.isConnected()) {
      local1 = true;
    }
    return local1;
  }

  /**
   * An empty string is never allowed. Otherwise excludedGenres is split on semicolons and any
   * entry found as a substring rejects the argument, e.g. "Gore;Terror" rejects "Acción, Terror
   * PsicolóGico". An empty entry, as from ";;", matches every string.
   */
  public static boolean isAllowed(String paramString) {
    Boolean localObject = false;
    if (!paramString.isEmpty()) {
      localObject = true;
      if (!AppUtils.excludedGenres.isEmpty()) {
        String[] temp = AppUtils.excludedGenres.split(";");

        for (String tempString : temp) {
          if (paramString.contains(tempString)) {
            localObject = false;
            break;
          }
        }
      }
    }
    return localObject;
  }

  /**
   * Registering a key that already exists cancels the old thread first. The new thread is always
   * stored but started only while fewer than two are counted active; otherwise it stays NEW until
   * startNextQueued picks it up.
   */
  public static void startDownload(String paramString) {
    if (AppUtils.downloadThreads.containsKey(paramString)) {
      cancelDownload(paramString);
    }
    Thread downThread = new Thread(new PageDownloader(paramString));
    AppUtils.downloadThreads.put(paramString, downThread);

    if (AppUtils.activeDownloads < 2) {
      AppUtils.activeDownloads++;
      downThread.start();
    }
  }

  /**
   * True when the key is unknown or its thread is no longer alive; a queued thread never started
   * also counts, since isAlive is false for NEW threads.
   */
  public static boolean isFinished(String paramString) {
    Boolean localObject = false;
    if (AppUtils.downloadThreads.containsKey(paramString)) {
      if (!AppUtils.downloadThreads.get(paramString).isAlive()) {
        localObject = true;
      }
    } else {
      localObject = true;
    }
    return localObject;
  }

  /**
   * Checks registration only; a thread that has ended still counts as downloading until
   * cancelDownload removes its key.
   */
  public static boolean isNotDownloading(String paramString) {
    return !AppUtils.downloadThreads.containsKey(paramString);
  }

  /**
   * Starts at most one queued thread per call, the first NEW one in HashMap iteration order, which
   * is not insertion order; it must be called again to drain further queued entries.
   */
  public static void startNextQueued() {
    if (AppUtils.activeDownloads < 2) {
      Iterator<Thread> localIterator = AppUtils.downloadThreads.values().iterator();
      while (true) {
        if (!localIterator.hasNext()) {
          break;
        }
        Thread downThread = localIterator.next();
        try {
          // Threads that already ran or are running are skipped; start() on a non-NEW thread
          // throws IllegalThreadStateException.
          if (downThread.getState() == Thread.State.NEW) {
            AppUtils.activeDownloads++;
            downThread.start();
            return;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * interrupt only asks the thread to stop. The counter is released only if the thread was still
   * alive, so cancelling a queued NEW thread does not decrement it. Unknown keys do nothing.
   */
  public static void cancelDownload(String paramString) {
    Thread localThread = AppUtils.downloadThreads.get(paramString);
    if (localThread != null) {
      localThread.interrupt();
      AppUtils.downloadThreads.remove(paramString);
      if (localThread.isAlive() && AppUtils.activeDownloads > 0) {
        AppUtils.activeDownloads--;
      }
    }
  }

  /**
   * Fills gaps in a freshly loaded manga from the MangaStore copy with the same name. With no
   * chapters it takes all cached chapters; otherwise each chapter without pages gets the pages of
   * the first cached chapter with the same name. The argument is changed in place and returned,
   * and addAll adds the cached objects themselves rather than copies.
   */
  public static Manga mergeChapterLists(Manga paramManga) {
    Manga cachedManga = MangaStore.get(paramManga.name);

    if (cachedManga != null && !cachedManga.name.isEmpty()) {
      if (paramManga.chapters.size() == 0) {
        paramManga.chapters.addAll(cachedManga.chapters);
      } else {
        for (int i = 0; i < paramManga.chapters.size(); i++) {
          Manga.Chapter localChapter = paramManga.chapters.get(i);

          for (int l = 0; l < cachedManga.chapters.size(); l++) {
            Manga.Chapter cachedChapter = cachedManga.chapters.get(l);

            if (localChapter.name.equals(cachedChapter.name)) {
              if (localChapter.pages.size() == 0) {
                localChapter.pages.addAll(cachedChapter.pages);
              }
              break;
            }
          }
        }
      }
    }
    return paramManga;
  }

  /**
   * Same merge as mergeChapterLists, except a name match also copies the cached read flag onto the
   * fresh chapter.
   */
  public static Manga mergeChapterListsWithStatus(Manga paramManga) {
    Manga localManga = MangaStore.get(paramManga.name);

    if ((localManga != null) && (!localManga.name.isEmpty())) {
      if (paramManga.chapters.size() == 0) {
        paramManga.chapters.addAll(localManga.chapters);
      } else {
        for (int i = 0; i < paramManga.chapters.size(); i++) {
          Manga.Chapter paramMangaChapter = paramManga.chapters.get(i);

          for (int j = 0; j < localManga.chapters.size(); j++) {
            Manga.Chapter localMangaChapter = localManga.chapters.get(j);

            if (paramMangaChapter.name.equals(localMangaChapter.name)) {
              if (paramMangaChapter.pages.size() == 0) {
                paramMangaChapter.pages.addAll(localMangaChapter.pages);
              }
              if (paramMangaChapter.read != localMangaChapter.read) {
                paramMangaChapter.read = localMangaChapter.read;
              }
              break;
            }
          }
        }
      }
    }
    return paramManga;
  }

  /**
   * Carries over downloading and storageSize from the cache and swaps each same-named chapter for
   * the cached Chapter object, so cached pages, read flag and state replace the fresh ones.
   * Removing then inserting at i keeps list size and order, so the outer index stays valid.
   */
  public static Manga replaceChapters(Manga paramManga) {
    Manga localManga = MangaStore.get(paramManga.name);
    if ((localManga != null) && (!localManga.name.isEmpty())) {
      paramManga.downloading = localManga.downloading;
      paramManga.storageSize = localManga.storageSize;

      if (paramManga.chapters.size() == 0) {
        paramManga.chapters.addAll(localManga.chapters);
      } else {
        for (int i = 0; i < paramManga.chapters.size(); i++) {
          Manga.Chapter chapter = paramManga.chapters.get(i);

          for (int j = 0; j < localManga.chapters.size(); j++) {
            Manga.Chapter storedChapter = localManga.chapters.get(j);
            if (chapter.name.equals(storedChapter.name)) {
              paramManga.chapters.remove(i);
              paramManga.chapters.add(i, storedChapter);
              break;
            }
          }
        }
      }
    }
    return paramManga;
  }

  /**
   * Rejects a path with any ".." segment after splitting on slashes: "a/../b" fails, "a..b"
   * passes, and empty segments from double slashes are allowed.
   */
  private static boolean staysInBase(String paramString) {
    for (String part : paramString.split("/")) {
      if (part.equals("..")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Looks in the given folder first and falls back to storageDir; a null or empty folder means
   * storageDir. The name loses every character outside ASCII word characters, Cyrillic letters,
   * slash, dot and hyphen, so "Música/1.png" becomes "Msica/1.png"; writers apply the same filter,
   * so names stay matched.
   */
  public static boolean storedFileExists(String paramString1, String paramString2) {
    String localObject = AppUtils.storageDir;

    if ((paramString2 != null) && (!paramString2.isEmpty())) {
      localObject = paramString2;
    }
    paramString1 = paramString1.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    if (!staysInBase(paramString1)) {
      return false;
    }
    File localFile = new File(localObject, paramString1);

    if (!localFile.exists() && !localObject.equals(AppUtils.storageDir)) {
      localFile = new File(AppUtils.storageDir, paramString1);
    }

    return localFile.exists();
  }

  /**
   * Same lookup as storedFileExists, returning the absolute path, or null when the name is
   * rejected or neither folder holds the file.
   */
  public static String getStoredFilePath(String paramString1, String paramString2) {
    String localObject = AppUtils.storageDir;

    if ((paramString2 != null) && (!paramString2.isEmpty())) {
      localObject = paramString2;
    }
    paramString1 = paramString1.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    if (!staysInBase(paramString1)) {
      return null;
    }
    File localFile = new File(localObject, paramString1);

    if (!localFile.exists() && !localObject.equals(storageDir)) {
      localFile = new File(AppUtils.storageDir, paramString1);
    }
    if (localFile.exists()) {
      return localFile.getAbsolutePath();
    }
    return null;
  }

  /**
   * Copies the URL's content to folder/name, first creating the folder and any subfolders named in
   * the path. It returns false when no folder is configured, the name contains "..", or the copy
   * throws.
   */
  public static boolean downloadToStorage(java.net.URL paramURL, String paramString1, String paramString2) {
    String localObject = AppUtils.storageDir;

    if ((paramString2 != null) && (!paramString2.isEmpty())) {
      localObject = paramString2;
    }
    if (localObject.isEmpty()) {
      return false;
    }
    try {
      File localFile = new File(localObject);
      if (!localFile.exists()) {
        localFile.mkdirs();
      }
      paramString1 = paramString1.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
      if (!staysInBase(paramString1)) {
        return false;
      }

      if (paramString1.contains("/")) {
        String parentPath = paramString1.substring(0, paramString1.lastIndexOf("/"));
        File localObject2 = new File(localObject + "/" + parentPath);

        if (!localObject2.exists()) {
          localObject2.mkdirs();
        }
      }
      // copyURLToFile overwrites an existing file at that path.
      org.apache.commons.io.FileUtils.copyURLToFile(paramURL, new File(localObject + "/" + paramString1));
      return true;
    } catch (Exception e) {
      Log.e("saveToExternalStorage", e.getMessage());
    }
    return false;
  }

  /**
   * Writes the bitmap as PNG into folder/name, with the same folder choice, name filter and
   * subfolder creation as downloadToStorage; PNG ignores the quality value. A null bitmap makes
   * compress throw, which is caught and returns false.
   */
  public static boolean saveBitmap(Bitmap paramBitmap, String paramString1, String paramString2) {
    String localObject1 = AppUtils.storageDir;
    if ((paramString2 != null) && (!paramString2.isEmpty())) {
      localObject1 = paramString2;
    }
    if (localObject1.isEmpty()) {
      return false;
    }
    try {
      File localFile = new File(localObject1);
      if (!localFile.exists()) {
        localFile.mkdirs();
      }
      paramString1 = paramString1.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
      if (!staysInBase(paramString1)) {
        return false;
      }

      if (paramString1.contains("/")) {
        String str = paramString1.substring(0, paramString1.lastIndexOf("/"));
        File localObject2 = new File(localObject1 + "/" + str);
        if (!localObject2.exists()) {
          localObject2.mkdirs();
        }
      }
      File localObject3 = new File(localObject1 + "/" + paramString1);
      OutputStream localOutputStream = null;

      // The finally block closes the stream even if compress throws.
      localObject3.createNewFile();
      localOutputStream = new FileOutputStream(localObject3);
      try {
        paramBitmap.compress(Bitmap.CompressFormat.PNG, 100, localOutputStream);
        localOutputStream.flush();
      } finally {
        localOutputStream.close();
      }
      return true;
    } catch (Exception e) {
      Log.e("saveToExternalStorage", e.getMessage());
    }
    return false;
  }

  /**
   * Read-only media also counts, so true does not guarantee the storage is writable.
   */
  public static boolean isExternalStorageMounted() {
    String str = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(str) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(str);
  }

  @SuppressLint({"NewApi"})
  @SuppressWarnings("deprecation")
  public static boolean hasEnoughSpace(boolean paramBoolean) {
    File localFile = null;
    StatFs localStatFs = null;
    Boolean localObject = false;
    if ((paramBoolean) || (isExternalStorageMounted())) {
      if (paramBoolean) {
        localFile = Environment.getDataDirectory();
      } else {
        localFile = Environment.getExternalStorageDirectory();
      }
      localStatFs = new StatFs(localFile.getAbsolutePath());
      long l = 0L;
      if (Build.VERSION.SDK_INT >= 18) {
        l = Long.valueOf(localStatFs.getAvailableBytes());
      } else {
        l = Long.valueOf((long) localStatFs.getAvailableBlocks() * localStatFs.getBlockSize());
      }
      if (l > 1000L) {
        localObject = true;
      }
    }
    return localObject;
  }

  @SuppressLint({"NewApi"})
  @SuppressWarnings("deprecation")
  public static boolean hasSpaceAbove(boolean paramBoolean, long paramLong) {
    File localFile = null;
    StatFs localStatFs = null;
    Boolean localObject = false;
    if ((paramBoolean) || (isExternalStorageMounted())) {
      if (paramBoolean) {
        localFile = Environment.getDataDirectory();
      } else {
        localFile = Environment.getExternalStorageDirectory();
      }
      localStatFs = new StatFs(localFile.getAbsolutePath());
      long l = 0L;
      if (Build.VERSION.SDK_INT >= 18) {
        l = Long.valueOf(localStatFs.getAvailableBytes());
      } else {
        l = Long.valueOf((long) localStatFs.getAvailableBlocks() * localStatFs.getBlockSize());
      }
      if (l > paramLong) {
        localObject = true;
      }
    }
    return localObject;
  }

  /**
   * Decodes folder/name from disk with no fallback folder. It returns null when the folder is
   * empty, the name contains "..", or decodeFile finds no readable image.
   */
  public static Bitmap loadThumbnail(String paramString1, String paramString2) {
    String localObject1 = AppUtils.storageDir;

    if ((paramString2 != null) && (!paramString2.isEmpty())) {
      localObject1 = paramString2;
    }
    try {
      Bitmap localObject2 = null;
      if (!localObject1.isEmpty()) {
        String name = paramString1.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        if (!staysInBase(name)) {
          return null;
        }
        paramString1 = localObject1 + "/" + name;
        localObject2 = BitmapFactory.decodeFile(paramString1);
      }
      return localObject2;
    } catch (Exception e) {
      Log.e("getThumbnail() external", e.getMessage());
    }
    return null;
  }

  /**
   * Doubles the factor while both halved dimensions still exceed the request, giving a power of
   * two. Example: 2000×3000 with request 100×120: halves 1000 and 1500 pass at 1, 2, 4 and 8, then
   * 1500/16=93 is not above 120, so 16 is returned (decoded about 125×187). Needs outWidth and
   * outHeight from a bounds-only decode.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      while ((halfHeight / inSampleSize) > reqHeight
          && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  public static boolean isLargeScreen(Context paramContext) {
    // Size values of 3 or more are large and xlarge screens.
    return (paramContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3;
  }

  public static void setScreenOrientation(Context paramContext, int paramInt) {
    // Each setter below writes with apply(), which stores asynchronously, and each getter returns
    // its default when the key was never set.
    SharedPreferences localPreferenceStore = paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor localEditor = localPreferenceStore.edit();
    localEditor.putInt("Screen-Orientation", paramInt);
    localEditor.apply();
  }

  public static int getScreenOrientation(Context paramContext) {
    return paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getInt("Screen-Orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  }

  public static void setStorageOption(Context paramContext, boolean paramBoolean) {
    SharedPreferences localPreferenceStore = paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor localEditor = localPreferenceStore.edit();
    localEditor.putBoolean("Storage-Options", paramBoolean);
    localEditor.apply();
  }

  public static boolean getStorageOption(Context paramContext) {
    return paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getBoolean("Storage-Options", false);
  }

  public static void setDefaultScreen(Context paramContext, int paramInt) {
    SharedPreferences localPreferenceStore = paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor localEditor = localPreferenceStore.edit();
    localEditor.putInt("Default-Screen", paramInt);
    localEditor.apply();
  }

  public static int getDefaultScreen(Context paramContext) {
    return paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getInt("Default-Screen", 0);
  }

  public static void setAutoDelete(Context paramContext, boolean paramBoolean) {
    SharedPreferences localPreferenceStore = paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor localEditor = localPreferenceStore.edit();
    localEditor.putBoolean("Auto-Delete", paramBoolean);
    localEditor.apply();
  }

  public static boolean isAutoDelete(Context paramContext) {
    return paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getBoolean("Auto-Delete", false);
  }

  public static void setZoomControls(Context paramContext, boolean paramBoolean) {
    SharedPreferences localPreferenceStore = paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor localEditor = localPreferenceStore.edit();
    localEditor.putBoolean("Zoom-Controls", paramBoolean);
    localEditor.apply();
  }

  public static boolean isZoomControls(Context paramContext) {
    return paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getBoolean("Zoom-Controls", false);
  }

  public static void setReadMode(Context paramContext, int paramInt) {
    SharedPreferences localPreferenceStore = paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor localEditor = localPreferenceStore.edit();
    localEditor.putInt("Read-Mode", paramInt);
    localEditor.apply();
  }

  public static int getReadMode(Context paramContext) {
    return paramContext.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getInt("Read-Mode", 0);
  }

  /**
   * Returns a folder's total size as commons-io display text, rounded down to whole units, e.g.
   * "12 MB". A missing folder gives "0 bytes" and any exception gives an empty string, which
   * StorageTextTask treats as nothing to show.
   */
  public static String loadSizeText(String paramString1) {
    String localObject = "";
    paramString1 = paramString1.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    File dir = new File(paramString1);
      try {
          localObject = org.apache.commons.io.FileUtils.byteCountToDisplaySize(dir.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(dir) : 0L);
      } catch (Exception e) {
          localObject = "";
          e.printStackTrace();
        if (e.getLocalizedMessage() != null) {
          Log.e("loadStorage", e.getLocalizedMessage());
        }
      }
    return localObject;
  }

  /**
   * Shows what share of a manga's chapters are downloaded. Only chapters with nonzero state are
   * counted and state 2 counts as downloaded, so 3 of 7 gives 300/7 = "42%", rounded down. A null
   * manga, no counted chapters, or executing with no argument (caught index error) gives "0%".
   */
  public static final class PercentTask extends AsyncTask<Manga, Void, String> {
    private TextView textView;

    public PercentTask(TextView paramTextView) {
      this.textView = paramTextView;
    }

    private static String calculatePercent(Manga... paramVarArgs) {
      try {
        Manga localManga = paramVarArgs[0];

        int total = 0;
        int downloaded = 0;

        if (localManga != null) {
          for (Manga.Chapter localChapter : localManga.chapters) {
            if (localChapter.state != 0) {

              total++;

              if (localChapter.state == 2)
                downloaded++;
            }
          }
        }

        if (total > 0) {
          int percent = (downloaded * 100 / total);
          return percent + "%";
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (e.getLocalizedMessage() != null) {
          Log.e("loadPercent", e.getLocalizedMessage());
        }
      }
      return "0%";
    }

    @Override
    protected final String doInBackground(Manga[] vo) {
      return calculatePercent(vo);
    }

    @Override
    protected final void onPostExecute(String paramString) {
      this.textView.setText(paramString);
    }

    @Override
    protected final void onPreExecute() {
    }
  }

  /**
   * Computes a folder's size text off the main thread and shows it; when mangaName is set it also
   * saves the text as the cached manga's storageSize, which replaceChapters later copies. An empty
   * result leaves both untouched.
   */
  public static final class StorageTextTask extends AsyncTask<String, Void, String> {
    private String mangaName;
    private TextView textView;

    public StorageTextTask(TextView paramTextView, String mangaName) {
      this.textView = paramTextView;
      this.mangaName = mangaName;
    }

    @Override
    protected final String doInBackground(String[] strings) {
      return AppUtils.loadSizeText(strings[0]);
    }

    @Override
    protected final void onPostExecute(String paramString) {
      if (!paramString.isEmpty()) {
        this.textView.setText(paramString);

        if (this.mangaName != null) {
          Manga cachedManga = MangaStore.get(this.mangaName);
          if (cachedManga != null) {
            cachedManga.storageSize = paramString;
            MangaStore.save(cachedManga);
          }
        }
      }
    }

    @Override
    protected final void onPreExecute() {
    }
  }

  public static Manga currentManga;
  /**
   * getManager() uses this as its fallback context; the static reference keeps the activity
   * reachable until replaced.
   */
  public static Activity currentActivity;
  public static com.a.a.a.a webClient;
  /**
   * Semicolon-separated substrings read by isAllowed; empty turns filtering off.
   */
  public static String excludedGenres = "";
  public static String searchQuery = "";
  public static String categoryUrl = "";
  /**
   * Default folder for every file helper; while empty, downloadToStorage, saveBitmap and
   * loadThumbnail return false or null.
   */
  public static String storageDir = "";
  public static String currentTitle = "";
  /**
   * ImageLoadTask compares its folder argument to this by reference to keep the small thumbnail
   * target size.
   */
  public static String coverDir = "";
  /**
   * Count of download threads treated as running; in this class startDownload and startNextQueued
   * raise it and only cancelDownload lowers it.
   */
  public static int activeDownloads = 0;
  public static boolean initialized = false;


  /**
   * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException.
   */
  public static List<String> genres = Arrays.asList("Adulto", "ApocalíPtico", "Cotidiano", "Delincuentes", "Demonios",
      "Deporte", "Gore", "HaréN", "Karate", "Mafia", "Makoto",
      "Mangasutra", "Manhwa", "Manwha", "Militar", "Música", "None",
      "Orgía", "Policial", "Porno", "Reencarnación", "Romántica",
      "Romántico", "Sexo", "Shonen Ai", "Shounen-Ai", "Super Natural",
      "Superheroes", "Supervivencia", "Terror", "Terror PsicolóGico",
      "Thriller", "Transexual", "Vida Escolar.", "Webcomic", "Yura");

  private static PreferenceStore dataManager;
  /**
   * Keyed by the string given to startDownload; holds running, queued and ended threads until
   * cancelDownload removes them.
   */
  private static Map<String, Thread> downloadThreads = new HashMap();
}
