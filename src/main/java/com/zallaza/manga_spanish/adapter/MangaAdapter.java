/*
 * Binds one row per manga in a browse list, with title, update date, latest chapter, views,
 * description, a new badge, and a cover taken from the thumbnail cache or loaded in the
 * background. Rows reuse views through a MangaHolder in the view tag, which also keeps the cover
 * load so it can be cancelled when the row is rebound. Outside selection mode a tap highlights the
 * row and opens DetailActivity for that manga. With selectionMode on, a tap instead toggles the
 * row's checkbox and its name in selectedNames.
 */
package com.zallaza.manga_spanish.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.activity.DetailActivity;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.ImageLoadTask;
import com.zallaza.manga_spanish.util.Manga;

import java.util.ArrayList;
import java.util.List;

public final class MangaAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Manga> mangas;
    private Context context;
    /**
     * Highlighted row outside selection mode; it starts at -1, which no position matches.
     */
    private int selectedPosition;

    /**
     * Checkbox visibility and highlight follow this flag only when rows are bound, so a change
     * needs a rebind to show.
     */
    public boolean selectionMode = false;
    /**
     * Titles of checked manga. Each bind sets every checkbox from this list, so the list, not the
     * view, holds the selection.
     */
    public List<String> selectedNames;

    public MangaAdapter(Context context, ArrayList<Manga> mangas, int selected) {
        this.context = context;
        this.mangas = mangas;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = -1; // none
        this.selectedNames = new ArrayList<String>();
    }

    @Override
    public final int getCount() {
        return this.mangas.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    // create a new view for each item referenced by the Adapter
    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final View finalConvertView;
        final MangaHolder holder;
        if (convertView == null) {
            finalConvertView = this.inflater.inflate(R.layout.manga_cell, null);
            holder = new MangaHolder();
            finalConvertView.setTag(holder);
        } else {
            finalConvertView = convertView;
            holder = (MangaHolder) finalConvertView.getTag();
        }

        holder.name = (TextView) finalConvertView.findViewById(R.id.txtManga);
        holder.update = (TextView) finalConvertView.findViewById(R.id.txtUpdate);
        holder.chapters = (TextView) finalConvertView.findViewById(R.id.txtChapters);
        holder.views = (TextView) finalConvertView.findViewById(R.id.txtViews);
        holder.desc = (TextView) finalConvertView.findViewById(R.id.txtDesc);
        holder.cover = (ImageView) finalConvertView.findViewById(R.id.imgManga);
        holder.newBadge = (ImageView) finalConvertView.findViewById(R.id.imgNew);
        holder.checkBox = (CheckBox) finalConvertView.findViewById(R.id.cbxManga);

        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        // Drawn straight from the list entry, with no store lookup.
        Manga manga = this.mangas.get(position);

        holder.name.setText(manga.name);
        // A null or empty date hides the field but keeps its space, because INVISIBLE is used
        // rather than GONE.
        if (manga.lastUpdate == null || manga.lastUpdate.isEmpty())
            holder.update.setVisibility(View.INVISIBLE);
        else {
            holder.update.setVisibility(View.VISIBLE);
            holder.update.setText(manga.lastUpdate);
        }

        // Shows the latestChapter text rather than a count of chapters.
        holder.chapters.setText(manga.latestChapter);
        holder.views.setText(manga.views);
        holder.desc.setText(manga.description);
        // Thumbnails are keyed by title plus ".jpg" and the cover folder. On a cache miss the
        // cover is loaded from coverUrl on the thread pool. A load still running for the manga
        // this row showed before is cancelled, so it does not draw that cover here.
        String imgName = manga.name + ".jpg";
        Bitmap cached = AppUtils.loadThumbnail(imgName, AppUtils.coverDir);
        if (holder.coverTask != null) holder.coverTask.cancel(false);
        holder.coverTask = null;
        if (cached != null)
            holder.cover.setImageBitmap(cached);
        else
            holder.coverTask = new ImageLoadTask(holder.cover).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, manga.coverUrl, imgName, AppUtils.coverDir);

        finalConvertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Manga manga = mangas.get(position);
                if (!selectionMode) {
                    selectedPosition = position;
                    v.setBackgroundColor(Color.LTGRAY);
                    // Rebinds the rows, so the one tapped before loses its highlight.
                    notifyDataSetChanged();
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("MangaName", manga.name);
                    // AppUtils.currentManga is set to the tapped entry, as well as the name extra,
                    // before DetailActivity starts.
                    AppUtils.currentManga = manga;
                    context.startActivity(intent);
                } else {
                    MangaHolder holder = (MangaHolder) v.getTag();
                    // The box is flipped first, and its new state decides add or remove. Tapping a
                    // row twice therefore adds its name and then removes it.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        selectedNames.add(manga.name);
                        v.setBackgroundColor(Color.LTGRAY);
                    } else {
                        selectedNames.remove(manga.name);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });

        // The checkbox is set from selectedNames, since a recycled row still carries the state of
        // the manga it showed before.
        holder.checkBox.setChecked(selectedNames.contains(manga.name));

        // Outside selection mode only the row at selectedPosition is gray. Inside it, every
        // checked row is gray, so several rows can be highlighted.
        if (!selectionMode) {
            if (position == this.selectedPosition)
                finalConvertView.setBackgroundColor(Color.LTGRAY);
            else
                finalConvertView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            if (holder.checkBox.isChecked())
                finalConvertView.setBackgroundColor(Color.LTGRAY);
            else
                finalConvertView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Both branches set visibility, because a recycled row keeps the badge of the manga it
        // showed before.
        if (manga.isNew) holder.newBadge.setVisibility(View.VISIBLE);
        else holder.newBadge.setVisibility(View.INVISIBLE);

        return finalConvertView;
    }

    final class MangaHolder {
        TextView name, update, chapters, views, desc;
        ImageView cover, newBadge;
        CheckBox checkBox;
        /**
         * Cover load for the current binding. It is null when the cover came from the cache, and
         * the next bind cancels it with cancel(false).
         */
        AsyncTask<String, Void, Bitmap> coverTask;
    }
}
