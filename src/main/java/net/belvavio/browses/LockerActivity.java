/*
 * Lists the regular files of one directory level under the download path in a grid, filters them
 * by MIME category, sorts them four ways, and lets the user open, rename, delete, share or inspect
 * them. In upload mode it returns the selected files to its caller instead. Listing runs on a
 * worker: loadFiles clears the adapter and records the worker in loadThread, each file passes a
 * MIME filter and readFileInfo, and addListedItem posts it to the UI thread, where only the
 * current worker's items are kept. Selection lives in the adapter: a long press turns it on, and
 * clearSelection restores the collapsing toolbar and hides the action views. Images with a decoded
 * bitmap open in a fullscreen pager built over the same item list, so pager page and grid index
 * match; other files go to other activities by intent.
 */
package net.belvavio.browses;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvavio.browses.adapter.FullscreenPagerAdapter;
import net.belvavio.browses.model.ImageLoader;
import net.belvavio.browses.model.TabData;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.NestedGridView;
import net.belvavio.browses.widget.ViewPagerFixed;

/**
 * Implements the click listener itself, so one onClick dispatches by view id for the category
 * tabs, the share and delete controls, the folder and sort rows, details, the top menu and Back.
 */
public class LockerActivity extends Activity implements View.OnClickListener {
    /**
     * Category key, one of "all", "photo", "video", "audio", "doc" or "etc". loadFiles stores it,
     * so a rename or Back reloads the same tab that is showing.
     */
    private String filterType = "all";
    /**
     * Download path from settings. Back jumps here from any subdirectory and leaves the activity
     * only when already here.
     */
    private File rootDir;
    /**
     * Directory now listed. The folder dialog and Back change it, and rename builds its target
     * name inside it.
     */
    private File currentDir;
    /**
     * Holds the listed items and the selection. Grid position, pager page and adapter index are
     * the same number throughout.
     */
    private net.belvavio.browses.adapter.LockerItemAdapter fileAdapter;
    // The worker whose listing the grid shows; read and written on the UI thread only
    private Thread loadThread;
    /**
     * The shared settings instance from MainActivity when one exists, otherwise a new one. It
     * supplies the root path, file-name sanitizing, size formatting and dp conversion.
     */
    private BrowserUtils storage;
    private FrameLayout pagerContainer;
    private AppBarLayout appBar;
    private LinearLayout scrollingLayout;
    private LinearLayout detailLayout;
    private FrameLayout topMenuLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private ViewPagerFixed imagePager;
    private FullscreenPagerAdapter pagerAdapter;
    /**
     * The page the last onPageScrolled call reported. onPageSelected compares it with the new page
     * to tell which way the swipe went.
     */
    private int pagerPosition = 0;
    /**
     * Glide request manager tied to this activity. The pager adapter and the grid's async loads
     * both use it.
     */
    private RequestManager imageLoader;

    /**
     * Read from the "upload" extra. When set, selection mode is on from the start and the upload
     * button returns the result.
     */
    private boolean uploadMode;
    /**
     * Read from the "mimeType" extra, as an array or a single string. Only the first element is
     * used for filtering.
     */
    private String[] mimeFilter;
    /**
     * From the "multiple" extra, read only in upload mode. When false, tapping a new item drops
     * the earlier selection.
     */
    private boolean multipleUpload = false;
    /**
     * Created on first use and then reused, so the path it browsed to persists between openings.
     */
    private net.belvavio.browses.widget.FolderDialog folderDialog;
    private TextView folderText;
    private TextView sortText;
    private NestedGridView gridView;
    /**
     * 0 = most recently modified first, 1 = least recently modified first, 2 = name ignoring case,
     * 3 = largest first. These match the four sort dialog rows.
     */
    private int sortOrder;


