/*
 * Stores bitmaps on disk under keys made from URLs, on top of a DiskLruCache opened in a per-name
 * subdirectory of the app's cache directory. put compresses a bitmap into an entry's single value,
 * get decodes it back, and contains only checks whether an entry exists; each of them turns the
 * URL into a key through toKey first. When opening fails, the cache handle stays null and every
 * public method returns early or does nothing until reopen succeeds.
 */
package net.belvavio.browses.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapDiskCache {

    private DiskLruCache diskCache;
    private Bitmap.CompressFormat format;
    private int quality = 100;
    private String cacheName;
    private Context context;
    /**
     * The constructor replaces this default in every case, so it is never the size used for
     * opening.
     */
    private int maxSize = 24 * 1024 * 1024;

    /**
     * maxSizeMB is turned into bytes before the try, so it must stay below 2048 for the count to
     * fit in an int; open asks for one value per entry, which is why the streams use index 0.
     */
    public BitmapDiskCache(Context context, String cacheName, int maxSizeMB) {
        maxSize = maxSizeMB * 1024 * 1024;
        try {
            this.context = context;
            this.cacheName = cacheName;
            // If opening fails, diskCache stays null and later calls do nothing until reopen.
            diskCache = DiskLruCache.open(resolveCacheDir(context, cacheName), 1, 1, maxSize);
            // PNG is lossless, so Android ignores the quality of 100 for this format.
            format = Bitmap.CompressFormat.PNG;
            quality = 100;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private File resolveCacheDir(Context context, String cacheName) {
        // External cache is used when storage is mounted or not removable, and internal cache
        // otherwise; a cacheName of thumbs gives <cache dir>/thumbs.
        File cacheDir = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) ? context.getExternalCacheDir() : context.getCacheDir();
        String cachePath = cacheDir.getPath() + File.separator + cacheName;
        return new File(cachePath);
    }
    private boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
        OutputStream out = null;
        boolean result = false;
        try {
            // Writes the single value at index 0 through an 8 KB buffer; the stream is closed in
            // finally even if compress throws, and the result is compress's own success flag.
            out = new BufferedOutputStream(editor.newOutputStream(0), 8 * 1024);
            result = bitmap.compress(format, quality, out);
        } finally {
            if (out != null) out.close();
        }
        return result;
    }
    // Turns a URL into a file-name-safe cache key
    private String toKey(String url) {
        // A null url throws here, and put and get catch only IOException, so it passes out of
        // them; contains filters null and empty keys before reaching this.
        if (url == null) {
            throw new RuntimeException("Null url passed in");
        } else {
            return url.replaceAll("^http[s]?://", "")
                    .replaceAll("[.:/,%?&=\\p{Z}]", "+")
                    .replaceAll("[+]+", "+");
        }
    }

    public void reopen() {
        try {
            // Discards the current cache through its delete call and opens a fresh one on the same
            // directory with the stored size; it also sets the format, which the constructor skips
            // when its open throws.
            if (diskCache != null) diskCache.delete();
            diskCache = DiskLruCache.open(resolveCacheDir(context, cacheName), 1, 1, maxSize);
            format = Bitmap.CompressFormat.PNG;
            quality = 100;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void put(String urlKey, Bitmap bitmap) {
        if (diskCache == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            String key = toKey(urlKey);
            editor = diskCache.edit(key);
            // A null editor from edit means nothing is written for this key.
            if (editor == null) {
                return;
            }
            // A false compress result aborts the edit so no half-written entry is committed; on
            // success the cache is flushed and the edit committed.
            if (writeBitmap(bitmap, editor)) {
                diskCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException ignored) {
            // An IOException while writing aborts the open edit, and a failing abort is ignored,
            // so put never reports an error to the caller.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored2) {

                }
            }
        }
    }

    public boolean contains(String urlKey) {
        // Null or empty keys and an unopened cache count as absent.
        if (TextUtils.isEmpty(urlKey) || diskCache == null) {
            return false;
        }
        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            String key = toKey(urlKey);
            snapshot = diskCache.get(key);
            contained = snapshot != null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The snapshot is closed on every path so its stream is released; only whether it
            // existed was needed.
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return contained;
    }
    public Bitmap get(String urlKey) {
        // Returns null when the cache is unopened, the key has no entry, the stream is missing or
        // decoding fails; a printed IOException also leaves null.
        if (diskCache == null) {
            return null;
        }
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            String key = toKey(urlKey);
            snapshot = diskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                final BufferedInputStream buffInt = new BufferedInputStream(in, 8 * 1024);
                // Decoding finishes before finally closes the snapshot, because the stream belongs
                // to it.
                bitmap = BitmapFactory.decodeStream(buffInt);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return bitmap;
    }

    public void close() {
        try {
            if (diskCache != null) diskCache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
