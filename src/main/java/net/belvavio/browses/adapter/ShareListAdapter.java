/*
 * Renders tab data entries as rows of an icon and a title for an Android list widget, recycling
 * row views through a tag holder. Items can only be appended, and getItem turns an out-of-range
 * position into null.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.model.TabData;

public class ShareListAdapter extends BaseAdapter {
    private ImageView iconView;
    private TextView nameView;
    private TabData currentItem;
    /**
     * iconView, nameView and currentItem are rebound on each getView call.
     */
    private ArrayList<TabData> items;

    private Context context;

    public ShareListAdapter(Context context)
    {
        super();
        this.context = context;
        items = new ArrayList<>();
    }
    /**
     * No change notification is sent here.
     */
    public void addItem(TabData item) {
        items.add(item);
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public TabData getItem(int position) {
        TabData shareItem = null;
        try {
            if (items.get(position) != null) shareItem = items.get(position);
        } catch (Exception ignored) {
        }
        return shareItem;
    }
    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.share_list, viewGroup, false);
            iconView = view.findViewById(R.id.appIcon);
            nameView = view.findViewById(R.id.appName);
            // The app-wide typeface, when set, is applied once at inflation.
            if (MainActivity.customTypeface != null) nameView.setTypeface(MainActivity.customTypeface);
            ShareHolder shareHolder = new ShareHolder();
            shareHolder.iconView = iconView; shareHolder.nameView = nameView;
            view.setTag(shareHolder);
        } else {
            // Recycled rows reuse the views stored in their holder instead of searching for them
            // again.
            ShareHolder shareHolder = (ShareHolder) view.getTag();
            iconView = shareHolder.iconView; nameView = shareHolder.nameView;
        }
        currentItem = getItem(position);
        // A null item leaves the recycled row's previous icon and title in place.
        if (currentItem != null) {
            // The icon drawable is set as the view background, not as its image source.
            iconView.setBackground(currentItem.getIcon());
            nameView.setText(currentItem.getTitle());
        }
        return view;
    }

    private class ShareHolder {
        private ImageView iconView;
        private TextView nameView;
    }
}
