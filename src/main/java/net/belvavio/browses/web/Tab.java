/*
 * Interface for one pager entry, reporting its kind and its web view.
 */
package net.belvavio.browses.web;

interface Tab {
    boolean isNativeView();
    boolean isPlaceholder();
    boolean isSuspended();
    boolean hasWebView();
    AppState getWebView();
}
