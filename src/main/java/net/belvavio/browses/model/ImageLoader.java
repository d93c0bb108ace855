/*
 * Describes one image item by name, size, extension and URL, and loads its Bitmap through Glide
 * off the main thread. Each load method marks the item loading, starts a new thread that blocks on
 * a Glide request for either a file or the cache-key URL, stores the result in bitmap, and then
 * posts the callback to mainHandler. The handler runs on the main looper and treats the callback
 * as a BaseAdapter, calling notifyDataSetChanged so a list can redraw with the new bitmap. A
 * failed load leaves bitmap null but still posts the refresh.
 */
package net.belvavio.browses.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.web.BrowserFragment;

public class ImageLoader {

    /**
     * Shared by every instance and also used by TabPreview; msg.obj is cast to BaseAdapter without
     * a check, so the callback must be an adapter and must not be null.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseAdapter adapter = (BaseAdapter) msg.obj;
            adapter.notifyDataSetChanged();
        }
    };
    private int errorResId = 0;
    private String url;
    private String cacheKey;
    private int width;
    private long size;
    private String name;
    private String extension;
    private int index = 0;
    /**
     * loading becomes true as soon as any load starts and no member here sets it back, so
     * isLoading reports that a load was requested.
     */
    private boolean loading, animated, cacheEnabled;
    private Boolean skipMemoryCache;
    private String contentType;
    private Map<String,String> headers;
    private Bitmap bitmap;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void loadFileAsync(RequestManager managerCompat,
                              final File file, final Object callback) {
        // bitmap is assigned on the worker thread before the message is sent, so the adapter
        // refresh comes after the result is in place.
        loading = true;
        new Thread() {
            @Override
            public void run() {
                bitmap = loadFromFile(managerCompat, file);
                mainHandler.obtainMessage(0, callback).sendToTarget();
            }
        }.start();
    }

    public void loadAsync(RequestManager managerCompat, final Object callback) {
        loading = true;
        new Thread() {
            @Override
            public void run() {
                bitmap = loadFromUrl(managerCompat);
                mainHandler.obtainMessage(0, callback).sendToTarget();
            }
        }.start();
    }

    public void loadPathAsync(RequestManager managerCompat,
                              final String file, final Object callback) {
        loading = true;
        new Thread() {
            @Override
            public void run() {
                // The path string is wrapped in a File and then follows the same path as
                // loadFileAsync.
                bitmap = loadFromFile(managerCompat, new File(file));
                mainHandler.obtainMessage(0, callback).sendToTarget();
            }
        }.start();
    }

    private Bitmap loadFromUrl(RequestManager managerCompat) {
        // The request URL is the cache key, not url, and the cookie is the one BrowserUtils
        // returns for that same key.
        String cookie = BrowserUtils.getCookie(getCacheKey());
        LazyHeaders.Builder headers = new LazyHeaders.Builder();
        // Caller headers are added first, then User-Agent and Cookie go on after them.
        if (this.headers != null) {
            for (String key: this.headers.keySet()) {
                headers.addHeader(key, this.headers.get(key));
            }
        }
        headers.addHeader("User-Agent", BrowserFragment.userAgent);
        headers.addHeader("Cookie", cookie);
        Bitmap result = null;
        try {
            // submit().get() blocks this worker thread until Glide finishes; override(170) asks
            // for a 170 by 170 target and skipMemoryCache(true) bypasses Glide's memory cache.
            // Interruption or a failed load leaves result null.
            result = managerCompat.asBitmap()
                    .load(new GlideUrl(getCacheKey(), headers.build()))
                    .apply(new RequestOptions().skipMemoryCache(true)
                            .override(170)).submit().get();
        } catch (InterruptedException | ExecutionException ignored) {
        }

        return result;
    }
    private Bitmap loadFromFile(RequestManager managerCompat, File file) {
        Bitmap result = null;
        try {
            // Using the file's last-modified time as the signature gives an edited file a new
            // cache identity, so Glide does not serve the older decoded image.
            result = managerCompat.asBitmap().load(file)
                    .apply(new RequestOptions().skipMemoryCache(true).override(170)
                            .signature(new ObjectKey(file.lastModified())))
                    .submit().get();
        } catch (InterruptedException | ExecutionException ignored) {
        }
        return result;
    }

    public void setSkipMemoryCache(Boolean skip) {
        this.skipMemoryCache = skip;
    }

    public void setContentType(String value) {
        this.contentType = value;
    }

    public void setHeaders(Map<String,String> headers) {
        this.headers = headers;
    }

    public void setCacheEnabled(boolean value) {
        this.cacheEnabled = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void loadFileInBackground(RequestManager managerCompat,
                              final File file, final Object callback) {
        // Same thread and callback path as loadFileAsync.
        loading = true;
        new Thread() {
            @Override
            public void run() {
                ImageLoader.this.bitmap = loadFromFile(managerCompat, file);
                mainHandler.obtainMessage(0, callback).sendToTarget();
            }
        }.start();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public long getSize() {
        return size;
    }

    public void setErrorResId(int errorResId) {
        this.errorResId = errorResId;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getContentType() {
        return contentType;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExtension() {
        return extension;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getUrl() {
        return url;
    }

    public int getErrorResId() {
        return errorResId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public Boolean getSkipMemoryCache() {
        return skipMemoryCache;
    }

    public boolean isAnimated() {
        return animated;
    }

    public boolean isLoading() {
        return loading;
    }

}