    /**
     * Handles the popup from showTopMenu, whose item ids 0 and 1 are Open and Rename. More than
     * one selected item is refused with a toast, and with none selected both cases do nothing. It
     * always returns false.
     */
    private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            ArrayList<ImageLoader> list = fileAdapter.getSelectedItems();
            int itemCount = list.size();
            if (itemCount > 1) {
                Toast.makeText(gridView.getContext(), getString(R.string.oneSelect), Toast.LENGTH_LONG).show();
                return false;
            }
            switch (menuItem.getItemId()) {
                case 0:
                    if (itemCount == 1){
                        topMenuLayout.setVisibility(View.GONE);
                        openItem(fileAdapter.indexOfItem(list.get(0)));
                    }
                    break;
                case 1:
                    if (itemCount == 1) showRenameDialog(gridView.getContext(), list.get(0));
                    break;
            }
            return false;
        }
    };

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // This is the first page in view. On a forward swipe from 4 to 5 it reports 4; on a
            // backward swipe from 5 to 4 it already reports 4.
            pagerPosition = position;
        }

        @Override
        public void onPageSelected(int position) {
            // Guards the getItem call when the list is empty.
            if (fileAdapter.getCount() > 0) {
                ImageLoader item = fileAdapter.getItem(position);
                // Skip pages without a decoded image in the direction of travel
                if (item.getBitmap() == null) {
                    // Example: after a forward scroll reported 4, selecting page 5 with no bitmap
                    // jumps to 6. Coming back from 6 the scroll reports 5, which is not below 5,
                    // so it jumps to 4.
                    if (pagerPosition < position)
                        imagePager.setCurrentItem(position + 1, false);
                    else
                        imagePager.setCurrentItem(position - 1, false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so it runs
     * notifyDataSetChanged on the UI thread when the upload-mode folder worker finishes.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            fileAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Lets the share worker, which builds the content URIs, start the target app's activity from
     * the UI thread.
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent sendIntent = (Intent) msg.obj;
            startActivity(sendIntent);
        }
    };

    /**
     * Runs at construction, ahead of onCreate and the layout inflation there.
     */
    public LockerActivity() {
        BrowserViewUtils.applyLocale(this);
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Walks the visible grid positions. For example, first 4 and count 8 visits indexes 4
            // to 11.
            for (int i = firstVisibleItem; i < firstVisibleItem+visibleItemCount; i++) {
                ImageLoader item = fileAdapter.getItem(i);
                // Only items that readFileInfo flagged (image or video, not psd) are loaded, and
                // isLoading skips ones already in flight. It runs on every scroll callback.
                if (!item.isLoading() && item.isAnimated()){
                    item.loadFileAsync(imageLoader, new File(item.getCacheKey()), fileAdapter);
                }
            }
        }
    };

    /**
     * Undoes what the long press set up: it restores the toolbar's scroll flags, which selection
     * mode zeroes to pin the toolbar, leaves selection mode, empties the selection, and hides the
     * pager's action texts, the detail bar and the top menu.
     */
    private void clearSelection() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        collapsingToolbar.setLayoutParams(params);
        collapsingToolbar.invalidate();
        fileAdapter.setSelectionMode(false);
        fileAdapter.clearSelection();
        if (deleteText.getVisibility() == View.VISIBLE) {
            deleteText.setVisibility(View.GONE);
            shareText.setVisibility(View.GONE);
        }
        if (detailLayout.getVisibility() == View.VISIBLE)
            detailLayout.setVisibility(View.GONE);
        if (topMenuLayout.getVisibility() == View.VISIBLE)
            topMenuLayout.setVisibility(View.GONE);
    }

    /**
     * Opens the fullscreen pager at position over a new adapter built from the current items. It
     * marks that item selected so delete and share act on it; in selection mode ("Open" on the one
     * selected item) it is selected already.
     */
    private void showPager(int position) {
        appBar.setExpanded(true, false);
        pagerContainer.setVisibility(View.VISIBLE);
        scrollingLayout.setVisibility(View.GONE);
        pagerAdapter = new FullscreenPagerAdapter(this, imageLoader, fileAdapter.getItems());
        imagePager.setAdapter(pagerAdapter);
        imagePager.setCurrentItem(position, false);
        if (!fileAdapter.isSelectionMode()) fileAdapter.toggleSelection(position);
        deleteText.setVisibility(View.VISIBLE);
        shareText.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the favorite dialog layout: the URL field's container is hidden and only the title
     * field is kept for the new name. OK renames inside currentDir and reloads; Cancel just
     * closes.
     */
    private void showRenameDialog(final Context context, final ImageLoader item) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.favor_dialog);
        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
        }
        dialog.setCancelable(true);
        final EditText titleEdit = (EditText) dialog.findViewById(R.id.dialog_title_favor);
        View button = (EditText) dialog.findViewById(R.id.dialog_url_favor);
        ((View)button.getParent()).setVisibility(View.GONE);
        final File file = new File(item.getCacheKey());
        final View okButton = (LinearLayout) dialog.findViewById(R.id.favor_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slashes are stripped so the name cannot reach into a subfolder, e.g. "a/b.jpg"
                // becomes "ab.jpg". A name of only slashes, like "//", ends up empty and gets the
                // toast.
                String newName = titleEdit.getText().toString().replace("/", "");
                if (newName.isEmpty()){
                    Toast.makeText(context, getString(R.string.noName), Toast.LENGTH_SHORT).show();
                    return;
                }
                newName = storage.sanitizeFileName(newName);
                // If the source vanished since listing, the else branch shows a toast and leaves
                // the dialog open.
                if (file.exists()) {
                    File to = new File(currentDir, newName);
                    // Another file under that name is kept; the dialog stays open for a new name
                    if (to.exists() && !to.equals(file)) {
                        Toast.makeText(context, getString(R.string.file_name_exists), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    file.renameTo(to);
                    // The reload with the saved filter and sort shows the new name in its sorted
                    // place and drops the old item.
                    loadFiles(currentDir, filterType, sortOrder);
                    ((InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, getString(R.string.already_import), Toast.LENGTH_SHORT).show();
                }
            }
        });
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.favor_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Pre-filled with the full file name, extension included (e.g. "clip.mp4"), unlike
        // item.getName, which has no extension.
        titleEdit.setText(file.getName());
        titleEdit.setHint(getString(R.string.noName));
        titleEdit.setHintTextColor(Color.parseColor("#3e3a39"));
        titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event is an IME action such as Done and goes on to OK. A hardware key
                // other than Enter is left to default handling.
                if (event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                    return false;
                okButton.performClick();
                return true;
            }
        });
        dialog.show();
        // Focus is requested after show so the field holds the cursor when the dialog appears.
        titleEdit.requestFocus();
    }

    /**
     * Takes the selection, or the pager's current item, asks for confirmation, then deletes.
     * Outside the pager an empty selection only shows a toast. In the pager the item was selected
     * by showPager.
     */
    private void deleteSelected(final View view) {
        final ArrayList<ImageLoader> selected = fileAdapter.getSelectedItems();
        if (pagerContainer.getVisibility() != View.VISIBLE) {
            if (selected.size() == 0) {
                Toast.makeText(view.getContext(), getString(R.string.file_delete_text), Toast.LENGTH_LONG).show();
                return;
            }
        }else {
            scrollingLayout.setVisibility(View.VISIBLE);
            pagerContainer.setVisibility(View.GONE);
            // As on Back, the item that showPager selected is unselected; the list above keeps it
            if (!fileAdapter.isSelectionMode()) clearSelection();
            if (deleteText.getVisibility() == View.VISIBLE) {
                deleteText.setVisibility(View.GONE);
                shareText.setVisibility(View.GONE);
            }
        }
        // The message uses the plural resource keyed by the selected count, so one item and
        // several items get different wording.
        final net.belvavio.browses.widget.MessageDialog dialog = new net.belvavio.browses.widget.MessageDialog(view.getContext(), String.format(getResources().getQuantityString(R.plurals.delete_message, selected.size()), selected.size()));
        dialog.setCancelable(true);
        dialog.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selected.size(); i++) {
                    File target = new File(selected.get(i).getCacheKey());
                    // Only paths that are still regular files are deleted and removed from the
                    // adapter. Others are skipped and stay listed.
                    if (target.isFile()) {
                        target.delete();
                        fileAdapter.removeItem(selected.get(i));
                        // Tells the media scanner the path changed so media indexes drop the
                        // deleted file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
                    }
                }
                fileAdapter.trimItems();
                clearSelection();
                // The toast counts the items selected, not just those actually deleted.
                Toast.makeText(view.getContext(), String.format(getResources().getQuantityString(R.plurals.file_deleted, selected.size()), selected.size()), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reloads the grid for one directory level, with no recursion. It clears items and any
     * selection on the calling thread, then lists and filters on a new background thread. Each
     * call starts another thread without stopping an earlier one; the earlier one's files are
     * dropped when they reach the UI thread.
     */
    private void loadFiles(final File root, final String filter, final int sortOrder) {
        // Clearing first empties the grid and nulls loadThread, so any earlier worker's queued
        // items are dropped.
        clearList();
        if (fileAdapter.isSelectionMode())
            clearSelection();
        // Stored before the worker starts, so any later reload that passes filterType reuses this
        // category.
        filterType = filter;
        Thread background = new Thread() {
            public void run() {
                // Category to MIME prefix; unknown categories fall into "etc/"
                String path;
                switch (filter) {
                    case "all":
                        path = "";
                        break;
                    case "photo":
                        path = "image/";
                        break;
                    case "video":
                        path = "video/";
                        break;
                    case "audio":
                        path = "audio/";
                        break;
                    case "doc":
                        path = "application/";
                        break;
                    case "etc":
                        path = "etc/";
                        break;
                    default:
                        path = "etc/";
                }

                // The sort order parameter picks the lister. A value outside 0 to 3 lists nothing
                // and leaves the grid empty.
                switch (sortOrder) {
                    case 0:
                        listByOldest(root, path);
                        break;
                    case 1:
                        listByNewest(root, path);
                        break;
                    case 2:
                        listByName(root, path);
                        break;
                    case 3:
                        listBySize(root, path);
                        break;
                }
            }
        };
        // addListedItem accepts a worker's files only while that worker is still this field. A
        // later loadFiles or clearList replaces or nulls it.
        loadThread = background;
        background.start();
    }

    /**
     * Maps a file name to a MIME type by extension. Two extensions are special-cased before the
     * platform table is asked. Without an extension it falls back to the content type of a file://
     * URLConnection and returns null on any failure. Callers treat null as "".
     */
    public static String getMimeType(File path) {
        // The comparisons and substring(1) expect the extension with its leading dot. Lowercasing
        // makes lookups ignore case: "Movie.TS" gives ".ts" and video/MP2T, and "photo.JPG" is
        // looked up as "jpg".
        String name = BrowserUtils.getFileExtension(path.getName()).toLowerCase();
        if (name.equals(".hwp"))
            return "application/x-hwp";
        if (name.equals(".ts"))
            return "video/MP2T";
        String type;
        if (name.length() > 0) {
            // MimeTypeMap returns null for an extension it does not know, and callers turn that
            // into "".
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(1));
        } else {
            try {
                // With no extension, the type comes from a file: URL connection. Any exception
                // there gives null.
                URL url = new URL("file://" + path.getAbsolutePath());
                URLConnection conn = url.openConnection();
                type = conn.getContentType();
            } catch (Exception e) {
                type = null;
            }
        }
        return type;
    }

    /**
     * Same newest-first order as sort order 0, but filters with the upload MIME array. It runs on
     * the caller's thread: the UI thread from onCreate and Back, a worker from the folder dialog.
     */
    private void listUploadByOldest(File root, String[] realm) {
        File[] files = root.listFiles();
        // listFiles returns null when root is not a readable directory, and then nothing is
        // listed.
        if (files == null) return;
        Arrays.sort(files, new ModifiedDescending());
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Subdirectories are not shown. The folder dialog is the way into them.
            if (file.isFile())
                addUploadFile(file, realm);
        }
    }

    /**
     * Sort order 0, shown as "latest": ModifiedDescending puts the most recently modified file
     * first.
     */
    private void listByOldest(File root, String realm) {
        File[] files = root.listFiles();
        if (files == null) return;
        Arrays.sort(files, new ModifiedDescending());
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile())
                addFileFiltered(file, realm);
        }
    }

    /**
     * Sort order 2: alphabetical, ignoring case.
     */
    private void listByName(File root, String realm) {
        File[] files = root.listFiles();
        if (files == null) return;
        Arrays.sort(files, new NameComparator());
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile())
                addFileFiltered(file, realm);
        }
    }

    /**
     * Sort order 1: ModifiedAscending puts the least recently modified file first.
     */
    private void listByNewest(File root, String realm) {
        File[] files = root.listFiles();
        if (files == null) return;
        Arrays.sort(files, new ModifiedAscending());
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile())
                addFileFiltered(file, realm);
        }
    }

    /**
     * Sort order 3: largest file first.
     */
    private void listBySize(File root, String realm) {
        File[] files = root.listFiles();
        if (files == null) return;
        Arrays.sort(files, new SizeDescending());
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile())
                addFileFiltered(file, realm);
        }
    }

    /**
     * Nulls loadThread so any running worker's pending adds are dropped in addListedItem. The
     * worker is not stopped; its output is discarded.
     */
    private void clearList() {
        loadThread = null;
        fileAdapter.clearItems();
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Splits the file name into base name and extension and copies file facts into the item.
     * Returns null for ".dat" files so callers drop them. The name holds the base name, and
     * cacheKey the absolute path.
     */
    private ImageLoader readFileInfo(File file, ImageLoader item) {
        String name = file.getName();
        // The split is at the last dot: "a.tar.gz" gives "a.tar" and "gz", and ".nomedia" gives an
        // empty base and "nomedia".
        int sep = name.lastIndexOf(".");
        String str;
        String extension;
        // A name without a dot keeps no extension
        try {
            // With no dot, sep is -1 and substring throws, which the catch below turns into the
            // whole name with no extension.
            str = name.substring(0, sep);
            extension = name.substring(sep + 1);
        } catch (Exception e) {
            str = name;
            extension = "";
        }
        // The match is case-sensitive, so only lower-case "dat" is dropped.
        if (extension.equals("dat"))
            return null;
        item.setName(str);
        item.setExtension(extension);
        item.setSize(file.length());
        item.setCacheKey(file.getAbsolutePath());
        // The content type must be non-null here for matches to work. Both callers replace null
        // with "" first.
        String type = item.getContentType();
        // Image and video files get the flag that makes the grid's scroll listener start their
        // async load. The psd extension is left out.
        if (type.matches("^(image|video)/.*") && !extension.equals("psd"))
            item.setAnimated(true);
        return item;
    }

    /**
     * Adds a file if its MIME type matches the category prefix. "" accepts everything. "etc/"
     * accepts only types outside image/video/audio/application, including the empty type of
     * unknown files. The item is added on the UI thread because this runs on the loader thread.
     */
    private void addFileFiltered(File file, String realm) {
        ImageLoader item = new ImageLoader();
        item.setContentType(getMimeType(file));
        // Unknown types become "", which fails every prefix test except "" and so lands in the
        // "etc" tab.
        if (item.getContentType() == null)
            item.setContentType("");
        if (realm.equals("etc/")) {
            // Example: "text/plain" and "" pass into etc, while "application/pdf" is rejected
            // here.
            Matcher m = Pattern.compile("^(image|video|audio|application)/").matcher(item.getContentType());
            if (m.find())
                return;
        } else if (!realm.equals("") && !item.getContentType().startsWith(realm))
            return;
        // A null result means a .dat file, which is silently left out.
        item = readFileInfo(file, item);
        if (item != null)
            addListedItem(item);
    }

    private void addUploadFile(File file, String[] realm) {
        ImageLoader item = new ImageLoader();
        item.setContentType(getMimeType(file));
        if (item.getContentType() == null)
            item.setContentType("");
        // By now realm[0] holds just the top-level type, e.g. "image", so "image/png" passes and
        // "video/mp4" returns. An empty array or "" accepts every file.
        if (realm.length > 0 && !realm[0].equals("")) {
            if (!item.getContentType().startsWith(realm[0]))
                return;
        }
        item = readFileInfo(file, item);
        if (item != null)
            addListedItem(item);
    }

    /**
     * Adds a listed file on the UI thread, where the grid reads the adapter. A worker's files are
     * dropped once a later listing has cleared the list.
     */
    private void addListedItem(final ImageLoader item) {
        final Thread loader = Thread.currentThread();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A UI-thread caller runs this inline, so loader equals the current thread and the
                // item is always added. From a worker, loader is that worker and passes only while
                // it is still loadThread.
                if (loader != loadThread && loader != Thread.currentThread())
                    return;
                fileAdapter.addItem(item);
                fileAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Routes by type: images with a decoded bitmap go to the pager, videos to the in-app player,
     * "mht" files to MainActivity, and everything else to a system VIEW or INSTALL intent.
     * Failures in that last branch show a toast.
     */
    private void openItem(int i) {
        ImageLoader item = fileAdapter.getItem(i);
        // An image whose bitmap is not decoded yet skips the pager and is handed to an outside
        // viewer below.
        if (item.getContentType().startsWith("image/") && item.getBitmap() != null)
            showPager(i);
        else {
            Intent intent;
            File file;
            // Videos get a file: Uri and are started at the end, outside the try block.
            if (item.getContentType().startsWith("video/")) {
                String cacheKey = item.getCacheKey();
                String mimeType = item.getContentType();
                file = new File(cacheKey);
                intent = new Intent(this, VideoPlayerActivity.class);
                intent.setDataAndType(Uri.fromFile(file), mimeType);
            } else if (item.getExtension().equals("mht")){
                MainActivity.resumed = true;
                file = new File(item.getCacheKey());
                intent = new Intent(this, MainActivity.class);
                intent.setData(Uri.fromFile(file));
            } else {
                String cacheKey = item.getCacheKey();
                String mimeType = item.getContentType();
                try {
                    // For an empty type, the type is probed again. A probed image opens in the
                    // pager. A null probe result fails in startsWith and ends in the catch with
                    // the toast.
                    if (mimeType.equals("")) {
                        URL url = new URL("file://" + cacheKey);
                        URLConnection conn = url.openConnection();
                        mimeType = conn.getContentType();
                        if (mimeType.startsWith("image/")) {
                            showPager(i);
                            return;
                        }
                    }
                    MainActivity.resumed = true;
                    file = new File(cacheKey);
                    // On Android N and later, every type gets a content Uri. APKs use
                    // ACTION_INSTALL_PACKAGE. Below N, only an APK keeps a file: Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The authority is the package name plus ".provider". FileProvider throws
                        // IllegalArgumentException for a path outside its configured roots, which
                        // the catch reports as not openable.
                        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                        if (uri == null) uri = Uri.fromFile(file);
                        if (!mimeType.equals("application/vnd.android.package-archive")) {
                            intent = new Intent(Intent.ACTION_VIEW);
                        } else
                            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setDataAndType(uri, mimeType);
                    } else {
                        if (!mimeType.equals("application/vnd.android.package-archive")) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                            if (uri == null) uri = Uri.fromFile(file);
                            intent.setDataAndType(uri, mimeType);
                        } else {
                            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            intent.setDataAndType(Uri.fromFile(file), mimeType);
                        }
                    }
                    // The read grant lets the receiving app open the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.file_not_open), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Builds one MIME type from the selected files, lists the apps that accept a send of that
     * type, and, once the user picks one, sends the files to that package. In the pager the shown
     * item is the selection, and the pager stays open.
     */
    private void shareSelected(final View view) {
        final ArrayList<ImageLoader> selected = fileAdapter.getSelectedItems();
        if (pagerContainer.getVisibility() != View.VISIBLE) {
            if (selected.size() == 0) {
                Toast.makeText(view.getContext(), getString(R.string.share_file_text), Toast.LENGTH_LONG).show();
                return;
            }
        }
        String[] mimeTypes = new String[selected.size()];
        String mType;
        for (int i = 0; i < selected.size(); i++) {
            if (!selected.get(i).getContentType().equals("")) {
                int idx = selected.get(i).getContentType().indexOf("/");
                mType = selected.get(i).getContentType().substring(0, idx) + "/*";
            }
            else mType = "application/octet-stream";
            mimeTypes[i] = mType;
        }
        // One type for the intent: the shared type when all agree, otherwise any type.
        final String shareType = new HashSet<>(Arrays.asList(mimeTypes)).size() == 1 ? mimeTypes[0] : "*/*";

        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_dialog);
        dialog.setCancelable(true);
        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
        }

        ListView list = (ListView) dialog.findViewById(R.id.shareList);

        final net.belvavio.browses.adapter.ShareListAdapter listAdapter = new net.belvavio.browses.adapter.ShareListAdapter(view.getContext());
        list.setAdapter(listAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ArrayList<Uri> uris = new ArrayList<Uri>();
                final Intent sendIntent = new Intent();
                // One file uses ACTION_SEND with a single stream; several use ACTION_SEND_MULTIPLE
                // with a list.
                sendIntent.setAction((selected.size() == 1) ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);

                sendIntent.setType(shareType);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The subtitle holds the package name set when the list was filled, so the intent
                // goes only to the app the user picked.
                sendIntent.setPackage(listAdapter.getItem(position).getSubtitle());

                // A worker builds the content URIs off the UI thread, then passes the finished
                // intent to shareHandler to start.
                Thread runner = new Thread() {
                    @Override
                    public void run() {
                        for (int i = 0; i < selected.size(); i++) {
                            File file = new File(selected.get(i).getCacheKey());
                            Uri uri = FileProvider.getUriForFile(view.getContext(), view.getContext().getApplicationContext().getPackageName() + ".provider", file);
                            uris.add(uri);
                        }
                        if ((selected.size() == 1)) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        shareHandler.obtainMessage(0, sendIntent).sendToTarget();
                        dialog.dismiss();
                    }
                };
                runner.start();
            }
        });

        // Queried with the same action and type as the send intent, so each listed app can accept
        // it.
        Intent intent = new Intent();
        intent.setAction((selected.size() == 1) ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);

        intent.setType(shareType);
        List<ResolveInfo> resInfo = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
        TabData data;
        PackageManager pm = view.getContext().getPackageManager();
        for (ResolveInfo e : resInfo) {
            data = new TabData();
            data.setTitle(e.loadLabel(pm).toString());
            data.setIcon(e.loadIcon(pm));
            data.setSubtitle(e.activityInfo.packageName);
            listAdapter.addItem(data);
        }
        listAdapter.notifyDataSetChanged();
        dialog.show();
    }

    /**
     * Shows a details dialog. For one file: full name, size, modification time and path. For
     * several: a count and the summed size. With nothing selected it only shows a toast.
     */
    private void showDetail() {
        final ArrayList<ImageLoader> selected = fileAdapter.getSelectedItems();
        if (selected.size() == 0) {
            Toast.makeText(LockerActivity.this, getString(R.string.oneSelect), Toast.LENGTH_LONG).show();
            return;
        }
        final Dialog dialog = new Dialog(LockerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.file_view);
        dialog.setCancelable(true);
        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
        }
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        final TextView size = (TextView) dialog.findViewById(R.id.size);
        final TextView time = (TextView) dialog.findViewById(R.id.textDate);
        final TextView path = (TextView) dialog.findViewById(R.id.path);
        // For several files the path row is hidden and the title shows the count, e.g. three files
        // sum their three sizes.
        if (selected.size() > 1) {
            ((View) path.getParent()).setVisibility(View.GONE);
            title.setText(getString(R.string.file) + " " + selected.size() + getString(R.string.quantity));
            long sum = 0;
            for (int i = 0; i < selected.size(); i++) {

                sum += selected.get(i).getSize();
            }
            size.setText(storage.formatSize(sum));
            size.setPadding(0, 0, 0, storage.dpToPx(10));
        } else {
            ImageLoader item = selected.get(0);
            // The name and extension are joined again with a dot; with an empty extension the bare
            // name is shown.
            if (!item.getExtension().equals(""))
                title.setText(item.getName() + "." + item.getExtension());
            else
                title.setText(item.getName());
            size.setText(storage.formatSize(item.getSize()));
            File file = new File(item.getCacheKey());
            // Time and path are filled only if the file still exists as a regular file.
            if (file.isFile()) {
                // The pattern gives month/day, the AM/PM marker, then hour and minutes, in the
                // app's locale.
                SimpleDateFormat sdfNow = new SimpleDateFormat("MM/dd a h:mm", BrowserViewUtils.locale);
                time.setText(sdfNow.format(new Date(file.lastModified())));
                String fileName = file.getAbsolutePath();
                // The primary shared storage prefix is cut off, so
                // "/storage/emulated/0/Download/a.jpg" shows as "/Download/a.jpg".
                fileName = fileName.replaceAll("^/storage/emulated/0", "");
                path.setText(fileName);
            }
        }
        final LinearLayout okButton = (LinearLayout) dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Back order: close the pager first, dropping the selection it made outside selection mode.
     * Then, in upload mode or outside selection mode, return to rootDir, or leave the activity if
     * already there. Otherwise just exit selection mode.
     */
    @Override
    public void onBackPressed() {
        if (pagerContainer.getVisibility() == View.VISIBLE) {
            scrollingLayout.setVisibility(View.VISIBLE);
            pagerContainer.setVisibility(View.GONE);
            if (!fileAdapter.isSelectionMode()) clearSelection();
        } else if (uploadMode || !fileAdapter.isSelectionMode()) {
            // Back goes straight to rootDir, not to the parent folder.
            if (!rootDir.equals(currentDir)) {
                // Keeps the folder dialog in step, so its next opening starts at the root.
                if (folderDialog != null)
                    folderDialog.setCurrentPath(rootDir.getAbsolutePath());
                currentDir = new File(rootDir, "");
                folderText.setText("/" + currentDir.getName() + "/");
                // Upload mode reloads synchronously on the UI thread, so every item is added
                // before the notify.
                if (uploadMode) {
                    clearList();
                    listUploadByOldest(currentDir, mimeFilter);
                    fileAdapter.notifyDataSetChanged();
                } else
                    loadFiles(currentDir, filterType, sortOrder);
            } else super.onBackPressed();
        } else {
            clearSelection();
        }
    }

    /**
     * Opens the folder picker at currentDir. Confirming switches to the picked folder and reloads
     * it; either button empties the dialog's folder list before closing.
     */
    private void showFolderDialog() {
        if (folderDialog == null) {
            folderDialog = new net.belvavio.browses.widget.FolderDialog(this);
            folderDialog.setShowParent(true);
        }
        folderDialog.setCurrentDirectory(currentDir);
        folderDialog.setButtonListeners(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null path leaves currentDir as it was, though the label is still refreshed
                // below.
                String newDirectory = folderDialog.getCurrentPath();
                if (newDirectory != null) {
                    currentDir = new File(newDirectory);
                    if (uploadMode) {
                        clearList();
                        // Stored as loadThread so addListedItem accepts this worker's files.
                        // refreshHandler sends one final notify from the UI thread once listing
                        // ends.
                        loadThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                listUploadByOldest(currentDir, mimeFilter);
                                refreshHandler.sendEmptyMessage(0);
                            }
                        });
                        loadThread.start();
                    } else
                        loadFiles(currentDir, filterType, sortOrder);
                }
                folderText.setText("/" + currentDir.getName() + "/");
                folderDialog.getAdapter().clearFolders();
                folderDialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderDialog.getAdapter().clearFolders();
                folderDialog.dismiss();
            }
        });
        folderDialog.show();
    }

    /**
     * Each of the four rows sets the label, stores the matching sort order and reloads with the
     * current filter.
     */
    private void showSortDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.locker_dialog);
        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
        }
        dialog.setCancelable(true);
        LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content1);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortText.setText(getString(R.string.latest));
                // Stored so a later rename, Back or folder change keeps this order.
                sortOrder = 0;
                loadFiles(currentDir, filterType, 0);
                dialog.dismiss();
            }
        });
        content = (LinearLayout) dialog.findViewById(R.id.content2);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortText.setText(getString(R.string.registered));
                sortOrder = 1;
                loadFiles(currentDir, filterType, 1);
                dialog.dismiss();
            }
        });
        content = (LinearLayout) dialog.findViewById(R.id.content3);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortText.setText(getString(R.string.name));
                sortOrder = 2;
                loadFiles(currentDir, filterType, 2);
                dialog.dismiss();
            }
        });
        content = (LinearLayout) dialog.findViewById(R.id.content4);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortText.setText(getString(R.string.size));
                sortOrder = 3;
                loadFiles(currentDir, filterType, 3);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Item ids 0 and 1 are the ones menuListener switches on. Both act on a single selected item.
     */
    private void showTopMenu() {
        PopupMenu optionsMenu = new PopupMenu(this, topMenuLayout);
        optionsMenu.getMenu().add(0, 0, 0, getString(R.string.open));
        optionsMenu.getMenu().add(0, 1, 1, getString(R.string.nameChange));
        optionsMenu.setOnMenuItemClickListener(menuListener);
        optionsMenu.show();
    }

    /**
     * Category tabs. The active one has its bar visible and alpha 1; the others have hidden bars
     * and alpha 0.4.
     */
    private View allButton;
    private View photoButton;
    private View videoButton;
    private View audioButton;
    private View docButton;
    private View etcButton;
    private View allBar;
    private View photoBar;
    private View videoBar;
    private View audioBar;
    private View docBar;
    private View etcBar;
    private View backBox;

    /**
     * Share and delete controls shown while the pager is open. clearSelection hides them again.
     */
    private TextView shareText;
    private TextView deleteText;

    private View detailButton;
    private View shareButton;
    private View deleteButton;

    /**
     * The highlight changes only if this tab was not already active. The reload runs every time,
     * so tapping the active tab refreshes it.
     */
    private void showAll() {
        if (allBar.getVisibility() == View.INVISIBLE) {
            allBar.setVisibility(View.VISIBLE);
            photoBar.setVisibility(View.INVISIBLE);
            videoBar.setVisibility(View.INVISIBLE);
            etcBar.setVisibility(View.INVISIBLE);
            docBar.setVisibility(View.INVISIBLE);
            audioBar.setVisibility(View.INVISIBLE);
            allButton.setAlpha(1);
            photoButton.setAlpha(0.4f);
            videoButton.setAlpha(0.4f);
            audioButton.setAlpha(0.4f);
            docButton.setAlpha(0.4f);
            etcButton.setAlpha(0.4f);
        }
        fileAdapter.clearItems();
        loadFiles(currentDir, "all", sortOrder);
    }

    private void showPhoto() {
        if (photoBar.getVisibility() == View.INVISIBLE) {
            photoBar.setVisibility(View.VISIBLE);
            allBar.setVisibility(View.INVISIBLE);
            videoBar.setVisibility(View.INVISIBLE);
            etcBar.setVisibility(View.INVISIBLE);
            docBar.setVisibility(View.INVISIBLE);
            audioBar.setVisibility(View.INVISIBLE);
            allButton.setAlpha(0.4f);
            photoButton.setAlpha(1);
            videoButton.setAlpha(0.4f);
            audioButton.setAlpha(0.4f);
            docButton.setAlpha(0.4f);
            etcButton.setAlpha(0.4f);
        }
        // Example: "photo" lists only files whose type starts with "image/".
        loadFiles(currentDir, "photo", sortOrder);
    }

    private void showVideo() {
        if (videoBar.getVisibility() == View.INVISIBLE) {
            videoBar.setVisibility(View.VISIBLE);
            allBar.setVisibility(View.INVISIBLE);
            photoBar.setVisibility(View.INVISIBLE);
            etcBar.setVisibility(View.INVISIBLE);
            docBar.setVisibility(View.INVISIBLE);
            audioBar.setVisibility(View.INVISIBLE);
            allButton.setAlpha(0.4f);
            photoButton.setAlpha(0.4f);
            videoButton.setAlpha(1);
            audioButton.setAlpha(0.4f);
            docButton.setAlpha(0.4f);
            etcButton.setAlpha(0.4f);
        }
        loadFiles(currentDir, "video", sortOrder);
    }

    private void showAudio() {
        if (audioBar.getVisibility() == View.INVISIBLE) {
            audioBar.setVisibility(View.VISIBLE);
            allBar.setVisibility(View.INVISIBLE);
            photoBar.setVisibility(View.INVISIBLE);
            videoBar.setVisibility(View.INVISIBLE);
            etcBar.setVisibility(View.INVISIBLE);
            docBar.setVisibility(View.INVISIBLE);
            allButton.setAlpha(0.4f);
            photoButton.setAlpha(0.4f);
            videoButton.setAlpha(0.4f);
            audioButton.setAlpha(1);
            docButton.setAlpha(0.4f);
            etcButton.setAlpha(0.4f);
        }
        loadFiles(currentDir, "audio", sortOrder);
    }

    private void showDoc() {
        if (docBar.getVisibility() == View.INVISIBLE) {
            docBar.setVisibility(View.VISIBLE);
            allBar.setVisibility(View.INVISIBLE);
            photoBar.setVisibility(View.INVISIBLE);
            videoBar.setVisibility(View.INVISIBLE);
            audioBar.setVisibility(View.INVISIBLE);
            etcBar.setVisibility(View.INVISIBLE);
            allButton.setAlpha(0.4f);
            photoButton.setAlpha(0.4f);
            videoButton.setAlpha(0.4f);
            audioButton.setAlpha(0.4f);
            docButton.setAlpha(1);
            etcButton.setAlpha(0.4f);
        }
        loadFiles(currentDir, "doc", sortOrder);
    }

    private void showEtc() {
        if (etcBar.getVisibility() == View.INVISIBLE) {
            etcBar.setVisibility(View.VISIBLE);
            allBar.setVisibility(View.INVISIBLE);
            photoBar.setVisibility(View.INVISIBLE);
            videoBar.setVisibility(View.INVISIBLE);
            audioBar.setVisibility(View.INVISIBLE);
            docBar.setVisibility(View.INVISIBLE);
            allButton.setAlpha(0.4f);
            photoButton.setAlpha(0.4f);
            videoButton.setAlpha(0.4f);
            audioButton.setAlpha(0.4f);
            docButton.setAlpha(0.4f);
            etcButton.setAlpha(1);
        }
        loadFiles(currentDir, "etc", sortOrder);
    }

    /**
     * The pager texts (locker_share, locker_delete) and the ids share and delete lead to the same
     * handlers. Ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBox:
                onBackPressed();
                break;
            case R.id.all:
                showAll();
                break;
            case R.id.photo:
                showPhoto();
                break;
            case R.id.video:
                showVideo();
                break;
            case R.id.audio:
                showAudio();
                break;
            case R.id.doc:
                showDoc();
                break;
            case R.id.etc:
                showEtc();
                break;
            case R.id.share:
            case R.id.locker_share:
                shareSelected(v);
                break;
            case R.id.delete:
            case R.id.locker_delete:
                deleteSelected(v);
                break;
            case R.id.folderChangeLayout:
                showFolderDialog();
                break;
            case R.id.fileSpinnerLayout:
                showSortDialog();
                break;
            case R.id.detail:
                showDetail();
                break;
            case R.id.topMenuLayout:
                showTopMenu();
                break;
        }
    }

    /**
     * Applies the custom typeface to the whole decor view once the layout is inflated, so every
     * text view in the activity uses it.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(getWindow().getDecorView(), MainActivity.customTypeface);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and inflation. The white theme is used only when
        // themeMode is 0 and contrast mode is off.
        int id = R.style.AppTheme2;
        if (MainActivity.themeMode == 0 && !MainActivity.contrastMode) id = R.style.AppThemeWhite;
        setTheme(id);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locker);
        imageLoader = Glide.with(this);

        if (MainActivity.settings != null)
            storage = MainActivity.settings;
        else
            storage = new BrowserUtils(this);

        // The white theme gets extra styling on the category strip and the inver image.
        if (MainActivity.themeMode == 0 && !MainActivity.contrastMode) {
            net.belvavio.browses.utils.ThemeApplier tapp = new net.belvavio.browses.utils.ThemeApplier();
            LinearLayout layout = (LinearLayout) findViewById(R.id.kinds);
            ImageView inver = (ImageView) findViewById(R.id.inver);
            tapp.apply(layout, true);
            tapp.apply(inver, true);
        }
        backBox = (FrameLayout) findViewById(R.id.backBox);
        backBox.setOnClickListener(this);

        rootDir = new File(storage.getDownloadPath());
        currentDir = new File(rootDir, "");

        fileAdapter = new net.belvavio.browses.adapter.LockerItemAdapter(this, storage);

        gridView = (NestedGridView) findViewById(R.id.gvImage);
        gridView.setAdapter(fileAdapter);
        // Drives the async loading of visible image and video items as the grid scrolls.
        gridView.setOnScrollListener(scrollListener);

        pagerContainer = (FrameLayout) findViewById(R.id.viewPager);
        imagePager = (ViewPagerFixed) findViewById(R.id.silderBox);

        collapsingToolbar =  (CollapsingToolbarLayout) findViewById(R.id.toolbarLayout);
        appBar = findViewById(R.id.AppBarLayout02);

        scrollingLayout = (LinearLayout) findViewById(R.id.scrolling);
        detailLayout = (LinearLayout) findViewById(R.id.detailLayout);
        topMenuLayout = (FrameLayout) findViewById(R.id.topMenuLayout);

        // Removed again in onDestroy.
        imagePager.addOnPageChangeListener(pageListener);

        allBar = findViewById(R.id.all_bar);
        photoBar = findViewById(R.id.photo_bar);
        videoBar = findViewById(R.id.video_bar);
        audioBar = findViewById(R.id.audio_bar);
        docBar = findViewById(R.id.doc_bar);
        etcBar = findViewById(R.id.etc_bar);

        allButton = (RelativeLayout) findViewById(R.id.all);
        photoButton = (RelativeLayout) findViewById(R.id.photo);
        videoButton = (RelativeLayout) findViewById(R.id.video);
        audioButton = (RelativeLayout) findViewById(R.id.audio);
        docButton = (RelativeLayout) findViewById(R.id.doc);
        etcButton = (RelativeLayout) findViewById(R.id.etc);

        shareText = (TextView) findViewById(R.id.locker_share);
        deleteText = (TextView) findViewById(R.id.locker_delete);

        detailButton = (LinearLayout) findViewById(R.id.detail);
        shareButton = (LinearLayout) findViewById(R.id.share);
        deleteButton = (LinearLayout) findViewById(R.id.delete);

        // All starts as the highlighted tab, with the other five dimmed.
        photoButton.setAlpha(0.4f);
        videoButton.setAlpha(0.4f);
        audioButton.setAlpha(0.4f);
        docButton.setAlpha(0.4f);
        etcButton.setAlpha(0.4f);

        allButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        docButton.setOnClickListener(this);
        etcButton.setOnClickListener(this);

        shareText.setOnClickListener(this);
        deleteText.setOnClickListener(this);

        topMenuLayout.setOnClickListener(this);

        detailButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);


        // In selection mode a tap toggles the item; otherwise it opens the item.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (fileAdapter.isSelectionMode()) {
                    // Single-file upload keeps only one item selected
                    if (uploadMode && !multipleUpload && fileAdapter.getSelectedItems().size() == 1) {
                        ImageLoader selected = fileAdapter.getSelectedItems().get(0);
                        // Example: with A selected, tapping B clears A and then selects B. Tapping
                        // A again skips the clear and toggles A off, leaving nothing selected.
                        if (!selected.equals(fileAdapter.getItem(i))) {
                            fileAdapter.clearSelection();
                        }
                    }
                    fileAdapter.toggleSelection(i);
                    fileAdapter.notifyDataSetChanged();
                } else {
                    openItem(i);
                }
            }
        });

        folderText = (TextView) findViewById(R.id.folderChange);
        folderText.setText("/" + currentDir.getName() + "/");
        (findViewById(R.id.folderChangeLayout)).setOnClickListener(this);

        sortText = (TextView) findViewById(R.id.fileSpinner);
        (findViewById(R.id.fileSpinnerLayout)).setOnClickListener(this);
        sortOrder = 0;

        Intent intent = getIntent();
        // The extra may be a string array or a single string. A missing extra becomes a
        // one-element array holding "".
        this.mimeFilter = intent.getStringArrayExtra("mimeType");
        if (mimeFilter == null){
            String re = intent.getStringExtra("mimeType");
            mimeFilter = new String[1];
            if (re != null)
                mimeFilter[0] = re;
            else mimeFilter[0] = "";
        }
        this.uploadMode = intent.getBooleanExtra("upload", false);
        if (uploadMode) {
            multipleUpload = intent.getBooleanExtra("multiple", false);
            // No item long-click listener is installed in upload mode, so selection is by tap
            // only.
            gridView.setOnLongClickListener(null);
            appBar.setExpanded(true);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            // Scroll flags of 0 pin the expanded toolbar while selecting. clearSelection restores
            // the flags.
            params.setScrollFlags(0);
            collapsingToolbar.setLayoutParams(params);
            collapsingToolbar.invalidate();
            fileAdapter.setSelectionMode(true);
            ((View) allButton.getParent()).setVisibility(View.GONE);
            ((View) sortText.getParent()).setVisibility(View.GONE);
            TextView upload = (TextView) findViewById(R.id.upload);
            upload.setVisibility(View.VISIBLE);
            upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<ImageLoader> items = fileAdapter.getSelectedItems();
                    // With nothing selected the tap does nothing and the activity stays open.
                    if (items.size() == 0)
                        return;
                    ClipData clipData = null;
                    // The launching intent is reused as the result data, carrying the chosen files
                    // as file: URIs in ClipData.
                    Intent intent = getIntent();
                    Uri uri;
                    for (int i = 0; i < items.size(); i++){
                        uri = Uri.fromFile(new File(items.get(i).getCacheKey()));
                        // The first Uri creates the ClipData, and every later one is added as
                        // another item.
                        if (i == 0) clipData = ClipData.newRawUri(null, uri);
                        else clipData.addItem(new ClipData.Item(uri));
                    }
                    intent.setClipData(clipData);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            // Only the top-level MIME type is used for filtering
            mimeFilter[0] = mimeFilter[0].replaceAll("/(.*)","");
            // Example: "image/png" has been cut to "image" by now. The root is listed
            // synchronously on the UI thread, with no worker.
            listUploadByOldest(rootDir, mimeFilter);
        } else {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A long press pins the toolbar, enters selection mode, shows the detail bar
                    // and top menu, and selects the pressed item.
                    appBar.setExpanded(true);
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
                    params.setScrollFlags(0);
                    collapsingToolbar.setLayoutParams(params);
                    collapsingToolbar.invalidate();
                    fileAdapter.setSelectionMode(true);
                    ImageLoader item = fileAdapter.getItem(i);
                    item.setCacheEnabled(true);
                    detailLayout.setVisibility(View.VISIBLE);
                    topMenuLayout.setVisibility(View.VISIBLE);
                    fileAdapter.toggleSelection(i);
                    fileAdapter.notifyDataSetChanged();
                    return true;
                }
            });
            if (mimeFilter == null){
                allButton.setBackgroundColor(Color.parseColor("#323333"));
                loadFiles(rootDir, filterType, 0);
            } else {
                View filterButton;
                // The starting tab follows the full MIME type from the extra, e.g. "video/mp4"
                // picks video. performClick goes through onClick to the tab's show method, which
                // calls loadFiles. "" or any other type falls back to all.
                if (mimeFilter[0].startsWith("image/"))
                    filterButton = photoButton;
                else if (mimeFilter[0].startsWith("video/"))
                    filterButton = videoButton;
                else if (mimeFilter[0].startsWith("audio/"))
                    filterButton = audioButton;
                else if (mimeFilter[0].startsWith("application/"))
                    filterButton = docButton;
                else
                    filterButton = allButton;
                filterButton.performClick();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener added in onCreate before the activity is torn down.
        imagePager.removeOnPageChangeListener(pageListener);
        super.onDestroy();
    }

    /**
     * Oldest first. lastModified is read on every comparison, and ties return 0, so Arrays.sort,
     * being stable, keeps them in listFiles order.
     */
    private final class ModifiedAscending implements Comparator<File> {
        @Override
        public int compare(final File lhs, final File rhs) {
            if (lhs.lastModified() > rhs.lastModified()) {
                return 1;
            }
            if (lhs.lastModified() == rhs.lastModified()) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * Newest first. Used by sort order 0 and by the upload listing.
     */
    private final class ModifiedDescending implements Comparator<File> {
        @Override
        public int compare(final File lhs, final File rhs) {
            if (lhs.lastModified() > rhs.lastModified()) {
                return -1;
            }
            if (lhs.lastModified() == rhs.lastModified()) {
                return 0;
            }
            return 1;
        }
    }

    private final class SizeDescending implements Comparator<File> {
        @Override
        public int compare(final File lhs, final File rhs) {
            // Largest first. Equal lengths compare as 0 and keep their listed order.
            return (lhs.length() > rhs.length()) ? -1 : (lhs.length() < rhs.length()) ? 1 : 0;
        }
    }

    /**
     * Public and static, so it works without an activity instance. The comparison ignores case, so
     * "A.txt" sorts before "b.txt".
     */
    public static final class NameComparator implements Comparator<File> {
        @Override
        public int compare(final File file1, final File file2) {
            return file1.getName().compareToIgnoreCase(file2.getName());
        }
    }
}
