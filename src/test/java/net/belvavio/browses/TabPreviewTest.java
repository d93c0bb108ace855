/*
 * Checks that the tab switcher shows a thumbnail of the shown tab and a favicon fetched over HTTP
 * for a background tab. A local HttpServer, started before each test and stopped after it, serves
 * a red PNG at /favicon.ico, answers 404 to any other path and records every requested path. The
 * test loads a page from that server in one tab, opens a second tab, opens the switcher, then
 * polls the switcher's views until both previews are ready.
 */
package net.belvavio.browses;

import static net.belvavio.browses.MainActivityTest.startPastFirstRun;
import static net.belvavio.browses.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import net.belvavio.browses.adapter.TabListAdapter;
import net.belvavio.browses.model.TabPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The tab switcher's preview of a tab: its thumbnail and the site's favicon, served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabPreviewTest {
    private HttpServer site;
    /**
     * Written by the server's handler thread and read by the test thread, so it is a concurrent
     * list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();

    @Before
    public void serveSite() throws Exception {
        // commit() writes synchronously, so the setting is stored before the activity is started
        // and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
        // A 32x32 red icon; the test later reads its centre pixel and width to recognise it as
        // this exact favicon.
        Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, so parallel runs do not collide; backlog 0
        // takes the default.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        site.createContext("/", exchange -> {
            // Every path is recorded before answering, so the final assertion can list all
            // requests when the favicon was never asked for.
            asked.add(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().equals("/favicon.ico")) {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 means no response body, and the exchange must still be closed to
                // finish the reply.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        site.start();
    }

    @After
    public void stopSite() {
        // A delay of 0 stops the server without waiting for open exchanges.
        site.stop(0);
    }

    /**
     * Walks the view tree depth first; each GridView backed by a TabListAdapter contributes only
     * its first item, which can be null.
     */
    private static void previews(View view, List<TabPreview> into) {
        if (view instanceof GridView && ((GridView) view).getAdapter() instanceof TabListAdapter) {
            into.add(((TabListAdapter) ((GridView) view).getAdapter()).getItem(0));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            previews(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /**
     * Returns the first non-null preview whose URL equals the given one, or null while no such
     * preview is laid out yet.
     */
    private static TabPreview preview(MainActivity main, String url) {
        List<TabPreview> all = new ArrayList<>();
        previews(main.getWindow().getDecorView(), all);
        for (TabPreview preview : all) if (preview != null && url.equals(preview.getUrl())) return preview;
        return null;
    }

    @Test
    public void tabSwitcherShowsTheTabsThumbnailsAndTheSitesFavicon() throws InterruptedException {
        MainActivity main = startPastFirstRun();
        // This uses the server field; after the TabPreview local named site is declared below, the
        // name refers to that preview instead.
        String page = "http://127.0.0.1:" + site.getAddress().getPort() + "/news";
        MainActivityTest.typeAndEnter(main, page);
        WebView web = main.getCurrentTab().webView;
        // The test drives the WebView client's page callbacks by hand to stand in for a finished
        // load of the page.
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        // A second tab, on the start page, is the one shown.
        main.openNewTab(null, false, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        tap(main.findViewById(R.id.tab_button));
        TabPreview site = null, home = null;
        // Polls up to 100 rounds of a 50 ms real sleep plus 100 ms of looper time (about 5 s of
        // real sleep) until the site's favicon and the start page's thumbnail both exist; the
        // sleep lets the server thread answer the favicon request.
        for (int i = 0; i < 100 && (site == null || site.getFavicon() == null || home == null || home.getThumbnail() == null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            site = preview(main, page);
            // The start-page tab is expected to report "home" as its URL.
            home = preview(main, "home");
        }
        assertNotNull("the tab switcher shows both tabs", site);
        assertNotNull(home);
        Bitmap thumbnail = home.getThumbnail();
        assertNotNull("a thumbnail of the shown tab", thumbnail);
        assertEquals(400, thumbnail.getWidth());
        assertEquals(336, thumbnail.getHeight());
        assertTrue("kept for the next look while the page loads", MainActivity.previewCache.contains("home"));

        Bitmap favicon = site.getFavicon();
        assertNotNull("the site's favicon", favicon);
        assertEquals(32, favicon.getWidth());
        // Pixel (16,16) is the centre of the 32x32 icon.
        assertEquals(Color.RED, favicon.getPixel(16, 16));
        assertTrue(asked.toString(), asked.contains("/favicon.ico"));
    }
}
