/*
 * Binds one list row per chapter of a single Manga, showing the chapter name, a downloaded-pages
 * counter and a dimmed look for chapters already read. getView fills recycled rows through a
 * ChapterHolder kept in the view tag, and paints the row at selectedPosition light gray. Tapping a
 * row moves the highlight there, puts the manga at the front of the stored "RECENT" list and saves
 * the manga. It then sets the manga as AppUtils.currentManga and opens ChapterActivity at that
 * chapter.
 */
package com.zallaza.manga_spanish.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.activity.ChapterActivity;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;
import com.zallaza.manga_spanish.util.Manga.Chapter;

import java.util.ArrayList;

public final class ChapterAdapter extends BaseAdapter {
    private Manga manga;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Index of the highlighted row, compared against each position at bind time.
     */
    private int selectedPosition;

    public ChapterAdapter(Context context, Manga manga, int selectedPosition) {
        this.context = context;
        this.manga = manga;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public final int getCount() {
        return this.manga.chapters.size();
    }

    @Override
    public final Object getItem(final int position) {
        return null;
    }

    @Override
    public final long getItemId(final int position) {
        return 0;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final View finalConvertView;
        final ChapterHolder holder;
        if (convertView == null) {
            finalConvertView = this.inflater.inflate(R.layout.detail_cell, null);
            holder = new ChapterHolder();
            finalConvertView.setTag(holder);
        } else {
            finalConvertView = convertView;
            holder = (ChapterHolder) finalConvertView.getTag();
        }
        holder.nameView = (TextView) finalConvertView.findViewById(R.id.txtChapterName);
        holder.statusView = (TextView) finalConvertView.findViewById(R.id.txtDownload);

        Chapter current = manga.chapters.get(position);

        holder.nameView.setText(current.name);
        // The counter shows downloaded over total pages, so 5 of 20 gives "5/20". With nothing
        // downloaded the text is cleared, so a recycled row does not keep another chapter's count.
        // The text gets the fixed #2F5A87 color only when state is 2, and gray otherwise.
        if (current.downloadedPages > 0) {
            if (current.state == 2) holder.statusView.setTextColor(Color.parseColor("#2F5A87"));
            else holder.statusView.setTextColor(Color.GRAY);
            holder.statusView.setText(current.downloadedPages + "/" + current.pages.size());
        } else holder.statusView.setText("");

        // Both branches set alpha, since a recycled row keeps the alpha of the chapter it showed
        // before.
        if (current.read) {
            holder.nameView.setAlpha(0.6f);
            holder.statusView.setAlpha(0.6f);
        } else {
            holder.nameView.setAlpha(1.0f);
            holder.statusView.setAlpha(1.0f);
        }
        final ChapterAdapter adapter = this;
        finalConvertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                adapter.selectedPosition = position;
                v.setBackgroundColor(Color.LTGRAY);
                // Rebinds the rows, so the one tapped before loses its highlight.
                adapter.notifyDataSetChanged();

                // Save recent
                ArrayList<String> recent = AppUtils.getManager(context).getList("RECENT");
                // Removing before inserting at index 0 keeps each name once with the newest first:
                // tapping B in [A, B, C] gives [B, A, C].
                recent.remove(manga.name);
                recent.add(0, manga.name);
                AppUtils.getManager(context).putList("RECENT", recent);
                MangaStore.save(manga);

                Intent intent = new Intent(context, ChapterActivity.class);
                intent.putExtra("iPosChapter", position);
                intent.putExtra("MangaName", manga.name);
                // The manga is handed over through this static field as well as by name in the
                // extras.
                AppUtils.currentManga = manga;
                context.startActivity(intent);
            }
        });
        if (position == this.selectedPosition)
            finalConvertView.setBackgroundColor(Color.LTGRAY);
        else
            finalConvertView.setBackgroundColor(Color.TRANSPARENT);
        return finalConvertView;
    }

    /**
     * Only stores the index. The highlight changes on the next rebind, for example after
     * notifyDataSetChanged.
     */
    public final void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    class ChapterHolder {
        TextView nameView;
        TextView statusView;
    }
}
