/*
 * Tests the history page against rows inserted straight into the app's history database. Their
 * local URLs share one site icon that is preloaded into the image cache. Each test clears history,
 * adds visits with chosen times, and opens the page through the menu. It then uses await, which
 * pumps the main looper, to wait for the list adapter to reach an expected count. The
 * package-visible static helpers read the list back as "header|title" strings or find a row by
 * title.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import net.belvavio.browses.model.SiteIcon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryPageTest {
    /**
     * Milliseconds in a day, used to place visits one day or 900 days back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void offline() {
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
    }

    /** The app with an empty history whose (local) site icons are cached, so no icon is fetched. */
    static MainActivity start() {
        MainActivity activity = MainActivityTest.startPastFirstRun();
        // Clearing first lets each test count exactly the rows it inserts.
        MainActivity.historyDb.clearHistory();
        MainActivity.imageCache.put("127.0.0.1", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        return activity;
    }

    static void visit(String title, String path, long time) {
        // Values follow the table's column order with a null id for the database to assign; the
        // time is stored as its millisecond string.
        MainActivity.historyDb.getWritableDatabase().execSQL("INSERT INTO history VALUES(null, ?, ?, ?)",
                new Object[]{title, "http://127.0.0.1/" + path, String.valueOf(time)});
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 30 ms real sleep plus 100 ms of main-looper time, about three
        // seconds of wall time, before the final check fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("in time", done.getAsBoolean());
    }

    static ListView openHistory(MainActivity activity) throws InterruptedException {
        MenuPageTest.tapItem(activity, R.id.historyButton);
        // The page is found by its tag right after the tap; the sleep and looper idling then let
        // the history load post its rows.
        ListView list = MainActivity.fragmentManager.findFragmentByTag("k:16").getView().findViewById(R.id.history_list);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return list;
    }

    /** Each row as "header|title", the header empty where the row continues the day above. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view builds a fresh row for each position, so rows that the ListView
            // has not laid out are read too.
            View row = list.getAdapter().getView(i, null, list);
            String header = row.findViewById(R.id.history_date_visible).getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(R.id.history_date)).getText().toString() : "";
            rows.add(header + "|" + ((TextView) row.findViewById(R.id.history_title)).getText());
        }
        return rows;
    }

    static int indexOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((SiteIcon) list.getAdapter().getItem(i)).getName().equals(title)) return i;
        // The error lists the current rows to show what was there instead.
        throw new AssertionError(title + " not in " + rows(list));
    }

    @Test
    public void browseByDayAndOpenAnEntry() throws InterruptedException {
        MainActivity activity = start();
        long now = System.currentTimeMillis();
        // One visit 900 days back, one a day back, and two today 1000 ms apart, which the list
        // shows newest first.
        visit("Gamma", "g", now - 900 * DAY);
        visit("Beta", "b", now - DAY);
        visit("Alpha one", "a1", now - 1000);
        visit("Alpha two", "a2", now);
        ListView list = openHistory(activity);
        await(() -> list.getAdapter().getCount() == 4);
        // Visits older than yesterday are headed by their date as yyyy-MM-dd in the default
        // locale.
        String old = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now - 900 * DAY);
        assertEquals(List.of(activity.getString(R.string.today) + "|Alpha two", "|Alpha one",
                activity.getString(R.string.yesterday) + "|Beta", old + "|Gamma"), rows(list));
        TextView total = activity.findViewById(R.id.search_total);
        assertEquals(" / 4", total.getText().toString());

        int beta = indexOf(list, "Beta");
        // Opening an entry loads its URL and closes the history page.
        list.performItemClick(list.getChildAt(beta), beta, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(MainActivityTest.loadedUrls(activity.getWindow().getDecorView()).contains("http://127.0.0.1/b"));
        assertFalse(MenuPageTest.isOpen("k:16"));
    }

    @Test
    public void historyIsPagedByThirtyAsTheListReachesItsEnd() throws InterruptedException {
        MainActivity activity = start();
        long now = System.currentTimeMillis();
        // Times from now-35 to now-1 make Page 34 the newest and Page 0 the oldest.
        for (int i = 0; i < 35; i++) visit("Page " + i, "p" + i, now - 35 + i);
        ListView list = openHistory(activity);
        await(() -> list.getAdapter().getCount() == 30);
        HistoryPage page = (HistoryPage) MainActivity.fragmentManager.findFragmentByTag("k:16");
        // what the list reports when scrolled to its end
        page.onScroll(list, 10, 20, 30);
        page.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> list.getAdapter().getCount() == 35);
        // The next five are appended after the first thirty, so the oldest, Page 0, is last at
        // index 34.
        assertEquals("Page 0", ((SiteIcon) list.getAdapter().getItem(34)).getName());
    }

    @Test
    public void searchFiltersByTitleAndIsKeptAfterOpeningAnEntry() throws InterruptedException {
        MainActivity activity = start();
        long now = System.currentTimeMillis();
        visit("News of today", "n", now - 2000);
        visit("Weather", "w", now - 1000);
        visit("More news", "m", now);
        ListView list = openHistory(activity);
        await(() -> list.getAdapter().getCount() == 3);

        TextView input = activity.findViewById(R.id.textSearchInput);
        assertEquals(activity.getString(R.string.history_search), input.getHint().toString());
        // Upper-case NEWS matches "News of today" and "More news" but not "Weather".
        input.setText("NEWS");
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of(activity.getString(R.string.today) + "|More news", "|News of today"), rows(list));
        assertEquals(" / 2", ((TextView) activity.findViewById(R.id.search_total)).getText().toString());
        CharSequence title = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.history_title)).getText();
        // Exactly one colored span must mark the match within the title.
        assertTrue("the match is highlighted whatever its case", title instanceof android.text.Spanned
                && ((android.text.Spanned) title).getSpans(0, title.length(), android.text.style.ForegroundColorSpan.class).length == 1);

        int more = indexOf(list, "More news");
        list.performItemClick(list.getChildAt(more), more, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Reopening after an entry was opened keeps the typed search and its filtered count.
        ListView again = openHistory(activity);
        await(() -> again.getAdapter().getCount() == 2);
        assertEquals("NEWS", ((TextView) activity.findViewById(R.id.textSearchInput)).getText().toString());
    }

    @Test
    public void deleteRemovesTheTappedEntriesEvenWhenTappedInQuickSuccession() throws InterruptedException {
        MainActivity activity = start();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) visit("Entry " + i, "e" + i, now - 5 + i);
        ListView list = openHistory(activity);
        await(() -> list.getAdapter().getCount() == 5);
        // Times from now-5+i put Entry 4 first, under today's header.
        assertEquals(activity.getString(R.string.today) + "|Entry 4", rows(list).get(0));

        // the first row carries the day's header, which moves to the next row
        View first = list.getChildAt(0);
        first.findViewById(R.id.history_delete).performClick();
        // Taken before any looper idling, so child 2 is still Entry 2 and the two deletes remove
        // Entry 4 and Entry 2.
        View third = list.getChildAt(2);
        third.findViewById(R.id.history_delete).performClick();
        await(() -> list.getAdapter().getCount() == 3);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(activity.getString(R.string.today) + "|Entry 3", "|Entry 1", "|Entry 0"), rows(list));
        List<String> stored = new ArrayList<>();
        // The stored first page must hold the same entries, in the same order, as the list.
        for (SiteIcon item : MainActivity.historyDb.getHistory(0)) stored.add(item.getName());
        assertEquals(List.of("Entry 3", "Entry 1", "Entry 0"), stored);
    }
}
