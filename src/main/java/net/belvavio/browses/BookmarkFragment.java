package net.belvavio.browses;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDoneException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvavio.browses.web.AppState;
import net.belvavio.browses.web.HomeShortcutTask;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.utils.RedirectResolver;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.model.TabState;
import net.belvavio.browses.adapter.BookmarkListAdapter;
import net.belvavio.browses.adapter.BookmarkPagerAdapter;
import net.belvavio.browses.adapter.HomeGridAdapter;
import net.belvavio.browses.widget.LoadingDialog;
import net.belvavio.browses.widget.MessageDialog;
import net.belvavio.browses.widget.ViewPagerFixed;

public class BookmarkFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private View actionBar;
    /**
     * Grids built by showGrid, one for each page of twenty items, and handed to pagerAdapter as
     * its pages.
     */
    private List<GridView> gridViews;
    private ViewPagerFixed favorPager;
    private LinearLayout blankArea;
    private LinearLayout container;
    private LinearLayout indicator;
    private BookmarkPagerAdapter pagerAdapter;
    private Handler handler;
    /**
     * HTML files found by scanBookmarkFiles during one import; it is filled and read on the import
     * worker thread and cleared at the start and end of each import.
     */
    private ArrayList<File> bookmarkFiles;
    /**
     * Links collected by parseBookmarkLine while the import reads the files; they are passed to
     * the database each time a closing list tag is met.
     */
    private ArrayList<TabState> importedItems;
    /**
     * Items of the current view, shared by the grid, the list, drag-and-drop, editing and
     * deleting; when inside a folder, index 0 holds the up entry with id 0.
     */
    private ArrayList<TabState> items;
    /**
     * Remembers which view was active when a search started: true for the grid, false for the
     * list, null when no search is running; endSearch reads it to restore that view.
     */
    private Boolean searchActive;
    private BookmarkListAdapter listAdapter;
    /**
     * Number of grid pages, kept in step with the indicator dots and pager pages by showGrid and
     * reflowPages.
     */
    private int pageCount = 0;
    /**
     * Mirrors whether the action bar is in select mode; the drag touch listeners only start a drag
     * while it is true.
     */
    private boolean selectMode = false;
    /**
     * Computed once in onCreate; it decides whether the add-bookmark and home-shortcut entries
     * work and whether a delete can reset the toolbar bookmark icon.
     */
    private boolean hasCurrentPage;
    /**
     * Set in onCreate and cleared in onDestroyView; startSearch passes it to the activity so the
     * search overlay can send results back through showSearchResults.
     */
    private BookmarkFragment instance;
    /**
     * Shared by import and export; the handler for whichever task started it dismisses it and sets
     * it back to null.
     */
    private LoadingDialog progressDialog;

    private FrameLayout deleteButton;
    private FrameLayout modifyButton;
    private LinearLayout allButton;

    private FrameLayout plusButton;
    private FrameLayout menuButton;
    private FrameLayout searchButton;

    private TextView titleView;

    private LinearLayout iconFrame;
    private LinearLayout textFrame;
    private ListView listView;
    /**
     * Set by a long press and cleared by the next touch event in select mode, so each long press
     * can start at most one drag.
     */
    private boolean dragging = false;
    /**
     * Receives import results on the main thread. A what of 1 means files were found, so the view
     * is reset to the root folder; 2 means the Downloads scan found nothing, so the user is
     * offered a scan of the whole external storage; 3 means that wider scan also found nothing;
     * any other value shows an error.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is null-checked because the import thread can send several messages, one
            // for each failing file followed by a final result, and only the first one closes it.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (msg.what == 1) {
                actionBar.setVisibility(View.GONE);
                // The current folder is reset to the root before redisplaying, because imported
                // folders are created under the root.
                MainActivity.bookmarkDb.setCurrentFolder("");
                if (isGridMode()) showGrid(MainActivity.bookmarkDb.listFolder(""));
                else showList(MainActivity.bookmarkDb.listFolder(""), false);
            } else if (msg.what == 2)
                showImportDialog(getContext(), true);
            else if (msg.what == 3)
                Toast.makeText(getContext(), getString(R.string.favor_not_search), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Reports the end of an export; 1 is sent after the file has been written and flushed, 0 after
     * an IOException.
     */
    private final Handler exportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            progressDialog = null;
            if (msg.what == 1)
                Toast.makeText(getContext(), getString(R.string.downFolder_lockerd), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Keeps page-wise icon loading and the indicator dots in step with the pager.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {
            // Grids other than the first are built with icon loading off, so their icons only
            // begin loading when the user turns to that page.
            HomeGridAdapter adapter = (HomeGridAdapter) pagerAdapter.getGrid(position).getAdapter();
            adapter.setIconLoading(true);
            adapter.notifyDataSetChanged();
            // The loop stops at the first missing dot, in case the indicator has fewer children
            // than the adapter has pages.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                final View child = indicator.getChildAt(i);
                if (child == null)
                    break;
                child.setBackgroundResource(position == i ? R.drawable.pager_paged : R.drawable.pager_page);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

    };
    /**
     * Set to false by a long press so that the click which follows the same gesture does not
     * toggle the selection again.
     */
    private boolean clickEnabled = true;

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // Only the rows on screen load their icons, and each row only once, since isLoadStarted is
        // checked first.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // One past the last visible position; for example rows 3 to 7 on screen give 3 plus 5
            // equals 8.
            int lastVisible = firstVisibleItem + visibleItemCount;
            for (int i = firstVisibleItem; i < lastVisible; i++) {
                if (!listAdapter.getItem(i).isLoadStarted()) {
                    listAdapter.getItem(i).loadFavicon(listAdapter.getItem(i).getPageUrl(), listAdapter);
                }
            }
        }
    };

    /**
     * Turns a favicon into a PNG data URI for the export ICON attribute, using full quality and
     * base64 without line wraps; a null bitmap gives an empty string, so the attribute is written
     * empty.
     */
    private String toDataUri(Bitmap bm) {
        if (bm == null) return "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return "data:image/png;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads one line of a Netscape bookmark file and returns the folder path that applies to the
     * next line, so the caller threads the path through the file as its only state. A folder
     * heading line goes down into that folder, a link line adds a pending item, and a closing list
     * line goes back up one level.
     */
    private String parseBookmarkLine(String currentParent, String line) {
        // Group 2 is the text between the end of the H3 start tag and the closing tag, so a
        // heading with nested tags inside does not match.
        Pattern folderPattern = Pattern.compile("(<DT><H3[^>]+[>])([^<]*)(</H3>)");
        Matcher folderMatcher = folderPattern.matcher(line);
        if (folderMatcher.find()) {
            String folderName = unescapeHtml(folderMatcher.group(2));
            // A folder is created only when no folder of that title exists under the same parent,
            // so importing the same file twice reuses existing folders.
            if (MainActivity.bookmarkDb.countFolderTitle(currentParent, folderName) == 0)
                MainActivity.bookmarkDb.addFolder(currentParent, folderName);
            // For example, parent "Work" and heading "Tools" give "Work/Tools", while at the root
            // the heading alone becomes the path.
            return currentParent.isEmpty() ? folderName : currentParent + "/" + folderName;
        }

        Pattern linkPattern = Pattern.compile("(<DT><A[^>]+[>])([^<]*)(</A>)");
        Matcher linkMatcher = linkPattern.matcher(line);
        // A link counts only when the whole anchor, start tag, text and end tag, is on this one
        // line.
        if (linkMatcher.find()) {
            // The lazy ".*?" lets HREF appear after other attributes, and the URL is everything
            // inside its double quotes.
            Pattern urlPattern = Pattern.compile("<A.*?HREF=\"([^\"]*)\"[^>]*>");
            Matcher urlMatcher = urlPattern.matcher(linkMatcher.group());
            String url = "";
            if (urlMatcher.find()) url = urlMatcher.group(1);
            Pattern titlePattern = Pattern.compile("(<A[^>]+[>])([^<]*)(</A>)");
            Matcher titleMatcher = titlePattern.matcher(linkMatcher.group());
            String title = "";
            if (titleMatcher.find()) title = unescapeHtml(titleMatcher.group(2));
            // A link with an empty title or empty HREF is dropped.
            if (!title.isEmpty() && !url.isEmpty()) {
                TabState tabState = new TabState();
                tabState.setParentFolder(currentParent);
                tabState.setTitle(title);
                tabState.setPageUrl(url);
                importedItems.add(tabState);
            }
            return currentParent;
        }
        // A closing list line ends the current folder, so the pending items are handed to the
        // database at this point.
        if (line.contains("</DL><p>")) {
            // The count starts at the number of entries listed under the current parent minus one,
            // and each saveBookmark result is subtracted from it; when something is left over,
            // that many entries from the end of the folder listing are deleted and added again
            // through addBookmarkToFolder. For example, 6 listed entries and 3 saves that each
            // return 1 give 5 minus 3 equals 2 entries re-added.
            int res = MainActivity.bookmarkDb.listFolder(currentParent).size() - 1;
            // importedItems is not cleared here; importBookmarks clears it after all files, so
            // each closing line passes every link collected so far in this import to saveBookmark.
            for (int j = importedItems.size() - 1; j >= 0; j--)
                res -= MainActivity.bookmarkDb.saveBookmark(importedItems.get(j));
            if (res > 0) {
                ArrayList<TabState> folderIds = MainActivity.bookmarkDb.listFolder(currentParent);
                int size = folderIds.size();
                for (int k = 0; k < res; k++) {
                    TabState tabState = folderIds.get(size - k - 1);
                    MainActivity.bookmarkDb.deleteById(tabState.getId());
                    MainActivity.bookmarkDb.addBookmarkToFolder(tabState);
                }
            }
            // Goes up one level: "Work/Tools" becomes "Work", and "Work" becomes the root "".
            return currentParent.contains("/") ? currentParent.substring(0, currentParent.lastIndexOf("/")) : "";
        }
        return currentParent;
    }

    /**
     * Removes each visible fragment that is not a BrowserFragment, this fragment included, and
     * commits the transaction the caller began.
     */
    private void hideOtherFragments(FragmentManager fm, FragmentTransaction transaction) {
        List<Fragment> fragments = fm.getFragments();
        for (Fragment d : fragments)
            if (!(d instanceof BrowserFragment))
                if (d.isVisible())
                    transaction.remove(d);
        transaction.commit();
    }

    /**
     * Walks the directory tree depth first and collects each .html or .htm file whose first line
     * contains the Netscape bookmark doctype.
     */
    private void scanBookmarkFiles(File f) {
        File[] files = f.listFiles();
        // listFiles returns null for unreadable paths and non-directories, which ends that branch.
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                File file = files[i];
                if (file.isFile()) {
                    // The extension check is case-sensitive, so a name ending in ".HTML" is not
                    // considered.
                    if (file.getName().matches(".*\\.(html|htm)$")) {
                        try {
                            FileReader fr = new FileReader(file);
                            BufferedReader reader = new BufferedReader(fr);
                            // Only the first line is read, which is enough to decide whether the
                            // file is a bookmark export.
                            String str = reader.readLine();
                            if (str != null)
                                if (str.contains("<!DOCTYPE NETSCAPE-Bookmark-file-1>"))
                                    bookmarkFiles.add(file);
                            reader.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException ignored) {
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (file.isDirectory()) {
                    scanBookmarkFiles(file);
                }
            }
        }
    }

    /**
     * Imports every bookmark file found under the directory; tvMode is the system flag from
     * showImportDialog and only changes which message is sent when no file is found.
     */
    private void importBookmarks(final File directory, final boolean tvMode) {
        // Without storage permission the activity is asked to request it and nothing is imported,
        // so the user must start the import again after granting it.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            MainActivity.activeInstance.requestStoragePermission(getString(R.string.favor_permission), 0);
            return;
        }
        // The item list is created lazily on the first import and reused after that.
        if (importedItems == null) importedItems = new ArrayList<>();
        if (progressDialog == null) progressDialog = new LoadingDialog(getContext());
        progressDialog.show();
        // Both lists are emptied on the main thread before the worker starts, so a previous run
        // leaves nothing behind.
        bookmarkFiles.clear();
        importedItems.clear();
        new Thread(new Runnable() {
            public void run() {
                // When the directory does not exist, bookmarkFiles stays empty and the no-files
                // message is sent.
                if (directory.exists())
                    try {
                        scanBookmarkFiles(directory);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                // The folder path is carried from one file to the next rather than reset for each
                // file, so a well-formed file ends back at the root.
                String currentParent = "";
                for (int i = 0; i < bookmarkFiles.size(); i++) {
                    try {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(bookmarkFiles.get(i)));
                        String str;
                        while ((str = bufferedReader.readLine()) != null) {
                            currentParent = parseBookmarkLine(currentParent, str);
                        }
                        bufferedReader.close();
                    } catch (Exception e) {
                        // A failing file sends an error message and the loop goes on to the next
                        // file, so the final result message still follows.
                        resultHandler.sendEmptyMessage(0);
                    }
                }
                // Cleared only after every file has been read, because parseBookmarkLine works
                // from the whole list each time it meets a closing list line.
                importedItems.clear();
                // Success is judged by whether any bookmark file was found, not by how many links
                // were saved.
                if (bookmarkFiles.size() > 0)
                    resultHandler.sendEmptyMessage(1);
                else {
                    if (!tvMode) resultHandler.sendEmptyMessage(2);
                    else resultHandler.sendEmptyMessage(3);
                }
                // Emptied again so the file list is not held until the next import.
                bookmarkFiles.clear();
            }
        }).start();
    }

    /**
     * Writes the contents of one folder in Netscape format and calls itself for each subfolder;
     * parentId is the folder path, built the same way openFolder builds it.
     */
    private void appendBookmarks(StringBuffer out, String parentId) {
        ArrayList<TabState> items = MainActivity.bookmarkDb.listFolder(parentId);
        String url, iconDataUri, title;
        for (int i = 0; i < items.size(); i++) {
            // A folder is written as an H3 heading followed by its own nested list, which is the
            // shape parseBookmarkLine reads back.
            if (items.get(i).isFolder()) {
                out.append("<DT><H3 FOLDED>" + escapeHtml(items.get(i).getTitle()) + "</H3>");
                out.append(System.getProperty("line.separator"));
                out.append("<DL><p>");
                out.append(System.getProperty("line.separator"));

                // For example, a folder "Tools" whose parent is "Work" is listed under the path
                // "Work/Tools".
                appendBookmarks(out, items.get(i).getParentFolder().isEmpty() ? items.get(i).getTitle() : items.get(i).getParentFolder() + "/" + items.get(i).getTitle());

                out.append(System.getProperty("line.separator"));

                out.append("</DL><p>");
                out.append(System.getProperty("line.separator"));
            } else {
                url = items.get(i).getPageUrl();
                title = items.get(i).getTitle();
                // The favicon is embedded in the file, so no separate image files are written.
                iconDataUri = toDataUri(items.get(i).getIcon());

                // Only the title is escaped; the URL is written as it is stored.
                out.append(("<DT><A HREF=\"" + url + "\" ICON=\"" + iconDataUri + "\">" + escapeHtml(title) + "</A>"));

                // No line break follows the last link of a folder; the caller adds one before the
                // closing list tag.
                if (i < items.size() - 1)
                    out.append(System.getProperty("line.separator"));
            }
        }
    }

    /**
     * Rebuilds the grid pages for the given items and switches out of list mode if needed; the
     * list passed in is changed, since the up entry is inserted into it and it becomes the shared
     * items list.
     */
    private void showGrid(final ArrayList<TabState> items) {
        // Clearing the list adapter is what makes isGridMode return true from here on.
        if (!isGridMode()) {
            textFrame.setVisibility(View.GONE);
            iconFrame.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
            listView.setOnTouchListener(null);
            listView.setAdapter(null);
            listView.setOnScrollListener(null);
        }
        // Old pages are dropped before the new grids are built.
        pagerAdapter.clearPages();
        pagerAdapter.notifyDataSetChanged();
        // The title shows the folder path with " > " between levels, so "Work/Tools" reads as
        // favor > Work > Tools.
        boolean rootFolder = MainActivity.bookmarkDb.getCurrentFolder().isEmpty();
        // isDetached picks the activity's resources, because the fragment's own getString needs it
        // to be attached.
        titleView.setText(rootFolder ? (isDetached() ? MainActivity.activeInstance.getString(R.string.favor) : getString(R.string.favor)) :
                getActivity().getString(R.string.favor) + " > " + MainActivity.bookmarkDb.getCurrentFolder().replace("/", " > "));

        TabState upItem = new TabState();
        // The up entry is added whenever the current folder is not the root.
        if ((items.size() > 0 && !rootFolder) || !rootFolder) {
            upItem.setId(0);
            items.add(0, upItem);
        }
        this.items = items;
        updatePagerHeight();
        // Ceiling division by 20: 41 items give 3 pages, 40 give 2, and 0 items give no pages and
        // no grids.
        pageCount = (items.size() % 20 == 0) ? items.size() / 20 : items.size() / 20 + 1;
        // One dot is created for each page and all start unselected; the current page's dot is
        // marked just after.
        indicator.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MainActivity.settings.dpToPx(8), MainActivity.settings.dpToPx(8));
            params.setMargins(MainActivity.settings.dpToPx(4), 0, MainActivity.settings.dpToPx(4), 0);
            imageView.setLayoutParams(params);
            imageView.setBackgroundResource(R.drawable.pager_page);
            indicator.addView(imageView);
        }

        // When the pager's current item is beyond the new dot count, getChildAt returns null and
        // no dot is marked.
        View view = indicator.getChildAt(favorPager.getCurrentItem());
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setBackgroundResource(R.drawable.pager_paged);
        }
        for (int page = 0; page < pageCount; page++) {
            GridView acrossGrid = new GridView(getContext());
            acrossGrid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            HomeGridAdapter adapter = new HomeGridAdapter(getContext());
            // Only the first page loads icons at once; pageListener turns loading on for the
            // others as they are selected.
            if (page == 0) adapter.setIconLoading(true);
            // Each grid adapter receives the whole items list together with the page size and page
            // number.
            adapter.setPage(items, 20, page);
            acrossGrid.setNumColumns(5);
            acrossGrid.setVerticalSpacing(MainActivity.settings.dpToPx(4));
            acrossGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            acrossGrid.setGravity(Gravity.CENTER);
            acrossGrid.setVerticalScrollBarEnabled(false);
            acrossGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
            acrossGrid.setAdapter(adapter);
            // Both drag and click handling are attached to every page grid, so they behave the
            // same on all pages.
            setupGridDrag(acrossGrid);
            setupGridClicks(acrossGrid);
            gridViews.add(acrossGrid);
        }

        // With no pages, setPages is not called at all, so the adapter stays empty after
        // clearPages.
        if (gridViews.size() > 0) {
            if (BrowserViewUtils.isRightToLeft()) {
                favorPager.setRotationY(0f);
                Collections.reverse(gridViews);
                pagerAdapter.setPages(gridViews);
                // In right-to-left languages the page list is reversed, and the pager starts on the
                // last index. That way the first page of items is the one shown first.
                favorPager.setCurrentItem(pagerAdapter.getCount() - 1, false);
            } else pagerAdapter.setPages(gridViews);
        }
    }

    /**
     * Shows the given items in the list and switches out of grid mode if needed. When add is true,
     * as for search results, the title and the up entry are left alone and the items are shown as
     * passed.
     */
    private void showList(final ArrayList<TabState> tabs, final boolean add) {
        // The up entry is inserted into the passed list itself, so callers hand in a fresh list
        // from the database.
        if (!add) {
            boolean rootFolder = MainActivity.bookmarkDb.getCurrentFolder().isEmpty();
            titleView.setText(rootFolder ? getString(R.string.favor) : getString(R.string.favor) + " > " + MainActivity.bookmarkDb.getCurrentFolder().replace("/", " > "));
            TabState upItem = new TabState();
            if ((tabs.size() > 0 && !rootFolder) || !rootFolder) {
                upItem.setId(0);
                tabs.add(0, upItem);
            }
        }
        // The list becomes the shared items list, so edits and deletes made through items also
        // show in the list adapter.
        items = tabs;
        // Setting the list adapter is what makes isGridMode return false afterwards.
        if (isGridMode()) {
            iconFrame.setVisibility(View.GONE);
            textFrame.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.GONE);
            setupListDrag(listView);
            listView.setAdapter(listAdapter);
            listView.setOnScrollListener(scrollListener);
        }
        listAdapter.setItems(tabs);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation with a message pluralised by count, then deletes every selected item
     * from the view and the database; count is also how many times the grid pages are reflowed
     * afterwards.
     */
    private void confirmDelete(final Context context, final int count) {
        // The plural string chooses its wording by count and is then formatted with the same
        // count.
        final MessageDialog remsg = new MessageDialog(context, String.format(getResources().getQuantityString(R.plurals.del_list_message, count), count));
        remsg.setCancelable(true);
        remsg.setButtonListeners(new View.OnClickListener() {
            public void onClick(View v) {
                // 북마크 삭제 시 현재 표시된 페이지에 해당하는 북마크를 삭제하면 북마크 버튼 해제 처리를 함.
                AppState appState = null;
                // The current tab's page is needed only to compare URLs, and is looked up only
                // when a current page exists.
                if (hasCurrentPage) {
                    appState = MainActivity.activeInstance.getCurrentTab().webView;
                }
                // In grid mode the selected items live in each page adapter, so every page is
                // walked rather than only items.
                if (isGridMode()) {
                    for (int page = 0; page < pagerAdapter.getCount(); page++) {
                        HomeGridAdapter adapter = pagerAdapter.getGridAdapter(page);
                        // Walking backwards keeps the indexes not yet visited valid while items
                        // are removed.
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            TabState item = adapter.getItem(i);
                            if (item.isSelected()) {
                                items.remove(item);
                                pagerAdapter.getGridAdapter(page).removeItem(item);
                                if (!item.isFolder())
                                    MainActivity.bookmarkDb.deleteById(item.getId());
                                else
                                    MainActivity.bookmarkDb.deleteFolder(item.getId(), item.getParentFolder().isEmpty() ? item.getTitle() : item.getParentFolder() + "/" + item.getTitle());
                                // A folder has no page URL, so this comparison only matches
                                // bookmarks.
                                if (appState != null && appState.getUrl().equals(item.getPageUrl())) {
                                    MainActivity.bookmarkIcon.setImageResource(MainActivity.settings.getThemeAttrResourceId(R.attr.bookmark));
                                }
                            }
                        }
                        pagerAdapter.getGridAdapter(page).refreshItems();
                    }
                } else {
                    // The list is walked from the end for the same reason, so removing an item
                    // does not skip the one after it.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        TabState item = items.get(i);
                        if (item.isSelected()) {
                            items.remove(item);
                            if (!item.isFolder())
                                MainActivity.bookmarkDb.deleteById(item.getId());
                            else
                                MainActivity.bookmarkDb.deleteFolder(item.getId(), item.getParentFolder().isEmpty() ? item.getTitle() : item.getParentFolder() + "/" + item.getTitle());
                            if (appState != null && appState.getUrl().equals(item.getPageUrl())) {
                                MainActivity.bookmarkIcon.setImageResource(MainActivity.settings.getThemeAttrResourceId(R.attr.bookmark));
                            }
                        }
                    }
                }
                // Releases spare capacity after the removals.
                items.trimToSize();
                // Once the table is empty, the database sequence is reset through resetSequence.
                if (MainActivity.bookmarkDb.count() == 0)
                    MainActivity.bookmarkDb.resetSequence();
                // reflowPages closes one gap per call, so it runs once for each deleted item.
                for (int i = 0; i < count; i++)
                    reflowPages();
                // Leaving select mode hides the action bar and clears the select flag on the
                // adapters.
                if (isGridMode()) setGridSelectMode(false);
                else setListSelectMode(false);
                remsg.dismiss();
            }
        }, new View.OnClickListener() {
            // Cancelling also leaves select mode, so selections do not stay after the dialog
            // closes.
            public void onClick(View v) {
                if (isGridMode()) setGridSelectMode(false);
                else setListSelectMode(false);
                remsg.dismiss();
            }
        });
        remsg.show();
    }

    /**
     * Creates a folder in the current folder, reusing the bookmark dialog layout with the URL row
     * hidden; on success both this dialog and the add dialog that opened it are closed.
     */
    private void showNewFolderDialog(final Context context, final Dialog parentDialog) {
        final Dialog favorFolder = new Dialog(context);
        favorFolder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        favorFolder.setContentView(R.layout.favor_dialog);
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(favorFolder.getWindow().getDecorView(), MainActivity.customTypeface);
        favorFolder.setCancelable(true);
        final EditText editTitle = favorFolder.findViewById(R.id.dialog_title_favor);
        // The URL field is found only so its parent row can be hidden.
        EditText editUrl = favorFolder.findViewById(R.id.dialog_url_favor);
        View v = (View) editUrl.getParent();
        v.setVisibility(View.GONE);
        final View okButton = favorFolder.findViewById(R.id.favor_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every "/" is removed from the name because "/" separates levels in folder paths;
                // a name made only of slashes becomes empty and is refused.
                String title = editTitle.getText().toString().replace("/", "");
                if (title.isEmpty())
                    Toast.makeText(context, getString(R.string.noName), Toast.LENGTH_SHORT).show();
                else {
                    // addFolderHere returns false when it does not create the folder, and the
                    // already_import message is shown instead.
                    if (MainActivity.bookmarkDb.addFolderHere(title)) {
                        if (isGridMode()) showGrid(MainActivity.bookmarkDb.listCurrent());
                        else showList(MainActivity.bookmarkDb.listCurrent(), false);
                        // Toggling with HIDE_IMPLICIT_ONLY closes the keyboard that was opened for
                        // the name field.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        favorFolder.dismiss();
                        parentDialog.dismiss();
                    } else
                        Toast.makeText(context, getString(R.string.already_import), Toast.LENGTH_SHORT).show();
                }
            }
        });
        final View cancel = favorFolder.findViewById(R.id.favor_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                favorFolder.dismiss();
            }
        });
        editTitle.setHint(getString(R.string.folderName));
        editTitle.setHintTextColor(Color.parseColor("#3e3a39"));
        editTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means an editor action such as Done from the soft keyboard; a
                // hardware key other than Enter is left to the default handling.
                if (event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                okButton.performClick();
                return true;
            }
        });
        favorFolder.show();
        editTitle.requestFocus();
    }

    /**
     * Edits the title, and for bookmarks the URL, of the item at index in items; the dialog always
     * closes after OK, and closing it leaves select mode.
     */
    private void showEditDialog(final Context context, final String title, final String url, final int index) {
        // The stored url is shown as it is: decoding it would turn escapes such as %26 into
        // characters that change its meaning once saved.
        String decodedUrl = url;

        final Dialog favorHome = new Dialog(context);
        favorHome.requestWindowFeature(Window.FEATURE_NO_TITLE);
        favorHome.setContentView(R.layout.favor_dialog);
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(favorHome.getWindow().getDecorView(), MainActivity.customTypeface);
        favorHome.setCancelable(true);
        final EditText editTitle = favorHome.findViewById(R.id.dialog_title_favor);
        final EditText editUrl = favorHome.findViewById(R.id.dialog_url_favor);
        // For URLs that BrowserFragment.isAllowedSite accepts, the URL row is hidden, so only the
        // title can be changed.
        if (BrowserFragment.isAllowedSite(decodedUrl)) {
            View v = (View) editUrl.getParent();
            v.setVisibility(View.GONE);

        }

        editTitle.setText(title);
        editUrl.setText(decodedUrl);
        final View okButton = favorHome.findViewById(R.id.favor_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String editedTitle = editTitle.getText().toString();
                boolean result = false;
                // Bookmarks and folders take different paths: a bookmark changes its URL and
                // title, while a folder is renamed in the database by id and old title.
                if (!items.get(index).isFolder()) {
                    String editedUrl = editUrl.getText().toString();
                    // The URL typed by the user goes through the app's normalizer before it is
                    // stored.
                    editedUrl = MainActivity.settings.normalizeUrl(editedUrl);
                    // normalizeUrl may return null or empty, and the title must not be empty. Either
                    // case leaves the item unchanged and shows the no-name message.
                    if (editedUrl != null && !editedUrl.isEmpty() && !editedTitle.isEmpty()) {
                        result = true;
                        items.get(index).setPageUrl(editedUrl);
                        items.get(index).setTitle(editTitle.getText().toString());
                        // reset is called after the URL changes, before the record is saved.
                        items.get(index).reset();
                        MainActivity.bookmarkDb.updateBookmark(items.get(index));
                    }
                } else {
                    if (!editedTitle.isEmpty()) {
                        result = true;
                        // The database receives the old title from the item and the new title as
                        // typed.
                        MainActivity.bookmarkDb.renameItem(items.get(index).getId(), items.get(index).getTitle(), editedTitle);
                        // The shown title drops apostrophes, percent signs and slashes; the slash
                        // is the folder path separator.
                        items.get(index).setTitle(editTitle.getText().toString().replaceAll("['%/]", ""));
                    }
                }

                // On failure the dialog still closes, so the user has to open it again to retry.
                if (!result)
                    Toast.makeText(context, getString(R.string.noName), Toast.LENGTH_LONG).show();
                else {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
                favorHome.dismiss();
            }
        });
        View cancel = favorHome.findViewById(R.id.favor_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                favorHome.dismiss();
            }
        });
        // Leaving select mode when the dialog closes covers OK, Cancel and dismissal by tapping
        // outside.
        favorHome.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (isGridMode()) setGridSelectMode(false);
                else setListSelectMode(false);
            }
        });
        // For a folder the URL row is hidden and Done on the title submits; for a bookmark, Enter
        // in the URL field submits.
        if (items.get(index).isFolder()) {
            ViewGroup man = (LinearLayout) editUrl.getParent();
            man.setVisibility(View.GONE);
            editTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                        return false;
                    }
                    okButton.performClick();
                    return true;
                }
            });
            editTitle.requestFocus();
        } else
            editUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                        return false;
                    }
                    okButton.performClick();
                    return true;
                }
            });
        favorHome.show();
    }

    /**
     * Offers an import; with system false it scans the public Downloads directory, and with system
     * true it scans the root of external storage, which resultHandler offers when the first scan
     * found nothing.
     */
    private void showImportDialog(final Context context, final boolean system) {
        final MessageDialog remsg = new MessageDialog(context, getString((!system) ? R.string.import_ex : R.string.import_ex2));
        remsg.setCancelable(true);
        remsg.setButtonListeners(new View.OnClickListener() {
            public void onClick(View v) {
                File file = (!system) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) :
                        Environment.getExternalStorageDirectory();
                importBookmarks(file, system);
                remsg.dismiss();
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                remsg.dismiss();
            }
        });
        // The OK button text also depends on which of the two scans is being offered.
        remsg.setOkText((!system) ? getString(R.string.Import) : getString(R.string.Continue));
        remsg.show();
    }


    /**
     * Turns a press in select mode into one drag of the touched grid cell, and puts drop handlers
     * on the visible cells that either move the item into a folder, reorder it, or move it up one
     * level.
     */
    private void setupGridDrag(final GridView grid) {
        grid.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                // Outside select mode, or once the armed drag has been used, the touch is passed
                // on so normal clicks and scrolling still work.
                if (!selectMode || !dragging) {
                    clickEnabled = true;
                    return false;
                }
                // Cleared at once so that later move events in the same gesture do not start
                // further drags.
                dragging = false;

                // The drag starts on the first event that arrives after the long press, but only
                // if that event is a move.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    final GridView gridView = (GridView) v;
                    // pointToPosition returns -1 when the finger is not over an item, and then no
                    // drag starts.
                    final int position = gridView.pointToPosition((int) event.getX(), (int) event.getY());
                    if (position > -1) {
                        int Colcount = gridView.getChildCount();
                        for (int i = 0; i < Colcount; i++) {
                            // Drop handlers are set on the cells visible right now, so only those
                            // cells can take the drop.
                            gridView.getChildAt(i).setOnDragListener(new View.OnDragListener() {
                                @Override
                                public boolean onDrag(View vi, DragEvent event2) {
                                    switch (event2.getAction()) {
                                        case DragEvent.ACTION_DRAG_STARTED:
                                        case DragEvent.ACTION_DRAG_LOCATION:
                                        case DragEvent.ACTION_DRAG_ENDED:
                                        case DragEvent.ACTION_DRAG_ENTERED:
                                        case DragEvent.ACTION_DRAG_EXITED:
                                            return true;
                                        case DragEvent.ACTION_DROP:
                                            // Dropping an item on its own cell is refused and
                                            // nothing changes.
                                            if (event2.getLocalState() == vi) return false;
                                            // The dragged cell is the local state passed to the
                                            // start of the drag, and its holder tag gives the
                                            // dragged item.
                                            View view = (View) event2.getLocalState();
                                            final TabState from = ((HomeGridAdapter.ItemHolder) view.getTag()).item;
                                            HomeGridAdapter adapter = (HomeGridAdapter) ((GridView) view.getParent()).getAdapter();
                                            ArrayList<TabState> pageItems = adapter.getItems();
                                            final TabState to = ((HomeGridAdapter.ItemHolder) vi.getTag()).item;
                                            // Dropping on a folder moves the dragged item into it;
                                            // the target path is the current folder joined with
                                            // the folder's title.
                                            if (to.isFolder()) {
                                                items.remove(from);
                                                pageItems.remove(from);
                                                String path = "";
                                                if (MainActivity.bookmarkDb.getCurrentFolder().isEmpty())
                                                    path = to.getTitle();
                                                else
                                                    path = MainActivity.bookmarkDb.getCurrentFolder() + "/" + to.getTitle();
                                                // Folders are moved by parent path and title, and
                                                // bookmarks by id and place.
                                                if (from.isFolder())
                                                    MainActivity.bookmarkDb.moveFolder(from.getParentFolder(), from.getTitle(), path, false);
                                                else
                                                    MainActivity.bookmarkDb.moveToFolder(from.getId(), from.getPlace(), path);
                                            } else if (to.getId() != 0) {
                                                // Both indexes are taken before the removal. For
                                                // example, on a page a,b,c,d, dropping d on b gives
                                                // a,d,b,c, while dropping a on c gives b,c,a,d,
                                                // because after a is removed the saved index 2 lies
                                                // just after c.
                                                int fp = pageItems.indexOf(to);
                                                int tp = items.indexOf(to);
                                                pageItems.remove(from);
                                                items.remove(from);
                                                pageItems.add(fp, from);
                                                items.add(tp, from);
                                                adapter.notifyDataSetChanged();
                                                // The new order is stored on a worker thread, and
                                                // each item's place is then read back from the
                                                // database so that later moves use fresh values.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MainActivity.bookmarkDb.moveToPlace(from.getId(), from.getPlace(), to.getPlace());
                                                        for (int i = 0; i < items.size(); i++) {
                                                            items.get(i).reset();
                                                            // An item whose place lookup raises
                                                            // SQLiteDoneException keeps the place it had.
                                                            try {
                                                                items.get(i).setPlace(MainActivity.bookmarkDb.getPlace(items.get(i).getId()));
                                                            } catch (SQLiteDoneException ignored) {
                                                            }
                                                        }
                                                    }
                                                }).start();
                                                return true;
                                            } else {
                                                // Dropping on the up entry moves the item to the
                                                // parent folder: "Work/Tools" gives "Work", and a
                                                // single-level path gives the root "".
                                                String path = "";
                                                if (MainActivity.bookmarkDb.getCurrentFolder().contains("/"))
                                                    path = MainActivity.bookmarkDb.getCurrentFolder().substring(0, MainActivity.bookmarkDb.getCurrentFolder().lastIndexOf("/"));
                                                if (from.isFolder()) {
                                                    // A folder move to the parent can fail; then nothing
                                                    // is removed from the view and the drop is refused.
                                                    if (MainActivity.bookmarkDb.moveFolder(from.getParentFolder(), from.getTitle(), path, true)) {
                                                        items.remove(from);
                                                        pageItems.remove(from);
                                                    } else {
                                                        adapter.notifyDataSetChanged();
                                                        return false;
                                                    }
                                                } else {
                                                    items.remove(from);
                                                    pageItems.remove(from);
                                                    MainActivity.bookmarkDb.moveToFolder(from.getId(), from.getPlace(), path);
                                                }
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                            adapter.notifyDataSetChanged();
                                            return true;
                                    }
                                    return false;
                                }
                            });
                        }
                        // The adapter position minus the first visible position gives the index of
                        // the on-screen child.
                        View view = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
                        // The clip only carries the title; drop handlers read the dragged item
                        // from the local state view instead.
                        ClipData data = ClipData.newPlainText("DragData", ((HomeGridAdapter.ItemHolder) view.getTag()).item.getTitle());
                        // startDragAndDrop is available from API 24; older versions use startDrag,
                        // which takes the same arguments.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            view.startDragAndDrop(data, new View.DragShadowBuilder(view), view, 0);
                        } else {
                            view.startDrag(data, new View.DragShadowBuilder(view), view, 0);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * The list version of setupGridDrag with the same rules for select mode, one drag per long
     * press, and drops on a folder, an item or the up entry; it works on items alone, since the
     * list has no pages.
     */
    private void setupListDrag(final ListView listView) {
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                if (!selectMode || !dragging) {
                    clickEnabled = true;
                    return false;
                }
                dragging = false;

                // As in the grid, the drag starts only when the first touch after the long press
                // is a move.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    final ListView listView = (ListView) v;
                    final int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                    if (position > -1) {
                        int Colcount = listView.getChildCount();
                        for (int i = 0; i < Colcount; i++) {
                            listView.getChildAt(i).setOnDragListener(new View.OnDragListener() {
                                @Override
                                public boolean onDrag(View vi, DragEvent event2) {
                                    switch (event2.getAction()) {
                                        case DragEvent.ACTION_DRAG_STARTED:
                                        case DragEvent.ACTION_DRAG_LOCATION:
                                        case DragEvent.ACTION_DRAG_ENDED:
                                        case DragEvent.ACTION_DRAG_ENTERED:
                                        case DragEvent.ACTION_DRAG_EXITED:
                                            return true;
                                        case DragEvent.ACTION_DROP:
                                            if (event2.getLocalState() == vi) return false;
                                            View view = (View) event2.getLocalState();
                                            final TabState from = ((BookmarkListAdapter.ViewHolder) view.getTag()).item;
                                            BookmarkListAdapter adapter = (BookmarkListAdapter) ((ListView) view.getParent()).getAdapter();
                                            final TabState to = ((BookmarkListAdapter.ViewHolder) vi.getTag()).item;
                                            // Dropping on a folder moves the dragged item into the
                                            // folder named by the current path plus the folder's
                                            // title.
                                            if (to.isFolder()) {
                                                items.remove(from);
                                                String path = "";
                                                if (MainActivity.bookmarkDb.getCurrentFolder().isEmpty())
                                                    path = to.getTitle();
                                                else
                                                    path = MainActivity.bookmarkDb.getCurrentFolder() + "/" + to.getTitle();
                                                if (from.isFolder())
                                                    MainActivity.bookmarkDb.moveFolder(from.getParentFolder(), from.getTitle(), path, false);
                                                else
                                                    MainActivity.bookmarkDb.moveToFolder(from.getId(), from.getPlace(), path);
                                            } else if (to.getId() != 0) {
                                                // Here the item is removed before the target index
                                                // is read, so it always lands just before the
                                                // target: in a,b,c,d, dropping a on c gives b,a,c,d,
                                                // and dropping d on b gives a,d,b,c.
                                                items.remove(from);
                                                int tp = items.indexOf(to);
                                                items.add(tp, from);
                                                adapter.notifyDataSetChanged();
                                                // As in the grid, the order is stored and places are
                                                // read back on a worker thread.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MainActivity.bookmarkDb.moveToPlace(from.getId(), from.getPlace(), to.getPlace());
                                                        for (int i = 0; i < items.size(); i++) {
                                                            items.get(i).reset();
                                                            try {
                                                                items.get(i).setPlace(MainActivity.bookmarkDb.getPlace(items.get(i).getId()));
                                                            } catch (SQLiteDoneException ignored) {
                                                            }
                                                        }
                                                    }
                                                }).start();
                                                return true;
                                            } else {
                                                // The parent path drops the last level; a folder
                                                // that cannot be moved up leaves the list unchanged
                                                // and refuses the drop.
                                                String path = "";
                                                if (MainActivity.bookmarkDb.getCurrentFolder().contains("/"))
                                                    path = MainActivity.bookmarkDb.getCurrentFolder().substring(0, MainActivity.bookmarkDb.getCurrentFolder().lastIndexOf("/"));
                                                if (from.isFolder()) {
                                                    if (MainActivity.bookmarkDb.moveFolder(from.getParentFolder(), from.getTitle(), path, true)) {
                                                        items.remove(from);
                                                    } else {
                                                        adapter.notifyDataSetChanged();
                                                        return false;
                                                    }
                                                } else {
                                                    items.remove(from);
                                                    MainActivity.bookmarkDb.moveToFolder(from.getId(), from.getPlace(), path);
                                                }
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                            adapter.notifyDataSetChanged();
                                            return true;
                                    }
                                    return false;
                                }
                            });
                        }
                        // The touched row is found among the on-screen children by subtracting the
                        // first visible position.
                        View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
                        ClipData data = ClipData.newPlainText("DragData", ((BookmarkListAdapter.ViewHolder) view.getTag()).item.getTitle());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            view.startDragAndDrop(data, new View.DragShadowBuilder(view), view, 0);
                        } else {
                            view.startDrag(data, new View.DragShadowBuilder(view), view, 0);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sets what a tap and a long press do on one page grid.
     */
    private void setupGridClicks(GridView grid) {
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeGridAdapter adapter = (HomeGridAdapter) parent.getAdapter();
                TabState item = adapter.getItem(position);
                // In select mode a tap toggles the selection, except on the up entry and except
                // for the tap that ends a long press, which clickEnabled blocks.
                if (adapter.isSelectMode() && item.getId() != 0) {
                    if (!dragging && clickEnabled)
                        adapter.toggleSelection(position);
                } else {
                    // Outside select mode a bookmark opens its URL, the up entry goes to the
                    // parent folder, and a folder opens.
                    if (!item.isFolder() && item.getId() != 0)
                        openUrl(item.getPageUrl());
                    else if (item.getId() == 0) {
                        String path = "";
                        if (MainActivity.bookmarkDb.getCurrentFolder().contains("/"))
                            path = MainActivity.bookmarkDb.getCurrentFolder().substring(0, MainActivity.bookmarkDb.getCurrentFolder().lastIndexOf("/"));
                        // Going up leaves select mode first, so no page keeps selections from the
                        // folder being left.
                        setGridSelectMode(false);
                        MainActivity.bookmarkDb.setCurrentFolder(path);
                        showGrid(MainActivity.bookmarkDb.listCurrent());
                    } else
                        openFolder(item);
                }
                // Both flags are reset after every tap, so the next gesture starts clean.
                dragging = false;
                clickEnabled = true;
            }
        });
        // A long press on any item except the up entry turns on select mode for every page,
        // preselects that item and arms one drag; returning true keeps a click from firing as
        // well.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                HomeGridAdapter adapter = (HomeGridAdapter) parent.getAdapter();
                if (adapter.getItem(position).getId() != 0) {
                    setGridSelectMode(true);
                    adapter.getItem(position).setSelected(true);
                    dragging = true;
                    clickEnabled = false;
                }
                return true;
            }
        });
    }

    /**
     * Only &lt; and &gt; are translated. Other entities stay as they are.
     */
    private String unescapeHtml(String html) {
        // Matches escapeHtml, so a title written by export and read back keeps its angle brackets.
        return html.replace("&lt;", "<").replace("&gt;", ">");
    }

    /**
     * Used for folder and link titles in export; ampersands are left as they are.
     */
    private String escapeHtml(String text) {
        return text.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Makes the folder the current one and shows its contents in whichever mode is active.
     */
    private void openFolder(TabState r) {
        // The child path is the parent path plus "/" plus the title, or just the title at the
        // root.
        String path = r.getParentFolder().isEmpty() ? r.getTitle() : r.getParentFolder() + "/" + r.getTitle();
        MainActivity.bookmarkDb.setCurrentFolder(path);
        if (isGridMode()) showGrid(MainActivity.bookmarkDb.listCurrent());
        else showList(MainActivity.bookmarkDb.listCurrent(), false);
    }

    /**
     * Opens a bookmark URL: links with one particular host prefix and marker string go to
     * RedirectResolver, otherwise the visible browser fragment loads the URL, and if no browser
     * fragment is visible a new tab is opened.
     */
    private void openUrl(String url) {
        if (url.startsWith("https://link.coupang.com/") && url.contains("YOUR_AFFILIATE_ID")) {
            new RedirectResolver(MainActivity.activeInstance, url);
            return;
        }

        // The transaction started here is committed by hideOtherFragments, which closes this
        // fragment after loading starts.
        final FragmentManager fm = MainActivity.fragmentManager;
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // The stored url is loaded as it is, so escapes such as %26 keep their meaning.
        String addr = url;

        List<Fragment> fragments = fm.getFragments();
        for (final Fragment fragment : fragments) {
            if (fragment instanceof BrowserFragment) {
                // Only a visible browser fragment is reused; the first one found loads the URL and
                // the method returns.
                if (fragment.isVisible()) {
                    BrowserFragment sf = ((BrowserFragment) fragment);
                    // With swiping off, a pager sitting on item 1 is first reset to home by
                    // resetToHome(true).
                    if (!MainActivity.swipeEnabled && sf.viewPager.getCurrentItem() == 1)
                        sf.resetToHome(true);
                    // prepareLoad(1) is called before load, and with swiping off the pager then
                    // moves to item 2 without animation.
                    sf.prepareLoad(1);
                    sf.load(addr);
                    if (!MainActivity.swipeEnabled)
                        sf.viewPager.setCurrentItem(2, false);
                    hideOtherFragments(fm, fragmentTransaction);
                    return;
                }
            }
        }
        // Reached only when no BrowserFragment is visible.
        MainActivity.activeInstance.openNewTab(addr, false, true);
    }

    /**
     * Saves the given page as a bookmark in the current folder and updates the view and toolbar; a
     * duplicate shows the already_import message and changes nothing.
     */
    private void addBookmark(AppState page) {
        TabState record = new TabState();
        record.setPageUrl(page.getUrl());
        record.setTitle(page.getTitle());
        record.setParentFolder(MainActivity.bookmarkDb.getCurrentFolder());
        // addBookmarkToFolder returning false stops the method before the icon, the cache and the
        // toolbar are touched.
        if (!MainActivity.bookmarkDb.addBookmarkToFolder(record)) {
            Toast.makeText(getContext(), getString(R.string.already_import), Toast.LENGTH_LONG).show();
            return;
        }

        // The page favicon is attached only when the page has favicons turned on.
        if (page.isFaviconEnabled())
            record.setIcon(page.getFavicon());
        Toast.makeText(getContext(), getString(R.string.addFavord), Toast.LENGTH_SHORT).show();

        // Favicons are cached under the URL's host in the shared image cache; a URL that
        // java.net.URL cannot parse is simply not cached.
        try {
            URL url = new URL(record.getPageUrl());
            MainActivity.settings.cacheBitmap(url.getHost(), record.getIcon(), MainActivity.imageCache);
        } catch (MalformedURLException ignored) {
        }

        // The toolbar icon switches to its bookmarked state, and reload redraws the current folder
        // with the new entry.
        MainActivity.bookmarkIcon.setImageResource(MainActivity.settings.getThemeAttrResourceId(R.attr.bookmarked));
        reload();
    }

    /**
     * Grid mode is defined only by the list having no adapter; showGrid clears it and showList and
     * the text menu set it, so those calls are what switch modes.
     */
    private boolean isGridMode() {
        return listView.getAdapter() == null;
    }

    /**
     * Asks for confirmation before exportBookmarks runs.
     */
    private void showExportDialog(final Context context) {
        final MessageDialog remsg = new MessageDialog(context, getString(R.string.export_ex));
        remsg.setCancelable(true);
        remsg.setButtonListeners(new View.OnClickListener() {
            public void onClick(View v) {
                exportBookmarks();
                remsg.dismiss();
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                remsg.dismiss();
            }
        });
        remsg.setOkText(getString(R.string.Export));
        remsg.show();
    }

    /**
     * Selects every item in the current folder, except the "up" entry.
     */
    private void selectAll() {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getId() != 0) items.get(i).setSelected(true);
        // Grid pages read selection from the shared items, so refreshing the pager adapter redraws
        // them.
        if (isGridMode()) pagerAdapter.notifyDataSetChanged();
        else listAdapter.notifyDataSetChanged();
    }

    /**
     * Writes every folder and bookmark to an HTML file in Netscape bookmark format in the public
     * Downloads directory on a worker thread, and reports the result through exportHandler.
     */
    private void exportBookmarks() {
        // Without storage permission the activity is asked to request it and the export stops; the
        // user has to start it again.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            MainActivity.activeInstance.requestStoragePermission(getString(R.string.favor_export_permission), 0);
            return;
        }
        // A new dialog is made for each export; exportHandler dismisses it and sets it back to
        // null.
        progressDialog = new LoadingDialog(getContext());
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                StringBuffer stringBuffer = new StringBuffer();
                // The doctype on the first line is what scanBookmarkFiles looks for, so an
                // exported file can be imported again.
                stringBuffer.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>");
                stringBuffer.append(System.getProperty("line.separator"));
                stringBuffer.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">");
                stringBuffer.append(System.getProperty("line.separator"));
                stringBuffer.append("<TITLE>Bookmarks</TITLE>");
                stringBuffer.append(System.getProperty("line.separator"));
                stringBuffer.append("<H1>Bookmarks</H1>");
                stringBuffer.append(System.getProperty("line.separator"));

                stringBuffer.append("<DL><p>");
                stringBuffer.append(System.getProperty("line.separator"));

                // Starting from the root path "" writes the whole tree.
                appendBookmarks(stringBuffer, "");

                stringBuffer.append(System.getProperty("line.separator"));

                stringBuffer.append("</DL><p>");

                // The Downloads directory is created if it does not exist.
                File appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                if (!appDirectory.exists())
                    appDirectory.mkdirs();
                // The name holds the two-digit year, month and day, so a second export on the same
                // day replaces the first file.
                SimpleDateFormat format = new SimpleDateFormat("yy_MM_dd");
                Date current = new Date();
                File fileC = new File(appDirectory, "bookmarks_" + format.format(current) + ".html");
                // An existing file is deleted before writing; the writer is also opened without
                // append.
                if (fileC.isFile())
                    fileC.delete();
                try {
                    FileWriter writer = new FileWriter(fileC.getAbsolutePath(), false);
                    writer.write(stringBuffer.toString());
                    writer.flush();
                    writer.close();
                    // Success is only reported after the file has been flushed and closed.
                    exportHandler.sendEmptyMessage(1);
                } catch (IOException e) {
                    exportHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Opens the edit dialog when exactly one item is selected, and otherwise shows a message.
     */
    private void editSelected() {
        // Three states: null means none selected, true means exactly one, false means two or more.
        // For example, with items 2 and 5 selected, s becomes true at 2 and false at 5, and the
        // loop stops.
        Boolean s = null;
        int pos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (s == null) {
                if (items.get(i).isSelected()) {
                    s = true;
                    pos = i;
                }
            } else if (s) {
                if (items.get(i).isSelected()) {
                    s = false;
                    break;
                }
            }
        }

        // The edit dialog gets the index of the single selected item within items.
        if (s == null)
            Toast.makeText(rootView.getContext(), getString(R.string.modify_select_text), Toast.LENGTH_SHORT).show();
        else if (s)
            showEditDialog(getContext(), items.get(pos).getTitle(), items.get(pos).getPageUrl(), pos);
        else
            Toast.makeText(rootView.getContext(), getString(R.string.oneSelect), Toast.LENGTH_SHORT).show();
    }

    /**
     * Counts the selected items and asks for confirmation only when there is at least one.
     */
    private void deleteSelected() {
        int t = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected())
                t++;
        }
        // The count is passed on, since confirmDelete uses it both for its message and for how
        // many reflows to run.
        if (t == 0)
            Toast.makeText(rootView.getContext(), getString(R.string.delete_select_text), Toast.LENGTH_SHORT).show();
        else
            confirmDelete(getContext(), t);
    }

    /**
     * Shows the add menu: bookmark the current page, create a folder, or add a home screen
     * shortcut for the current page.
     */
    private void showAddDialog() {
        final Dialog favorPlus = new Dialog(getContext());
        favorPlus.requestWindowFeature(Window.FEATURE_NO_TITLE);
        favorPlus.setContentView(R.layout.favor_plus);
        favorPlus.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(favorPlus.getWindow().getDecorView(), MainActivity.customTypeface);
        favorPlus.setCancelable(true);

        View add = favorPlus.findViewById(R.id.favor_add);
        // Without a current page the add and home entries get no listener and are dimmed, so
        // tapping them does nothing.
        if (hasCurrentPage)
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppState page = MainActivity.activeInstance.getCurrentTab().webView;
                    // The tab may have no web view; then the tap is ignored and the dialog stays
                    // open.
                    if (page == null) {
                        return;
                    }
                    addBookmark(page);
                    favorPlus.dismiss();
                }
            });
        else
            add.setAlpha(0.6f);

        LinearLayout folder = favorPlus.findViewById(R.id.favor_folder);
        folder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNewFolderDialog(v.getContext(), favorPlus);
            }
        });

        LinearLayout home = favorPlus.findViewById(R.id.favor_home);
        if (hasCurrentPage)
            home.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppState page = MainActivity.activeInstance.getCurrentTab().webView;
                    if (page == null) {
                        return;
                    }
                    // The shortcut task runs on its own thread, and the dialog closes without
                    // waiting for it.
                    HomeShortcutTask task = new HomeShortcutTask(MainActivity.activeInstance, page);
                    new Thread(task).start();
                    favorPlus.dismiss();
                }
            });
        else
            home.setAlpha(0.6f);

        favorPlus.show();
    }

    /**
     * Empties the current view and shrinks the layout for search, then opens the search overlay,
     * which sends results back through showSearchResults; endSearch undoes these changes.
     */
    private void startSearch() {
        // searchActive records the mode in use before the search so endSearch can go back to it.
        if (isGridMode()) {
            searchActive = true;
            pagerAdapter.clearPages();
            pagerAdapter.notifyDataSetChanged();
            favorPager.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        } else {
            searchActive = false;
            listAdapter.clearItems();
            listAdapter.notifyDataSetChanged();
        }
        // Select mode is left before the search starts.
        setListSelectMode(false);

        // The blank area stops filling the leftover height, so the list can grow with its results.
        LinearLayout.LayoutParams blankPrams = (LinearLayout.LayoutParams) blankArea.getLayoutParams();
        blankPrams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        blankPrams.weight = 0f;
        blankArea.setLayoutParams(blankPrams);

        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        listParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        listParams.setMargins(0, MainActivity.settings.dpToPx(6), 0, 0);
        listView.setLayoutParams(listParams);
        // The overlay is given this fragment so it can call showSearchResults and endSearch.
        MainActivity.activeInstance.showBookmarkOverlay(instance);
    }

    /**
     * Removes every non-web fragment through the activity, which closes this fragment too.
     */
    private void closeFragments() {
        FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        MainActivity.removeAllNonWebFragments(MainActivity.fragmentManager, transaction);
    }

    /**
     * Shows the menu for choosing icon or text mode, import and export; the mode choice is saved
     * under the "favor_system" key, true meaning the list.
     */
    private void showMenuDialog() {
        final Dialog favorMenu = new Dialog(getContext());
        favorMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        favorMenu.setContentView(R.layout.favor_manu);
        favorMenu.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(favorMenu.getWindow().getDecorView(), MainActivity.customTypeface);
        favorMenu.setCancelable(true);
        // In right-to-left layouts the text-mode image is mirrored.
        if (BrowserViewUtils.isRightToLeft()) {
            ImageView view = favorMenu.findViewById(R.id.favor_text_image);
            view.setRotationY(180f);
        }

        // Icon mode shows the grid with a fresh listing of the current folder; showGrid also
        // clears the list adapter.
        View icon = favorMenu.findViewById(R.id.favor_icon);
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.settings.putBoolean("favor_system", false);
                textFrame.setVisibility(View.GONE);
                iconFrame.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.VISIBLE);

                setGridSelectMode(false);
                setListSelectMode(false);

                showGrid(MainActivity.bookmarkDb.listCurrent());
                favorMenu.dismiss();
            }
        });

        LinearLayout text = favorMenu.findViewById(R.id.favor_text);
        text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text mode sets the list adapter directly instead of calling showList, reusing
                // items, which already hold the up entry, so it is not added twice.
                MainActivity.settings.putBoolean("favor_system", true);
                iconFrame.setVisibility(View.GONE);
                textFrame.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);

                setListSelectMode(false);
                setGridSelectMode(false);

                setupListDrag(listView);
                listView.setAdapter(listAdapter);
                listView.setOnScrollListener(scrollListener);

                listAdapter.setItems(items);
                listAdapter.notifyDataSetChanged();
                favorMenu.dismiss();
            }
        });

        // Starts the first import step, which scans Downloads.
        LinearLayout in = favorMenu.findViewById(R.id.favor_import);
        in.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Context context = v.getContext();
                showImportDialog(context, false);
                favorMenu.dismiss();
            }
        });

        LinearLayout out = favorMenu.findViewById(R.id.favor_export);
        out.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Context context = v.getContext();
                showExportDialog(context);
                favorMenu.dismiss();
            }
        });

        favorMenu.show();
    }

    /**
     * Sizes the pager for the number of items, the up entry included: none give 100dp, up to 10
     * give 150dp, up to 15 give 220dp, and more give 284dp. For example, 12 items use 220dp.
     */
    private void updatePagerHeight() {
        LinearLayout.LayoutParams params;
        if (items.size() == 0)
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.settings.dpToPx(100));
        else if (items.size() <= 10)
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.settings.dpToPx(150));
        else if (items.size() <= 15)
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.settings.dpToPx(220));
        else
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.settings.dpToPx(284));
        // A 16dp top margin separates the pager from the title.
        params.setMargins(0, MainActivity.settings.dpToPx(16), 0, 0);
        favorPager.setLayoutParams(params);
    }

    /**
     * Undoes onCreateView and onActivityCreated: lowers the activity's count of extra fragments,
     * closes the search overlay, removes the page listener and frees the view tree.
     */
    @Override
    public void onDestroyView() {
        MainActivity.extraFragments -= 1;
        if (MainActivity.activeInstance.isOverlayShown()) MainActivity.activeInstance.closeOverlay();
        ((MainActivity) getActivity()).updateBottomBar(true);
        // The page listener is removed here because onActivityCreated adds it again each time the
        // view is made.
        favorPager.removeOnPageChangeListener(pageListener);
        listAdapter.setSelectMode(false);
        // After recycling, rootView and instance are set to null, and the overlay can no longer
        // reach this fragment.
        BrowserUtils.recycleView(rootView);
        rootView = null;
        instance = null;
        super.onDestroyView();
    }

    /**
     * Shows the current folder in the saved mode each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The display is posted to the main thread handler, so it runs after onStart has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // List mode repeats the work of showList here, setting the adapter first and then
                // adding the up entry and the title.
                if (MainActivity.settings.getBoolean("favor_system", false)) {
                    iconFrame.setVisibility(View.GONE);
                    textFrame.setVisibility(View.VISIBLE);
                    indicator.setVisibility(View.GONE);
                    setupListDrag(listView);
                    listView.setAdapter(listAdapter);
                    listView.setOnScrollListener(scrollListener);
                    items = MainActivity.bookmarkDb.listCurrent();
                    boolean rootFolder = MainActivity.bookmarkDb.getCurrentFolder().isEmpty();
                    titleView.setText(rootFolder ? getString(R.string.favor) : getString(R.string.favor) + " > " + MainActivity.bookmarkDb.getCurrentFolder().replace("/", " > "));
                    TabState upItem = new TabState();
                    // The up entry is added whenever the current folder is not the root, as in
                    // showGrid.
                    if ((items.size() > 0 && !rootFolder) || !rootFolder) {
                        upItem.setId(0);
                        items.add(0, upItem);
                    }
                    listAdapter.setItems(items);
                    listAdapter.notifyDataSetChanged();
                } else {
                    // In grid mode showGrid does the whole setup.
                    iconFrame.setVisibility(View.VISIBLE);
                    showGrid(MainActivity.bookmarkDb.listCurrent());
                }
            }
        });

    }

    /**
     * Inflates the layout and looks up the views; listeners are attached later in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bookmark, container, false);
        // Paired with the decrement in onDestroyView.
        MainActivity.extraFragments += 1;
        // The root takes every touch, so taps do not reach the views behind the fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        blankArea = rootView.findViewById(R.id.blank);
        this.container = rootView.findViewById(R.id.container);
        favorPager = rootView.findViewById(R.id.favorPager);
        // pagerAdapter already exists at this point because onCreate runs before onCreateView.
        favorPager.setAdapter(pagerAdapter);
        indicator = rootView.findViewById(R.id.indicator);
        modifyButton = rootView.findViewById(R.id.favor_modify);
        deleteButton = rootView.findViewById(R.id.favor_delete);
        allButton = rootView.findViewById(R.id.favor_all);
        // The action bar is the shared parent of the delete button and the other action buttons,
        // and it is shown and hidden as a whole.
        actionBar = (View) deleteButton.getParent();

        plusButton = rootView.findViewById(R.id.favor_plus);
        menuButton = rootView.findViewById(R.id.favor_menu);
        searchButton = rootView.findViewById(R.id.favor_search);

        titleView = rootView.findViewById(R.id.title);
        if (MainActivity.customTypeface != null) titleView.setTypeface(MainActivity.customTypeface);
        iconFrame = rootView.findViewById(R.id.frame_favor_icon);
        textFrame = rootView.findViewById(R.id.frame_favor_text);
        // The list adapter is created here, but it is only attached to the list when list mode is
        // chosen.
        listAdapter = new BookmarkListAdapter(getContext());
        listView = rootView.findViewById(R.id.lvFavorIcon);
        listView.setDivider(null);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return rootView;
    }

    /**
     * Called by the search overlay; results are shown in the list as given, with the query passed
     * to the adapter.
     */
    public void showSearchResults(ArrayList<TabState> results, String query) {
        listAdapter.setSearchText(query);
        // add is true, so the title stays as it is and no up entry is inserted into the results.
        showList(results, true);
    }

    /**
     * Wires the touch, click and long-press handling; it needs the views found in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Touching the empty area closes the fragments; returning false lets the touch go on.
        blankArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                closeFragments();
                return false;
            }
        });
        // In contrast mode the container is painted opaque white.
        if (MainActivity.contrastMode)
            this.container.setBackgroundColor(Color.parseColor("#ffffffff"));
        this.modifyButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.allButton.setOnClickListener(this);

        this.plusButton.setOnClickListener(this);
        this.menuButton.setOnClickListener(this);
        this.searchButton.setOnClickListener(this);

        // List taps follow the same rules as grid taps: toggle in select mode except on the up
        // entry, otherwise open the bookmark, go up, or open the folder.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TabState item = listAdapter.getItem(i);
                // No clickEnabled check is made here, so this differs from the grid tap handling.
                if (listAdapter.isSelectMode() && item.getId() != 0)
                    listAdapter.toggleSelection(i);
                else {
                    if (!item.isFolder() && item.getId() != 0) {
                        // 풀스크린 해제.
                        if ((MainActivity.fullScreenMode & 1) == 1) {
                            MainActivity.activeInstance.setFullScreenMode(MainActivity.fullScreenMode, false);
                        }
                        openUrl(item.getPageUrl());
                    } else if (item.getId() == 0) {
                        // The parent path drops the last level, and "Work" alone goes back to the
                        // root "".
                        String path = "";
                        if (MainActivity.bookmarkDb.getCurrentFolder().contains("/"))
                            path = MainActivity.bookmarkDb.getCurrentFolder().substring(0, MainActivity.bookmarkDb.getCurrentFolder().lastIndexOf("/"));
                        MainActivity.bookmarkDb.setCurrentFolder(path);
                        showList(MainActivity.bookmarkDb.listCurrent(), false);
                    } else
                        openFolder(item);
                }
                dragging = false;
                clickEnabled = true;
            }
        });
        // A long press on anything except the up entry enters select mode, preselects the row and
        // arms one drag; returning true keeps a click from firing too.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                BookmarkListAdapter adapter = (BookmarkListAdapter) adapterView.getAdapter();
                TabState item = adapter.getItem(i);
                if (item.getId() != 0) {
                    setListSelectMode(true);
                    listAdapter.getItem(i).setSelected(true);
                    actionBar.setVisibility(View.VISIBLE);
                    dragging = true;
                    clickEnabled = false;
                }
                return true;
            }
        });
        // Removed again in onDestroyView.
        favorPager.addOnPageChangeListener(pageListener);
    }

    /**
     * Creates the objects that onCreateView and the display methods use, and decides once whether
     * a current page exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored so startSearch can pass this fragment to the search overlay.
        instance = this;
        handler = new Handler();
        gridViews = new ArrayList<>();
        bookmarkFiles = new ArrayList<>();
        pagerAdapter = new BookmarkPagerAdapter();
        BrowserFragment browser = MainActivity.activeInstance.getCurrentTab();
        // A current page exists only when there is a current tab and its
        // pagerAdapter.isCurrentPage() returns false.
        hasCurrentPage = browser != null && !browser.pagerAdapter.isCurrentPage();
    }


    /**
     * Redisplays the current folder from the database in whichever mode is active.
     */
    public void reload() {
        if (isGridMode()) showGrid(MainActivity.bookmarkDb.listCurrent());
        else showList(MainActivity.bookmarkDb.listCurrent(), false);
    }

    /**
     * Sets select mode on every grid page and shows or hides the action bar with it.
     */
    public void setGridSelectMode(boolean selectMode) {
        HomeGridAdapter adapter;
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            adapter = pagerAdapter.getGridAdapter(i);
            if (selectMode) adapter.setSelectMode(true);
            else adapter.setSelectMode(false);
        }
        if (selectMode) {
            actionBar.setVisibility(View.VISIBLE);
            this.selectMode = true;
        } else {
            actionBar.setVisibility(View.GONE);
            this.selectMode = false;
        }
    }

    /**
     * Lets other code check whether select mode's action bar is showing.
     */
    public boolean isActionBarVisible() {
        return actionBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The list counterpart of setGridSelectMode, acting on the single list adapter.
     */
    public void setListSelectMode(boolean selectMode) {
        if (selectMode) {
            actionBar.setVisibility(View.VISIBLE);
            listAdapter.setSelectMode(true);
            this.selectMode = true;
        } else {
            actionBar.setVisibility(View.GONE);
            listAdapter.setSelectMode(false);
            this.selectMode = false;
        }
    }

    // Pulls items from following pages forward to fill the gap left by a deleted item.
    public void reflowPages() {
        // The current page is where the deletion happened, so the reflow starts there.
        int cPosition = favorPager.getCurrentItem();
        HomeGridAdapter nAdapter;
        HomeGridAdapter cAdapter = pagerAdapter.getGridAdapter(cPosition);
        // An emptied page other than the first is removed together with its dot, and the pager
        // steps back one page.
        if (cPosition != 0 && cAdapter.getCount() == 0 && indicator.getChildCount() > 0) {
            indicator.removeViewAt(cPosition);
            favorPager.setCurrentItem(cPosition - 1);
            pagerAdapter.removePage(cPosition);
            pageCount -= 1;
        }
        // Going left to right, each later page gives its first item to the end of the page before
        // it, so the gap moves to the last page. For example, pages of 19, 20 and 5 items become
        // 20, 20 and 4.
        if (!BrowserViewUtils.isRightToLeft()) {
            // pageCount can shrink inside the loop, which shortens it when a page is emptied.
            for (int i = cPosition; i < pageCount - 1; i++) {
                nAdapter = pagerAdapter.getGridAdapter(i + 1);
                cAdapter = pagerAdapter.getGridAdapter(i);
                // A null first item means the next page is empty, and nothing is moved.
                TabState item = nAdapter.getItem(0);
                if (item != null) {
                    cAdapter.addItem(item);
                    nAdapter.removeAt(0);
                    // A page emptied by the move is removed with its last dot.
                    if (nAdapter.getCount() == 0) {
                        pagerAdapter.removePage(i + 1);
                        indicator.removeViewAt(indicator.getChildCount() - 1);
                        pageCount -= 1;
                    }
                    // The moved item loads its favicon into the adapter of the page it joined.
                    item.loadFavicon(item.getPageUrl(), cAdapter);
                }
            }
        } else {
            // In right-to-left languages the pages are stored in reverse, so items are pulled from
            // the lower index. Page 0 has no lower page to pull from.
            for (int i = cPosition; i > 0 && pageCount > 1; i--) {
                // The index is kept at 0 or above, so with i equal to 1 the item is pulled from
                // page 0.
                nAdapter = pagerAdapter.getGridAdapter((i - 1 <= 0) ? 0 : i - 1);
                cAdapter = pagerAdapter.getGridAdapter(i);
                // getItem can give null here, and then a null is passed to addItem and no favicon
                // is loaded.
                TabState item = nAdapter.getItem(0);
                if (cAdapter != null)
                    cAdapter.addItem(item);
                if (nAdapter.getCount() > 0)
                    nAdapter.removeAt(0);
                // An emptied source page is removed with the last indicator dot, and the dot index
                // is kept at 0 or above.
                if (nAdapter.getCount() == 0) {
                    pagerAdapter.removePage(i - 1 <= 0 ? 0 : i - 1);
                    indicator.removeViewAt(indicator.getChildCount() - 1 <= 0 ? 0 : indicator.getChildCount() - 1);
                    pageCount -= 1;
                }
                if (item != null && cAdapter != null)
                    item.loadFavicon(item.getPageUrl(), cAdapter);
            }
        }
        // The pager is told that its pages changed after every reflow, even when nothing moved.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Undoes startSearch: the blank area fills the leftover space again, the list gets its fixed
     * height, and the view from before the search is rebuilt.
     */
    public void endSearch() {
        LinearLayout.LayoutParams blankParams = (LinearLayout.LayoutParams) blankArea.getLayoutParams();
        blankParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        blankParams.weight = 1f;
        blankArea.setLayoutParams(blankParams);

        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        // The list returns to a fixed 290dp height with a 16dp top margin.
        listParams.height = MainActivity.settings.dpToPx(290);
        listParams.setMargins(0, MainActivity.settings.dpToPx(16), 0, 0);
        listView.setLayoutParams(listParams);

        // searchActive is unboxed here, so this relies on startSearch having set it to true or
        // false.
        if (searchActive) {
            indicator.setVisibility(View.VISIBLE);
            favorPager.setVisibility(View.VISIBLE);
            showGrid(MainActivity.bookmarkDb.listCurrent());
        } else
            showList(MainActivity.bookmarkDb.listCurrent(), false);
        // Clearing the search text makes the list draw without the query; then searchActive is
        // reset to null.
        listAdapter.setSearchText((String) null);
        searchActive = null;
    }

    /**
     * Sends each action bar and header button to its handler by view id; other ids do nothing.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        switch (id) {
            case R.id.favor_modify:
                editSelected();
                break;
            case R.id.favor_delete:
                deleteSelected();
                break;
            case R.id.favor_all:
                selectAll();
                break;
            case R.id.favor_search:
                startSearch();
                break;
            case R.id.favor_plus:
                showAddDialog();
                break;
            case R.id.favor_menu:
                showMenuDialog();
                break;
        }
    }

}
