/*
 * Static, process-wide caches keyed by URL: a boolean flag per URL, a block decision per URL, and
 * request headers. Each is an LruCache bounded by entry count (500, 30 and 1500). storeHeaders
 * also records the last URL stored as currentUrl, which copyHeaders uses to give a new URL those
 * same headers. Reads go through snapshot(), so a lookup copies the map and does not refresh an
 * entry's recency; only puts reorder entries.
 */
package net.belvavio.browses.web;

import android.util.LruCache;

import java.util.Map;

public class RequestCache {
    private static final LruCache<String, Boolean> flagCache = new LruCache<>(500);
    private static final LruCache<String, Boolean> blockCache = new LruCache<>(30);
    private static final LruCache<String, Map<String, String>> headerCache = new LruCache<>(1500);
    private static String currentUrl;

    public static final Boolean getFlag(String url) {
        return flagCache.snapshot().get(url);
    }

    public static final Boolean getBlock(String url) {
        return blockCache.snapshot().get(url);
    }

    public static final String getCurrentUrl() {
        return currentUrl;
    }

    public static final void copyHeaders(String newUrl) {
        headerCache.put(newUrl, getHeaders(currentUrl));
    }

    public static final Map<String, String> getHeaders(String url) {
        return headerCache.snapshot().get(url);
    }

    public static final void putFlag(String url, boolean isMedia) {
        flagCache.put(url, isMedia);
    }

    public static final void putBlock(String url, Boolean shouldBlock) {
        blockCache.put(url, shouldBlock);
    }

    public static final void storeHeaders(String url, Map<String, String> headers) {
        currentUrl = url;
        // Edits the caller's map in place, so User-Agent is removed there too; DownloadHandler
        // supplies the agent separately.
        headers.remove("User-Agent");
        headerCache.put(currentUrl, headers);
    }

    public static final void removeBlock(String url) {
        blockCache.remove(url);
    }

    public static final synchronized void clearFlags() {
        flagCache.evictAll();
    }

    public static final synchronized void clearHeaders() {
        headerCache.evictAll();
    }

    public static final synchronized void clearBlocks() {
        blockCache.evictAll();
    }

}
