package net.belvavio.browses.utils;

import android.webkit.CookieManager;

/**
 * Preparation run when the media download page is created.
 */
public class Setup {

    /**
     * Writes the web view's cookies to storage, so the media probes, the player and the download
     * service, which read cookies for each URL, see those of the pages just visited.
     */
    public static void prepare() {
        // Blocks until the cookies are written and may do disk I/O on the calling thread.
        CookieManager.getInstance().flush();
    }
}
