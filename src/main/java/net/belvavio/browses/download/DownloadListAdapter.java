/*
 * Backs a list of HLS downloads, one row per HlsDownloadItem, and tracks the order in which the
 * user selects rows. Items are appended with addItem and drawn by getView. Each row shows either
 * the item's thumbnail or a colored extension badge, plus its name, its resolution or estimated
 * size, and its selection number. toggleSelection hands out selection numbers from
 * selectionCounter and from a pool of numbers freed by deselection. getSelectedItems returns the
 * selected items in that number order.
 */
package net.belvavio.browses.download;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.SquareImageView;

public class DownloadListAdapter extends BaseAdapter {
    /**
     * Built once and set as the background of every row's gradient view, so all rows share this
     * one drawable instance.
     */
    private final GradientDrawable gradient;
    private final int cornerRadius;
    /**
     * Pool of selection numbers freed by deselection, kept sorted ascending so the smallest free
     * number is handed out first.
     */
    private final ArrayList<Integer> selectedNumbers;
    /**
     * Highest selection number ever issued; it only grows, because freed numbers are reused from
     * selectedNumbers instead of lowering this counter.
     */
    public int selectionCounter = 0;
    private Context context;
    private ArrayList<HlsDownloadItem> items;
    /**
     * Row view references are held in fields and reassigned on every getView call, from a fresh
     * inflate or from the recycled row's ViewHolder.
     */
    private HlsDownloadItem currentItem;
    private SquareImageView thumbnailView;
    private FrameLayout mimeImageView;
    private TextView fileNameView, fileTypeView, selectNumView, resolutionView, mimeTextView;
    private RelativeLayout gradientView;

