/*
 * Drives the bookmark page as a user would and checks both what it shows and what
 * MainActivity.bookmarkDb stores. Each test seeds the store directly, opens the page with the
 * marker button, then taps grid cells, list rows and dialog buttons through the helpers. The
 * helpers idle the main looper for a second after each step so posted work lands. Folders are
 * slash-separated paths with "" as the root, and stored renders a folder's rows for comparison.
 * Import, export and pinning finish later, so awaitWorker and a few loops poll in real time. State
 * is shared through MainActivity's statics and Robolectric's latest dialog and toast.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.graphics.Bitmap;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.belvavio.browses.model.TabState;
import net.belvavio.browses.widget.OverlayPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics mode gives the cached Bitmap icons and the drawn views real Android graphics
 * rather than stubs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkJobsTest {
    /**
     * A loopback base address, so every seeded link points at this machine.
     */
    private static final String LOCAL = "http://127.0.0.1:9/";

    @Before
    public void offline() {
        // Set before any test starts the activity; commit stores it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
    }

    /** Starts the app with a bookmark store holding only local links, whose icons are cached, so no icon is fetched. */
    static MainActivity startWithLocalBookmarks() {
        MainActivity activity = MainActivityTest.startPastFirstRun();
        // clearAll drops whatever the app stored while starting, so each test sees exactly the
        // rows it adds.
        MainActivity.bookmarkDb.clearAll();
        MainActivity.imageCache.put("127.0.0.1", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        MainActivity.imageCache.put("localhost", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        return activity;
    }

    /**
     * A bookmark row: folder is its parent folder's path, "" for the root, and the address is
     * LOCAL with path appended verbatim.
     */
    static TabState link(String folder, String title, String path) {
        TabState item = new TabState();
        item.setParentFolder(folder);
        item.setTitle(title);
        item.setPageUrl(LOCAL + path);
        return item;
    }

    static BookmarkFragment openBookmarks(MainActivity activity) {
        // The marker button opens the page; tapping it while the page is open closes it, which the
        // tests use to end a visit.
        MainActivityTest.tap(activity.findViewById(R.id.marker_button));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The page is looked up by the tag it is added under; null comes back when it did not
        // open.
        return (BookmarkFragment) MainActivity.fragmentManager.findFragmentByTag("k:22");
    }

    static GridView grid(BookmarkFragment page) {
        // The pager's first child is taken as the grid, as these tests stay on the first page;
        // with nothing to show there is no child and null comes back.
        ViewPager pager = page.getView().findViewById(R.id.favorPager);
        return (GridView) pager.getChildAt(0);
    }

    static List<String> titles(AdapterView<?> view) {
        List<String> titles = new ArrayList<>();
        // Items come from the adapter, not from laid-out children, so cells off screen count, and
        // so does the up entry below the root.
        for (int i = 0; i < view.getAdapter().getCount(); i++) titles.add(((TabState) view.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    static int indexOf(AdapterView<?> view, String title) {
        int i = titles(view).indexOf(title);
        // A missing title fails with the whole list of titles in the message.
        assertTrue(title + " in " + titles(view), i >= 0);
        return i;
    }

    /** A tap: the finger's touch reaches the view's touch listener, then the item is clicked. */
    static void click(AdapterView<?> view, String title) {
        int i = indexOf(view, title);
        // The touch listener first sees a cancelled touch at (1,1), standing for the finger a tap
        // puts down; the adapter position doubles as the id.
        touch(view, MotionEvent.ACTION_CANCEL);
        view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void longClick(AdapterView<?> view, String title) {
        int i = indexOf(view, title);
        // The long-click listener is called directly, then the finger lifts with no move in
        // between, so, unlike drag, no drag starts.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(i, null, view), i, i);
        touch(view, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void touch(View view, int action) {
        // Arguments are down time, event time, action, x, y and meta state; the event returns to
        // the pool once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static boolean isOpen(String tag) {
        Fragment fragment = MainActivity.fragmentManager.findFragmentByTag(tag);
        // A fragment still found by its tag but no longer added counts as closed.
        return fragment != null && fragment.isAdded();
    }

    static Dialog dialog() {
        // The newest dialog Robolectric saw, which may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }

    static void tapIn(Dialog dialog, int id) {
        MainActivityTest.tap(dialog.findViewById(id));
    }

    static ArrayList<String> stored(String folder) {
        ArrayList<String> out = new ArrayList<>();
        // Rows in the store's order; folders as "[name]" and links as "title=url", so both the
        // kind and the address are compared.
        for (TabState item : MainActivity.bookmarkDb.listFolder(folder))
            out.add(item.isFolder() ? "[" + item.getTitle() + "]" : item.getTitle() + "=" + item.getPageUrl());
        return out;
    }

    static String text(BookmarkFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void browseFoldersAndOpenABookmark() {
        MainActivity activity = startWithLocalBookmarks();
        // Work at the root with News inside it, a link in Work whose query holds an encoded "&"
        // (%26), and one link at the root.
        MainActivity.bookmarkDb.addFolder("", "Work");
        MainActivity.bookmarkDb.addFolder("Work", "News");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work", "Local page", "a?q=1%262"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("", "Top page", "top"));

        BookmarkFragment page = openBookmarks(activity);
        assertNotNull(page);
        String root = activity.getString(R.string.favor);
        assertEquals(root, text(page, R.id.title));
        // At the root there is no up entry, so the grid holds just the two seeded root rows.
        assertEquals("folders first", List.of("Work", "Top page"), titles(grid(page)));

        click(grid(page), "Work");
        assertEquals(root + " > Work", text(page, R.id.title));
        List<String> inWork = titles(grid(page));
        // Up entry at 0, then the folder News, then the link: folders come before links.
        assertEquals(3, inWork.size());
        assertEquals("News", inWork.get(1));
        assertEquals("Local page", inWork.get(2));
        click(grid(page), "News");
        assertEquals(root + " > Work > News", text(page, R.id.title));

        // the "up" entry, first in every folder below the root
        GridView grid = grid(page);
        // Position 0 below the root is the up entry; the click needs no view, and going up
        // shortens the title by one level.
        grid.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(root + " > Work", text(page, R.id.title));

        click(grid(page), "Local page");
        View decor = activity.getWindow().getDecorView();
        // The address must load as stored: decoding %26 to "&" would split the query into two
        // parameters.
        assertTrue("loaded as stored " + MainActivityTest.loadedUrls(decor), MainActivityTest.loadedUrls(decor).contains(LOCAL + "a?q=1%262"));
        // Loading a bookmark also takes the page off screen.
        assertFalse("opening a bookmark closes the page", isOpen("k:22"));
    }

    @Test
    public void bookmarkTheOpenPageAndCreateAFolder() {
        MainActivity activity = startWithLocalBookmarks();
        // A tab on a local page gives the add dialog an address to bookmark.
        activity.openNewTab(LOCAL + "page", false, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BookmarkFragment page = openBookmarks(activity);

        MainActivityTest.tap(page.getView().findViewById(R.id.favor_plus));
        Dialog plus = dialog();
        tapIn(plus, R.id.favor_add);
        assertEquals(activity.getString(R.string.addFavord), ShadowToast.getTextOfLatestToast());
        // One stored row for the address, and the root grid holds just that one.
        assertEquals(1, MainActivity.bookmarkDb.countByUrl(LOCAL + "page"));
        assertTrue(titles(grid(page)).toString(), titles(grid(page)).size() == 1);

        MainActivityTest.tap(page.getView().findViewById(R.id.favor_plus));
        tapIn(dialog(), R.id.favor_add);
        // Adding the same address again is refused with the already_import toast and stores
        // nothing.
        assertEquals(activity.getString(R.string.already_import), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.bookmarkDb.countByUrl(LOCAL + "page"));

        // a folder: "/" is the path separator, so it is taken out of the name
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_plus));
        plus = dialog();
        tapIn(plus, R.id.favor_folder);
        Dialog name = dialog();
        // An empty name is refused with the noName toast and leaves the naming dialog open.
        tapIn(name, R.id.favor_ok);
        assertEquals(activity.getString(R.string.noName), ShadowToast.getTextOfLatestToast());
        ((TextView) name.findViewById(R.id.dialog_title_favor)).setText("Re/ad");
        tapIn(name, R.id.favor_ok);
        // A valid name closes both the naming dialog and the add dialog beneath it.
        assertFalse(name.isShowing());
        assertFalse(plus.isShowing());
        assertTrue(stored("").toString(), stored("").contains("[Read]"));
        // The new folder goes first in the root grid.
        assertEquals("Read", titles(grid(page)).get(0));

        MainActivityTest.tap(page.getView().findViewById(R.id.favor_plus));
        tapIn(dialog(), R.id.favor_folder);
        ((TextView) dialog().findViewById(R.id.dialog_title_favor)).setText("Read");
        tapIn(dialog(), R.id.favor_ok);
        // A second folder of the same name is refused with the same toast as a duplicate address.
        assertEquals(activity.getString(R.string.already_import), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addingIsDimmedWithoutAnOpenPage() {
        // No tab was opened, so there is no page to add.
        MainActivity activity = startWithLocalBookmarks();
        BookmarkFragment page = openBookmarks(activity);
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_plus));
        tapIn(dialog(), R.id.favor_add);
        assertEquals(0, MainActivity.bookmarkDb.count());
        // The add button is still shown but dimmed to alpha 0.6, and tapping it stores nothing.
        assertEquals(0.6f, dialog().findViewById(R.id.favor_add).getAlpha(), 0.001f);
    }

    @Test
    public void editABookmarkAndRenameAFolder() {
        MainActivity activity = startWithLocalBookmarks();
        MainActivity.bookmarkDb.addFolder("", "Work");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work", "Inner", "in"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("", "Top page", "top"));
        BookmarkFragment page = openBookmarks(activity);
        View modify = page.getView().findViewById(R.id.favor_modify);

        // A long press selects the cell and starts select mode, which shows the modify button.
        longClick(grid(page), "Top page");
        assertTrue("a long press starts select mode", modify.isShown());
        MainActivityTest.tap(modify);
        Dialog edit = dialog();
        assertEquals("Top page", ((TextView) edit.findViewById(R.id.dialog_title_favor)).getText().toString());
        assertEquals(LOCAL + "top", ((TextView) edit.findViewById(R.id.dialog_url_favor)).getText().toString());
        ((TextView) edit.findViewById(R.id.dialog_title_favor)).setText("Renamed");
        ((TextView) edit.findViewById(R.id.dialog_url_favor)).setText("localhost:9/page.html");
        tapIn(edit, R.id.favor_ok);
        assertTrue(stored("").toString(), stored("").contains("Renamed=http://localhost:9/page.html"));
        // The dialog's OK both saves and ends select mode, which hides the modify button again.
        assertFalse("closing the dialog leaves select mode", modify.isShown());

        // nothing selected, then two selected
        longClick(grid(page), "Work");
        click(grid(page), "Work");
        MainActivityTest.tap(modify);
        assertEquals(activity.getString(R.string.modify_select_text), ShadowToast.getTextOfLatestToast());
        // Selecting Work again and adding Renamed makes two, and modify edits one item at a time.
        click(grid(page), "Work");
        click(grid(page), "Renamed");
        MainActivityTest.tap(modify);
        assertEquals(activity.getString(R.string.oneSelect), ShadowToast.getTextOfLatestToast());

        // renaming a folder carries its content along
        click(grid(page), "Renamed");
        MainActivityTest.tap(modify);
        edit = dialog();
        // A folder's edit dialog hides the address field.
        assertFalse("a folder has no address", edit.findViewById(R.id.dialog_url_favor).isShown());
        ((TextView) edit.findViewById(R.id.dialog_title_favor)).setText("Job");
        tapIn(edit, R.id.favor_ok);
        assertTrue(stored("").toString(), stored("").contains("[Job]"));
        // The link that was in Work now sits under the path Job.
        assertEquals(List.of("Inner=" + LOCAL + "in"), stored("Job"));
        assertEquals("Job", titles(grid(page)).get(0));
    }

    @Test
    public void selectAllAndDeleteTakesFoldersWithTheirContent() {
        MainActivity activity = startWithLocalBookmarks();
        MainActivity.bookmarkDb.addFolder("", "Work");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work", "Inner", "in"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("", "One", "1"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("", "Two", "2"));
        BookmarkFragment page = openBookmarks(activity);

        // Delete with nothing selected shows a toast and opens no dialog.
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_delete));
        assertEquals(activity.getString(R.string.delete_select_text), ShadowToast.getTextOfLatestToast());

        longClick(grid(page), "Two");
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_delete));
        Dialog confirm = dialog();
        assertEquals("Delete 1 item?", ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString());
        tapIn(confirm, R.id.dialog_cancel);
        // Cancel keeps all four rows; count includes the folder Work and the link Inner inside it.
        assertEquals(4, MainActivity.bookmarkDb.count());

        longClick(grid(page), "Two");
        // favor_all selects the three root cells, and deleting them also removes Inner along with
        // its folder, leaving no rows.
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_all));
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_delete));
        confirm = dialog();
        assertEquals("Delete 3 items?", ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString());
        tapIn(confirm, R.id.dialog_ok);
        assertEquals(0, MainActivity.bookmarkDb.count());
        // With nothing to show the pager may have no grid child, so null counts as empty.
        assertEquals(0, grid(page) == null ? 0 : grid(page).getAdapter().getCount());
    }

    @Test
    public void switchToListAndBackToGrid() {
        MainActivity activity = startWithLocalBookmarks();
        MainActivity.bookmarkDb.addFolder("", "Work");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work", "Inner", "in"));
        BookmarkFragment page = openBookmarks(activity);

        MainActivityTest.tap(page.getView().findViewById(R.id.favor_menu));
        // The text layout stores favor_system as true and shows the list in place of the grid.
        tapIn(dialog(), R.id.favor_text);
        assertTrue(MainActivity.settings.getBoolean("favor_system", false));
        android.widget.ListView list = page.getView().findViewById(R.id.lvFavorIcon);
        assertTrue(list.isShown());
        // The list at the root, like the grid, has no up entry.
        assertEquals(List.of("Work"), titles(list));
        click(list, "Work");
        assertEquals(activity.getString(R.string.favor) + " > Work", text(page, R.id.title));
        // Inside Work the list holds the up entry and Inner.
        assertEquals(2, list.getAdapter().getCount());

        // the next visit starts in the list
        MainActivityTest.tap(activity.findViewById(R.id.marker_button));
        page = openBookmarks(activity);
        list = page.getView().findViewById(R.id.lvFavorIcon);
        assertTrue(list.isShown());
        // Opening a bookmark loads it and closes the page, so it is opened once more below.
        click(list, "Inner");
        View decor = activity.getWindow().getDecorView();
        assertTrue(MainActivityTest.loadedUrls(decor).contains(LOCAL + "in"));

        page = openBookmarks(activity);
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_menu));
        tapIn(dialog(), R.id.favor_icon);
        // Switching back stores favor_system as false and hides the list.
        assertFalse(MainActivity.settings.getBoolean("favor_system", true));
        assertFalse(page.getView().findViewById(R.id.lvFavorIcon).isShown());
        // The grid reopens in Work, the folder last shown, with the up entry at 0 and Inner after
        // it.
        assertEquals("Inner", titles(grid(page)).get(1));
    }

    @Test
    public void searchShowsMatchesAndClosingRestoresTheGrid() {
        MainActivity activity = startWithLocalBookmarks();
        MainActivity.bookmarkDb.addFolder("", "Work");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work", "Local inner", "in"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("", "Top page", "top"));
        BookmarkFragment page = openBookmarks(activity);

        // The search input belongs to the activity, outside the bookmark page's own view.
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_search));
        TextView input = activity.findViewById(R.id.textSearchInput);
        assertNotNull(input);
        input.setText("inner");
        // Idling the looper lets the results for the typed text appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.widget.ListView list = page.getView().findViewById(R.id.lvFavorIcon);
        assertTrue(list.isShown());
        // The match lies in the folder Work, yet it is listed while the root is open.
        assertEquals("matches in every folder", List.of("Local inner"), titles(list));
        OverlayPanel panel = MainActivity.overlayPanel;
        // The panel reads "1" for the match, then " / " and the number of rows in the store, 3
        // here with the folder included.
        assertEquals("1 / " + MainActivity.bookmarkDb.count(), panel.getNow().getText().toString() + panel.getTotal().getText());
        click(list, "Local inner");
        assertTrue(MainActivityTest.loadedUrls(activity.getWindow().getDecorView()).contains(LOCAL + "in"));

        page = openBookmarks(activity);
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_search));
        ((TextView) activity.findViewById(R.id.textSearchInput)).setText("page");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Closing the search hides the list and brings back the root grid.
        MainActivityTest.tap(activity.findViewById(R.id.close_button));
        assertFalse(page.getView().findViewById(R.id.lvFavorIcon).isShown());
        assertEquals(List.of("Work", "Top page"), titles(grid(page)));
    }

    static File downloads() {
        // mkdirs makes sure the public Downloads folder exists before files are written or listed
        // there.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    /** Runs the main looper until the page's worker thread has reported back (its progress dialog is gone). */
    static void awaitWorker() throws InterruptedException {
        // At most 100 rounds, each running 100 ms of looper time and sleeping 50 ms of real time,
        // since the worker runs on a real thread.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Dialog top = dialog();
            // Done when there is no dialog, the newest is closed, or the newest is a follow-up
            // dialog with no ProgressBar in it.
            if (top == null || !top.isShowing() || !hasSpinner(top.getWindow().getDecorView())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("the worker never reported back");
    }

    static boolean hasSpinner(View view) {
        // Depth-first search for a ProgressBar anywhere under the view.
        if (view instanceof android.widget.ProgressBar) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (hasSpinner(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    static void importFromDownloads(MainActivity activity, BookmarkFragment page) throws InterruptedException {
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_menu));
        tapIn(dialog(), R.id.favor_import);
        Dialog ask = dialog();
        // A confirm dialog with the import_ex text comes before anything is read.
        assertEquals(activity.getString(R.string.import_ex), ((TextView) ask.findViewById(R.id.dialog_text)).getText().toString());
        tapIn(ask, R.id.dialog_ok);
        awaitWorker();
    }

    @Test
    public void importStoresEveryLinkOfABookmarkFileOnce() throws Exception {
        MainActivity activity = startWithLocalBookmarks();
        // Storage permission is granted up front; the permission test covers its absence.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file sits in a subfolder of Downloads, so the import has to look below the folder's
        // top level.
        File sub = new File(downloads(), "saved");
        sub.mkdirs();
        try (FileWriter out = new FileWriter(new File(sub, "bookmarks.html"))) {
            // A bookmark file with folder Work, a nested folder Deep, a title with escaped angle
            // brackets, and a link with no HREF that must be skipped.
            out.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<DL><p>\n"
                    + "    <DT><H3 ADD_DATE=\"1\">Work</H3>\n    <DL><p>\n"
                    + "        <DT><H3 ADD_DATE=\"1\">Deep</H3>\n        <DL><p>\n"
                    + "            <DT><A HREF=\"" + LOCAL + "d\" ADD_DATE=\"1\">Deep link</A>\n        </DL><p>\n"
                    + "        <DT><A HREF=\"" + LOCAL + "w1\" ICON=\"\">First &lt;one&gt;</A>\n"
                    + "        <DT><A HREF=\"" + LOCAL + "w2\">Second</A>\n"
                    + "        <DT><A ADD_DATE=\"1\">No address</A>\n    </DL><p>\n"
                    + "    <DT><A HREF=\"" + LOCAL + "r\">Root link</A>\n</DL><p>\n");
        }
        // not a bookmark file: wrong first line
        Files.write(new File(downloads(), "page.html").toPath(), ("<html>\n<DT><A HREF=\"" + LOCAL + "x\">X</A>\n</DL><p>\n").getBytes(StandardCharsets.UTF_8));
        BookmarkFragment page = openBookmarks(activity);

        importFromDownloads(activity, page);
        // while the file was read, a spinner the user can't cancel covered the screen
        Dialog spinner = ShadowDialog.getShownDialogs().stream().filter(d -> hasSpinner(d.getWindow().getDecorView())).findFirst().get();
        assertFalse(Shadows.shadowOf(spinner).isCancelable());
        // The root holds Work and Root link, with nothing from page.html and no row for "No
        // address".
        assertEquals(List.of("[Work]", "Root link=" + LOCAL + "r"), stored(""));
        List<String> work = stored("Work");
        assertEquals(3, work.size());
        // containsAll, as the order inside Work is not checked here; the escaped title is stored
        // decoded.
        assertTrue(work.toString(), work.containsAll(List.of("[Deep]", "First <one>=" + LOCAL + "w1", "Second=" + LOCAL + "w2")));
        assertEquals(List.of("Deep link=" + LOCAL + "d"), stored("Work/Deep"));
        // The grid shows the imported rows, folder first.
        assertEquals(List.of("Work", "Root link"), titles(grid(page)));

        // importing the same file again adds nothing
        importFromDownloads(activity, page);
        // Six rows: Work, Deep, Deep link, First <one>, Second and Root link; the second import of
        // the same file added none.
        assertEquals(6, MainActivity.bookmarkDb.count());
    }

    @Test
    public void exportWritesAFileThatImportsBackTheSameBookmarks() throws Exception {
        MainActivity activity = startWithLocalBookmarks();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.bookmarkDb.addFolder("", "Work");
        MainActivity.bookmarkDb.addFolder("Work", "Deep");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work/Deep", "Deep <link>", "d"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work", "Inner", "in"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("", "Top", "top"));
        BookmarkFragment page = openBookmarks(activity);

        MainActivityTest.tap(page.getView().findViewById(R.id.favor_menu));
        // Export, then confirm the dialog it opens.
        tapIn(dialog(), R.id.favor_export);
        tapIn(dialog(), R.id.dialog_ok);
        awaitWorker();
        assertEquals(activity.getString(R.string.downFolder_lockerd), ShadowToast.getTextOfLatestToast());
        // The exported name is bookmarks_ followed by three two-digit groups separated by
        // underscores and .html.
        File[] written = downloads().listFiles((dir, name) -> name.matches("bookmarks_\\d\\d_\\d\\d_\\d\\d\\.html"));
        assertEquals(1, written.length);
        String html = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.startsWith("<!DOCTYPE NETSCAPE-Bookmark-file-1>"));
        // The title's angle brackets are escaped in the written file.
        assertTrue(html, html.contains("Deep &lt;link&gt;"));

        // Clearing the store and importing the exported file must rebuild the same folders, order
        // and decoded titles.
        MainActivity.bookmarkDb.clearAll();
        importFromDownloads(activity, page);
        assertEquals(List.of("[Work]", "Top=" + LOCAL + "top"), stored(""));
        assertEquals(List.of("[Deep]", "Inner=" + LOCAL + "in"), stored("Work"));
        assertEquals(List.of("Deep <link>=" + LOCAL + "d"), stored("Work/Deep"));
    }

    @Test
    public void importAndExportNeedTheStoragePermissionAndImportOffersAWiderSearch() throws Exception {
        MainActivity activity = startWithLocalBookmarks();
        BookmarkFragment page = openBookmarks(activity);
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_menu));
        // Without the permission the export writes nothing to Downloads.
        tapIn(dialog(), R.id.favor_export);
        tapIn(dialog(), R.id.dialog_ok);
        assertEquals(0, downloads().list().length);
        // Import without the permission still asks first, and confirming leads to a request for
        // WRITE_EXTERNAL_STORAGE.
        importFromDownloads(activity, page);
        assertTrue(List.of(Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission but no bookmark file in Downloads, the app offers the wider search
        // (import_ex2), which finds nothing and says so with the favor_not_search toast.
        importFromDownloads(activity, page);
        Dialog wider = dialog();
        assertEquals(activity.getString(R.string.import_ex2), ((TextView) wider.findViewById(R.id.dialog_text)).getText().toString());
        tapIn(wider, R.id.dialog_ok);
        awaitWorker();
        assertEquals(activity.getString(R.string.favor_not_search), ShadowToast.getTextOfLatestToast());
    }

    /** Long press on one cell, move the finger (which starts the drag), and drop on another cell. */
    static void drag(GridView grid, String from, String to) {
        // A child's index is its adapter position less the first visible position.
        View fromCell = grid.getChildAt(indexOf(grid, from) - grid.getFirstVisiblePosition());
        View toCell = grid.getChildAt(indexOf(grid, to) - grid.getFirstVisiblePosition());
        assertTrue("cells are laid out", fromCell.getWidth() > 0);
        // The long press goes straight to the listener, with 0 as the id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, fromCell, indexOf(grid, from), 0);
        // The move lands on the centre of the source cell.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                fromCell.getLeft() + fromCell.getWidth() / 2f, fromCell.getTop() + fromCell.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(move);
        move.recycle();
        // the system first asks every view whether it takes the drag, then drops on the one under the finger
        toCell.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(fromCell).build());
        // to may be null: indexOf then finds the item whose title is null, the up entry in a
        // subfolder, so the drop moves the item to the parent, as the drag test's last step relies
        // on.
        toCell.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(fromCell).build());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Titles only, so folders and links look alike here.
     */
    static List<String> storedTitles(String folder) {
        List<String> out = new ArrayList<>();
        for (TabState item : MainActivity.bookmarkDb.listFolder(folder)) out.add(item.getTitle());
        return out;
    }

    @Test
    public void dragToReorderAndToMoveIntoAndOutOfAFolder() throws InterruptedException {
        MainActivity activity = startWithLocalBookmarks();
        MainActivity.bookmarkDb.addFolder("", "Box");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("", "A", "a"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("", "B", "b"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("", "C", "c"));
        BookmarkFragment page = openBookmarks(activity);
        // The folder comes first, then the links newest first: C was added last.
        assertEquals(List.of("Box", "C", "B", "A"), titles(grid(page)));

        // Dropping B on C puts B in C's place and C right after it.
        drag(grid(page), "B", "C");
        assertEquals(List.of("Box", "B", "C", "A"), titles(grid(page)));
        // The store catches up after the grid does, so this waits up to 50 rounds of 50 ms for the
        // new order.
        for (int i = 0; i < 50 && !storedTitles("").equals(List.of("Box", "B", "C", "A")); i++) Thread.sleep(50);
        assertEquals("the new order is stored", List.of("Box", "B", "C", "A"), storedTitles(""));

        // Dropping a link on a folder moves it into the folder and off the root grid.
        drag(grid(page), "A", "Box");
        assertEquals(List.of("Box", "B", "C"), titles(grid(page)));
        assertEquals(List.of("A"), storedTitles("Box"));

        // a drag leaves select mode on, where a tap selects: the next visit opens the folder
        MainActivityTest.tap(activity.findViewById(R.id.marker_button));
        page = openBookmarks(activity);
        click(grid(page), "Box");
        drag(grid(page), "A", null);
        // A has left Box and is back at the root.
        assertEquals(List.of(), storedTitles("Box"));
        assertTrue(storedTitles("").toString(), storedTitles("").contains("A"));
    }

    @Test
    public void deletingOrMovingAFolderTouchesOnlyItsOwnContent() {
        MainActivity activity = startWithLocalBookmarks();
        // my_docs and myXdocs differ in one character; deleting my_docs must leave myXdocs/Sub and
        // its link in place.
        MainActivity.bookmarkDb.addFolder("", "my_docs");
        MainActivity.bookmarkDb.addFolder("", "myXdocs");
        MainActivity.bookmarkDb.addFolder("myXdocs", "Sub");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("myXdocs/Sub", "Kept", "k"));
        MainActivity.bookmarkDb.addFolder("", "Work");
        MainActivity.bookmarkDb.addFolder("Work", "Old");
        MainActivity.bookmarkDb.addFolder("Work", "Archive");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work/Old", "Report", "r"));
        BookmarkFragment page = openBookmarks(activity);

        longClick(grid(page), "my_docs");
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_delete));
        tapIn(dialog(), R.id.dialog_ok);
        assertEquals(List.of("Kept=" + LOCAL + "k"), stored("myXdocs/Sub"));

        MainActivityTest.tap(activity.findViewById(R.id.marker_button));
        page = openBookmarks(activity);
        click(grid(page), "Work");
        // Moving a folder moves its content too: Report's path changes from Work/Old to
        // Work/Archive/Old.
        drag(grid(page), "Old", "Archive");
        assertEquals(List.of("[Old]"), stored("Work/Archive"));
        assertEquals(List.of("Report=" + LOCAL + "r"), stored("Work/Archive/Old"));
    }

    @Test
    public void selectAllAndDeleteInASubfolderLeavesTheUpEntryAndSameNamedFoldersElsewhere() {
        MainActivity activity = startWithLocalBookmarks();
        MainActivity.bookmarkDb.addFolder("", "Work");
        MainActivity.bookmarkDb.addFolder("Work", "Deep");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work/Deep", "In work deep", "wd"));
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Work", "Inner", "in"));
        // A root folder also named Deep, which the delete inside Work must not reach.
        MainActivity.bookmarkDb.addFolder("", "Deep");
        MainActivity.bookmarkDb.addBookmarkToFolder(link("Deep", "In root deep", "rd"));
        BookmarkFragment page = openBookmarks(activity);
        click(grid(page), "Work");

        longClick(grid(page), "Inner");
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_all));
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_delete));
        Dialog confirm = dialog();
        // Select all inside Work takes Deep and Inner, two items; the up entry is not counted.
        assertEquals("Delete 2 items?", ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString());
        tapIn(confirm, R.id.dialog_ok);
        assertEquals(List.of(), stored("Work"));
        // The link in Work/Deep goes with its folder, while the root's Deep keeps its link.
        assertEquals(List.of(), stored("Work/Deep"));
        assertEquals(List.of("In root deep=" + LOCAL + "rd"), stored("Deep"));
        assertEquals("only the up entry is left", 1, grid(page).getAdapter().getCount());
    }

    @Test
    public void homeScreenShortcutForTheOpenPage() throws InterruptedException {
        MainActivity activity = startWithLocalBookmarks();
        activity.openNewTab(LOCAL + "page", false, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.content.pm.ShortcutManager shortcuts = activity.getSystemService(android.content.pm.ShortcutManager.class);
        // The shadow ShortcutManager reports pinning as supported, so the home button can pin.
        Shadows.shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        BookmarkFragment page = openBookmarks(activity);
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_plus));
        Dialog plus = dialog();
        tapIn(plus, R.id.favor_home);
        assertFalse(plus.isShowing());
        // The pin lands later, so this waits up to 100 rounds of 20 ms.
        for (int i = 0; i < 100 && shortcuts.getPinnedShortcuts().isEmpty(); i++) Thread.sleep(20);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        android.content.pm.ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals(LOCAL + "page", pinned.getIntent().getDataString());
        // The shortcut's intent opens MainActivity with the page address as its data.
        assertEquals(MainActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
    }

    @Test
    public void deletingOnAFullGridPagePullsTheNextPagesItemsForward() {
        MainActivity activity = startWithLocalBookmarks();
        // Sites 0 to 21, shown newest first.
        for (int i = 0; i < 22; i++) MainActivity.bookmarkDb.addBookmarkToFolder(link("", "Site " + i, "s" + i));
        BookmarkFragment page = openBookmarks(activity);
        ViewPager pager = page.getView().findViewById(R.id.favorPager);
        ViewGroup dots = page.getView().findViewById(R.id.indicator);
        // Twenty cells fit one grid page, so 22 links make two pages and two indicator dots.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        GridView first = grid(page);
        assertEquals(20, first.getAdapter().getCount());

        // The long press selects Site 21 and the tap adds Site 20, the two newest, both on the
        // first page.
        longClick(first, "Site 21");
        click(first, "Site 20");
        MainActivityTest.tap(page.getView().findViewById(R.id.favor_delete));
        tapIn(dialog(), R.id.dialog_ok);
        assertEquals(20, MainActivity.bookmarkDb.count());
        // Twenty rows fit one page, so the second page and its dot go away.
        assertEquals("one page is left", 1, pager.getAdapter().getCount());
        assertEquals(1, dots.getChildCount());
        assertEquals(20, first.getAdapter().getCount());
        // The first page now runs from Site 19 down to Site 0: Site 1 and Site 0 moved up from the
        // second page.
        assertEquals(List.of("Site 19", "Site 1", "Site 0"), List.of(titles(first).get(0), titles(first).get(18), titles(first).get(19)));
    }
}
