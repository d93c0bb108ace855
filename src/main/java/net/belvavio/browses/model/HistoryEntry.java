/*
 * Holds one visited page: its title, URL and a visit time stored as a long, all set and read
 * through plain accessors.
 */
package net.belvavio.browses.model;

public class HistoryEntry {
    private String title;
    private String url;
    /**
     * No unit or clock is applied here; the value is whatever the caller stores.
     */
    private long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
