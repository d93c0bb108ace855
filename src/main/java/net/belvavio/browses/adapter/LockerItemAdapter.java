/*
 * Feeds a grid of stored files. A file with a bitmap shows it as a thumbnail; otherwise a coloured
 * badge shows its extension. Each cell also shows the file's name and extension over a gradient.
 * In selection mode each cell shows a checkbox and, when selected, an overlay. toggleSelection
 * numbers selections in picking order, reusing the smallest number freed by a deselection, and
 * sets the item's cache-enabled flag to match, which getView reads as the checkbox state.
 * clearSelection resets every number, flag and the counter and redraws, and getSelectedItems
 * returns the selected items sorted by number.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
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
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.SquareImageView;

public class LockerItemAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Index 0 means unselected; a positive index is the item's order number.
     */
    private final ArrayList<ImageLoader> items;
    /**
     * Numbers freed by deselection, sorted ascending and all positive, so the first is the
     * smallest free one.
     */
    private final ArrayList<Integer> selectedOrders;
    /**
     * One drawable shared by every cell: opaque black at the bottom fading to a nearly transparent
     * light grey at the top, at alpha 230 of 255.
     */
    private final GradientDrawable gradientBackground;
    private ImageLoader currentItem;
    private SquareImageView thumbnail;
    private View mimeLayout;
    private RelativeLayout folderGradient;
    private TextView mimeText, folderName, folderType;
    private CheckBox checkBox;
    private ImageView selectView;
    /**
     * Changed through setSelectionMode, which redraws the grid.
     */
    private boolean selectionMode;
    /**
     * Corner radius of the extension badge in pixels, worked out once from 26 dp.
     */
    private final int cornerRadius;
    
    /**
     * The highest number handed out since the last clearSelection; deselection does not lower it.
     */
    public int selectCounter = 0;

    public LockerItemAdapter(Context context, BrowserUtils browserUtils) {
        this.context = context;
        items = new ArrayList<>();
        selectedOrders = new ArrayList<>();
        selectionMode = false;
        gradientBackground = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.parseColor("#FF000000"), Color.parseColor("#00EFEFEF")}
        );
        gradientBackground.setShape(GradientDrawable.RECTANGLE);
        gradientBackground.setAlpha(230);
        cornerRadius = browserUtils.dpToPx(26);
    }

    private Drawable createMimeBackground(String ext) {
        // A new drawable is built on each call, so no two cells share a badge background.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        
        // The extension must be lower case, as getView passes it; any extension not listed gets
        // grey b3b3b3, and a null extension makes the switch throw NullPointerException.
        String color = switch (ext) {
            case "zip" -> "efc075";
            case "doc" -> "666666";
            case "hwp" -> "4080bb";
            case "xls" -> "00a199";
            case "pdf" -> "78bce2";
            case "ppt" -> "e3563d";
            case "apk" -> "808080";
            case "psd" -> "4666b0";
            case "txt" -> "73b75a";
            case "mp3" -> "d36cb4";
            case "ogg" -> "b64c92";
            case "wav" -> "a83f24";
            default -> "b3b3b3";
        };
        
        drawable.setColor(Color.parseColor("#" + color));
        return drawable;
    }

    public ArrayList<ImageLoader> getItems() {
        return items;
    }

    public void addItem(ImageLoader item) {
        items.add(item);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public boolean toggleSelection(int position) {
        ImageLoader item = getItem(position);
        // Example: with A=1, B=2 and the counter at 2, deselecting A returns false, clears its
        // cache flag and leaves the pool [1]. Selecting C then takes 1, and selecting D raises the
        // counter to 3. The position must be valid, as getItem returns null otherwise.
        final int orderIndex = item.getIndex();
        if (orderIndex > 0) {
            item.setIndex(0);
            selectedOrders.add(orderIndex);
            Collections.sort(selectedOrders);
            item.setCacheEnabled(false);
            return false;
        }
        
        boolean foundOrder = false;
        // The first positive entry of the sorted pool is its smallest, so freed numbers are reused
        // lowest first.
        for (int i = 0; i < selectedOrders.size(); i++) {
            if (selectedOrders.get(i) > 0) {
                item.setIndex(selectedOrders.get(i));
                selectedOrders.remove(i);
                selectedOrders.trimToSize();
                foundOrder = true;
                break;
            }
        }
        
        if (!foundOrder) {
            selectCounter++;
            item.setIndex(selectCounter);
        }
        // Set on every selection, so getView shows the checkbox checked for selected items.
        item.setCacheEnabled(true);
        return true;
    }

    public int indexOfItem(ImageLoader item) {
        return items.indexOf(item);
    }

    public ArrayList<ImageLoader> getSelectedItems() {
        ArrayList<ImageLoader> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIndex() > 0) {
                selected.add(items.get(i));
            }
        }
        
        // Ascending by order number, so the first element is the earliest pick still selected.
        Collections.sort(selected, new Comparator<ImageLoader>() {
            @Override
            public int compare(ImageLoader o1, ImageLoader o2) {
                return Integer.compare(o1.getIndex(), o2.getIndex());
            }
        });
        return selected;
    }

    public void removeItem(ImageLoader item) {
        // Only the list changes; the grid is not redrawn here.
        items.remove(item);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void clearItems() {
        // Selection state is kept; the counter and pool are not reset here.
        items.clear();
    }

    public void clearSelection() {
        selectCounter = 0;
        selectedOrders.clear();
        // The cache flag is cleared along with the number, so every checkbox shows unchecked after
        // the redraw.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setIndex(0);
            items.get(i).setCacheEnabled(false);
        }
        notifyDataSetChanged();
    }

    public void trimItems() {
        // Shrinks the list's capacity to its size; the contents stay the same.
        items.trimToSize();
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
        // A new cell is inflated with the app typeface, if one is set, and its eight views go into
        // a holder on the tag.
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.locker_list, parent, false);
            Typeface typeface = MainActivity.customTypeface;
            if (typeface != null) {
                BrowserViewUtils.applyTypeface(v, typeface);
            }

            thumbnail = v.findViewById(R.id.ivImage);
            mimeLayout = (FrameLayout) v.findViewById(R.id.mimeImage);
            folderGradient = v.findViewById(R.id.folderGrad);
            folderName = v.findViewById(R.id.folderName);
            folderType = v.findViewById(R.id.folderType);
            mimeText = v.findViewById(R.id.mimeText);
            checkBox = v.findViewById(R.id.img_check);
            selectView = v.findViewById(R.id.selectView);

            ItemViewHolder viewHolder = new ItemViewHolder();
            viewHolder.thumbnail = thumbnail;
            viewHolder.mimeLayout = mimeLayout;
            viewHolder.folderGradient = folderGradient;
            viewHolder.folderName = folderName;
            viewHolder.folderType = folderType;
            viewHolder.mimeText = mimeText;
            viewHolder.checkBox = checkBox;
            viewHolder.selectView = selectView;
            v.setTag(viewHolder);
        } else {
            ItemViewHolder viewHolder = (ItemViewHolder) v.getTag();
            thumbnail = viewHolder.thumbnail;
            mimeLayout = viewHolder.mimeLayout;
            folderGradient = viewHolder.folderGradient;
            folderName = viewHolder.folderName;
            folderType = viewHolder.folderType;
            mimeText = viewHolder.mimeText;
            checkBox = viewHolder.checkBox;
            selectView = viewHolder.selectView;
        }

        currentItem = getItem(position);
        if (currentItem != null) {
            if (isSelectionMode()) {
                checkBox.setVisibility(View.VISIBLE);
                // The checkbox mirrors the cache flag, which toggleSelection and clearSelection
                // keep in step with selection.
                checkBox.setChecked(currentItem.isCacheEnabled());

                if (currentItem.getIndex() > 0) {
                    selectView.setVisibility(View.VISIBLE);
                } else {
                    selectView.setVisibility(View.GONE);
                }
            } else {
                // Outside selection mode the overlay and the checkbox are both hidden, whatever
                // the item's number.
                selectView.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            }

            // Set up thumbnail
            Bitmap bitmap = currentItem.getBitmap();
            if (bitmap != null) {
                // A thumbnail replaces the badge, so the badge background is dropped and the badge
                // hidden.
                mimeLayout.setBackground(null);
                mimeLayout.setVisibility(View.GONE);

                // Bitmaps that isLargeBitmap flags are drawn on a software layer.
                if (BitmapUtils.isLargeBitmap(bitmap.getWidth(), bitmap.getHeight())) {
                    thumbnail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                thumbnail.setImageBitmap(bitmap);
                thumbnail.setVisibility(View.VISIBLE);
            } else if (!currentItem.isAnimated()) {
                thumbnail.setImageBitmap(null);
                // INVISIBLE, unlike GONE, keeps the thumbnail's space in the layout.
                thumbnail.setVisibility(View.INVISIBLE);
                String fileExt = currentItem.getExtension();
                
                // For example the extension "pdf" gives the label ".PDF" and the pdf colour; the
                // extension must not be null.
                mimeText.setText("." + fileExt.toUpperCase());
                mimeLayout.setBackground(createMimeBackground(fileExt.toLowerCase()));
                mimeLayout.setVisibility(View.VISIBLE);
            } else {
                // For an animated file without a bitmap only the label text is set; thumbnail and
                // badge visibility are left as they are.
                mimeText.setText("." + currentItem.getExtension().toUpperCase());
            }

            String extension = currentItem.getExtension();
            // An empty extension gives an empty type label; otherwise the extension is shown in
            // its own case, as in ".mp3".
            folderType.setText(extension.equals("") ? "" : "." + currentItem.getExtension());

            folderGradient.setBackground(gradientBackground);
            folderName.setText(currentItem.getName());
        }

        return v;
    }

    /**
     * Holds the eight child views of one cell, stored as its tag.
     */
    private class ItemViewHolder {
        private SquareImageView thumbnail;
        private View mimeLayout;
        private RelativeLayout folderGradient;
        private TextView folderName;
        private TextView folderType;
        private TextView mimeText;
        private CheckBox checkBox;
        private ImageView selectView;
    }
}
