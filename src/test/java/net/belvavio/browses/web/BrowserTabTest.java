/*
 * Robolectric tests that drive a browser tab's pager of web pages through the WebViewClient and
 * WebChromeClient callbacks of each page and check how the tab reacts, using Robolectric shadows
 * of web views, dialogs, toasts and the activity to observe the results. The statically imported
 * Browsing helpers start or relaunch the activity, open pages and hand back each page's clients.
 * The tests share the "value" preferences file, static MainActivity fields such as settings,
 * adsCount, historyDb, contrastMode and secretMode, and Browsing.PageHost.focusedHref. Values
 * written there stay set unless a test resets them. Most checks are made only after idle() has
 * been called following the callback under test.
 */
package net.belvavio.browses.web;

import static net.belvavio.browses.web.Browsing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.widget.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers Browsing.PageHost as a Robolectric shadow, so every web view built during these tests
 * goes through it; the pop-up tests set its static focusedHref.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browsing.PageHost.class)
public class BrowserTabTest {

    /**
     * Writes one preference into the "value" file with commit(), so the write is on disk before
     * the tab reloads its settings. A Boolean goes in with putBoolean; any other value is cast to
     * Integer, so passing another type throws ClassCastException. The tab does not see the new
     * value until the test calls reloadSettings() or updateSecretMode().
     */
    private static void prefs(String key, Object value) {
        Context app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences p = app.getSharedPreferences("value", Context.MODE_PRIVATE);
        if (value instanceof Boolean) p.edit().putBoolean(key, (Boolean) value).commit();
        else p.edit().putInt(key, (Integer) value).commit();
    }

    /**
     * Calls a method of the page's JavaScript interface registered under the name "browser", the
     * way page script would. The lookup expects one String parameter per argument, so bridge(page,
     * "s") finds s() and bridge(page, "adOnePass", url) finds adOnePass(String); a non-String
     * argument causes NoSuchMethodException.
     */
    private static Object bridge(AppState page, String method, Object... args) throws Exception {
        Object js = shadowOf(page).getJavascriptInterface("browser");
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = String.class;
        Method m = js.getClass().getDeclaredMethod(method, types);
        // The interface object's class and method may not be public, so reflective access has to
        // be allowed explicitly.
        m.setAccessible(true);
        Object r = m.invoke(js, args);
        // Lets work that the bridge method queued on the main looper finish before the caller
        // checks the result.
        idle();
        return r;
    }

    /**
     * Reads a WebResourceResponse's data stream one byte at a time until read() returns -1, so
     * tests can compare the served bytes exactly.
     */
    private static byte[] body(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.getData();
        int b;
        while ((b = in.read()) != -1) out.write(b);
        return out.toByteArray();
    }

    /**
     * Sets the hit-test result the shadow reports, then long-clicks the page, so the tab's
     * long-press handling sees the given type and URL just as it would after a real touch.
     */
    private static void longPress(AppState page, int type, String extra) {
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        longClick(page);
        idle();
    }

    /**
     * Pre-order, depth-first search: the view itself is added first if it matches, then each child
     * subtree in index order. The login test relies on this order so that the id field comes
     * before the password field.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) into.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, into);
    }

    /**
     * Lists the last URL the shadow recorded for each WebView in a view tree, in depth-first
     * order. A WebView is itself a ViewGroup, so its own URL is added before those of any child
     * views.
     */
    private static List<String> loadedUrlsOf(View view) {
        List<String> urls = new ArrayList<>();
        if (view instanceof WebView) urls.add(shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) urls.addAll(loadedUrlsOf(((ViewGroup) view).getChildAt(i)));
        return urls;
    }

