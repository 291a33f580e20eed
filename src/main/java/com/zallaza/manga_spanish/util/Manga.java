package com.zallaza.manga_spanish.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A manga of the catalogue with its chapters. It travels in intents and is kept in the manga
 * store, keyed by name.
 */
public final class Manga implements Serializable {
  public String name = "";
  public String url = "";
  public String description = "";
  public String views = "";
  public String status = "";
  public String genres = "";
  public String lastUpdate = "";
  public String coverUrl = "";
  public String latestChapter = "";
  public String latestChapterUrl = "";
  /** Size of the downloaded files as text, "" until measured. */
  public String storageSize = "";
  public boolean downloading;
  public boolean isNew;
  /** Newest first. */
  public ArrayList<Chapter> chapters = new ArrayList<>();

  public static final class Chapter implements Serializable {
    public String name = "";
    public String url = "";
    public boolean read;
    /** 0 none, 1 to download, 2 downloaded. */
    public int state;
    public int downloadedPages;
    public ArrayList<PageImage> pages = new ArrayList<>();
  }

  public static final class PageImage implements Serializable {
    public int number;
    /** Where the page is stored, below the storage folder. */
    public String path = "";
    public String url = "";
  }
}
