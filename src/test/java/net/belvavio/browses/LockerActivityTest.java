/*
 * Drives the Locker screen under Robolectric against real files in the public download folder:
 * each test builds the screen, waits for its background listing, then reads the file names back
 * from the grid's ImageLoader items. setUp writes six files with distinct sizes and modification
 * minutes, so each sort order and each category filter yields a list that differs from the others.
 * The helpers sleep and then drain the main looper before reading the grid, because listings
 * finish off the main thread. Items are found by file name and then tapped or long-pressed through
 * the grid's listeners, so tests never depend on fixed grid positions.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.belvavio.browses.model.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Locker: the files of the download folder by category and order, opening, details, rename, delete, upload pick. */
@RunWith(RobolectricTestRunner.class)
public class LockerActivityTest {
    private Application app;
    /**
     * The public download folder that setUp fills and the tests list, rename and delete files in.
     */
    private File downloads;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Written with commit rather than apply, so the value is on disk before any activity in
        // the test is built.
        app.getSharedPreferences("value", Context.MODE_PRIVATE).edit().putBoolean("autocompleteSwitch", false).commit();
        // Granted through the application shadow, so a check for this permission succeeds without
        // a request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The emulated external storage may not contain this folder yet, so it is created before
        // any file is written.
        downloads.mkdirs();
        // oldest first; sizes differ
        file("photo.jpg", 300, 1);
        file("clip.mp4", 500, 2);
        file("Song.mp3", 100, 3);
        file("manual.pdf", 400, 4);
        file("notes.txt", 200, 5);
        file("cache.dat", 900, 6);
    }

    /**
     * Writes size zero bytes and then sets the modification time, because writing the file would
     * otherwise replace that time.
     */
    private void file(String name, int size, int minute) throws IOException {
        File file = new File(downloads, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // A fixed base plus whole minutes, so the files are one minute apart and minute 1 is the
        // oldest.
        file.setLastModified(1_700_000_000_000L + minute * 60_000L);
    }

    /**
     * Returns the grid's file names in display order, taken from the last path segment of each
     * item's cache key.
     */
    private static List<String> shown(Activity activity) throws InterruptedException {
        // The listing runs on another thread and posts its result to the main looper, so the test
        // waits first and then drains that looper.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        GridView grid = activity.findViewById(R.id.gvImage);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(new File(((ImageLoader) grid.getAdapter().getItem(i)).getCacheKey()).getName());
        return names;
    }

    /**
     * Reads the grid again, so the index matches the current listing; it is -1 when the name is
     * not shown.
     */
    private static int position(Activity activity, String name) throws InterruptedException {
        return shown(activity).indexOf(name);
    }

    private static LockerActivity open(Intent intent) throws InterruptedException {
        intent.setClass(RuntimeEnvironment.getApplication(), LockerActivity.class);
        // setup() takes the activity through create, start and resume, and the first listing is
        // awaited before the activity is returned.
        LockerActivity activity = Robolectric.buildActivity(LockerActivity.class, intent).setup().get();
        shown(activity);
        return activity;
    }

    /**
     * Calls the long-click listener directly with a null view; the grid position is passed as both
     * position and id.
     */
    private static void longPress(Activity activity, String name) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.gvImage);
        int i = position(activity, name);
        // In the Locker a long press starts a selection, which later taps extend (see the delete
        // test).
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, i, i);
    }

    private static void tapItem(Activity activity, String name) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.gvImage);
        int i = position(activity, name);
        grid.performItemClick(null, i, i);
    }

    /**
     * Depth-first search of a view tree; it returns the first ListView found, or null when none is
     * present.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void browsesTheDownloadFolderByCategoryAndOrder() throws Exception {
        // Starts from the main screen, so the menu path that launches the Locker is covered as
        // well.
        MainActivity main = MainActivityTest.startPastFirstRun();
        MainActivityTest.tap(main.findViewById(R.id.menu_button));
        MainActivityTest.tap(main.findViewById(R.id.lockerButton));
        // The main screen's start request is read from the application shadow and then built, so
        // the Locker receives the same intent.
        LockerActivity activity = open(shadowOf(app).getNextStartedActivity());
        // latest first; .dat files are not shown
        assertEquals(List.of("notes.txt", "manual.pdf", "Song.mp3", "clip.mp4", "photo.jpg"), shown(activity));
        // The folder label shows the folder's own name between slashes, not the full path.
        assertEquals("/" + downloads.getName() + "/", ((TextView) activity.findViewById(R.id.folderChange)).getText().toString());

        // Each category button narrows the list to one file type: jpg to photo, mp4 to video, mp3
        // to audio, pdf to doc, txt to etc.
        activity.findViewById(R.id.photo).performClick();
        assertEquals(List.of("photo.jpg"), shown(activity));
        activity.findViewById(R.id.video).performClick();
        assertEquals(List.of("clip.mp4"), shown(activity));
        activity.findViewById(R.id.audio).performClick();
        assertEquals(List.of("Song.mp3"), shown(activity));
        activity.findViewById(R.id.doc).performClick();
        assertEquals(List.of("manual.pdf"), shown(activity));
        activity.findViewById(R.id.etc).performClick();
        assertEquals(List.of("notes.txt"), shown(activity));

        activity.findViewById(R.id.all).performClick();
        // The three sort choices behind the order dialog. Oldest first gives photo(1) … notes(5);
        // by name gives clip, manual, notes, photo, Song, so upper and lower case are not
        // separated; by size gives clip 500, manual 400, photo 300, notes 200, Song 100.
        int[] orders = {R.id.content2, R.id.content3, R.id.content4};
        List<List<String>> expected = List.of(
                List.of("photo.jpg", "clip.mp4", "Song.mp3", "manual.pdf", "notes.txt"),
                List.of("clip.mp4", "manual.pdf", "notes.txt", "photo.jpg", "Song.mp3"),
                List.of("clip.mp4", "manual.pdf", "photo.jpg", "notes.txt", "Song.mp3"));
        for (int i = 0; i < orders.length; i++) {
            activity.findViewById(R.id.fileSpinnerLayout).performClick();
            // Each tap on the order layout opens a new dialog, so the latest dialog holds the
            // choice for this round.
            ShadowDialog.getLatestDialog().findViewById(orders[i]).performClick();
            assertEquals(expected.get(i), shown(activity));
        }
        // a second tap before the first listing has ended lists each file once
        activity.findViewById(R.id.all).performClick();
        activity.findViewById(R.id.all).performClick();
        // Five names, not ten: the second listing does not add to the items of the first.
        assertEquals(expected.get(2), shown(activity));

        // the order stays when the category changes
        activity.findViewById(R.id.doc).performClick();
        assertEquals(List.of("manual.pdf"), shown(activity));
        activity.findViewById(R.id.all).performClick();
        // Returning to all keeps the size order chosen before the doc filter.
        assertEquals(expected.get(2), shown(activity));

        // another folder, then back to the download folder
        File movies = new File(downloads, "Movies");
        movies.mkdirs();
        new File(movies, "trailer.mp4").createNewFile();
        activity.findViewById(R.id.folderChangeLayout).performClick();
        Dialog folders = ShadowDialog.getLatestDialog();
        // The folder dialog's grid is found by searching its decor view; its items are
        // DownloadItem entries that name each folder.
        GridView grid = gridIn(folders.getWindow().getDecorView());
        int index = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if ("Movies".equals(((net.belvavio.browses.model.DownloadItem) grid.getAdapter().getItem(i)).getFileName())) index = i;
        assertTrue(index >= 0);
        // The click goes to the parent of dialog_ok because that container, not the text inside
        // it, handles the tap.
        grid.performItemClick(null, index, index);
        ((View) folders.findViewById(R.id.dialog_ok).getParent()).performClick();
        assertEquals(List.of("trailer.mp4"), shown(activity));
        assertEquals("/Movies/", ((TextView) activity.findViewById(R.id.folderChange)).getText().toString());
        // Back inside a subfolder returns to the download folder with the last order, instead of
        // closing the screen.
        activity.onBackPressed();
        assertEquals(expected.get(2), shown(activity));
        assertEquals("/" + downloads.getName() + "/", ((TextView) activity.findViewById(R.id.folderChange)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    /**
     * Same depth-first search as listIn, for the first GridView.
     */
    private static GridView gridIn(View view) {
        if (view instanceof GridView) return (GridView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            GridView found = gridIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The strongest difference in brightness between the view's pixels and the row's background, as drawn. */
    private static int contrast(View view, View row) {
        // The row is drawn into a bitmap of its own size, so pixel coordinates here are relative
        // to the row.
        Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(drawn));
        int[] at = new int[2], rowAt = new int[2];
        view.getLocationInWindow(at);
        row.getLocationInWindow(rowAt);
        // The row's top-left pixel is taken as its background; for example black text on a white
        // bar gives 255 - 0 = 255.
        int background = brightness(drawn.getPixel(0, 0)), most = 0;
        // The view's window position minus the row's gives its rectangle inside the row bitmap,
        // which is scanned pixel by pixel.
        for (int x = at[0] - rowAt[0]; x < at[0] - rowAt[0] + view.getWidth(); x++)
            for (int y = at[1] - rowAt[1]; y < at[1] - rowAt[1] + view.getHeight(); y++)
                most = Math.max(most, Math.abs(brightness(drawn.getPixel(x, y)) - background));
        return most;
    }

    /**
     * Plain mean of red, green and blue, from 0 to 255; for example pure red (255, 0, 0) gives 85.
     */
    private static int brightness(int color) {
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void categoryLabelsAndBackButtonReadInBothThemes() throws Exception {
        // Native graphics mode lets draw() render real pixels, which the contrast checks need.
        MainActivityTest.start();
        // An empty folder: thumbnails decoded on loader threads under native graphics can abort this JVM.
        for (File file : downloads.listFiles()) file.delete();
        // The static theme mode is set before each open, so the second pass builds the screen in
        // the other theme.
        for (int theme = 0; theme < 2; theme++) {
            MainActivity.themeMode = theme;
            LockerActivity activity = open(new Intent());
            View bar = activity.findViewById(R.id.AppBarLayout02);
            // The label is the first child of each category layout; "all" is the selected category
            // when the screen opens.
            int selected = contrast(((ViewGroup) activity.findViewById(R.id.all)).getChildAt(0), bar);
            int other = contrast(((ViewGroup) activity.findViewById(R.id.photo)).getChildAt(0), bar);
            // The selected label must stand out strongly (over 150) and an unselected one clearly
            // (over 60) but less than the selected one, so the selection stays visible in both
            // themes.
            assertTrue("theme " + theme + ": " + selected + " / " + other, selected > 150 && other > 60 && other < selected);
            // The inver view must also differ from the bar by more than 60.
            assertTrue(contrast(activity.findViewById(R.id.inver), bar) > 60);
        }
    }

    @Test
    public void opensAFileByItsType() throws Exception {
        MainActivityTest.start();
        LockerActivity activity = open(new Intent());
        // A video opens in the app's own player with a file Uri and its MIME type.
        tapItem(activity, "clip.mp4");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(downloads, "clip.mp4")), player.getData());
        assertEquals("video/mp4", player.getType());

        // Other types go to an outside viewer through ACTION_VIEW.
        tapItem(activity, "manual.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The viewer receives a content Uri from the app's file provider, whose authority is the
        // package name plus ".provider", with read permission granted.
        assertEquals(app.getPackageName() + ".provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void selectedFilesShowDetailsAndAreRenamedAndDeleted() throws Exception {
        MainActivityTest.start();
        LockerActivity activity = open(new Intent());
        // A long press selects notes.txt, so the detail button acts on that one file.
        longPress(activity, "notes.txt");
        activity.findViewById(R.id.detail).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("notes.txt", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // The shown path omits the emulated storage root prefix; the regular expression only
        // removes it when it starts the path.
        assertEquals(new File(downloads, "notes.txt").getAbsolutePath().replaceAll("^/storage/emulated/0", ""),
                ((TextView) detail.findViewById(R.id.path)).getText().toString());
        assertFalse(((TextView) detail.findViewById(R.id.size)).getText().toString().isEmpty());
        detail.findViewById(R.id.dialog_ok).performClick();

        // rename through the menu of the one selected file
        activity.findViewById(R.id.topMenuLayout).performClick();
        ListView menu = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        // In the popup menu for a single selected file, item 1 is the rename entry.
        assertEquals(activity.getString(R.string.nameChange), menu.getAdapter().getItem(1).toString());
        menu.performItemClick(null, 1, 1);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.dialog_title_favor);
        assertEquals("notes.txt", name.getText().toString());
        name.setText("a/b:todo.txt");
        rename.findViewById(R.id.favor_ok).performClick();
        List<String> names = shown(activity);
        assertFalse(names.contains("notes.txt"));
        assertFalse(new File(downloads, "notes.txt").exists());
        String renamed = null;
        for (String n : names) if (n.endsWith("todo.txt")) renamed = n;
        assertTrue(names.toString(), renamed != null && !renamed.contains("/"));
        // The renamed file still sits directly in the download folder.
        assertTrue(new File(downloads, renamed).isFile());

        // a name that another file has keeps both files
        longPress(activity, renamed);
        activity.findViewById(R.id.topMenuLayout).performClick();
        listIn(shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_title_favor)).setText("manual.pdf");
        rename.findViewById(R.id.favor_ok).performClick();
        // A clash with an existing name is refused with a toast, and neither file changes.
        assertEquals(activity.getString(R.string.file_name_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(downloads, renamed).isFile());
        // manual.pdf keeps its 400 bytes, so it was not overwritten.
        assertEquals(400, new File(downloads, "manual.pdf").length());
        rename.dismiss();
        // Back is pressed before the next long press starts a new selection.
        activity.onBackPressed();

        // select two and delete them after confirming
        longPress(activity, "Song.mp3");
        // While a selection is active a tap adds to it instead of opening the file.
        tapItem(activity, "photo.jpg");
        activity.findViewById(R.id.detail).performClick();
        Dialog sum = ShadowDialog.getLatestDialog();
        // With two files selected, the detail title mentions the count.
        assertTrue(((TextView) sum.findViewById(R.id.title)).getText().toString().contains("2"));
        sum.findViewById(R.id.dialog_ok).performClick();
        // Delete asks first; confirming through the parent of dialog_ok removes both files.
        activity.findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((View) confirm.findViewById(R.id.dialog_ok).getParent()).performClick();
        assertFalse(new File(downloads, "Song.mp3").exists());
        assertFalse(new File(downloads, "photo.jpg").exists());
        // The latest-first order remains: the renamed notes file (minute 5), manual (4), clip (2).
        assertEquals(List.of(renamed, "manual.pdf", "clip.mp4"), shown(activity));
        // The plural string may keep a %d placeholder, so it is filled in here before the
        // comparison.
        assertEquals(activity.getResources().getQuantityString(R.plurals.file_deleted, 2, 2)
                .replace("%d", "2"), ShadowToast.getTextOfLatestToast());

        // share a document and a video with an app that takes any files
        ResolveInfo app2 = new ResolveInfo();
        app2.activityInfo = new ActivityInfo();
        app2.activityInfo.packageName = "com.example.mail";
        app2.activityInfo.name = "com.example.mail.Send";
        app2.activityInfo.applicationInfo = new ApplicationInfo();
        app2.activityInfo.applicationInfo.packageName = "com.example.mail";
        app2.nonLocalizedLabel = "Mail";
        // The shadow package manager answers a SEND_MULTIPLE query for any type with this single
        // app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"), app2);
        longPress(activity, "manual.pdf");
        tapItem(activity, "clip.mp4");
        activity.findViewById(R.id.share).performClick();
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.shareList);
        assertEquals(1, apps.getAdapter().getCount());
        // The click passes a real row view created by the adapter, not null.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent share = null;
        // The share intent is started after background work, so the test polls the looper for up
        // to five seconds.
        for (long end = System.currentTimeMillis() + 5000; share == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            share = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("*/*", share.getType());
        assertEquals("com.example.mail", share.getPackage());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals(app.getPackageName() + ".provider", streams.get(0).getAuthority());
    }

    @Test
    public void deleteFromThePagerTakesOnlyTheShownImage() throws Exception {
        // Writes the same small encoded PNG under two names, so both files can be decoded into
        // thumbnails.
        for (String name : new String[]{"one.png", "two.png"})
            try (FileOutputStream out = new FileOutputStream(new File(downloads, name))) {
                out.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0));
            }
        MainActivityTest.start();
        LockerActivity activity = open(new Intent());
        GridView grid = activity.findViewById(R.id.gvImage);
        // Waits up to five seconds until both thumbnails have been decoded, since the pager needs
        // loaded bitmaps.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (((ImageLoader) grid.getAdapter().getItem(position(activity, "one.png"))).getBitmap() == null
                || ((ImageLoader) grid.getAdapter().getItem(position(activity, "two.png"))).getBitmap() == null); )
            Thread.sleep(10);
        // delete in the pager, then cancel; then delete another image from the pager
        tapItem(activity, "one.png");
        // Tapping an image opens it in the pager; the first delete is canceled and must leave
        // one.png in place.
        activity.findViewById(R.id.locker_delete).performClick();
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).getParent()).performClick();
        tapItem(activity, "two.png");
        activity.findViewById(R.id.locker_delete).performClick();
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).getParent()).performClick();
        assertFalse(new File(downloads, "two.png").exists());
        // Only the image shown in the pager when delete was confirmed is removed.
        assertTrue(new File(downloads, "one.png").exists());
    }

    @Test
    public void picksFilesOfTheAskedTypeForAnUpload() throws Exception {
        MainActivityTest.start();
        // second.jpg gets minute 7, the newest, so it comes before photo.jpg.
        file("second.jpg", 10, 7);
        // An upload request for images only; the MIME types are passed as an array when several
        // files are allowed.
        LockerActivity activity = open(new Intent().putExtra("upload", true).putExtra("multiple", true)
                .putExtra("mimeType", new String[]{"image/*"}));
        assertEquals(List.of("second.jpg", "photo.jpg"), shown(activity));
        tapItem(activity, "photo.jpg");
        tapItem(activity, "second.jpg");
        // The upload button finishes the screen and returns the picked files as file Uris in
        // ClipData.
        activity.findViewById(R.id.upload).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ClipData clip = shadowOf(activity).getResultIntent().getClipData();
        assertEquals(2, clip.getItemCount());
        List<Uri> uris = List.of(clip.getItemAt(0).getUri(), clip.getItemAt(1).getUri());
        assertTrue(uris.contains(Uri.fromFile(new File(downloads, "photo.jpg"))));
        assertTrue(uris.contains(Uri.fromFile(new File(downloads, "second.jpg"))));

        // one file only: a second tap replaces the first
        activity = open(new Intent().putExtra("upload", true).putExtra("mimeType", "image/*"));
        tapItem(activity, "photo.jpg");
        // Without "multiple" the MIME type is passed as a plain String, and a second tap replaces
        // the first pick.
        tapItem(activity, "second.jpg");
        activity.findViewById(R.id.upload).performClick();
        clip = shadowOf(activity).getResultIntent().getClipData();
        assertEquals(1, clip.getItemCount());
        assertEquals(Uri.fromFile(new File(downloads, "second.jpg")), clip.getItemAt(0).getUri());
    }
}
