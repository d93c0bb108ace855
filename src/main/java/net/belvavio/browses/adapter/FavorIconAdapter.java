/*
 * Holds a list of icon entries and renders each one as an inflated icon cell for a list or grid
 * widget. addEntry builds an entry and resolves a theme resource id from an index through the
 * adapter's context; entries can also be inserted, removed or cleared directly. getView reuses
 * cells through a tag holder, which also records the entry bound to the cell.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.BrowserUtils;

public class FavorIconAdapter extends BaseAdapter {
    private List<FavorItem> items;
    /**
     * selectedItem and iconView are reassigned in every getView call and are read only within that
     * call.
     */
    private FavorItem selectedItem;
    private ImageView iconView;
    private Context context;
    public FavorIconAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }
    private void appendItem(FavorItem item) {
        items.add(item);
    }
    public int indexOfItem(FavorItem item) {
        return items.indexOf(item);
    }
    public List<FavorItem> getItems() {
        return items;
    }
    public void addEntry(int index, String text) {
        FavorItem favorItem = new FavorItem();
        favorItem.setIconIndex(index);
        favorItem.setTitle(text);
        appendItem(favorItem);
    }

    /**
     * The position must lie between 0 and the item count, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void insertItem(int position, FavorItem item) {
        items.add(position, item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * FavorItem does not override equals, so this removes that exact instance if it is present.
     */
    public void removeItem(FavorItem item) {
        items.remove(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FavorItem getItem(int position) {
        // An out-of-range position is swallowed and yields null instead of an exception.
        FavorItem favorItem = null;
        try {
            if (items.get(position) != null) favorItem = items.get(position);
        } catch (Exception ignored) {
        }
        return favorItem;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        FavorHolder favorHolder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.favor_icon, viewGroup, false);
            iconView = view.findViewById(R.id.fIconImage);
            favorHolder = new FavorHolder();
            favorHolder.iconView = iconView;
            view.setTag(favorHolder);
        } else {
            // A recycled cell keeps its holder in the tag, so the image view is not looked up
            // again.
            favorHolder = (FavorHolder) view.getTag();
            iconView = favorHolder.iconView;
        }
        selectedItem = getItem(position);
        favorHolder.item = selectedItem;
        // A null entry leaves whatever image the recycled cell last showed.
        if (selectedItem != null) iconView.setImageResource(selectedItem.getIconResId());
        return view;
    }

    public class FavorHolder {
        private ImageView iconView;
        public FavorItem item;
    }

    /**
     * This is an inner, non-static class, so each entry belongs to an adapter instance, and
     * setIconIndex uses that adapter's context.
     */
    public class FavorItem {
        private int iconResId;
        private String title;

        FavorItem() {}

        public int getIconResId() {
            return iconResId;
        }

        public void setIconIndex(int iconIndex) {
            iconResId = BrowserUtils.getThemeResourceId(context, iconIndex);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
