package net.belvavio.browses.web;

/**
 * The new-tab page: the pager shows the shared HomeView speed dial in its place.
 */
class NewTabPage implements Tab {
    @Override
    public boolean isNativeView() {
        return false;
    }

    @Override
    public boolean isPlaceholder() {
        // A placeholder with no web view: the pager puts the shared HomeView here instead of a
        // view of its own.
        return true;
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
