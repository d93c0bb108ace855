package net.belvavio.browses.model;

import android.graphics.Bitmap;

import java.net.URL;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.utils.BrowserUtils;

/**
 * Per-tab display state: title, URLs, load progress, flags and the favicon.
 */
public class TabState {
    private String title;
    private String pageUrl;
    private String originUrl;
    private Bitmap icon;
    private int position;
    private int progress;
    private boolean loadStarted = false;
    private boolean iconReady = false;
    private boolean bookmarked = false;
    private boolean secure = false;

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    /**
     * Runs at most once until reset() clears loadStarted. With a view, the fetch runs on a new
     * thread and the view is posted to the main handler afterwards; without one, it blocks the
     * caller.
     */
    public void loadFavicon(String url, Object view) {
        if(url == null) return;
        if (!loadStarted) {
            loadStarted = true;
            String host = url;
            String scheme = "";
            String authority = url;
            // On a malformed URL, scheme stays "" and the whole input is the host, so iconUrl
            // becomes "://input/favicon.ico".
            try {
                URL urlObj = new URL(url);
                host = urlObj.getHost();
                scheme = urlObj.getProtocol();
                authority = urlObj.getAuthority();
            } catch (Exception e) {
                // Malformed URL: the input is used as the host
            }
            // The site's own icon is asked from the page's host and port.
            String iconUrl = scheme + "://" + authority + "/favicon.ico";
            String googleIconUrl = "https://www.google.com/s2/favicons?sz=32&domain=" + host;

            if (view != null) {
                String finalHost = host;
                new Thread() {
                    @Override
                    public void run() {
                        // Falls back to the sized Google icon when the site icon is missing or
                        // narrower than 16 px.
                        icon = BrowserUtils.loadFavicon(finalHost, iconUrl, MainActivity.imageCache);
                        if (icon == null || (icon != null && icon.getWidth() < 16))
                            icon = BrowserUtils.loadFavicon(finalHost, googleIconUrl, MainActivity.imageCache);
                        // Message what=0 carries the view so the handler can refresh it on the
                        // main thread.
                        ImageLoader.mainHandler.obtainMessage(0, view).sendToTarget();
                    }
                }.start();
            } else {
                icon = BrowserUtils.loadFavicon(host, iconUrl, MainActivity.imageCache);
                if (icon == null || (icon != null && icon.getWidth() < 16))
                    icon = BrowserUtils.loadFavicon(host, googleIconUrl, MainActivity.imageCache);
            }
        }
    }

    public void setIconReady(boolean iconReady) {
        this.iconReady = iconReady;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isIconReady() {
        return iconReady;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public boolean isLoadStarted() {
        return loadStarted;
    }

    /**
     * Clears the icon and both flags so the next loadFavicon call fetches again.
     */
    public void reset() {
        icon = null;
        loadStarted = false;
        iconReady = false;
    }
}
