/*
 * Lets the user choose which chapters of a manga to queue for download. onCreate reads a Manga
 * from the "MangaInfo" intent extra, passes it through AppUtils.replaceChapters and marks chapters
 * for download; ChapterAdapter then shows every chapter, reading and writing the same
 * Chapter.state values that the check-all box changes. The download action moves the manga name to
 * the front of the "DOWNLOAD" list, saves the manga, starts its download by name and returns the
 * manga as the "MangaData" result.
 */
package com.zallaza.manga_spanish.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;
import com.zallaza.manga_spanish.util.Manga.Chapter;

import java.util.ArrayList;

public class AddDownloadActivity extends ActionBarActivity {

    Manga manga;
    private ListView chapterList;
    private CheckBox checkAll;
    /**
     * Position of the highlighted chapter, -1 for none.
     */
    private int highlightPosition = -1;
    ChapterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adddownload);

        setRequestedOrientation(AppUtils.getScreenOrientation(this));

        checkAll = (CheckBox) findViewById(R.id.cbxCheckAll);
        chapterList = (ListView) findViewById(R.id.lstChapters);
        // Checked before the listener is attached, so this does not fire it while manga and
        // adapter are still null.
        checkAll.setChecked(true);
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 2 = downloaded, 1 = will download, 0 = not selected
                for (Chapter chapter : manga.chapters) {
                    // Downloaded chapters keep state 2, so check-all can never unmark them.
                    if (chapter.state != 2) {
                        chapter.state = isChecked ? 1 : 0;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        //get manga info
        Intent intent = getIntent();
        manga = (Manga) intent.getSerializableExtra("MangaInfo");

        manga = AppUtils.replaceChapters(manga);
        // x counts the chapters visited, including the first read one. For example, with chapters
        // [unread, unread, read, unread], x ends at 3 and only the first two get state 1; with no
        // read chapter, x equals the chapter count.
        int x = 0;

        // Only chapters before the first read one are preselected; the read chapter and everything
        // after it keep their incoming state.
        for (Chapter chapter : manga.chapters) {
            x++;
            //go to last chapter read
            if (chapter.read) {
                break;
            }
            //select all chapter if not downloaded
            if (chapter.state != 2) {
                chapter.state = 1;
            }
        }
        // highlightPosition is still -1 here, so no row gets the grey background.
        adapter = new ChapterAdapter(AddDownloadActivity.this, manga, highlightPosition);
        chapterList.setAdapter(adapter);
        // Scrolls only when the loop stopped at a read chapter that is not the last one. Since x
        // was incremented before the break, y = x - 1 is that read chapter's index (3 - 1 = 2 in
        // the example above).
        if (x < manga.chapters.size()) {
            int y = x;
            if (x > 0) {
                y = x - 1;
            }
            chapterList.smoothScrollToPosition(y);
        }

        //setup action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.add_download_manga));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();
        switch (id) {
            case R.id.action_download:
                manga.downloading = true;
                // Removing before inserting at index 0 puts the name first without duplicating it
                // when it is already queued.
                ArrayList<String> downloadList = AppUtils.getManager(this).getList("DOWNLOAD");
                downloadList.remove(manga.name);
                downloadList.add(0, manga.name);
                AppUtils.getManager(this).putList("DOWNLOAD", downloadList);

                // The chapter states chosen on this screen are saved before the download is
                // started by name.
                MangaStore.save(manga);
                AppUtils.startDownload(manga.name);//Start download
                Intent intent = new Intent();
                // The result carries the same manga object with downloading set and the chosen
                // chapter states.
                intent.putExtra("MangaData", manga);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:

                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /*********************************************************************Adapter Classs**************************************************************************************************/

    final class ChapterAdapter extends BaseAdapter {

        private Context context;
        private Manga manga;
        private LayoutInflater inflater;
        /**
         * Position of the highlighted chapter, -1 for none.
         */
        private int highlightPosition = -1;

        /**
         * Constructor.
         *
         * @param context  The context.
         * @param manga    The manga whose chapters are listed.
         * @param position The position to highlight.
         */
        public ChapterAdapter(Context context, Manga manga, int position) {
            // The adapter holds the activity's own Manga instance, so state changes made here are
            // the ones saved on download.
            this.context = context;
            this.manga = manga;//set manga
            this.inflater = LayoutInflater.from(this.context);
            this.highlightPosition = position;
        }

        public final int getCount() {
            return this.manga.chapters.size();
        }

        public final Object getItem(int position) {
            return null;
        }

        public final long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView, so each row gets
         * listeners bound to its own position.
         */
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.detail_download_cell, null);

            convertView.setTag(holder);

            holder.title = (TextView) convertView.findViewById(R.id.txtChapterName);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbxChapter);

            final Manga.Chapter chapter = this.manga.chapters.get(position);

            holder.title.setText(chapter.name);
            // States 1 and 2 both show as checked; only 0 is unchecked.
            holder.checkBox.setChecked(chapter.state != 0);

            // The position tag is set on the box but not read by this code.
            holder.checkBox.setTag(position);
            if (chapter.read) {
                holder.title.setAlpha(0.6f);
            } else {
                holder.title.setAlpha(1f);
            }

            // Downloaded rows are disabled and get no click or check listeners, so their state 2
            // cannot be changed from the list.
            if (chapter.state == 2) {//already downloaded
                holder.checkBox.setEnabled(false);
                convertView.setEnabled(false);
            } else {
                holder.checkBox.setEnabled(true);
                convertView.setEnabled(true);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Tapping anywhere on the row toggles the box, which fires the listener
                        // below to update the chapter state.
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    }
                });
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes into the shared manga rather than the captured chapter, using the
                        // position this row was built for.
                        ChapterAdapter.this.manga.chapters.get(position).state = isChecked ? 1 : 0;
                    }
                });
            }

            // No row matches while highlightPosition is -1.
            if (position == this.highlightPosition) {
                // Opaque light grey for the highlighted row
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        class ViewHolder {

            CheckBox checkBox;
            TextView title;
        }
    }

}
