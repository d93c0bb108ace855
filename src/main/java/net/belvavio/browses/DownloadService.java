package net.belvavio.browses;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.Serializable;

import net.belvavio.browses.download.DownloadManager;
import net.belvavio.browses.download.HlsDownloadItem;

/**
 * Runs the downloads of one DownloadManager in the foreground. A new download arrives as the
 * HlsDownloadItem extra "data"; the int extras "cancel", "stop", "Continue" and "complete" carry
 * the id of a running download (0 means absent), sent by DownloadReceiver and DownloadManager.
 */
public class DownloadService extends Service {
    private DownloadManager downloadManager;
    /**
     * Download ids start at 1 and step by 4, because 0 means "absent" in the extras and each
     * download uses the PendingIntent request codes id to id+3. Static, so that a restarted
     * service does not reuse the notification ids of downloads it finished before.
     */
    private static int nextId = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = new DownloadManager(this);
        // Segment files of HLS downloads are named after the download id. Any left when the
        // service starts belong to downloads that can no longer be resumed, and a new download
        // with the same id would append to them.
        File[] files = getCacheDir().listFiles();
        if (files != null)
            for (File file : files)
                if (file.getName().startsWith("dl_")) file.delete();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent-less start carries no work; only the idle check runs.
        if (intent == null) {
            stopWhenIdle();
            return START_NOT_STICKY;
        }
        Serializable data = intent.getSerializableExtra("data");
        int cancel = intent.getIntExtra("cancel", 0);
        int stop = intent.getIntExtra("stop", 0);
        int resume = intent.getIntExtra("Continue", 0);
        int complete = intent.getIntExtra("complete", 0);
        if (data instanceof HlsDownloadItem) {
            int id = nextId;
            // Ids run 1, 5, 9…, so request codes 1-4 and 5-8 never overlap.
            nextId += 4;
            Notification notification = downloadManager.addDownload(id, (HlsDownloadItem) data, true);
            // Every new download takes the foreground with its own notification id.
            startForeground(id, notification);
        }
        // One intent may carry several actions. They are handled in this order after any new
        // download.
        if (stop != 0) downloadManager.pauseDownload(stop);
        if (resume != 0) downloadManager.resumeDownload(resume);
        if (cancel != 0) {
            downloadManager.cancelDownload(cancel);
            // The download is canceled before its executor is shut down.
            downloadManager.shutdownExecutor(cancel);
        }
        // A completed download needs nothing more; its notification stays until dismissed.
        if (complete != 0) downloadManager.getDownloads().remove(complete);
        // Checked after every command, so the service stops as soon as nothing keeps it alive.
        stopWhenIdle();
        return START_NOT_STICKY;
    }

    /**
     * Stops the service once every remaining download has completed; a running, paused or failed
     * one (a failed one is also canceled while it waits for a retry) keeps it running, so that
     * its actions still find it. The notifications stay shown.
     */
    private void stopWhenIdle() {
        for (HlsDownloadItem item : downloadManager.getDownloads().values())
            if (!item.isFinished() || item.isCanceled()) return;
        // false keeps the notifications shown after the service stops.
        stopForeground(false);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
