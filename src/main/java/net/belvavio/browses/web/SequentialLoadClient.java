/*
 * Rebuilds a tab's history by loading each link from cache only, one per history update, while the
 * view is hidden behind a loading dialog. After the last link, it restores normal caching,
 * reinstalls the saved clients, and steps to the requested history offset or reloads.
 */
package net.belvavio.browses.web;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import net.belvavio.browses.model.NamedLink;
import net.belvavio.browses.widget.LoadingDialog;

class SequentialLoadClient extends WebViewClient {
    private AppState webView;
    /**
     * Index of the next link to load; it starts at 1, so the first link is skipped unless the view
     * has a queued URL.
     */
    private int loadIndex = 1;
    private LoadingDialog loadingDialog;
    private List<NamedLink> urls;
    private WebViewClient viewClient;
    private WebChromeClient chromeClient;
    private int backSteps;

    SequentialLoadClient(AppState webView, List<NamedLink> urls) {
        this.webView = webView;
        this.urls = urls;
    }

    /**
     * Does nothing when there is no link at the start index; with one link and no queued URL, for
     * example, nothing loads.
     */
    public void startLoad(int steps) {
        backSteps = steps;
        if (webView.hasNextUrl()) {
            loadIndex = 0;
        }
        if(urls.size() > loadIndex){
            WebSettings webSettings = webView.getSettings();
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            webSettings.setAppCacheEnabled(false);
            webView.setVisibility(View.INVISIBLE);
            if(loadingDialog == null)
                loadingDialog = new LoadingDialog(webView.getContext());
            loadingDialog.show();
            webView.clearCache(false);
            webView.loadUrl(urls.get(loadIndex++).getUrl());
        }
    }

    /**
     * Must be called before the last link finishes, because these clients are installed at that
     * point.
     */
    public void setClients(WebViewClient viewClient, WebChromeClient client) {
        this.viewClient = viewClient;
        this.chromeClient = client;
    }

    @Override
    public void doUpdateVisitedHistory(WebView wv, String url, boolean reload) {
        super.doUpdateVisitedHistory(wv, url, reload);
        // Index 1 here means the replay began at 0, so history from before the first replayed link
        // is dropped.
        if (loadIndex == 1) webView.clearHistory();
        if (loadIndex < urls.size()) {
            webView.clearCache(false);
            webView.loadUrl(urls.get(loadIndex++).getUrl());
            return;
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);
        // A non-zero offset that is reachable steps through the rebuilt history; otherwise the
        // current page is reloaded.
        if(backSteps!=0 && webView.canGoBackOrForward(backSteps))
            webView.goBackOrForward(backSteps);
        else webView.reload();
        webView.setVisibility(View.VISIBLE);
        if(loadingDialog!=null)
            loadingDialog.dismiss();
    }

    @Override
    public void onPageFinished(WebView wv, String url) {
        super.onPageFinished(wv, url);
    }
}
