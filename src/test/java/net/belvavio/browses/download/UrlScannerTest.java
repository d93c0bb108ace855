/*
 * Runs MainActivity's video download page against a local HttpServer that serves media of set
 * types and sizes, plus a two-segment HLS playlist. Each test gets the activity past its first run
 * and types a page URL into the search field. It then replays to the tab's WebViewClient the
 * requests and loaded resources a WebView would report for that page. scan opens the download
 * page, answers the page script's callback with a chosen result, and idles the looper until the
 * progress view hides. The tests then read the HlsDownloadItems listed in the grid, the dialogs
 * shown and the service intent started for the chosen item.
 */
package net.belvavio.browses.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.belvavio.browses.DownloadService;
import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.web.BrowserFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The video download page: it scans what the current page loaded, probing each URL on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UrlScannerTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // commit() stores false under "autocompleteSwitch" synchronously, before any activity
        // reads the "value" preferences.
        app.getSharedPreferences("value", Context.MODE_PRIVATE).edit().putBoolean("autocompleteSwitch", false).commit();
        // Robolectric's shadow grants the storage permission as if the user had, before any
        // activity runs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no executor set, HttpServer runs handlers on its own dispatcher thread, so probes
        // are answered one at a time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Any path not registered here, such as /media/missing.mp4 or the pages themselves, gets a
        // 404 from the server.
        serve("/media/clip.mp4", "video/mp4", 200_000);
        serve("/media/tiny.mp4", "video/mp4", 1_000);
        serve("/media/song.webm", "video/webm", 150_000);
        serve("/media/style.css", "text/css", 200_000);
        // The playlist lists two 4-second segments, seg0.ts and seg1.ts, and marks its end with
        // EXT-X-ENDLIST.
        serve("/live/index.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n".getBytes());
        serve("/live/seg0.ts", "video/MP2T", 50_000);
        serve("/live/seg1.ts", "video/MP2T", 50_000);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type, int size) {
        // Sends a zero-filled body of the given size, since only the size and type matter to the
        // scan.
        serve(path, type, new byte[size]);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // Each reply carries the given Content-Type and an exact length. The tests then find
            // those sizes as estimated sizes, such as 200000 for clip.mp4.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    // as MainActivityTest's helpers (package-private there)
    private static MainActivity startPastFirstRun() {
        // Launches the activity as from the launcher and walks the first run. It taps terms,
        // privacy and start, then cancel on the dialog that follows.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Lets the posted first-run work run before the first tap.
        ShadowLooper.idleMainLooper();
        tap(activity.findViewById(R.id.terms));
        tap(activity.findViewById(R.id.privacy));
        tap(activity.findViewById(R.id.start));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel));
        return activity;
    }

    /**
     * Climbs from the given view to its first clickable ancestor, so taps on labels inside a row
     * reach the row. It then runs up to one second of looper time.
     */
    private static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Focuses the search field, sets the text and fires the search editor action, which makes the
     * current tab navigate to it.
     */
    private static void typeAndEnter(MainActivity activity, String text) {
        EditText input = activity.findViewById(R.id.searchInput);
        input.requestFocus();
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A request as WebView hands it to the client before fetching. */
    private static WebResourceRequest request(String url) {
        // The Accept and User-Agent headers let the assertions show which agent the download item
        // ends up with.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("User-Agent", "TestAgent");
        // The request is built as a plain GET for a subresource. It is not in the main frame, not
        // a redirect and has no user gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Loads the page in the tab; the WebView reports the requests and resources it loaded. */
    private ShadowWebView openPage(MainActivity activity, String page, String... resources) {
        // The page is typed into the search field first, so the current tab's WebViewClient is the
        // one that handles it.
        typeAndEnter(activity, base + page);
        BrowserFragment tab = activity.getCurrentTab();
        ShadowWebView web = shadowOf(tab.webView);
        // Replays the page request first, then each resource as both an intercepted request and a
        // loaded resource. This is the order and pair of calls a WebView reports for each one.
        web.getWebViewClient().shouldInterceptRequest(tab.webView, request(base + page));
        for (String resource : resources) {
            web.getWebViewClient().shouldInterceptRequest(tab.webView, request(base + resource));
            web.getWebViewClient().onLoadResource(tab.webView, base + resource);
        }
        return web;
    }

    /** Opens the video download page and answers the page script; returns the grid when the scan ends. */
    private GridView scan(MainActivity activity, ShadowWebView web, String scriptResult) throws InterruptedException {
        // what the menu's video button does (its enabling follows the tab's page state, which a
        // WebView that loads nothing does not reach)
        activity.openDownloadPage();
        // Lets the download page's posted work run, including the script it evaluates on the page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The evaluated script must look for source and iframe elements on the page.
        assertTrue(web.getLastEvaluatedJavascript().contains("querySelectorAll('source,iframe')"));
        // The value is handed back as evaluateJavascript returns it, a JSON-encoded string. "null"
        // means the script found nothing.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(scriptResult);
        View progress = activity.findViewById(R.id.image_progress);
        long end = System.currentTimeMillis() + 15000;
        // The progress view stays visible while probes run. The loop polls, with real sleeps for
        // the server thread, until it hides or 15 seconds pass.
        while (progress.getVisibility() == View.VISIBLE) {
            assertTrue("the scan did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Returns the grid of items that the finished scan found.
        return activity.findViewById(R.id.gvImage);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            HlsDownloadItem item = (HlsDownloadItem) grid.getAdapter().getItem(i);
            // Each entry reads as name plus type, for example "clip.mp4". The list is sorted, so
            // the grid's order does not matter.
            names.add(item.getFileName() + "." + item.getFileType());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void videoPageListsThePagesMediaAndDownloadsTheChosenOne() throws Exception {
        MainActivity activity = startPastFirstRun();
        ShadowWebView web = openPage(activity, "/page.html",
                "/media/clip.mp4", "/media/tiny.mp4", "/media/missing.mp4", "/media/style.css");
        // The script result holds the URL of song.webm followed by a semicolon, and is given as
        // the page's source element.
        GridView grid = scan(activity, web, "\"" + base + "/media/song.webm;\"");
        // too small, not found and style sheets are left out; the script's source is probed too
        assertEquals(List.of("clip.mp4", "song.webm"), names(grid));
        View download = activity.findViewById(R.id.image_down_button);
        // An alpha of 1 means the download button is shown as active once items are found.
        assertEquals(1f, download.getAlpha(), 0f);

        // Finds the index of the clip item, because the grid's order is not fixed.
        int clip = ((HlsDownloadItem) grid.getAdapter().getItem(0)).getFileName().equals("clip") ? 0 : 1;
        grid.performItemClick(null, clip, clip);
        tap(download);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The naming dialog offers the item's name without its type.
        assertEquals("clip", ((EditText) dialog.findViewById(R.id.fileName)).getText().toString());
        tap(dialog.findViewById(R.id.ok));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // The chosen item travels to the service as the serializable "data" extra.
        HlsDownloadItem item = (HlsDownloadItem) started.getSerializableExtra("data");
        assertEquals(base + "/media/clip.mp4", item.getUrl());
        // The estimated size is the 200000-byte length the probe read.
        assertEquals(200_000, item.getEstimatedSize());
        // The item takes BrowserFragment.userAgent, not the TestAgent header of the replayed
        // request.
        assertEquals(BrowserFragment.userAgent, item.getUserAgent());
    }

    @Test
    public void aPlaylistStandsForItsSegmentsAndAnEmptyScanSaysSo() throws Exception {
        MainActivity activity = startPastFirstRun();
        // The page loads the playlist, one of its segments and clip.mp4.
        ShadowWebView web = openPage(activity, "/live.html", "/live/index.m3u8", "/live/seg0.ts", "/media/clip.mp4");
        GridView grid = scan(activity, web, "null");
        // Only one entry is listed, and it is the playlist.
        assertEquals(1, grid.getAdapter().getCount());
        HlsDownloadItem playlist = (HlsDownloadItem) grid.getAdapter().getItem(0);
        assertEquals(base + "/live/index.m3u8", playlist.getUrl());
        assertEquals("ts", playlist.getFileType());
        assertEquals(List.of(base + "/live/seg0.ts", base + "/live/seg1.ts"), playlist.getSegmentUrls());
        // The estimated size is the sum of the two 50000-byte segments.
        assertEquals(100_000, playlist.getEstimatedSize());

        // Back leaves the download page so the next page can be opened in the tab.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // app.js gets a 404 and tiny.mp4 is too small, so this scan finds nothing.
        web = openPage(activity, "/empty.html", "/media/app.js", "/media/tiny.mp4");
        grid = scan(activity, web, "null");
        assertEquals(0, grid.getAdapter().getCount());
        Dialog notFound = ShadowDialog.getLatestDialog();
        assertNotNull(notFound);
        // An empty scan shows a dialog whose text starts with the notFile message.
        assertTrue(((TextView) notFound.findViewById(R.id.dialog_text)).getText().toString()
                .startsWith(activity.getString(R.string.notFile)));

        // a page with no candidate at all ends its scan the same way
        notFound.dismiss();
        // The earlier dialog is dismissed first, so a new dialog can be told apart from it.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Only a style sheet is loaded, so nothing at all is a candidate.
        web = openPage(activity, "/bare.html", "/media/style.css");
        grid = scan(activity, web, "null");
        assertEquals(0, grid.getAdapter().getCount());
        // A new dialog is shown, not the dismissed one, so this scan ends like the empty scan
        // above.
        assertNotSame(notFound, ShadowDialog.getLatestDialog());
    }
}
