/*
 * Builds navigation drawer rows from parallel title, icon and count arrays. The titles decide the
 * row count, and the icon and count arrays may be shorter. The highlighted row is
 * selectedIndex[0], read at each bind from an array the caller passes in. The first six positions
 * get fixed header styles, with position 5 a white, non-clickable row, and every later position
 * gets plain white text.
 */
package com.zallaza.manga_spanish.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallaza.manga_spanish.R;

import java.util.List;

public final class DrawerAdapter extends BaseAdapter {
    private List<String> titles;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Only index 0 is read. Because the array is shared by reference, writing to it and then
     * rebinding moves the highlight.
     */
    private int[] selectedIndex;
    private int[] icons;
	private String[] counts;

    public DrawerAdapter(Context context, List<String> titles, String[] counts,
                         int[] iconsID, int[] selectedIndex){
        this.context = context;
        this.titles = titles;
        this.counts = counts;
        this.inflater = LayoutInflater.from(this.context);
        this.icons = iconsID;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final int getCount() {
        return this.titles.size();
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
    public final View getView(int position, View convertView, ViewGroup parent) {
		View finalConvertView;
        final DrawerHolder holder;
        if (convertView == null) {
            finalConvertView = this.inflater.inflate(R.layout.drawer_list, null);
            holder = new DrawerHolder();
            finalConvertView.setTag(holder);
        } else {
            finalConvertView = convertView;
            holder = (DrawerHolder) finalConvertView.getTag();
        }
        holder.titleView = (TextView) finalConvertView.findViewById(R.id.textView1);
        holder.iconView = (ImageView) finalConvertView.findViewById(R.id.imageView1);
        holder.countView = (TextView) finalConvertView.findViewById(R.id.txt_count);

        holder.titleView.setText(this.titles.get(position));
        // Positions past the end of the icon array hide the icon. With 3 icons, for example, rows
        // 3 and up show none.
        if (this.icons.length <= position) holder.iconView.setVisibility(View.GONE);
        else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(this.icons[position]);
        }
        // The count is hidden past the end of counts, and a null entry hides it too, so the array
        // can hold counts for only some rows.
        if (this.counts.length <= position) holder.countView.setVisibility(View.GONE);
        else if (this.counts[position] == null) holder.countView.setVisibility(View.GONE);
		else {
			holder.countView.setVisibility(View.VISIBLE);
			holder.countView.setText(this.counts[position]);
		}

		/* Selected item */
		if (position == selectedIndex[0]) finalConvertView.setBackgroundColor(Color.LTGRAY);
        else finalConvertView.setBackgroundColor(Color.TRANSPARENT);

		/*  Headers */
		holder.titleView.setTypeface(null, Typeface.BOLD);
		holder.titleView.setTextSize(16);
		// Positions 0 to 4 each get their own title color, in bold at size 16.
		switch (position) {
            case 0:
                holder.titleView.setTextColor(Color.parseColor("#FEFB00"));
                break;
            case 1:
			    holder.titleView.setTextColor(Color.parseColor("#AD101B"));
                break;
            case 2:
			    holder.titleView.setTextColor(Color.parseColor("#008E00"));
                break;
            case 3:
			    holder.titleView.setTextColor(Color.parseColor("#AA7941"));
                break;
            case 4:
                holder.titleView.setTextColor(Color.parseColor("#000000"));
                break;
            case 5:
                // Row 5's white background replaces the selection highlight set above, so that row
                // never shows as selected.
                finalConvertView.setBackgroundColor(Color.WHITE);
                finalConvertView.setClickable(false);
                finalConvertView.setFocusable(false);
                holder.titleView.setTextColor(Color.parseColor("#000000"));
                break;
            // From position 6 on, the bold weight and size 16 set above are undone to normal
            // weight at size 14 with white text.
            default:
                holder.titleView.setTypeface(null, Typeface.NORMAL);
                holder.titleView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.titleView.setTextSize(14);
                break;
        }
        return finalConvertView;
    }

    final class DrawerHolder {
        TextView titleView;
        ImageView iconView;
        TextView countView;
    }
}
