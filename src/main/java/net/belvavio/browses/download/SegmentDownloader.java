/*
 * Downloads one byte range of an HLS item into a per-segment temp file in the app cache, then
 * appends that file to the item's output file in segment order. configure must set the item,
 * segment index and range before run is called. Several downloaders share one HlsDownloadItem:
 * they add to its byte counters and per-segment list, and they use its segment index as a turn
 * counter, so each waits until its own index comes up before appending and then advances it. Any
 * exception hides and cancels the whole item.
 */
package net.belvavio.browses.download;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.TlsSocketFactory;

class SegmentDownloader implements Runnable {
    private HlsDownloadItem task;
    private long rangeStart;
    private String rangeEnd;
    private int segmentIndex;
    private final URL url;
    private final BrowserUtils browserUtils;
    private final NotificationManager notificationManager;

    /**
     * The URL is fixed per instance; the item and byte range come later through configure.
     */
    SegmentDownloader(DownloadManager downloadManager, URL url) {
        notificationManager = downloadManager.getNotificationManager();
        browserUtils = downloadManager.getFileUtils();
        downloadManager.getSslSocketFactory();
        this.url = url;
    }
    /**
     * Streams the second file onto the end of the first in 4 KB reads, using an append-mode output
     * stream. The second file is deleted only when del is true. An IOException is rethrown
     * unchecked, and run's catch turns it into a cancel.
     */
    private synchronized void appendFile(File first, File second, boolean del) {
        BufferedInputStream in = null;
        FileInputStream fs = null;
        FileOutputStream bfs = null;
        try {
            bfs = new FileOutputStream(first, true);
            fs = new FileInputStream(second);
            in = new BufferedInputStream(fs);
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) bfs.write(buff, 0, len);
            if (del && second.exists()) second.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                bfs.close();
                fs.close();
                in.close();
            } catch (IOException ignored) { }
        }
    }
    /**
     * The end value goes into the Range header exactly as given, after the dash, so an empty
     * string asks for an open range such as "bytes=100-".
     */
    public void configure(HlsDownloadItem item, int segment, long start, String end) {
        task = item;
        rangeStart = start;
        rangeEnd = end;
        segmentIndex = segment;
    }

    @Override
    public void run() {
        if (task.isCanceled()) return;
        int percent = -1;
        long lastUiUpdate = 0;
        try {
            // The temp name combines the item's download id and this segment index, so a
            // rerun of the same segment finds its earlier partial file.
            File tempFile = new File(browserUtils.getContext().getCacheDir(), "dl_" + task.getDownloadId() + "_" + segmentIndex);
            RandomAccessFile randomFile = new RandomAccessFile(tempFile, "rw");
            // Seeking to the current length makes new bytes follow any partial data left by an
            // earlier run.
            randomFile.seek(tempFile.length());
            HttpURLConnection connection;
            // Only a URL starting with "http:" gets a plain connection. Every other URL is cast to
            // HttpsURLConnection and uses the TLS socket factory.
            if(url.toString().startsWith("http:")) connection = (HttpURLConnection) url.openConnection();
            else {
                HttpsURLConnection httpsconn = (HttpsURLConnection) url.openConnection();
                httpsconn.setSSLSocketFactory(TlsSocketFactory.getSocketFactory());
                connection = httpsconn;
            }
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            Map<String, String> headers = task.getHeaders();
            if(headers != null) for(String name : headers.keySet()) connection.setRequestProperty(name, headers.get(name));

            // These three are set after the item's headers, so they replace any header of the same
            // name.
            connection.setRequestProperty("User-Agent", task.getUserAgent());
            connection.setRequestProperty("Cookie", BrowserUtils.getCookie(url.toString()));
            connection.setRequestProperty("Range", "bytes=" + this.rangeStart +"-" +this.rangeEnd);

            InputStream input = connection.getInputStream();
            ArrayList<String> playlists = task.getSegmentUrls();
            ArrayList<Long> playlengths = task.getSegmentStarts();

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                // If the temp file vanishes mid-read, the throw reaches the catch and cancels the
                // item.
                if(!tempFile.exists()) throw new Exception();
                // After this break, the streams still close. The wait loop below then exits at
                // once because the item is canceled.
                if(task.isCanceled()) break;
                randomFile.write(buffer, 0, bytesRead);

                int index = segmentIndex;
                // Adds the bytes to this segment's slot in the per-segment list and to the
                // item-wide total.
                playlengths.set(index, playlengths.get(index) + bytesRead);
                task.setDownloadedBytes(task.getDownloadedBytes() + bytesRead);
                long finishSegs = segmentIndex + 1;
                // Progress counts finished segments, not bytes. Segment 4 of 10 URLs gives (5 /
                // 10) * 100 = 50.
                int temp = (int) ((double) finishSegs / playlists.size() * 100);
                if (temp > percent) {
                    // The notification updates at most once per 200 ms, but 100 percent is always
                    // shown.
                    if ((lastUiUpdate + 200) < System.currentTimeMillis() || temp == 100) {
                        lastUiUpdate = System.currentTimeMillis();
                        NotificationCompat.Builder builder = task.getNotificationBuilder();
                        builder.setProgress(100, temp, false);
                        builder.setContentText(browserUtils.formatSize(task.getDownloadedBytes()));
                        notificationManager.notify(task.getDownloadId(), task.getNotificationBuilder().build());
                    }
                    percent = temp;
                }
            }
            connection.disconnect();
            randomFile.close();
            input.close();
            // Polls every 100 ms until the item's segment index equals this segment's index. It
            // then appends and advances the index, which releases the next segment. A cancel or
            // save ends the wait without appending.
            while(true) {
                if(task.isCanceled()) break;
                if(task.isSaved()) break;
                if(task.getFile().exists()) {
                    if(task.getSegmentIndex() == segmentIndex) {
                        appendFile(task.getFile(), tempFile, true);
                        task.setSegmentIndex(segmentIndex +1);
                        break;
                    } else Thread.sleep(100);
                } else {
                    // A missing output file marks the item resumable before the catch cancels it.
                    task.setResumable(true);
                    throw new Exception();
                }
            }
        }
        catch (Exception e) {
            task.setHidden(true);
            task.setCanceled(true);
        }
    }
}
