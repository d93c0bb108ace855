/*
 * Exercises the speed-dial grid through a started activity: adding, opening, editing, deleting,
 * reordering tiles, and surviving a theme change after the last tab closes. Helpers reach the
 * single HomeView's grid and call its item-click and long-click listeners directly. After each
 * action they idle the main looper so dialogs and toasts appear. Results are checked both in the
 * adapter and in homeHelper.db, which the tests read through a fresh HomeDatabase.
 */
package net.belvavio.browses.web;

import static net.belvavio.browses.web.Browsing.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.adapter.HomeGridAdapter;
import net.belvavio.browses.database.HomeDatabase;
import net.belvavio.browses.model.TabState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browsing.PageHost.class)
public class HomeViewTest {

    private static GridView grid(MainActivity activity) {
        // The speed dial is one view per process, fetched through getInstance rather than through
        // the activity's view tree.
        return HomeView.getInstance(activity).findViewById(R.id.quickView);
    }

    private static HomeGridAdapter tiles(MainActivity activity) {
        return (HomeGridAdapter) grid(activity).getAdapter();
    }

    private static void click(MainActivity activity, int position) {
        GridView grid = grid(activity);
        // getChildAt takes an index among the views on screen, so the adapter position is shifted
        // by the first visible position.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        idle();
    }

    private static void longPress(MainActivity activity, int position) {
        GridView grid = grid(activity);
        // The long-click listener is called directly, since the grid gives no programmatic long
        // press per item.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        idle();
    }

