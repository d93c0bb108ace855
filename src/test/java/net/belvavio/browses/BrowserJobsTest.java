/*
 * Exercises MainActivity under Robolectric past the first run. Each test launches the activity
 * through an ActivityController and drives it the way a user or the system would: it taps views,
 * chooses popup-menu rows, delivers new intents and activity results, and walks lifecycle steps.
 * It then checks preferences, views, tab counts, loaded addresses and WebView shadow state. Before
 * each test, two preferences are written and MainActivity's statics are reset, and a test must
 * call launch before using controller. Helpers idle the main looper after every action so posted
 * work runs before assertions, and waitUntil polls for results that come back from worker threads.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andrognito.patternlockview.PatternLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.web.AppState;
import net.belvavio.browses.web.BrowserFragment;

/** MainActivity's jobs past the first run, driven through its views, menus, intents and results. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    /**
     * Two distinct addresses let the history tests tell back and forward targets apart;
     * ShadowWebView only records loads, so no request is made.
     */
    private static final String PAGE_A = "http://127.0.0.1:9/a";
    private static final String PAGE_B = "http://127.0.0.1:9/b";

    /**
     * Set by launch and then used by tests that drive the lifecycle, deliver intents or results,
     * or re-create the activity; it stays null until a test launches.
     */
    private ActivityController<MainActivity> controller;

    /**
     * commit() writes synchronously, so the values are on disk before MainActivity reads them
     * while it is created.
     */
    @Before
    public void offlineAndConsented() {
        // Online suggestions would ask a search engine while typing; the first run is tested in MainActivityTest.
        prefs().edit().putBoolean("autocompleteSwitch", false).putBoolean("terms0", true).commit();
        // Static fields outlive a single test when Robolectric reuses its sandbox, so they are
        // reset here as well as between destroy and relaunch in the restore test.
        freshProcess();
    }

    /** Each test starts as a new process would: the counters kept in statics start afresh. */
    static void freshProcess() {
        MainActivity.tabSerial = -1;
        MainActivity.extraFragments = 0;
        MainActivity.overlayPanel = null;
    }

    /**
     * The same preference file MainActivity uses; tests write it before launch and read it
     * afterwards to see what the app stored.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE);
    }

    private MainActivity launch(Intent intent) {
        // setup() runs create, start, post-create, resume and makes the window visible; idle()
        // then lets the work posted during start-up finish before any assertion.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private MainActivity launch() {
        // A home-screen start, as opposed to the ACTION_VIEW and search intents used in the link
        // tests.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Without swipe paging the tab keeps one WebView that loads each address. */
    private MainActivity launchWithoutSwipe() {
        // Written before launch because the activity reads the setting as it builds its first tab.
        prefs().edit().putBoolean("swipeSwitch", false).commit();
        return launch();
    }

    static void idle() {
        // The main looper is paused in this mode: advancing its clock by one second runs every
        // task due in that time, including short delayed posts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void tap(View view) {
        // Shares MainActivityTest's click helper, so both test classes tap views the same way.
        MainActivityTest.tap(view);
    }

    static void longTap(View view) {
        // performLongClick calls the long-click listener synchronously; the idle afterwards runs
        // what that listener posted.
        view.performLongClick();
        idle();
    }

    /** Ends the page load as WebView would report it: progress 100 to the app's chrome client. */
    static void finishLoading(WebView webView) {
        // ShadowWebView never reports progress on its own, so the chrome client the app installed
        // is called directly; steps that need a finished page follow this call.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        idle();
    }

    /** Chooses the item with that id in the popup menu on top, as a tap on its row would. */
    static void chooseMenuItem(int itemId) {
        // Root views of every window added so far. The loop walks them from last to first so that
        // the newest popup wins over any window still listed from earlier.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = findList(windows.get(w));
            // Windows without an adapter-backed list, such as the activity's own decor, are
            // skipped.
            if (list == null) continue;
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Only rows whose item is a MenuItem are compared; other row types are passed
                // over.
                if (adapter.getItem(i) instanceof MenuItem && ((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                    // performItemClick invokes the list's item-click listener with the row
                    // position and id, which is the path a real tap on the row takes, so no row
                    // view is needed.
                    list.performItemClick(null, i, adapter.getItemId(i));
                    idle();
                    return;
                }
            }
        }
        // Fails when no window holds the item, for example when the menu did not open or the item
        // is hidden.
        throw new AssertionError("no shown menu has that item");
    }

    /**
     * Depth-first search that returns the first ListView that has an adapter; a ListView with no
     * adapter is treated like any other group and its children are searched.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String tabCount(Activity activity) {
        // Reads the visible tab counter, so tests compare strings such as "2".
        return ((TextView) activity.findViewById(R.id.tabCount)).getText().toString();
    }

    private static List<String> loaded(Activity activity) {
        // Gives MainActivityTest.loadedUrls the whole decor view rather than one tab, so the
        // search covers the whole window.
        return MainActivityTest.loadedUrls(activity.getWindow().getDecorView());
    }

    private static int drawableRes(android.graphics.drawable.Drawable drawable) {
        // Robolectric's drawable shadow keeps the resource id the drawable was created from, so
        // icons are compared by id instead of by pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static Fragment page(MainActivity activity, String tag) {
        // A fragment the manager still knows by tag but that is no longer added counts as closed,
        // which lets the toggle tests assert null after closing a page.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() ? f : null;
    }

    /** Opens the browser menu page and taps one of its buttons. */
    private static void menuButton(MainActivity activity, int id) {
        tap(activity.findViewById(R.id.menu_button));
        // Asserting first means a missing menu page fails with this message rather than a
        // NullPointerException on the next line.
        assertNotNull("menu page open", page(activity, "k:20"));
        tap(page(activity, "k:20").getView().findViewById(id));
    }

    @Test
    public void suggestionsComeFromTypedHistoryWithoutAsking() {
        // Eight typed entries, saved under "item" before launch so the activity reads them as its
        // typed history.
        ArrayList<CharSequence> typed = new ArrayList<>(Arrays.asList(
                "http://127.0.0.1:9/belvavio/", "belvavio news", "http://127.0.0.1:9/other",
                "belvavio 1", "belvavio 2", "belvavio 3", "belvavio 4", "belvavio 5"));
        new BrowserUtils(RuntimeEnvironment.getApplication()).saveList("item", typed);
        MainActivity activity = launch();
        EditText input = activity.findViewById(R.id.searchInput);
        ListView list = activity.findViewById(R.id.autoCompList);
        // The input gets focus first, as it would when a user starts typing.
        input.requestFocus();
        input.setText("belv");
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Worked case: seven of the eight entries contain "belv"; the first loses its trailing
        // slash, and the limit of six drops "belvavio 5".
        ListAdapter rows = list.getAdapter();
        // at most six, in the stored order, without a trailing slash; "other" does not match
        assertEquals(Arrays.asList("http://127.0.0.1:9/belvavio", "belvavio news", "belvavio 1", "belvavio 2", "belvavio 3", "belvavio 4"), itemsOf(rows));

        // the text already typed is not offered again
        input.setText("belvavio news");
        // An exact match leaves nothing to offer: the same adapter instance empties and the list
        // hides.
        waitUntil(() -> list.getVisibility() == View.GONE);
        assertEquals(0, rows.getCount());
        input.setText("belv");
        // Restores the six rows so that the row buttons can be tapped next.
        waitUntil(() -> list.getVisibility() == View.VISIBLE);

        // the arrow copies a row into the address bar, the row itself loads it
        View row = rows.getView(0, null, list);
        tap(row.findViewById(R.id.autoFill));
        assertEquals("http://127.0.0.1:9/belvavio", input.getText().toString());
        tap(row.findViewById(R.id.autoText));
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(loaded(activity).toString(), loaded(activity).contains("http://127.0.0.1:9/belvavio"));
    }

    private static List<Object> itemsOf(ListAdapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
        return items;
    }

    /**
     * Has one abstract method, so tests pass lambdas to waitUntil.
     */
    interface Condition {
        boolean holds();
    }

    /** The suggestions are looked up on a worker thread and posted back to the main thread. */
    static void waitUntil(Condition condition) {
        // At most 100 rounds of 50 ms, about five seconds in all. The sleep lets the worker thread
        // run, and idling the looper runs what it posted back.
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting it carry on with the condition
                // unchecked.
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a condition reached in the last round still passes.
        assertTrue("condition not reached", condition.holds());
    }

    @Test
    public void chosenSearchEngineIsStoredAndUsedForSearches() {
        MainActivity activity = launch();
        EditText input = activity.findViewById(R.id.searchInput);
        input.requestFocus();
        // Before any engine has been chosen, the focused address bar shows the default engine's
        // icon.
        View engine = activity.findViewById(R.id.searchEngine);
        assertEquals(View.VISIBLE, engine.getVisibility());
        assertEquals(R.drawable.e_google_icon, drawableRes(engine.getBackground()));

        // With the address bar focused and no page loaded, this layout opens the engine menu; in
        // the bookmark test the same layout toggles the bookmark.
        tap(activity.findViewById(R.id.bookmarkLayout));
        chooseMenuItem(R.id.duckduck);
        // "Offer" holds the query prefix; a search appends the typed words to it, which the last
        // assertion checks.
        assertEquals("https://duckduckgo.com/?q=", prefs().getString("Offer", null));
        assertEquals(R.drawable.e_duckduckgo_icon, drawableRes(engine.getBackground()));

        MainActivityTest.typeAndEnter(activity, "belvavio");
        assertTrue(loaded(activity).toString(), loaded(activity).contains("https://duckduckgo.com/?q=belvavio"));
    }

    @Test
    public void bookmarkStarAddsThenRemovesThePage() {
        MainActivity activity = launchWithoutSwipe();
        MainActivityTest.typeAndEnter(activity, PAGE_A);
        // Without swipe paging this WebView stays the tab's only one, so its state can be read
        // after loading.
        AppState web = activity.getCurrentTab().webView;
        // The star is only checked once the load has been reported as complete.
        finishLoading(web);
        ImageView star = activity.findViewById(R.id.bookmark);
        assertEquals(View.VISIBLE, star.getVisibility());

        tap(activity.findViewById(R.id.bookmarkLayout));
        // countByUrl counts stored bookmarks for the address: 1 after the first tap, 0 after the
        // second.
        assertEquals(1, MainActivity.bookmarkDb.countByUrl(PAGE_A));
        // The icon is resolved from a theme attribute, so it is compared with the resource id the
        // current theme gives that attribute.
        assertEquals(MainActivity.settings.getThemeAttrResourceId(R.attr.bookmarked), drawableRes(star.getDrawable()));

        tap(activity.findViewById(R.id.bookmarkLayout));
        assertEquals(0, MainActivity.bookmarkDb.countByUrl(PAGE_A));
        assertEquals(MainActivity.settings.getThemeAttrResourceId(R.attr.bookmark), drawableRes(star.getDrawable()));
    }

    /** WebView hands the page's title and certificate to the app; this one hands the test's. */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        /**
         * Static, so the test sets it before tapping and the shadow hands it to the app; it is
         * null until set.
         */
        static SslCertificate certificate;

        @Implementation
        protected SslCertificate getCertificate() {
            return certificate;
        }

        @Implementation
        protected String getTitle() {
            // A title built from the URL gives every loaded page a non-empty title.
            return "Page " + getUrl();
        }
    }

    @Test
    @Config(shadows = ShadowPageWebView.class)
    public void certificateViewListsHolderIssuerAndDates() {
        MainActivity activity = launchWithoutSwipe();
        MainActivityTest.typeAndEnter(activity, "https://127.0.0.1:9/secure");
        finishLoading(activity.getCurrentTab().webView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.certLayout).getVisibility());
        // Once the certificate layout shows, the address bar holds the secure address without its
        // scheme.
        assertEquals("127.0.0.1:9/secure", ((EditText) activity.findViewById(R.id.searchInput)).getText().toString());

        // The escaped comma in the subject name keeps "Belvavio, Inc." as one organization value,
        // which the dialog shows unescaped.
        ShadowPageWebView.certificate = new SslCertificate("CN=Test Site,O=Belvavio\\, Inc.,C=KR", "CN=Test CA",
                new GregorianCalendar(2026, Calendar.JANUARY, 2, 12, 0).getTime(),
                new GregorianCalendar(2027, Calendar.MARCH, 4, 12, 0).getTime());
        tap(activity.findViewById(R.id.certification));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String text = ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
        assertTrue(text, text.contains("Issued to\n\nCommonName (CN)\nTest Site"));
        assertTrue(text, text.contains("Organization (O)\nBelvavio, Inc."));
        assertTrue(text, text.contains("Issued by\n\nCommonName (CN)\nTest CA"));
        // Dates appear as two-digit month, two-digit day and four-digit year.
        assertTrue(text, text.contains("Issue Date\n01/02/2026"));
        assertTrue(text, text.contains("Expiry Date\n03/04/2027"));
    }

    @Test
    public void refreshButtonStopsReloadsAndClears() {
        MainActivity activity = launchWithoutSwipe();
        MainActivityTest.typeAndEnter(activity, PAGE_A);
        AppState web = activity.getCurrentTab().webView;
        View progress = activity.findViewById(R.id.progressBar);
        View refresh = activity.findViewById(R.id.refreshLayout);
        // Calling the app's WebViewClient directly puts the app into its loading state, since
        // ShadowWebView does not report page starts itself.
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE_A, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A baseline is taken because earlier steps may already have counted reloads; later checks
        // are relative to it.
        int reloads = shadowOf(web).getReloadInvocations();

        // while loading: stop
        tap(refresh);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // Stopping does not reload.
        assertEquals(reloads, shadowOf(web).getReloadInvocations());

        // loaded: reload; a long press also clears the cache first
        tap(refresh);
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        assertFalse(shadowOf(web).wasClearCacheCalled());
        // The long press both clears the cache and reloads, adding one more reload.
        longTap(refresh);
        assertEquals(reloads + 2, shadowOf(web).getReloadInvocations());
        assertTrue(shadowOf(web).wasClearCacheCalled());

        // typing: clear the text
        EditText input = activity.findViewById(R.id.searchInput);
        input.requestFocus();
        input.setText("something");
        // With text being typed, the same button clears the text and triggers no reload.
        tap(refresh);
        assertEquals("", input.getText().toString());
        assertEquals(reloads + 2, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backAndForwardWalkTheHistoryAndTheHomePage() {
        MainActivity activity = launchWithoutSwipe();
        BrowserFragment tab = activity.getCurrentTab();
        // WebView keeps each page it showed in its history
        MainActivityTest.typeAndEnter(activity, PAGE_A);
        // ShadowWebView's back-forward list only grows when entries are pushed, so each shown page
        // is pushed by hand.
        shadowOf(tab.webView).pushEntryToHistory(PAGE_A);
        MainActivityTest.typeAndEnter(activity, PAGE_B);
        shadowOf(tab.webView).pushEntryToHistory(PAGE_B);
        // With a page showing the pager is at item 2; item 1 is the tab's start page, as the later
        // steps show.
        assertEquals(2, tab.viewPager.getCurrentItem());

        tap(activity.findViewById(R.id.left_button));
        assertEquals(PAGE_A, tab.webView.getUrl());
        assertEquals(PAGE_A, tab.getCurrentUrl());

        tap(activity.findViewById(R.id.right_button));
        assertEquals(PAGE_B, tab.webView.getUrl());
        assertEquals("forward shows the page it goes to", PAGE_B, tab.getCurrentUrl());

        // from the first page, back shows the tab's start page, and forward returns to the page
        tap(activity.findViewById(R.id.left_button));
        // The first back goes from B to A, the second from A to the start page at item 1.
        tap(activity.findViewById(R.id.left_button));
        assertEquals(1, tab.viewPager.getCurrentItem());
        // Forward from the start page returns to item 2 with A still loaded.
        tap(activity.findViewById(R.id.right_button));
        assertEquals(2, tab.viewPager.getCurrentItem());
        assertEquals(PAGE_A, tab.webView.getUrl());

        // back with one tab on its start page leaves the app in the background, it does not close it
        tap(activity.findViewById(R.id.left_button));
        // Two more backs: A to the start page, then back on the start page with one tab left,
        // which keeps the activity running.
        tap(activity.findViewById(R.id.left_button));
        assertFalse(activity.isFinishing());
        assertEquals("1", tabCount(activity));
    }

    /** With swipe paging (the default) each address opens a new page of the tab's pager. */
    @Test
    public void backAndForwardPageThroughSwipePages() {
        MainActivity activity = launch();
        BrowserFragment tab = activity.getCurrentTab();
        MainActivityTest.typeAndEnter(activity, PAGE_A);
        // Each address gets a new WebView at the end of the pager adapter, and that one is the
        // WebView reported as loaded.
        finishLoading(tab.pagerAdapter.getWebViewAt(tab.pagerAdapter.getCount() - 1));
        int pageA = tab.viewPager.getCurrentItem();
        MainActivityTest.typeAndEnter(activity, PAGE_B);
        finishLoading(tab.pagerAdapter.getWebViewAt(tab.pagerAdapter.getCount() - 1));
        int pageB = tab.viewPager.getCurrentItem();
        // Consecutive addresses sit on consecutive pager items.
        assertEquals(pageA + 1, pageB);
        assertEquals(PAGE_B, tab.webView.getUrl());

        EditText address = activity.findViewById(R.id.searchInput);
        tap(activity.findViewById(R.id.left_button));
        assertEquals(pageA, tab.viewPager.getCurrentItem());
        assertEquals(PAGE_A, tab.webView.getUrl());
        // The address bar follows the page that is paged to.
        assertEquals(PAGE_A, address.getText().toString());
        tap(activity.findViewById(R.id.right_button));
        assertEquals(pageB, tab.viewPager.getCurrentItem());
        assertEquals(PAGE_B, tab.webView.getUrl());
        assertEquals(PAGE_B, address.getText().toString());
    }

    @Test
    public void homeButtonShowsTheStartPageAndLongPressLoadsTheHomeAddress() {
        // The home address is stored before launch so that the long press can load it.
        prefs().edit().putString("homeUrl", "http://127.0.0.1:9/home").commit();
        MainActivity activity = launchWithoutSwipe();
        MainActivityTest.typeAndEnter(activity, PAGE_A);
        BrowserFragment tab = activity.getCurrentTab();
        assertFalse(tab.pagerAdapter.isCurrentPage());

        // Opening the bookmark page first lets the home tap be shown to close it as well.
        tap(activity.findViewById(R.id.marker_button));
        tap(activity.findViewById(R.id.home_button));
        assertTrue(tab.pagerAdapter.isCurrentPage());
        assertNull("extra pages are closed", page(activity, "k:22"));

        longTap(activity.findViewById(R.id.home_button));
        assertEquals("http://127.0.0.1:9/home", tab.webView.getUrl());
    }

    @Test
    public void bottomButtonsToggleTheirPagesAndLongPressOpensATab() {
        MainActivity activity = launch();
        // Each bottom button opens its page on the first tap and closes it on the second.
        tap(activity.findViewById(R.id.tab_button));
        assertTrue(page(activity, "k:11") instanceof TabFragment);
        tap(activity.findViewById(R.id.tab_button));
        assertNull(page(activity, "k:11"));

        tap(activity.findViewById(R.id.marker_button));
        assertTrue(page(activity, "k:22") instanceof BookmarkFragment);
        // the menu page takes the bookmark page's place
        tap(activity.findViewById(R.id.menu_button));
        assertTrue(page(activity, "k:20") instanceof BrowserMenuFragment);
        assertNull(page(activity, "k:22"));
        tap(activity.findViewById(R.id.menu_button));
        assertNull(page(activity, "k:20"));

        // A long press on the tab button opens a new tab, raising the counter from 1 to 2.
        longTap(activity.findViewById(R.id.tab_button));
        assertEquals("2", tabCount(activity));
    }

    @Test
    public void overflowMenuOnTheStartPageOpensANewTab() {
        MainActivity activity = launch();
        // On the start page the overflow menu still offers a new tab.
        tap(activity.findViewById(R.id.topMenuLayout));
        chooseMenuItem(R.id.newTab);
        assertEquals("2", tabCount(activity));
    }

    @Test
    @Config(shadows = ShadowPageWebView.class)
    public void overflowMenuAddsSpeedDialAndHomeScreenShortcut() throws Exception {
        // a speed-dial entry needs a host name (.test is never resolved; nothing is fetched here)
        String page = "http://speed.test:9/dial";
        MainActivity activity = launchWithoutSwipe();
        MainActivityTest.typeAndEnter(activity, page);
        AppState web = activity.getCurrentTab().webView;
        finishLoading(web);

        tap(activity.findViewById(R.id.topMenuLayout));
        chooseMenuItem(R.id.fastHome);
        // The first addition shows a check-mark toast; the same page a second time gets the
        // "already" message.
        assertEquals("\u2713", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.topMenuLayout));
        chooseMenuItem(R.id.fastHome);
        assertEquals(activity.getString(R.string.already_import), ShadowToast.getTextOfLatestToast());

        // Robolectric's ShortcutManager keeps pinned shortcuts, so the pinned one can be read
        // back.
        android.content.pm.ShortcutManager shortcuts = activity.getSystemService(android.content.pm.ShortcutManager.class);
        tap(activity.findViewById(R.id.topMenuLayout));
        chooseMenuItem(R.id.addHome);
        waitUntil(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        // The shortcut reopens the page: ACTION_VIEW with the page's address, aimed at
        // MainActivity.
        Intent opens = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(page, opens.getDataString());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void overflowMenuFindsSavesAndShares() {
        MainActivity activity = launchWithoutSwipe();
        MainActivityTest.typeAndEnter(activity, PAGE_A);
        finishLoading(activity.getCurrentTab().webView);
        ShadowActivity shadow = shadowOf(activity);

        tap(activity.findViewById(R.id.topMenuLayout));
        chooseMenuItem(R.id.find);
        // Find opens an overlay, and back closes it before the other menu items are tried.
        assertTrue(activity.isOverlayShown());
        activity.onBackPressed();
        idle();
        assertFalse(activity.isOverlayShown());

        tap(activity.findViewById(R.id.topMenuLayout));
        chooseMenuItem(R.id.share);
        // getNextStartedActivity returns the recorded chooser, whose wrapped intent sends the page
        // address as text.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(PAGE_A, send.getStringExtra(Intent.EXTRA_TEXT));

        // saving asks for storage first, and opens the save dialog once it is granted
        tap(activity.findViewById(R.id.topMenuLayout));
        chooseMenuItem(R.id.save);
        // Saving asks for storage permission before any dialog appears.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(4, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call onRequestPermissionsResult on its own, so the grant is
        // delivered by hand with the same request code.
        activity.onRequestPermissionsResult(4, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Dialog save = ShadowDialog.getLatestDialog();
        // The fileName field identifies the save dialog.
        assertNotNull(save.findViewById(R.id.fileName));
    }

    @Test
    public void postTopButtonScrollsThePageToTheTop() {
        MainActivity activity = launchWithoutSwipe();
        MainActivityTest.typeAndEnter(activity, PAGE_A);
        AppState web = activity.getCurrentTab().webView;
        View postTop = activity.findViewById(R.id.postTop);
        // Near the top the button is hidden.
        assertEquals(View.INVISIBLE, postTop.getVisibility());
        // scrolled down more than a screen: the button shows
        web.scrollTo(0, web.getHeight() + 800);
        // Checked with no idle in between, so the visibility changes as the scroll happens.
        assertEquals(View.VISIBLE, postTop.getVisibility());
        tap(postTop);
        assertEquals(View.INVISIBLE, postTop.getVisibility());
        assertEquals(0, web.getScrollY());

        // a long press only hides it
        web.scrollTo(0, web.getHeight() + 800);
        assertEquals(View.VISIBLE, postTop.getVisibility());
        longTap(postTop);
        assertEquals(View.INVISIBLE, postTop.getVisibility());
        // The long press hides the button but leaves the scroll position where it was.
        assertEquals(web.getHeight() + 800, web.getScrollY());
    }

    @Test
    public void linksAndSearchesFromOtherAppsOpenInTabs() {
        // A link from another app opens in the first tab, and that tab is marked as opened
        // externally.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/link")));
        assertEquals("1", tabCount(activity));
        assertTrue(loaded(activity).toString(), loaded(activity).contains("http://127.0.0.1:9/link"));
        assertTrue(activity.getCurrentTab().isOpenedExternally());

        // newIntent goes to the running activity through onNewIntent; a web search carries its
        // words in the "query" extra and loads them with the default engine in a new tab.
        controller.newIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "belvavio"));
        idle();
        assertEquals("2", tabCount(activity));
        assertTrue(loaded(activity).toString(), loaded(activity).contains("https://www.google.com/search?q=belvavio"));

        // An assist request also opens another tab.
        controller.newIntent(new Intent("android.intent.action.ASSIST"));
        idle();
        assertEquals("3", tabCount(activity));
    }

    @Test
    public void backOnALinkFromAnotherAppReturnsThereAndClosesItsTab() {
        MainActivity activity = launchWithoutSwipe();
        BrowserFragment own = activity.getCurrentTab();
        // The activity is stopped before the intent arrives, as with a link followed while the app
        // is in the background.
        controller.pause().stop();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/link")));
        controller.restart().start().resume();
        idle();
        assertEquals("2", tabCount(activity));
        assertTrue(activity.getCurrentTab().isOpenedExternally());

        tap(activity.findViewById(R.id.left_button));
        // Back on the external tab sends the task to the background instead of walking history.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // On return that tab has been closed and the user's own tab is current again.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("1", tabCount(activity));
        assertEquals(own, activity.getCurrentTab());
    }

    @Test
    public void tabsAreSavedOnLeavingAndRestoredInOrderOnTheNextStart() {
        MainActivity activity = launch();
        List<String> pages = new ArrayList<>();
        for (char c = 'a'; c <= 'f'; c++) {
            // Every letter after the first gets a new tab by long-pressing the tab button.
            if (c > 'a') longTap(activity.findViewById(R.id.tab_button));
            MainActivityTest.typeAndEnter(activity, "http://127.0.0.1:9/" + c);
            pages.add("http://127.0.0.1:9/" + c);
            // the third tab is closed, so that the tab numbers have a gap
            if (c == 'c') activity.closeTab(false);
        }
        // Worked count: six tabs a to f are opened and c is closed, so five remain, and c is
        // dropped from the expected list.
        pages.remove(2);
        idle();
        assertEquals("5", tabCount(activity));
        // Destroying the activity is the step that writes the tabs under webViewHistory.
        controller.pause().stop().destroy();
        File dir = new File(activity.getFilesDir(), "webViewHistory");
        assertEquals(Arrays.toString(dir.list()), 6, dir.list().length);

        // Statics are reset, so the next launch can only restore tabs from the saved files.
        freshProcess();
        MainActivity again = launch();
        assertEquals("5", tabCount(again));
        List<String> urls = new ArrayList<>();
        // tabHistory lists the tab tags in order; each restored tab's address is read from its
        // pager's last WebView.
        for (String tag : MainActivity.tabHistory.getHistory()) {
            BrowserFragment tab = (BrowserFragment) again.getSupportFragmentManager().findFragmentByTag(tag);
            urls.add(tab.pagerAdapter.getWebViewAt(tab.pagerAdapter.getCount() - 1).getUrl());
        }
        assertEquals(pages, urls);
        // the fifth tab, current when the app was left, is the one shown
        assertSame(again.getSupportFragmentManager().findFragmentByTag(MainActivity.tabHistory.getHistory().get(4)), again.getCurrentTab());
    }

    @Test
    public void exitDialogStoresChoicesClearsHistoryAndFinishes() throws Exception {
        MainActivity activity = launch();
        MainActivityTest.typeAndEnter(activity, PAGE_A);
        // A long press of back is a down event followed by a repeat flagged FLAG_LONG_PRESS;
        // changeTimeRepeat copies the down event with a later time and repeat count 1.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The cookie and the cache file give the clearing something to remove.
        android.webkit.CookieManager.getInstance().setCookie(PAGE_A, "seen=1");
        // A file inside the image disk cache directory under the app's cache dir.
        File glideCache = new File(activity.getCacheDir(), "image_manager_disk_cache");
        glideCache.mkdirs();
        File cachedImage = new File(glideCache, "cached.0");
        // createNewFile returns false if the file already exists, so isFile accepts a leftover
        // one.
        assertTrue(cachedImage.createNewFile() || cachedImage.isFile());
        // Ticks history, cookies, cache and "don't ask again"; closing tabs is left unticked, as
        // the assertions below show.
        tap(dialog.findViewById(R.id.clearHistoryCheck));
        tap(dialog.findViewById(R.id.closeCookie));
        tap(dialog.findViewById(R.id.closeCache));
        tap(dialog.findViewById(R.id.performCheck));
        tap(dialog.findViewById(R.id.dialog_ok));
        // Cookies are already gone when the dialog closes; the cache file is removed later, so it
        // is polled.
        assertNull(android.webkit.CookieManager.getInstance().getCookie(PAGE_A));
        waitUntil(() -> !cachedImage.exists());

        assertTrue(activity.isFinishing());
        assertTrue(prefs().getBoolean("clearHistory", false));
        assertTrue(prefs().getBoolean("clearCookie", false));
        assertTrue(prefs().getBoolean("clearCache", false));
        assertFalse(prefs().getBoolean("closeTabs", true));
        assertTrue(prefs().getBoolean("perExit", false));
        // Typed history is emptied both in memory and in the "item" file, which then holds an
        // empty list.
        assertTrue(MainActivity.autoCompleteItems.isEmpty());
        assertEquals("[]", RuntimeEnvironment.getApplication().getSharedPreferences("item", Context.MODE_PRIVATE).getString("data", null));
        // tabs kept: saved for the next start
        assertTrue(new File(activity.getFilesDir(), "webViewHistory").list().length > 0);

        // "don't ask again": the next exit goes straight through
        MainActivity second = launch();
        second.showExitDialog();
        idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void settingsResultIsStoredAndApplied() {
        MainActivity activity = launch();
        menuButton(activity, R.id.setting);
        // Settings are opened for a result, which is handed back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
        // Set here so that the effect of reset 1 on it can be seen.
        prefs().edit().putBoolean("perExit", true).commit();

        // Most options come as a pair: a flag saying it changed and its new value.
        Intent result = new Intent()
                .putExtra("fixSwitch", true).putExtra("fix", true)
                .putExtra("bottomStyle", true).putExtra("bottomSize", 80).putExtra("bottomOpa", 100)
                .putExtra("swipeSwitch", true).putExtra("swipe", false)
                .putExtra("font", true).putExtra("fontSize", true).putExtra("fontS", 150)
                .putExtra("webSettingUpdate", true).putExtra("javascript", false)
                .putExtra("reset", 1);
        shadowOf(activity).receiveResult(started.intent, 201, result);
        idle();

        assertTrue(prefs().getBoolean("fixSwitch", false));
        assertEquals(80, prefs().getInt("bottomSize", 0));
        // Worked example: if dpToPx(35) gave 35, the bar would be 35 * 80 / 100 = 28 px, using
        // integer division.
        int barHeight = MainActivity.settings.dpToPx(35) * 80 / 100;
        assertEquals(barHeight, activity.findViewById(R.id.BeSoftkey).getLayoutParams().height);
        // The content padding is the bar height minus one pxValue.
        assertEquals(barHeight - MainActivity.settings.pxValue(1), activity.viewContainer.getPaddingBottom());
        assertFalse(MainActivity.swipeEnabled);
        // fontS 150 becomes the page's text zoom.
        assertEquals(150, activity.getCurrentTab().webView.getSettings().getTextZoom());
        assertFalse(prefs().getBoolean("javascript", true));
        assertFalse("reset 1 forgets the don't-ask-again choices", prefs().getBoolean("perExit", true));
        assertFalse(activity.isFinishing());

        // a full reset forgets every setting, the consent too
        shadowOf(activity).receiveResult(started.intent, 201, new Intent().putExtra("reset", 2));
        // Reset 2 clears the whole preference file.
        assertTrue(prefs().getAll().toString(), prefs().getAll().isEmpty());

        // The finish extra closes the activity.
        shadowOf(activity).receiveResult(started.intent, 201, new Intent().putExtra("finish", true));
        assertTrue(activity.isFinishing());
    }

    /** Draws the pattern through the dots' centres, in order, as a finger would. */
    private static void draw(PatternLockView view, int... dots) {
        // Dots are numbered 0 to 8, row by row, on a 3-by-3 grid. Dot d sits at column d % 3 and
        // row d / 3, at the centre of its cell: dot 4 is at (width / 2, height / 2) and dot 7 at
        // (width / 2, height * 2.5 / 3).
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = view.getWidth() * (dots[i] % 3 + 0.5f) / 3, y = view.getHeight() * (dots[i] / 3 + 0.5f) / 3;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // Only the last dot is followed by ACTION_UP, which ends the pattern.
            if (i == dots.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    @Test
    public void securityResultStoresChoicesAndSetsOrRemovesTheLock() {
        MainActivity activity = launch();
        menuButton(activity, R.id.securityButton);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Security is opened for a result with this request code.
        assertEquals(202, started.requestCode);
        assertEquals(SecurityActivity.class.getName(), started.intent.getComponent().getClassName());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("dntSwitch", true).putExtra("dnt", true)
                .putExtra("safeSwitch", true).putExtra("safe", false)
                .putExtra("pattern", "0124"));
        idle();
        assertTrue(prefs().getBoolean("dnt", false));
        assertFalse(prefs().getBoolean("safeBrowsing", true));
        // "0124" is the dot sequence drawn below as 0, 1, 2, 4.
        assertEquals("0124", MainActivity.settings.getStoredString("pattern"));

        // leaving the app locks it; the pattern opens it
        View decor = activity.getWindow().getDecorView();
        // A full stop and restart is what puts the lock view over the window.
        leaveAndReturn();
        assertNotNull(decor.findViewById(R.id.pattern_lock_view));
        draw(decor.findViewById(R.id.pattern_lock_view), 0, 1, 2, 4);
        // The right pattern removes the lock view.
        assertNull(decor.findViewById(R.id.pattern_lock_view));

        // and every later leave locks it again
        leaveAndReturn();
        assertNotNull("locked again after the next leave", decor.findViewById(R.id.pattern_lock_view));
        draw(decor.findViewById(R.id.pattern_lock_view), 0, 1, 2, 4);

        // a changed pattern is the one asked for from then on
        controller.pause().stop();
        // The result is delivered while the activity is stopped, as when returning from the
        // security screen.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pattern", "0367"));
        controller.restart().start().resume();
        idle();
        leaveAndReturn();
        // The old pattern leaves the lock in place; "0367" is dots 0, 3, 6, 7.
        draw(decor.findViewById(R.id.pattern_lock_view), 0, 1, 2, 4);
        assertNotNull("the old pattern no longer opens it", decor.findViewById(R.id.pattern_lock_view));
        draw(decor.findViewById(R.id.pattern_lock_view), 0, 3, 6, 7);
        assertNull(decor.findViewById(R.id.pattern_lock_view));

        // an empty pattern removes the lock
        controller.pause().stop();
        // An empty pattern both clears the stored one and removes the lock on return.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pattern", ""));
        controller.restart().start().resume();
        idle();
        assertNull(decor.findViewById(R.id.pattern_lock_view));
        assertEquals("", MainActivity.settings.getStoredString("pattern"));
        leaveAndReturn();
        assertNull(decor.findViewById(R.id.pattern_lock_view));
    }

    private void leaveAndReturn() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void scannedQrCodeOpensInANewTab() {
        MainActivity activity = launch();
        menuButton(activity, R.id.qrButton);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the scanner is started", scan);
        // The scanner hands its text back in the SCAN_RESULT extra, and the text opens in a new
        // tab.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://127.0.0.1:9/qr"));
        idle();
        assertEquals("2", tabCount(activity));
        assertTrue(loaded(activity).toString(), loaded(activity).contains("http://127.0.0.1:9/qr"));

        // a cancelled scan opens nothing
        menuButton(activity, R.id.qrButton);
        scan = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled scan returns no data and leaves the tab count at 2.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("2", tabCount(activity));
    }

    @Test
    public void fullScreenModeHidesTheBarsAndComesBack() {
        MainActivity activity = launch();
        menuButton(activity, R.id.fullscreen);
        // The stored value alternates between 3 and 2 with each tap.
        assertEquals(3, prefs().getInt("fullScreenO", 0));
        // Tests the FLAG_FULLSCREEN bit in the window's flags; the app bar hides with it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, activity.findViewById(R.id.appBarLayout).getVisibility());

        menuButton(activity, R.id.fullscreen);
        assertEquals(2, prefs().getInt("fullScreenO", 0));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appBarLayout).getVisibility());

        // and again after the activity is re-created, once and twice
        for (int i = 0; i < 2; i++) {
            // recreate() returns a new activity instance, so the variable is reassigned before the
            // next taps; this is done twice.
            activity = controller.recreate().get();
            idle();
            menuButton(activity, R.id.fullscreen);
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            menuButton(activity, R.id.fullscreen);
            assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Test
    public void nightAndContrastModesExcludeEachOtherAndDimThePage() {
        MainActivity activity = launch();
        View body = activity.findViewById(R.id.body);
        menuButton(activity, R.id.night_mode);
        assertTrue(prefs().getBoolean("nightMode", false));
        // Night mode dims the page body to 65 percent alpha.
        assertEquals(0.65f, body.getAlpha(), 0.001f);

        // Contrast mode switches night mode off and brings the body back to full alpha.
        menuButton(activity, R.id.contrast_mode);
        assertTrue(prefs().getBoolean("contrastMode", false));
        assertFalse(prefs().getBoolean("nightMode", true));
        assertEquals(1f, body.getAlpha(), 0.001f);
        assertTrue(MainActivity.contrastMode);

        menuButton(activity, R.id.contrast_mode);
        assertFalse(prefs().getBoolean("contrastMode", true));
        assertFalse(MainActivity.contrastMode);
    }

    @Test
    public void secretModeAsksOnceThenShowsItsMarkAndForcesClosingTabsOnExit() {
        MainActivity activity = launch();
        ViewGroup appBar = activity.findViewById(R.id.addAppbar);
        // The app bar's child count before secret mode, so that the added mark can be counted.
        int children = appBar.getChildCount();
        menuButton(activity, R.id.secret_mode);
        Dialog ask = ShadowDialog.getLatestDialog();
        // Turning secret mode on asks first; confirming adds one child, the mark, to the app bar.
        tap(ask.findViewById(R.id.dialog_ok));
        assertTrue(prefs().getBoolean("secretSwitch", false));
        assertTrue(MainActivity.secretMode);
        assertEquals(children + 1, appBar.getChildCount());

        activity.showExitDialog();
        Dialog exit = ShadowDialog.getLatestDialog();
        android.widget.CheckBox closeTabs = exit.findViewById(R.id.closeTabsCheck);
        // In secret mode the exit dialog's close-tabs box is ticked and cannot be changed.
        assertTrue(closeTabs.isChecked());
        assertFalse(closeTabs.isEnabled());
        exit.dismiss();

        menuButton(activity, R.id.secret_mode);
        // Turning it off asks again and removes the mark.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok));
        assertFalse(MainActivity.secretMode);
        assertEquals(children, appBar.getChildCount());
    }
}
