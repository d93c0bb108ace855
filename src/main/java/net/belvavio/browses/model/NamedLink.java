/*
 * Holds one link's title and URL as plain strings, both null until set.
 */
package net.belvavio.browses.model;

public class NamedLink {
    private String title, url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
