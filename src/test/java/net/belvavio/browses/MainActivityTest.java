/*
 * Robolectric tests that drive MainActivity through its first-run consent screen, typed addresses
 * and searches, and the tab counter. The static helpers start, tap, startPastFirstRun,
 * typeAndEnter and loadedUrls are reused by the other test classes in this package. The "value"
 * preferences persist across start() calls within one test, so a second start sees the consent
 * already given.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * commit() writes synchronously, so the flag is stored before start() builds the activity and
     * reads it.
     */
    @Before
    public void offline() {
        // Online suggestions would ask a search engine while typing.
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
    }

    static MainActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and makes it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs tasks posted during startup so views added after resume exist before the caller
        // looks them up.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Clicks the view, or its nearest clickable parent, as a finger on it would. */
    static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Also runs tasks posted with a delay of up to one second, such as those a click
        // schedules.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Starts the app and goes through the first-run consent and the theme dialog. */
    static MainActivity startPastFirstRun() {
        MainActivity activity = start();
        // Both boxes must be ticked before start opens the theme dialog; the first test checks
        // this.
        tap(activity.findViewById(R.id.terms));
        tap(activity.findViewById(R.id.privacy));
        tap(activity.findViewById(R.id.start));
        // Cancelling the theme dialog is the last first-run step; the browser views exist after
        // it.
        tap(((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_cancel));
        return activity;
    }

    static void typeAndEnter(MainActivity activity, String text) {
        EditText input = activity.findViewById(R.id.searchInput);
        // Focus comes first so the box behaves as while the user types, then the search action
        // goes to its editor-action listener.
        input.requestFocus();
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Walks the view tree depth-first and collects each WebView's last loaded URL, so one call
     * covers every tab in the window.
     */
    static List<String> loadedUrls(View view) {
        List<String> urls = new ArrayList<>();
        if (view instanceof WebView) urls.add(shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) urls.addAll(loadedUrls(((ViewGroup) view).getChildAt(i)));
        }
        return urls;
    }

    @Test
    public void firstStartAsksBothConsentsAndTheThemeThenShowsTheBrowser() {
        MainActivity activity = start();
        tap(activity.findViewById(R.id.start));
        // No dialog yet: start with neither box ticked does nothing visible.
        assertNull("start needs both boxes ticked", ShadowDialog.getLatestDialog());
        tap(activity.findViewById(R.id.terms));
        tap(activity.findViewById(R.id.start));
        assertNull(ShadowDialog.getLatestDialog());

        tap(activity.findViewById(R.id.privacy));
        tap(activity.findViewById(R.id.start));
        Dialog theme = ShadowDialog.getLatestDialog();
        assertNotNull(theme);
        tap(theme.findViewById(R.id.dialog_cancel));

        assertNotNull(activity.findViewById(R.id.searchInput));
        // The browser opens with exactly one tab.
        assertEquals("1", ((TextView) activity.findViewById(R.id.tabCount)).getText().toString());

        // The next start goes straight to the browser.
        MainActivity again = start();
        // A null start view shows the consent screen was not built on the second launch.
        assertNull(again.findViewById(R.id.start));
        assertNotNull(again.findViewById(R.id.searchInput));
    }

    @Test
    public void typedAddressAndSearchLoadInTheTab() {
        MainActivity activity = startPastFirstRun();
        typeAndEnter(activity, "example.org");
        View decor = activity.getWindow().getDecorView();
        // A bare host is loaded as "http:" + host, which WebView reads as http://example.org.
        assertTrue(loadedUrls(decor).toString(), loadedUrls(decor).contains("http:example.org"));

        typeAndEnter(activity, "belvavio browser");
        // Spaces are expected to stay unencoded in the query.
        assertTrue(loadedUrls(decor).toString(), loadedUrls(decor).contains("https://www.google.com/search?q=belvavio browser"));

        typeAndEnter(activity, "fish & chips #1");
        // '&' and '#' become %26 and %23, so the words are not split into another parameter or cut
        // off as a fragment.
        assertTrue(loadedUrls(decor).toString(), loadedUrls(decor).contains("https://www.google.com/search?q=fish %26 chips %231"));
    }

    @Test
    public void newTabAndClosingIt() {
        MainActivity activity = startPastFirstRun();
        // Opens a tab with no URL; the counter is expected to go from 1 to 2.
        activity.openNewTab(null, false, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("2", ((TextView) activity.findViewById(R.id.tabCount)).getText().toString());
        // Closing the current tab takes the counter back to 1.
        activity.closeTab(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("1", ((TextView) activity.findViewById(R.id.tabCount)).getText().toString());
    }
}
