/*
 * Shows one manga chapter as generated HTML in a WebView, and lets the reader change chapters,
 * lock the screen orientation, switch read mode and toggle a toolbar that hides itself. onCreate
 * wires up the views and WebView settings, reads the manga and chapter index from the Intent, then
 * calls loadChapter. loadChapter marks the chapter read and saves it, then either renders its
 * stored pages or starts PageLoadTask to list them. renderPages builds a vertical column of pages,
 * or hands off to renderTablePages for a horizontal row. The page script sends taps and chapter
 * buttons back through JsBridge, and the bridge, the UI callbacks and the background task all
 * share pages, chapterIndex and toolbarVisible.
 */
package com.zallaza.manga_spanish.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;
import com.zallaza.manga_spanish.util.Manga.Chapter;
import com.zallaza.manga_spanish.util.Manga.PageImage;
import com.zallaza.manga_spanish.util.PressFeedbackListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterActivity extends Activity {
	/**
	 * The page list of the chapter on screen. It is the same list object as that chapter's pages
	 * field, so clearing or filling it changes the chapter held by manga.
	 */
	private List<PageImage> pages;
	WebView webView;
	LinearLayout toolbarLayout;
	ImageButton lockButton;
	ImageButton readModeButton;
	ImageButton refreshButton;
	private ImageButton closeButton;
	private TextView chapterNameText;
	TextView pageNumText;
	private ImageButton backButton;
	ProgressBar progressBar;
	private AdView adView;	

	Manga manga;
	/**
	 * Milliseconds before hideRunnable slides the toolbar away; each time the toolbar is shown,
	 * the delay starts again.
	 */
	int hideDelayMs = 5000;
	Handler hideHandler = new Handler();
	/**
	 * Read and flipped by hideRunnable and toggleToolbarTask, so neither one animates the toolbar
	 * in a direction it has already moved.
	 */
	boolean toolbarVisible = true;

	/**
	 * Moves the toolbar up by its own height and the three side buttons right by their own widths,
	 * which takes them fully off screen. It does nothing if they are already hidden. Above SDK 13
	 * it uses the view's animate(); otherwise it uses ObjectAnimator with an explicit 500 ms.
	 */
	Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (toolbarVisible) {
				if (Build.VERSION.SDK_INT > 13) {
					toolbarLayout.animate().translationY(-toolbarLayout.getHeight());
					lockButton.animate().translationX(lockButton.getWidth());
					readModeButton.animate().translationX(readModeButton.getWidth());
					refreshButton.animate().translationX(refreshButton.getWidth());
				} else {
					ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight()).setDuration(500).start();
					ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500).start();
					ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth()).setDuration(500).start();
					ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth()).setDuration(500).start();
				}

				toolbarVisible = false;
			}
		}
	};

	/**
	 * Index into manga.chapters. nextChapter moves it down by one and previousChapter moves it up
	 * by one.
	 */
	int chapterIndex = 0;
	/**
	 * The first onPageFinished leaves the progress bar showing and sets this flag; every later
	 * page finish hides the bar.
	 */
	boolean pagesLoaded = false;
	/**
	 * Scroll position saved by refreshData as a fraction of the content height. onPageFinished
	 * uses it once and resets it, and 0 on both means there is nothing to restore.
	 */
	float scrollRatioX = 0;
	float scrollRatioY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapter);

		// When AppUtils.initialized is false, a banner ad is loaded. Otherwise the ad and its
		// close button are hidden and adView stays null, which is why every lifecycle method
		// null-checks it.
		if (!AppUtils.initialized) {
			// Ad
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
			adView.loadAd(adRequest);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
			findViewById(R.id.btnClose).setVisibility(View.GONE);
		}

		webView = (WebView) findViewById(R.id.webView);

		toolbarLayout = (LinearLayout) findViewById(R.id.layoutToolbar);
		lockButton = (ImageButton) findViewById(R.id.btnLock);
		readModeButton = (ImageButton) findViewById(R.id.btnReadMode);
		refreshButton = (ImageButton) findViewById(R.id.btnRefresh);
		chapterNameText = (TextView) findViewById(R.id.txtChapterName);
		pageNumText = (TextView) findViewById(R.id.txtPageNum);
		backButton = (ImageButton) findViewById(R.id.btnBack);
		closeButton = (ImageButton) findViewById(R.id.btnClose);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);

		backButton.setOnTouchListener(new PressFeedbackListener());
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Either sensor-fixed orientation counts as locked and shows the lock icon; any other
		// stored value shows unlock.
		switch (AppUtils.getScreenOrientation(this)) {
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				lockButton.setImageResource(R.drawable.lock);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				lockButton.setImageResource(R.drawable.lock);
				break;
			default:
				lockButton.setImageResource(R.drawable.unlock);
				break;
		}

		// A blank transparent page whose only script passes a tap to the bridge, so the toolbar
		// can be toggled before the chapter's pages are rendered.
		String html = "<html><head>\n";
		html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
		html += "<style>\n";
			html += " body {\n";
			html += "    background-color:transparent;\n";
			html += "    margin: 0;\n";
			html += "    padding: 0;\n";
			html += "    width: 100%;\n";
			html += "    height: 100%;\n";
			html += " }\n";
		html += "</style>\n";
		html += "<script type=\"text/javascript\">\n";
			html += "    function showTool() {\n";
			html += "        window.AndroidFunction.showToolbar();\n";
			html += "    }\n";
		html += "</script>\n";
		html += "</head>\n";
		html += "<body onClick=\"showTool()\">\n";
		html += "</body></html>";
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");

		WebSettings webSettings = webView.getSettings();
		// Every generated page calls window.AndroidFunction, so JavaScript must stay enabled and
		// the name given to addJavascriptInterface below must match it.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(AppUtils.isZoomControls(this));
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		JsBridge jsBridge = new JsBridge(this);
		webView.addJavascriptInterface(jsBridge, "AndroidFunction");
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			// Restores the position saved by refreshData. Both ratios were divided by the content
			// height, so both are multiplied by it again. Example: a scrollY of 1500 on content
			// 3000 tall gives 0.5, and a reload with content 3000 tall scrolls back to 1500. The
			// 100 ms post runs the scroll after this callback returns.
			@Override
			public void onPageFinished(final WebView view, final String url) {
				if (pagesLoaded)
					progressBar.setVisibility(View.INVISIBLE);

				if (scrollRatioX > 0 || scrollRatioY > 0){
					final int scrollX = (int) (scrollRatioX * view.getContentHeight());
					final int scrollY = (int) (scrollRatioY * view.getContentHeight());
					// Cleared at once, so a later load such as a chapter change does not jump to
					// the old position.
					scrollRatioX = 0; scrollRatioY = 0;
					view.postDelayed(new Runnable() {
						@Override
						public void run() {
							webView.scrollTo(scrollX, scrollY);
						}
					}, 100);
				}

				pagesLoaded = true;
			}
		});

		// The chapter index comes from "iPosChapter" and defaults to 0. The manga is looked up in
		// MangaStore by "MangaName", and AppUtils.currentManga is used when the store returns
		// null.
		Intent intent = getIntent();
		chapterIndex = intent.getIntExtra("iPosChapter", 0);
		manga = MangaStore.get(intent.getStringExtra("MangaName"));
		if (manga == null)
			manga = AppUtils.currentManga;

		webView.setBackgroundColor(Color.TRANSPARENT);

		// Read mode 0 is the vertical column; any other value is the horizontal row.
		if (AppUtils.getReadMode(this) == 0)
			readModeButton.setImageResource(R.drawable.top_bottom);
		else
			readModeButton.setImageResource(R.drawable.left_right);

		loadChapter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) adView.pause();
	}

	@Override
	protected void onResume() {
		AppUtils.currentActivity = this;
		super.onResume();
		if (adView != null) adView.resume();
		// The stored orientation is applied again on each resume, so a lock chosen earlier still
		// holds.
		setRequestedOrientation(AppUtils.getScreenOrientation(this));
	}

	/**
	 * Precondition: chapterIndex is a valid index in manga.chapters. The method points pages at
	 * that chapter's own list, marks the chapter read and saves it, and may start auto-delete. It
	 * then records the chapter in prefs, renders or fetches the pages, and shows the toolbar with
	 * a fresh hide timer.
	 */
	private void loadChapter() {
		chapterNameText.setText(manga.chapters.get(chapterIndex).name);
		pages = manga.chapters.get(chapterIndex).pages;

		manga.chapters.get(chapterIndex).read = true;
		AppUtils.initManager(this);
		// Persist the manga
		MangaStore.save(manga);
		// Runs on its own thread. For each read chapter other than the current one (names compared
		// ignoring case), it deletes the chapter's folder and resets its download count, state and
		// page list. It then recomputes the manga's storage size and saves again.
		if (AppUtils.isAutoDelete(this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (Chapter chap : manga.chapters) {
						if (chap.read && !chap.name.equalsIgnoreCase(manga.chapters.get(chapterIndex).name)) {
							// Uses the same character filter as the page paths built in
							// fetchPages, so the folder name matches the one those paths use.
							String path = (AppUtils.storageDir + "/" + manga.name + "/" + chap.name)
									.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
							File dir = new File(path);
							try {
								FileUtils.deleteDirectory(dir);
							} catch (Exception e) {
								e.printStackTrace();
							}
							chap.downloadedPages = 0;
							chap.state = 0;
							chap.pages.clear();
						}
					}

					try {
						String path = (AppUtils.storageDir + "/" + manga.name)
								.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
						File dir = new File(path);
						// A missing folder counts as 0 bytes. byteCountToDisplaySize rounds down
						// to whole units, so 2,500,000 bytes shows as "2 MB".
						long size = dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0;
						manga.storageSize = FileUtils.byteCountToDisplaySize(size);
					} catch (Exception e) {
					e.printStackTrace();
					}

					MangaStore.save(manga);
				}
			}).start();
		}

		// The "MangaInfo" preferences map each manga name to the name of the chapter opened last.
		SharedPreferences prefs = getSharedPreferences("MangaInfo", MODE_PRIVATE);
		prefs.edit().putString(manga.name, manga.chapters.get(chapterIndex).name).apply();

		// Shows count/count. An unlisted chapter shows 0/0 until fetchPages starts reporting
		// progress.
		pageNumText.setText(pages.size() + "/" + pages.size());

		progressBar.setVisibility(View.VISIBLE);

		// An empty page list means the chapter has not been listed yet. PageLoadTask fetches it
		// from the chapter URL on the shared AsyncTask pool and renders when it is done.
		if (pages.size() == 0) {
			new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.chapters.get(chapterIndex).url);
		} else {
			renderPages();
		}

		if (Build.VERSION.SDK_INT > 13) {
			toolbarLayout.animate().translationY(0);
			lockButton.animate().translationX(0);
			readModeButton.animate().translationX(0);
			refreshButton.animate().translationX(0);
		} else {
			ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0).setDuration(500).start();
			ObjectAnimator.ofFloat(lockButton, "translationX", 0).setDuration(500).start();
			ObjectAnimator.ofFloat(readModeButton, "translationX", 0).setDuration(500).start();
			ObjectAnimator.ofFloat(refreshButton, "translationX", 0).setDuration(500).start();
		}
		toolbarVisible = true;
		// Removing the callback first leaves only one hide pending, so the toolbar stays up for a
		// full hideDelayMs from now.
		hideHandler.removeCallbacks(hideRunnable);
		hideHandler.postDelayed(hideRunnable, hideDelayMs);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) adView.destroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Toggles the lock. If either fixed orientation is stored, it unlocks to SENSOR. Otherwise it
	 * locks to the orientation the device is in now; for example, holding the device sideways
	 * stores SENSOR_LANDSCAPE. It then applies the choice and restarts the hide timer.
	 */
	public void lockScreen(View view) {
		switch (AppUtils.getScreenOrientation(this)) {
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				lockButton.setImageResource(R.drawable.unlock);
				AppUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				lockButton.setImageResource(R.drawable.unlock);
				AppUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			default:
				int currentOrientation = getResources().getConfiguration().orientation;
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					// Portrait
					AppUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					AppUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				lockButton.setImageResource(R.drawable.lock);
				break;
		}
		setRequestedOrientation(AppUtils.getScreenOrientation(this));
		hideHandler.removeCallbacks(hideRunnable);
		hideHandler.postDelayed(hideRunnable, hideDelayMs);
	}
	/**
	 * Flips the stored mode between 0 and 1, where any non-zero value becomes 0, and then
	 * re-renders the same pages.
	 */
	public void changeMode(View view) {
		if (AppUtils.getReadMode(this) == 0) {
			AppUtils.setReadMode(this, 1);
			readModeButton.setImageResource(R.drawable.left_right);
		} else {
			AppUtils.setReadMode(this, 0);
			readModeButton.setImageResource(R.drawable.top_bottom);
		}
		renderPages();
	}
	/**
	 * Example: a scrollY of 900 on content 1800 tall stores 0.5, which onPageFinished turns back
	 * into pixels after the reload.
	 */
	public void refreshData(View view) {
		scrollRatioX = (float) webView.getScrollX() / webView.getContentHeight();
		scrollRatioY = (float) webView.getScrollY() / webView.getContentHeight();
		renderPages();
	}

	/**
	 * The button with the up arrow appears only when a higher chapter index exists, and the bottom
	 * button only when chapterIndex is above 0. Both call the bridge, which moves the index in the
	 * same directions.
	 */
	private void renderPages() {
		if (AppUtils.getReadMode(this) == 0) {
			String html = "<html><head>\n";
			html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
			html += "<style>\n";
				html += " body {\n";
				html += "    background-color:transparent;\n";
				html += "    margin: 0;\n";
				html += "    padding: 0;\n";
				html += " }\n";
				html += " img {\n";
				html += "    display: block;\n";
				html += "    width: 100%;\n";
				html += "    margin-bottom: 5px;\n";
				html += "    border: none;\n";
				html += " }\n";
				html += " button {\n";
				html += "    background-color: #808080;\n";
				html += "    display: block;\n";
				html += "    width: 100%;\n";
				html += "    height: 8vh;\n";
				html += "    border: none;\n";
				html += "    border-radius: 4px;\n";
				html += "    font-size:26sp;\n";
				html += "    color: #FFFFFF;\n";
				html += " }\n";
			html += "</style>\n";
			html += "<script type=\"text/javascript\">\n";
				html += "    function previousChap() {\n";
				html += "        window.AndroidFunction.previousChapter();\n";
				html += "    }\n";
				html += "    function nextChap() {\n";
				html += "        window.AndroidFunction.nextChapter();\n";
				html += "    }\n";
				html += "    function showTool() {\n";
				html += "        window.AndroidFunction.showToolbar();\n";
				html += "    }\n";
				// Retries a failed image once. onerror is cleared first so a second failure does
				// not loop, and src is then set again to request the image anew.
				html += "    function reloadImg(pThis) {\n";
				html += "        pThis.onerror = null;\n";
				html += "        pThis.src = pThis.src;\n";
				html += "    }\n";

			html += "    function showBottom() {\n";
			html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
			html += "    }\n";

			html += "</script>\n";
			html += "</head>\n";
			// The body onload event waits for the images, so the bottom chapter button becomes
			// visible only after the pages have loaded.
			html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";

			if (chapterIndex < manga.chapters.size() - 1) {
				html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
			}
			// Numbers the images from 1, giving ids img-1 up to img-n.
			int i = 0;
			for (PageImage image : pages) {
				i += 1;
				String pageUrl;
				String url = image.url;
				String fileUrl = image.path;
				String localUrl = AppUtils.getStoredFilePath(fileUrl, AppUtils.storageDir);
				if (localUrl != null)
					pageUrl = "file://" + localUrl;
				else
					pageUrl = url;
				// Keep the URL inside its quoted attribute
				if (pageUrl != null)
					pageUrl = pageUrl.replace("'", "&#39;");
				html += "<img id='img-" + i + "' src='" + pageUrl + "' onerror='reloadImg(this)'>";
			}
			if (chapterIndex > 0) {
				html += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
			}

			// Adds an empty spacer after the last page: 90px on large screens, 50px otherwise.
			if (AppUtils.isLargeScreen(this))
				html += "<div style='display:block;height:90px'></div></body></html>";
			else
				html += "<div style='display:block;height:50px'></div></body></html>";
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
		} else {
			renderTablePages();
		}
	}

	/**
	 * Lays the pages out in a single table row for horizontal reading. The first time this runs on
	 * an install, the guide overlay is shown and "GUIDE" is stored so it is not shown again.
	 */
	private void renderTablePages() {
		final SharedPreferences prefs = getSharedPreferences("MangaInfo", MODE_PRIVATE);
		if (!prefs.getBoolean("GUIDE", false)) {
			findViewById(R.id.guide).setVisibility(View.VISIBLE);
			prefs.edit().putBoolean("GUIDE", true).apply();
		}

		String html = "<html><head>\n";
		html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
		html += "<style>\n";
			html += " body {\n";
			html += "    background-color:transparent;\n";
			html += "    margin: 0;\n";
			html += "    padding: 0;\n";
			html += " }\n";
			html += " table {\n";
			html += "    border: none;\n";
			html += "    margin: 0;\n";
			html += "    padding: 0;\n";
			html += " }\n";
			html += " td {\n";
			html += "    valign: middle;\n";
			html += "    white-space: nowrap;\n";
			// From SDK 19 each cell is 100vh tall. Below that, the height is worked out in CSS px
			// as the WebView height divided by density; for example, 1920 px at density 3 gives
			// 640px.
			if (Build.VERSION.SDK_INT >= 19)   {
				html += "    height: 100vh;\n";
			} else {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int htmlHeight = (int)(webView.getHeight() / metrics.density);
				int statusbarHeight = 0;
				int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resId > 0) {
					statusbarHeight = getResources().getDimensionPixelSize(resId);
				} else {
					statusbarHeight = 24;
				}
				// Before layout the WebView height is 0, so the screen height minus the status bar
				// is used instead. Example: (1920 − 72) / 3 = 616. The fallback of 24 is
				// subtracted as pixels.
				if (htmlHeight == 0) {
					htmlHeight = (int)((metrics.heightPixels - statusbarHeight) / metrics.density);
				}
				html += "    height: " + htmlHeight + "px;\n";
			}
			html += " }\n";
			html += " img {\n";
			html += "    margin-right: 5px;\n";
			html += "    border: none;\n";
			html += "    max-width: 100vw;\n";
			html += "    max-height: 100vh;\n";
			html += " }\n";
			html += " button {\n";
			html += "    background-color: #808080;\n";
			html += "    height: 100%;\n";
			html += "    width: 100%;\n";
			html += "    border: none;\n";
			html += "    border-radius: 4px;\n";
			html += "    font-size:26sp;\n";
			html += "    color: #FFFFFF;\n";
			html += " }\n";
		html += "</style>\n";
		html += "<script type=\"text/javascript\">\n";
			html += "    function previousChap() {\n";
			html += "        window.AndroidFunction.previousChapter();\n";
			html += "    }\n";
			html += "    function nextChap() {\n";
			html += "        window.AndroidFunction.nextChapter();\n";
			html += "    }\n";
			html += "    function showTool() {\n";
			// Finds the first cell that starts more than 10px right of the scroll position. A tap
			// in the right third scrolls to that cell. A tap in the left third goes back to the
			// start of the current cell, or to the one before it when already within 10px of that
			// start. Example: cells at 0, 400 and 800 with scrollLeft 500 go back to 400, while
			// scrollLeft 400 goes back to 0. Other taps toggle the toolbar.
			html += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
			html += "        var imgs = document.getElementsByTagName('td');\n";
			html += "        for (var i = 0; i < imgs.length; i++) {\n";
			html += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
			html += "                if (event.clientX > width*2/3) {\n";
			html += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
			html += "                    return;\n";
			html += "                } else if (event.clientX < width/3) {\n";
			html += "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
			html += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
			html += "                    } else {\n";
			html += "                        window.scrollTo(imgs[Math.max(i-2,0)].offsetLeft,0);\n";
			html += "                    }\n";
			html += "                    return;\n";
			html += "                }\n";
			html += "            }\n";
			html += "        }\n";
			html += "        window.AndroidFunction.showToolbar();\n";
			html += "    }\n";
			html += "    function reloadImg(pThis) {\n";
			html += "        pThis.onerror = null;\n";
			html += "        pThis.src = pThis.src;\n";
			html += "    }\n";
			html += "    function showBottom() {\n";
			html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
			html += "    }\n";
		html += "</script>\n";
		html += "</head>\n";
		html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";

		html += "<table><tr>\n";
		// Cell ids run img-0 for the chapter button on the left, img-1 up to img-n for the pages,
		// and img-n+1 for the button on the right.
		int i = 0;
		if (chapterIndex < manga.chapters.size() - 1) {
			html += "<td id='img-0' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
		}

		for (PageImage image : pages) {
			i += 1;
			String pageUrl;
			String url = image.url;
			String fileUrl = image.path;
			String localUrl = AppUtils.getStoredFilePath(fileUrl, AppUtils.storageDir);
			if (localUrl != null)
				pageUrl = "file://" + localUrl;
			else
				pageUrl = url;
			// Keep the URL inside its quoted attribute
			if (pageUrl != null)
				pageUrl = pageUrl.replace("'", "&#39;");
			html += "<td id='img-" + i +"'>\n<img src='" + pageUrl + "' onerror='reloadImg(this)'>";
			html += "</td>\n";
		}
		if (chapterIndex > 0) {
			i += 1;
			html += "<td id='img-" + i + "' style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
		}
		html += "</tr></table>\n";

		html += "</body></html>";
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
	}

	// Event when changing the orientation screen layout
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Pauses and hides the ad if one was loaded. The close button is hidden in either case.
	 */
	public void hideAdView(View view) {
		if (adView != null) {
			adView.pause();
			adView.setVisibility(View.GONE);
		}
		closeButton.setVisibility(View.GONE);
	}

	/**
	 * Called after every chapter change from the bridge. It does nothing when no ad was loaded, so
	 * the close button then stays hidden.
	 */
	public final void showAdView() {
		if (adView != null) {
			adView.resume();
			adView.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dismisses the guide overlay that renderTablePages shows on its first use.
	 */
	public void hideGuide(View view) {
		findViewById(R.id.guide).setVisibility(View.GONE);
	}

	/**
	 * Fetches a chapter's page list off the UI thread. It clears the shared page list first,
	 * fetches in the background, then merges, sorts and saves on the UI thread, and renders when
	 * that chapter is still shown.
	 */
	private final class PageLoadTask extends AsyncTask<String, Void, List<PageImage>> {
		/**
		 * Each task has its own pool. Because the queue is unbounded, at most the five core
		 * threads run at once, and idle threads stop after one minute.
		 */
		private ThreadPoolExecutor executor = new ThreadPoolExecutor(5, Integer.MAX_VALUE, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
		List<PageImage> loadedPages;
		// The chapter this task lists, which stays the same if the reader moves to another one
		private final int taskChapterIndex = chapterIndex;
		/**
		 * Captured when the task is built, right after loadChapter points pages at the chapter's
		 * list. An identity check against pages later tells whether that chapter is still on
		 * screen.
		 */
		private final List<PageImage> chapterPages = pages;
		/**
		 * Written by the worker threads and read by the thread that waits on the pool, so it is
		 * volatile.
		 */
		private volatile boolean listingFailed = false;

		@Override
		protected List<PageImage> doInBackground(String... url) {
			return fetchPages(url);
		}

		@Override
		protected void onPostExecute(List<PageImage> param) {
			// chapterPages is the same list object as the listed chapter's own pages, so filling it
			// here also fills the chapter of the manga that is saved below.
			chapterPages.addAll(param);
			// Workers finish in any order, so pages are sorted by number in ascending order before
			// saving.
			Collections.sort(chapterPages, new Comparator<PageImage>() {

				@Override
				public int compare(PageImage lhs, PageImage rhs) {
					return lhs.number - rhs.number;
				}
			});
			MangaStore.save(manga);

			// Only the chapter still shown is rendered.
			if (chapterPages != pages)
				return;
			pageNumText.setText(pages.size() + "/" + pages.size());

			renderPages();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background fetch starts. loadChapter starts the
			// task only when this list is already empty.
			pages.clear();
		}

		/**
		 * Each listing page is parsed on its own worker thread. This returns the whole list, or an
		 * empty list when a listing page failed or did not finish, and never null.
		 */
		private List<PageImage> fetchPages(String... params) {
			// Filled from several worker threads at once
			loadedPages = Collections.synchronizedList(new ArrayList<PageImage>());
			try {
				String url = params[0];
				final Element element = Jsoup.connect(url).timeout(5000).get().body();
				// The number of option elements under #page is taken as the number of listing
				// pages. totalPages keeps the text after the last " of ", so "Page 1 of 42"
				// becomes "42".
				final int size = element.getElementById("page").getElementsByTag("option").size();
				final String totalPages = element.getElementsByClass("pic_download").first().ownText().replaceAll(".* of ", "");

				for (int i = 1; i <= size; i++) {
					final int pageNo = i;
					// Each digit followed by any character and "html" is rewritten with the page
					// number, so "x-1.html" becomes "x-3.html" for page 3.
					final String pageUrl = url.replaceAll("\\d.html", pageNo + ".html");

					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								// Page 1 reuses the body already fetched above instead of
								// connecting again.
								Element body = element;
								if (pageNo > 1)
									body = Jsoup.connect(pageUrl).timeout(5000).get().body();

								Elements imgs = body.getElementsByClass("pic_box");
								// Listing page n numbers its images from (n − 1) × 10 + 1, so page
								// 3 starts at 21. The numbers stay in order across pages while no
								// page has more than ten images.
								int pageIndex = (pageNo- 1) * 10 + 1;
								for (Element img : imgs) {
									// Uses taskChapterIndex rather than chapterIndex, so switching
									// chapters during the fetch does not change where these pages
									// are stored.
									final String filePath = (manga.name + "/" + manga.chapters.get(taskChapterIndex).name + "/" + pageIndex + ".jpg")
											.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
									String imgUrl = img.getElementsByTag("img").first().attr("src");
									PageImage pageImg = new PageImage();
									pageImg.path = filePath;
									pageImg.url = imgUrl;
									pageImg.number = pageIndex;
									loadedPages.add(pageImg);
									pageIndex ++;
								}
								// Progress shows only while the listed chapter is still on screen,
								// as the number of images found so far over totalPages.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (chapterPages == pages)
											pageNumText.setText(loadedPages.size() + "/" + totalPages);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								// One failed listing page marks the whole fetch as failed.
								listingFailed = true;
							}
						}
					});
				}
				// Stops the pool from accepting new work, so awaitTermination can return once the
				// queued pages finish.
				executor.shutdown();
				// Waits at most one minute for the downloads. A partial list is not kept, so the
				// chapter is listed again when it is next opened.
				if (!executor.awaitTermination(1, TimeUnit.MINUTES) || listingFailed)
					return new ArrayList<PageImage>();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// loadedPages is set before the try, so a failure before the loop, such as the first
			// connection failing, still returns an empty list.
			return loadedPages;
		}
	}

	/**
	 * Exposed to the page script as AndroidFunction. Its methods are called off the UI thread, so
	 * anything that touches views is posted with runOnUiThread.
	 */
	public final class JsBridge {

		/**
		 * Created together with the bridge in onCreate, so toggleToolbarTask is posted to the UI
		 * thread's looper.
		 */
		private Handler handler = new Handler();
		/**
		 * True while a first tap waits 200 ms for a second one.
		 */
		Boolean toolbarPending = false;
		// Single tap: toggle the toolbar
		private Runnable toggleToolbarTask = new Runnable() {
			@Override
			public void run() {
				// Showing restarts the hide timer, while hiding cancels any pending hide so it
				// cannot fire later.
				toolbarPending = false;
				ChapterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!toolbarVisible) {
							if (Build.VERSION.SDK_INT > 13) {
								toolbarLayout.animate().translationY(0);
								lockButton.animate().translationX(0);
								readModeButton.animate().translationX(0);
								refreshButton.animate().translationX(0);
							} else {
								ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0).setDuration(500).start();
								ObjectAnimator.ofFloat(lockButton, "translationX", 0).setDuration(500).start();
								ObjectAnimator.ofFloat(readModeButton, "translationX", 0).setDuration(500).start();
								ObjectAnimator.ofFloat(refreshButton, "translationX", 0).setDuration(500).start();
							}
							toolbarVisible = true;
							hideHandler.removeCallbacks(hideRunnable);
							hideHandler.postDelayed(hideRunnable, hideDelayMs);
						} else {
							if (Build.VERSION.SDK_INT > 13) {
								toolbarLayout.animate().translationY(-toolbarLayout.getHeight());
								lockButton.animate().translationX(lockButton.getWidth());
								readModeButton.animate().translationX(readModeButton.getWidth());
								refreshButton.animate().translationX(refreshButton.getWidth());
							} else {
								ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight()).setDuration(500).start();
								ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500).start();
								ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth()).setDuration(500).start();
								ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth()).setDuration(500).start();
							}
							toolbarVisible = false;
							hideHandler.removeCallbacks(hideRunnable);
						}
					}

				});
			}
		};
		private Context context;

		JsBridge(Context context) {
			this.context = context;
		}

		/**
		 * Moves to the next lower chapter index and does nothing at 0. It shows the new chapter's
		 * name, reloads, and shows the ad again.
		 */
		@JavascriptInterface
		public void nextChapter() {
			ChapterActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (chapterIndex > 0) {
						chapterIndex -= 1;
						Toast.makeText(context, manga.chapters.get(chapterIndex).name,
							Toast.LENGTH_SHORT).show();
						loadChapter();
						showAdView();
					}
				}
			});
		}

		/**
		 * Moves to the next higher chapter index and does nothing at the last one. It shows the
		 * new chapter's name, reloads, and shows the ad again.
		 */
		@JavascriptInterface
		public void previousChapter() {
			ChapterActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (chapterIndex < manga.chapters.size() - 1) {
						chapterIndex += 1;
						Toast.makeText(context, manga.chapters.get(chapterIndex).name,
							Toast.LENGTH_SHORT).show();
						loadChapter();
						showAdView();
					}
				}
			});
		}

		/**
		 * A second tap within 200 ms cancels the pending toggle and counts as a double tap. If the
		 * view can still zoom out, it zooms out five more steps; otherwise it zooms in twice. A
		 * first tap only schedules the toggle.
		 */
		@JavascriptInterface
		public void showToolbar() {
			// Make a delay to detect a doubleclick event
			if (toolbarPending) {
				handler.removeCallbacks(toggleToolbarTask);
				toolbarPending = false;
				ChapterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webView.zoomOut()) {
							// Zoom out further
							webView.zoomOut();
							webView.zoomOut();
							webView.zoomOut();
							webView.zoomOut();
							webView.zoomOut();
						} else {
							// Zoom in
							webView.zoomIn();
							webView.zoomIn();
						}
					}
				});

			} else { //Delay a time to detect a doubleclick event
				toolbarPending = true;
				handler.postDelayed(toggleToolbarTask,200);
			}
		}

		/**
		 * Scrolls the WebView to absolute pixel coordinates x and y.
		 */
		@JavascriptInterface
		public void scrollWebTo(int x, int y) {
			webView.scrollTo(x,y);
		}
	}
}
