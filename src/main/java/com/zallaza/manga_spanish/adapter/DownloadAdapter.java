/*
 * Binds one row per manga in the download list, with cover, update date, chapter count, views,
 * storage size, a done/total download count, a percent label and a play/pause/queue button. Each
 * row reads the manga back from MangaStore by name, so it shows the stored state rather than the
 * list entry. Covers, storage size and percent are filled by AsyncTasks on the thread pool. The
 * button starts or stops that manga's download and saves the flag. Tapping the row either opens
 * DetailActivity or, while selectionMode is on, toggles the manga's name in selectedNames.
 */
package com.zallaza.manga_spanish.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.activity.DetailActivity;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.ImageLoadTask;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;
import com.zallaza.manga_spanish.util.Manga.Chapter;

import java.util.ArrayList;
import java.util.List;

public final class DownloadAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Manga> mangas;
    private Context context;
    /**
     * Highlighted row outside selection mode; -1 matches no position.
     */
    private int selectedPosition;

    /**
     * Read on every bind, so checkbox visibility and highlight change only after the list is
     * rebound.
     */
    public boolean selectionMode = false;
    /**
     * Names of checked manga in selection mode. A name is added when its box becomes checked and
     * removed when the box is cleared, and each bind sets every checkbox from this list.
     */
    public List<String> selectedNames;

    public DownloadAdapter(Context context, ArrayList<Manga> mangas, int selected) {
        new Handler();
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

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final View finalConvertView;
        final DownloadHolder holder;
        if (convertView == null) {
            finalConvertView = this.inflater.inflate(R.layout.download_cell, null);
            holder = new DownloadHolder();
            finalConvertView.setTag(holder);
        } else {
            finalConvertView = convertView;
            holder = (DownloadHolder) finalConvertView.getTag();
        }
        holder.name = (TextView) finalConvertView.findViewById(R.id.txtManga);
        holder.update = (TextView) finalConvertView.findViewById(R.id.txtUpdate);
        holder.chapters = (TextView) finalConvertView.findViewById(R.id.txtChapters);
        holder.views = (TextView) finalConvertView.findViewById(R.id.txtViews);
        holder.download = (TextView) finalConvertView.findViewById(R.id.txtDownload);
        holder.storage = (TextView) finalConvertView.findViewById(R.id.txtStorage);
        holder.percent = (TextView) finalConvertView.findViewById(R.id.txtPercent);
        holder.cover = (ImageView) finalConvertView.findViewById(R.id.imgManga);
        holder.newBadge = (ImageView) finalConvertView.findViewById(R.id.imgNew);
        holder.downloadButton = (ImageButton) finalConvertView.findViewById(R.id.btnDownload);
        holder.checkBox = (CheckBox) finalConvertView.findViewById(R.id.cbxManga);

        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        // Looked up by name in MangaStore, so the row reflects the stored copy, including its
        // downloading flag and chapter states.
        Manga manga = MangaStore.get(mangas.get(position).name);

        holder.name.setText(manga.name);

        // A null or empty date hides the field but keeps its space, because INVISIBLE is used
        // rather than GONE.
        if (manga.lastUpdate == null || manga.lastUpdate.isEmpty()) holder.update.setVisibility(View.INVISIBLE);
        else {
            holder.update.setVisibility(View.VISIBLE);
            holder.update.setText(manga.lastUpdate);
        }

        holder.chapters.setText(this.context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
        holder.views.setText(manga.views);

        // Thumbnails are keyed by title plus ".jpg" and the cover folder. On a miss the cover
        // is fetched on the thread pool, so several rows can load in parallel. A fetch still
        // running for the manga this row showed before is cancelled, so it does not draw here.
        String imgName = manga.name + ".jpg";
        Bitmap cached = AppUtils.loadThumbnail(imgName, AppUtils.coverDir);
        if (holder.coverTask != null) holder.coverTask.cancel(false);
        holder.coverTask = null;
        if (cached != null) holder.cover.setImageBitmap(cached);
        else holder.coverTask = new ImageLoadTask(holder.cover).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.coverUrl, imgName, AppUtils.coverDir);

        // With no cached storageSize, StorageTextTask works out the size of storageDir/name off
        // the main thread and fills the given TextView. Otherwise the stored text is shown
        // directly.
        if (manga.storageSize.isEmpty())
            new AppUtils.StorageTextTask(holder.storage, manga.name).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new String[]{AppUtils.storageDir + "/" + manga.name});
        else
            holder.storage.setText(manga.storageSize);

        // Chapters in state 0 are left out of the total, and those in state 2 count as done.
        // States [0, 1, 2, 2] give total 3 and done 2, shown as 2/3.
        int total = 0, done = 0;
        for (Chapter chapter : manga.chapters) {
            if (chapter.state == 0)
                continue;
            total++;
            if (chapter.state == 2)
                done++;
        }

        holder.download.setText(this.context.getString(R.string.download_manga_name)
                + ": " + done + "/" + total + " "
                + this.context.getString(R.string.chapter_name).toLowerCase());

        // The tag records what the button shows (0 play, 1 pause, 2 queue), and the click listener
        // branches on it.
        if (manga.downloading) {
            if (AppUtils.isFinished(manga.name)) {
                holder.downloadButton.setTag(2);
                holder.downloadButton.setImageResource(R.drawable.queue);
            } else {
                holder.downloadButton.setTag(1);
                holder.downloadButton.setImageResource(R.drawable.pause);
            }
        } else {
            holder.downloadButton.setTag(0);
            holder.downloadButton.setImageResource(R.drawable.play);
        }

        // Percent is recomputed by PercentTask on every bind. Storage size, by contrast, is reused
        // once storageSize is filled.
        new AppUtils.PercentTask(holder.percent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Manga[]{manga});

        if (manga.isNew) holder.newBadge.setVisibility(View.VISIBLE);
        else holder.newBadge.setVisibility(View.INVISIBLE);

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ImageButton button = (ImageButton) v;
                // The manga acted on is what AppUtils.replaceChapters returns for the list entry,
                // not the MangaStore copy the row was drawn from.
                Manga manga = AppUtils.replaceChapters(mangas.get(position));

                // For tag 0, the manga is marked as downloading and saved before
                // AppUtils.startDownload runs. The pause or queue icon is then picked from
                // AppUtils.isFinished for that name.
                if (button.getTag().equals(0)) {
                    manga.downloading = true;
                    MangaStore.save(manga);

                    AppUtils.startDownload(manga.name);

                    if (AppUtils.isFinished(manga.name)) {
                        button.setTag(2);
                        button.setImageResource(R.drawable.queue);
                    } else {
                        button.setTag(1);
                        button.setImageResource(R.drawable.pause);
                    }
                } else {
                    // Any other tag stops this manga's download and calls startNextQueued, then
                    // clears the flag, saves and shows play again.
                    AppUtils.cancelDownload(manga.name);
                    AppUtils.startNextQueued();
                    manga.downloading = false;
                    MangaStore.save(manga);

                    button.setTag(0);
                    button.setImageResource(R.drawable.play);
                }
            }
        });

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
                    // AppUtils.currentManga is set alongside the name extra before DetailActivity
                    // starts.
                    AppUtils.currentManga = manga;
                    context.startActivity(intent);
                } else {
                    DownloadHolder holder = (DownloadHolder) v.getTag();
                    // The box is flipped first, and its new state decides whether the name is
                    // added or removed. The background is painted here directly, without a rebind.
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

        // A recycled row carries over the checkbox of the manga it showed before, so it is set
        // from selectedNames. Normally the highlight follows selectedPosition. In selection mode
        // it follows the checkbox.
        holder.checkBox.setChecked(selectedNames.contains(manga.name));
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

        return finalConvertView;
    }

    final class DownloadHolder {
        TextView name, update, chapters, views, download, percent, storage;
        ImageView cover, newBadge;
        ImageButton downloadButton;
        CheckBox checkBox;
        /**
         * Cover load started for this row, kept so the next bind can cancel it; null when the
         * cover came from the cache.
         */
        AsyncTask<String, Void, Bitmap> coverTask;
    }

}
