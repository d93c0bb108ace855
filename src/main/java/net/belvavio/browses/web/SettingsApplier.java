package net.belvavio.browses.web;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.util.List;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.model.ItemGroup;
import net.belvavio.browses.model.NamedLink;
import net.belvavio.browses.widget.ViewPagerFixed;

/**
 * Switches a tab between swipe history (one pager page per history step) and a single web view
 * that keeps the whole history itself.
 */
class SettingsApplier {
    private final AppState webView;
    private final ViewPagerFixed viewPager;
    private final TabPagerAdapter pagerAdapter;

    SettingsApplier(MainActivity activity, AppState webView, ViewPagerFixed viewPager,
            TabPagerAdapter pagerAdapter) {
        this.webView = webView;
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
    }

    /**
     * With swipe on, the current web view stays the only page and swiping walks its own history
     * (a trailing page is added when it can go forward). With swipe off, the pages are folded into
     * the current web view: their links are replayed from the cache by SequentialLoadClient, which
     * then restores the tab's clients and steps back to the page that was showing.
     */
    void apply(WebViewClient viewClient, WebChromeClient chromeClient, boolean swipe) {
        // Swiping follows the setting even when there is no web view.
        viewPager.setEnable(swipe);
        if (webView == null)
            return;
        if (swipe) {
            webView.historyLocked = false;
            // The trailing page gives something to swipe onto when the web view can go forward.
            if (webView.canGoForward() && pagerAdapter.getLastWebView() != null)
                pagerAdapter.addTab(new HomePage());
            pagerAdapter.notifyDataSetChanged();
            return;
        }
        ItemGroup session = pagerAdapter.createSession();
        List<NamedLink> links = session.getItems();
        // Clamped into 0..size-1, for example index 7 with 3 links gives 2; with no links it is 0.
        int position = Math.max(0, Math.min(session.getCurrentIndex(), links.size() - 1));
        // Every other page is dropped; the current web view becomes the tab's only page.
        for (int i = pagerAdapter.getCount() - 1; i > 1; i--) {
            if (pagerAdapter.getWebViewAt(i) != webView)
                pagerAdapter.removeTab(i);
        }
        pagerAdapter.pendingCloseIndex = 0;
        pagerAdapter.notifyDataSetChanged();
        // Index 2 is the first page after the two kept at 0 and 1.
        viewPager.setCurrentItem(2, false);
        // With one link or none, there is no other page to fold in.
        if (links.size() < 2)
            return;
        SequentialLoadClient loader = new SequentialLoadClient(webView, links);
        loader.setClients(viewClient, chromeClient);
        webView.setWebViewClient(loader);
        // A plain chrome client while replaying, so the replayed pages do not reach the tab's UI
        // or the history list.
        webView.setWebChromeClient(new WebChromeClient());
        // A pending next URL makes the loader start from the first link, and it clears the web
        // view's own history once that link is in; the marker is dropped right after.
        webView.setNextUrl(links.get(0).getUrl());
        // A negative step counts back from the last link, for example 5 links at position 2 give 2
        // - 4 = -2.
        loader.startLoad(position - (links.size() - 1));
        webView.setNextUrl(null);
    }
}
