/*
 * Turns a list of bookmark entries into rows of three kinds: the "up" row (id 0), a folder, or a
 * page with its icon and address. Row views are reused through a ViewHolder kept in each view's
 * tag. Selection flags live on the TabState items themselves; setSelectMode and toggleSelection
 * refresh the list, while setItems, clearItems and setSearchText leave the notifyDataSetChanged
 * call to the caller.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.model.TabState;
import net.belvavio.browses.utils.BrowserViewUtils;

/**
 * Rows of the bookmark page in list mode; id 0 is the "up" row. While a search text is set, its
 * first match in the title is highlighted.
 */
public class BookmarkListAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<TabState> items = new ArrayList<>();
    private boolean selectMode = false;
    private String searchText;
    /**
     * One span object serves every highlighted row, each on its own new SpannableStringBuilder.
     */
    private final ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#e61e34"));

    public BookmarkListAdapter(Context context) {
        this.context = context;
    }

    public class ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView urlView;
        private View checkView;
        /**
         * Rebound in every getView call, so the tag of a reused view points to the entry it shows
         * now.
         */
        public TabState item;
    }

    /**
     * The list is kept by reference, so removals made by the page show after
     * notifyDataSetChanged.
     */
    public void setItems(ArrayList<TabState> items) {
        this.items = items;
    }

    public void clearItems() {
        // A new list is assigned rather than clearing the old one, so the list handed to setItems
        // keeps its entries.
        items = new ArrayList<>();
    }

    /**
     * A null text ends the highlighting.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Leaving select mode clears every selection.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode) {
            // The flags sit on the TabState objects, so without this reset they would stay set for
            // the next select mode.
            for (int i = 0; i < items.size(); i++) items.get(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // The position must be within the list; the item's flag is flipped in place.
        TabState item = getItem(position);
        item.setSelected(!item.isSelected());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TabState getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.favor_list, parent, false);
            holder = new ViewHolder();
            holder.iconView = view.findViewById(R.id.favorListIcon);
            holder.titleView = view.findViewById(R.id.favorListTitle);
            holder.urlView = view.findViewById(R.id.favorListUrl);
            holder.checkView = view.findViewById(R.id.favorListCheck);
            if (MainActivity.customTypeface != null)
                BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        TabState item = getItem(position);
        holder.item = item;
        // The id test comes before the folder test, so an id 0 entry always shows as ".." with the
        // up icon.
        if (item.getId() == 0) {
            holder.iconView.setImageResource(R.drawable.grid_up);
            holder.titleView.setText("..");
            holder.urlView.setVisibility(View.GONE);
        } else if (item.isFolder()) {
            holder.iconView.setImageResource(R.drawable.folder_icon2);
            holder.titleView.setText(item.getTitle());
            holder.urlView.setVisibility(View.GONE);
        } else {
            // Both branches set an icon, so a reused view never keeps the previous row's bitmap.
            if (item.getIcon() != null) holder.iconView.setImageBitmap(item.getIcon());
            else holder.iconView.setImageResource(MainActivity.settings.getThemeAttrResourceId(R.attr.fast));
            holder.titleView.setText(item.getTitle());
            holder.urlView.setText(item.getPageUrl());
            // Made visible again because a reused view may come from a folder or up row that hid
            // it.
            holder.urlView.setVisibility(View.VISIBLE);
        }
        String title = item.getTitle();
        if (searchText != null && !searchText.isEmpty() && title != null) {
            // Matching ignores case; e.g. title "News Feed" and search "feed" give index 5, so the
            // span covers 5 to 9, the word "Feed".
            int index = title.toLowerCase(BrowserViewUtils.locale).indexOf(searchText.toLowerCase(BrowserViewUtils.locale));
            if (index > -1) {
                Spannable highlighted = new SpannableStringBuilder(title);
                highlighted.setSpan(highlightSpan, index, index + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // With no match the plain title set above stays in place.
                holder.titleView.setText(highlighted);
            }
        }
        // The check mark shows only in select mode, and then only for selected entries.
        holder.checkView.setVisibility(selectMode && item.isSelected() ? View.VISIBLE : View.GONE);
        return view;
    }
}
