/*
 * Downloads files for a browser on background threads and reports each transfer through its own
 * notification. addDownload picks a unique file name in the download directory and builds a
 * notification with cancel and stop actions. It then stores the item by id in a shared map and
 * calls runDownload, which runs download on a new thread. download either streams one URL into a
 * RandomAccessFile, resuming with a Range header and following redirects by recursion, or hands
 * segment lists to downloadHls, which queues SegmentDownloader tasks on a per-id pool. The finally
 * blocks read the item's canceled, hidden and resumable flags to choose between notifyFinished,
 * notifyPaused and sendCancel. pauseDownload and cancelDownload flip those flags, and the transfer
 * loops poll them.
 */
package net.belvavio.browses.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import net.belvavio.browses.DownloadService;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.TlsSocketFactory;
import net.belvavio.browses.utils.BrowserUtils;

public class DownloadManager {

    /**
     * Items keyed by download id, added by addDownload and removed by cancelDownload; pause,
     * resume and cancel only act on ids found here.
     */
    private final Map<Integer,HlsDownloadItem> downloads = new HashMap<>();
    private final NotificationManager notificationManager;
    /**
     * One segment pool per download id, replaced on each downloadHls call and shut down in its
     * finally block or through shutdownExecutor.
     */
    private final Map<Integer, ThreadPoolExecutor> executors = new HashMap<>();
    private final TlsSocketFactory sslSocketFactory;
    private final BrowserUtils fileUtils;
    private final Context context;
    private final File downloadDir;
    /**
     * Matches a byte range written as length@offset, each part 1 to 10 digits; group 1 is the
     * length, group 2 the offset.
     */
    private final Pattern rangePattern = Pattern.compile("^([0-9]{1,10})@([0-9]{1,10})$");
    public  DownloadManager(Context context) {
        this.context = context;
        fileUtils = new BrowserUtils(context);
        sslSocketFactory = TlsSocketFactory.getInstance();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        downloadDir = new File(fileUtils.getDownloadPath());
        // On Android O and later the channel must exist before any notification using its id is
        // posted, so it is created once here.
        createChannel();
    }