    /**
     * The tab counter label as text, for example "2" once a second tab is open.
     */
    private static String tabCount(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tabCount)).getText().toString();
    }

    /** Records what the page gets back from a Message the tab answers (pop-up requests). */
    private static final class Window extends Handler {
        /**
         * Copies of every message handled, in the order they were delivered.
         */
        final List<Message> delivered = new ArrayList<>();

        Window() {
            // Bound to the main looper, so handleMessage runs only when that looper is idled.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message after dispatching it, so a copy is kept for later
            // assertions.
            delivered.add(Message.obtain(msg));
        }
    }

    @Test
    public void linksOpenAsPagerPagesAndSwipingGoesBackAndToTheSpeedDial() {
        // Pager positions seen in these tests: 0 closes the tab, 1 holds the speed dial, and pages
        // start at 2.
        MainActivity activity = start();
        BrowserFragment tab = tab(activity);
        AppState first = openPage(activity, "127.0.0.1/one");
        // An address typed without a scheme comes back as "http:" followed directly by the host,
        // with no slashes.
        assertEquals("http:127.0.0.1/one", loaded(first));
        assertEquals(2, tab.viewPager.getCurrentItem());
        assertSame(first, tab.webView);

        client(first).onPageFinished(first, "http://127.0.0.1/one");
        // A link that is not a redirect returns true and opens as a new pager page after the
        // current one, at index 3. The new page sends the current page's URL as Referer.
        assertTrue(client(first).shouldOverrideUrlLoading(first, request("http://127.0.0.1/two", null, "GET", false)));
        idle();
        assertEquals(4, tab.pagerAdapter.getCount());
        AppState second = tab.pagerAdapter.getWebViewAt(3);
        assertEquals("http://127.0.0.1/two", loaded(second));
        assertEquals(first.getUrl(), shadowOf(second).getLastAdditionalHttpHeaders().get("Referer"));
        // The pager only switches to the new page after the new page reports loading progress.
        chrome(second).onProgressChanged(second, 80);
        idle();
        assertEquals(3, tab.viewPager.getCurrentItem());
        assertSame(second, tab.webView);

        // A redirect stays in the same page.
        assertFalse(client(second).shouldOverrideUrlLoading(second, request("http://127.0.0.1/three", null, "GET", true)));
        assertEquals(4, tab.pagerAdapter.getCount());

        // The finger on the page takes the focus from the address bar.
        tab.viewPager.requestFocus();
        tab.viewPager.setCurrentItem(2);
        idle();
        assertSame(first, tab.webView);
        // When the first page becomes current again, the address bar shows that page's URL.
        assertEquals("http:127.0.0.1/one", ((EditText) activity.findViewById(R.id.searchInput)).getText().toString());

        tab.viewPager.requestFocus();
        tab.viewPager.setCurrentItem(1);
        idle();
        // At position 1 the speed dial view is placed inside the pager.
        assertSame(tab.viewPager, HomeView.getInstance(activity).getParent());
    }

    @Test
    public void swipingPastTheSpeedDialClosesTheTab() {
        MainActivity activity = start();
        // Opens a second tab with no URL, which becomes the current tab.
        activity.openNewTab(null, false, true);
        idle();
        assertEquals("2", tabCount(activity));
        BrowserFragment second = tab(activity);
        openPage(activity, "http://127.0.0.1/second");
        second.viewPager.requestFocus();
        second.viewPager.setCurrentItem(1);
        idle();
        assertEquals("2", tabCount(activity));
        // Position 1, the speed dial, keeps the tab; only swiping to position 0 closes it and
        // switches to another tab.
        second.viewPager.setCurrentItem(0);
        idle();
        assertEquals("1", tabCount(activity));
        assertNotSame(second, tab(activity));
    }

    @Test
    public void pullToRefreshReloadsThePageOnlyFromItsTop() throws Exception {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/news");
        SwipeRefreshLayout refresh = MainActivity.swipeRefresh;
        // The refresh layout asks the current page whether it can scroll up, so a pull only counts
        // while the page sits at its top (scroll 0); at 400 it does not.
        assertFalse(refresh.canChildScrollUp());
        page.scrollTo(0, 400);
        assertTrue(refresh.canChildScrollUp());
        page.scrollTo(0, 0);

        // The refresh listener lives in a private field, so it is read by reflection and called
        // directly, in place of a real pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // One reload, and the spinner is turned off again after the refresh.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void adRequestsAreAnsweredEmptyAndABlockedPageCanBeAllowedOnce() throws Exception {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/news");
        // adsCount is a static, app-wide counter and carries values over from earlier tests, so
        // only its increase is checked.
        int before = MainActivity.adsCount;

        // A request to an ad host whose Accept header asks for images is answered with a GIF, so
        // the page's layout still gets an image.
        WebResourceResponse image = client(page).shouldInterceptRequest(page,
                request("https://pagead2.googlesyndication.com/banner.png", "image/webp,*/*", "GET", false));
        assertEquals("image/gif", image.getMimeType());
        assertEquals("GIF89a", new String(body(image), 0, 6, "US-ASCII"));
        // Any other ad request gets an empty text/plain body. Each blocked request raises both the
        // app-wide counter and the page's blockedCount, which gives +2 here.
        WebResourceResponse script = client(page).shouldInterceptRequest(page,
                request("https://googleads.g.doubleclick.net/pagead/show.js", "*/*", "GET", false));
        assertEquals("text/plain", script.getMimeType());
        assertEquals(0, body(script).length);
        assertEquals(before + 2, (int) MainActivity.adsCount);
        assertEquals(2, page.blockedCount);
        // null lets the WebView fetch the resource normally.
        assertNull(client(page).shouldInterceptRequest(page, request("http://127.0.0.1/style.css", "text/css,*/*", "GET", false)));

        // The affiliate sites keep their ads.
        client(page).onPageStarted(page, "https://m.coupang.com/deal", null);
        assertNull(client(page).shouldInterceptRequest(page,
                request("https://pagead2.googlesyndication.com/banner.png", "image/webp,*/*", "GET", false)));

        // A page that is itself an ad host shows the notice instead.
        String adPage = "https://ad.doubleclick.net/landing";
        client(page).onPageStarted(page, adPage, null);
        // The main HTML request for a page that is itself on an ad host gets an empty body. The
        // notice is then loaded with the ad URL as its base, so the address stays the blocked one.
        WebResourceResponse html = client(page).shouldInterceptRequest(page, request(adPage, "text/html,application/xhtml+xml", "GET", false));
        idle();
        assertEquals(0, body(html).length);
        ShadowWebView.LoadDataWithBaseURL notice = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals(adPage, notice.baseUrl);
        assertTrue(notice.data, notice.data.contains("Allow only once"));

        // "Allow only once" loads the page, which is then let through.
        bridge(page, "adOnePass", adPage);
        BrowserFragment tab = tab(activity);
        AppState allowed = tab.pagerAdapter.getWebViewAt(tab.pagerAdapter.getCount() - 1);
        assertEquals(adPage, loaded(allowed));
        client(allowed).onPageStarted(allowed, adPage, null);
        assertNull(client(allowed).shouldInterceptRequest(allowed, request(adPage, "text/html", "GET", false)));
    }

    @Test
    public void dataSaverBlanksImagesUntilALongPressRevealsOne() {
        MainActivity activity = start();
        // imageBlock 1 turns on image blanking; reloadSettings makes the tab read it.
        prefs("imageBlock", 1);
        tab(activity).reloadSettings();
        AppState page = openPage(activity, "127.0.0.1/gallery");
        String photo = "http://127.0.0.1/photo.jpg";
        assertEquals("image/gif", client(page).shouldInterceptRequest(page, request(photo, "image/avif,image/webp,*/*", "GET", false)).getMimeType());
        // The "?_t=1025" suffix marks a request made to reveal an image, and such a request is not
        // blanked.
        assertNull(client(page).shouldInterceptRequest(page, request(photo + "?_t=1025", "image/avif,*/*", "GET", false)));
        assertNull(client(page).shouldInterceptRequest(page, request("http://127.0.0.1/app.js", "*/*", "GET", false)));

        // A long press on the blanked image asks the page to load it for real.
        longPress(page, WebView.HitTestResult.IMAGE_TYPE, photo);
        // The long press on a blanked image runs a script that requests the image again with the
        // reveal suffix.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(photo + "?_t=1025"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // When the script reports "1", the image was one it blanked and is now loading, so no menu
        // dialog opens. When it reports "null", the image menu is shown.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // An image the page did not blank gets the image menu.
        longPress(page, WebView.HitTestResult.IMAGE_TYPE, photo);
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idle();
        assertEquals(photo, ((TextView) menuOf(R.id.imageUrl)).getText().toString());

        // With imageBlock 0 the same image request is no longer intercepted.
        prefs("imageBlock", 0);
        tab(activity).reloadSettings();
        assertNull(client(page).shouldInterceptRequest(page, request(photo, "image/avif,image/webp,*/*", "GET", false)));
    }

    /**
     * The view with the given id in the latest dialog, or null when there is no dialog or it has
     * been dismissed.
     */
    private static View menuOf(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
    }

    @Test
    public void linkLongPressMenuCopiesAndOpensInNewOrBackgroundTabs() {
        MainActivity activity = start();
        BrowserFragment tab = tab(activity);
        AppState page = openPage(activity, "127.0.0.1/links");
        String link = "http://127.0.0.1/linked";

        longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        assertEquals(link, ((TextView) menuOf(R.id.hrefUrl)).getText().toString());
        // content2 in the link menu copies the link to the clipboard.
        tapIn(ShadowDialog.getLatestDialog(), R.id.content2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        // content5 opens the link in a new tab behind the current one: the count goes up but the
        // current tab stays the same.
        tapIn(ShadowDialog.getLatestDialog(), R.id.content5);
        assertEquals("2", tabCount(activity));
        assertSame("a background tab leaves the user where he was", tab, tab(activity));

        longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        // content1 opens the link in a new tab that becomes current and loads the link.
        tapIn(ShadowDialog.getLatestDialog(), R.id.content1);
        assertEquals("3", tabCount(activity));
        BrowserFragment opened = tab(activity);
        assertNotSame(tab, opened);
        assertEquals(link, loaded(opened.webView));
    }

    @Test
    public void imageLongPressMenuSearchesByImageAndSavesADataImage() throws Exception {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/pictures");
        String image = "http://127.0.0.1/cat.png";
        longPress(page, WebView.HitTestResult.IMAGE_TYPE, image);
        assertEquals(image, ((TextView) menuOf(R.id.imageUrl)).getText().toString());
        // content5 in the image menu loads an image-search URL with the image address appended, in
        // the same page.
        tapIn(ShadowDialog.getLatestDialog(), R.id.content5);
        assertEquals("http://www.google.co.kr/searchbyimage?image_url=" + image, loaded(page));

        // Saving needs the storage permission first.
        longPress(page, WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgo=");
        tapIn(ShadowDialog.getLatestDialog(), R.id.content2);
        // Saving first requests storage permission. After the permission is granted, saveImage is
        // called directly, in place of the permission result callback.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveImage(page, "data:image/png;base64,iVBORw0KGgo=");
        java.io.File dir = new java.io.File(MainActivity.settings.getDownloadPath());
        // A data image is saved into the download folder as "data_*" with an extension taken from
        // its MIME type, here .png, and the file holds the Base64-decoded bytes.
        java.io.File[] saved = dir.listFiles((d, name) -> name.startsWith("data_") && name.endsWith(".png"));
        assertEquals("saved into " + dir, 1, saved.length);
        assertArrayEquals(android.util.Base64.decode("iVBORw0KGgo=", 0), java.nio.file.Files.readAllBytes(saved[0].toPath()));
        assertEquals("✓", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popUpIsAskedForThenGetsItsOwnTabWhichWindowCloseCloses() {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/popups");
        Window refused = new Window();
        // A pop-up request from a user gesture returns true and shows a question dialog first.
        // Answering no still sends the message back once, with no web view placed in its
        // transport, and no tab opens.
        assertTrue(chrome(page).onCreateWindow(page, false, true, refused.obtainMessage(1, page.new WebViewTransport())));
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.popup_message), ((TextView) ask.findViewById(R.id.dialog_text)).getText().toString());
        tapIn(ask, R.id.dialog_cancel);
        assertEquals(1, refused.delivered.size());
        assertEquals("1", tabCount(activity));

        Window popup = new Window();
        WebView.WebViewTransport transport = page.new WebViewTransport();
        chrome(page).onCreateWindow(page, false, true, popup.obtainMessage(1, transport));
        tapIn(ShadowDialog.getLatestDialog(), R.id.dialog_ok);
        // The page's answer about the link's rel attribute: none, so the window becomes a pop-up tab.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idle();
        assertEquals("2", tabCount(activity));
        BrowserFragment popupTab = tab(activity);
        assertSame(popupTab.webView, transport.getWebView());
        assertEquals(1, popup.delivered.size());

        // window.close() from the pop-up page closes its tab.
        chrome(popupTab.webView).onCloseWindow(popupTab.webView);
        idle();
        assertEquals("1", tabCount(activity));
    }

    @Test
    public void windowToAnotherSiteOpensAsATabWithReferrerUnlessTheLinkSaysNoreferrer() {
        MainActivity activity = start();
        // With the "popup" setting on, the test goes straight to the rel script without answering
        // a question dialog.
        MainActivity.settings.putBoolean("popup", true);
        AppState page = openPage(activity, "http://news.example.org/front");
        client(page).onPageStarted(page, "http://news.example.org/front", null);
        // The link the page's focused element points at. It is shown here going to another host,
        // so it opens as a normal tab that loads that address.
        Browsing.PageHost.focusedHref = "http://shop.example.net/item";
        Window window = new Window();
        chrome(page).onCreateWindow(page, false, true, window.obtainMessage(1, page.new WebViewTransport()));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idle();
        assertEquals("2", tabCount(activity));
        AppState opened = tab(activity).webView;
        assertEquals("http://shop.example.net/item", loaded(opened));
        // Without a noreferrer answer, the new tab sends the page that was started on the opener
        // as Referer.
        assertEquals("http://news.example.org/front", shadowOf(opened).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(1, window.delivered.size());

        chrome(opened).onCloseWindow(opened);
        idle();
        assertEquals("1", tabCount(activity));
        chrome(page).onCreateWindow(page, false, true, window.obtainMessage(1, page.new WebViewTransport()));
        // An answer of "1" from the rel script means noreferrer, so the same link opens with no
        // Referer header at all.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        idle();
        assertEquals("2", tabCount(activity));
        opened = tab(activity).webView;
        assertEquals("http://shop.example.net/item", loaded(opened));
        Map<String, String> headers = shadowOf(opened).getLastAdditionalHttpHeaders();
        assertTrue(String.valueOf(headers), headers == null || !headers.containsKey("Referer"));

        // a quote in the address stays inside the script's string
        chrome(opened).onCloseWindow(opened);
        idle();
        // The single quote is escaped as \' inside the generated script, so the JavaScript string
        // literal stays closed and valid.
        Browsing.PageHost.focusedHref = "http://shop.example.net/it's";
        chrome(page).onCreateWindow(page, false, true, window.obtainMessage(1, page.new WebViewTransport()));
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("var url1 = 'http://shop.example.net/it\\'s';"));
    }

    @Test
    public void telMailAndIntentLinksGoToOtherApps() {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/contact");
        // tel: and mailto: links are handled (true), start the dialer and mail apps with
        // ACTION_DIAL and ACTION_SENDTO, and keep the original URI as data.
        assertTrue(client(page).shouldOverrideUrlLoading(page, request("tel:0123456", null, "GET", false)));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0123456"), dial.getData());

        assertTrue(client(page).shouldOverrideUrlLoading(page, request("mailto:me@example.org", null, "GET", false)));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:me@example.org"), mail.getData());

        // An app that is not installed: its store page; a store link: the page of its own id.
        assertTrue(client(page).shouldOverrideUrlLoading(page,
                request("intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end", null, "GET", false)));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=org.example.scanner"), market.getData());
        assertTrue(client(page).shouldOverrideUrlLoading(page, request("market://details?id=com.example.app", null, "GET", false)));
        assertEquals(Uri.parse("market://details?id=com.example.app"), shadowOf(activity).getNextStartedActivity().getData());

        // No package: the page's fallback address.
        BrowserFragment tab = tab(activity);
        // An intent: URL with no package opens its URL-decoded S.browser_fallback_url as a new
        // pager page, and no activity is started.
        assertTrue(client(page).shouldOverrideUrlLoading(page, request(
                "intent://x#Intent;scheme=foo;S.browser_fallback_url=http%3A%2F%2F127.0.0.1%2Ffallback;end",
                null, "GET", false)));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://127.0.0.1/fallback", loaded(tab.pagerAdapter.getWebViewAt(tab.pagerAdapter.getCount() - 1)));

        // No store either: the user is told.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client(page).shouldOverrideUrlLoading(page,
                request("intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end", null, "GET", false)));
        assertEquals(activity.getString(R.string.notApp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpAuthAsksForIdAndPasswordOnlyOnTheShownPage() {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/private");
        final String[] answer = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer[0] = user + ":" + password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // The login dialog's text starts with the host in brackets, and its extra view holds two
        // text fields: the first for the user name, the second for the password.
        client(page).onReceivedHttpAuthRequest(page, handler, "127.0.0.1", "staff");
        MessageDialog login = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) login.findViewById(R.id.dialog_text)).getText().toString().startsWith("[127.0.0.1] "));
        List<EditText> fields = new ArrayList<>();
        collect(login.findViewById(R.id.dialog_addView), EditText.class, fields);
        assertEquals(2, fields.size());
        fields.get(0).setText("ann");
        fields.get(1).setText("s3cret");
        // OK passes both fields to proceed().
        tapIn(login, R.id.dialog_ok);
        assertEquals("ann:s3cret", answer[0]);

        // When the page is not resumed, an auth request is cancelled at once and no new dialog is
        // shown.
        page.setResume(false);
        client(page).onReceivedHttpAuthRequest(page, handler, "127.0.0.1", "staff");
        assertEquals("cancel", answer[0]);
        assertSame(login, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sslErrorAsksBeforeGoingOnButDropsBrokenSubresources() {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/secure");
        final List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        SslCertificate cert = new SslCertificate("127.0.0.1", "test", "20200101000000Z", "20210101000000Z");
        // The dialog message is the text for the SSL error kind, a newline, and the question
        // whether to continue.
        client(page).onReceivedSslError(page, handler, new SslError(SslError.SSL_EXPIRED, cert, "https://127.0.0.1/secure"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = prompt.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.SSL_EXPIRED) + "\n" + activity.getString(R.string.continue_message), message.getText().toString());
        // The positive button proceeds and the negative button cancels, each answering the handler
        // once.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("proceed", answers.get(0));

        client(page).onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://127.0.0.1/secure"));
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.SSL_UNTRUSTED) + "\n" + activity.getString(R.string.continue_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("cancel", answers.get(1));

        // An image of the page with a bad certificate is dropped without a question.
        client(page).shouldInterceptRequest(page, request("https://127.0.0.1/logo.png", "image/webp,*/*", "GET", false));
        client(page).onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://127.0.0.1/logo.png"));
        assertEquals("cancel", answers.get(2));
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void geolocationNeedsTheAppPermissionThenTheUsersAnswer() {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/map");
        final List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // Without the app's location permission, the tab asks for the permission and denies the
        // site at once, with retain false.
        chrome(page).onGeolocationPermissionsShowPrompt("http://127.0.0.1", callback);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("http://127.0.0.1 false false", answers.get(0));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted, a dialog shows the origin in brackets. Ticking the save
        // text before OK answers true for both allow and retain.
        chrome(page).onGeolocationPermissionsShowPrompt("http://127.0.0.1", callback);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.location_text)).getText().toString().startsWith("[http://127.0.0.1] "));
        tapIn(ask, R.id.location_save_text);
        tapIn(ask, R.id.location_ok);
        assertEquals("http://127.0.0.1 true true", answers.get(1));

        chrome(page).onGeolocationPermissionsShowPrompt("http://127.0.0.1", callback);
        // Cancel answers false and false.
        tapIn(ShadowDialog.getLatestDialog(), R.id.location_cancel);
        assertEquals("http://127.0.0.1 false false", answers.get(2));
    }

    @Test
    public void loginIsOfferedForSavingAndFilledOnTheNextVisit() throws Exception {
        MainActivity activity = start();
        AppState page = openPage(activity, "http://127.0.0.1/login");
        // Finished loading at 100% triggers a script that checks for a password field. The answer
        // "true" installs typing listeners that call window.browser.s().
        chrome(page).onProgressChanged(page, 100);
        // The page has a password field: the typing listeners go in.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("window.browser.s()"));
        // The user typed; the page reports the form as a JSON string.
        bridge(page, "s");
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"{\\\"url\\\":\\\"http://127.0.0.1/login\\\",\\\"i\\\":\\\"user\\\",\\\"id\\\":\\\"ann\\\",\\\"p\\\":\\\"pass\\\",\\\"pw\\\":\\\"s3cret\\\"}\"");
        // The form is posted and the next page finishes loading.
        client(page).shouldInterceptRequest(page, request("http://127.0.0.1/session", "text/html", "POST", false));
        chrome(page).onProgressChanged(page, 100);
        MessageDialog save = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.doSavePass), ((TextView) save.findViewById(R.id.dialog_text)).getText().toString());
        assertEquals("http://127.0.0.1", ((TextView) save.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(View.VISIBLE, save.findViewById(R.id.perform).getVisibility());
        assertEquals(activity.getString(R.string.noConfirm), ((TextView) save.findViewById(R.id.performText)).getText().toString());
        tapIn(save, R.id.dialog_ok);
        // Saved logins and the block list are keyed by scheme, host and a trailing slash.
        assertTrue(MainActivity.historyDb.hasAutos("http://127.0.0.1/"));
        assertFalse(MainActivity.historyDb.isBlockListed("http://127.0.0.1/"));

        // Next visit: the stored login is filled in once the page reports its password field.
        chrome(page).onProgressChanged(page, 100);
        idle();
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        String fill = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(fill, fill.contains("'ann'") && fill.contains("'s3cret'") && fill.contains("getElementsByName('pass')"));

        // Another site with "don't ask again" ticked: block-listed, and not asked again.
        for (int i = 0; i < 2; i++) {
            int shown = ShadowDialog.getShownDialogs().size();
            bridge(page, "s");
            shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(
                    "\"{\\\"url\\\":\\\"http://localhost/login\\\",\\\"i\\\":\\\"user\\\",\\\"id\\\":\\\"bob\\\",\\\"p\\\":\\\"pass\\\",\\\"pw\\\":\\\"pw2\\\"}\"");
            client(page).shouldInterceptRequest(page, request("http://localhost/session", "text/html", "POST", false));
            chrome(page).onProgressChanged(page, 100);
            if (i == 0) {
                save = (MessageDialog) ShadowDialog.getLatestDialog();
                tapIn(save, R.id.performText);
                tapIn(save, R.id.dialog_ok);
                assertTrue(MainActivity.historyDb.isBlockListed("http://localhost/"));
            } else assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void fullScreenVideoCoversTheWindowUntilThePageLeavesIt() {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/video");
        android.widget.FrameLayout video = new android.widget.FrameLayout(activity);
        video.addView(new View(activity));
        final boolean[] hidden = new boolean[1];
        // The video view is wrapped in a VideoFrameLayout attached to the window's decor view,
        // videoOverlay is set, and the one-time help flag is stored.
        chrome(page).onShowCustomView(video, () -> hidden[0] = true);
        idle();
        ViewGroup frame = (ViewGroup) video.getParent();
        assertTrue(frame instanceof VideoFrameLayout);
        assertSame(activity.getWindow().getDecorView(), frame.getParent());
        assertNotNull(AppState.videoOverlay);
        assertTrue("the help shows once", MainActivity.settings.getBoolean("videoHelp", false));

        // The lock and the rotation are remembered for the next video.
        List<android.widget.ImageView> buttons = new ArrayList<>();
        collect(frame, android.widget.ImageView.class, buttons);
        android.widget.ImageView lock = null, rotation = null;
        // The lock is taken to be an ImageView that is a direct child of the frame and has a click
        // listener; the rotation button is found by its drawable resource.
        for (android.widget.ImageView b : buttons) {
            if (b.getParent() == frame && b.hasOnClickListeners()) lock = b;
            if (b.getDrawable() != null && shadowOf(b.getDrawable()).getCreatedFromResId() == R.drawable.player_rotation) rotation = b;
        }
        // Each click on the lock flips the stored videoLock setting.
        lock.performClick();
        assertTrue(MainActivity.settings.getBoolean("videoLock", false));
        lock.performClick();
        assertFalse(MainActivity.settings.getBoolean("videoLock", true));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Rotating from sensor landscape asks for sensor portrait and stores videoWidth as false.
        rotation.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(MainActivity.settings.getBoolean("videoWidth", true));

        // Leaving full screen detaches the video and the frame, runs the page's callback, clears
        // videoOverlay, and sets the orientation back to unspecified.
        chrome(page).onHideCustomView();
        idle();
        assertNull(video.getParent());
        assertNull(frame.getParent());
        assertTrue(hidden[0]);
        assertNull(AppState.videoOverlay);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void pageSettingsReachEveryPageOfTheTab() {
        MainActivity activity = start();
        BrowserFragment tab = tab(activity);
        AppState page = openPage(activity, "127.0.0.1/settings");
        prefs("javascript", false);
        prefs("dnt", true);
        prefs("cookie", false);
        // reloadSettings applies JavaScript and cookie settings to the page, and after it the
        // page's own loadUrl sends a DNT: 1 header.
        tab.reloadSettings();
        assertFalse(page.getSettings().getJavaScriptEnabled());
        assertFalse(CookieManager.getInstance().acceptCookie());
        page.loadUrl("http://127.0.0.1/next");
        assertEquals("1", shadowOf(page).getLastAdditionalHttpHeaders().get("DNT"));

        String mobile = page.getSettings().getUserAgentString();
        // Desktop mode switches to a desktop user agent without "Mobile " and, with the second
        // argument true, reloads once. Turning it off with false restores the exact mobile string.
        tab.setDesktopMode(true, true);
        String desktop = page.getSettings().getUserAgentString();
        assertTrue(desktop, desktop.contains("(Windows NT 6.1; WOW64)") && !desktop.contains("Mobile "));
        assertEquals(1, shadowOf(page).getReloadInvocations());
        tab.setDesktopMode(false, false);
        assertEquals(mobile, page.getSettings().getUserAgentString());

        // contrastMode is a static field, so it is reset at the end and later tests do not inherit
        // it.
        MainActivity.contrastMode = true;
        tab.reloadSettings();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("star_night"));
        MainActivity.contrastMode = false;
    }

    @Test
    public void secretModeSetsTheSessionAsideAndBringsItBack() {
        MainActivity activity = start();
        BrowserFragment tab = tab(activity);
        AppState page = openPage(activity, "127.0.0.1/diary");
        prefs("secretSwitch", true);
        // Secret mode is read from the secretSwitch preference. Turning it on disables database
        // storage on the existing page.
        activity.updateSecretMode(true);
        idle();
        assertTrue(MainActivity.secretMode);
        assertFalse(page.getSettings().getDatabaseEnabled());

        prefs("secretSwitch", false);
        activity.updateSecretMode(true);
        idle();
        assertFalse(MainActivity.secretMode);
        // Turning it off gives a page, at the current position, with database storage enabled,
        // loading the URL the session had before.
        AppState back = tab.pagerAdapter.getWebViewAt(tab.viewPager.getCurrentItem());
        assertTrue(back.getSettings().getDatabaseEnabled());
        assertEquals("http:127.0.0.1/diary", loaded(back));
    }

    @Test
    public void aKilledRendererIsRebuiltWithTheTabsPages() {
        MainActivity activity = start();
        BrowserFragment tab = tab(activity);
        AppState first = openPage(activity, "127.0.0.1/a");
        client(first).onPageFinished(first, "http://127.0.0.1/a");
        client(first).shouldOverrideUrlLoading(first, request("http://127.0.0.1/b", null, "GET", false));
        idle();
        AppState second = tab.pagerAdapter.getWebViewAt(3);
        chrome(second).onProgressChanged(second, 80);
        idle();

        // A RenderProcessGoneDetail reporting no crash, meaning the renderer was killed rather
        // than crashed.
        RenderProcessGoneDetail killed = new RenderProcessGoneDetail() {
            public boolean didCrash() { return false; }
            public int rendererPriorityAtExit() { return 0; }
        };
        // The tab reports the loss as handled and rebuilds every pager page. The count and
        // position stay the same, and the current page becomes a new web view at the same URL.
        assertTrue(client(second).onRenderProcessGone(second, killed));
        idle();
        assertEquals(4, tab.pagerAdapter.getCount());
        assertEquals(3, tab.viewPager.getCurrentItem());
        AppState rebuilt = tab.pagerAdapter.getWebViewAt(3);
        assertNotSame(second, rebuilt);
        assertEquals("http://127.0.0.1/b", rebuilt.getUrl());
        assertEquals("http:127.0.0.1/a", tab.pagerAdapter.getWebViewAt(2).getUrl());
    }

    @Test
    public void tabsPagesComeBackAfterTheAppIsClosedAndStartedAgain() {
        MainActivity activity = start();
        AppState first = openPage(activity, "http://127.0.0.1/a");
        client(first).onPageFinished(first, "http://127.0.0.1/a");
        client(first).shouldOverrideUrlLoading(first, request("http://127.0.0.1/b", null, "GET", false));
        idle();
        BrowserFragment tab = tab(activity);
        AppState second = tab.pagerAdapter.getWebViewAt(3);
        chrome(second).onProgressChanged(second, 80);
        idle();
        // Pauses, stops and destroys the running activity, so launch() starts a fresh one that
        // restores from what was saved.
        Browsing.controller.pause().stop().destroy();

        MainActivity again = launch();
        BrowserFragment restored = tab(again);
        assertEquals("1", tabCount(again));
        // The restored tab keeps all four pager positions and the current position, reloads the
        // current page and keeps the earlier page's URL.
        assertEquals(4, restored.pagerAdapter.getCount());
        assertEquals(3, restored.viewPager.getCurrentItem());
        assertEquals("http://127.0.0.1/b", loaded(restored.pagerAdapter.getWebViewAt(3)));
        assertEquals("http://127.0.0.1/a", restored.pagerAdapter.getWebViewAt(2).getUrl());
    }

    @Test
    public void customFontIsServedToPagesUnderItsKey() throws Exception {
        MainActivity activity = start();
        AppState page = openPage(activity, "http://127.0.0.1/text");
        // The font file is written under the app's files directory, with a name that contains
        // spaces and parentheses.
        java.io.File file = new java.io.File(activity.getFilesDir(), "Nanum Pen (2).ttf");
        byte[] font = {0, 1, 0, 0, 0, 42};
        java.nio.file.Files.write(file.toPath(), font);
        net.belvavio.browses.model.FontSpec spec = new net.belvavio.browses.model.FontSpec("Nanum Pen", file.getAbsolutePath());
        spec.setAlias("");
        spec.setStyle("NanumPen");
        spec.setEncodedUrl(file.getName());
        // Setting the font runs a script that points the page at a w3.org URL built from the
        // font's key and uses the font's style name.
        tab(activity).setFont(spec);
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("//w3.org/" + spec.resolveUrl()) && script.contains("NanumPen"));

        // A request to that URL is answered from the local file as font/ttf with the file's exact
        // bytes, and with Access-Control-Allow-Origin "*" so pages on other origins can load it.
        WebResourceResponse served = client(page).shouldInterceptRequest(page,
                request("https://w3.org/" + spec.resolveUrl(), "*/*", "GET", false));
        assertEquals("font/ttf", served.getMimeType());
        assertArrayEquals(font, body(served));
        assertEquals("*", served.getResponseHeaders().get("Access-Control-Allow-Origin"));

        // Without a font the URL is no longer served.
        tab(activity).setFont(null);
        assertNull(client(page).shouldInterceptRequest(page, request("https://w3.org/" + spec.resolveUrl(), "*/*", "GET", false)));
    }

    @Test
    public void fileChooserOffersFittingSourcesAndHandsThePickToThePage() {
        MainActivity activity = start();
        AppState page = openPage(activity, "127.0.0.1/upload");
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // Multiple-file mode, accepting images only, with capture off.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        assertTrue(chrome(page).onShowFileChooser(page, callback, params));
        Dialog chooser = ShadowDialog.getLatestDialog();
        // For these parameters the chooser hides content3 and shows content2.
        assertEquals(View.GONE, chooser.findViewById(R.id.content3).getVisibility());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.content2).getVisibility());
        // content4 starts ACTION_OPEN_DOCUMENT with request code 102 and allows multiple
        // selection.
        tapIn(chooser, R.id.content4);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(102, pick.requestCode);
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        android.content.ClipData clip = android.content.ClipData.newRawUri(null, Uri.parse("content://media/photo/1"));
        clip.addItem(new android.content.ClipData.Item(Uri.parse("content://media/photo/2")));
        picked.setClipData(clip);
        // Uris from the result's ClipData are passed to the page in order.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        idle();
        assertArrayEquals(new Uri[] {Uri.parse("content://media/photo/1"), Uri.parse("content://media/photo/2")}, answers.get(0));

        chrome(page).onShowFileChooser(page, callback, params);
        // Cancelling the chooser dialog answers the callback with null, so the page's pending
        // request ends.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(answers.get(1));
    }
}



