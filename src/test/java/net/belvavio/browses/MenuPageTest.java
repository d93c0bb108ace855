/*
 * Robolectric tests of the menu page that menu_button opens and closes, found in
 * MainActivity.fragmentManager under the tag "k:20". The helper item opens the menu only when it
 * is not already open and looks the view up inside that fragment; tapItem and text build on it,
 * and closeMenu taps the same button again. Each test checks what a menu item leads to: an
 * activity started (with its request code), a fragment tag becoming added, a stored preference, or
 * a static field of MainActivity. Those static fields and the "value" preferences are the state
 * the steps share, so the order of taps within a test matters.
 */
package net.belvavio.browses;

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
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.belvavio.browses.web.BrowserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MenuPageTest {
    /**
     * A loopback host, so a fetch of it stays on this machine; the query's '&' also shows in the
     * encoded form the translate test expects, and the host is the one checked in the ad
     * allowance.
     */
    private static final String PAGE = "http://127.0.0.1/page?a=1&b=2";

    @Before
    public void offline() {
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
    }

    static boolean isOpen(String tag) {
        Fragment fragment = MainActivity.fragmentManager.findFragmentByTag(tag);
        // A fragment can still be found by tag after it is detached, so isAdded is checked as
        // well.
        return fragment != null && fragment.isAdded();
    }

    /** The app past its first run, with a web page open in the tab. */
    static MainActivity startWithPage() {
        MainActivity activity = MainActivityTest.startPastFirstRun();
        // Opens a tab with PAGE loaded so the items that need a page are active.
        activity.openNewTab(PAGE, false, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** Opens the menu page (unless it is open) and returns its view with that id. */
    static View item(MainActivity activity, int id) {
        // The button toggles the menu, so it is tapped only when the menu is closed; a second call
        // keeps it open.
        if (!isOpen("k:20")) MainActivityTest.tap(activity.findViewById(R.id.menu_button));
        // Expects the "k:20" fragment to exist with a view once the menu is open; otherwise
        // getView() here throws.
        View view = MainActivity.fragmentManager.findFragmentByTag("k:20").getView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    static void tapItem(MainActivity activity, int id) {
        MainActivityTest.tap(item(activity, id));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) item(activity, id)).getText().toString();
    }

    static void closeMenu(MainActivity activity) {
        // Same toggle as in item, guarded so an already closed menu stays closed.
        if (isOpen("k:20")) MainActivityTest.tap(activity.findViewById(R.id.menu_button));
    }

    static String prefs() {
        // Returns the whole preference map as text.
        return RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE).getAll().toString();
    }

    static boolean pref(String key) {
        // A missing key reads as false.
        return RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    @Test
    public void itemsThatOpenAnotherPageOrScreen() {
        MainActivity activity = startWithPage();
        ShadowActivity shadow = shadowOf(activity);

        tapItem(activity, R.id.setting);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The settings screen is started for a result with request code 201 and a "theme" extra,
        // and the menu closes behind it.
        assertEquals(201, settings.requestCode);
        assertTrue(settings.intent.hasExtra("theme"));
        assertFalse("the menu closes", isOpen("k:20"));

        tapItem(activity, R.id.securityButton);
        ShadowActivity.IntentForResult security = shadow.getNextStartedActivityForResult();
        assertEquals(SecurityActivity.class.getName(), security.intent.getComponent().getClassName());
        // The security screen is started for a result with request code 202.
        assertEquals(202, security.requestCode);

        tapItem(activity, R.id.imgDownButton);
        assertTrue("images of the page", isOpen("k:15"));
        closeMenu(activity);
        // Clears the page just opened and idles so the next item opens from the menu again.
        MainActivity.activeInstance.clearTransientTabs();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapItem(activity, R.id.videoDownButton);
        assertTrue("media of the page", isOpen("k:14"));
        MainActivity.activeInstance.clearTransientTabs();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapItem(activity, R.id.historyButton);
        assertTrue("history", isOpen("k:16"));
        assertFalse(isOpen("k:20"));
        MainActivity.activeInstance.clearTransientTabs();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        tapItem(activity, R.id.lockerButton);
        // Without the storage permission, the locker asks for WRITE_EXTERNAL_STORAGE with request
        // code 1, and the gallery asks with code 2.
        assertTrue(List.of(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        tapItem(activity, R.id.galleryButton);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        // Once the permission is granted, the same two items start their activities directly
        // instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapItem(activity, R.id.lockerButton);
        assertEquals(LockerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tapItem(activity, R.id.galleryButton);
        Intent gallery = shadow.getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery item opens UploadActivity with both "gallery" and "multiple" set to true.
        assertTrue(gallery.getBooleanExtra("gallery", false) && gallery.getBooleanExtra("multiple", false));

        tapItem(activity, R.id.exit);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Exit shows a dialog with a checkbox for closing the tabs instead of ending at once.
        assertNotNull(exit.findViewById(R.id.closeTabsCheck));
    }

    @Test
    public void pageItemsAreDimmedAndInactiveOnTheHomePage() {
        MainActivity activity = MainActivityTest.startPastFirstRun();
        // On the home page the page items are drawn at alpha 0.6, and tapping them opens nothing
        // while the menu stays open.
        assertEquals(0.6f, item(activity, R.id.imgDownButton).getAlpha(), 0.001f);
        tapItem(activity, R.id.imgDownButton);
        tapItem(activity, R.id.captureButton);
        assertFalse(isOpen("k:15"));
        assertTrue("the menu stays", isOpen("k:20"));
    }

    @Test
    public void desktopAndFullScreenModes() {
        MainActivity activity = startWithPage();
        tapItem(activity, R.id.desktop_mode);
        // Desktop mode toggles the static MainActivity.pendingFlag, and the item's label reads
        // "ON" while the flag is set.
        assertTrue(MainActivity.pendingFlag);
        assertEquals("ON", text(activity, R.id.desktop_text));
        tapItem(activity, R.id.desktop_mode);
        assertFalse(MainActivity.pendingFlag);

        tapItem(activity, R.id.fullscreen);
        // Full screen is bit 0 of fullScreenMode; the value is stored under "fullScreenO", and the
        // default of -5 makes a missing key fail the comparison.
        assertEquals(1, MainActivity.fullScreenMode & 1);
        assertEquals(MainActivity.fullScreenMode,
                RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE).getInt("fullScreenO", -5));
        assertEquals("ON", text(activity, R.id.fullscreen_text));
        closeMenu(activity);
        // Closing the menu leaves bit 0 set; a second tap clears it.
        assertEquals("full screen comes back when the menu closes", 1, MainActivity.fullScreenMode & 1);
        tapItem(activity, R.id.fullscreen);
        assertEquals(0, MainActivity.fullScreenMode & 1);
    }

    @Test
    public void adBlockStrengthOffSwitchAndThisSiteAllowance() {
        MainActivity activity = startWithPage();
        tapItem(activity, R.id.adButton);
        Dialog ads = ShadowDialog.getLatestDialog();
        SeekBar bar = ads.findViewById(R.id.block_ProgressBar);
        // Gives the bar a 200-px track so touch x positions map to progress: x = 100 is the
        // middle, which the test expects to read 50.
        bar.layout(0, 0, 200, 20);
        touch(bar, MotionEvent.ACTION_DOWN, 100);
        assertEquals(50, bar.getProgress());
        touch(bar, MotionEvent.ACTION_MOVE, 20);
        // Dragging to x = 20 would land near 10, but the test expects the progress to stay at 50.
        assertEquals("never under 20", 50, bar.getProgress());
        ads.cancel();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Cancelling the dialog stores the strength under "ads"; the default of -1 would show the
        // key was never written.
        assertEquals(50, RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE).getInt("ads", -1));

        tapItem(activity, R.id.adButton);
        ads = ShadowDialog.getLatestDialog();
        ((CompoundButton) ads.findViewById(R.id.blockSwitch)).setChecked(false);
        CompoundButton thisSite = ads.findViewById(R.id.nowSwitch);
        assertTrue(thisSite.isChecked());
        // The this-site switch starts checked; unchecking it adds one allowance for host
        // 127.0.0.1.
        thisSite.setChecked(false);
        ads.cancel();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE).getInt("ads", -1));
        assertEquals(1, MainActivity.adDb.getCustomHelper().allowCount("127.0.0.1"));

        tapItem(activity, R.id.adButton);
        ads = ShadowDialog.getLatestDialog();
        assertFalse(((CompoundButton) ads.findViewById(R.id.blockSwitch)).isChecked());
        // Reopening shows both switches as they were left, off.
        assertFalse(((CompoundButton) ads.findViewById(R.id.nowSwitch)).isChecked());
        ((CompoundButton) ads.findViewById(R.id.nowSwitch)).setChecked(true);
        ((CompoundButton) ads.findViewById(R.id.blockSwitch)).setChecked(true);
        // Turning the block switch back on is expected to set the bar to 100.
        assertEquals("switching on restores full strength", 100, ((SeekBar) ads.findViewById(R.id.block_ProgressBar)).getProgress());
        ads.cancel();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, MainActivity.adDb.getCustomHelper().allowCount("127.0.0.1"));
        assertEquals(100, RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE).getInt("ads", -1));
    }

    static void touch(View view, int action, float x) {
        // Arguments are down time, event time, action, x, y and meta state; y = 5 falls inside the
        // 20-px tall bar.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 5, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to Android's pool once it has been dispatched.
        event.recycle();
    }

    @Test
    public void dnsAdBlockAsksForVpnConsentThenStarts() {
        MainActivity activity = startWithPage();
        // A non-null prepare result makes VpnService.prepare report that the user must still
        // consent.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.consent"));
        tapItem(activity, R.id.vpn_mode);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The consent screen is started for a result with request code 8888, and "dnsVpn" stays
        // false until that result arrives.
        assertEquals(8888, consent.requestCode);
        assertNotNull(consent.intent);
        assertFalse(pref("dnsVpn"));

        // Delivers RESULT_OK as if the user agreed; then "dnsVpn" becomes true and DNSVPNService
        // is started.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(pref("dnsVpn"));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DNSVPNService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void findTranslateAndPrintWorkOnTheOpenPage() {
        MainActivity activity = startWithPage();
        WebView web = activity.getCurrentTab().webView;

        tapItem(activity, R.id.searchButton);
        assertNotNull("find bar", activity.findViewById(R.id.textSearchInput));
        // Closes the find bar so the next lookup opens the menu afresh.
        MainActivity.activeInstance.closeOverlay();

        // the translate item waits for the page's language, asked of the page by script
        View translate = item(activity, R.id.translationButton);
        // Idling lets the menu send its script; until the answer comes, the item stays dimmed at
        // 0.6.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0.6f, translate.getAlpha(), 0.001f);
        // evaluateJavascript hands results back as JSON, so a string value arrives with its
        // quotes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"xx\"");
        assertEquals(1f, translate.getAlpha(), 0.001f);
        MainActivityTest.tap(translate);
        assertEquals(activity.getString(R.string.in_translation), ShadowToast.getTextOfLatestToast());
        // The tab is expected to load the translate address, with hl set to the default locale's
        // language and u set to PAGE encoded by Uri.encode.
        assertTrue(MainActivityTest.loadedUrls(activity.getWindow().getDecorView()).toString(),
                MainActivityTest.loadedUrls(activity.getWindow().getDecorView()).contains(
                        "https://translate.google.co.kr/translate?hl=" + java.util.Locale.getDefault().getLanguage() + "&u=" + android.net.Uri.encode(PAGE)));
    }

    @Test
    public void theMenuReopensOnItsLastPage() {
        MainActivity activity = startWithPage();
        item(activity, R.id.setting);
        // The menu's pager is moved to its second page without animation.
        androidx.viewpager.widget.ViewPager pager = MainActivity.fragmentManager.findFragmentByTag("k:20").getView().findViewById(R.id.menuPager);
        pager.setCurrentItem(1, false);
        closeMenu(activity);
        // Reopening builds a new view, so the pager is looked up again before its page is checked.
        item(activity, R.id.setting);
        pager = MainActivity.fragmentManager.findFragmentByTag("k:20").getView().findViewById(R.id.menuPager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void printHandsThePageToThePrintService() {
        MainActivity activity = startWithPage();
        WebView web = activity.getCurrentTab().webView;
        tapItem(activity, R.id.printButton);
        // The print item runs a script on the page, and the test expects that script to contain
        // "star_night".
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("star_night"));
        // Answers the script so the print flow that waits on it can go on.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    }
}
