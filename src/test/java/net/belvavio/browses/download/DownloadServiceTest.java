/*
 * Drives downloads end to end under Robolectric against an HttpServer bound to a free port on
 * 127.0.0.1. Each test registers handlers that serve generated bytes. Some handlers pause on a
 * latch, drop the connection part way or redirect, and then the test starts DownloadService with
 * an HlsDownloadItem. waitFor idles the main looper and hands every service intent the app started
 * back to the same ServiceController. Because of that, notification actions tapped through
 * DownloadReceiver reach the service as they would on a device. The tests then check the bytes in
 * the public Downloads directory, the Range headers the server saw, the notification text and
 * progress, and whether the service stopped itself.
 */
package net.belvavio.browses.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.belvavio.browses.DownloadService;
import net.belvavio.browses.LockerActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.TlsSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Downloads through DownloadService, DownloadManager and DownloadReceiver from an HTTP server on
 * 127.0.0.1. The intents the app sends to the service are delivered to it as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private HttpServer server;
    private String base;
    /**
     * Holds one "path Range" entry per request, in arrival order; a request without the header is
     * recorded as "path null". The list is synchronized because handlers add to it on the server's
     * pool threads while the test thread reads it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    /**
     * Created by the first startDownload and then reused, so every later intent, including those
     * sent back by waitFor, goes to the same service instance.
     */
    private ServiceController<DownloadService> service;
    /**
     * Goes up by one for each startCommand, so each start carries a new id as the system would
     * give.
     */
    private int startId;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets handlers run side by side. In the HLS test the first segment sleeps
        // for 500 ms while the other segments are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The port is read back after start because it was chosen by the system.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops right away, with no grace period for exchanges still open, such as one blocked on
        // a latch.
        server.stop(0);
    }

    private static byte[] body(int size, int seed) {
        byte[] b = new byte[size];
        // The bytes repeat with position and vary with seed, so a shifted or misplaced chunk fails
        // the array comparison. For example, seed 1 at i = 40 gives 281, which the cast wraps to
        // 25.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    /** Serves data, honouring "Range: bytes=N-" with a 206; the writer sends the (partial) body. */
    private void serve(String path, byte[] data, Writer writer) {
        server.createContext(path, exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(path + " " + range);
            // The regex keeps only the start offset, so "bytes=50000-" gives 50000. A missing
            // header gives 0, which means the whole body.
            long start = range != null ? Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
            byte[] part = Arrays.copyOfRange(data, (int) start, data.length);
            // A 206 is sent only for a nonzero start, and the declared length is what remains. For
            // 200000 bytes from 50000 on, the length is 150000.
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, part.length);
            try (OutputStream out = exchange.getResponseBody()) {
                writer.write(exchange, out, part);
            } catch (InterruptedException e) {
                // The handler can throw only IOException, so an interrupt while a writer waits is
                // wrapped in one.
                throw new IOException(e);
            }
        });
    }

    /**
     * Lets each test decide how the part goes out, for example in two writes around a latch, or
     * after a delay.
     */
    interface Writer {
        void write(HttpExchange exchange, OutputStream out, byte[] part) throws IOException, InterruptedException;
    }

    /**
     * Sends the whole part in one write.
     */
    private static final Writer PLAIN = (exchange, out, part) -> out.write(part);

    /** The item as the browser's download listener builds it for a file link. */
    private HlsDownloadItem fileItem(String path, String name, long size) {
        // The estimated size is passed through unchanged; the HLS test uses -1 because the
        // playlist fills in segment data later.
        HlsDownloadItem item = new HlsDownloadItem();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        item.setUrl(base + path);
        item.setFileName(name);
        item.setMimeType("video/mp4");
        item.setEstimatedSize(size);
        item.setUserAgent("TestAgent");
        item.setHeaders(headers);
        return item;
    }

    private void startDownload(HlsDownloadItem item) {
        Intent intent = new Intent(app, DownloadService.class).putExtra("data", item);
        // The service is built and created only on the first call. Later calls reuse it, so one
        // service tracks several downloads.
        if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers what the app sent to the service and runs the main looper until done holds. */
    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Fails after 15 seconds of real time rather than hanging the run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Runs the work that was posted to the main thread, such as notification updates from
            // the download threads.
            ShadowLooper.idleMainLooper();
            // Drains every service start the app made since the last pass, including intents from
            // DownloadReceiver taps. Each one must target DownloadService and is delivered with a
            // fresh start id.
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
                assertEquals(DownloadService.class.getName(), sent.getComponent().getClassName());
                service.withIntent(sent).startCommand(0, ++startId);
            }
            // Gives the download and server threads real time to move between polls.
            Thread.sleep(20);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification shown() {
        StatusBarNotification[] active = notifications().getActiveNotifications();
        // Returns null unless exactly one notification is active, so checks built on it hold only
        // while a single download is shown.
        return active.length == 1 ? active[0].getNotification() : null;
    }

    private String shownText() {
        Notification n = shown();
        // A missing text turns into the string "null" through String.valueOf, so equality checks
        // against a real message simply fail and keep waiting.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Taps a notification action (by its title) or, with null, the notification itself. */
    private void tap(String action) {
        Notification n = shown();
        // With a null action, the notification's content intent is used. Otherwise, the last
        // action whose title matches is used, and an absent one fails the test.
        PendingIntent pending = n.contentIntent;
        if (action != null) {
            pending = null;
            for (Notification.Action a : n.actions) if (a.title.toString().equals(action)) pending = a.actionIntent;
            assertNotNull("no action " + action + " on the notification", pending);
        }
        // The PendingIntent must be a broadcast. Its saved intent is handed straight to a new
        // DownloadReceiver, because the shadow only records the PendingIntent and does not send
        // it.
        assertTrue(shadowOf(pending).isBroadcastIntent());
        new DownloadReceiver().onReceive(app, shadowOf(pending).getSavedIntent());
    }

    @Test
    public void fileDownloadShowsProgressThenCompletesAndItsNotificationOpensTheLocker() throws Exception {
        // 300000 bytes, of which the handler sends the first 100000 and then waits for the test.
        byte[] data = body(300_000, 1);
        CountDownLatch firstPartSeen = new CountDownLatch(1);
        serve("/clip.mp4", data, (exchange, out, part) -> {
            out.write(part, 0, 100_000);
            out.flush();
            firstPartSeen.await(10, TimeUnit.SECONDS);
            out.write(part, 100_000, part.length - 100_000);
        });
        startDownload(fileItem("/clip.mp4", "clip.mp4", data.length));
        // Right after the start command, the foreground notification already carries the file name
        // as its title.
        assertEquals("clip.mp4", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Waits until some progress is shown while the server is still held after the first 100000
        // bytes.
        waitFor("progress", () -> shown() != null && shown().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(100, shown().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // At most 100000 of 300000 bytes can have arrived, which is about 33.3 percent, so
        // progress may be at most 34 out of the 100 maximum.
        assertTrue(shown().extras.getInt(Notification.EXTRA_PROGRESS) <= 34);
        // Releases the handler to send the remaining 200000 bytes.
        firstPartSeen.countDown();

        String complete = app.getString(R.string.download_complete);
        waitFor("completion", () -> complete.equals(shownText()));
        File file = new File(downloads(), "clip.mp4");
        // The saved file must match the served bytes exactly, which proves the two writes were
        // joined in order.
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // the "complete" intent reached the service, which stopped with nothing left to do
        waitFor("service stop", () -> shadowOf(service.get()).isStoppedBySelf());

        // Taps the completed notification itself. That opens LockerActivity with the download flag
        // and the item's mime type.
        tap(null);
        Intent locker = shadowOf(app).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), locker.getComponent().getClassName());
        assertTrue(locker.getBooleanExtra("download", false));
        assertEquals("video/mp4", locker.getStringExtra("mimeType"));
        // FLAG_ACTIVITY_NEW_TASK must be set, as Android requires when an activity is started from
        // a context that is not an activity.
        assertTrue((locker.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static File downloads() {
        // Saved files are looked for in the public Downloads directory.
        return android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void stopThenResumeContinuesWithARangeAndCancelRemovesTheDownload() throws Exception {
        byte[] data = body(200_000, 2);
        CountDownLatch release = new CountDownLatch(1);
        serve("/movie.mp4", data, (exchange, out, part) -> {
            // Only the first request gets the whole body as its part. A resumed request with
            // "bytes=50000-" gets a shorter part that starts at the resume point.
            if (part.length == data.length) {
                // the first request: part of the body, then it waits for the test
                out.write(part, 0, 50_000);
                out.flush();
                // Keeps the first transfer stalled after 50000 bytes until the test has pressed
                // stop.
                release.await(10, TimeUnit.SECONDS);
            }
            // The first request sends the remaining 150000 bytes from offset 50000. A resumed
            // request sends its whole part from offset 0.
            out.write(part, part.length == data.length ? 50_000 : 0, part.length == data.length ? part.length - 50_000 : part.length);
        });
        startDownload(fileItem("/movie.mp4", "movie.mp4", data.length));
        File file = new File(downloads(), "movie.mp4");
        // Waits until exactly the first 50000 bytes are on disk before stopping the download.
        waitFor("the first part", () -> file.length() == 50_000);

        tap(app.getString(R.string.stop));
        String stopped = app.getString(R.string.download_stopd);
        waitFor("the stopped state", () -> stopped.equals(shownText()));
        // Releases the stalled handler after the stop. The 300 ms sleep leaves time for any late
        // write to show up in the file length.
        release.countDown();
        Thread.sleep(300);
        assertEquals("a stopped download writes no more", 50_000, file.length());
        // After a stop, the second action of the notification becomes resume.
        assertEquals(app.getString(R.string.resume), shown().actions[1].title.toString());

        tap(app.getString(R.string.resume));
        String complete = app.getString(R.string.download_complete);
        waitFor("completion", () -> complete.equals(shownText()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The first request also carries a Range header, "bytes=0-". Resuming asks only for what
        // is missing, from offset 50000.
        assertEquals(Arrays.asList("/movie.mp4 bytes=0-", "/movie.mp4 bytes=50000-"), ranges);

        // cancel: a second download is stopped at once and its notification goes away
        CountDownLatch never = new CountDownLatch(1);
        // This handler writes 50000 bytes and then waits up to 3 seconds without sending the rest,
        // so the download is still running when it is cancelled.
        serve("/other.mp4", data, (exchange, out, part) -> {
            out.write(part, 0, 50_000);
            out.flush();
            never.await(3, TimeUnit.SECONDS);
        });
        startDownload(fileItem("/other.mp4", "other.mp4", data.length));
        File other = new File(downloads(), "other.mp4");
        waitFor("the first part", () -> other.length() == 50_000);
        // Two notifications are active: the completed movie one and the running other.mp4 one.
        // That is why shown() cannot be used here.
        assertEquals(2, notifications().getActiveNotifications().length);
        StatusBarNotification running = null;
        for (StatusBarNotification n : notifications().getActiveNotifications())
            if (n.getNotification().extras.getString(Notification.EXTRA_TITLE).equals("other.mp4")) running = n;
        // The first action of a running download's notification is the cancel action.
        PendingIntent cancel = running.getNotification().actions[0].actionIntent;
        new DownloadReceiver().onReceive(app, shadowOf(cancel).getSavedIntent());
        // Cancelling removes only the running download's notification and leaves the completed
        // one.
        waitFor("the cancel", () -> notifications().getActiveNotifications().length == 1);
        never.countDown();
        // With nothing left to do, the service stops itself once the stalled handler is released.
        waitFor("service stop", () -> shadowOf(service.get()).isStoppedBySelf());
        Thread.sleep(300);
        // After a further 300 ms, the cancelled notification has still not come back.
        assertEquals(1, notifications().getActiveNotifications().length);
    }

    @Test
    public void aMovedFileIsFollowedAndItsDownloadCompletes() throws Exception {
        byte[] data = body(50_000, 5);
        serve("/new.mp4", data, PLAIN);
        server.createContext("/old.mp4", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/new.mp4");
            // A 302 with length -1 sends no body, only the Location header pointing at the served
            // file.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // The item asks for /old.mp4 but is saved under its own file name, moved.mp4.
        startDownload(fileItem("/old.mp4", "moved.mp4", data.length));
        String complete = app.getString(R.string.download_complete);
        waitFor("completion", () -> complete.equals(shownText()));
        assertArrayEquals(data, Files.readAllBytes(new File(downloads(), "moved.mp4").toPath()));
        waitFor("service stop", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aBrokenTransferIsRetriedWithARangeForTheRest() throws Exception {
        byte[] data = body(120_000, 3);
        server.createContext("/song.mp3", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add("/song.mp3 " + range);
            // The first request is answered with a 200, and a retried one with a 206 for the rest.
            if (range.equals("bytes=0-")) {
                // a streamed reply whose connection drops after 40000 bytes
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(data, 0, 40_000);
                exchange.getResponseBody().flush();
                // Throwing from the handler cuts the exchange without finishing the chunked body.
                throw new IOException("connection lost");
            }
            int start = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            // Sends the 206 with only the bytes after the requested offset. For "bytes=40000-"
            // that is 80000 bytes.
            exchange.sendResponseHeaders(206, data.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, start, data.length - start);
            }
        });
        startDownload(fileItem("/song.mp3", "song.mp3", data.length));
        String complete = app.getString(R.string.download_complete);
        waitFor("completion", () -> complete.equals(shownText()));
        assertArrayEquals(data, Files.readAllBytes(new File(downloads(), "song.mp3").toPath()));
        // Shows that exactly one retry was made, and that it asked for the bytes after the 40000
        // already received.
        assertEquals(Arrays.asList("/song.mp3 bytes=0-", "/song.mp3 bytes=40000-"), ranges);
    }

    @Test
    public void hlsStreamIsFetchedSegmentBySegmentAndJoinedInOrder() throws Exception {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        for (int i = 0; i < 4; i++) {
            // The segments are 20000 to 20003 bytes long with seeds 0, 10, 20 and 30, so each has
            // a distinct length and content. joined collects them in playlist order.
            byte[] segment = body(20_000 + i, 10 * i);
            joined.write(segment);
            // The first segment is delayed by 500 ms so that it finishes last. The joined file
            // must still follow playlist order, not arrival order.
            int delay = i == 0 ? 500 : 0;
            serve("/hls/seg" + i + ".ts", segment, (exchange, out, part) -> {
                // the first segment arrives last
                Thread.sleep(delay);
                out.write(part);
            });
            // Segment entries are relative names, so they resolve against the playlist's own /hls/
            // path.
            playlist.append("#EXTINF:2.0,\nseg").append(i).append(".ts\n");
        }
        playlist.append("#EXT-X-ENDLIST\n");
        serve("/hls/index.m3u8", playlist.toString().getBytes("UTF-8"), PLAIN);

        // as the media scan prepares a found playlist
        HlsDownloadItem item = fileItem("/hls/index.m3u8", "stream", -1);
        item.setFileType("m3u8");
        // After prepare reads the playlist, the item holds four segment URLs and its type changes
        // from m3u8 to ts.
        item.prepare(TlsSocketFactory.getInstance());
        assertEquals(4, item.getSegmentUrls().size());
        assertEquals("ts", item.getFileType());

        startDownload(item);
        String complete = app.getString(R.string.download_complete);
        waitFor("completion", () -> complete.equals(shownText()));
        // The single output file is the item's name with the ts type, and it must equal all four
        // segments joined in order.
        assertArrayEquals(joined.toByteArray(), Files.readAllBytes(new File(downloads(), "stream.ts").toPath()));
        // Segment files are kept in the cache directory with names that start with "dl_", and none
        // may be left after they have been appended.
        File[] left = app.getCacheDir().listFiles((dir, name) -> name.startsWith("dl_"));
        assertEquals("segment files are removed once appended", 0, left.length);
    }
}
