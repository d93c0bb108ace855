/*
 * Holds one history row for display and fetches its favicon on a background thread. loadIcon
 * clears needsLoad before doing anything else, so repeated calls from view binding start at most
 * one fetch until needsLoad is set true again. The thread stores the bitmap in icon and then posts
 * a message carrying the given view to ImageLoader.mainHandler, which handles the redraw.
 */
package net.belvavio.browses.model;

import android.graphics.Bitmap;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.utils.BrowserUtils;

/**
 * A history entry with a lazily loaded icon: its row id, page name, URL, visit time and the day
 * shown above it, which is shown unless dateShown is cleared.
 */
public class SiteIcon {
    private String name;
    private int id;
    private long time;
    private String url, day;
    private Bitmap icon;
    private boolean dateShown = true;
    /**
     * Public so callers can set it back to true to load again; it is cleared even when the host is
     * rejected below, so such a row is not retried on its own.
     */
    public boolean needsLoad = true;

    public String getUrl() {
        return url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void loadIcon(String url, Object view) {
        if (needsLoad) {
            needsLoad = false;
            String host;
            // Extract host from full URL using URL class
            try {
                java.net.URL urlObj = new java.net.URL(url);
                host = urlObj.getHost();
            } catch (Exception e) {
                host = url;
            }
            // Text with spaces or line breaks is not sent as a domain; no request is made and icon
            // stays null.
            if (host.contains(" ") || host.contains("\n") || host.contains("\r")) {
                return;
            }
            String iconUrl = "https://www.google.com/s2/favicons?domain=" + host;
            // Copied into an effectively final local because host is reassigned above and the
            // anonymous class can capture only effectively final locals.
            String finalHost = host;
            new Thread() {
                @Override
                public void run() {
                    icon = BrowserUtils.loadFavicon(finalHost, iconUrl, MainActivity.imageCache);
                    // The view travels as the message object so the handler knows which view to
                    // refresh; icon is set before the message is sent.
                    ImageLoader.mainHandler.obtainMessage(0, view).sendToTarget();
                }
            }.start();
        }
    }

    public void setDateShown(boolean dateShown) {
        this.dateShown = dateShown;
    }

    public long getTime() {
        return time;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDateShown() {
        return dateShown;
    }
}
