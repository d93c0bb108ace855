/*
 * Drives the browser's download paths through a started activity, feeding the WebView callbacks by
 * hand: named file downloads, HLS playlists, the Wi-Fi-only rule, blob URLs, the link menu and
 * saving an image. Each test opens a page first so the tab has a WebView with its clients and
 * download listener installed. Then it inspects the intent sent to the download service, the
 * started activity, the latest toast or the file written to the download path. Permission and
 * preference state is set per test before the listener is called.
 */
package net.belvavio.browses.web;

import static net.belvavio.browses.web.Browsing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import net.belvavio.browses.DownloadService;
import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.download.HlsDownloadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browsing.PageHost.class)
public class DownloadsTest {

    /**
     * Sets the capabilities of the active network to a single transport, Wi-Fi or cellular, so
     * code checking the connection type sees the chosen kind.
     */
    private static void wifi(MainActivity activity, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void pageDownloadIsNamedByTheUserThenHandedToTheDownloadService() {
        MainActivity activity = start();
        AppState page = openPage(activity, "http://127.0.0.1/files");
        String url = "http://127.0.0.1/files/report.pdf";
        // The intercepted request carries a Referer, and the assertion on the item's headers below
        // expects it to be carried over to the download of that URL.
        client(page).shouldInterceptRequest(page, request(url, "application/pdf,*/*", "GET", false, "Referer", "http://127.0.0.1/files"));
        DownloadListener download = shadowOf(page).getDownloadListener();

        // Without the storage permission, the call only requests it: no naming dialog is expected
        // and no service is started.
        download.onDownloadStart(url, "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 2048);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same call, made again after granting, opens the naming dialog, prefilled from the
        // Content-Disposition filename.
        download.onDownloadStart(url, "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 2048);
        DownloadNameDialog dialog = (DownloadNameDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.fileName);
        assertEquals("report.pdf", name.getText().toString());
        String summary = ((TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(summary, summary.startsWith("pdf ("));
        // The ':' and '?' in the typed name are expected to be dropped, giving "myreport.pdf" on
        // the item.
        name.setText("my:report?.pdf");
        tapIn(dialog, R.id.ok);

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        HlsDownloadItem item = (HlsDownloadItem) started.getSerializableExtra("data");
        assertEquals(url, item.getUrl());
        assertEquals("myreport.pdf", item.getFileName());
        assertEquals("application/pdf", item.getMimeType());
        assertEquals(2048, item.getEstimatedSize());
        assertEquals("http://127.0.0.1/files", item.getHeaders().get("Referer"));
        assertEquals("✓", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistsGoToAPlayerAndWifiOnlyHoldsDownloadsOnMobileData() {
        MainActivity activity = start();
        AppState page = openPage(activity, "http://127.0.0.1/media");
        DownloadListener download = shadowOf(page).getDownloadListener();
        // A playlist with the HLS MIME type is expected to go to an ACTION_VIEW intent carrying
        // the URL and type, not to the download service.
        download.onDownloadStart("http://127.0.0.1/live/index.m3u8", "Agent/1", "", "application/vnd.apple.mpegURL", 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/live/index.m3u8"), player.getData());
        assertEquals("application/vnd.apple.mpegURL", player.getType());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With downloads not blocked and the Wi-Fi-only flag "wifeSwitch" on, a cellular
        // connection must stop the download with a notice.
        MainActivity.settings.putBoolean("downloadBlockSwitch", false);
        MainActivity.settings.putBoolean("wifeSwitch", true);
        wifi(activity, false);
        download.onDownloadStart("http://127.0.0.1/media/clip.mp4", "Agent/1", "", "video/mp4", 0);
        assertEquals(activity.getString(R.string.WiFi_block_notice), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        wifi(activity, true);
        // On Wi-Fi the same call starts the service without any dialog being tapped. The content
        // length of 0 passed here shows up as an estimated size of -1.
        download.onDownloadStart("http://127.0.0.1/media/clip.mp4", "Agent/1", "", "video/mp4", 0);
        HlsDownloadItem item = (HlsDownloadItem) shadowOf(activity.getApplication()).getNextStartedService().getSerializableExtra("data");
        assertEquals("clip.mp4", item.getFileName());
        assertEquals(-1, item.getEstimatedSize());
        assertTrue(item.isPrepared());
    }

    @Test
    public void blobDownloadIsReadInThePageAndSavedFromItsDataUrl() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.settings.putBoolean("downloadBlockSwitch", false);
        AppState page = openPage(activity, "http://127.0.0.1/editor");
        // A blob URL is only readable inside the page, so the expected outcome is a download_ready
        // toast and an evaluated script naming the quoted blob URL, with no service started.
        shadowOf(page).getDownloadListener().onDownloadStart("blob:http://127.0.0.1/0c4e", "Agent/1",
                "attachment; filename=\"notes.txt\"", "text/plain", 5);
        assertEquals(activity.getString(R.string.download_ready), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("'blob:http://127.0.0.1/0c4e'"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // The page's script hands the blob back through the bridge as a data: URL.
        Object bridge = shadowOf(page).getJavascriptInterface("browser");
        // The bridge method is looked up by reflection and made accessible, so it can be called
        // the way the page's script would call it, without depending on its visibility.
        java.lang.reflect.Method blob = bridge.getClass().getDeclaredMethod("blob", String.class);
        blob.setAccessible(true);
        // The data: URL is decoded and written under the filename the earlier onDownloadStart
        // gave. The final assertion expects its payload as the file's text.
        blob.invoke(bridge, "data:text/plain;base64,aGVsbG8=");
        idle();
        File saved = new File(MainActivity.settings.getDownloadPath(), "notes.txt");
        // The loop polls up to 50 times, 100 ms apart (about 5 s), idling the main looper each
        // time so the save can finish and post its result toast.
        for (int i = 0; i < 50 && !activity.getString(R.string.down_result_text).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals(activity.getString(R.string.down_result_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkMenuDownloadsTheLinkThroughTheDownloadFlow() {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppState page = openPage(activity, "http://127.0.0.1/list");
        String link = "http://127.0.0.1/files/archive.zip";
        // focusedHref is what the PageHost shadow puts into the requestFocusNodeHref reply, so the
        // link menu receives this URL as the long-pressed link.
        Browsing.PageHost.focusedHref = link;
        shadowOf(page).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        longClick(page);
        idle();
        // content3 is the menu entry that starts the download. It goes through the naming dialog,
        // and the MIME type is expected to come from the ".zip" extension.
        tapIn(ShadowDialog.getLatestDialog(), R.id.content3);
        DownloadNameDialog dialog = (DownloadNameDialog) ShadowDialog.getLatestDialog();
        assertEquals("archive.zip", ((EditText) dialog.findViewById(R.id.fileName)).getText().toString());
        tapIn(dialog, R.id.ok);
        HlsDownloadItem item = (HlsDownloadItem) shadowOf(activity.getApplication()).getNextStartedService().getSerializableExtra("data");
        assertEquals(link, item.getUrl());
        assertEquals("application/zip", item.getMimeType());
    }

    @Test
    public void savingAPageImageFetchesItWithThePagesHeaders() throws Exception {
        // The body is served unchanged and compared byte for byte with the saved file.
        final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        final AtomicReference<String> referer = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress when
        // building the image URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            referer.set(exchange.getRequestHeaders().getFirst("Referer"));
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            MainActivity activity = start();
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppState page = openPage(activity, "http://127.0.0.1/album");
            String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/cat.png";
            // Registering the image request with the page's Referer is what the server's recorded
            // header must later match, so the image fetch reuses the headers seen for that URL.
            client(page).shouldInterceptRequest(page, request(image, "image/webp,*/*", "GET", false, "Referer", "http://127.0.0.1/album"));
            saveImage(page, image);
            File saved = new File(MainActivity.settings.getDownloadPath(), "cat.png");
            assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
            assertEquals("http://127.0.0.1/album", referer.get());
            // saved, though this host's media store refuses the gallery entry
            assertEquals("✓", ShadowToast.getTextOfLatestToast());

            // No context matches "/gone/", so the server answers 404. No file may be written, and
            // the failure toast must appear.
            saveImage(page, "http://127.0.0.1:" + server.getAddress().getPort() + "/gone/dog.png");
            assertFalse(new File(MainActivity.settings.getDownloadPath(), "dog.png").exists());
            assertEquals(activity.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
