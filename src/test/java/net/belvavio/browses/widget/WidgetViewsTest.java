/*
 * Robolectric tests for the app's custom widgets. One test swipes a ViewPagerFixed with synthetic
 * touch streams from drag and checks when the direction lock and the shared touch switch let it
 * change page. Another walks the FolderDialog opened from the settings screen down to a folder and
 * checks the download path it saves. A third drags a DragRectView over a red and blue photo and
 * checks the pixels of the crop and mosaic files it writes, and the last flings a NestedGridView.
 * The helpers tap, drag, touch and fingerPath send clicks and MotionEvents, and most of them then
 * idle the main looper so posted work runs before the assertions.
 */
package net.belvavio.browses.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.SettingActivity;
import net.belvavio.browses.web.SwipeDirection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Widget jobs whose host view is set up on its own. */
@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {

    /**
     * Clicks the nearest clickable view at or above the given one, so an inner view passes the
     * click to the ancestor that handles it; if no ancestor is clickable, the view where the climb
     * stops is clicked. Idling for a second then runs what the click posted, such as showing a
     * dialog.
     */
    private static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Drags a finger across the view from one x to the other, in small steps, at mid height. */
    private static void drag(View view, float fromX, float toX) {
        // All events share this down time, so the gesture is one continuous stream.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten equal steps 20 ms apart: from 0.2 w to 0.9 w each move adds 0.07 w, and the up comes
        // 20 ms after the tenth move, at 220 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
        // A second of idle time lets any settle or fling animation started by the release finish
        // before the result is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Kept in a field so touchBackOn can reach the pager after a failed assertion.
     */
    private ViewPagerFixed pager;

    /**
     * setTouch(false) acts on every pager, so without this a failure before the test turns touch
     * back on would leave swiping off for tests that run later.
     */
    @After
    public void touchBackOn() {
        if (pager != null) pager.setTouch(true);
    }

    @Test
    public void swipeBetweenPagesWithDirectionLock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new ViewPagerFixed(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }
            // Each page is a TextView added to the container and returned as its own key, which
            // isViewFromObject compares by identity.
            @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText("page " + position);
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(pager);
        // Starting on page 1 gives a drag in either direction a page to reach; false jumps there
        // without animation.
        pager.setCurrentItem(1, false);
        // Idling runs the layout pass; the width check matters because every drag coordinate is a
        // fraction of w and would be 0 without a layout.
        ShadowLooper.idleMainLooper();
        int w = pager.getWidth();
        assertTrue(w > 0);

        // Locked to "right": a finger moving right (back to page 0) is refused, moving left goes on.
        pager.setAllowedSwipeDirection(SwipeDirection.right);
        drag(pager, w * 0.2f, w * 0.9f);
        assertEquals(1, pager.getCurrentItem());
        drag(pager, w * 0.9f, w * 0.2f);
        assertEquals(2, pager.getCurrentItem());

        // With none, neither direction turns the page, so the right-moving finger leaves page 2 in
        // place.
        pager.setAllowedSwipeDirection(SwipeDirection.none);
        drag(pager, w * 0.2f, w * 0.9f);
        assertEquals(2, pager.getCurrentItem());

        pager.setAllowedSwipeDirection(SwipeDirection.all);
        // While the page itself scrolls under the finger, touch is off for every pager.
        pager.setTouch(false);
        drag(pager, w * 0.2f, w * 0.9f);
        assertEquals(2, pager.getCurrentItem());
        pager.setTouch(true);
        // The same drag that was just refused now moves from page 2 back to page 1, because touch
        // is on again.
        drag(pager, w * 0.2f, w * 0.9f);
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Depth-first search that returns the first GridView in pre-order, or null; the loop checks
     * for ViewGroup on each pass, so a leaf view ends the search at once.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) return (GridView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) return grid;
        }
        return null;
    }

    /**
     * File names of the dialog's cells in adapter order; in this test the first cell is always the
     * parent folder, the step up.
     */
    private static List<String> cells(FolderDialog dialog) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < dialog.getAdapter().getCount(); i++) {
            names.add(dialog.getAdapter().getItem(i).getFile().getName());
        }
        return names;
    }

    /**
     * Clicks the cell with that file name as a grid item click would, with no view and the index
     * as both position and id; when the name is missing, the assertion message lists the cells.
     * Idling lets posted work run before the cells are read again.
     */
    private static void open(GridView grid, FolderDialog dialog, String name) {
        int i = cells(dialog).indexOf(name);
        assertTrue(name + " in " + cells(dialog), i >= 0);
        grid.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickDownloadFolder() {
        // commit writes synchronously, so the flag is in the "value" file before any activity
        // starts; downPath is read back from the same file.
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the public folders lie in the storage root.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Pointing external storage at the parent of Downloads puts Download, Music and .hidden in
        // one folder, the one the dialog lists after stepping up.
        File root = downloads.getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // The assertion fails if either mkdirs call creates nothing, whether because the folder
        // already exists or because it cannot be made.
        assertTrue(new File(root, "Music/Live").mkdirs() && new File(root, ".hidden").mkdirs());
        downloads.mkdirs();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The web browser link is tapped first, then the download path entry, and its dialog is
        // read as the latest one shown.
        tap(settings.findViewById(R.id.webBrowserLink));
        tap(settings.findViewById(R.id.downloadPath));
        FolderDialog dialog = (FolderDialog) ShadowDialog.getLatestDialog();
        GridView grid = findGrid(dialog.getWindow().getDecorView());
        assertNotNull(grid);
        // The first cell is the parent of Downloads, the storage root, so opening the root by name
        // below uses that step-up cell.
        assertEquals("starts in the download folder, first cell steps up", downloads.getParentFile(), dialog.getAdapter().getItem(0).getFile());

        open(grid, dialog, root.getName());
        assertEquals(settings.getString(R.string.other_folder_open), dialog.getTitleView().getText().toString());
        // Sub-folders only, hidden ones left out.
        assertTrue(cells(dialog).toString(), cells(dialog).containsAll(List.of("Download", "Music")));
        assertFalse(cells(dialog).contains(".hidden"));
        open(grid, dialog, "Music");
        // Inside Music the cells are the step-up cell, named after the root, and Live alone.
        assertEquals(List.of(root.getName(), "Live"), cells(dialog));

        // OK stores the absolute path of the open folder as downPath, shows it in the path view
        // and closes the dialog.
        tap(dialog.findViewById(R.id.dialog_ok));
        String music = new File(root, "Music").getAbsolutePath();
        assertEquals(music, RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE).getString("downPath", ""));
        assertEquals(music, ((TextView) settings.findViewById(R.id.path)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    /**
     * Sends one event whose down time and event time are the same instant.
     */
    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Moves a finger on the view through the points, the first one pressed down. */
    private static void fingerPath(View view, float... xy) {
        // xy holds x, y pairs, at least one. The first point goes out as the down and again as the
        // first move, and the last point as both a move and the up. Example: 40,155, 120,155,
        // 200,155 gives a down at 40, moves at 40, 120 and 200, and an up at 200.
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 0; i < xy.length; i += 2) touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 4, through the
     * double overload of assertEquals, so small rounding does not fail the test; alpha is not
     * compared.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                    (expected >> shift) & 0xff, (actual >> shift) & 0xff, 4);
        }
    }

    /**
     * Native graphics mode makes Robolectric draw, encode and decode real pixels, which the pixel
     * reads below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropAndMosaicTheSelection() throws IOException {
        // A 400 x 200 photo, red left half, blue right half, shown in a 400 x 400 view at x 0..400, y 100..300.
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The clip limits drawColor to x 200..400, the right half.
        Canvas canvas = new Canvas(photo);
        canvas.clipRect(200, 0, 400, 200);
        canvas.drawColor(Color.BLUE);
        // The photo is written to this file, its path goes to the save methods, and the files they
        // return are decoded.
        File path = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(photo);
        DragRectView rect = new DragRectView(activity);
        frame.addView(image, new FrameLayout.LayoutParams(400, 400));
        frame.addView(rect, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(frame);
        ShadowLooper.idleMainLooper();
        // Called after the layout pass, so the image view already has its 400 x 400 size.
        rect.setImageView(image);

        // The left edge is dragged to the middle.
        fingerPath(rect, 40, 155, 120, 155, 200, 155);
        // The crop is 200 x 200, which is photo x 200..400 at full height, so a pixel near its
        // left edge is blue.
        Bitmap crop = BitmapFactory.decodeFile(rect.saveNamed(image, path.getPath(), "crop", 1).getPath());
        assertEquals(200, crop.getWidth());
        assertEquals(200, crop.getHeight());
        assertColor(Color.BLUE, crop.getPixel(5, 100));

        // The whole box is moved 50 px left; moving it past the photo's right edge does nothing.
        fingerPath(rect, 300, 200, 250, 200);
        fingerPath(rect, 250, 200, 300, 200);
        crop = BitmapFactory.decodeFile(rect.saveNamed(image, path.getPath(), "crop", 1).getPath());
        assertEquals(200, crop.getWidth());
        assertColor(Color.RED, crop.getPixel(10, 100));
        assertColor(Color.BLUE, crop.getPixel(190, 100));

        // Mosaic of a gradient photo: 10 px cells inside the box (photo x 150..350), the rest untouched.
        for (int x = 0; x < 400; x++) for (int y = 0; y < 200; y++) photo.setPixel(x, y, Color.rgb(x / 2, y, 128));
        try (FileOutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap mosaic = BitmapFactory.decodeFile(rect.saveScaled(image, path.getPath(), 0.1).getPath());
        assertEquals(400, mosaic.getWidth());
        // (161, 61) and (169, 69) lie in one 10 px cell of a box that starts at photo x 150, so
        // both must have the cell's single colour.
        assertColor(mosaic.getPixel(161, 61), mosaic.getPixel(169, 69));
        assertColor(Color.rgb(87, 75, 128), mosaic.getPixel(165, 65));
        // Points outside the box keep the gradient: x 50, y 100 gives rgb(25, 100, 128), and x 390
        // gives rgb(195, 100, 128).
        assertColor(Color.rgb(25, 100, 128), mosaic.getPixel(50, 100));
        assertColor(Color.rgb(195, 100, 128), mosaic.getPixel(390, 100));
    }

    @Test
    public void nestedGridScrollsUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NestedGridView grid = new NestedGridView(activity);
        grid.setNumColumns(3);
        List<String> cells = new ArrayList<>();
        // 90 cells in 3 columns make 30 rows, enough for the grid to have somewhere to scroll.
        for (int i = 0; i < 90; i++) cells.add("cell " + i);
        grid.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, cells));
        activity.setContentView(grid);
        ShadowLooper.idleMainLooper();

        long t = SystemClock.uptimeMillis();
        float x = grid.getWidth() / 2f, y = grid.getHeight() * 0.8f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger moves up from 0.8 h by 0.06 h every 20 ms, 0.6 h in all, and lifts at 0.2 h.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - grid.getHeight() * 0.06f * i, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y - grid.getHeight() * 0.6f, 0));
        // The idle second lets the fling run; a first visible position above 0 shows the grid
        // moved.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(grid.getFirstVisiblePosition() > 0);
    }
}
