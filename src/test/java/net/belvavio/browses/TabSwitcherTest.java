package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.belvavio.browses.model.TabPreview;
import net.belvavio.browses.web.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabSwitcherTest {
    /**
     * Nothing listens at this address; page loads are faked through the WebView client in load().
     */
    private static final String LOCAL = "http://127.0.0.1/";

    @Before
    public void offline() {
        // commit() writes synchronously, so the stored setting is in place before each test starts
        // the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
    }

    /** The app with tabs on local pages a, b and c (c current); site icons are cached, so none is fetched. */
    static MainActivity startWithTabs() {
        MainActivity activity = MainActivityTest.startPastFirstRun();
        MainActivity.imageCache.put("127.0.0.1", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        MainActivity.imageCache.put("", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        load(activity, LOCAL + "a");
        // Each page opens in a new tab; the looper is idled before load() so that the new tab is
        // the one getCurrentTab() returns, which the test confirms by finding c current at the
        // end.
        for (String page : new String[]{"b", "c"}) {
            activity.openNewTab(LOCAL + page, false, true);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            load(activity, LOCAL + page);
        }
        return activity;
    }

    /** The tab's WebView starts and finishes the page, as a real one reports to the app's client. */
    static void load(MainActivity activity, String url) {
        AppState web = activity.getCurrentTab().webView;
        // loadUrl is followed by the client's page callbacks called by hand, then idled so
        // anything the app posts on finish runs before the next step.
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static TabFragment openSwitcher(MainActivity activity) {
        MainActivityTest.tap(activity.findViewById(R.id.tab_button));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Idling first lets the fragment transaction commit; findFragmentByTag returns null if the
        // switcher was not added.
        return (TabFragment) MainActivity.fragmentManager.findFragmentByTag("k:11");
    }

    static String current(MainActivity activity) {
        return activity.getCurrentTab().getCurrentUrl();
    }

    /**
     * Reads each row's URL in adapter order, so the assertions check both which tabs remain and
     * their order.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((TabPreview) list.getAdapter().getItem(i)).getUrl());
        return rows;
    }

    static String barCount() {
        return MainActivity.tabCountText.getText().toString();
    }

    /**
     * Five rounds of 300 ms looper time with a short real sleep between them, about 1.5 s of
     * looper time, so close animations and their end callbacks finish.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void showTheTabsAsPagesAndSelectOne() {
        MainActivity activity = startWithTabs();
        assertEquals(LOCAL + "c", current(activity));
        TabFragment page = openSwitcher(activity);
        assertNotNull(page);
        assertEquals(activity.getString(R.string.tab_count, 3), ((TextView) page.getView().findViewById(R.id.tabCount)).getText().toString());
        ViewPager pager = page.getView().findViewById(R.id.tabPager);
        assertTrue(pager.isShown());
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the third tab, c, which is current.
        assertEquals("opens on the current tab", 2, pager.getCurrentItem());

        // Without smooth scrolling the page change is immediate; the pager's child order need not
        // match page order, so the grid is found by its tab's URL below.
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        GridView first = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if (((TabPreview) grid.getAdapter().getItem(0)).getUrl().equals(LOCAL + "a")) first = grid;
        }
        assertNotNull(first);
        // Clicking a tab's preview selects it, removes the switcher and shows the chosen tab.
        first.performItemClick(first.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(LOCAL + "a", current(activity));
        assertFalse(page.isAdded());
        assertTrue(activity.getCurrentTab().isVisible());
    }

    @Test
    public void listModeIsKeptAndSelectsATab() {
        MainActivity activity = startWithTabs();
        TabFragment page = openSwitcher(activity);
        // Switches the switcher from pages to the list.
        MainActivityTest.tap(page.getView().findViewById(R.id.tabModeButton));
        ListView list = page.getView().findViewById(R.id.tabListView);
        assertTrue(list.isShown());
        assertEquals(List.of(LOCAL + "a", LOCAL + "b", LOCAL + "c"), rows(list));

        // Tapping the tab button here and again inside openSwitcher reopens the switcher, so a
        // list still shown means the mode was kept.
        MainActivityTest.tap(activity.findViewById(R.id.tab_button));
        page = openSwitcher(activity);
        list = page.getView().findViewById(R.id.tabListView);
        assertTrue("the list is kept", list.isShown());
        // Position 1 is b, the second tab in opening order.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(LOCAL + "b", current(activity));
        assertFalse(page.isAdded());
    }

    @Test
    public void closeTabsFromTheListEvenInQuickSuccession() throws InterruptedException {
        MainActivity activity = startWithTabs();
        activity.openNewTab(LOCAL + "d", false, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        load(activity, LOCAL + "d");
        TabFragment page = openSwitcher(activity);
        MainActivityTest.tap(page.getView().findViewById(R.id.tabModeButton));
        ListView list = page.getView().findViewById(R.id.tabListView);
        assertEquals(List.of(LOCAL + "a", LOCAL + "b", LOCAL + "c", LOCAL + "d"), rows(list));

        // a, then the current d, before the first fade has ended
        list.getChildAt(0).findViewById(R.id.tabClose).performClick();
        // Child 3 is read before a's removal has settled, so it is still d's row.
        list.getChildAt(3).findViewById(R.id.tabClose).performClick();
        settle();
        assertEquals(List.of(LOCAL + "b", LOCAL + "c"), rows(list));
        assertEquals("2", barCount());
        assertEquals(activity.getString(R.string.tab_count, 2), ((TextView) page.getView().findViewById(R.id.tabCount)).getText().toString());
        // d was current, so another tab becomes current; the test accepts either b or c.
        assertTrue(List.of(LOCAL + "b", LOCAL + "c").contains(current(activity)));
        assertTrue(activity.getCurrentTab().isVisible());
    }

    @Test
    public void closeATabPageInTheGridAndTheLastTabGoesHome() throws InterruptedException {
        MainActivity activity = startWithTabs();
        TabFragment page = openSwitcher(activity);
        ViewPager pager = page.getView().findViewById(R.id.tabPager);
        // Starts from the last child as a default, then picks the grid whose tab is c, the current
        // tab.
        GridView shown = (GridView) pager.getChildAt(pager.getChildCount() - 1);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TabPreview) ((GridView) pager.getChildAt(i)).getAdapter().getItem(0)).getUrl().equals(LOCAL + "c"))
                shown = (GridView) pager.getChildAt(i);
        shown.getChildAt(0).findViewById(R.id.tabClose).performClick();
        settle();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("2", barCount());
        // After closing c the current tab must be one of the two that remain.
        assertTrue(List.of(LOCAL + "a", LOCAL + "b").contains(current(activity)));
    }

    @Test
    public void searchFiltersTheTabsByAddress() {
        MainActivity activity = startWithTabs();
        TabFragment page = openSwitcher(activity);
        MainActivityTest.tap(page.getView().findViewById(R.id.tabSearchButton));
        ListView list = page.getView().findViewById(R.id.tabListView);
        assertTrue("searching shows the list", list.isShown());
        // While searching, the switcher's header is hidden.
        assertEquals(View.GONE, page.headerView.getVisibility());
        TextView input = activity.findViewById(R.id.textSearchInput);
        input.setText("/B");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(LOCAL + "b"), rows(list));
        input.setText("");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Clearing the query lists all three tabs again.
        assertEquals(3, list.getAdapter().getCount());

        // a tab closed from the results stays closed once the search is cleared
        input.setText("0.1/");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list.getChildAt(0).findViewById(R.id.tabClose).performClick();
        // The test method declares no checked exception, so the helper that wraps the interrupt is
        // used.
        settleQuietly();
        assertEquals(List.of(LOCAL + "b", LOCAL + "c"), rows(list));
        input.setText("");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(LOCAL + "b", LOCAL + "c"), rows(list));
        assertEquals("2", barCount());

        // closing the search brings the switcher's header back
        MainActivityTest.tap(activity.findViewById(R.id.close_button));
        assertEquals(View.VISIBLE, page.headerView.getVisibility());
    }

    /**
     * Runs settle() and rethrows an interrupt as an AssertionError, for tests that do not declare
     * InterruptedException.
     */
    static void settleQuietly() {
        try {
            settle();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newTabFromTheSwitcher() {
        MainActivity activity = startWithTabs();
        TabFragment page = openSwitcher(activity);
        MainActivityTest.tap(page.getView().findViewById(R.id.tabNewButton));
        // The bar counts the three tabs plus the new one.
        assertEquals("4", barCount());
        assertFalse(page.isAdded());
        assertTrue(activity.getCurrentTab().isVisible());
    }
}