    private static List<String> storedTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // A fresh HomeDatabase on homeHelper.db at version 3 reads what was persisted, independent
        // of the adapter's in-memory list.
        for (TabState tile : new HomeDatabase(activity, "homeHelper.db", 3).getHomeItems()) titles.add(tile.getTitle());
        return titles;
    }

    private static void addTile(MainActivity activity, String title, String url) {
        // The last adapter item is the add tile, so clicking it opens the add dialog.
        click(activity, tiles(activity).getCount() - 1);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.dialog_title_favor)).setText(title);
        ((EditText) add.findViewById(R.id.dialog_url_favor)).setText(url);
        tapIn(add, R.id.favor_ok);
    }

    @Test
    public void speedDialAddsOpensEditsAndDeletesTiles() {
        MainActivity activity = start();
        int count = tiles(activity).getCount();
        // count includes the trailing add tile, so the user tiles sit at 0 to count - 2.
        assertTrue(tiles(activity).getItem(count - 1).isAddTile());

        // A tile needs a name.
        click(activity, count - 1);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.dialog_url_favor)).setText("127.0.10.10/local");
        tapIn(add, R.id.favor_ok);
        // Without a title the dialog stays open and a noName toast is shown, and nothing is added.
        assertEquals(activity.getString(R.string.noName), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        ((EditText) add.findViewById(R.id.dialog_title_favor)).setText("Local");
        tapIn(add, R.id.favor_ok);
        assertFalse(add.isShowing());
        // The new tile takes the add tile's old position count - 1, which pushes the add tile to
        // count.
        assertEquals(count + 1, tiles(activity).getCount());
        TabState added = tiles(activity).getItem(count - 1);
        assertEquals("Local", added.getTitle());
        assertTrue(tiles(activity).getItem(count).isAddTile());
        assertTrue(storedTitles(activity).contains("Local"));

        // Clicking a normal tile opens its URL in a new page, the pager's last one, whose loaded
        // URL must match the tile.
        click(activity, count - 1);
        BrowserFragment tab = tab(activity);
        assertEquals(added.getPageUrl(), loaded(tab.pagerAdapter.getWebViewAt(tab.pagerAdapter.getCount() - 1)));

        // Editing takes exactly one selected tile.
        tab.viewPager.setCurrentItem(1, false);
        idle();
        addTile(activity, "Other", "127.0.10.10/other");
        // The long press turns on edit mode. Modify needs exactly one selected tile: the selection
        // left by the next two clicks gets the oneSelect toast, and one more click leaves a
        // selection modify accepts, so the editor opens on Local's title.
        longPress(activity, count - 1);
        assertTrue(HomeView.getInstance(activity).isEditVisible());
        click(activity, count);
        click(activity, count);
        tap(HomeView.getInstance(activity).findViewById(R.id.home_modify));
        assertEquals(activity.getString(R.string.oneSelect), ShadowToast.getTextOfLatestToast());
        click(activity, count);
        tap(HomeView.getInstance(activity).findViewById(R.id.home_modify));
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Local", ((EditText) edit.findViewById(R.id.dialog_title_favor)).getText().toString());
        ((EditText) edit.findViewById(R.id.dialog_title_favor)).setText("Local box");
        tapIn(edit, R.id.favor_ok);
        assertEquals("Local box", tiles(activity).getItem(count - 1).getTitle());
        assertTrue(storedTitles(activity).contains("Local box"));
        // Saving the edit also leaves edit mode.
        assertFalse(HomeView.getInstance(activity).isEditVisible());

        longPress(activity, count - 1);
        click(activity, count - 1);
        tap(HomeView.getInstance(activity).findViewById(R.id.home_delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation uses the plural message for a quantity of 1.
        assertEquals(activity.getResources().getQuantityString(R.plurals.del_list_message, 1, 1),
                ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString());
        tapIn(confirm, R.id.dialog_ok);
        // Two tiles were added and one deleted, so the list is the original count plus one: Other
        // plus the add tile.
        assertEquals(count + 1, tiles(activity).getCount());
        assertFalse(storedTitles(activity).contains("Local box"));
        assertTrue(storedTitles(activity).contains("Other"));

        // With edit mode over, delete has no selection and shows delete_select_text instead of a
        // confirmation.
        tap(HomeView.getInstance(activity).findViewById(R.id.home_delete));
        assertEquals(activity.getString(R.string.delete_select_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedDialTakesADarkThemeAfterTheLastTabIsClosed() {
        MainActivity activity = start();
        addTile(activity, "Local", "127.0.10.10/local");
        // Closing the only tab leaves the speed dial attached to the activity's view container.
        activity.closeTab(false);
        idle();
        HomeView home = HomeView.getInstance(activity);
        assertSame(activity.viewContainer, home.getParent());

        // After the dark theme is applied the same HomeView must stay attached, with the dark
        // background colour and its tiles unchanged.
        activity.applyTheme(true);
        idle();
        assertSame(activity.viewContainer, home.getParent());
        assertEquals(0xFF222222, ((android.graphics.drawable.ColorDrawable) home.findViewById(R.id.homeMain).getBackground()).getColor());
        // The database starts with no default tiles, so the one added tile is at index 0.
        assertEquals("Local", tiles(activity).getItem(0).getTitle());
    }

    @Test
    public void draggingATileOntoAnotherReordersAndKeepsTheOrder() throws Exception {
        MainActivity activity = start();
        addTile(activity, "One", "127.0.10.10/1");
        addTile(activity, "Two", "127.0.10.10/2");
        addTile(activity, "Three", "127.0.10.10/3");
        int count = tiles(activity).getCount();
        // With tiles [One, Two, Three, add] ending the list, One is at count - 4 and Three at
        // count - 2.
        int one = count - 4, three = count - 2;
        GridView grid = grid(activity);
        // Measuring at 320 px wide and laying out gives the child views real bounds, so the touch
        // below can hit the centre of the pressed tile.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 320, grid.getMeasuredHeight());

        longPress(activity, one);
        View dragged = grid.getChildAt(one - grid.getFirstVisiblePosition());
        View target = grid.getChildAt(three - grid.getFirstVisiblePosition());
        // The finger that long-pressed moves on: the grid's touch listener starts the drag.
        ((View.OnTouchListener) listener(grid, "mOnTouchListener")).onTouch(grid, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                dragged.getLeft() + dragged.getWidth() / 2f, dragged.getTop() + dragged.getHeight() / 2f, 0));
        // The drop's local state is the dragged tile's view, which is how the target's listener
        // knows which tile moves.
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(dragged).build();
        // Released over the third tile: the system hands the drop to that tile's drag listener.
        ((View.OnDragListener) listener(target, "mOnDragListener")).onDrag(target, drop);
        idle();

        List<String> shown = new ArrayList<>();
        // Moving One onto Three puts it after Three, shifting Two and Three up: [Two, Three, One].
        for (int i = one; i <= three; i++) shown.add(tiles(activity).getItem(i).getTitle());
        assertEquals(List.of("Two", "Three", "One"), shown);
        List<String> stored = null;
        // The stored order can lag behind the adapter, so this polls up to 50 times, 50 ms apart
        // (about 2.5 s), until One is stored after Three.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            stored = storedTitles(activity);
            if (stored.indexOf("One") > stored.indexOf("Three")) break;
        }
        // Compared from "Two" onward, so any tiles stored before the three added ones do not
        // affect the check.
        assertEquals(List.of("Two", "Three", "One"), stored.subList(stored.indexOf("Two"), stored.indexOf("Two") + 3));
    }
}

