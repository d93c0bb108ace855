package net.belvavio.browses.web;

/**
 * The empty page at pager index 0 (and at index 1 in private mode). It has no view of its own, so
 * the pager shows nothing there; swiping onto it closes the tab or moves the task back.
 */
class HomePage implements Tab {
    @Override
    public boolean isNativeView() {
        // True together with hasWebView false: there is no web view to build or restore for this
        // page.
        return true;
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    @Override
    public boolean hasWebView() {
        return false;
    }

    @Override
    public AppState getWebView() {
        return null;
    }
}
