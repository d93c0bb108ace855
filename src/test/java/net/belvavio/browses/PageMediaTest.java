/*
 * Robolectric tests of the media page and the images page of a loaded tab, backed by a local
 * HttpServer on a free loopback port. The server answers only /media/clip.mp4, with 200,000 zero
 * bytes as video/mp4; the other paths get the server's default not-found reply. Each test feeds
 * requests to the tab's WebViewClient the way WebView would, opens the page, and then waits on the
 * spinner with awaitEnd while the server is running.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import net.belvavio.browses.web.BrowserFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Playing a medium of the page from the media page (its scan and download are in download.UrlScannerTest), and the page's images. */
@RunWith(RobolectricTestRunner.class)
public class PageMediaTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The real port is known only after binding, so base is built from the bound address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] body = new byte[200_000];
        server.createContext("/media/clip.mp4", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            // A known length sends a Content-Length header, letting a reader tell how large the
            // medium is.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) shuts down without waiting, so the port is freed before the next test binds a
        // new one.
        server.stop(0);
    }

    /** A request as WebView hands it to the client before fetching it, with a byte range as players send. */
    static WebResourceRequest request(String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        // An open-ended range from byte 0, as a player sends it; the player intent is expected to
        // carry headers without it.
        headers.put("Range", "bytes=0-");
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // A subresource of the page, not the page itself.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Runs the main looper until the page's progress spinner is gone. */
    private static void awaitEnd(MainActivity activity, String what) throws InterruptedException {
        View progress = activity.findViewById(R.id.image_progress);
        // Up to 500 rounds of 20 ms, about ten seconds: sleeping lets background work reach the
        // server, and idling runs the UI updates it posts.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(what + " ended", progress.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLongPressPlaysTheMediumWithItsRequestHeaders() throws Exception {
        MainActivity activity = MainActivityTest.startPastFirstRun();
        MainActivityTest.typeAndEnter(activity, base + "/page.html");
        BrowserFragment tab = activity.getCurrentTab();
        ShadowWebView web = shadowOf(tab.webView);
        // The page and the clip go through shouldInterceptRequest in the order WebView would fetch
        // them, and then the clip is reported as a loaded resource.
        web.getWebViewClient().shouldInterceptRequest(tab.webView, request(base + "/page.html"));
        web.getWebViewClient().shouldInterceptRequest(tab.webView, request(base + "/media/clip.mp4"));
        web.getWebViewClient().onLoadResource(tab.webView, base + "/media/clip.mp4");

        activity.openDownloadPage();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The page's script answer is JSON null, so only the requests recorded above are left to
        // scan.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        awaitEnd(activity, "the scan");
        GridView grid = activity.findViewById(R.id.gvImage);
        // Exactly one item, the clip.
        assertEquals(1, grid.getAdapter().getCount());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(base + "/media/clip.mp4", play.getDataString());
        // The intent's type comes from the medium, so it starts with "video/".
        assertTrue(play.getType(), play.getType().startsWith("video/"));
        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) play.getSerializableExtra("headers");
        // The headers go without Range, so the player asks for the whole stream, and they carry
        // the tab's user agent and a Cookie entry.
        assertNull("the whole stream, not a range", headers.get("Range"));
        assertEquals(BrowserFragment.userAgent, headers.get("User-Agent"));
        assertTrue(headers.containsKey("Cookie"));
    }

    @Test
    public void theImagesPageOfAPageWithoutImagesEndsItsSearch() throws Exception {
        MainActivity activity = MainActivityTest.startPastFirstRun();
        MainActivityTest.typeAndEnter(activity, base + "/page.html");
        BrowserFragment tab = activity.getCurrentTab();
        ShadowWebView web = shadowOf(tab.webView);
        // Only a script and a stylesheet are loaded, so the images search is expected to end with
        // no items.
        web.getWebViewClient().onLoadResource(tab.webView, base + "/app.js");
        web.getWebViewClient().onLoadResource(tab.webView, base + "/style.css");

        activity.openImagePage();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The spinner must go away even when nothing is found.
        awaitEnd(activity, "the search");
        assertEquals(0, ((GridView) activity.findViewById(R.id.gvImage)).getAdapter().getCount());
    }
}
