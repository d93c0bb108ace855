package net.belvavio.browses.web;

import net.belvavio.browses.model.NamedLink;

/**
 * A page whose web view was discarded to save memory. It keeps the page's link, and the pager
 * rebuilds a web view from it when the page is shown again.
 */
class SavedPage implements Tab {
    private final NamedLink link;

    SavedPage(NamedLink link) {
        this.link = link;
    }

    NamedLink getLink() {
        return link;
    }

    @Override
    public boolean isNativeView() {
        return false;
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }

    @Override
    public boolean isSuspended() {
        // Suspended and without a web view; getLink gives what the pager reloads when the page is
        // shown again.
        return true;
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
