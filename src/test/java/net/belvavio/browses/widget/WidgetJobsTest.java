/*
 * Drives the browser's widget features the way a user reaches them, using taps, main-menu picks
 * and synthetic touch events under Robolectric. Each test starts MainActivity past its first-run
 * screens, then runs the main looper after each step so posted and delayed work lands before the
 * assertions. PageWebView replaces the page engine: it records find requests and writes fixed
 * archive and PDF bytes, so the save flow can be checked on disk. Settings go through the shared
 * "value" preferences. The test edits them before launch and reads them back after. Static fields
 * on MainActivity give access to the toolbar container, overlay panel, bottom bar, refresh layout
 * and history database.
 */
package net.belvavio.browses.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.model.SiteIcon;
import net.belvavio.browses.web.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The widget jobs as the user reaches them from the browser screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobsTest.PageWebView.class)
public class WidgetJobsTest {

    /**
     * Robolectric's WebView has no page engine: this one stands in for the parts a page answers,
     * find-in-page, web archives and printing, recording what the app asks of it.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Kept so a test can call the listener itself, playing the page's report of matches.
         */
        WebView.FindListener findListener;
        /**
         * Every query passed to findAllAsync, in call order; the last entry is the current search.
         */
        final List<String> searches = new ArrayList<>();
        /**
         * Direction of each findNext call in order, true for forward.
         */
        final List<Boolean> steps = new ArrayList<>();
        /**
         * Set once clearMatches is called and never reset.
         */
        boolean matchesCleared;

        @Implementation
        protected void setFindListener(WebView.FindListener listener) { findListener = listener; }

        @Implementation
        protected void findAllAsync(String find) { searches.add(find); }

        @Implementation
        protected void findNext(boolean forward) { steps.add(forward); }

        @Implementation
        protected void clearMatches() { matchesCleared = true; }

