/*
 * Holds a tab's url, title, subtitle and icon drawable as plain mutable fields, read and written
 * through getters and setters with no checks; each field is null until set.
 */
package net.belvavio.browses.model;

import android.graphics.drawable.Drawable;

public class TabData {

    private String url;
    private String title;
    private String subtitle;
    private Drawable icon;

    public String getUrl() {
        return url;
    }

    public void setIcon(Drawable icon){
        this.icon = icon;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
