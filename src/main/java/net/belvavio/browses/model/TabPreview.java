/*
 * Models one tab in a tab list: its title, URL, fragment tag, favicon and thumbnail, plus whether
 * it is the current tab. loadFavicon and loadThumbnail each run at most once per requested flag,
 * fill their bitmap on a background thread, and post the callback, which must be a BaseAdapter, to
 * a main-looper handler that calls notifyDataSetChanged. Clearing a flag through its setter lets
 * the next call load again. release hands both bitmaps to BitmapUtils for recycling.
 */
package net.belvavio.browses.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import java.net.URL;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.utils.BitmapUtils;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.web.AppState;
import net.belvavio.browses.web.BrowserFragment;

public class TabPreview {
    private boolean current = false;
    private boolean thumbnailRequested = false;
    private boolean faviconRequested = false;
    private String title;
    private String url;
    private String fragmentTag;
    private Bitmap favicon;
    private Bitmap thumbnail;

    public String getTitle() {
        // A null title is replaced by an empty string and stored, so callers never get null.
        if (title == null) {
            title = "";
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void loadFavicon(String urlString, AppState state, Object callback) {
        // Returning here leaves faviconRequested unset, so a later call with real arguments still
        // loads.
        if (urlString == null || state == null) {
            return;
        }
        if (!faviconRequested) {
            faviconRequested = true;
            if (state.isFaviconEnabled()) {
                Bitmap image = state.getFavicon();
                if (image != null) {
                    // A copy is kept so release recycles only this tab's bitmap and not the one
                    // held by the state.
                    this.favicon = image.copy(image.getConfig(), image.isMutable());
                    if (callback != null) {
                        ImageLoader.mainHandler.obtainMessage(0, callback).sendToTarget();
                    }
                    return;
                }
            }
            String host = urlString;
            String protocol = "";
            String authority = urlString;
            // If the URL does not parse, host and authority stay the whole string and protocol is
            // empty, which gives ://<text>/favicon.ico.
            try {
                URL url = new URL(urlString);
                host = url.getHost();
                protocol = url.getProtocol();
                authority = url.getAuthority();
            } catch (Exception ignored) {
            }
            String domain = host;
            // The site's own icon is asked from the page's host and port.
            String faviconUrl = protocol + "://" + authority + "/favicon.ico";
            String googleUrl = "https://www.google.com/s2/favicons?sz=32&domain=" + domain;
            // Without a callback no load starts, yet the flag stays set, so this tab gets no
            // favicon until setFaviconRequested(false).
            if (callback != null) {
                new Thread() {
                    @Override
                    public void run() {
                        favicon = BrowserUtils.loadFavicon(domain, faviconUrl, MainActivity.imageCache);
                        // Fall back to the favicon service when the site icon is missing or too small
                        if (favicon == null || (favicon != null && favicon.getWidth() < 16)) {
                            favicon = BrowserUtils.loadFavicon(domain, googleUrl, MainActivity.imageCache);
                        }
                        ImageLoader.mainHandler.obtainMessage(0, callback).sendToTarget();
                    }
                }.start();
            }
        }
    }

    public void loadThumbnail(BrowserFragment browser, BitmapDiskCache diskCache, Object callback) {
        // The flag is set before the URL check, so a null URL also blocks later attempts until
        // setThumbnailRequested(false); diskCache must be non-null on every path that reaches it.
        if (!thumbnailRequested && browser != null) {
            thumbnailRequested = true;
            String url = browser.getCurrentUrl();
            if (url == null) {
                return;
            }
            // While the browser's page-loading flag is set, a stored thumbnail for the URL is
            // shown instead of taking a new capture.
            if (browser.isPageLoading()) {
                thumbnail = diskCache.get(url);
                if (thumbnail != null) {
                    handler.obtainMessage(0, callback).sendToTarget();
                    return;
                }
            }
            // The home page is captured from the view pager and any other page from the web view;
            // portrait is judged on the view's measured size.
            View view = !url.equals("home") ? browser.webView : browser.viewPager;
            // Capturing runs on the calling thread, and only cropping, scaling and the disk write
            // move to the worker thread.
            Bitmap source = BrowserViewUtils.captureView(view);
            boolean portrait = view.getMeasuredWidth() < view.getMeasuredHeight();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (source != null) {
                        if (portrait) {
                            // Crop portrait captures to the thumbnail's aspect ratio
                            Bitmap cropped = Bitmap.createBitmap(source, 0, 0, source.getWidth(), (int) (source.getWidth() * 21 / 25.0F));
                            thumbnail = BitmapUtils.scale(cropped,400, 336);
                            BitmapUtils.recycle(cropped);
                        } else {
                            // Landscape captures are scaled straight to 400 by 336 with no crop.
                            thumbnail = BitmapUtils.scale(source,400, 336);
                        }
                    }
                    if (thumbnail == null) {
                        // With no fresh capture, the last stored thumbnail for the URL is used,
                        // and that may also be null.
                        if (url != null) {
                            thumbnail = diskCache.get(url);
                        }
                    } else {
                        // A new capture sets the browser's page-loading flag, the same flag
                        // checked above, and is saved under the URL for later calls.
                        browser.setPageLoading(true);
                        if (url != null) {
                            diskCache.put(url, thumbnail);
                        }
                    }
                    handler.obtainMessage(0, callback).sendToTarget();
                }
            }).start();
        }
    }

    /**
     * Per-instance main-looper handler with the same adapter refresh as ImageLoader.mainHandler.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseAdapter adapter = (BaseAdapter) msg.obj;
            adapter.notifyDataSetChanged();
        }
    };

    public void setThumbnailRequested(boolean thumbnailRequested) {
        this.thumbnailRequested = thumbnailRequested;
    }

    public void setFaviconRequested(boolean faviconRequested) {
        this.faviconRequested = faviconRequested;
    }

    public void setUrl(String url) {
        if (url == null) {
            url = "";
        }
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setFragmentTag(String fragmentTag) {
        this.fragmentTag = fragmentTag;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public boolean isFaviconRequested() {
        return faviconRequested;
    }

    public boolean isThumbnailRequested() {
        return thumbnailRequested;
    }

    public boolean isCurrent() {
        return current;
    }

    public void release() {
        // Both bitmaps go to BitmapUtils.recycle, while the requested flags keep their values.
        BitmapUtils.recycle(thumbnail);
        BitmapUtils.recycle(favicon);
    }
}
