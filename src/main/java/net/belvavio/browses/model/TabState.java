/*
 * Holds one bookmark or speed-dial tile with its favicon, fetched at most once while loadStarted
 * is set. loadFavicon tries the site's own /favicon.ico first and falls back to the Google favicon
 * service by host, and getIcon reads the result. Title, URL, folder, place and the selected and
 * add-tile flags are plain state set by callers.
 */
package net.belvavio.browses.model;

import android.graphics.Bitmap;

import java.net.URL;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.utils.BrowserUtils;

/**
 * A bookmark or speed-dial entry: title, URL, parent folder, database id and place, flags and the
 * favicon.
 */
public class TabState {
    private String title;
    private String pageUrl;
    private String parentFolder;
    private Bitmap icon;
    private int id;
    private int place;
    /**
     * Set on the first loadFavicon call with a non-null URL; guards against starting a second
     * fetch.
     */
    private boolean loadStarted = false;
    private boolean selected = false;
    private boolean addTile = false;
    private boolean folder = false;

    public String getPageUrl() {
        return pageUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void loadFavicon(String url, Object view) {
        // Returns before loadStarted is set, so a later call with a real URL still loads.
        if(url == null) return;
        if (!loadStarted) {
            loadStarted = true;
            String host = url;
            String scheme = "";
            String authority = url;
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
            // Only the host, without port, is passed to the service, with sz=32 asking for a
            // 32-pixel icon.
            String googleIconUrl = "https://www.google.com/s2/favicons?sz=32&domain=" + host;

            // With a view, both fetches run on a new thread and the view is posted to
            // ImageLoader.mainHandler once icon is set; without one, both run on the caller's
            // thread and icon is ready when the method returns.
            if (view != null) {
                String finalHost = host;
                new Thread() {
                    @Override
                    public void run() {
                        icon = BrowserUtils.loadFavicon(finalHost, iconUrl, MainActivity.imageCache);
                        // Falls back when the site gives no bitmap or one narrower than 16 pixels,
                        // such as a 1-pixel image; the second result is kept even if it is null or
                        // small.
                        if (icon == null || (icon != null && icon.getWidth() < 16))
                            icon = BrowserUtils.loadFavicon(finalHost, googleIconUrl, MainActivity.imageCache);
                        ImageLoader.mainHandler.obtainMessage(0, view).sendToTarget();
                    }
                }.start();
            } else {
                // Same two-step order as the threaded branch, but blocking the caller until both
                // fetches finish.
                icon = BrowserUtils.loadFavicon(host, iconUrl, MainActivity.imageCache);
                if (icon == null || (icon != null && icon.getWidth() < 16))
                    icon = BrowserUtils.loadFavicon(host, googleIconUrl, MainActivity.imageCache);
            }
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setPlace(int place) {
        this.place = place;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAddTile(boolean addTile) {
        this.addTile = addTile;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getPlace() {
        return place;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isAddTile() {
        return addTile;
    }

    public boolean isLoadStarted() {
        return loadStarted;
    }

    /**
     * Clears the icon and both the load and selection flags, so the next loadFavicon call fetches
     * again.
     */
    public void reset() {
        icon = null;
        loadStarted = false;
        selected = false;
    }
}
