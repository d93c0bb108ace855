/*
 * Feeds a grid of images and folders and numbers the selected images in the order they were
 * picked. toggleSelection gives a newly selected item the smallest number freed by an earlier
 * deselection, or else the next counter value, and a deselected item returns its number to that
 * pool, so numbers stay compact. getSelectedItems and getOrderedSelection return selected items
 * sorted by number: the first takes them from the grid's items, the second from selectionOrder,
 * which callers fill through getSelectionOrder. getView marks folder entries, those with a
 * non-null getSkipMemoryCache, with a gradient, name and count, and shows the number badge only on
 * selected non-folder entries.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.model.ImageLoader;
import net.belvavio.browses.utils.BitmapUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.SquareImageView;

public class ImageGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * Index 0 means unselected; a positive index is the item's order number.
     */
    private final ArrayList<ImageLoader> items;
    /**
     * Nothing in this class adds to this list; callers fill it through getSelectionOrder,
     * deselectAll clears it and undoLastSelection shortens it.
     */
    private final ArrayList<ImageLoader> selectionOrder;
    /**
     * Numbers freed by deselection, kept sorted ascending. Only positive indexes are ever added,
     * so every entry is positive.
     */
    private final ArrayList<Integer> selectedOrders;
    /**
     * One drawable shared by all folder cells: opaque black at the bottom fading to a nearly
     * transparent light grey at the top, at alpha 230 of 255.
     */
    private final GradientDrawable gradientBackground;
    private ImageLoader currentItem;
    private SquareImageView thumbnail;
    private RelativeLayout folderGradient;
    private ImageView formatIcon;
    private TextView selectNumView, folderNameView, folderCountView;
    /**
     * The highest number handed out since the last deselectAll; deselection does not lower it.
     */
    public int selectCounter = 0;

    public ImageGridAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        selectionOrder = new ArrayList<>();
        selectedOrders = new ArrayList<>();
        gradientBackground = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.parseColor("#FF000000"), Color.parseColor("#00EFEFEF")}
        );
        gradientBackground.setShape(GradientDrawable.RECTANGLE);
        gradientBackground.setAlpha(230);
    }

    public ArrayList<ImageLoader> getItems() {
        // Returns the live list, so the caller's changes show in the grid after
        // notifyDataSetChanged.
        return items;
    }

    public void addItem(ImageLoader item) {
        items.add(item);
    }

    public boolean toggleSelection(int position) {
        ImageLoader item = getItem(position);
        // Example: with A=1, B=2, C=3 and the counter at 3, deselecting B returns false and leaves
        // the pool [2]. Selecting D then takes 2 and empties the pool, and selecting E raises the
        // counter to 4. The position must be valid, as getItem returns null otherwise.
        final int orderIndex = item.getIndex();
        if (orderIndex > 0) {
            item.setIndex(0);
            selectedOrders.add(orderIndex);
            Collections.sort(selectedOrders);
            return false;
        }
        // The pool is sorted and holds only positive numbers, so the first pass of this loop
        // always takes its smallest entry.
        for (int i = 0; i < selectedOrders.size(); i++) {
            if (selectedOrders.get(i) > 0) {
                item.setIndex(selectedOrders.get(i));
                selectedOrders.remove(i);
                selectedOrders.trimToSize();
                return true;
            }
        }
        // With no freed number left, a fresh one past all numbers handed out so far is used.
        selectCounter++;
        item.setIndex(selectCounter);
        return true;
    }

    public ArrayList<ImageLoader> getOrderedSelection() {
        // Only items in selectionOrder are considered, even ones no longer among the grid's items.
        ArrayList<ImageLoader> selected = new ArrayList<>();
        for (int i = 0; i < selectionOrder.size(); i++) {
            if (selectionOrder.get(i).getIndex() > 0)
                selected.add(selectionOrder.get(i));
        }
        // Ascending by order number; equal numbers keep their relative order, as Collections.sort
        // is stable.
        Collections.sort(selected, new Comparator<ImageLoader>() {
            @Override
            public int compare(ImageLoader o1, ImageLoader o2) {
                if (o1.getIndex() < o2.getIndex()) {
                    return -1;
                } else if (o1.getIndex() > o2.getIndex()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return selected;
    }

    public ArrayList<ImageLoader> getSelectionOrder() {
        return selectionOrder;
    }

    public ArrayList<ImageLoader> getSelectedItems() {
        ArrayList<ImageLoader> selected = new ArrayList<>();
        // Same selection and sort as getOrderedSelection, but drawn from the grid's items.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIndex() > 0)
                selected.add(items.get(i));
        }
        Collections.sort(selected, new Comparator<ImageLoader>() {
            @Override
            public int compare(ImageLoader o1, ImageLoader o2) {
                if (o1.getIndex() < o2.getIndex()) {
                    return -1;
                } else if (o1.getIndex() > o2.getIndex()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return selected;
    }

    public void undoLastSelection() {
        // The highest-numbered entry of selectionOrder is the latest pick; with nothing selected
        // there, the get below throws IndexOutOfBoundsException.
        ArrayList<ImageLoader> selectedItems = getOrderedSelection();
        ImageLoader lastItem = selectedItems.get(selectedItems.size() - 1);
        selectionOrder.remove(lastItem);
        selectionOrder.trimToSize();
        // The item is deselected only if it is still in the grid, which also returns its number to
        // the pool; otherwise its number stays set.
        if (items.contains(lastItem)) {
            toggleSelection(items.indexOf(lastItem));
        }
    }

    public void clearItems() {
        // Selection state is kept: the counter, the pool and selectionOrder are not reset.
        items.clear();
    }

    /**
     * Deselects everything: every item's order number, the picking order, the freed numbers and
     * the counter are cleared.
     */
    public void deselectAll() {
        for (ImageLoader item : items) item.setIndex(0);
        selectionOrder.clear();
        selectedOrders.clear();
        selectCounter = 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ImageLoader getItem(int position) {
        // Returns null instead of throwing for an out-of-range position or a null entry.
        ImageLoader item = null;
        try {
            if (items.get(position) != null) {
                item = items.get(position);
            }
        } catch (Exception e) {
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A new cell is inflated with the app typeface, if one is set, and its views go into a
        // holder on the tag for reuse.
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.image_list, parent, false);
            Typeface typeface = MainActivity.customTypeface;
            if (typeface != null) {
                BrowserViewUtils.applyTypeface(v, typeface);
            }

            thumbnail = v.findViewById(R.id.ivImage);
            formatIcon = v.findViewById(R.id.formatIcon);
            selectNumView = v.findViewById(R.id.selectNum);
            folderGradient = v.findViewById(R.id.folderGrad);
            folderNameView = v.findViewById(R.id.folderName);
            folderCountView = v.findViewById(R.id.folderCount);

            ImageViewHolder viewHolder = new ImageViewHolder();
            viewHolder.thumbnail = thumbnail;
            viewHolder.formatIcon = formatIcon;
            viewHolder.selectNumView = selectNumView;
            viewHolder.folderGradient = folderGradient;
            viewHolder.folderNameView = folderNameView;
            viewHolder.folderCountView = folderCountView;
            v.setTag(viewHolder);
        } else {
            ImageViewHolder viewHolder = (ImageViewHolder) v.getTag();
            thumbnail = viewHolder.thumbnail;
            formatIcon = viewHolder.formatIcon;
            selectNumView = viewHolder.selectNumView;
            folderGradient = viewHolder.folderGradient;
            folderNameView = viewHolder.folderNameView;
            folderCountView = viewHolder.folderCountView;
        }

        currentItem = getItem(position);
        if (currentItem != null) {
            // Set up thumbnail
            if (currentItem.getBitmap() != null) {
                Bitmap bitmap = currentItem.getBitmap();
                // Bitmaps that BitmapUtils.isLargeBitmap flags are drawn on a software layer.
                if (BitmapUtils.isLargeBitmap(bitmap.getWidth(), bitmap.getHeight())) {
                    thumbnail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                thumbnail.setImageBitmap(bitmap);
            } else {
                // Clears any image a recycled cell still shows.
                thumbnail.setImageBitmap(null);
            }

            // Set up folder display
            if (currentItem.getSkipMemoryCache() != null) {
                // The folder name is the last path segment: "/storage/Pictures/Camera" gives
                // "Camera", and a trailing slash changes nothing because split drops trailing
                // empty strings.
                String[] pathSegments = currentItem.getUrl().split("/");
                String folderName = pathSegments[pathSegments.length - 1];
                folderNameView.setText(folderName);
                // For folder entries the getWidth value is shown as the count, formatted with the
                // app locale.
                folderCountView.setText(String.format(BrowserViewUtils.locale, "%d", currentItem.getWidth()));
                folderGradient.setBackground(gradientBackground);
                folderGradient.setVisibility(View.VISIBLE);
            } else {
                folderGradient.setBackground(null);
                folderGradient.setVisibility(View.GONE);
            }

            // Set GIF icon visibility
            if (currentItem.getExtension() != null && currentItem.getExtension().equals("gif")) {
                // The check is case-sensitive: only the exact extension "gif" shows the icon.
                formatIcon.setVisibility(View.VISIBLE);
            } else {
                formatIcon.setVisibility(View.GONE);
            }

            // Set selection number visibility
            if (currentItem.getIndex() > 0 && currentItem.getSkipMemoryCache() == null) {
                // Folders never show a number, even with a positive index.
                selectNumView.setText(String.format(BrowserViewUtils.locale, "%d", currentItem.getIndex()));
                selectNumView.setVisibility(View.VISIBLE);
            } else {
                selectNumView.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Holds the six child views of one cell, stored as the cell's tag.
     */
    private class ImageViewHolder {
        private SquareImageView thumbnail;
        private RelativeLayout folderGradient;
        private ImageView formatIcon;
        private TextView selectNumView, folderNameView, folderCountView;
    }
}