    /**
     * Returns the item when the transfer finished or was paused, the recursive result after a
     * redirect, and null otherwise; retry adds a Range header that resumes from the file's current
     * length.
     */
    private HlsDownloadItem download(final HlsDownloadItem item, boolean retry){
        if(item.getSegmentUrls() != null && item.getSegmentUrls().size() > 0) return downloadHls(item);
        String extension = item.getFileType() != null ? ("." + item.getFileType()) : "";
        final File file = new File(item.getDirectory(), item.getFileName() + extension);
        item.setFile(file);
        // Cleared only on the redirect and error-restart branches, where a nested call has already
        // posted its own notifications, so the finally block stays silent.
        boolean isComplete = true;
        item.setCanceled(false);
        item.setHidden(false);
        try {
            RandomAccessFile output = new RandomAccessFile(file, "rw");
            // Existing bytes on disk form the resume offset; with 1048576 bytes present the Range
            // header becomes bytes=1048576-.
            long totalBytes = output.length();
            long total = 0;
            URL url = new URL(item.getUrl());
            HttpURLConnection urlConnection;
            if(item.getUrl().startsWith("http:"))
                urlConnection = (HttpURLConnection) url.openConnection();
            else {
                HttpsURLConnection conn;
                conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(sslSocketFactory);
                urlConnection = conn;
            }
            // Redirects are handled by hand below: the Location value replaces the item URL and
            // the request is rebuilt, including the cookie for the new URL.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            Map<String, String> requestProperties = item.getHeaders();
            if (requestProperties != null) {
                // A Content-Type entry in the item's headers switches the method to POST; no
                // request body is written here.
                if(requestProperties.containsKey("Content-Type"))
                    urlConnection.setRequestMethod("POST");
                for (String key : requestProperties.keySet()) {
                    urlConnection.setRequestProperty(key, requestProperties.get(key));
                }
            }
            if(retry) urlConnection.setRequestProperty("Range", "bytes=" + totalBytes + "-");
            urlConnection.setRequestProperty("Cookie", BrowserUtils.getCookie(url.toString()));
            urlConnection.setRequestProperty("User-Agent", item.getUserAgent());
            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();
            // Only 301, 302 and 303 count as redirects; other status codes fall through to the
            // branches below.
            if(statusCode >= 300 && (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_SEE_OTHER)){
                isComplete = false;
                item.setUrl(urlConnection.getHeaderField("Location"));
                // The recursive call handles notifications itself, so this frame sets isComplete
                // to false to avoid notifying a second time and passes on the recursive result.
                return download(item, true);
            } else if(statusCode >= 400 && retry){
                // An error status on a ranged request restarts the transfer without Range; that
                // call notifies by itself, and null tells runDownload to do nothing more.
                isComplete = false;
                download(item, false);
                return null;
            } else if(statusCode == HttpURLConnection.HTTP_OK){
                // A 200 means the whole body is coming, so the file is overwritten from offset 0
                // and the counter reset; any other status appends at the old end.
                output.seek(0);
                total = 0;
                item.setDownloadedBytes(0);
            } else {
                output.seek(totalBytes);
                total = totalBytes;
            }
            InputStream inputStream;
            // The request offered gzip and deflate, so the body is unwrapped to match the encoding
            // the server reports.
            String contentEncoding = urlConnection.getContentEncoding();
            if(contentEncoding != null)
                if (contentEncoding.equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(urlConnection.getInputStream());
                } else if(contentEncoding.equalsIgnoreCase("deflate")){
                    inputStream = new InflaterInputStream(urlConnection.getInputStream());
                } else
                    inputStream = urlConnection.getInputStream();
            else
                inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[4096];
            int len;
            // progress2 holds the last percent pushed to the bar and time the last post;
            // notifications go out at most every 500 ms, except at 100 percent.
            int progress2 = -1;
            long time = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                // The file vanishing mid-transfer marks the item resumable and aborts; the finally
                // block then asks the service to cancel and returns null.
                if(!file.exists()) {
                    item.setResumable(true);
                    throw new Exception();
                }
                // A cancel leaves the loop normally; the finally block then returns null unless
                // the item is also hidden.
                if(item.isCanceled()) break;
                output.write(buffer, 0, len);
                total += len;
                // Percent of the estimated size: 2500000 of 10000000 bytes gives 25.
                int progress = (int) ((double) total / item.getEstimatedSize() * 100);
                item.setDownloadedBytes(total);
                if(time + 500 < System.currentTimeMillis() || progress == 100) {
                    time = System.currentTimeMillis();
                    if(progress2 != progress) {
                        item.getNotificationBuilder().setProgress(100, progress, false);
                        progress2 = progress;
                    }
                    item.getNotificationBuilder().setContentText(fileUtils.formatSize(total));
                    notificationManager.notify(item.getDownloadId(), item.getNotificationBuilder().build());
                }
            }
            urlConnection.disconnect();
            output.close();
            inputStream.close();
        } catch (Exception ignored){
            // Any failure is recorded as canceled plus hidden, which the finally block turns into
            // notifyPaused and runDownload treats as retryable.
            item.setCanceled(true);
            item.setHidden(true);
        } finally {
            // Returns inside finally take the place of any earlier return and of any exception.
            if(isComplete) {
                if(item.isResumable()) {
                    sendCancel(item.getDownloadId());
                    return null;
                }
                if (!item.isCanceled()){
                    notifyFinished(item);
                    return item;
                }
                else {
                    if (item.isHidden()){
                        notifyPaused(item);
                        return item;
                    }
                }
            }
        }
        // Null means the caller has nothing more to do, either because of a retry hand-off or
        // because the user canceled.
        return null;
    }
    /**
     * Runs download on a fresh thread and acts on its result: null or a saved item ends the
     * thread, a finished one gets notifyComplete, and a hidden failure is retried.
     */
    private void runDownload(final HlsDownloadItem item){
        new Thread(){
            @SuppressLint("RestrictedApi")
            @Override
            public void run() {
                HlsDownloadItem item1 = download(item, true);
                if (item1 == null) return;
                if (item1.isSaved()) return;
                if (item1.isCanceled()){
                    // Only unprepared, hidden failures are retried, up to five times: errorCount 0
                    // through 4 each add one retry, and at 5 the item is shown as stopped.
                    if (!item1.isPrepared() && item1.isHidden() && item1.getErrorCount() < 5){
                        item1.setErrorCount(item1.getErrorCount()+1);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ignored) {
                        } finally {
                            // In finally so the retry starts even when the two-second sleep is
                            // interrupted; the same item object goes to the new thread.
                            runDownload(item);
                        }
                    }
                    else
                        notifyStopped(item1);
                } else {
                    if(! item1.isHidden())
                        notifyComplete(item1);
                }
            }
        }.start();
    }

    /**
     * Marks the item finished, reposts its notification as dismissable and tells DownloadService
     * the id completed.
     */
    @SuppressLint("RestrictedApi")
    private void notifyComplete(HlsDownloadItem item) {
        NotificationCompat.Builder b = item.getNotificationBuilder();
        b.setAutoCancel(true);
        item.setFinished(true);
        notificationManager.notify(item.getDownloadId(), b.build());
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("complete", item.getDownloadId());
        context.startService(intent);
    }
    /**
     * Swaps the stop action for a resume action; request code id+3 keeps it apart from the id,
     * id+1 and id+2 codes made in addDownload.
     */
    @SuppressLint("RestrictedApi")
    private synchronized void notifyStopped(HlsDownloadItem item){
        Intent stops = new Intent(context, DownloadReceiver.class);
        stops.putExtra("Continue", item.getDownloadId());
        PendingIntent pendingStops = PendingIntent.getBroadcast(context, item.getDownloadId()+3, stops, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action conn = new NotificationCompat.Action.Builder(R.drawable.non, context.getString(R.string.resume), pendingStops).build();
        NotificationCompat.Builder b = item.getNotificationBuilder();
        // Index 0 holds the cancel action from addDownload, so only the second action is replaced.
        if (b.mActions.size() > 1)
            b.mActions.remove(1);
        b.setContentText(context.getString(R.string.download_stopd));
        b.setAutoCancel(false);
        b.addAction(conn);
        item.setFinished(false);
        notificationManager.notify(item.getDownloadId(), b.build());
    }
    /**
     * Waits for any earlier pool for this id to drain before starting a new one; an interruption
     * there shuts that pool down at once and returns null.
     */
    private HlsDownloadItem downloadHls(final HlsDownloadItem item) {
        if(executors.containsKey(item.getDownloadId())) {
            ThreadPoolExecutor executor = executors.get(item.getDownloadId());
            try {
                // shutdown stops new work but lets queued segment tasks run, and the loop checks
                // every second until they end.
                while(!executor.awaitTermination(1, TimeUnit.SECONDS)){
                    if(!executor.isShutdown()) executor.shutdown();
                }
            }catch (Exception e){
                executor.shutdownNow();
                return null;
            }
        }
        // Five fixed threads over an unbounded queue, so every pending segment can be queued at
        // once and at most five transfer together.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(5,5,10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executors.put(item.getDownloadId(), executor);
        // Three lists indexed by segment: URL, size in bytes, and bytes already fetched for that
        // segment.
        ArrayList<String> url = item.getSegmentUrls();
        ArrayList<Long> length = item.getSegmentSizes();
        ArrayList<Long> ready = item.getSegmentStarts();
        String extension = item.getFileType() != null ? ("." + item.getFileType()) : "";
        final File file = new File(item.getDirectory(), item.getFileName() + extension);
        item.setFile(file);
        // Bytes already in the output file count as downloaded, so progress resumes from them.
        if(file.exists())item.setDownloadedBytes(file.length());
        item.setHidden(false);
        item.setCanceled(false);
        try{
            // Opening in rw mode creates the output file if absent before segments are appended.
            RandomAccessFile file1 = new RandomAccessFile(file, "rw");
            file1.seek(file.length());
            file1.close();
            for (int i = 0; i < url.size(); i++) {
                // Hidden means a failure elsewhere, so this throws into the pause path; a plain
                // cancel just stops queuing.
                if (item.isHidden())throw new Exception();
                if (item.isCanceled())break;
                URL downUrl = new URL(url.get(i));
                // When sizes are estimates and unknown, a probe request reads Content-Length;
                // getContentLength gives -1 when the header is absent.
                if(item.isSizeEstimated() && length.get(i) <= 0) {
                    HttpURLConnection urlConnection;
                    if (downUrl.toString().startsWith("http:")) {
                        urlConnection = (HttpURLConnection) downUrl.openConnection();
                    } else {
                        HttpsURLConnection conn;
                        conn = (HttpsURLConnection) downUrl.openConnection();
                        conn.setSSLSocketFactory(sslSocketFactory);
                        urlConnection = conn;
                    }
                    urlConnection.setConnectTimeout(10000);
                    Map<String, String> requestProperties = item.getHeaders();
                    if(requestProperties != null)
                        for (String key : requestProperties.keySet()) {
                            urlConnection.setRequestProperty(key, requestProperties.get(key));
                        }
                    urlConnection.setRequestProperty("User-Agent", item.getUserAgent());
                    urlConnection.setRequestProperty("Cookie", BrowserUtils.getCookie(downUrl.toString()));
                    length.set(i, (long) urlConnection.getContentLength());

                    urlConnection.disconnect();
                }
                // Segments before the append position are already in the output file; every
                // other segment is queued again. One whose bytes were all fetched but not yet
                // appended when the transfer stopped is fetched again from its start.
                if(i >= item.getSegmentIndex()){
                    if (length.get(i).equals(ready.get(i))) {
                        ready.set(i, 0L);
                        // The per-segment cache file named from the download id and index is
                        // removed so no partial bytes are reused.
                        new File(context.getCacheDir(), "dl_" + item.getDownloadId() + "_" + i).delete();
                    }
                    long start = 0;
                    String end = "";
                    if (item.getByteRanges().get(i) != null){
                        // byte range written as <length>@<offset>
                        Matcher matcher = rangePattern.matcher(item.getByteRanges().get(i));
                        // For 1000@5000 the start is 5000 and the inclusive end is 5999.
                        if (matcher.find() && matcher.groupCount() > 1){
                            start = Long.parseLong(matcher.group(2));
                            end = String.valueOf(Long.parseLong(matcher.group(1)) + start - 1);
                        }
                    } else {
                        // Without an explicit range the segment resumes from the bytes already
                        // fetched, and an empty end leaves the range open.
                        start = ready.get(i);
                    }
                    if (start < 0) start = 0;
                    SegmentDownloader task = new SegmentDownloader(this, downUrl);
                    // Each task gets the item, its index and its byte window before being queued
                    // on this id's pool.
                    task.configure(item, i, start, end);
                    executors.get(item.getDownloadId()).execute(task);
                }
            }
            // The segment index is advanced outside this method; polling every 200 ms ends when it
            // reaches the segment count or the item is canceled.
            while (!item.isCanceled() && url.size() != item.getSegmentIndex()){
                if(item.isHidden()) throw new Exception();
                Thread.sleep(200);
            }
        } catch (Exception e) {
            item.setCanceled(true);
            item.setHidden(true);
        } finally {
            // Shutting down lets already queued tasks finish while refusing new ones.
            if(executors.containsKey(item.getDownloadId()))
                executors.get(item.getDownloadId()).shutdown();
            if(item.isResumable()) {
                sendCancel(item.getDownloadId());
                return null;
            }
            if (!item.isCanceled()){
                notifyFinished(item);
                return item;
            }
            else{
                if(item.isHidden()){
                    notifyPaused(item);
                    return item;
                }
            }
            // Canceled but not hidden means a user cancel, so the caller has nothing left to do.
            return null;
        }
    }

    /**
     * Asks the media scanner to index the file, then loads a center-cropped bitmap at notification
     * large-icon size; get() blocks, and any failure yields null.
     */
    private Bitmap loadThumbnail(HlsDownloadItem item){
        try {
            Intent a = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(item.getFile()));
            context.sendBroadcast(a);
        } catch (Exception ignored){}
        int w = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int h = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        try {
            return Glide.with(context).asBitmap().load(item.getFile()).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).override(w, h).centerCrop()).submit().get();
        } catch (Throwable ignored){}
        return null;
    }
    /**
     * Asks DownloadService to cancel download k through a "cancel" extra.
     */
    private void sendCancel(int k){
        Intent intent1 = new Intent(context, DownloadService.class);
        intent1.putExtra("cancel", k);
        context.startService(intent1);
    }
    private void createChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id mediaDownloader must match the id given to each builder in addDownload; low
            // importance keeps the progress updates quiet.
            NotificationChannel notify  = new NotificationChannel("mediaDownloader", "Browser", NotificationManager.IMPORTANCE_LOW);
            notify.setDescription(context.getString(R.string.download_manager));
            notificationManager.createNotificationChannel(notify);
        }
    }
    @SuppressLint("RestrictedApi")
    private void notifyFinished(HlsDownloadItem item) {
        NotificationCompat.Builder b = item.getNotificationBuilder();
        // All actions are cleared, since cancel, stop and resume mean nothing once the file is
        // done.
        b.mActions.clear();
        if(!item.isCompleted()) {
            Bitmap b1 = loadThumbnail(item);
            // completed is set only when a bitmap loaded, so a failed thumbnail is tried again on
            // the next finish or pause.
            item.setCompleted(b1 != null);
            // Zero max and zero progress remove the progress bar from the notification.
            b.setProgress(0, 0, false);
            b.setLargeIcon(b1);
        }  else
            b.setProgress(0, 0, false);
        b.setAutoCancel(true);
        b.setContentText(context.getString(R.string.download_complete));
        item.setFinished(true);
        notificationManager.notify(item.getDownloadId(), b.build());
    }
    private void notifyPaused(HlsDownloadItem item){
        // Saved items are left alone; otherwise the bar is removed and finished is set, which
        // makes later pauseDownload calls return early.
        if(!item.isSaved()) {
            NotificationCompat.Builder b = item.getNotificationBuilder();
            if (!item.isCompleted()) {
                Bitmap b1 = loadThumbnail(item);
                item.setCompleted(b1 != null);
                b.setLargeIcon(b1);
            }
            b.setProgress(0, 0, false);
            b.setAutoCancel(true);
            item.setFinished(true);
            notificationManager.notify(item.getDownloadId(), b.build());
        }
    }

    /**
     * Registers and starts a download, returning its built notification; showNotification false
     * leaves posting that notification to the caller.
     */
    public Notification addDownload(final int id, HlsDownloadItem item, boolean showNotification){
        item.setDownloadId(id);
        item.setDirectory(downloadDir.getAbsolutePath());
        item.setFinished(false);
        // With a file type the base name is made unique and the extension added later; without one
        // the full name is made unique.
        item.setFileName(item.getFileType() != null ? fileUtils.uniqueFileBaseName(downloadDir.getAbsolutePath(), item.getFileName(), item.getFileType()) : fileUtils.uniqueFileName(downloadDir.getAbsolutePath(), item.getFileName()));
        String extension = item.getFileType() != null ? ("." + item.getFileType()) : "";
        Intent intent = new Intent(context, DownloadReceiver.class);
        intent.putExtra("cancel", id);
        // Request codes id, id+1 and id+2 keep the cancel, stop and open intents of one download
        // apart, so FLAG_UPDATE_CURRENT does not merge them.
        PendingIntent intentPause = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stops = new Intent(context, DownloadReceiver.class);
        stops.putExtra("stop", id);
        PendingIntent intentStops = PendingIntent.getBroadcast(context, id+1, stops, PendingIntent.FLAG_UPDATE_CURRENT);
        item.setNotificationBuilder(new NotificationCompat.Builder(context, "mediaDownloader"));
        NotificationCompat.Action cancel = new NotificationCompat.Action.Builder(R.drawable.non, context.getString(android.R.string.cancel), intentPause).build();
        NotificationCompat.Action conn = new NotificationCompat.Action.Builder(R.drawable.non, context.getString(R.string.stop), intentStops).build();
        NotificationCompat.Builder b = item.getNotificationBuilder();
        b.setContentTitle(item.getFileName()+extension);
        b.setPriority(1);
        b.setContentText(context.getString(R.string.download_ready));
        b.setSubText(null);
        // Indeterminate until the first bytes arrive and the transfer loop sets a real percent.
        b.setProgress(100, 0, true);
        b.setSmallIcon(R.drawable.icon_status);
        b.addAction(cancel);
        b.addAction(conn);
        // Swiping the notification away sends the same cancel broadcast as the cancel action.
        b.setDeleteIntent(intentPause);
        b.setAutoCancel(false);
        Intent intent3 = new Intent(context, DownloadReceiver.class);
        intent3.putExtra("download", true);
        intent3.putExtra("mimeType", item.getMimeType());
        intent3.putExtra("cancel", id);
        PendingIntent intentFired = PendingIntent.getBroadcast(context, id + 2, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
        item.getNotificationBuilder().setContentIntent(intentFired);
        if(showNotification)notificationManager.notify(id, item.getNotificationBuilder().build());
        downloads.put(item.getDownloadId(), item);
        runDownload(item);
        return item.getNotificationBuilder().build();
    }

    public Map<Integer,HlsDownloadItem> getDownloads() {
        return downloads;
    }

    /**
     * Sets the flag the transfer loops poll, removes the notification and drops the item from the
     * map.
     */
    public void cancelDownload(int i){
        if (downloads.containsKey(i)){
            downloads.get(i).setCanceled(true);
            notificationManager.cancel(i);
            downloads.remove(i);
        }
    }
    public TlsSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    @SuppressLint("RestrictedApi")
    public void resumeDownload(int i){
        Intent stops = new Intent(context, DownloadReceiver.class);
        stops.putExtra("stop", i);
        PendingIntent pendingStops = PendingIntent.getBroadcast(context, i+1, stops, PendingIntent.FLAG_UPDATE_CURRENT);
        if (downloads.containsKey(i)){
            HlsDownloadItem item = downloads.get(i);
            NotificationCompat.Builder b = item.getNotificationBuilder();
            NotificationCompat.Action conn = new NotificationCompat.Action.Builder(R.drawable.non, context.getString(R.string.stop), pendingStops).build();
            if (b.mActions.size() > 1)
                b.mActions.remove(1);
            b.addAction(conn);
            b.setProgress(100, 0, true);
            notificationManager.notify(i, b.build());
            runDownload(item);
        }
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Finished items are ignored; otherwise a worker thread updates the notification, sets
     * canceled so the transfer loops stop, then adds the resume action.
     */
    public synchronized void pauseDownload(final int i){
        if (downloads.containsKey(i)){
            final HlsDownloadItem item = downloads.get(i);
            if (item.isFinished()) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    notifyPaused(item);
                    item.setCanceled(true);
                    notifyStopped(item);
                }
            }).start();
        }
    }

    public BrowserUtils getFileUtils() {
        return fileUtils;
    }

    /**
     * Stops the id's segment pool from taking new tasks; queued tasks still run.
     */
    public void shutdownExecutor(int k){
        if (executors != null && executors.containsKey(k)){
            executors.get(k).shutdown();
        }
    }

    public Map<Integer, ThreadPoolExecutor> getExecutors() {
        return executors;
    }
}
