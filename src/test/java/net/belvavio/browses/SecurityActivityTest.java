/*
 * Robolectric tests drive the security screen the way a user would: they open the browser's menu,
 * tap the security button, start the recorded activity, then tap switches, draw lock patterns,
 * open data rows and swipe list rows. A shadow replaces the WebView's geolocation store with a
 * static in-memory map, so tests can seed grants and check them afterwards. Each test calls
 * openSecurity first, because leave needs the browser in main and the saved request intent to hand
 * the screen's result back. Results are checked in the "value" preferences, the history and
 * ad-block databases, the cookie manager, the cache folder and the grant map.
 */
package net.belvavio.browses;

import static net.belvavio.browses.MainActivityTest.startPastFirstRun;
import static net.belvavio.browses.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.bumptech.glide.Glide;

import net.belvavio.browses.database.AdBlockDatabase;
import net.belvavio.browses.model.FontSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The security screen, reached from the browser's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecurityActivityTest.GeolocationGrants.class)
public class SecurityActivityTest {
    /** The WebView's store of location grants, which Robolectric lacks: origins held in memory. */
    @Implements(GeolocationPermissions.class)
    public static class GeolocationGrants {
        /**
         * Static, so every GeolocationPermissions object shares one store, and only reset empties
         * it between tests. Insertion order is kept, so getOrigins lists origins in the order
         * allow added them.
         */
        static final Map<String, Boolean> grants = new LinkedHashMap<>();
        /**
         * The one object getInstance hands out, so the app and the test work on the same store;
         * reset drops it.
         */
        private static GeolocationPermissions instance;

        @Implementation
        protected static GeolocationPermissions getInstance() {
            // Created on the first request; later calls return the same object until reset clears
            // it.
            if (instance == null) instance = new GeolocationPermissions();
            return instance;
        }

        @Implementation
        protected void getOrigins(ValueCallback<Set<String>> callback) {
            // The callback runs at once on the calling thread with a new set, so a caller that
            // changes the set leaves the grants untouched.
            callback.onReceiveValue(new LinkedHashSet<>(grants.keySet()));
        }

        @Implementation
        protected void getAllowed(String origin, ValueCallback<Boolean> callback) {
            // Gives null for an origin that was never allowed or has been cleared, and true
            // otherwise; no entry here ever holds false.
            callback.onReceiveValue(grants.get(origin));
        }

        @Implementation
        protected void allow(String origin) {
            // Allowing the same origin twice still leaves one entry.
            grants.put(origin, true);
        }

        @Implementation
        protected void clear(String origin) {
            // Clearing an origin that has no grant does nothing.
            grants.remove(origin);
        }

        @Implementation
        protected void clearAll() {
            grants.clear();
        }

        /**
         * Robolectric calls resetter methods after each test, so grants and the instance don't
         * carry over into the next test.
         */
        @Resetter
        public static void reset() {
            grants.clear();
            instance = null;
        }
    }

    /**
     * The browser that started the security screen; openSecurity sets it and leave delivers the
     * result to it.
     */
    private MainActivity main;
    /**
     * The intent the browser asked to start; leave passes it back so the result is matched to this
     * request.
     */
    private Intent request;

    @Before
    public void offline() {
        // Runs before every test; commit writes synchronously, so the browser started later
        // already reads autocomplete as off.
        prefs().edit().putBoolean("autocompleteSwitch", false).commit();
    }

    private static SharedPreferences prefs() {
        // Every assertion on a saved setting reads this "value" file, the one the screens write
        // to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE);
    }

