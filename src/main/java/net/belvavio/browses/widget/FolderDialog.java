/*
 * Shows a folder picker dialog as a three-column grid of subfolders that the user walks by tapping
 * entries. The adapter holds the current path and currentDir mirrors it. Each navigation clears
 * the adapter, sets the new path, retitles the dialog and calls loadFolder. loadFolder lists a
 * back entry or an SD Card shortcut first, then the visible subdirectories. setCurrentDirectory or
 * setCurrentPath must run before show(), which reads currentDir.
 */
package net.belvavio.browses.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.io.File;
import java.util.Arrays;

import net.belvavio.browses.LockerActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.adapter.LockerFolderAdapter;
import net.belvavio.browses.model.DownloadItem;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.StoragePaths;

public class FolderDialog extends MessageDialog {
    private final LockerFolderAdapter adapter;
    private final File rootDir;
    private final Activity activity;
    /**
     * Kept in step with the adapter's current path: setCurrentDirectory and the grid click handler
     * update both together.
     */
    private File currentDir;
    /**
     * Absolute path of the app's folder under the first storage directory from StoragePaths. It is
     * null when no storage path exists, the folder is not a directory, or the lookup throws.
     */
    private String sdCardPath;
    /**
     * When true, the back entry inside the SD Card folder leads to that folder's real parent
     * instead of back to rootDir.
     */
    private boolean showParent = false;

    public FolderDialog(Context context) {
        this(context, null);
    }

    public FolderDialog(Context context, String title) {
        super(context, title);
        activity = (Activity)context;
        rootDir = Environment.getExternalStorageDirectory();
        String[] storagePaths = StoragePaths.getStorageDirectories(context);
        // App folder on the first listed storage, used as the "SD Card" entry
        F:{
            // After a successful lookup, the labelled break skips the final null assignment. That
            // line therefore runs only when the array is empty or an exception was caught.
            if (storagePaths.length > 0) try {
                File prvFolder = new File(storagePaths[0] + "/Android/data/net.belvavio.browses");
                if (prvFolder.isDirectory())
                    sdCardPath = prvFolder.getAbsolutePath();
                else sdCardPath = null;
                break F;
            } catch (Exception e) {
                sdCardPath = null;
            }
            sdCardPath = null;
        }
        adapter = new LockerFolderAdapter(context);
    }
    /**
     * Returns the children sorted with LockerActivity's name comparator, or null when listFiles
     * fails, as it does for a plain file or an unreadable directory.
     */
    private File[] listSortedFiles(File parent) {
        final File[] files = parent.listFiles();
        if(files == null) return null;
        final LockerActivity.NameComparator nc = new LockerActivity.NameComparator();
        Arrays.sort(files, nc);
        return files;
    }
    /**
     * Only appends, so callers clear the adapter first. The top entry is chosen from the adapter's
     * current path, not from parent, so that path must already point at parent.
     */
    private void loadFolder(final File parent) {
        final File[] files = listSortedFiles(parent);
        // A failed listing returns before notifyDataSetChanged, so the grid keeps whatever the
        // caller left in the adapter.
        if(files == null) return;
        final String currentPath = adapter.getCurrentPath();
        if(!currentPath.equals(rootDir.getAbsolutePath())) {
            final DownloadItem com = new DownloadItem();
            com.setFinished(true);
            // Example: inside sdCardPath with showParent false, the back entry points at rootDir.
            // Anywhere else, it points at currentDir's parent.
            if(showParent || !currentPath.equals(sdCardPath))
                com.setFile(currentDir.getParentFile());
            else com.setFile(rootDir);
            adapter.addFolder(com);
        } else if(sdCardPath != null) {
            final DownloadItem com = new DownloadItem();
            com.setFileName("SD Card");
            com.setFile(new File(sdCardPath));
            com.setCancelled(true);
            adapter.addFolder(com);
        }
        for (int i = 0; i < files.length; i++) {
            if(files[i] == null) continue;
            // Keeps only directories that can be listed and whose names do not start with a dot.
            // Plain files return null from listFiles() and are skipped.
            if(files[i].listFiles() == null || files[i].getName().startsWith(".")) continue;
            final DownloadItem com = new DownloadItem();
            // The last path segment becomes the label, e.g. "/storage/emulated/0/Download" gives
            // "Download".
            String[] path = files[i].getAbsolutePath().split("(/)");
            com.setFileName(path[path.length-1]);
            com.setFile(files[i]);
            adapter.addFolder(com);
        }
        adapter.notifyDataSetChanged();
    }
    public void setCurrentDirectory(File dir) {
        // A path that does not exist falls back to the public Downloads folder. mkdir creates only
        // its last level.
        if (!dir.exists()) {
        	dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.isDirectory()) dir.mkdir();
        }
        currentDir = dir;
        adapter.setCurrentPath(dir.getAbsolutePath());
    }

    public void setShowParent(boolean showParent) {
        this.showParent = showParent;
    }

    public void setCurrentPath(String path) {
        setCurrentDirectory(new File(path));
    }

    public LockerFolderAdapter getAdapter() {
        return adapter;
    }

    public String getCurrentPath() {
        return adapter.getCurrentPath();
    }
    @Override
    public void show() {
        // A new grid and click listener are built on every show() call and installed as the
        // dialog's custom view.
        GridView girdFolder = new GridView(activity);
        girdFolder.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        girdFolder.setBackgroundColor(BrowserUtils.getThemeColor(activity, R.attr.setBackgroundUI));
        girdFolder.setNumColumns(3);
        girdFolder.setVerticalSpacing(3);
        girdFolder.setHorizontalSpacing(3);
        girdFolder.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        girdFolder.setGravity(Gravity.CENTER);
        girdFolder.setAdapter(adapter);
        girdFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                DownloadItem com = adapter.getItem(i);
                String path = com.getFile().getAbsolutePath();
                // Cleared before the new path is set, because loadFolder only appends.
                adapter.clearFolders();
                if(path.equals(rootDir.getAbsolutePath())) {
                    adapter.setCurrentPath(rootDir.getAbsolutePath());
                    currentDir = new File(adapter.getCurrentPath());
                    setTitle(activity.getString(R.string.other_folder_open));
                    loadFolder(rootDir);
                } else {
                    adapter.setCurrentPath(com.getFile().getAbsolutePath());
                    currentDir = new File(adapter.getCurrentPath());
                    // Drops the primary storage prefix for display, e.g.
                    // "/storage/emulated/0/Download" shows as "/Download".
                    setTitle(path.replaceAll("^/storage/emulated/0",""));
                    loadFolder(com.getFile());
                }
            }
        });
        setCustomView(girdFolder);
        String title = currentDir.getAbsolutePath();
        title = title.replaceAll("^/storage/emulated/0","");
        // At rootDir the title is the string resource instead of an empty trimmed path.
        if(currentDir.equals(rootDir)) title = activity.getString(R.string.other_folder_open);
        setTitle(title);
        // Ellipsizing at the start keeps the deepest folder names visible in long titles.
        setEllipsize(TextUtils.TruncateAt.START);
        adapter.clearFolders();
        loadFolder(currentDir);
        super.show();
        // Sized after super.show(), once the window is up, so the dialog spans the full screen
        // width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
