/*
 * Robolectric tests open the settings screen from the browser's menu and change options by tapping
 * views, choosing list rows and radio buttons, touching seek bars and dragging. They then leave
 * and hand the screen's result back to the browser. Checks fall on the "value" preferences file,
 * MainActivity's static fields, the current tab's WebView settings, the intents the screen starts,
 * and whether the browser finishes. openSettings reuses the browser in main when one exists, so a
 * test can restart the browser with MainActivityTest.start and reopen settings on it; leave needs
 * the main and request that a prior openSettings set.
 */
package net.belvavio.browses;

import static net.belvavio.browses.MainActivityTest.startPastFirstRun;
import static net.belvavio.browses.MainActivityTest.tap;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import net.belvavio.browses.model.DownloadItem;
import net.belvavio.browses.model.FontSpec;
import net.belvavio.browses.utils.BrowserViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The settings screen, reached from the browser's menu; what it hands back is applied by the browser. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The browser that receives results; openSettings creates it once per test unless the test has
     * already put a restarted browser here.
     */
    private MainActivity main;
    /**
     * The intent the browser asked to start; leave passes it back so the result is matched to that
     * request.
     */
    private Intent request;

    @Before
    public void offline() {
        // Runs before every test; commit writes synchronously, so the browser reads autocomplete
        // as off, and rootSwitchesSaveAtOnce turns it on again.
        prefs().edit().putBoolean("autocompleteSwitch", false).commit();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE);
    }

    /** Opens the browser's menu and taps Settings; starts the settings screen it asked for. */
    private SettingActivity openSettings() {
        // Keeps an existing browser, so after the language and reset tests restart it, the new
        // browser is the one that gets the result.
        if (main == null) main = startPastFirstRun();
        tap(main.findViewById(R.id.function));
        tap(main.findViewById(R.id.setting));
        // The tap only records the start under Robolectric; this checks it names the settings
        // screen before building that screen from the same intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
        request = started.intent;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, request).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Presses back until the settings screen closes, and hands its result to the browser. */
    private void leave(Activity settings) {
        // Back may first close an inner page, so it is pressed up to five times until the activity
        // finishes; the assertion fails if five are not enough.
        for (int i = 0; i < 5 && !settings.isFinishing(); i++) {
            settings.onBackPressed();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(settings.isFinishing());
        // Gives the browser the screen's result as the system would, using the original request
        // intent.
        shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void clickItem(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by their FontSpec name, the label such as an engine, language or
            // size text; the first match is clicked, and a missing name fails the test.
            if (((FontSpec) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Touches a seek bar at the given fraction of its width, as a finger would. */
    private static void touch(SeekBar bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        // A down and up at one point, a fraction of the way along, with y = 1 just inside the top
        // edge; on a 400 px bar, 0.75 touches x = 300.
        float x = bar.getWidth() * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static RadioButton radio(Dialog dialog, String text) {
        // Radio buttons are looked up inside the dialog's dialog_addView container.
        return radio((ViewGroup) dialog.findViewById(R.id.dialog_addView), text);
    }

    /**
     * Depth-first search through nested groups for an exact text match; it returns the first one
     * found, or null when none matches.
     */
    private static RadioButton radio(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton && ((RadioButton) child).getText().toString().equals(text)) return (RadioButton) child;
            if (child instanceof ViewGroup) {
                RadioButton found = radio((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private WebView tabWebView() {
        // The current tab's WebView shows whether a setting reached the tabs once the browser
        // applied the result.
        return main.getCurrentTab().webView;
    }

    @Test
    public void searchEngineAndStartPageAreUsedByTheBrowser() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.searchEngineLink));
        // Choosing an engine updates the label at once; the search URL is checked after leaving.
        clickItem((ListView) settings.findViewById(R.id.engineList), "Bing");
        assertEquals("Bing", ((TextView) settings.findViewById(R.id.searchEngineText)).getText().toString());

        tap(settings.findViewById(R.id.startPageLink));
        tap(settings.findViewById(R.id.add));
        Dialog typed = dialog();
        assertTrue("the URL field and the buttons show", typed.findViewById(R.id.dialog_url_favor).isShown() && typed.findViewById(R.id.favor_ok).isShown());
        assertFalse(typed.findViewById(R.id.dialog_title_favor).isShown());
        ((EditText) typed.findViewById(R.id.dialog_url_favor)).setText("example.org");
        tap(typed.findViewById(R.id.favor_ok));
        assertEquals(settings.getString(R.string.wrongURL), ShadowToast.getTextOfLatestToast());
        assertTrue("a wrong address keeps the dialog open", typed.isShowing());
        ((EditText) typed.findViewById(R.id.dialog_url_favor)).setText("https://start.example.org/");
        tap(typed.findViewById(R.id.favor_ok));
        assertFalse(typed.isShowing());
        assertEquals("https://start.example.org/", ((TextView) settings.findViewById(R.id.startPageText)).getText().toString());
        leave(settings);

        // Typed text that isn't an address is searched with the engine chosen above.
        MainActivityTest.typeAndEnter(main, "belvavio");
        View decor = main.getWindow().getDecorView();
        assertTrue(MainActivityTest.loadedUrls(decor).toString(),
                MainActivityTest.loadedUrls(decor).contains("https://www.bing.com/search?q=belvavio"));
        // A long press on the home button opens the start page.
        main.findViewById(R.id.home_button).performLongClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(MainActivityTest.loadedUrls(decor).toString(),
                MainActivityTest.loadedUrls(decor).contains("https://start.example.org/"));
    }

    @Test
    public void browserPageSettingsReachTheTabs() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.webBrowserLink));
        // Each tap flips a switch from its stored default; only savePassData is checked before
        // leaving, in both the preferences and MainActivity's static field.
        tap(settings.findViewById(R.id.javascriptSwitch));
        tap(settings.findViewById(R.id.popupSwitch));
        tap(settings.findViewById(R.id.saveFormData));
        tap(settings.findViewById(R.id.savePassData));
        assertFalse("saved at once", prefs().getBoolean("savePassData", true));
        assertFalse(MainActivity.savePassData);

        tap(settings.findViewById(R.id.imageSwitch));
        Dialog images = dialog();
        // The notWiFi choice is saved as imageBlock 2.
        tap(radio(images, settings.getString(R.string.notWiFi)));
        tap(images.findViewById(R.id.dialog_ok));

        tap(settings.findViewById(R.id.userAgent));
        Dialog agents = dialog();
        tap(radio(agents, "iPhone (OS 11)"));
        tap(agents.findViewById(R.id.dialog_ok));
        leave(settings);

        assertFalse(prefs().getBoolean("javascript", true));
        assertTrue(prefs().getBoolean("popup", false));
        assertFalse(prefs().getBoolean("saveFormData", true));
        assertEquals(2, prefs().getInt("imageBlock", 0));
        assertTrue(prefs().getString("userAgent", ""), prefs().getString("userAgent", "").contains("iPhone"));
        // JavaScript and the user agent show on the tab's WebView only after the browser has
        // applied the result.
        WebView web = tabWebView();
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString(), web.getSettings().getUserAgentString().contains("iPhone"));
    }

    @Test
    public void downloadFolderNeedsStorageAccessAndIsPickedAmongFolders() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.webBrowserLink));
        tap(settings.findViewById(R.id.downloadPath));
        // With no storage permission, the first tap asks for it instead of opening the picker; a
        // denial shows the permission_notice toast.
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(settings.getString(R.string.permission_notice), ShadowToast.getTextOfLatestToast());

        // Granting at the application level lets the next tap open the folder picker directly.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new folder under the current download path gives the picker a known entry to choose.
        File saved = new File(MainActivity.settings.getDownloadPath(), "Saved");
        assertTrue(saved.mkdirs());
        tap(settings.findViewById(R.id.downloadPath));
        Dialog folders = dialog();
        // The picker's grid is the first child of the dialog's dialog_addView container.
        GridView grid = (GridView) ((ViewGroup) folders.findViewById(R.id.dialog_addView)).getChildAt(0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicks each row whose file is the new folder; a null view is passed because the
            // click handler works from the position.
            if (((DownloadItem) grid.getAdapter().getItem(i)).getFile().equals(saved)) grid.performItemClick(null, i, i);
        }
        tap(folders.findViewById(R.id.dialog_ok));
        assertEquals(saved.getAbsolutePath(), prefs().getString("downPath", ""));
        assertEquals(saved.getAbsolutePath(), MainActivity.settings.getDownloadPath());
        assertTrue(((TextView) settings.findViewById(R.id.path)).getText().toString().endsWith("/Saved"));
    }

    @Test
    public void bottomBarButtonsAreReorderedByDragging() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.bottomBarLink));
        tap(settings.findViewById(R.id.bottomSwap));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        GridView grid = settings.findViewById(R.id.swapControl);
        // Child 0 is the home button and child 5 the menu button, so the order starts as 0 to 5.
        View home = grid.getChildAt(0), menu = grid.getChildAt(5);
        long t = SystemClock.uptimeMillis();
        // A finger goes down on the home button and drags it onto the menu button.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, home.getLeft() + home.getWidth() / 2f, home.getTop() + home.getHeight() / 2f, 0));
        // Robolectric runs no real drag, so the start and drop events go straight to the menu
        // view, with home as the local state the drop handler reads.
        menu.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(home).build());
        menu.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(home).build());
        // Back on the reordering page opens a dialog; its OK saves the order.
        settings.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(dialog().findViewById(R.id.dialog_ok));
        // The digits are button positions in bar order: home's 0 moved to the end and the rest
        // shifted one place left.
        assertEquals("123450", prefs().getString("bOrder0", ""));
        leave(settings);

        ViewGroup bar = main.findViewById(R.id.bottom);
        assertEquals(R.id.marker_button, bar.getChildAt(0).getId());
        // The browser rebuilds its bar from the saved order, with the marker button first and home
        // last.
        assertEquals(R.id.home_button, bar.getChildAt(bar.getChildCount() - 1).getId());
    }

    @Test
    public void gesturesAndBottomBarAreSavedByTheBrowser() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.gesture));
        // These five gesture switches start on, and each tap turns one off; back then returns to
        // the settings list.
        tap(settings.findViewById(R.id.forceSwitch));
        tap(settings.findViewById(R.id.refreshSwitch));
        tap(settings.findViewById(R.id.swipeSwitch));
        tap(settings.findViewById(R.id.postTopSwitch));
        tap(settings.findViewById(R.id.scrollBarSwitch));
        settings.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        tap(settings.findViewById(R.id.bottomBarLink));
        tap(settings.findViewById(R.id.tfixSwitch));
        tap(settings.findViewById(R.id.fixSwitch));
        tap(settings.findViewById(R.id.bottomSize));
        // The row label is the bottom_step_1 text filled with 3 and 130; choosing it saves
        // bottomSize as 130.
        clickItem((ListView) settings.findViewById(R.id.bottomSizeList), String.format(settings.getString(R.string.bottom_step_1), 3, 130));
        tap(settings.findViewById(R.id.bottomAlpha));
        // A touch three quarters along the opacity bar is saved as bottomOpa 70.
        touch((SeekBar) settings.findViewById(R.id.opacity_SeekBar), 0.75f);
        leave(settings);

        assertFalse(prefs().getBoolean("forceSwitch", true));
        assertFalse(prefs().getBoolean("refreshSwitch", true));
        assertFalse(prefs().getBoolean("swipeSwitch", true));
        assertFalse(prefs().getBoolean("postTopSwitch", true));
        assertFalse(prefs().getBoolean("scrollBarSwitch", true));
        assertTrue(prefs().getBoolean("tFixSwitch", false));
        assertTrue(prefs().getBoolean("fixSwitch", false));
        assertEquals(130, prefs().getInt("bottomSize", 100));
        assertEquals(70, prefs().getInt("bottomOpa", 100));
    }

    @Test
    public void textSizeAndBoldAreSavedByTheBrowser() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.fontSizeLink));
        tap(settings.findViewById(R.id.webFontSize));
        // A touch at step 20 of 30: the bar shows (20 + 10) x 5 %.
        touch((SeekBar) settings.findViewById(R.id.fontSize_SeekBar), 20.5f / 30);
        assertEquals("150%", ((TextView) settings.findViewById(R.id.fontSizePercent)).getText().toString());
        settings.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(settings.findViewById(R.id.boldSwitch));
        leave(settings);

        // The saved size and the tab's text zoom both end at 150, so the browser applied the
        // setting on return.
        assertEquals(150, prefs().getInt("fontSize", 100));
        assertTrue(prefs().getBoolean("fontBold", false));
        assertEquals(150, tabWebView().getSettings().getTextZoom());
    }

    @Test
    public void rootSwitchesSaveAtOnce() {
        // Autocomplete is turned on before the screen opens, so the tap below turns it off.
        prefs().edit().putBoolean("autocompleteSwitch", true).commit();
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.wifiSwitch));
        tap(settings.findViewById(R.id.autocompleteSwitch));
        // The key is written as "wifeSwitch", and the static field shows the autocomplete change
        // took effect without leaving.
        assertTrue(prefs().getBoolean("wifeSwitch", false));
        assertFalse(prefs().getBoolean("autocompleteSwitch", true));
        assertFalse(MainActivity.autocompleteEnabled);
    }

    @Test
    public void themeChoiceIsSavedAndClosesTheBrowser() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.theme));
        // The black option, confirmed with OK, is saved as theme 1, and receiving the result makes
        // the browser finish.
        tap(settings.findViewById(R.id.black));
        tap(dialog().findViewById(R.id.dialog_ok));
        assertEquals(1, prefs().getInt("theme", 0));
        leave(settings);
        assertTrue(main.isFinishing());
    }

    @Test
    public void languageChoiceClosesTheBrowserAndTakesEffectOnTheNextStart() {
        SettingActivity settings = openSettings();
        assertEquals("help is offered in Korean only", View.GONE, settings.findViewById(R.id.help).getVisibility());
        tap(settings.findViewById(R.id.lng));
        // The row is chosen by the language's own name; after OK and leaving, the browser
        // finishes.
        clickItem((ListView) settings.findViewById(R.id.lngList), "한국어");
        tap(dialog().findViewById(R.id.dialog_ok));
        leave(settings);
        assertTrue(main.isFinishing());

        // A fresh start reads the saved language, so the locale is now "ko" and the help row
        // shows.
        main = MainActivityTest.start();
        assertEquals("ko", BrowserViewUtils.locale.getLanguage());
        settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.help).getVisibility());
        tap(settings.findViewById(R.id.help));
        tap(settings.findViewById(R.id.help_main));
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), help.getComponent().getClassName());
        // Help opens in ViewerActivity with the forum address in its "url" extra.
        assertTrue(help.getStringExtra("url"), help.getStringExtra("url").startsWith("https://forum.app.example/"));
    }

    @Test
    public void aboutPageOpensLicencesStoreDefaultAppsMailAndTerms() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.infor));
        tap(settings.findViewById(R.id.open_source));
        Intent licences = shadowOf(settings).getNextStartedActivity();
        assertEquals(OpenSourceActivity.class.getName(), licences.getComponent().getClassName());
        // The licence page is built from the intent the open_source tap recorded; its text names
        // the libraries used and its back box finishes it.
        OpenSourceActivity licencePage = Robolectric.buildActivity(OpenSourceActivity.class, licences).setup().get();
        String text = ((TextView) licencePage.findViewById(R.id.licenseText)).getText().toString();
        assertTrue(text, text.contains("Glide") && text.contains("Gson") && text.contains("PatternLockView"));
        tap(licencePage.findViewById(R.id.backBox));
        assertTrue(licencePage.isFinishing());
        tap(settings.findViewById(R.id.version));
        // The version row starts a market intent for the app's own package.
        assertEquals("market://details?id=net.belvavio.browses", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings.findViewById(R.id.basicBrowser));
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        tap(settings.findViewById(R.id.qna));
        assertEquals("mailto:webmaster@app.example", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings.findViewById(R.id.term));
        Intent terms = shadowOf(settings).getNextStartedActivity();
        // The terms page opens in the browser activity with a lng query, and the settings screen
        // finishes.
        assertEquals(MainActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getDataString(), terms.getDataString().startsWith("http://www.app.example/terms.html?lng="));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void resetOptionsReachTheBrowser() {
        // Sets one don't-ask-again choice and a home page, so each reset option can be told apart.
        prefs().edit().putBoolean("perExit", true).putString("homeUrl", "https://kept.example.org/").commit();
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.infor));
        tap(settings.findViewById(R.id.reset));
        Dialog reset = dialog();
        // The noConfirm option resets only the don't-ask-again choices, so homeUrl keeps its value
        // and the browser finishes.
        tap(radio(reset, settings.getString(R.string.noConfirm)));
        // The dialog's one button applies the choice.
        tap(reset.findViewById(R.id.dialog_cancel));
        leave(settings);
        assertFalse("the don't-ask-again choices are reset", prefs().getBoolean("perExit", true));
        assertEquals("https://kept.example.org/", prefs().getString("homeUrl", ""));
        assertTrue(main.isFinishing());

        // The next start goes straight to the browser.
        main = MainActivityTest.start();
        settings = openSettings();
        tap(settings.findViewById(R.id.infor));
        tap(settings.findViewById(R.id.reset));
        reset = dialog();
        // The resetSet option removes saved settings, so the homeUrl key is gone entirely.
        tap(radio(reset, settings.getString(R.string.resetSet)));
        tap(reset.findViewById(R.id.dialog_cancel));
        leave(settings);
        assertFalse("settings are reset", prefs().contains("homeUrl"));
    }
}