    private SecurityActivity openSecurity() {
        main = startPastFirstRun();
        tap(main.findViewById(R.id.function));
        tap(main.findViewById(R.id.securityButton));
        // Under Robolectric the tap only records the start request; this picks it up and checks it
        // names the security screen with request code 202, the code the browser gets back in
        // leave.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SecurityActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(202, started.requestCode);
        request = started.intent;
        // Builds the screen from that same intent and takes it through create, start and resume;
        // idling afterwards runs work the screen posted while starting.
        SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class, request).setup().get();
        ShadowLooper.idleMainLooper();
        return security;
    }

    private void leave(SecurityActivity security) {
        // Back may first close an inner page, so it is pressed up to five times until the activity
        // finishes; the assertion fails if five presses are not enough.
        for (int i = 0; i < 5 && !security.isFinishing(); i++) {
            security.onBackPressed();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(security.isFinishing());
        // Gives the browser the screen's result code and intent as the system would, using the
        // original request so its request code matches.
        shadowOf(main).receiveResult(request, shadowOf(security).getResultCode(), shadowOf(security).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static Dialog dialog() {
        // The latest dialog any activity has shown; the helper fails at once when there is none,
        // instead of failing later on a null view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Draws the pattern through the dots' centres, in order, as a finger would. */
    private static void draw(PatternLockView view, int... dots) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dots are numbered 0 to 8, row by row, on a 3 by 3 grid: the column is dot % 3, the
            // row is dot / 3, and +0.5 aims at the cell's centre. On a 300 by 300 view, dot 5 is
            // column 2, row 1, giving x = 300 * 2.5 / 3 = 250 and y = 150.
            float x = view.getWidth() * (dots[i] % 3 + 0.5f) / 3, y = view.getHeight() * (dots[i] / 3 + 0.5f) / 3;
            // The first dot is a down event and each later one is a move; an up at the last dot
            // ends the drawing, so a single dot gives a down and an up at the same point.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == dots.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Lets the view's listener and any dialog changes it posts run before the caller asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Waits for background work: twenty rounds of running main-looper tasks due within 100 ms,
     * each with a real 20 ms sleep so worker threads get time to post their results.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the data page and taps its row with that key. */
    private static void openRow(SecurityActivity security, String key) {
        ListView rows = security.findViewById(R.id.dataList);
        // Opens the data page only when its list is absent or hidden, so openRow works whether or
        // not the page is already showing.
        if (rows == null || !rows.isShown()) {
            tap(security.findViewById(R.id.securityData));
            rows = security.findViewById(R.id.dataList);
        }
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are matched by their FontSpec url field, which holds a key such as "history" or
            // "cache" rather than a web address.
            if (((FontSpec) rows.getAdapter().getItem(i)).getUrl().equals(key)) {
                // getView builds a row view for the click because the list is never laid out here;
                // idle then lets a dialog or page appear.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Nothing lays out views in these tests, so the list is measured and laid out by hand at
        // 1080 wide and at most 1920 tall; only rows that fit become children, so a long list is
        // cut to one screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + 1080, list.getTop() + list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tabName)).getText().toString());
        }
        return titles;
    }

    /** Swipes the first row of the list out to the right, as a finger would. */
    private static void swipeFirstRow(RecyclerView list) {
        // Needs a laid-out first row, so rows must run on the list first, or getChildAt gives
        // null.
        View row = list.getChildAt(0);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // The finger starts 10 px in from the list's left edge, at the first row's vertical
        // centre.
        float y = at[1] + row.getTop() + row.getHeight() / 2f, x = at[0] + 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each add a twelfth of the list width; on a 1080-wide list the
        // finger ends 900 px to the right after 110 ms.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x + step * list.getWidth() / 12f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 10 * list.getWidth() / 12f, y, 0));
        // Lets the swipe's animation and the deletion it triggers finish.
        idle();
    }

    @Test
    public void switchesAndLockPatternReachTheBrowser() {
        SecurityActivity security = openSecurity();
        // Each tap flips one switch; the last two are checked straight away, and dnt and
        // safeBrowsing only after the result reaches the browser.
        tap(security.findViewById(R.id.dntSwitch));
        tap(security.findViewById(R.id.safeSwitch));
        tap(security.findViewById(R.id.blockSwitch));
        tap(security.findViewById(R.id.linkSwitch));
        assertFalse("saved at once", prefs().getBoolean("downloadBlockSwitch", true));
        assertTrue("saved at once", prefs().getBoolean("linkSwitch", false));

        // Turning the lock on opens the pattern dialog; the pattern view is read from the
        // activity's field.
        tap(security.findViewById(R.id.lockSwitch));
        Dialog patternDialog = dialog();
        PatternLockView pattern = security.patternView;
        // A three-dot pattern is refused with the pattern_min toast.
        draw(pattern, 0, 1, 2);
        assertEquals(security.getString(R.string.pattern_min), ShadowToast.getTextOfLatestToast());
        tap(patternDialog.findViewById(R.id.dialog_cancel));
        draw(pattern, 0, 1, 2, 5);
        tap(patternDialog.findViewById(R.id.dialog_ok));
        // A different second drawing leaves the title at the "again" text, so 0,1,2,4 does not
        // confirm 0,1,2,5.
        draw(pattern, 0, 1, 2, 4);
        assertEquals("another drawing is not confirmed", security.getString(R.string.again),
                ((TextView) patternDialog.findViewById(R.id.dialog_title)).getText().toString());
        // Cleared and enabled again so the next drawing of 0,1,2,5 counts as a new attempt.
        pattern.clearPattern();
        pattern.setEnabled(true);
        draw(pattern, 0, 1, 2, 5);
        tap(patternDialog.findViewById(R.id.dialog_ok));
        // The first OK confirms the pattern; the second closes the dialog that follows it.
        tap(dialog().findViewById(R.id.dialog_ok));
        leave(security);

        assertTrue(prefs().getBoolean("dnt", false));
        assertFalse(prefs().getBoolean("safeBrowsing", true));
        // The pattern is stored as its dot numbers in drawing order, so 0,1,2,5 gives "0125".
        assertEquals("0125", prefs().getString("pattern", ""));
    }

    private static String cacheRowSize(SecurityActivity security) {
        ListView rows = security.findViewById(R.id.dataList);
        return ((FontSpec) rows.getAdapter().getItem(2)).getAlias();
    }

    @Test
    public void deletingHistoryCookiesCacheAndAllData() throws Exception {
        SecurityActivity security = openSecurity();
        // 300 * 1024 bytes in the cache folder give the cache row a known size, shown as "300KB".
        File cached = new File(security.getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[300 * 1024]);
        }
        MainActivity.historyDb.addHistory("Example", "https://example.org/");
        // The history row's OK must empty both the history table and the in-memory autocomplete
        // list.
        MainActivity.autoCompleteItems.add("https://example.org");
        openRow(security, "history");
        tap(dialog().findViewById(R.id.dialog_ok));
        assertEquals(0, MainActivity.historyDb.countHistory(""));
        assertTrue(MainActivity.autoCompleteItems.isEmpty());

        CookieManager.getInstance().setCookie("https://example.org/", "session=1");
        openRow(security, "cookie");
        tap(dialog().findViewById(R.id.dialog_ok));
        assertNull(CookieManager.getInstance().getCookie("https://example.org/"));

        // The row shows the size once the worker has summed the cache folders.
        for (int i = 0; i < 50 && !"300KB".equals(cacheRowSize(security)); i++) idle();
        String before = cacheRowSize(security);
        assertEquals("300KB", before);
        // Under Robolectric a first Glide.get on the cleaner's worker thread stalls in class
        // initialisation; on a device the app has it running already. Start it here.
        Glide.get(security);
        openRow(security, "cache");
        tap(dialog().findViewById(R.id.dialog_ok));
        // The files go on a worker thread; the row is refreshed when it reports back.
        for (int i = 0; i < 100 && (cached.exists() || before.equals(cacheRowSize(security))); i++) idle();
        assertFalse(cached.exists());
        assertFalse("the cache row shows the new size (was " + before + ")", before.equals(cacheRowSize(security)));

        // One item of each kind is stored again, so the clear-all button can be checked against
        // every store.
        MainActivity.historyDb.addHistory("Example", "https://example.org/");
        MainActivity.historyDb.saveAutoFill("https://login.example.org/", "id", "u", "pw", "p");
        AdBlockDatabase.getCustomHelper().addAllow("allowed.example.org");
        AdBlockDatabase.getCustomHelper().addCustom("https://blocked.example.org/ad.js");
        GeolocationPermissions.getInstance().allow("https://map.example.org/");
        tap(security.findViewById(R.id.clearAll));
        tap(dialog().findViewById(R.id.dialog_ok));
        assertEquals(security.getString(R.string.all_user_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MainActivity.historyDb.countHistory(""));
        assertEquals(0, AdBlockDatabase.getCustomHelper().allowCount("allowed.example.org"));
        assertFalse(AdBlockDatabase.getCustomHelper().containsCustom("https://blocked.example.org/ad.js"));
        // The shadow's map shows that clearing everything also removes location grants.
        assertTrue(GeolocationGrants.grants.isEmpty());
    }

    @Test
    public void savedListsDeleteOneBySwipeAndAllByClear() {
        SecurityActivity security = openSecurity();
        // Two items of each of four kinds, so one swipe leaves exactly one and the clear button
        // leaves none.
        MainActivity.historyDb.saveAutoFill("https://one.example.org/", "id", "u", "pw", "p");
        MainActivity.historyDb.saveAutoFill("https://two.example.org/", "id", "u", "pw", "p");
        AdBlockDatabase.AllowCustomDatabase ads = AdBlockDatabase.getCustomHelper();
        ads.addAllow("a.example.org");
        ads.addAllow("b.example.org");
        ads.addCustom("https://c.example.org/ad.js");
        ads.addCustom("https://d.example.org/ad.js");
        GeolocationPermissions.getInstance().allow("https://map.example.org/");
        GeolocationPermissions.getInstance().allow("https://weather.example.org/");
        // The same clear button and, below, the same simpleList RecyclerView serve each of the
        // four lists in turn.
        View clear = security.findViewById(R.id.clearBox);

        openRow(security, "password");
        RecyclerView list = security.findViewById(R.id.simpleList);
        assertEquals(View.VISIBLE, clear.getVisibility());
        List<String> shown = rows(list);
        assertEquals(2, shown.size());
        swipeFirstRow(list);
        assertEquals(1, rows(list).size());
        // The swiped row's title is gone from the auto-fill store while the remaining row's title
        // is still there, so a swipe removes only that row.
        assertFalse(MainActivity.historyDb.hasAutos(shown.get(0)));
        assertTrue(MainActivity.historyDb.hasAutos(rows(list).get(0)));
        tap(clear);
        tap(dialog().findViewById(R.id.dialog_ok));
        assertTrue(MainActivity.historyDb.getAutoList().isEmpty());
        // Back closes the list and returns to the data page, where the clear-all button shows
        // again.
        security.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("the clear-all row is back", View.VISIBLE, security.findViewById(R.id.clearAll).getVisibility());

        openRow(security, "geo");
        shown = rows(list);
        assertEquals(2, shown.size());
        swipeFirstRow(list);
        // The first shown origin is gone and the second kept; the grants map is checked directly.
        assertFalse(GeolocationGrants.grants.containsKey(shown.get(0)));
        assertTrue(GeolocationGrants.grants.containsKey(shown.get(1)));
        tap(clear);
        tap(dialog().findViewById(R.id.dialog_ok));
        assertTrue(GeolocationGrants.grants.isEmpty());
        security.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        openRow(security, "addAd");
        shown = rows(list);
        assertEquals(2, shown.size());
        swipeFirstRow(list);
        // allowCount reads the allow list directly: 0 for the swiped site and 1 for the one left.
        assertEquals(0, ads.allowCount(shown.get(0)));
        assertEquals(1, ads.allowCount(shown.get(1)));
        tap(clear);
        tap(dialog().findViewById(R.id.dialog_ok));
        assertEquals(0, ads.allowCount(shown.get(1)));
        security.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        openRow(security, "blockAd");
        shown = rows(list);
        assertEquals(2, shown.size());
        swipeFirstRow(list);
        assertFalse(ads.containsCustom(shown.get(0)));
        assertTrue(ads.containsCustom(shown.get(1)));
        tap(clear);
        tap(dialog().findViewById(R.id.dialog_ok));
        assertFalse(ads.containsCustom(shown.get(1)));
        // After clearing, the first page of custom entries is empty.
        assertTrue("the list can be filled again", ads.getPage("custom", 0).isEmpty());
    }
}