    public DownloadListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        this.selectedNumbers = new ArrayList<>();
        // Fades from opaque black at the bottom to fully transparent at the top, and setAlpha(230)
        // scales the whole drawable to 230 out of 255.
        gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor("#FF000000"), Color.parseColor("#00EFEFEF")});
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setAlpha(230);
        // Reads the static MainActivity.settings, so that object must exist before this adapter is
        // constructed.
        cornerRadius = MainActivity.settings.dpToPx(26);
    }

    /**
     * Gives each known extension its own fixed background color and gives every other extension
     * the default color. The result is a rounded rectangle that uses the adapter's cornerRadius.
     */
    private Drawable createBadgeDrawable(String mimeType) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(cornerRadius);
        String color;
        // Matches lowercase keys only, which is why getView lowercases the file type before
        // calling this.
        switch (mimeType) {
            case "ts":
                color = "d36cb4";
                break;
            case "mp4":
                color = "4666b0";
                break;
            default:
                color = "b3b3b3";
        }
        bg.setColor(Color.parseColor("#" + color));
        return bg;
    }

    /**
     * Collects every item with a selection number above zero and sorts the result ascending by
     * that number, so the list follows the order in which the user picked the rows.
     */
    public ArrayList<HlsDownloadItem> getSelectedItems() {
        ArrayList<HlsDownloadItem> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getSelectNum() > 0)
                selected.add(items.get(i));
        Collections.sort(selected, new Comparator<HlsDownloadItem>() {
            @Override
            public int compare(HlsDownloadItem a, HlsDownloadItem b) {
                return a.getSelectNum() < b.getSelectNum() ? -1 :
                        a.getSelectNum() > b.getSelectNum() ? 1 : 0;
            }
        });
        return selected;
    }

    public void addItem(HlsDownloadItem DownloadItem) {
        items.add(DownloadItem);
    }

    /**
     * Returns true if the row ends up selected. Deselecting sets the item's number to 0 and
     * returns that number to the pool. Selecting first reuses the smallest pooled number and only
     * then issues ++selectionCounter. Example: select A, B, C (numbers 1, 2, 3), deselect B (pool
     * [2]), then select D; D gets 2, and the next new selection gets 4.
     */
    public boolean toggleSelection(int position) {
        HlsDownloadItem removeItem = getItem(position);
        int selectNum = removeItem.getSelectNum();
        if (selectNum > 0) {
            removeItem.setSelectNum(0);
            selectedNumbers.add(selectNum);
            Collections.sort(selectedNumbers);
            return false;
        } else {
            // Pooled numbers are always positive, so the first entry is taken and removed.
            for (int i = 0; i < selectedNumbers.size(); i++) {
                if (selectedNumbers.get(i) > 0) {
                    removeItem.setSelectNum(selectedNumbers.get(i));
                    selectedNumbers.remove(i);
                    selectedNumbers.trimToSize();
                    return true;
                }
            }
            removeItem.setSelectNum(++selectionCounter);
            return true;
        }
    }

    /**
     * Releases the bitmaps of all items through each item's recycleThumbnail.
     */
    public void recycleThumbnails() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).recycleThumbnail();
        }
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HlsDownloadItem getItem(int position) {
        HlsDownloadItem item = null;
        try {
            item = items.get(position) != null ? items.get(position) : null;
        } catch (Exception e) {
        }
        return item;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates a new row only when there is no recycled view to reuse, and tags it with a
        // ViewHolder so later calls can skip the findViewById lookups.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.video_list, parent, false);
            Typeface typeface = MainActivity.customTypeface;
            if (typeface != null) BrowserViewUtils.applyTypeface(view, typeface);
            thumbnailView = view.findViewById(R.id.ivImage);
            mimeImageView = view.findViewById(R.id.mimeImage);
            fileNameView = view.findViewById(R.id.fileName);
            fileTypeView = view.findViewById(R.id.fileType);
            mimeTextView = view.findViewById(R.id.mimeText);
            gradientView = view.findViewById(R.id.fileGrad);
            selectNumView = view.findViewById(R.id.selectNum);
            resolutionView = view.findViewById(R.id.postIt);
            ViewHolder holder = new ViewHolder();
            holder.thumbnailView = thumbnailView;
            holder.mimeImageView = mimeImageView;
            holder.fileNameView = fileNameView;
            holder.fileTypeView = fileTypeView;
            holder.mimeTextView = mimeTextView;
            holder.gradientView = gradientView;
            holder.selectNumView = selectNumView;
            holder.resolutionView = resolutionView;
            view.setTag(holder);
        } else {
            ViewHolder holder = (ViewHolder) view.getTag();
            thumbnailView = holder.thumbnailView;
            mimeImageView = holder.mimeImageView;
            fileNameView = holder.fileNameView;
            fileTypeView = holder.fileTypeView;
            mimeTextView = holder.mimeTextView;
            gradientView = holder.gradientView;
            selectNumView = holder.selectNumView;
            resolutionView = holder.resolutionView;
        }
        // A null item leaves the recycled row's previous contents untouched.
        currentItem = getItem(position);
        if (currentItem != null) {
            // A loaded thumbnail hides the badge. Without one, the image is cleared and the badge
            // shows the extension, for example ".TS" on the ts color.
            if (currentItem.getThumbnail() != null) {
                thumbnailView.setImageBitmap(currentItem.getThumbnail());
                mimeImageView.setBackground(null);
                mimeTextView.setText(null);
            } else {
                thumbnailView.setImageBitmap(null);
                mimeTextView.setText("." + currentItem.getFileType().toUpperCase());
                mimeImageView.setBackground(createBadgeDrawable(currentItem.getFileType().toLowerCase()));
            }
            // Shows the type with a leading dot, such as ".mp4", and shows nothing for an empty
            // type.
            if (!currentItem.getFileType().equals("")) {
                fileTypeView.setText("." + currentItem.getFileType());
            } else {
                fileTypeView.setText("");
            }
            gradientView.setBackground(gradient);
            fileNameView.setText(currentItem.getFileName());
            // A known height such as 720 displays as "720p". Otherwise the estimated byte size is
            // shown, formatted by settings.
            if (currentItem.getVideoHeight() > 0)
                resolutionView.setText(currentItem.getVideoHeight() + "p");
            else
                resolutionView.setText(MainActivity.settings.formatSize(currentItem.getEstimatedSize()));

            // Only selected rows show their number; unselected rows hide the view with GONE.
            if (currentItem.getSelectNum() > 0) {
                selectNumView.setText(String.format(BrowserViewUtils.locale, "%d", currentItem.getSelectNum()));
                selectNumView.setVisibility(View.VISIBLE);
            } else {
                selectNumView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private class ViewHolder {
        private SquareImageView thumbnailView;
        private FrameLayout mimeImageView;
        private TextView fileNameView, fileTypeView, selectNumView, resolutionView, mimeTextView;
        private RelativeLayout gradientView;
    }
}
