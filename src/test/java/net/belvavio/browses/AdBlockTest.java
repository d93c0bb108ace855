/*
 * Checks ad blocking through the app's own WebViewClient, reached via the Robolectric shadow of
 * the current tab's WebView. startPage reports a page start so the client knows the page, and
 * fetch hands it a made-up subresource request. A null answer means WebView loads the resource;
 * any response means it was blocked. The second test calls AdBlockDatabase.shouldBlock directly
 * and sets the static level (adCount) and page state (pageMode) itself. Those statics and the
 * cached host decisions outlive a test, so restoreLevel puts them back after each one.
 */
package net.belvavio.browses;

import static net.belvavio.browses.MainActivityTest.startPastFirstRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.belvavio.browses.database.AdBlockDatabase;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.web.RequestCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Ad blocking over the shipped adver.db: per site, and the rules of the decision per request. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {
    /**
     * An ad script address the tests expect to be blocked both at the top level of 100 and at
     * level 20.
     */
    private static final String AD_SCRIPT = "https://pagead2.googlesyndication.com/pagead/show_ads.js";
    private MainActivity main;

    @Before
    public void startBrowser() {
        // commit writes synchronously, so the setting is stored before startPastFirstRun starts
        // the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
        main = startPastFirstRun();
    }

    @After
    public void restoreLevel() {
        // The level and the host decisions are process-wide; leave them as a fresh start has them.
        BrowserFragment.adCount = 100;
        // pageMode goes back to 0, the value the last test also sets by hand before an allowed
        // page turns it into 2.
        BrowserFragment.pageMode = 0;
        RequestCache.clearFlags();
    }

    private static WebResourceRequest request(final String url, final String accept) {
        // Each request is a non-redirect GET with no gesture and not for the main frame, so it
        // stands for one of the page's subresources; its sole header is Accept.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", accept);
                return headers;
            }
        };
    }

    /** The tab's WebView starts loading a page, as WebView reports it to the app's client. */
    private WebView startPage(String url) {
        WebView web = main.getCurrentTab().webView;
        // The client is told of the page first, so the requests that follow are judged for this
        // page's host, as the allow-list test shows.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return web;
    }

    /** What the app answers when the page asks for url: null lets WebView fetch it. */
    private WebResourceResponse fetch(WebView web, String url, String accept) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The answer comes straight from the app's client; the test reads null as let through and
        // anything else as blocked.
        return client.shouldInterceptRequest(web, request(url, accept));
    }

    @Test
    public void adsOnAnAllowedSiteLoadWhileOtherSitesStayBlocked() {
        // What the page menu's "block ads on this site" switch stores when turned off.
        AdBlockDatabase.getCustomHelper().addAllow("news.example.org");
        WebView web = startPage("https://news.example.org/today");
        assertNull("ads load on the allowed site", fetch(web, AD_SCRIPT, "*/*"));
        // A second ad host, asked for with an image Accept header, is let through on the allowed
        // site too.
        assertNull(fetch(web, "https://googleads.g.doubleclick.net/pagead/ad.png", "image/webp,*/*"));
        web = startPage("https://other.example.org/");
        assertNotNull("ads stay blocked elsewhere", fetch(web, AD_SCRIPT, "*/*"));

        // deleteAllow undoes addAllow; a new page start on the same host then shows the change.
        AdBlockDatabase.getCustomHelper().deleteAllow("news.example.org");
        web = startPage("https://news.example.org/tomorrow");
        assertNotNull("blocked again once the site is taken off the list", fetch(web, AD_SCRIPT, "*/*"));
    }

    @Test
    public void blockingRulesFollowTheLevelAndTheLists() {
        String page = "https://news.example.org/";
        // Level 100 and pageMode 1, with the cached decisions cleared so nothing decided before
        // leaks into these checks.
        BrowserFragment.pageMode = 1;
        BrowserFragment.adCount = 100;
        RequestCache.clearFlags();
        assertTrue(AdBlockDatabase.shouldBlock(AD_SCRIPT, page, "*/*"));
        assertTrue("in the full list only", AdBlockDatabase.shouldBlock("https://securepubads.g.doubleclick.net/tag.js", page, "*/*"));
        // The Accept header alone decides here: the same script asked for as application/json is
        // let through.
        assertFalse("JSON is never blocked", AdBlockDatabase.shouldBlock(AD_SCRIPT, page, "application/json"));
        assertFalse(AdBlockDatabase.shouldBlock("https://cdn.example.net/lib.js", page, "*/*"));
        // A path segment marks this request as an ad on an unlisted host, and only at level 100,
        // as the level-20 checks below show.
        assertTrue("ad paths, at the top level", AdBlockDatabase.shouldBlock("https://cdn.example.net/ads/top.png", page, "image/*"));
        // Not every script host is blocked: this one passes even at level 100.
        assertFalse(AdBlockDatabase.shouldBlock("https://www.gstatic.com/x.js", page, "*/*"));
        AdBlockDatabase.getCustomHelper().addCustom("https://cdn.example.net/popup.js");
        assertTrue("the user's block list", AdBlockDatabase.shouldBlock("https://cdn.example.net/popup.js", page, "*/*"));

        // Lower levels: the basic list at 20, and no ad-path rule below 99.
        BrowserFragment.adCount = 20;
        // Cached decisions are dropped again, since the level changed.
        RequestCache.clearFlags();
        assertTrue(AdBlockDatabase.shouldBlock(AD_SCRIPT, page, "*/*"));
        assertFalse(AdBlockDatabase.shouldBlock("https://securepubads.g.doubleclick.net/tag.js", page, "*/*"));
        assertFalse(AdBlockDatabase.shouldBlock("https://cdn.example.net/ads/top.png", page, "image/*"));
        // At level 20 an ads host is blocked when its site differs from the page's (example.com
        // against example.org) and let through when it shares the page's site.
        assertTrue("an ad host of another site", AdBlockDatabase.shouldBlock("https://ads.example.com/x.js", page, "*/*"));
        assertFalse("an ad host of the same site", AdBlockDatabase.shouldBlock("https://ads.example.org/x.js", page, "*/*"));

        // A page on the allow list lets everything through, and marks the page as allowed.
        AdBlockDatabase.getCustomHelper().addAllow("news.example.org");
        // pageMode is zeroed so the assertion below proves that shouldBlock itself set it to 2 for
        // an allowed page.
        BrowserFragment.pageMode = 0;
        assertFalse(AdBlockDatabase.shouldBlock(AD_SCRIPT, page, "*/*"));
        assertEquals(2, BrowserFragment.pageMode);
    }
}
