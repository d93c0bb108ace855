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
import net.belvavio.browses.model.TabState;

/**
 * Grid of TabState tiles, used by the home quick-access grid and by each page of the bookmark
 * grid. The home grid ends with its "add" tile, and in bookmark pages id 0 is the "up" entry.
 */
public class HomeGridAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<TabState> items = new ArrayList<>();
    private boolean selectMode = false;
    private boolean iconLoading = false;
    private boolean homeMode = false;

    public HomeGridAdapter(Context context) {
        this.context = context;
    }

    public class ItemHolder {
        private ImageView iconView;
        private TextView titleView;
        private View checkView;
        public TabState item;
    }

    /**
     * Home mode shows the quick-access grid, which has no pages, so every bound tile loads its
     * favicon. Bookmark pages load only once setIconLoading(true) is called for their page.
     */
    public void setHomeMode(boolean homeMode) {
        this.homeMode = homeMode;
    }

    public void setIconLoading(boolean iconLoading) {
        this.iconLoading = iconLoading;
    }

    /**
     * Keeps the caller's list, so addItem, removeItem and setAddItemEnabled change that list too;
     * does not notify.
     */
    public void setItems(ArrayList<TabState> items) {
        this.items = items;
    }

    /**
     * Takes one page of the shared list into this adapter's own list; e.g. page size 20 and page 2
     * take items 40 to 59, fewer at the list end.
     */
    public void setPage(ArrayList<TabState> allItems, int pageSize, int page) {
        // A fresh list, so edits to one page never touch the shared list; a page past the end
        // comes out empty.
        items = new ArrayList<>();
        int start = page * pageSize;
        int limit = start + pageSize;
        while (start < allItems.size() && start < limit) {
            items.add(allItems.get(start));
            start++;
        }
    }

    public ArrayList<TabState> getItems() {
        return items;
    }

    /**
     * Appends the "add" tile, or removes it again.
     */
    public void setAddItemEnabled(boolean enabled) {
        // Only the last item is checked, so the add tile must stay at the end to be found and
        // removed; calling this twice never adds a second one.
        boolean present = items.size() > 0 && items.get(items.size() - 1).isAddTile();
        if (enabled && !present) {
            TabState addItem = new TabState();
            addItem.setAddTile(true);
            items.add(addItem);
        } else if (!enabled && present) {
            items.remove(items.size() - 1);
        }
    }

    public void addItem(TabState item) {
        items.add(item);
    }

    public void insertItem(int index, TabState item) {
        items.add(index, item);
    }

    public void removeItem(TabState item) {
        items.remove(item);
    }

    public void removeAt(int index) {
        items.remove(index);
    }

    public void refreshItems() {
        // trimToSize only drops spare capacity; the contents are unchanged.
        items.trimToSize();
        notifyDataSetChanged();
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
            for (int i = 0; i < items.size(); i++) items.get(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        TabState item = getItem(position);
        // Out-of-range positions give null from getItem and are ignored.
        if (item == null) return;
        item.setSelected(!item.isSelected());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    @Override
    public TabState getItem(int position) {
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemHolder holder;
        // Views are recycled: a new view gets its holder stored in the tag, a reused one takes it
        // back, so the lookups run once per view.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.home_grid_item, parent, false);
            holder = new ItemHolder();
            holder.iconView = view.findViewById(R.id.gridIcon);
            holder.titleView = view.findViewById(R.id.gridTitle);
            holder.checkView = view.findViewById(R.id.gridCheck);
            if (MainActivity.customTypeface != null) holder.titleView.setTypeface(MainActivity.customTypeface);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }
        TabState item = getItem(position);
        holder.item = item;
        // Only an out-of-range position gives null; the view keeps whatever it showed last.
        if (item == null) return view;
        // The add tile is tested first. Id 0 means "up" only outside home mode; on the home grid
        // an id-0 item is an ordinary tile.
        if (item.isAddTile()) {
            holder.iconView.setImageResource(R.drawable.grid_add);
            holder.titleView.setText(null);
        } else if (!homeMode && item.getId() == 0) {
            holder.iconView.setImageResource(R.drawable.grid_up);
            holder.titleView.setText("..");
        } else if (!homeMode && item.isFolder()) {
            holder.iconView.setImageResource(R.drawable.folder_icon2);
            holder.titleView.setText(item.getTitle());
        } else {
            // isLoadStarted stops repeated binds during scrolling from starting a second load for
            // the same tile.
            if ((homeMode || iconLoading) && !item.isLoadStarted())
                item.loadFavicon(item.getPageUrl(), this);
            // Until the favicon is there, the theme's placeholder is shown.
            if (item.getIcon() != null) holder.iconView.setImageBitmap(item.getIcon());
            else holder.iconView.setImageResource(MainActivity.settings.getThemeAttrResourceId(R.attr.fast));
            holder.titleView.setText(item.getTitle());
        }
        // The check mark stays hidden outside select mode even if the item is still marked
        // selected.
        holder.checkView.setVisibility(selectMode && item.isSelected() ? View.VISIBLE : View.GONE);
        return view;
    }
}
