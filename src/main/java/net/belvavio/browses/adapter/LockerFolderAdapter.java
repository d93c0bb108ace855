/*
 * Shows DownloadItem entries as folder tiles whose icon and label depend on the entry's finished
 * and cancelled flags. An unfinished entry shows its file name with folder_icon2, or, if
 * cancelled, with the drawable from the theme's sdCard attribute. A finished entry hides the name
 * and shows folder_icon5. currentPath is only stored and returned for callers; nothing here reads
 * it.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.model.DownloadItem;
import net.belvavio.browses.utils.BrowserUtils;

public class LockerFolderAdapter extends BaseAdapter {
    private Context context;
    /**
     * Entries are shown in the order they were added; addFolder and clearFolders do not redraw, so
     * callers call notifyDataSetChanged.
     */
    private ArrayList<DownloadItem> folders;
    private DownloadItem currentFolder;
    private TextView folderName;
    private ImageView folderImage;
    private String currentPath;

    public String getCurrentPath() {
        return currentPath;
    }
    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public LockerFolderAdapter(Context context) {
        this.context = context;
        folders = new ArrayList<>();
    }

    public void addFolder(DownloadItem item) {
        folders.add(item);
    }

    public void clearFolders() {
        folders.clear();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public DownloadItem getItem(int position) {
        // Returns null instead of throwing for an out-of-range position or a null entry.
        DownloadItem item = null;
        try {
            if(folders.get(position)!=null) {
                item = folders.get(position);
            }
        }catch (Exception e) {
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Every tile reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        // A new tile is inflated; only its name view takes the app typeface, and both views go
        // into a holder on the tag.
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.locker_folder_list, parent, false);

            folderImage = v.findViewById(R.id.folderImage);
            folderName = v.findViewById(R.id.folderName);
            Typeface typeface = MainActivity.customTypeface;
            if (typeface != null) {
                folderName.setTypeface(typeface);
            }

            FolderViewHolder viewHolder = new FolderViewHolder();
            viewHolder.nameView = folderName;
            viewHolder.imageView = folderImage;
            v.setTag(viewHolder);
        } else {
            FolderViewHolder viewHolder = (FolderViewHolder) v.getTag();

            folderName = viewHolder.nameView;
            folderImage = viewHolder.imageView;
        }

        currentFolder = getItem(position);
        if(currentFolder!=null) {

            if (!currentFolder.isFinished()) {
                folderName.setText(currentFolder.getFileName());
                folderName.setVisibility(View.VISIBLE);
                if (!currentFolder.isCancelled()) {
                    folderImage.setBackgroundResource(R.drawable.folder_icon2);
                } else {
                    // The sdCard attribute is resolved against the current theme, so this icon
                    // follows the theme.
                    folderImage.setBackgroundResource(BrowserUtils.getThemeResourceId(context, R.attr.sdCard) );
                }
            } else {
                // Clearing the text keeps a recycled tile from showing a previous name.
                folderName.setText(null);
                folderName.setVisibility(View.GONE);
                folderImage.setBackgroundResource(R.drawable.folder_icon5);
            }
        }

        return v;
    }

    /**
     * Holds a tile's name and image views, stored as its tag.
     */
    public class FolderViewHolder {
        private TextView nameView;
        private ImageView imageView;
    }
}