        /** Writes a one-line archive where asked and reports its path, as WebView does. */
        @Implementation
        protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
            // basename is used as the full file path, so the archive lands exactly where the app
            // asks.
            try (FileOutputStream out = new FileOutputStream(basename)) {
                out.write("MIME-Version: 1.0\n".getBytes());
            } catch (IOException e) {
                // On a write failure the callback receives null instead of a path.
                basename = null;
            }
            // The callback runs synchronously, before saveWebArchive returns.
            if (callback != null) callback.onReceiveValue(basename);
        }

        /** A one-page document that writes a PDF header, as the page's print adapter would. */
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                    // Reports a single page and a changed layout, so the print framework goes on
                    // to onWrite.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
                    try {
                        FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                        out.write("%PDF-1.4\n".getBytes());
                        // Flushed so the bytes reach the file before the write is reported
                        // finished.
                        out.flush();
                        // ALL_PAGES reports that every requested page was written.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (IOException e) {
                        callback.onWriteFailed(e.getMessage());
                    }
                }
            };
        }
    }

    /**
     * The app's "value" preferences, edited before each launch and read back by assertions.
     */
    private SharedPreferences prefs;

    @Before
    public void offline() {
        // Online suggestions would ask a search engine while typing.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE);
        // commit writes synchronously, so the setting is stored before any test launches the
        // activity.
        prefs.edit().putBoolean("autocompleteSwitch", false).commit();
    }

    private static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // One second of main-looper time lets posted clicks, animations and delayed work finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static MainActivity startPastFirstRun() {
        // Launched like the home-screen icon: the main action in the launcher category.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        // Accepts terms and privacy and starts. It then cancels the dialog that follows, leaving
        // the plain browser screen.
        tap(activity.findViewById(R.id.terms));
        tap(activity.findViewById(R.id.privacy));
        tap(activity.findViewById(R.id.start));
        tap(((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_cancel));
        return activity;
    }

    /**
     * Starts the browser and opens a page in its tab. Swiping between pages is set off, so the tab
     * keeps one page view that shows what is loaded.
     */
    private MainActivity startOnPage() {
        // Stored before the activity is launched.
        prefs.edit().putBoolean("swipeSwitch", false).commit();
        MainActivity activity = startPastFirstRun();
        EditText input = activity.findViewById(R.id.searchInput);
        input.requestFocus();
        input.setText("example.org");
        // Plays the keyboard's search key on the address field.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The page starts and finishes loading, as WebView reports it to the app's client.
        shadowOf(activity.getCurrentTab().webView).performSuccessfulPageLoadClientCallbacks();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** Opens the toolbar's main menu and picks the item, as a finger on the popup list would. */
    private static void chooseMenuItem(MainActivity activity, int itemId) {
        // The main menu opens as a popup in a window of its own.
        tap(activity.findViewById(R.id.topMenuLayout));
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup is the newest window, so its root view is the last one in the window manager's
        // list.
        ListView list = findList(windows.get(windows.size() - 1));
        assertNotNull("the menu popup shows a list", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                // Passes the row's position and id, as a tap on that row would.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return;
            }
        }
        // Reached only when no MenuItem row in the popup carries the id.
        throw new AssertionError("no such item in the main menu");
    }

    /**
     * Depth-first search returning the first ListView in pre-order, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        // The instanceof test in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static int toolbarScrollFlags() {
        // The scroll flags sit on the layout params of the container's parent, which the cast
        // requires to be a direct child of the AppBarLayout.
        return ((AppBarLayout.LayoutParams) ((View) MainActivity.appBarContainer.getParent()).getLayoutParams()).getScrollFlags();
    }

    private static String counter(OverlayPanel panel) {
        // Joins the panel's two counter texts. Because "3 / 5" is expected, the separator must sit
        // in one of them.
        return panel.getNow().getText().toString() + panel.getTotal().getText();
    }

    @Test
    public void findInPage() {
        MainActivity activity = startOnPage();
        // Shadow.extract returns the PageWebView behind the tab's page, so the test can read what
        // the app asked of it.
        PageWebView page = Shadow.extract(activity.getCurrentTab().webView);
        chooseMenuItem(activity, R.id.find);

        OverlayPanel panel = MainActivity.overlayPanel;
        // The find panel is attached inside the toolbar container.
        assertSame(MainActivity.appBarContainer, panel.getParent());
        assertEquals("the toolbar is pinned while searching", 0, toolbarScrollFlags());
        EditText input = panel.findViewById(R.id.textSearchInput);
        input.setText("belv");
        ShadowLooper.idleMainLooper();
        // Typing sends a search with the full text; only the last request is checked.
        assertEquals("belv", page.searches.get(page.searches.size() - 1));

        // The page reports the third of five matches active, then no match at all.
        page.findListener.onFindResultReceived(2, 5, true);
        assertEquals("3 / 5", counter(panel));
        tap(panel.findViewById(R.id.search_top));
        tap(panel.findViewById(R.id.search_bottom));
        // The top (up) button gives findNext(false) and the bottom (down) button gives
        // findNext(true).
        assertEquals("up steps back, down steps forward", List.of(false, true), page.steps);
        page.findListener.onFindResultReceived(0, 0, true);
        assertEquals("0 / 0", counter(panel));

        tap(panel.findViewById(R.id.close_button));
        // Closing the panel clears the page's highlighted matches.
        assertTrue(page.matchesCleared);
        assertNull(panel.getParent());
        // 21 is AppBarLayout's SCROLL (1) + ENTER_ALWAYS (4) + SNAP (16).
        assertEquals("scroll | enterAlways | snap again", 21, toolbarScrollFlags());
    }

    @Test
    public void savePageAsMhtmlOrPdf() throws IOException {
        // Granted up front so the save item opens the dialog directly; savePageAsksForStorageFirst
        // covers the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startOnPage();
        AppState state = activity.getCurrentTab().webView;
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        chooseMenuItem(activity, R.id.save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SavePageDialog);
        // MHTML is the type the dialog starts with.
        assertEquals(".mht", ((TextView) dialog.findViewById(R.id.fileType)).getText().toString());
        ((EditText) dialog.findViewById(R.id.fileName)).setText(" a/b:c ");
        // The name " a/b:c " is trimmed and its '/' and ':' become '_', which gives a_b_c.mht in
        // Downloads.
        tap(dialog.findViewById(R.id.ok));
        // The page answers that it had no night-mode style to take out.
        shadowOf(state).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        // The save goes on only after the test answers the app's last evaluated script.
        ShadowLooper.idleMainLooper();
        // The file holds exactly the bytes PageWebView wrote, at the path built from the cleaned
        // name.
        assertEquals("MIME-Version: 1.0\n", new String(Files.readAllBytes(new File(downloads, "a_b_c.mht").toPath())));
        assertEquals("\u2713", ShadowToast.getTextOfLatestToast());

        chooseMenuItem(activity, R.id.save);
        dialog = ShadowDialog.getLatestDialog();
        // Takes the first spinner in the dialog's view tree as the type choice; the extension
        // check shows that position 1 is PDF.
        Spinner types = findSpinner(dialog.getWindow().getDecorView());
        types.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(".pdf", ((TextView) dialog.findViewById(R.id.fileType)).getText().toString());
        ((EditText) dialog.findViewById(R.id.fileName)).setText("a/b:c");
        tap(dialog.findViewById(R.id.ok));
        // This time the night-mode style was on the page: it goes back once the PDF is written.
        shadowOf(state).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        ShadowLooper.idleMainLooper();
        // The PDF comes from PageWebView's print adapter, through onLayout and then onWrite.
        assertEquals("%PDF-1.4\n", new String(Files.readAllBytes(new File(downloads, "a_b_c.pdf").toPath())));
        // The last script evaluated mentions star_night, so it ran after the PDF was written.
        assertTrue(shadowOf(state).getLastEvaluatedJavascript().contains("star_night"));

        // An empty name saves nothing and keeps the dialog open.
        chooseMenuItem(activity, R.id.save);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fileName)).setText("  ");
        tap(dialog.findViewById(R.id.ok));
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.noName), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savePageAsksForStorageFirst() {
        MainActivity activity = startOnPage();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        chooseMenuItem(activity, R.id.save);
        // Without the storage permission, the save dialog does not open and a permission request
        // goes out instead.
        assertFalse(ShadowDialog.getLatestDialog() instanceof SavePageDialog);
        // The request code that the result calls below must repeat.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Refused: only a notice. Granted: the save dialog opens.
        activity.onRequestPermissionsResult(4, storage, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_notice), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof SavePageDialog);
        // Granted in the shadow first, so later permission checks agree with the result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(4, storage, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SavePageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Same depth-first search as findList, for the first Spinner.
     */
    private static Spinner findSpinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner spinner = findSpinner(((ViewGroup) view).getChildAt(i));
            if (spinner != null) return spinner;
        }
        return null;
    }

    private static BrightnessDialog openBrightness(MainActivity activity) {
        // Opens the side menu and then its brightness entry; the newest dialog is the one that
        // entry shows.
        tap(activity.findViewById(R.id.menu_button));
        tap(activity.findViewById(R.id.bright));
        return (BrightnessDialog) ShadowDialog.getLatestDialog();
    }

    private static float windowBrightness(MainActivity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void screenBrightness() {
        MainActivity activity = startPastFirstRun();
        BrightnessDialog dialog = openBrightness(activity);
        SeekBar bar = dialog.findViewById(R.id.progressBar);
        assertEquals(60, bar.getMax());
        // The bar runs from 0 to 60. The expected values fit brightness = (progress + 10) / 100,
        // so 50 gives 0.6 and 10 gives 0.2.
        bar.setProgress(50);
        // The window changes while the bar moves, before OK is pressed.
        assertEquals("live while dragging", 0.6f, windowBrightness(activity), 0.001f);
        assertEquals("50", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        tap(dialog.findViewById(R.id.dialog_ok));
        assertFalse(dialog.isShowing());
        // OK stores the brightness under "bright".
        assertEquals(0.6f, prefs.getFloat("bright", 0), 0.001f);

        // Cancel puts back the brightness the dialog found.
        dialog = openBrightness(activity);
        // The dialog reopens at the progress matching the stored 0.6.
        assertEquals(50, ((SeekBar) dialog.findViewById(R.id.progressBar)).getProgress());
        ((SeekBar) dialog.findViewById(R.id.progressBar)).setProgress(10);
        assertEquals(0.2f, windowBrightness(activity), 0.001f);
        tap(dialog.findViewById(R.id.dialog_cancel));
        assertEquals(0.6f, windowBrightness(activity), 0.001f);
        // So does the back key.
        dialog = openBrightness(activity);
        ((SeekBar) dialog.findViewById(R.id.progressBar)).setProgress(20);
        // The back key is played by calling onBackPressed directly, then idling so the dismissal
        // completes.
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(0.6f, windowBrightness(activity), 0.001f);

        // "Default" hands brightness back to the system.
        dialog = openBrightness(activity);
        // Tapping the label ticks the checkbox beside it, which disables the bar.
        tap(dialog.findViewById(R.id.defaultText));
        assertTrue(((CheckBox) dialog.findViewById(R.id.defaultValue)).isChecked());
        assertFalse(dialog.findViewById(R.id.progressBar).isEnabled());
        tap(dialog.findViewById(R.id.dialog_ok));
        assertEquals(-1f, prefs.getFloat("bright", 0), 0.001f);
        // A screenBrightness of -1 means the window follows the system brightness.
        assertEquals(-1f, windowBrightness(activity), 0.001f);
    }

    @Test
    public void nightModeDimming() {
        // Night mode is switched on before launch, so its dimming applies to the body view.
        prefs.edit().putBoolean("nightMode", true).commit();
        MainActivity activity = startPastFirstRun();
        View body = activity.findViewById(R.id.body);
        tap(activity.findViewById(R.id.menu_button));
        // A long press on the night-mode item, not a tap, opens the dimming dialog.
        activity.findViewById(R.id.night_mode).performLongClick();
        ShadowLooper.idleMainLooper();
        BrightnessDialog dialog = (BrightnessDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.progressBar);
        // The body's alpha follows (progress + 25) / 100, so 40 gives 0.65, 20 gives 0.45 and 30
        // gives 0.55.
        assertEquals("default dimming 0.65", 40, bar.getProgress());
        bar.setProgress(20);
        assertEquals(0.45f, body.getAlpha(), 0.001f);
        tap(dialog.findViewById(R.id.dialog_cancel));
        assertEquals(0.65f, body.getAlpha(), 0.001f);
        // This passes whether the key is absent or holds 0.65, since 0.65 is also the default
        // given to getFloat.
        assertEquals(0.65f, prefs.getFloat("nBright", 0.65f), 0.001f);

        tap(activity.findViewById(R.id.menu_button));
        activity.findViewById(R.id.night_mode).performLongClick();
        ShadowLooper.idleMainLooper();
        dialog = (BrightnessDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.progressBar)).setProgress(30);
        tap(dialog.findViewById(R.id.dialog_ok));
        assertEquals(0.55f, body.getAlpha(), 0.001f);
        // OK applies the new alpha and stores it under nBright.
        assertEquals(0.55f, prefs.getFloat("nBright", 0), 0.001f);
    }

    @Test
    public void confirmWithDontAskAgain() {
        MainActivity activity = startPastFirstRun();
        tap(activity.findViewById(R.id.menu_button));
        // Switching secret mode on first shows a confirmation dialog.
        tap(activity.findViewById(R.id.secret_mode));
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.secret_ex), ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
        // The dialog shows its don't-ask-again row.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.perform).getVisibility());
        // Cancel changes nothing.
        tap(dialog.findViewById(R.id.dialog_cancel));
        assertFalse(dialog.isShowing());
        assertFalse(prefs.getBoolean("secretSwitch", false));

        // The menu is still open behind it.
        tap(activity.findViewById(R.id.secret_mode));
        dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        // Tapping the row's text ticks its checkbox.
        tap(dialog.findViewById(R.id.performText));
        assertTrue(dialog.getPerformCheck().isChecked());
        tap(dialog.findViewById(R.id.dialog_ok));
        assertTrue(prefs.getBoolean("secretSwitch", false));
        // perSecret records that the box was ticked.
        assertTrue(prefs.getBoolean("perSecret", false));

        // Not asked again: the next toggle goes straight through.
        tap(activity.findViewById(R.id.menu_button));
        tap(activity.findViewById(R.id.secret_mode));
        // No new dialog appears: the latest one is still the confirmation, and the switch is
        // stored as off again.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(prefs.getBoolean("secretSwitch", true));
    }

    @Test
    public void pullToRefreshFollowsTheSetting() {
        MainActivity activity = startPastFirstRun();
        AppState page = activity.getCurrentTab().webView;
        CustomSwipeRefresh refresh = MainActivity.swipeRefresh;
        touchPage(page);
        // The refresh layout's enabled state is checked after a complete touch on the page.
        assertTrue("on by default: a finished touch on the page allows pulling", refresh.isEnabled());

        // The user turns pull-to-refresh off in the settings and comes back.
        tap(activity.findViewById(R.id.menu_button));
        tap(activity.findViewById(R.id.setting));
        // The settings screen is not run; the intent it was started with is taken back to answer
        // it.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Feeds back a result for that intent with result code 201, the extras as given, and
        // refresh set to false.
        shadowOf(activity).receiveResult(settings, 201, new Intent().putExtra("refreshSwitch", true).putExtra("refresh", false));
        ShadowLooper.idleMainLooper();
        touchPage(page);
        assertFalse(refresh.isEnabled());
        // The stored preference follows the returned value.
        assertFalse(prefs.getBoolean("refreshSwitch", true));
    }

    private static void touchPage(View page) {
        long t = android.os.SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point: a short touch on the page.
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bottomBarHidesAndComesBackOnScroll() {
        MainActivity activity = startPastFirstRun();
        View bar = MainActivity.bottomBar;
        AppState page = activity.getCurrentTab().webView;
        int height = bar.getHeight();
        assertTrue(height > 0);
        // Output arrays that the nested-scroll calls fill in, reused across calls.
        int[] consumed = new int[2], offset = new int[2];

        // A finger on a page with content switches the pager's swipe off (Robolectric's page has none).
        activity.getCurrentTab().viewPager.setTouch(false);
        page.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        // A positive dy scrolls the content up. Half the bar's height leaves the bar in place.
        page.dispatchNestedPreScroll(0, height / 2, consumed, offset);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("less than its height: stays", 0f, bar.getTranslationY(), 0.5f);
        page.dispatchNestedPreScroll(0, height, consumed, offset);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A further full height moves the bar down by its own height.
        assertEquals(height, bar.getTranslationY(), 0.5f);
        // With the bar hidden, the refresh layout has no bottom padding.
        assertEquals(0, MainActivity.swipeRefresh.getPaddingBottom());

        // -height - 1 scrolls back by more than the bar's height.
        page.dispatchNestedPreScroll(0, -height - 1, consumed, offset);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("scrolling back up brings it back", 0f, bar.getTranslationY(), 0.5f);
        page.stopNestedScroll();
        // Turns the pager's swipe back on after the nested scroll ends.
        activity.getCurrentTab().viewPager.setTouch(true);
    }

    /** Runs the main looper until the condition holds (work done on the app's background threads). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 100 rounds of a 20 ms sleep plus 100 ms of looper time, which is
        // about two seconds of real waiting. The assert after it fails the test if the condition
        // never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void swipeAHistoryRowAway() throws InterruptedException {
        MainActivity activity = startPastFirstRun();
        MainActivity.historyDb.addHistory("One", "https://one.test/");
        MainActivity.historyDb.addHistory("Two", "https://two.test/");
        MainActivity.historyDb.addHistory("Three", "https://three.test/");
        tap(activity.findViewById(R.id.menu_button));
        tap(activity.findViewById(R.id.historyButton));
        ListView list = activity.findViewById(R.id.history_list);
        // The rows fill in off the main thread, so the test waits for all three before touching
        // the list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ShadowLooper.idleMainLooper();
        // Row 1 is the entry the list shows second; its URL is kept to prove it is the one
        // removed.
        String swiped = ((SiteIcon) list.getAdapter().getItem(1)).getUrl();

        // A finger drags the second row to the right, past half the list's width.
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The drag starts 10 px inside the row's left edge and ends at 90% of its width, over ten
        // moves 30 ms apart.
        float y = at[1] + row.getHeight() / 2f, from = at[0] + 10, to = at[0] + row.getWidth() * 0.9f;
        // Events go to the decor view, so they pass down the whole view tree as a real touch does.
        View screen = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 30, android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        // The up comes at t + 330, 30 ms after the last move at t + 300.
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 330, android.view.MotionEvent.ACTION_UP, to, y, 0));
        // Two seconds let the row's swipe-out animation and its removal finish.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) assertFalse(swiped.equals(((SiteIcon) list.getAdapter().getItem(i)).getUrl()));
        assertEquals("gone from the stored history too", 2, MainActivity.historyDb.countHistory(""));
    }

    /** A finger moving across the screen in steps of the given size, one every 5 ms. */
    private static void stroke(View screen, float x, float y, float dx, float dy, int steps, long pauseMillis) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // A move that starts this long after the press counts as a drag, not a tap (measured on the wall clock).
        Thread.sleep(pauseMillis);
        for (int i = 1; i <= steps; i++) {
            screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 5, android.view.MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i, 0));
        }
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + steps * 5 + 5, android.view.MotionEvent.ACTION_UP, x + dx * steps, y + dy * steps, 0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void videoGestures() throws InterruptedException {
        prefs.edit().putBoolean("videoHelp", true).commit();
        MainActivity activity = startOnPage();
        AppState page = activity.getCurrentTab().webView;
        // The page's <video> goes full screen: WebView hands the app a view holding the video surface.
        android.widget.FrameLayout player = new android.widget.FrameLayout(activity);
        // A clickable view consumes the touch stream it receives, so gestures reach the app's
        // handling around it.
        View surface = new View(activity);
        surface.setClickable(true);
        player.addView(surface, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // An empty callback is passed; the test never leaves full screen.
        shadowOf(page).getWebChromeClient().onShowCustomView(player, () -> { });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        // Strokes start at fractions of the full window size.
        float w = screen.getWidth(), h = screen.getHeight();

        // Quick flings: right = ahead 10 s, left = back 10 s.
        stroke(screen, w * 0.2f, h / 2, 10, 0, 20, 0);
        // The seek is sent to the page as a script; the assertion message prints that script on
        // failure.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("a1254.currentTime+10"));
        stroke(screen, w * 0.8f, h / 2, -10, 0, 20, 0);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("a1254.currentTime-10"));

        // A slow drag up on the right half turns the volume up.
        android.media.AudioManager audio = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at zero so any rise shows.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 0, 0);
        int before = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        // Twelve 30 px steps up (360 px) from 80% of the height on the right half, after a 350 ms
        // pause so the stroke counts as a drag.
        stroke(screen, w * 0.8f, h * 0.8f, 0, -30, 12, 350);
        assertTrue(audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) > before);
    }

    @Test
    public void searchHistoryThroughTheBar() throws InterruptedException {
        MainActivity activity = startPastFirstRun();
        MainActivity.historyDb.addHistory("One", "https://one.test/");
        MainActivity.historyDb.addHistory("Two", "https://two.test/");
        tap(activity.findViewById(R.id.menu_button));
        tap(activity.findViewById(R.id.historyButton));
        ListView list = activity.findViewById(R.id.history_list);
        // The history list loads off the main thread, so the test waits for both rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        OverlayPanel panel = MainActivity.overlayPanel;
        assertEquals(2, panel.getMy());
        assertSame(MainActivity.appBarContainer, panel.getParent());
        // The match-stepping buttons are hidden while the panel searches history.
        assertEquals(View.GONE, panel.findViewById(R.id.search_top).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.search_bottom).getVisibility());
        panel.getEditText().setText("two");
        // The search key runs the filter. Results arrive from background work, so the test waits
        // for the single match.
        panel.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("https://two.test/", ((SiteIcon) list.getAdapter().getItem(0)).getUrl());

        // Closing the bar closes the history page with it.
        tap(panel.findViewById(R.id.close_button));
        // findViewById returns null once the history page has left the activity's views.
        assertNull(activity.findViewById(R.id.history_list));
        // The panel is detached from the toolbar container as well.
        assertNull(panel.getParent());
    }
}
