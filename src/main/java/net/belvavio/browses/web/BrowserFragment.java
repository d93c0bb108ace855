/*
 * A browser tab built as a fragment that hosts a swipeable pager: slot 0 holds a HomePage, slot 1
 * a NewTabPage, and slots from 2 onward hold web views. In swipe mode, swiping between pages is
 * turned into back and forward navigation inside the web views, and links can open as new pager
 * pages. In the other mode, a single web view at slot 2 is reused. Every web view shares one page
 * client, one chrome client, one download listener and one JavaScript bridge. The page client
 * answers requests with a custom font, blank images, an empty body or a blocked-page notice. Much
 * configuration lives in static fields read once from MainActivity.settings and shared by all tab
 * fragments until reloadSettings refreshes them.
 */
package net.belvavio.browses.web;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvavio.browses.BrowserMenuFragment;
import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.TabFragment;
import net.belvavio.browses.database.AdBlockDatabase;
import net.belvavio.browses.model.FontSpec;
import net.belvavio.browses.model.ItemGroup;
import net.belvavio.browses.model.NamedLink;
import net.belvavio.browses.utils.AesCipher;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.utils.RedirectResolver;
import net.belvavio.browses.utils.ThemeApplier;
import net.belvavio.browses.widget.MessageDialog;
import net.belvavio.browses.widget.ViewPagerFixed;

import org.json.JSONObject;

/**
 * Static fields are shared by every instance of this fragment in the process, so changing one from
 * any tab affects all tabs. Instance fields describe this tab's pager, its current web view and
 * flags that pass work between lifecycle callbacks.
 */
public class BrowserFragment extends Fragment {
    /**
     * The user agent applied to every web view. It is derived from defaultUserAgent as a plain
     * copy, or as the desktop rewrite when MainActivity.pendingFlag is set.
     */
    public static String userAgent;
    /**
     * The base user agent, filled the first time setupWebView runs and again by reloadSettings. It
     * comes from the saved "userAgent" preference or, failing that, from the web view's built-in
     * string.
     */
    public static String defaultUserAgent;
    /**
     * Read by loadAssets from the "ads" preference, with a default of 100. Any positive value
     * turns on request blocking in shouldInterceptRequest. Exactly 100 also runs applyAdRemoval
     * when a page finishes.
     */
    public static int adCount;
    public static FontSpec currentFont;
    /**
     * URL prefixes that are exempt from ad blocking, matched by isAllowedSite with startsWith. The
     * first constructor call seeds three prefixes, and adOnePass appends more. Nothing shown
     * removes entries, so additions last for the life of the process.
     */
    private static final List<String> allowedSites = new ArrayList<>();
    /**
     * One download listener is shared by every web view of every tab, and JsInterface.blob passes
     * blob data URLs back to it.
     */
    private static final DownloadHandler downloadListener = new DownloadHandler();
    /**
     * 0 leaves images alone, 1 always replaces images with the blank GIF, and 2 replaces them only
     * while imageAllowed is not true.
     */
    public static int imageBlockMode;
    public static int textZoom = 100;
    /**
     * Each of these shared in-memory streams is handed to every matching intercepted request. The
     * stream is reset to its mark before each use so that every response starts from byte zero.
     */
    private static InputStream blankImageStream;
    private static InputStream fontStream;
    private static InputStream emptyStream;
    /**
     * Stays null unless the image mode is 2; shouldInterceptRequest treats null the same as false.
     * Because onCreate uses null here as its "not yet read" test, it rereads imageBlockMode on
     * every fragment creation while the mode is not 2.
     */
    private static Boolean imageAllowed;
    public static Boolean nightModeEnabled;
    public static Boolean contrastModeEnabled;
    /**
     * Reset to 0 by onPageStarted unless it is 3 or more. Tabs opened for the ad marker set it to
     * 3 so that the reset skips them. Request blocking runs only while it is below 2.
     */
    public static int pageMode;
    private static Boolean saveFormDataEnabled;
    private static Boolean javascriptEnabled;
    private static Boolean safeBrowsingEnabled;
    /**
     * Null until the first onCreate reads "dnt"; the override handlers unbox it, so they rely on
     * onCreate having run first.
     */
    public static Boolean doNotTrack = null;
    private static Boolean acceptOtherCookies;
    /**
     * Makes onActivityCreated load the font, build the font headers and apply the bold setting
     * only in the first fragment of the process.
     */
    private static boolean settingsLoaded;
    public static Map<String, String> fontResponseHeaders;
    /**
     * Time of the last pager settle after a finished page, or of the last full-screen video start.
     * Link overrides within 500 ms of it are dropped instead of opening a new pager page.
     */
    private static Long lastVideoTime = 0L;
    /**
     * Session snapshot taken by setPrivateMode(true) in swipe mode, and replayed when
     * setPrivateMode(false) leaves that mode.
     */
    private ItemGroup pendingSession;
    private Bundle savedState;
    /**
     * Makes onResume restore savedWebState, or reload when no bundle exists. It is set when state
     * must be applied only once the fragment is shown.
     */
    private boolean restoreOnResume = false;
    /**
     * Set by restoreSession. While it is true, pauseWebView does nothing and onPageSelected skips
     * loadNextPage. onResume clears it and triggers the deferred load.
     */
    private boolean pendingNavigate = false;
    private ItemGroup restoredSession;
    /**
     * "home" is the marker for the new-tab or home state; otherwise this holds the last URL
     * started, overridden or finished in this tab.
     */
    private String currentUrl = "home";
    private String referrer;
    /**
     * Set to five seconds before the current time on every history update.
     */
    public long lastNavigationTime = 0L;
    /**
     * From the "background" argument. load() then hands focus back to the opener tab, and the
     * first onPause skips pausing and clears the flag.
     */
    private boolean backgroundTab = false;
    /**
     * When set, the next visible onResume posts a closeTab instead of resuming.
     */
    private boolean closeOnResume = false;
    /**
     * True while a tab opened for the ad marker follows its redirect chain; each hop's domain is
     * passed to recordAdDomain.
     */
    private boolean adLoading = false;
    /**
     * Set for recovery mode 0 so that resumeWebView and onResume act once even while the fragment
     * is hidden.
     */
    private boolean resumeSuppressed = false;
    private boolean openedExternally = false;
    /**
     * True in a tab created for a window.open popup with the "popup" argument. It stops link
     * overrides from opening pager pages and skips recordAdDomain.
     */
    private boolean popupFlag = false;
    /**
     * Ensures the font or bold script is injected only once per page load. onPageStarted clears
     * it, and onProgressChanged and onReceivedTitle set it.
     */
    private boolean fontBoldApplied = false;
    private boolean pageLoading = false;
    private boolean tabFlag = false;
    /**
     * Lets requests to the two analytics hosts matched by isAnalytics pass the ad filter. Only
     * ad-marker tabs set it.
     */
    private boolean analyticsAllowed = false;
    private Bundle savedWebState;
    public AppState webView;
    public TabPagerAdapter pagerAdapter;
    public ViewPagerFixed viewPager;
    /**
     * Pager slot of the last selected web page, starting at 2. onPageSelected compares the new
     * slot with it to tell a back swipe from a forward swipe.
     */
    private int currentPageIndex = 2;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // State 2 is ViewPager.SCROLL_STATE_SETTLING. Recording the time here stops a tap made
            // at the end of a swipe from being taken as a link that opens another page.
            if (pageFinished && state == 2)
                lastVideoTime = System.currentTimeMillis();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(final int position) {
            if (MainActivity.swipeEnabled) {
                // With a single tab on the new-tab page, only right swipes are allowed; as soon as
                // any other condition holds, swiping in both directions is restored.
                if (position == 1 && MainActivity.tabHistory.size() == 1)
                    viewPager.setAllowedSwipeDirection(SwipeDirection.right);
                else if (viewPager.getDirection() == SwipeDirection.right)
                    viewPager.setAllowedSwipeDirection(SwipeDirection.all);
                // pageReplacing is set just before programmatic jumps (restoreSession,
                // resetToHome) so that the resulting selection is not read as a history swipe; it
                // is consumed in the else branch.
                if (!pageReplacing) {
                    // A new page was just added by createWebView (skipHistory set,
                    // pendingCloseIndex = old slot + 1), and the user swiped to a slot before it.
                    // The tabs after the landing slot are trimmed, and the pager is moved on to
                    // position + 1 after 200 ms.
                    if (skipHistory && position < pagerAdapter.pendingCloseIndex) {
                        skipHistory = false;
                        pagerAdapter.pendingCloseIndex = 0;
                        pagerAdapter.trimTabsFrom(position + 1);
                        pagerAdapter.notifyDataSetChanged();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(position + 1, false);
                            }
                        }, 200L);
                        return;
                    }
                    // Back swipe. If the page being left can go back and is not history-locked, it
                    // navigates back in place, and the pager is snapped back to currentPageIndex,
                    // so swiping walks the web view's own history rather than the pager slots.
                    if (currentPageIndex > position) {
                        AppState back = pagerAdapter.getWebViewAt(currentPageIndex);
                        // The empty statement sends a page that cannot go back on to the ordinary
                        // selection handling below.
                        if (back == null || !back.canGoBack() || back.historyLocked)
                            ;
                        else {
                            // isModified marks a pager change made elsewhere; in that case the
                            // flag is cleared and the pager returns to the adapter's selected slot
                            // instead of navigating.
                            if (!pagerAdapter.isModified()) {
                                back.goBack();
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewPager.setCurrentItem(currentPageIndex, false);
                                        // After going back, the page has forward history again, so
                                        // when the last slot already holds a web view an extra
                                        // HomePage slot is appended, leaving room to swipe
                                        // forward.
                                        if (pagerAdapter.getLastWebView() != null) {
                                            pagerAdapter.addTab(new HomePage());
                                            pagerAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }, 200L);
                            } else {
                                pagerAdapter.setModified(false);
                                pagerAdapter.notifyDataSetChanged();
                                viewPager.setCurrentItem(pagerAdapter.getSelectedIndex(), false);
                            }
                            return;
                        }
                    } else if (currentPageIndex < position) {
                        // Forward swipe, the mirror of the back case. It is skipped while
                        // skipHistory is set, because the new slot was just created for a fresh
                        // page rather than for forward history.
                        WebView web = pagerAdapter.getWebViewAt(currentPageIndex);
                        if (web == null || !web.canGoForward() || skipHistory)
                            ;
                        else {
                            if (!pagerAdapter.isModified()) {
                                web.goForward();
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewPager.setCurrentItem(currentPageIndex, false);
                                        // After going forward, a trailing slot with no web view is
                                        // dropped.
                                        if (pagerAdapter.getLastWebView() == null) {
                                            pagerAdapter.removeTab(pagerAdapter.getCount() - 1);
                                            pagerAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }, 200L);
                            } else {
                                pagerAdapter.setModified(false);
                                pagerAdapter.notifyDataSetChanged();
                                viewPager.setCurrentItem(pagerAdapter.getSelectedIndex(), false);
                            }
                            return;
                        }
                    }
                } else pageReplacing = false;
            } else if (position == 2) {
                pagerAdapter.trimTabsFrom(2);
                pagerAdapter.notifyDataSetChanged();
            }
            // A web page slot was selected. If the slot has no web view, it is removed and
            // handling stops.
            if (position >= 2 && !pagerAdapter.isSelected(position)) {
                webView = pagerAdapter.getWebViewAt(position);
                if (webView == null) {
                    pagerAdapter.removeTab(position);
                    pagerAdapter.notifyDataSetChanged();
                    return;
                }
                // Pages built by restoreSession are created without setupWebView, so their clients
                // and settings are attached the first time they are selected.
                if (webView.hasNextUrl())
                    setupWebView(webView);
                AppState other;
                // The neighbour on the side the user came from is paused. For example, going from
                // slot 3 to 4 pauses slot 3, and going from 4 to 3 pauses slot 4.
                if (currentPageIndex <= position) {
                    pagerAdapter.setModified(false);
                    other = pagerAdapter.getWebViewAt(position - 1);
                } else {
                    other = pagerAdapter.getWebViewAt(position + 1);
                }
                pauseWebView(other);
                currentPageIndex = position;
                updatePageState(!skipHistory, false);
                skipHistory = false;
                // loadNextPage returns false when it did not start a load, and the page then
                // applies any settings changes queued while it was in the background.
                if (!pendingNavigate && !webView.loadNextPage())
                    webView.applyPendingSettings();
            } else if (position == 1 && !tabFlag || pagerAdapter.isSelected(position)) {
                if (MainActivity.progressBar.getVisibility() == View.VISIBLE)
                    MainActivity.progressBar.setVisibility(View.INVISIBLE);
                if (MainActivity.activeInstance.isOverlayShown())
                    MainActivity.activeInstance.closeOverlay();
                pauseWebView(webView);
                pageLoading = false;
                currentUrl = "home";
                MainActivity.setSearchText("", true);
                pagerAdapter.setSelectedIndex(position);
                pagerAdapter.notifyDataSetChanged();
            } else {
                skipHistory = false;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!openedExternally && MainActivity.tabHistory.size() > 1)
                            MainActivity.activeInstance.closeTab(true);
                        else if (currentPageIndex > 1) {
                            MainActivity.activeInstance.moveTaskToBack(true);
                            closeOnResume = true;
                        }
                    }
                });
            }
        }
    };
    private final SwipeRefreshLayout.OnChildScrollUpCallback scrollUpCallback = new SwipeRefreshLayout.OnChildScrollUpCallback() {
        @Override
        public boolean canChildScrollUp(SwipeRefreshLayout p, View child) {
            boolean scrollUp = false;
            // Returning true blocks pull-to-refresh. It can start only with theme 0, a web page
            // current and that page scrolled to its top.
            if (MainActivity.themeMode == 0 && webView != null && !pagerAdapter.isCurrentPage())
                scrollUp = webView.getScrollY() > 0;
            else scrollUp = true;
            return scrollUp;
        }
    };
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Posted to the refresh layout's queue so that the reload and the spinner reset run
            // after the refresh gesture has been delivered.
            MainActivity.swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                    MainActivity.swipeRefresh.setRefreshing(false);
                }
            });
        }
    };

    /**
     * Receives the href reply from requestFocusNodeHref, sent from the link dialog's download
     * option, and starts a download of the "url" value.
     */
    private final Handler linkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String url = (String) msg.getData().get("url");
            new DownloadTask(MainActivity.activeInstance, null).download(url, "");
        }
    };
    /**
     * Receives the same kind of reply and copies its "title" value to the clipboard when one is
     * present.
     */
    private final Handler titleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String title = (String) msg.getData().get("title");
            if (title != null) {
                ClipboardManager clipboard = (ClipboardManager) MainActivity.activeInstance
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, title));
            }
        }
    };

    // Bridge exposed to pages as window.browser
    private final class JsInterface {
        /**
         * Passes the two numbers from the page to the active VideoOverlay as setSeekRange(w, l),
         * with the arguments in the reverse order of this method's parameters.
         */
        @JavascriptInterface
        public void videoTime(int l, int w) {
            VideoOverlay videoOverlay = AppState.videoOverlay;
            if (videoOverlay != null)
                videoOverlay.setSeekRange(w, l);
        }

        @JavascriptInterface
        public void s() {
            // Only forwards to the current web view's requestCredentials when a web view exists.
            if (webView != null)
                webView.requestCredentials();
        }

        // Receives the data URL of a blob: download read by DownloadHandler's script
        @JavascriptInterface
        public void blob(final String data) {
            // Methods of a JavascriptInterface are called on a WebView background thread, so this
            // work is posted to uiHandler, which is bound to the fragment's creating thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadListener.onBlobLoaded(data);
                }
            });
        }

        /**
         * Called from the blocked-page link; opens the ad settings dialog for the current tab on
         * the handler thread.
         */
        @JavascriptInterface
        public void adSet() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    BrowserMenuFragment.showAdsDialog(MainActivity.activeInstance.getCurrentTab(), true);
                }
            });
        }

        /**
         * Grants a one-time pass from the blocked page. Only http or https URLs are accepted, and
         * only while no pass is pending; showBlockedPage clears AppState.adPassPending. The URL is
         * added to allowedSites, then the cache and RequestCache flags are cleared and the URL is
         * loaded again on the web view's thread.
         */
        @JavascriptInterface
        public void adOnePass(final String url) {
            if (url != null && url.matches("^http[s]?://.*") && !AppState.adPassPending) {
                AppState.adPassPending = true;
                allowedSites.add(url);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearCache(false);
                        RequestCache.clearFlags();
                        load(url);
                    }
                });
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * Last http or https URL let through in non-swipe mode. A later load of the same URL (a
         * redirect, in the request-based overload) goes back instead of loading it again.
         */
        private String lastUrl = "";
        /**
         * Number of URL overrides seen while adLoading. onPageFinished counts it back down,
         * recording each hop's domain until it reaches zero.
         */
        private int redirectDepth = 0;

        /**
         * Returns true when the web view must not load the URL itself and false for URLs without a
         * colon or with cid:. tel: opens the dialer, mailto: and sms: open a send-to intent, and
         * everything else is parsed as an intent: URI.
         */
        private boolean handleExternalUrl(String url) {
            Intent intent;
            if (url.startsWith("tel:"))
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            else if (url.startsWith("mailto:") || url.startsWith("sms:"))
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            else if (url.contains(":") && !url.startsWith("cid:")) {
                try {
                    // BROWSABLE is added and the explicit component and selector are cleared, so
                    // the page can only start activities that accept browsable intents and cannot
                    // name an internal component.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    Intent launchApp = intent.getPackage() == null ? null : MainActivity.activeInstance.getPackageManager()
                            .getLaunchIntentForPackage(intent.getPackage());
                    String webUrl = intent.getStringExtra("browser_fallback_url");
                    // Order of preference: launch the app if its package has a launch intent, else
                    // load browser_fallback_url in this tab, else open a market listing for the
                    // package.
                    if (launchApp != null)
                        BrowserFragment.this.startActivity(intent);
                    else if (webUrl != null)
                        load(webUrl);
                    else {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        String pkgStr = "market://details?id=";
                        if (url.startsWith("market:"))
                            pkgStr += intent.getData().getQueryParameter("id");
                        else {
                            Matcher matcher = Pattern
                                    .compile("(package=|/details\\?id%3D)([a-zA-Z0-9_,$.]{4,})(;|#)")
                                    .matcher(url);
                            if (matcher.find() && matcher.groupCount() > 2)
                                pkgStr += matcher.group(2);
                            else return true;
                        }
                        marketIntent.setData(Uri.parse(pkgStr));
                        BrowserFragment.this.startActivity(marketIntent);
                    }
                    // A tab that was opened only for this external link (no original URL and an
                    // empty back/forward list) is marked to close when the user returns. In swipe
                    // mode this applies only while the pager is on slot 2.
                    if (webView.getOriginalUrl() == null
                            && webView.copyBackForwardList().getSize() == 0)
                        if (!MainActivity.swipeEnabled || viewPager.getCurrentItem() == 2)
                            closeOnResume = true;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.activeInstance, BrowserFragment.this.getString(R.string.notApp),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    return true;
                }
                return true;
            } else return false;
            // Reached only for tel:, mailto: and sms:, whose intents were built above.
            BrowserFragment.this.startActivity(intent);
            return true;
        }

        private String toJsStringContent(String value) {
            StringBuilder sb = new StringBuilder(value.length() * 2);
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                    sb.append(c);
                else
                    sb.append(String.format("\\u%04x", (int) c));
            }
            return sb.toString();
        }

        private void showBlockedPage(final WebView view, final String url) {
            // Clearing the pending flag here lets adOnePass accept a new request from the notice
            // page about to be shown.
            AppState.adPassPending = false;
            final String language = BrowserViewUtils.locale.getLanguage();
            final String jsUrl = toJsStringContent(url);
            view.post(new Runnable() {
                @Override
                public void run() {
                    String body = "";
                    // Korean is chosen only for the "ko" language; every other locale gets the
                    // English notice. Both versions link to window.browser.adOnePass and adSet,
                    // which are provided by the bridge registered in setupWebView.
                    if (language.equals("ko"))
                        body = "<html><head><meta name='viewport' content='width=device-width' /></head>"
                                +
                                "<body><h2><b>웹 페이지가 차단되었습니다.</b></h2>사용자의 광고 설정에서 해당 웹 페이지에 접속되는 것을 차단했습니다."
                                +
                                "<br><ul><li><a href=\"javascript:window.browser.adOnePass('"
                                + jsUrl + "');\">한 번만 허용</a></li>"
                                +
                                "<li style='margin-top:8px;'>현재 페이지를 영구적으로 허용시키려면 <a href='javascript:window.browser.adSet();'>'AD 필터링'</a>에서 '현재 사이트 광고 허용'을 선택하십시오. (광고 허용을 선택하면 현재 웹 페이지 접속뿐만 아니라 배너광고도 허용될 수 있습니다.)</li>"
                                + "</ul></body></html>";
                    else
                        body = "<html><head><meta name='viewport' content='width=device-width' /></head>"
                                +
                                "<body><h2><b>Web page blocked.</b></h2>You have blocked access to this webpage from your ad settings."
                                +
                                "<br><ul><li><a href=\"javascript:window.browser.adOnePass('"
                                + jsUrl + "');\">Allow only once</a></li>"
                                +
                                "<li style='margin-top:8px;'>If you want to permanently allow the current page, select 'Allow ads for current site' under  '<a href='javascript:window.browser.adSet();'>AD filtering</a>'. (If Allow ads is selected, not only current web page access, but also banner ads may be allowed.)</li>"
                                + "</ul></body></html>";
                    // The blocked URL is used as both the base URL and the history URL, so the
                    // address bar and back history show the page that was blocked rather than a
                    // data URL.
                    view.loadDataWithBaseURL(url, body, "text/html", "utf-8", url);
                    scrollToPendingPage();
                }
            });
        }

        private String getSslErrorMessage(SslError error) {
            // Maps the primary SslError code to a localized message, falling back to a generic one
            // for codes not listed.
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    return BrowserFragment.this.getString(R.string.SSL_EXPIRED);
                case SslError.SSL_IDMISMATCH:
                    return BrowserFragment.this.getString(R.string.SSL_IDMISMATCH);
                case SslError.SSL_NOTYETVALID:
                    return BrowserFragment.this.getString(R.string.SSL_NOTYETVALID);
                case SslError.SSL_UNTRUSTED:
                    return BrowserFragment.this.getString(R.string.SSL_UNTRUSTED);
                case SslError.SSL_DATE_INVALID:
                    return BrowserFragment.this.getString(R.string.SSL_DATE_INVALID);
                case SslError.SSL_INVALID:
                    return BrowserFragment.this.getString(R.string.SSL_INVALID);
                default:
                    return BrowserFragment.this.getString(R.string.SSL_ERROR);
            }
        }

        private boolean isAnalytics(String url) {
            // Matches only www hosts of the two fixed analytics domains, over http or https, with
            // any path.
            return url.matches("^http[s]?://www\\.(google-analytics|googletagmanager)\\.com/.*");
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Set on every history update, before the swipe-mode check, to five seconds before the
            // current time.
            lastNavigationTime = System.currentTimeMillis() - 5000L;
            if (!MainActivity.swipeEnabled) return;
            AppState web = (AppState) view;
            // When the page has no forward history and the last slot holds no web view, that spare
            // trailing slot is removed.
            if (!web.historyLocked && !view.canGoForward() && pagerAdapter.getLastWebView() == null) {
                pagerAdapter.removeTab(pagerAdapter.getCount() - 1);
                pagerAdapter.notifyDataSetChanged();
            }
            // navigationPending marks a page that has finished its first navigation. A new,
            // non-reload URL becomes currentUrl and clears the mark. Navigations with an UNKNOWN
            // hit test result (not started from a tapped element) stop here.
            if (web.navigationPending && !isReload && !url.equals(currentUrl)) {
                currentUrl = url;
                web.navigationPending = false;
                if (view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE)
                    return;
                web.historyLocked = false;
                // A user-driven navigation from a middle slot trims the pages after
                // currentPageIndex, discarding forward pages the same way a browser discards
                // forward history.
                if (!skipHistory && viewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
                    pagerAdapter.trimTabsFrom(currentPageIndex);
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(currentPageIndex, false);
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (url == null || view == null) return;
            // Each resource is filed under its page's URL in the 16-entry LRU visitedUrls, so the
            // sets of the most recently used pages are kept and getPageResources can list them.
            String str = getUrlOf(view);
            Set<String> set = visitedUrls.get(str);
            if (set == null)
                set = new HashSet<>();
            set.add(url);
            visitedUrls.put(str, set);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageFinished = true;
            // Counts redirect hops back down. With redirectDepth 2: the first finish records and
            // drops to 1, the second records and drops to 0, and the third finishes ad loading and
            // resets the counter from -1 to 0.
            if (adLoading) {
                if (redirectDepth-- > 0)
                    recordAdDomain(url);
                else {
                    adLoading = false;
                    redirectDepth = 0;
                }
            }
            super.onPageFinished(view, url);
            AppState web = (AppState) view;
            web.applyTouchAction(url, MainActivity.swipeEnabled);
            currentUrl = url;
            // The full ad-removal script runs only when the ads setting is exactly 100 and the
            // page mode still allows blocking.
            if (adCount == 100 && pageMode < 2)
                web.applyAdRemoval();
            lastUrl = "";
            if (currentFont != null)
                web.setCustomFont(currentFont.getStyle());
            // The host part found by hostPattern, with its trailing slash removed, is moved to the
            // front of the autocomplete list.
            Matcher matcher = AdBlockDatabase.hostPattern.matcher(url);
            if (matcher.find()) {
                addAutoComplete(matcher.group().replaceAll("/$", ""));
            }
            if (!MainActivity.secretMode) {
                // Cookies are flushed to persistent storage after each page, except in secret
                // mode.
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.flush();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageFinished = false;
            super.onPageStarted(view, url, favicon);
            AppState web = (AppState) view;
            web.resetPageState();
            web.setFavicon(false);
            fontBoldApplied = false;
            currentUrl = url;
            // Modes 3 and above survive a new page; lower modes return to 0, so a mode chosen by
            // prepareLoad lasts for a single page start.
            if (pageMode < 3)
                pageMode = 0;
            // Only the visible, resumed web view updates the shared progress bar and address text,
            // so background pages cannot overwrite them.
            if (isVisible() && web.isResumed()) {
                web.hideTopButton();
                MainActivity.progressBar.setVisibility(View.VISIBLE);
                MainActivity.setSearchText(decodeUrl(url), false);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
                final String host, final String realm) {
            // Background pages get no login prompt; their request is cancelled at once.
            if (!((AppState) view).isResumed()) {
                handler.cancel();
                return;
            }
            LinearLayout layout = new LinearLayout(MainActivity.activeInstance);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText idText = new EditText(MainActivity.activeInstance);
            final EditText passwordText = new EditText(MainActivity.activeInstance);
            // One LayoutParams object with 6 dp side margins and a 16 dp bottom margin is shared
            // by both fields.
            layoutParams.setMargins(MainActivity.settings.dpToPx(6), 0, MainActivity.settings.dpToPx(6),
                    MainActivity.settings.dpToPx(16));
            idText.setLayoutParams(layoutParams);
            passwordText.setLayoutParams(layoutParams);
            idText.setTextColor(Color.parseColor("#B5B5B6"));
            idText.setHintTextColor(Color.parseColor("#B5B5B6"));
            idText.setInputType(InputType.TYPE_CLASS_TEXT);
            idText.setSingleLine();
            passwordText.setTextColor(Color.parseColor("#B5B5B6"));
            passwordText.setHintTextColor(Color.parseColor("#B5B5B6"));
            passwordText.setSingleLine();
            idText.setHint(BrowserFragment.this.getString(R.string.id));
            passwordText.setHint(BrowserFragment.this.getString(R.string.password));
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            layout.addView(idText);
            layout.addView(passwordText);
            passwordText.invalidate();
            final MessageDialog dialog = new MessageDialog(MainActivity.activeInstance,
                    "[" + host + "] " + BrowserFragment.this.getString(R.string.login_as));
            // The first listener proceeds with the typed credentials and the second cancels.
            // Because the dialog is not cancelable, each request ends in exactly one of these or
            // in the IME action below.
            dialog.setButtonListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.proceed(idText.getText().toString(), passwordText.getText().toString());
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.cancel();
                    dialog.dismiss();
                }
            });
            dialog.setCustomView(layout);
            dialog.setTitle(BrowserFragment.this.getString(R.string.login));
            dialog.setCancelable(false);
            dialog.show();
            passwordText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Pressing Done on the keyboard in the password field submits the same way as the
            // confirm button.
            passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        handler.proceed(idText.getText().toString(), passwordText.getText().toString());
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Uses the headers that shouldInterceptRequest stored for this URL. A request whose
            // Accept header does not start with text/html is treated as a sub-resource and is
            // cancelled without asking. Top-level pages, and URLs with no stored Accept header,
            // get the prompt.
            Map<String, String> header = RequestCache.getHeaders(error.getUrl());
            if (header != null && header.containsKey("Accept")) {
                if (!header.get("Accept").startsWith("text/html")) {
                    handler.cancel();
                    return;
                }
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                    MainActivity.activeInstance);
            alertDialog.setMessage(getSslErrorMessage(error) + "\n" + BrowserFragment.this.getString(R.string.continue_message));
            // Continue proceeds; the cancel button and dismissing with back both cancel, so the
            // handler always gets exactly one answer.
            alertDialog.setPositiveButton(BrowserFragment.this.getString(R.string.Continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.cancel();
                }
            });
            alertDialog.setTitle(BrowserFragment.this.getString(R.string.protect_notice));
            alertDialog.setCancelable(true);
            Dialog dialog = alertDialog.create();
            if (MainActivity.customTypeface != null)
                BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
            dialog.show();
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells WebView the app has dealt with the lost renderer. A renderer
            // that was killed (not crashed) gets a fresh web view with saved state through
            // recreateWebView(true), while a crash closes the tab.
            if (!detail.didCrash()) {
                if (view != null)
                    recreateWebView(true);
                return true;
            } else {
                MainActivity.activeInstance.closeTab(false);
                return true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Runs on a WebView background thread. The checks come in a fixed order: a paused
            // off-screen page, the custom font, image blocking, ad blocking, and finally header
            // recording with the default loading.
            AppState web = (AppState) view;
            Map<String, String> reqheaders = request.getRequestHeaders();
            // Requests from a paused page that is not on the current slot get an empty text/plain
            // reply with no data instead of reaching the network.
            if (!web.isResumed()
                    && pagerAdapter.getItemPosition(web) != viewPager.getCurrentItem())
                return new WebResourceResponse("text/plain", "utf-8", null);
            String url = request.getUrl().toString();
            // The selected custom font is served under a w3.org URL injected into pages
            if (currentFont != null
                    && url.matches("^http[s]?://w3\\.org/" + Pattern.quote(currentFont.resolveUrl()))) {
                // The shared font stream was marked at 0 when loaded, so reset rewinds it for this
                // response. The CORS and cache headers from initHeaders let pages on any origin
                // use the font.
                try {
                    fontStream.reset();
                } catch (Exception e) {
                }
                return new WebResourceResponse("font/ttf", null, 200, "OK",
                        fontResponseHeaders, fontStream);
            }
            String accept = reqheaders.get("Accept");
            if (accept == null) accept = "";
            if (imageBlockMode > 0 && (imageBlockMode == 1
                    || imageBlockMode == 2 && (imageAllowed == null || !imageAllowed)) &&
                    (accept.startsWith("image/") ||
                            (accept.startsWith("*/*") && BrowserViewUtils.isMediaResource(url, reqheaders))) &&
                    !url.contains("_t=1025")) {
                try {
                    blankImageStream.reset();
                } catch (IOException e) {
                }
                return new WebResourceResponse("image/gif", null, blankImageStream);
            }
            // Ad blocking requires a positive ads setting, a page mode below 2, a match in
            // AdBlockDatabase, a page outside allowedSites, and that the request is not an
            // analytics URL in a tab allowing analytics.
            if (adCount > 0 && pageMode < 2) {
                if (AdBlockDatabase.shouldBlock(url, currentUrl, accept))
                    if (!isAllowedSite(currentUrl))
                        if (!analyticsAllowed || !isAnalytics(url)) {
                            MainActivity.adsCount = MainActivity.adsCount + 1;
                            web.blockedCount += 1;
                            // Blocked images get the blank GIF. Blocked HTML shows the notice only
                            // when it is the main page itself; every other blocked type gets an
                            // empty text body. The element is scheduled to be hidden in both the
                            // image and HTML cases.
                            if (accept.startsWith("image/")) {
                                web.hideResourceLater(url);
                                try {
                                    blankImageStream.reset();
                                } catch (Exception e) {
                                }
                                return new WebResourceResponse("image/gif", null, blankImageStream);
                            } else if (accept.matches("^(text|\\*)/(html|\\*).*")) {
                                if (currentUrl.equals(url))
                                    showBlockedPage(web, currentUrl);
                                web.hideResourceLater(url);
                            }
                            return new WebResourceResponse("text/plain", "utf-8", emptyStream);
                        }
            }
            // Records whether the request is a POST and stores its headers; the SSL prompt and the
            // image download and share options later read these headers back from RequestCache.
            web.setPost(request.getMethod().equals("POST"));
            RequestCache.storeHeaders(url, reqheaders);
            return super.shouldInterceptRequest(view, request);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            AppState web = (AppState) view;
            // Off-screen paused pages may not navigate; returning true cancels the navigation.
            if (!web.isResumed()
                    && pagerAdapter.getItemPosition(web) != viewPager.getCurrentItem())
                return true;
            web.resetPageState();
            String url = request.getUrl().toString();
            if (url.matches("^http[s]?:.*")) {
                currentUrl = url;
                if (isVisible()) {
                    MainActivity.progressBar.setProgress(10);
                    MainActivity.progressBar.setVisibility(View.VISIBLE);
                }
                // In an ad-marker tab every hop raises redirectDepth and records its domain, so
                // onPageFinished knows how many finishes belong to the chain.
                if (adLoading) {
                    redirectDepth++;
                    recordAdDomain(url);
                }
                if (MainActivity.swipeEnabled) {
                    // The first navigation of a page is allowed and marks it navigationPending.
                    // Later non-redirect clicks open as a new pager page with a Referer, unless
                    // the pager settled or a video went full screen within the last 500 ms; then
                    // the click is dropped.
                    if (!request.isRedirect() && web.navigationPending && !popupFlag) {
                        if (getLastVideoTime() + 500L < System.currentTimeMillis()) {
                            web.openedInNewPage = true;
                            openInPager(url, true);
                        }
                        return true;
                    }
                    web.navigationPending = true;
                    return false;
                } else if (request.isRedirect() && url.equals(lastUrl)) {
                    lastUrl = "";
                    view.goBack();
                    return true;
                } else if (doNotTrack && !request.isRedirect()) {
                    lastUrl = url;
                    requestHeaders.clear();
                    requestHeaders.put("Referer", view.getUrl());
                    web.loadUrl(url, requestHeaders);
                    return true;
                }
                lastUrl = url;
                return false;
            }
            return handleExternalUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppState web = (AppState) view;
            if (!web.isResumed()
                    && pagerAdapter.getItemPosition(web) != viewPager.getCurrentItem())
                return true;
            web.resetPageState();
            if (url.matches("^http[s]?:.*")) {
                currentUrl = url;
                if (isVisible()) {
                    MainActivity.progressBar.setProgress(10);
                    MainActivity.progressBar.setVisibility(View.VISIBLE);
                }
                if (adLoading) {
                    redirectDepth++;
                    recordAdDomain(url);
                }
                if (MainActivity.swipeEnabled) {
                    if (pageFinished && web.navigationPending && !popupFlag) {
                        if (getLastVideoTime() + 500L < System.currentTimeMillis()) {
                            web.openedInNewPage = true;
                            openInPager(url, true);
                        }
                        return true;
                    }
                    web.navigationPending = true;
                    return false;
                } else if (url.equals(lastUrl)) {
                    lastUrl = "";
                    view.goBack();
                    return true;
                } else if (doNotTrack && !pageFinished) {
                    lastUrl = url;
                    requestHeaders.clear();
                    requestHeaders.put("Referer", view.getUrl());
                    web.loadUrl(url, requestHeaders);
                    return true;
                }
                lastUrl = url;
                return false;
            }
            return handleExternalUrl(url);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        /**
         * Full-screen video state: the view WebView handed over, the frame that holds it in the
         * window decor, and the callback to call when it is dismissed.
         */
        private View customView;
        private VideoFrameLayout customViewContainer;
        private CustomViewCallback customViewCallback;

        @Override
        public boolean onConsoleMessage(ConsoleMessage paramConsoleMessage) {
            // Returning true marks every console message as handled, so none are passed to the
            // default logging.
            return true;
        }

        @Override
        public boolean onCreateWindow(final WebView view, final boolean isDialog, boolean isUser,
                final Message resend) {
            // A background page gets the unanswered message back, with no web view attached, so no
            // window is created.
            if (!((AppState) view).isResumed()) {
                resend.sendToTarget();
                return true;
            }
            // With the "popup" setting off, the user is asked for every window. Confirm opens it,
            // while deny and back-out both return the message unanswered.
            if (!MainActivity.settings.getBoolean("popup", false)) {
                final MessageDialog dialog = new MessageDialog(MainActivity.activeInstance,
                        BrowserFragment.this.getString(R.string.popup_message));
                dialog.setButtonListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWindow(view, isDialog, resend);
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resend.sendToTarget();
                        dialog.dismiss();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface paramDialogInterface) {
                        resend.sendToTarget();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // With "linkSwitch" on, a window request that did not come from a tapped element
                // (UNKNOWN_TYPE) is confirmed with the link-protection prompt. Every other hit
                // type falls through to openWindow.
                if (MainActivity.settings.getBoolean("linkSwitch", false)) {
                    switch (view.getHitTestResult().getType()) {
                        case WebView.HitTestResult.UNKNOWN_TYPE:
                            final MessageDialog dialog = new MessageDialog(MainActivity.activeInstance,
                                    BrowserFragment.this.getString(R.string.not_unknow_link));
                            dialog.setButtonListeners(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openWindow(view, isDialog, resend);
                                    dialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    resend.sendToTarget();
                                    dialog.dismiss();
                                }
                            });
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface paramDialogInterface) {
                                    resend.sendToTarget();
                                    dialog.dismiss();
                                }
                            });
                            dialog.setTitle(BrowserFragment.this.getString(R.string.link_protect));
                            dialog.show();
                            return true;
                    }
                }
                openWindow(view, isDialog, resend);
            }
            return true;
        }

        // Decides from the link's rel attribute and host whether to open a plain tab or a popup
        private void openWindow(final WebView view, final boolean isDialog, final Message resend) {
            // Reads the focused node's href from the message's data right after
            // requestFocusNodeHref; String.valueOf turns a missing URL into the text "null", which
            // the script tests for.
            Message message = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(message);
            final String url = (String) message.getData().get("url");
            // The script returns 0 if the URL is "null" and any anchor has a rel. Otherwise it
            // finds an anchor whose rel has noopener or noreferrer and whose href appears in the
            // URL, returning 1 for noreferrer or 2 for noopener only. With no match it returns
            // undefined, which arrives as "null".
            webView.evaluateJavascript(
                    "(function() {var nodeList = document.getElementsByTagName('a'); var url1 = '"
                            + String.valueOf(url).replace("\\", "\\\\").replace("'", "\\'")
                            + "';if(url1=='null'){for(item in nodeList) {var relTag = nodeList[item].getAttribute('rel');if(relTag){return 0;}}return null;}for(item in nodeList) {var relTag = nodeList[item].getAttribute('rel');if(relTag && (relTag.indexOf('noopener') != -1 || relTag.indexOf('noreferrer') != -1) ) {var hrefTag = nodeList[item].getAttribute('href');if(hrefTag && url1.indexOf(hrefTag) !=-1){if(relTag.indexOf('noreferrer') != -1){return 1;}else{return 2;}}}}})();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if (s != null && !s.equals("null")) {
                                // "2" opens a tab that sends the current page as Referer, and "1"
                                // opens a tab without one. In both cases the window message is
                                // returned unanswered, so the page's window.open gets nothing.
                                if (s.equals("2")) {
                                    resend.sendToTarget();
                                    openTabWithReferrer(url, currentUrl);
                                    return;
                                } else if (!s.equals("0")) {
                                    resend.sendToTarget();
                                    openTab(url);
                                    return;
                                }
                            } else {
                                Pattern p = Pattern.compile("[0-9a-zA-z\\-]{2,63}\\.[a-zA-z]{2,3}$");
                                try {
                                    String newurl = new URL(url).getHost();
                                    String pageurl = new URL(currentUrl).getHost();
                                    Matcher m1 = p.matcher(newurl);
                                    Matcher m2 = p.matcher(pageurl);
                                    if (m1.find() && m2.find()) {
                                        if (!m2.group().equals(m1.group())) {
                                            resend.sendToTarget();
                                            openTabWithReferrer(url, currentUrl);
                                            return;
                                        }
                                        openPopupTab(resend, isDialog);
                                        return;
                                    }
                                } catch (MalformedURLException e) {
                                }
                            }
                            // "0", parse failures, hosts the pattern does not match, and the
                            // same-site case all end as a real popup tab that receives the web
                            // view through the message.
                            openPopupTab(resend, isDialog);
                        }
                    });
        }

        @Override
        public void onCloseWindow(WebView paramWebView) {
            super.onCloseWindow(paramWebView);
            boolean swipe = false;
            // In swipe mode a closing window steps one slot back and trims the tabs from there
            // while that slot is still a web page; from slot 2, or for popups or non-swipe tabs,
            // the whole tab is closed on the next message loop.
            if (MainActivity.swipeEnabled && !popupFlag) {
                int pos = viewPager.getCurrentItem() - 1;
                if (pos > 1) {
                    viewPager.setCurrentItem(pos, false);
                    pagerAdapter.trimTabsFrom(pos);
                    pagerAdapter.notifyDataSetChanged();
                } else
                    swipe = true;
            } else
                swipe = true;
            if (swipe)
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.activeInstance.closeTab(false);
                    }
                });
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // Without location permission the system permission request is made, directly or after
            // a rationale dialog, and this prompt is denied without being remembered. The page
            // must ask again once permission has been granted.
            if (ContextCompat.checkSelfPermission(MainActivity.activeInstance,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.activeInstance,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        MainActivity.activeInstance.requestPermissions(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION
                        }, 0);
                } else {
                    final MessageDialog dialog = new MessageDialog(MainActivity.activeInstance,
                            BrowserFragment.this.getString(R.string.gps_permission_message));
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                MainActivity.activeInstance.requestPermissions(new String[] {
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                }, 0);
                            dialog.dismiss();
                        }
                    });
                    dialog.setTitle(BrowserFragment.this.getString(R.string.gps_permission_title));
                    dialog.setOkText(BrowserFragment.this.getString(R.string.permit));
                    dialog.show();
                }
                callback.invoke(origin, false, false);
                return;
            }
            // With permission, a custom dialog asks for this origin, and the checkbox decides
            // whether WebView remembers the answer.
            final Dialog dialog = new Dialog(MainActivity.activeInstance);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.location_dialog);
            dialog.setCancelable(true);
            if (MainActivity.customTypeface != null)
                BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
            TextView locationText = (TextView) dialog.findViewById(R.id.location_text);
            locationText.setText("[" + origin + "] " + BrowserFragment.this.getString(R.string.gps_user_as));
            final CheckBox saveLocation = (CheckBox) dialog.findViewById(R.id.location_save);
            saveLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveLocation.setChecked(saveLocation.isChecked());
                }
            });
            ((TextView) dialog.findViewById(R.id.location_save_text))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveLocation.performClick();
                        }
                    });
            ((LinearLayout) dialog.findViewById(R.id.location_ok))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK grants and Cancel denies, each remembered when the box is
                            // checked; backing out denies without remembering.
                            callback.invoke(origin, true, saveLocation.isChecked());
                            dialog.dismiss();
                        }
                    });
            ((LinearLayout) dialog.findViewById(R.id.location_cancel))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.invoke(origin, false, saveLocation.isChecked());
                            dialog.dismiss();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface paramDialogInterface) {
                    callback.invoke(origin, false, false);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return blockInactive(view, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message,
                JsResult result) {
            return blockInactive(view, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return blockInactive(view, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            return blockInactive(view, result);
        }

        // Dialogs from pages that are not the active one are cancelled
        private boolean blockInactive(WebView web, JsResult result) {
            boolean threadTabFlag = ((AppState) web).isResumed();
            if (!threadTabFlag)
                result.cancel();
            return !threadTabFlag;
        }

        @Override
        public void onProgressChanged(WebView web, int progress) {
            AppState threadTab = (AppState) web;
            // Only the visible, resumed page drives the shared UI; pageLoading is cleared because
            // this tab is being shown.
            if (isVisible() && threadTab.isResumed()) {
                pageLoading = false;
                if (progress < 100) {
                    // From 30% to 99% progress, the font or bold script is injected once per load,
                    // queued reload work applies night mode and the viewport adjustment, and
                    // desktop mode adds the min-width style. From 80% the pager also jumps to a
                    // pending new page. For example, 45% injects the font but does not scroll, and
                    // 85% does both.
                    if (progress > 29) {
                        if (!fontBoldApplied) {
                            if (currentFont != null) {
                                fontBoldApplied = true;
                                threadTab.applyFontFace(currentFont.getStyle(), currentFont.resolveUrl(), true);
                            } else if (threadTab.isBoldTagSet()) {
                                fontBoldApplied = true;
                                threadTab.setWebFontBold(true);
                            }
                        }
                        if (threadTab.isReloadPending()) {
                            threadTab.setReLoad(false);
                            if (MainActivity.contrastMode)
                                threadTab.setNightMode(true);
                            threadTab.applyViewportFix();
                        }
                        if (MainActivity.pendingFlag)
                            threadTab.applyMinWidthStyle();
                        if (progress > 79)
                            scrollToPendingPage();
                    } else if (MainActivity.bookmarkIcon.getVisibility() == View.VISIBLE && progress > 10) {
                        MainActivity.setLoadingState(null, true);
                    }
                    // Once onPageFinished has run, late progress reports no longer move the bar.
                    if (!pageFinished)
                        MainActivity.progressBar.setProgress(progress);
                } else {
                    // A page that finished but is not this tab's current web view only triggers
                    // the pending-page jump.
                    if (webView == null || !webView.equals(threadTab)) {
                        scrollToPendingPage();
                        return;
                    }
                    String url = web.getUrl();
                    // skipHistory means a new page is still being switched to, so the bar, address
                    // text and password handling wait.
                    if (!skipHistory) {
                        MainActivity.progressBar.setVisibility(View.INVISIBLE);
                        if (!MainActivity.urlInput.isFocused())
                            MainActivity.setLoadingState(decodeUrl(url), false);
                        // With password saving on, sites on the history database's blocked list
                        // are autofilled, login forms are watched, and any captured credentials
                        // lead to the save prompt.
                        if (MainActivity.savePassData) {
                            if (MainActivity.historyDb.isBlocked(url))
                                threadTab.autoFillIfPasswordPresent();
                            threadTab.watchLoginForm();
                            String pw = webView.getAutoPw();
                            if (pw != null)
                                askSavePassword(pw);
                        }
                    }
                    // The bookmark icon reflects whether the finished URL has at least one
                    // bookmark.
                    if (MainActivity.bookmarkDb.countByUrl(url) > 0)
                        MainActivity.bookmarkIcon.setImageResource(
                                MainActivity.settings.getThemeAttrResourceId(R.attr.bookmarked));
                    else
                        MainActivity.bookmarkIcon.setImageResource(
                                MainActivity.settings.getThemeAttrResourceId(R.attr.bookmark));
                }
            }
        }

        /**
         * Expects JSON with the keys "url", "i", "id", "p" and "pw". Hosts on the block list get
         * no prompt, and any parse failure means no dialog at all.
         */
        private void askSavePassword(String pw) {
            try {
                final JSONObject pwJO = new JSONObject(pw);
                final String url = pwJO.getString("url");
                final MessageDialog dialog = new MessageDialog(MainActivity.activeInstance,
                        BrowserFragment.this.getString(R.string.doSavePass));
                final Matcher m = AdBlockDatabase.hostPattern.matcher(url);
                if (m.find()) {
                    if (MainActivity.historyDb.isBlockListed(m.group()))
                        return;
                    dialog.setTitle(m.group().replaceAll("/$", ""));
                } else
                    dialog.setTitle(url);
                dialog.setCancelable(false);
                dialog.setButtonListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String item1 = pwJO.getString("i");
                            // The "id" and "pw" values are encrypted with AesCipher before
                            // storage, while "i" and "p" are stored as given.
                            AesCipher.getInstance();
                            String item2 = AesCipher.encrypt(pwJO.getString("id"));
                            String item3 = pwJO.getString("p");
                            AesCipher.getInstance();
                            String item4 = AesCipher.encrypt(pwJO.getString("pw"));
                            // With the "don't ask again" box checked, nothing is saved and the
                            // host is added to the block list instead; this branch needs the
                            // hostPattern match found above.
                            if (!dialog.getPerformCheck().isChecked())
                                MainActivity.historyDb.saveAutoFill(url, item1, item2, item3, item4);
                            else
                                MainActivity.historyDb.blockSite(m.group());
                        } catch (Exception e) {
                            dialog.dismiss();
                            return;
                        } catch (Throwable localThrowable) {
                            showDone();
                            throw localThrowable;
                        }
                        showDone();
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                dialog.setPerformText(BrowserFragment.this.getString(R.string.noConfirm));
                dialog.setCancelText(BrowserFragment.this.getString(R.string.refuse));
            } catch (Exception e) {
            }
        }

        @Override
        public void onReceivedIcon(WebView web, Bitmap bitmap) {
            super.onReceivedIcon(web, bitmap);
            AppState threadTab = (AppState) web;
            threadTab.setFavicon(true);
            // For the active page with a theme mode above 0, the tab list fragment tagged "k:11"
            // gets the new title. A background page instead saves a thumbnail and marks this tab
            // as loading.
            if (threadTab.isResumed()) {
                if (MainActivity.themeMode > 0) {
                    TabFragment tabThread = (TabFragment) MainActivity.fragmentManager.findFragmentByTag("k:11");
                    if (tabThread != null)
                        tabThread.updateTitle(web.getTitle(), getTag());
                }
            } else {
                BrowserViewUtils.saveThumbnail((WebView) threadTab, (View) null);
                setPageLoading(true);
            }
        }

        @Override
        public void onReceivedTitle(WebView web, String title) {
            super.onReceivedTitle(web, title);
            String url = web.getUrl();
            // Titles arriving before the page has a URL are ignored.
            if (url == null)
                return;
            currentUrl = url;
            AppState threadTab = (AppState) web;
            if (threadTab.isResumed()) {
                // Injects the font or bold script here as well and sets fontBoldApplied, so the
                // progress handler does not inject it a second time.
                if (currentFont != null) {
                    fontBoldApplied = true;
                    threadTab.applyFontFace(currentFont.getStyle(), currentFont.resolveUrl(), true);
                } else if (threadTab.isBoldTagSet()) {
                    fontBoldApplied = true;
                    threadTab.setWebFontBold(true);
                }
                // In image mode 2, network availability is checked again with each new page title.
                if (imageBlockMode == 2)
                    imageAllowed = MainActivity.settings.isNetworkAvailable();
                threadTab.applyViewportFix();
                // History gets the decoded URL with this title, except in secret mode.
                if (!MainActivity.secretMode) {
                    String newUrl = decodeUrl(url);
                    MainActivity.historyDb.addHistory(title, newUrl);
                }
                if (MainActivity.activeInstance.isOverlayShown()) {
                    MainActivity.activeInstance.closeOverlay();
                    // An open find overlay is closed and its highlights cleared with an empty
                    // search; full-screen mode bit 1 is applied again.
                    web.findAllAsync("");
                    if ((MainActivity.fullScreenMode & 1) == 1)
                        MainActivity.activeInstance.setFullScreenMode(MainActivity.fullScreenMode, false);
                }
                // In swipe mode a pending new page is switched to 500 ms after its title arrives.
                if (MainActivity.swipeEnabled && pagerAdapter.pendingCloseIndex > 0)
                    web.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToPendingPage();
                        }
                    }, 500L);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback2) {
            // Only one custom view is shown at a time. A second request is refused at once through
            // its own callback, and the first view is also taken out of its frame.
            if (customView != null) {
                customViewContainer.removeView(customView);
                customViewCallback2.onCustomViewHidden();
                return;
            }
            // The start time feeds the 500 ms link guard and the one-second check in
            // onHideCustomView.
            lastVideoTime = System.currentTimeMillis();
            MainActivity.activeInstance.setScreenMode(true);
            customView = view;
            customViewCallback = customViewCallback2;
            // In contrast mode the video is dimmed to 65% alpha when night mode is on, and the
            // page's night mode is turned off while the video is shown.
            if (MainActivity.contrastMode) {
                if (nightModeEnabled)
                    view.setAlpha(0.65f);
                webView.setNightMode(false);
            }
            customViewContainer = new VideoFrameLayout(MainActivity.activeInstance);
            // An index of -1 appends the view as the last child, so the video frame is drawn above
            // everything else in the window decor.
            customViewContainer.addView(customView, -1);
            ((FrameLayout) MainActivity.activeInstance.getWindow().getDecorView()).addView(
                    customViewContainer, -1);
            // The overlay controls are attached on the next message loop for every site except one
            // fixed site prefix, which instead gets the ThemeApplier in contrast mode.
            if (!currentUrl.startsWith("https://www.gamezop.com")) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.setupOverlay(webView.getTitle(), customViewContainer, customView);
                    }
                });
            } else if (MainActivity.contrastMode)
                new ThemeApplier().apply(view);
        }

        @Override
        public void onHideCustomView() {
            if (customView == null)
                return;
            // A full-screen session that ends within one second of starting sets the "videoWidth"
            // preference to false.
            if (getLastVideoTime() + 1000L > System.currentTimeMillis()) {
                MainActivity.settings.putBoolean("videoWidth", false);
            }
            // The steps undo onShowCustomView in reverse: orientation, screen mode, full screen,
            // night mode, then the views and callback. The fields are cleared so the next video
            // can be shown.
            MainActivity.activeInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MainActivity.activeInstance.setScreenMode(false);
            if ((MainActivity.fullScreenMode & 1) == 1)
                MainActivity.activeInstance.setFullScreenMode(MainActivity.fullScreenMode, true);
            if (MainActivity.contrastMode)
                webView.setNightMode(true);
            customViewContainer.removeView(customView);
            ((FrameLayout) MainActivity.activeInstance.getWindow().getDecorView())
                    .removeView(customViewContainer);
            if (customViewCallback != null)
                customViewCallback.onCustomViewHidden();
            customView = null;
            customViewContainer = null;
            customViewCallback = null;
            webView.releaseOverlay();
            // From O on, leaving full screen while in picture-in-picture sends the task to the
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                if (MainActivity.activeInstance.isInPictureInPictureMode())
                    MainActivity.activeInstance.moveTaskToBack(true);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // Returning true keeps the file callback with UploadDialog, which gets the accept
            // types, the multiple-selection flag and request code 102.
            new UploadDialog(MainActivity.activeInstance, filePathCallback).showUploadDialog(fileChooserParams.getAcceptTypes(),
                    fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE, 102);
            return true;
        }
    }

    public BrowserFragment() {
        // Runs for every new tab. The allowed-site seed list is added only when the list is empty,
        // so it is never duplicated.
        if (allowedSites.size() == 0) {
            allowedSites.add("https://m.coupang.com");
            allowedSites.add("https://link.coupang.com");
            allowedSites.add("https://www.gamezop.com");
        }
        // saveFormDataEnabled doubles as the "settings already read" marker, so these statics are
        // read from preferences only by the first constructor. Safe browsing is read only on O and
        // later.
        if (saveFormDataEnabled == null) {
            saveFormDataEnabled = MainActivity.settings.getBoolean("saveFormData", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!saveFormDataEnabled)
                    MainActivity.activeInstance.viewContainer
                            .setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                safeBrowsingEnabled = MainActivity.settings.getBoolean("safeBrowsing", true);
            }
            javascriptEnabled = MainActivity.settings.getBoolean("javascript", true);
            textZoom = MainActivity.settings.getInt("fontSize", 100);
            acceptOtherCookies = MainActivity.settings.getBoolean("otherCookie", false);
        }
        // Runs on every construction: the streams are built only once, but adCount is read again
        // from "ads" each time.
        loadAssets();
    }

    private void applyDesktopUserAgent() {
        // Example: "Mozilla/5.0 (Linux; Android 10; X) ... Mobile Safari/537.36" loses "Mobile "
        // and its first parenthesised group becomes "(Windows NT 6.1; WOW64)". A string already
        // containing "Windows NT" is left as it is, so calling this again changes nothing.
        if (!userAgent.contains("Windows NT")) {
            userAgent = userAgent.replace("Mobile ", "");
            userAgent = userAgent.replaceFirst("\\((.*?)\\)", "(Windows NT 6.1; WOW64)");
        }
    }

    private void initHeaders() {
        // Built once and shared by every font response; it is set back to null when the custom
        // font is removed or fails to load.
        if (fontResponseHeaders == null) {
            fontResponseHeaders = new HashMap<>();
            fontResponseHeaders.put("Access-Control-Allow-Origin", "*");
            fontResponseHeaders.put("Access-Control-Max-Age", "86400");
            fontResponseHeaders.put("Cache-Control", "private, max-age=86400");
        }
    }

    private void loadCustomFont() {
        // A font with a package alias is opened from that package's assets, under a "fonts/"
        // folder for one fixed alias prefix; a font without an alias is opened as a file path. The
        // whole file is read into memory and marked at 0 so that each response can rewind it.
        if (fontStream == null && currentFont != null)
            try {
                InputStream inputStream;
                if (!currentFont.getAlias().isEmpty()) {
                    String routePath = currentFont.getAlias().startsWith("com.monotype.") ? "fonts/" : "";
                    inputStream = MainActivity.activeInstance.createPackageContext(currentFont.getAlias(), 0)
                            .getAssets().open(routePath + currentFont.getUrl());
                } else {
                    inputStream = new FileInputStream(currentFont.getUrl());
                }
                fontStream = new ByteArrayInputStream(BrowserUtils.readStreamBytes(inputStream));
                fontStream.mark(0);
            } catch (Exception e) {
                // Any failure drops the font and its headers, so shouldInterceptRequest stops
                // serving it and pages fall back to their own fonts.
                currentFont = null;
                fontResponseHeaders = null;
            }
    }

    private void resumeWebView() {
        // Resumes the current web view only when the fragment is visible, or once after a recovery
        // that set resumeSuppressed.
        if (isVisible() || resumeSuppressed) {
            if (resumeSuppressed)
                resumeSuppressed = false;
            if (webView != null) {
                webView.onResume();
                webView.resumeTimers();
            }
        }
    }

    private AppState createWebView(String url, boolean referrer) {
        // Creates and configures the web view for a new pager page. pendingCloseIndex is set to
        // the slot after the current one, so that scrollToPendingPage can move there once the page
        // has loaded, and skipHistory is set so the selection is not read as forward history.
        if (webView != null && MainActivity.inputMethodManager.isActive())
            MainActivity.inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        AppState threadTab = new AppState(MainActivity.activeInstance);
        threadTab.setPager(viewPager);
        threadTab.historyLocked = false;
        setupWebView(threadTab);
        pagerAdapter.pendingCloseIndex = viewPager.getCurrentItem() + 1;
        skipHistory = true;
        // requestHeaders is one shared scratch map, so it is cleared before the optional Referer
        // is added.
        requestHeaders.clear();
        if (webView != null && referrer)
            requestHeaders.put("Referer", webView.getUrl());
        threadTab.loadUrl(url, requestHeaders);
        return threadTab;
    }

    private void openPopupTab(Message message, boolean blockpopup) {
        // A real popup becomes a new tab fragment that receives the WebView transport message. The
        // current page's thumbnail is saved and this tab is hidden. The tag comes from the
        // incremented MainActivity.tabSerial and is recorded in tabHistory.
        BrowserViewUtils.saveThumbnail((WebView) webView, (View) null);
        setPageLoading(true);
        BrowserFragment webview = new BrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("message", message);
        bundle.putBoolean("tab", true);
        bundle.putBoolean("popup", blockpopup);
        webview.setArguments(bundle);
        // Pending transactions run first so that the hide and add apply to the fragment manager's
        // current state.
        MainActivity.fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        transaction.hide(this);
        transaction.add(R.id.view, webview, String.valueOf(++MainActivity.tabSerial));
        MainActivity.tabHistory.addEntry(String.valueOf(MainActivity.tabSerial), false);
        MainActivity.tabCountText.setText(String.format(BrowserViewUtils.locale, "%d",
                MainActivity.tabHistory.size()));
        transaction.commit();
    }

    private void applyDesktopSettings(WebView web, WebSettings settings2) {
        // An initial scale of 1 makes the page load fully zoomed out. setupWebView sets the same
        // user agent again right after.
        web.setInitialScale(1);
        settings2.setUserAgentString(userAgent);
    }

    /**
     * Like openTab, but the new tab loads its URL with the given page as Referer in
     * onActivityCreated.
     */
    private void openTabWithReferrer(String url, String currentUrl) {
        BrowserViewUtils.saveThumbnail((WebView) webView, (View) null);
        setPageLoading(true);
        BrowserFragment newTab = new BrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("referrer", currentUrl);
        bundle.putBoolean("tab", true);
        newTab.setArguments(bundle);
        MainActivity.fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        transaction.hide(this);
        transaction.add(R.id.view, newTab, String.valueOf(++MainActivity.tabSerial));
        MainActivity.tabHistory.addEntry(String.valueOf(MainActivity.tabSerial), false);
        MainActivity.tabCountText.setText(String.format(BrowserViewUtils.locale, "%d",
                MainActivity.tabHistory.size()));
        transaction.commit();
    }

    private void openInPager(String url, boolean referrer) {
        // In swipe mode a link replaces the forward pages after the current slot with a new web
        // view page and unlocks the current page's history.
        pagerAdapter.trimTabsFrom(viewPager.getCurrentItem());
        if (webView != null)
            webView.historyLocked = false;
        pagerAdapter.addTab(createWebView(url, referrer));
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the URL in a new foreground tab fragment, hiding this one and updating the tab count.
     */
    public void openTab(String url) {
        BrowserViewUtils.saveThumbnail((WebView) webView, (View) null);
        setPageLoading(true);
        BrowserFragment webview = new BrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("tab", true);
        webview.setArguments(bundle);
        MainActivity.fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        transaction.hide(this);
        transaction.add(R.id.view, webview, String.valueOf(++MainActivity.tabSerial));
        MainActivity.tabHistory.addEntry(String.valueOf(MainActivity.tabSerial), false);
        MainActivity.tabCountText.setText(String.format(BrowserViewUtils.locale, "%d",
                MainActivity.tabHistory.size()));
        transaction.commit();
    }

    /**
     * The first entry goes to the existing web view in slot 2. The entry at the saved index
     * becomes a live AppState, and the other entries become SavedPage placeholders. Nothing is
     * loaded until onResume clears pendingNavigate.
     */
    private void restoreSession(ItemGroup sessionGroup) {
        int pagePos = 1;
        List<NamedLink> items = sessionGroup.getItems();
        if (items.size() > 0) {
            webView.setNextTitle(items.get(0).getTitle());
            webView.setNextUrl(items.get(0).getUrl());
            int position = sessionGroup.getCurrentIndex();
            for (int i = 1; i < items.size(); i++) {
                if (position == i) {
                    final AppState newPage = new AppState(MainActivity.activeInstance);
                    newPage.setNextTitle(items.get(i).getTitle());
                    newPage.setNextUrl(items.get(i).getUrl());
                    newPage.setPager(viewPager);
                    pagerAdapter.addTab(newPage);
                } else
                    pagerAdapter.addTab(new SavedPage(items.get(i)));
            }
            pageReplacing = true;
            pagerAdapter.notifyDataSetChanged();
            // Example: four entries with index 2 give slots 0 to 5, and 6 is not below 2, so the
            // pager moves to slot 4, the live page. A negative index stays on the new-tab slot 1.
            if (position < 0)
                pagePos = 1;
            else if (pagerAdapter.getCount() < position)
                pagePos = pagerAdapter.getCount() - 1;
            else
                pagePos = position + 2;
            pendingNavigate = true;
        } else {
            // An empty session only queues the home URL, and the pager goes to the new-tab slot 1.
            webView.setNextUrl(MainActivity.settings.getHomeUrl());
        }
        pageReplacing = true;
        viewPager.setCurrentItem(pagePos, false);
        pendingSession = null;
    }

    private void pauseWebView(AppState wview) {
        if (wview == null)
            return;
        // During a session restore nothing is paused, so the deferred loads are not stopped.
        // Otherwise a page still loading is stopped before its timers are paused.
        if (!pendingNavigate) {
            if (wview.getProgress() < 100)
                wview.stopLoading();
            wview.onPause();
            wview.pauseTimers();
        }
    }

    private void setupWebView(final AppState web) {
        // In right-to-left layouts the web view is mirrored on the Y axis.
        if (BrowserViewUtils.isRightToLeft())
            web.setRotationY(180.0F);
        final WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(javascriptEnabled);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setTextZoom(textZoom);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(!MainActivity.secretMode);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Before O, form data saving follows the setting and is always off in secret mode. From O
        // on, only safe browsing is changed, and only when it is disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            settings.setSaveFormData(!MainActivity.secretMode ? saveFormDataEnabled : false);
        else if (!safeBrowsingEnabled)
            settings.setSafeBrowsingEnabled(false);
        // The base user agent is fixed by the first web view. Matching version tokens are
        // rewritten to one fixed token, and userAgent starts as a copy of the base.
        if (defaultUserAgent == null) {
            defaultUserAgent = MainActivity.settings.getString("userAgent", settings.getUserAgentString());
            if (defaultUserAgent.matches(".*(Stargon/|Version/4).*"))
                defaultUserAgent = defaultUserAgent.replaceAll("(Version/4\\.0|Stargon/[0-9.]+)",
                        "Stargon/2.9.0");
            userAgent = "" + defaultUserAgent;
        }
        // In desktop mode this view gets the zoomed-out scale. userAgent is already the desktop
        // string set by setDesktopMode.
        if (MainActivity.pendingFlag)
            applyDesktopSettings(web, settings);
        settings.setUserAgentString(userAgent);
        // Third-party cookies are only switched on here; reloadSettings is where they are also
        // switched off.
        if (acceptOtherCookies)
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(webViewClient);
        web.setWebChromeClient(webChromeClient);
        web.setDownloadListener(downloadListener);
        // The bridge name "browser" is the window.browser object that the blocked-page notice
        // calls.
        web.addJavascriptInterface(jsBridge, "browser");
    }

    private void updatePageState(boolean historyflag, boolean backforwardFlag) {
        // Only a visible tab updates the shared address bar and resumes its page.
        if (!isVisible())
            return;
        if (!viewPager.hasFocus())
            viewPager.requestFocus();
        if (!pagerAdapter.isCurrentPage()) {
            MainActivity.progressBar.setVisibility(View.INVISIBLE);
            String url = webView.getUrl();
            if (url == null) url = "about:blank";
            currentUrl = url;
            url = decodeUrl(url);
            if (historyflag) {
                MainActivity.setSearchText(url, false);
                if (MainActivity.bookmarkDb.countByUrl(webView.getUrl()) > 0)
                    MainActivity.bookmarkIcon.setImageResource(
                            MainActivity.settings.getThemeAttrResourceId(R.attr.bookmarked));
                else
                    MainActivity.bookmarkIcon.setImageResource(
                            MainActivity.settings.getThemeAttrResourceId(R.attr.bookmark));
            } else
                MainActivity.urlInput.setText(url.replaceAll("^https://", ""));
            if (backforwardFlag) {
                onResume();
            } else {
                resumeWebView();
            }
        } else {
            MainActivity.urlInput.setText("");
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void applyNightMode(boolean nightMode, boolean colorFlag) {
        // Night mode is applied to the current page at once. With colorFlag, every other web page
        // from the last slot down to slot 2 is flagged (1 or -1) to apply it when next shown. For
        // example, with five slots and slot 3 current, slots 4 and 2 are flagged.
        if (nightMode)
            webView.setNightMode(MainActivity.contrastMode);
        if (colorFlag) {
            int position = viewPager.getCurrentItem();
            for (int i = pagerAdapter.getCount() - 1; i > 1; i--) {
                if (position == i)
                    continue;
                AppState threadTab = pagerAdapter.getWebViewAt(i);
                if (threadTab == null)
                    continue;
                if (MainActivity.contrastMode)
                    threadTab.setNightRequire(1);
                else
                    threadTab.setNightRequire(-1);
            }
        } else if (MainActivity.swipeEnabled && !nightMode) {
            AppState threadTab = pagerAdapter.getLastWebView();
            if (threadTab == null)
                return;
            if (MainActivity.contrastMode)
                threadTab.setNightRequire(1);
            else
                threadTab.setNightRequire(-1);
        }
    }

    private void recordAdDomain(String url) {
        // Ad-chain domains are not recorded in popups.
        if (popupFlag)
            return;
        Pattern p = Pattern.compile("^http[s]?://([a-z0-9_\\-.]+)/");
        Matcher m = p.matcher(url);
        if (m.find()) {
            String domain = m.group(1);
            if (AdBlockDatabase.getCustomHelper().allowCount(domain) == 0)
                AdBlockDatabase.getCustomHelper().addAllow(domain);
        }
    }

    private void addAutoComplete(String urlKey) {
        // Keeps a most-recent-first list: an existing key is moved to the front and a new key is
        // inserted at the front. Secret mode and about:blank are skipped.
        if (MainActivity.autocompleteEnabled && !MainActivity.secretMode && !urlKey.equals("about:blank")) {
            if (MainActivity.autoCompleteItems.contains(urlKey) && MainActivity.autoCompleteItems.size() > 0) {
                MainActivity.autoCompleteItems.remove(urlKey);
                MainActivity.autoCompleteItems.trimToSize();
                if (MainActivity.autoCompleteItems.size() <= 0)
                    MainActivity.autoCompleteItems.add(urlKey);
                else
                    MainActivity.autoCompleteItems.add(0, urlKey);
            } else {
                if (MainActivity.autoCompleteItems.size() <= 0)
                    MainActivity.autoCompleteItems.add(urlKey);
                else
                    MainActivity.autoCompleteItems.add(0, urlKey);
            }
            // One entry is dropped per call, so a list that held 500 items stays at 500 after each
            // insert.
            if (MainActivity.autoCompleteItems.size() > 500)
                MainActivity.autoCompleteItems.remove(500);
        }
    }

    /**
     * A background tab is created with fade animations and the "background" argument; its own load
     * then hands focus back to this tab.
     */
    private void openBackgroundTab(String url) {
        BrowserFragment newTab = new BrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("background", true);
        newTab.setArguments(bundle);
        MainActivity.fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        transaction.hide(this);
        transaction.add(R.id.view, newTab, String.valueOf(++MainActivity.tabSerial));
        MainActivity.tabHistory.addEntry(String.valueOf(MainActivity.tabSerial), false);
        MainActivity.tabCountText.setText(String.format(BrowserViewUtils.locale, "%d",
                MainActivity.tabHistory.size()));
        transaction.commit();
    }

    private void returnToPreviousTab() {
        FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        // The tab this one was opened from sits just before it in the tab history.
        int pos = MainActivity.tabHistory.getHistory().indexOf(getTag()) - 1;
        // The opener is the entry before this tab's tag in the tab history. When this tab is
        // first, index 0 is used.
        if (pos < 0)
            pos = 0;
        BrowserFragment previous = (BrowserFragment) MainActivity.fragmentManager.findFragmentByTag(MainActivity.tabHistory
                .getHistory().get(pos));
        transaction.hide(this);
        // If the opener fragment is not found, the transaction is never committed, so this tab
        // stays visible.
        if (previous != null) {
            transaction.show(previous);
            MainActivity.tabHistory.setCurrent(previous.getTag());
            transaction.commit();
            MainActivity.fragmentManager.popBackStack();
        }
    }

    private void scrollToPendingPage() {
        // Consumes pendingCloseIndex: the pager moves to the new page once and focus goes to the
        // web view; 0 means nothing is pending.
        if (MainActivity.swipeEnabled) {
            int pos = pagerAdapter.pendingCloseIndex;
            if (pos > 0) {
                viewPager.setCurrentItem(pos, false);
                pagerAdapter.pendingCloseIndex = 0;
                webView.requestFocus();
            }
        }
    }

    private void showDone() {
        Toast.makeText(MainActivity.activeInstance, "✓", Toast.LENGTH_LONG).show();
    }

    public static boolean isAllowedSite(String url) {
        for (int i = 0; i < allowedSites.size(); i++) {
            if (url.startsWith(allowedSites.get(i)))
                return true;
        }
        return false;
    }

    public static final String decodeUrl(String url) {
        if (url == null)
            return "";
        try {
            // A % not followed by two hex digits is first turned into %25 so that URLDecoder does
            // not throw on it. For example, "100% off%20now" decodes to "100% off now". As with
            // any URLDecoder input, + also becomes a space.
            url = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }

    static Long getLastVideoTime() {
        return lastVideoTime;
    }

    public static void loadAssets() {
        // The empty stream is shared by every blocked non-image response and is never reset, since
        // it holds no bytes.
        if (emptyStream == null)
            emptyStream = new ByteArrayInputStream("".getBytes());
        if (blankImageStream == null) {
            // 1x1 transparent GIF returned for blocked images
            int[] blank_intarray = new int[]{
                0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x01, 0x00, 0x81, 0x00, 0x00, 0xFF,
                0xFF,
                0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x21, 0xFF, 0x0B, 0x4E,
                0x45,
                0x54, 0x53, 0x43, 0x41, 0x50, 0x45, 0x32, 0x2E, 0x30, 0x03, 0x01, 0x01, 0x00, 0x00,
                0x21,
                0xF9, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x2C, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00,
                0x01,
                0x00, 0x00, 0x08, 0x04, 0x00, 0x01, 0x04, 0x04, 0x00, 0x3B};
            byte[] blank_bytearray = new byte[blank_intarray.length];
            for (int k = 0; k < blank_intarray.length; k++) {
                blank_bytearray[k] = (byte) blank_intarray[k];
            }
            blankImageStream = new ByteArrayInputStream(blank_bytearray);
            // Marking at 0 lets every blocked image response reset the same stream to its start.
            blankImageStream.mark(0);
        }
        adCount = MainActivity.settings.getInt("ads", 100);
    }

    private void setupRefresh() {
        // The refresh layout is one shared view, so each tab registers its own callbacks again
        // whenever it becomes active.
        MainActivity.swipeRefresh.setOnChildScrollUpCallback(scrollUpCallback);
        MainActivity.swipeRefresh.setOnRefreshListener(refreshListener);
    }

    public boolean isPageLoading() {
        return pageLoading;
    }

    public boolean isContrastMode() {
        return contrastModeEnabled;
    }

    public boolean isNightMode() {
        return nightModeEnabled;
    }

    public boolean isOpenedExternally() {
        return openedExternally;
    }

    public void prepareLoad(int mode) {
        // Sets the page mode for the next load and clears pendingLoad, so in swipe mode the next
        // load opens a new pager page. pendingCloseIndex points at that future slot.
        pageMode = mode;
        pendingLoad = false;
        if (webView != null) {
            if (!webView.isResumed())
                resumeWebView();
            webView.setNextUrl(null);
        }
        pagerAdapter.pendingCloseIndex = viewPager.getCurrentItem() + 1;
    }

    public void load(String url) {
        // Every explicit load clears popupFlag, so popups that navigate by address behave like
        // ordinary tabs afterwards.
        popupFlag = false;
        if (webView == null) return;
        webView.stopLoading();
        MainActivity.activeInstance.keyboardHidden(MainActivity.urlInput);
        if (isVisible()) {
            MainActivity.progressBar.setProgress(10);
            MainActivity.progressBar.setVisibility(View.VISIBLE);
        }
        // Cases are checked in order: empty input, data images, content and file URLs, text that
        // is not an address (sent to search), addresses without a scheme, then full URLs.
        if (url.isEmpty()) {
            webView.loadUrl("about:blank");
            return;
        }
        if (url.startsWith("data:image/")) {
            // A data image URL is shown inside a tiny HTML page with the image tag, and the
            // address bar shows the data URL.
            String html = "<html><body><img src='" + url + "' /></body></html>";
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            MainActivity.urlInput.setText(url);
            return;
        }
        if (url.matches("^(content|file)://.*")) {
            webView.loadUrl(url);
            return;
        }
        // Input is treated as an address if it starts with http or https, looks like a host with
        // one of the listed top-level domains plus an optional port and path, or is a dotted IPv4
        // address with an optional port and path.
        if (!url.matches("^http[s]?://.*")
                && !url.matches("[0-9a-zA-z\\-.]+\\.(com|net|co|org|gov|info|name|wiki|ac|academy|accountant|accountants|active|actor|ad|adult|ae|aero|af|ag|agency|ai|airforce|al|am|ao|apartments|app|aq|ar|archi|army|arpa|as|asia|associates|at|attorney|au|auction|audio|autos|aw|ax|az|ba|band|bar|bargains|bb|bd|be|beer|best|bf|bg|bh|bi|bid|bike|bingo|bio|biz|bj|black|blackfriday|blog|blue|bm|bn|bo|boo|boutique|br|bs|bt|build|builders|business|buzz|bw|by|bz|ca|cab|cafe|cam|camera|camp|cancerresearch|capital|cards|care|career|careers|cars|cash|casino|cat|catering|cc|cd|center|ceo|cf|cg|ch|channel|chat|cheap|christmas|church|ci|city|ck|cl|claims|cleaning|click|clinic|clothing|cloud|club|cm|cn|coach|codes|coffee|college|community|company|computer|condos|construction|consulting|contractors|cooking|cool|coop|country|coupons|cr|credit|creditcard|cricket|cruises|cu|cv|cw|cx|cy|cz|dad|dance|date|dating|day|de|deals|degree|delivery|democrat|dental|dentist|design|diamonds|diet|digital|direct|directory|discount|dj|dk|dm|do|dog|domains|download|dz|eat|ec|edu|education|ee|eg|email|energy|engineer|engineering|equipment|er|es|esq|estate|et|eu|events|exchange|expert|exposed|express|fail|faith|family|fans|farm|fashion|feedback|fi|finance|financial|fish|fishing|fit|fitness|fj|fk|flights|florist|flowers|fly|fm|fo|foo|football|forsale|foundation|fr|fund|furniture|fyi|ga|gallery|garden|gd|ge|gf|gg|gh|gi|gift|gifts|gives|gl|glass|global|gm|gn|gold|golf|gop|gp|gq|gr|graphics|green|gripe|gs|gt|gu|guide|guitars|guru|gw|gy|healthcare|help|here|hiphop|hiv|hk|hm|hn|hockey|holdings|holiday|homes|horse|host|hosting|house|how|hr|ht|hu|id|ie|il|im|in|ing|ink|institute|insure|international|investments|io|iq|ir|is|it|je|jewelry|jm|jo|jobs|jp|ke|kg|kh|ki|kim|kitchen|km|kn|kp|kr|kw|ky|kz|la|land|lawyer|lb|lc|lease|legal|lgbt|li|life|lighting|limited|limo|link|lk|loan|loans|lol|lotto|love|lr|ls|lt|lu|luxe|luxury|lv|ly|ma|management|market|marketing|markets|mba|mc|md|me|media|meet|meme|memorial|men|menu|mg|mh|mil|mk|ml|mm|mn|mo|mobi|moe|money|mortgage|motorcycles|mov|movie|mp|mq|mr|ms|mt|mu|museum|mv|mw|mx|my|mz|na|navy|nc|ne|network|new|news|nf|ng|ngo|ni|ninja|nl|no|np|nr|nu|nz|om|one|ong|onl|online|ooo|organic|pa|partners|parts|party|pe|pf|pg|ph|pharmacy|photo|photography|photos|physio|pics|pictures|pid|pink|pizza|pk|pl|place|plumbing|plus|pn|poker|porn|post|pr|press|pro|productions|prof|properties|property|ps|pt|pw|py|qa|qpon|racing|re|recipes|red|rehab|ren|rent|rentals|repair|report|republican|rest|review|reviews|rf|rich|rip|ro|rocks|rodeo|rs|rsvp|ru|run|rw|sa|sale|sb|sc|school|science|sd|se|services|sex|sexy|sg|sh|su|shoes|show|si|singles|site|sk|sl|sm|sn|so|soccer|social|software|solar|solutions|space|sr|ss|st|store|studio|style|sucks|supplies|supply|support|surf|surgery|sv|sx|sy|systems|sz|tattoo|tax|taxi|tc|td|team|tech|technology|tel|tennis|tf|tg|th|theater|tips|tires|tj|tk|tl|tm|tn|to|today|tools|top|tours|town|toys|tr|trade|training|travel|tt|tv|tw|tz|ua|ug|uk|university|us|uy|uz|va|vacations|vc|ve|vet|vg|vi|video|villas|vision|vn|vodka|vote|voting|voyage|vu|wang|watch|webcam|website|wed|wedding|wf|whoswho|win|wine|work|works|world|ws|wtf|xxx|xyz|ye|yoga|za|zm|zone|zw)[:0-9]{0,6}(/.*|$)|(^http[s]?://)?[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}[:0-9]{0,6}(/.*|$)")) {
            // Not an address: run a search
            addAutoComplete(url);
            // % is escaped first so that the escapes added next are not escaped twice. For
            // example, "a&b #1" becomes "a%26b %231" before the search prefix is added.
            url = url.replace("%", "%25");
            url = url.replace("&", "%26").replace("#", "%23");
            url = MainActivity.settings.getOfferUrl() + url;
            // One fixed affiliate link prefix with a partner marker is handed to RedirectResolver
            // instead of being loaded here.
            if (url.startsWith("https://link.coupang.com/") && url.contains("AF_PARTNER_ID")) {
                new RedirectResolver(BrowserFragment.this, url);
                return;
            }
        } else if (!url.matches("^http[s]?:.*")) {
            // Input without a scheme is prefixed with "http:" and has its % signs escaped.
            url = "http:" + url.replace("%", "%25");
        }
        // + is escaped after every branch, so "c++" is searched as "c%2B%2B".
        url = url.replace("+", "%2B");
        currentUrl = url;
        // In swipe mode a load opens a new pager page, except for a tab's first load
        // (pendingLoad), which uses the existing web view.
        if (MainActivity.swipeEnabled && !pendingLoad)
            openInPager(url, false);
        else {
            pendingLoad = false;
            webView.loadUrl(url);
        }
        // A background tab hands focus back to its opener right after starting its load.
        if (backgroundTab)
            returnToPreviousTab();
    }

    /**
     * Synchronized because the renderer-lost callback and direct callers can both rebuild the web
     * view.
     */
    public synchronized void recreateWebView(boolean saveFlag) {
        if (!MainActivity.swipeEnabled) {
            // Non-swipe: a visible tab is rebuilt only when saveFlag is set. Its state is saved to
            // a bundle, slot 2 gets a fresh view, and the bundle is applied on resume.
            if (!saveFlag && isVisible())
                return;
            savedWebState = new Bundle();
            webView.saveState(savedWebState);
            pagerAdapter.trimTabsFrom(1);
            AppState threadTab = new AppState(MainActivity.activeInstance);
            threadTab.setPager(viewPager);
            pagerAdapter.addTab(threadTab);
            pagerAdapter.notifyDataSetChanged();
            webView = threadTab;
            setupWebView(webView);
            viewPager.setCurrentItem(2, false);
            restoreOnResume = true;
            if (!isVisible())
                return;
        } else {
            // Swipe: without saveFlag only background pages are discarded. With it, the session is
            // captured, the pager is rebuilt from slot 1 and the session is replayed.
            if (!saveFlag) {
                pagerAdapter.discardBackgroundTabs();
                return;
            }
            restoredSession = pagerAdapter.createSession();
            pagerAdapter.trimTabsFrom(1);
            AppState threadTab = new AppState(MainActivity.activeInstance);
            threadTab.setPager(viewPager);
            pagerAdapter.addTab(threadTab);
            pagerAdapter.notifyDataSetChanged();
            webView = threadTab;
            setupWebView(webView);
            viewPager.setCurrentItem(1, false);
            restoreSession(restoredSession);
            restoredSession = null;
            if (!isVisible())
                return;
        }
        // A visible tab runs onResume now so that the deferred restore or load happens without
        // waiting for a lifecycle change.
        onResume();
    }

    @Override
    public View onCreateView(LayoutInflater p3, ViewGroup p4, Bundle p5) {
        MainActivity.activeInstance.updateBottomBar(true);
        viewPager = new ViewPagerFixed(MainActivity.activeInstance);
        pagerAdapter = new TabPagerAdapter(MainActivity.activeInstance, this);
        viewPager.setBackgroundColor(Color.WHITE);
        viewPager.setAdapter(pagerAdapter);
        // Fixed layout: slot 0 is HomePage, slot 1 is NewTabPage and slot 2 is the first web view;
        // the loops over web pages therefore stop above slot 1. The web view is configured later,
        // in onActivityCreated.
        pagerAdapter.addTab(new HomePage());
        pagerAdapter.addTab(new NewTabPage());
        AppState threadTab = new AppState(MainActivity.activeInstance);
        threadTab.setPager(viewPager);
        viewPager.setEnable(MainActivity.swipeEnabled);
        webView = threadTab;
        pagerAdapter.addTab(threadTab);
        viewPager.addOnPageChangeListener(pageChangeListener);
        return viewPager;
    }

    @Override
    public void onActivityCreated(Bundle p1) {
        super.onActivityCreated(p1);
        pagerAdapter.notifyDataSetChanged();
        // The first fragment loads the font, its headers and the bold setting, and these are kept
        // in statics for later tabs.
        if (!settingsLoaded) {
            settingsLoaded = true;
            currentFont = MainActivity.settings.getFontStyle();
            initHeaders();
            loadCustomFont();
            setBold(MainActivity.settings.getBoolean("fontBold", false), false, false);
            webView.setForceZoom(MainActivity.settings.getBoolean("forceSwitch", true));
        }
        setupWebView(webView);
        Bundle bundle = getArguments();
        Message message = null;
        if (bundle != null) {
            // A recovery value of -1 means a fresh tab built from its arguments; 0 or more means a
            // tab rebuilt from a saved file.
            int recovery = bundle.getInt("recovery", -1);
            if (recovery == -1) {
                tabFlag = bundle.getBoolean("tab", false);
                openedExternally = bundle.getBoolean("out", false);
                // A fresh tab's first load must use its own web view rather than open a new pager
                // page.
                pendingLoad = true;
                String recoveryUrl = bundle.getString("url");
                if (tabFlag || openedExternally) {
                    // A "tab" opened for a URL containing the ad marker turns on ad-chain
                    // tracking: page mode 3 (no blocking), analytics allowed, and the first domain
                    // recorded.
                    if (tabFlag && adCount > 0 && recoveryUrl != null
                            && recoveryUrl.contains("googlead")) {
                        pageMode = 3;
                        adLoading = true;
                        analyticsAllowed = true;
                        recordAdDomain(recoveryUrl);
                    } else {
                        webView.historyLocked = false;
                        pagerAdapter.setPrivateMode(true, MainActivity.tabHistory.size() > 1);
                    }
                    viewPager.setCurrentItem(2, false);
                } else if (recoveryUrl != null) {
                    viewPager.setCurrentItem(2, false);
                } else {
                    viewPager.setCurrentItem(1, false);
                }
                // A popup carries a message, and its refresh setup is done in the else branch. Any
                // other fresh tab without a URL clears its arguments and goes to the home state.
                message = (Message) bundle.getParcelable("message");
                if (message == null) {
                    referrer = bundle.getString("referrer");
                    backgroundTab = bundle.getBoolean("background", false);
                    if (!backgroundTab)
                        setupRefresh();
                    if (recoveryUrl == null) {
                        bundle.clear();
                        resetToHome(false);
                        return;
                    }
                    currentUrl = recoveryUrl;
                } else
                    setupRefresh();
            } else {
                if (recovery == 0) {
                    resumeSuppressed = true;
                    setupRefresh();
                }
                // Swipe mode reads a session record file and the other mode a bundle file; either
                // way the file is deleted after reading.
                if (MainActivity.swipeEnabled) {
                    restoredSession = MainActivity.settings.loadRecordFile(bundle.getString("fileName"));
                    if (restoredSession != null)
                        restoreSession(restoredSession);
                } else {
                    savedState = MainActivity.settings.loadBundle(bundle.getString("fileName"));
                    if (savedState != null) {
                        restoreOnResume = true;
                        viewPager.setCurrentItem(2, false);
                    }
                }
                MainActivity.settings.deleteHistoryFile(bundle.getString("fileName"));
            }
        } else
            setupRefresh();
        // Popup: this tab's web view is placed in the opener's WebViewTransport and the message is
        // sent, so the opener's window.open receives this view.
        if (message != null) {
            popupFlag = bundle.getBoolean("popup", false);
            webView.navigationPending = false;
            WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
            transport.setWebView(webView);
            message.sendToTarget();
        } else if (referrer != null) {
            requestHeaders.clear();
            requestHeaders.put("Referer", referrer);
            webView.loadUrl(currentUrl, requestHeaders);
            referrer = null;
        } else if (savedState != null) {
            webView.restoreState(savedState);
            webView.stopLoading();
            savedState = null;
            MainActivity.urlInput.setText(webView.getUrl());
        } else if (restoredSession != null) {
        } else if (!webView.hasNextUrl()) {
            load(currentUrl);
            setupRefresh();
        } else
            setupRefresh();
        restoredSession = null;
        // Arguments are cleared so that they are not applied again if the fragment's view is
        // created again.
        if (bundle != null)
            bundle.clear();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Night, contrast, image and do-not-track settings are read only while their statics are
        // still null; cookie acceptance is applied on every creation.
        if (nightModeEnabled == null) {
            nightModeEnabled = MainActivity.settings.getBoolean("nightMode", false);
            contrastModeEnabled = MainActivity.settings.getBoolean("contrastMode", false);
        }
        if (imageAllowed == null) {
            imageBlockMode = MainActivity.settings.getInt("imageBlock", 0);
            if (imageBlockMode > 0 && imageBlockMode == 2) {
                imageAllowed = MainActivity.settings.isNetworkAvailable();
            }
        }
        if (doNotTrack == null) {
            doNotTrack = MainActivity.settings.getBoolean("dnt", false);
        }
        CookieManager.getInstance().setAcceptCookie(MainActivity.settings.getBoolean("cookie", true));
    }

    /**
     * Nothing is added to the system bundle; onActivityCreated restores tabs from the named files
     * given in the "fileName" argument instead.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public void onDestroyView() {
        MainActivity.activeInstance.updateBottomBar(true);
        MainActivity.progressBar.setVisibility(View.INVISIBLE);
        // The listener and adapter are detached and the pager is taken out of its parent if it
        // still has one.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(null);
        // The fragment library (1.2) takes the view out of its container before onDestroyView.
        if (viewPager.getParent() != null)
            ((ViewGroup) viewPager.getParent()).removeView(viewPager);
        // This tab's history file (".txt" in swipe mode, ".bundle" otherwise) is deleted only
        // while the activity is resumed and not finishing; otherwise the file is left in place.
        if (MainActivity.swipeEnabled) {
            if (!MainActivity.activeInstance.isFinishing()
                    && MainActivity.resumed) {
                MainActivity.settings.deleteHistoryFile(getTag() + ".txt");
            }
        } else if (webView != null) {
            if (MainActivity.resumed && !MainActivity.activeInstance.isFinishing()) {
                MainActivity.settings.deleteHistoryFile(getTag() + ".bundle");
            }
        }
        pagerAdapter.trimTabsFrom(1);
        MainActivity.tabCountText.setText(String.format(BrowserViewUtils.locale, "%d",
                MainActivity.tabHistory.size()));
        super.onDestroyView();
        // When the last tab goes, the request caches and the search input are cleared and the home
        // view is attached to the main container.
        if (MainActivity.tabHistory.size() == 0) {
            RequestCache.clearFlags();
            RequestCache.clearHeaders();
            RequestCache.clearBlocks();
            MainActivity.activeInstance.clearSearchInput();
            HomeView.getInstance(MainActivity.activeInstance).attachTo(MainActivity.activeInstance.viewContainer);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // A background tab skips its first pause and clears the flag. Picture-in-picture keeps
            // the page running.
            if (!backgroundTab) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (MainActivity.activeInstance.isInPictureInPictureMode())
                        return;
                }
                webView.onPause();
                webView.pauseTimers();
            } else backgroundTab = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending close takes priority: it is posted and nothing else runs.
        if (closeOnResume && isVisible()) {
            closeOnResume = false;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.activeInstance.closeTab(true);
                }
            });
            return;
        } else if (pendingNavigate && (isVisible() || resumeSuppressed)) {
            pendingNavigate = false;
            if (viewPager.getCurrentItem() > 1)
                webView.loadNextPage();
        } else if (restoreOnResume && (isVisible() || resumeSuppressed)) {
            restoreOnResume = false;
            // A saved bundle is restored; without one, the page is reloaded with its pending title
            // cleared.
            if (savedWebState != null) {
                webView.restoreState(savedWebState);
                savedWebState = null;
            } else {
                webView.setNextTitle(null);
                webView.reload();
            }
        }
        scrollToPendingPage();
        resumeWebView();
        if (isVisible()) {
            if (MainActivity.activeInstance.isOverlayShown())
                MainActivity.activeInstance.closeOverlay();
            if (MainActivity.contrastMode) {
                // Night mode put aside during saving is turned back on once the visible tab
                // resumes in contrast mode.
                if (AppState.nightSaving) {
                    AppState.nightSaving = false;
                    webView.setNightMode(true);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the visible tab saves the shared autocomplete list and the blocked-ads counter, so
        // these are not written once per hidden tab.
        if (isVisible()) {
            MainActivity.settings.saveList("item", MainActivity.autoCompleteItems);
            MainActivity.settings.putInt("adsCount", MainActivity.adsCount.intValue());
        }
    }

    public String getUrlOf(WebView web) {
        // Falls back to currentUrl when there is no web view or it has no URL yet, which keeps
        // visitedUrls keys usable during loading.
        if (web == null || web.getUrl() == null)
            return currentUrl;
        return web.getUrl();
    }

    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
        // The framework passes the hidden state, so false means the tab has just been shown: its
        // page state is refreshed with a full resume and it takes back the refresh layout. True
        // pauses it.
        if (!visible) {
            updatePageState(true, true);
            setupRefresh();
        } else
            onPause();
    }

    /**
     * Link menu: open in a new tab, open in the background, copy the link, download it, copy its
     * title, or add the source to the ad allow list.
     */
    public void showLinkDialog(String url, String source) {
        final String href = url;
        final String src = source;
        final Dialog dialog = new Dialog(MainActivity.activeInstance);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.internet_href_dialog);
        dialog.setCancelable(true);
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
        TextView textView = (TextView) dialog.findViewById(R.id.hrefUrl);
        textView.setText(href);
        ((LinearLayout) dialog.findViewById(R.id.content1))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTab(href);
                        dialog.dismiss();
                    }
                });
        ((LinearLayout) dialog.findViewById(R.id.content5))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBackgroundTab(href);
                        dialog.dismiss();
                    }
                });
        ((LinearLayout) dialog.findViewById(R.id.content2))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) v.getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, href));
                        showDone();
                        dialog.dismiss();
                    }
                });
        ((LinearLayout) dialog.findViewById(R.id.content3))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Download and title copy ask the web view for the focused node, and the
                        // reply goes to linkHandler or titleHandler. For the title, the checkmark
                        // is shown before that reply arrives.
                        Message message = linkHandler.obtainMessage();
                        webView.requestFocusNodeHref(message);
                        dialog.dismiss();
                    }
                });
        ((LinearLayout) dialog.findViewById(R.id.content4))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message message = titleHandler.obtainMessage();
                        webView.requestFocusNodeHref(message);
                        showDone();
                        dialog.dismiss();
                    }
                });
        final LinearLayout allowAd = (LinearLayout) dialog.findViewById(R.id.content6);
        allowAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding the source to the custom list clears the cache and reloads, so the page
                // is fetched again under the new rule. The option is hidden when the source is
                // already listed.
                AdBlockDatabase.getCustomHelper().addCustom(src);
                webView.clearCache(false);
                webView.reload();
                showDone();
                dialog.dismiss();
            }
        });
        if (AdBlockDatabase.getCustomHelper().containsCustom(src))
            allowAd.setVisibility(View.GONE);
        dialog.show();
    }

    public void showImageDialog(final String url) {
        final Dialog dialog = new Dialog(MainActivity.activeInstance);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.internet_image_dialog);
        dialog.setCancelable(true);
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
        ((TextView) dialog.findViewById(R.id.imageUrl)).setText(url);
        ((LinearLayout) dialog.findViewById(R.id.content1))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTab(url);
                        dialog.dismiss();
                    }
                });
        ((LinearLayout) dialog.findViewById(R.id.content6))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBackgroundTab(url);
                        dialog.dismiss();
                    }
                });
        ((LinearLayout) dialog.findViewById(R.id.content2))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving requires write storage permission; without it, permission is
                        // requested and nothing is saved. Data URLs are written directly and other
                        // URLs are downloaded using the headers recorded for them.
                        if (ContextCompat.checkSelfPermission(MainActivity.activeInstance,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            MainActivity.activeInstance.requestStoragePermission(
                                    BrowserFragment.this.getString(R.string.image_permission), 0);
                            return;
                        }
                        DownloadTask task = new DownloadTask(MainActivity.activeInstance,
                                RequestCache.getHeaders(url));
                        if (url.startsWith("data:image/"))
                            task.saveDataUrl(url, true);
                        else
                            task.downloadImage(url);
                        dialog.dismiss();
                    }
                });
        ((LinearLayout) dialog.findViewById(R.id.content4))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DownloadTask(v.getContext(), RequestCache.getHeaders(url)).shareImage(url);
                        dialog.dismiss();
                    }
                });
        ((LinearLayout) dialog.findViewById(R.id.content5))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs an image search on a public search service with the image URL, with
                        // commas removed, as a parameter. An empty load runs before the search URL
                        // is loaded.
                        String searchUrl = "http://www.google.co.kr/searchbyimage?image_url=" + url.replace(",", "");
                        webView.loadUrl("");
                        webView.loadUrl(searchUrl);
                        Toast.makeText(MainActivity.activeInstance, BrowserFragment.this.getString(R.string.searching),
                                Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    public void setFont(FontSpec fontSpec) {
        String fontFace = null;
        // Dropping the cached stream forces loadCustomFont to read the new font. A null spec
        // clears the headers and switches the page back to web fonts being off.
        fontStream = null;
        currentFont = fontSpec;
        boolean webFont = true;
        String fontKey = null;
        if (fontSpec != null) {
            fontKey = fontSpec.resolveUrl();
            fontFace = fontSpec.getStyle();
            initHeaders();
            loadCustomFont();
        } else {
            webFont = false;
            fontResponseHeaders = null;
        }
        webView.clearFontScripts();
        webView.applyFontFace(fontFace, fontKey, webFont);
        int position = viewPager.getCurrentItem();
        // The current page gets the font at once; every other web page from the last slot down to
        // slot 2 is flagged to apply it when next shown.
        for (int i = pagerAdapter.getCount() - 1; i > 1; i--) {
            if (position == i)
                continue;
            AppState threadTab = pagerAdapter.getWebViewAt(i);
            if (threadTab == null)
                continue;
            threadTab.setFontRequire(true);
        }
    }

    public void setDesktopMode(boolean enableSwipe, boolean reload) {
        // The first parameter is the desktop-mode switch, stored in MainActivity.pendingFlag.
        // Desktop mode uses the rewritten agent and initial scale 1, while normal mode restores
        // the base agent and scale 0.
        MainActivity.pendingFlag = enableSwipe;
        if (enableSwipe)
            applyDesktopUserAgent();
        else
            userAgent = "" + defaultUserAgent;
        // The loop's local webView shadows the field; the reload afterwards applies only to the
        // tab's current page.
        for (int i = pagerAdapter.getCount() - 1; i > 1; i--) {
            WebView webView = pagerAdapter.getWebViewAt(i);
            if (webView == null)
                continue;
            webView.setInitialScale(enableSwipe ? 1 : 0);
            webView.getSettings().setUserAgentString(userAgent);
        }
        if (reload)
            webView.reload();
    }

    public void setBold(boolean boldOn, boolean currentApplyOn, boolean updateConfig) {
        // Without currentApplyOn, the last page is only tagged. With it, the current page's font
        // scripts are cleared and bold is applied now. updateConfig also flags every other page.
        if (pagerAdapter.getLastWebView() != null && !currentApplyOn)
            pagerAdapter.getLastWebView().setBoldTag(boldOn);
        if (currentApplyOn) {
            webView.clearFontScripts();
            webView.setWebFontBold(boldOn);
        }
        webView.setBoldTag(boldOn);
        if (!updateConfig)
            return;
        int position = viewPager.getCurrentItem();
        for (int i = pagerAdapter.getCount() - 1; i > 1; i--) {
            if (position == i)
                continue;
            AppState threadTab = pagerAdapter.getWebViewAt(i);
            if (threadTab == null)
                continue;
            threadTab.setBoldRequire(boldOn);
        }
    }

    public void setPrivateMode(boolean swipeHistory) {
        // Entering private mode: swipe mode captures the session and calls disablePersistence on
        // the adapter, while the other mode saves the state bundle and turns off form data and the
        // database.
        if (swipeHistory) {
            if (MainActivity.swipeEnabled) {
                pendingSession = pagerAdapter.createSession();
                pagerAdapter.disablePersistence();
            } else {
                savedWebState = new Bundle();
                webView.saveState(savedWebState);
                WebSettings webSettings = webView.getSettings();
                webSettings.setSaveFormData(false);
                webSettings.setDatabaseEnabled(false);
            }
        } else {
            boolean formSave = MainActivity.settings.getBoolean("saveFormData", true);
            if (MainActivity.swipeEnabled) {
                viewPager.setCurrentItem(2, false);
                pagerAdapter.trimTabsFrom(2);
                pagerAdapter.notifyDataSetChanged();
                WebSettings webSettings = pagerAdapter.getWebViewAt(2).getSettings();
                webSettings.setSaveFormData(formSave);
                webSettings.setDatabaseEnabled(true);
                if (pendingSession != null)
                    restoreSession(pendingSession);
                else {
                    webView.loadUrl("about:blank");
                    webView.clearHistory();
                    webView.loadUrl(MainActivity.settings.getHomeUrl());
                }
            } else {
                WebSettings webSettings = webView.getSettings();
                webSettings.setSaveFormData(formSave);
                webSettings.setDatabaseEnabled(true);
                if (savedWebState != null)
                    restoreOnResume = true;
                else {
                    webView.loadUrl("about:blank");
                    webView.clearHistory();
                    webView.loadUrl(MainActivity.settings.getHomeUrl());
                }
            }
            // A visible tab resumes at once so the restore takes effect.
            if (isVisible())
                onResume();
        }
    }

    public String getDecodedUrl() {
        if (webView != null && webView.getUrl() != null)
            return decodeUrl(webView.getUrl());
        return decodeUrl(currentUrl);
    }

    public void resetToHome(final boolean isReset) {
        // Without isReset, only the home URL is queued and the home marker is set. With isReset,
        // the pager is rebuilt around a new web view in slot 2, and the jump to slot 1 is marked
        // as a page replacement.
        if (MainActivity.progressBar.getVisibility() == View.VISIBLE) {
            MainActivity.progressBar.setVisibility(View.INVISIBLE);
        }
        if (isReset) {
            openedExternally = false;
            tabFlag = false;
            pageReplacing = true;
            pendingSession = null;
            savedWebState = null;
            viewPager.setCurrentItem(1, false);
            currentPageIndex = 2;
            pagerAdapter.reset();
            webView = new AppState(MainActivity.activeInstance);
            webView.setPager(viewPager);
            setupWebView(webView);
            pagerAdapter.addTab((Tab) webView);
            pagerAdapter.notifyDataSetChanged();
        }
        webView.setNextUrl(MainActivity.settings.getHomeUrl());
        currentUrl = "home";
        skipHistory = true;
    }

    public Set<String> getPageResources() {
        // Returns null when no resources have been recorded for the page, or when its entry has
        // dropped out of the 16-page LRU.
        return visitedUrls.get(getUrlOf((WebView) webView));
    }

    public void setPageLoading(boolean pageFlag) {
        pageLoading = pageFlag;
    }

    public void setSkipHistory(boolean skipHistory2) {
        skipHistory = skipHistory2;
    }

    public void setPageReplacing(boolean replaceFlag) {
        pageReplacing = replaceFlag;
    }

    public void applySettings(boolean apply) {
        // Applies the settings through SettingsApplier, using this tab's current web view, pager,
        // adapter and both shared clients.
        new SettingsApplier(MainActivity.activeInstance, webView, viewPager, pagerAdapter)
                .apply(webViewClient, webChromeClient, apply);
    }

    public void requestClose() {
        closeOnResume = true;
    }

    public void updateSafeBrowsing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean safeFlag = MainActivity.settings.getBoolean("safeBrowsing", true);
            // From O on, the safe browsing preference is applied to every web page in this tab.
            for (int i = pagerAdapter.getCount() - 1; i > 1; i--) {
                WebView webView = pagerAdapter.getWebViewAt(i);
                if (webView == null)
                    continue;
                webView.getSettings().setSafeBrowsingEnabled(safeFlag);
            }
        }
    }

    public void reloadSettings() {
        // imageAllowed is refreshed only in mode 2; in other modes it keeps its last value.
        imageBlockMode = MainActivity.settings.getInt("imageBlock", 0);
        if (imageBlockMode > 0) {
            if (imageBlockMode == 2)
                imageAllowed = MainActivity.settings.isNetworkAvailable();
        }
        nightModeEnabled = MainActivity.settings.getBoolean("nightMode", false);
        contrastModeEnabled = MainActivity.settings.getBoolean("contrastMode", false);
        doNotTrack = MainActivity.settings.getBoolean("dnt", false);
        applyNightMode(true, MainActivity.swipeEnabled);
        javascriptEnabled = MainActivity.settings.getBoolean("javascript", true);
        acceptOtherCookies = MainActivity.settings.getBoolean("otherCookie", false);
        saveFormDataEnabled = MainActivity.settings.getBoolean("saveFormData", true);
        defaultUserAgent = MainActivity.settings.getString("userAgent", defaultUserAgent);
        userAgent = "" + defaultUserAgent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            MainActivity.activeInstance.viewContainer
                    .setImportantForAutofill(saveFormDataEnabled ? View.IMPORTANT_FOR_AUTOFILL_AUTO
                            : View.IMPORTANT_FOR_AUTOFILL_NO);
        // The preference is inverted: "scrollBarSwitch" on hides the vertical scroll bars.
        boolean scrollbarEnabled = !MainActivity.settings.getBoolean("scrollBarSwitch", true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(MainActivity.settings.getBoolean("cookie", true));
        // Every web page gets the new scroll bar, JavaScript, user agent and third-party cookie
        // settings; form saving is left unchanged in secret mode.
        for (int i = pagerAdapter.getCount() - 1; i > 1; i--) {
            WebView webView = pagerAdapter.getWebViewAt(i);
            if (webView == null)
                continue;
            webView.setVerticalScrollBarEnabled(scrollbarEnabled);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(javascriptEnabled);
            webSettings.setUserAgentString(userAgent);
            if (!MainActivity.secretMode)
                webSettings.setSaveFormData(saveFormDataEnabled);
            cookieManager.setAcceptThirdPartyCookies(webView, acceptOtherCookies);
        }
    }

    public void addResource(String url) {
        // Files a resource reported from outside the page client under the current page, and calls
        // RequestCache.copyHeaders for its URL.
        String currentUrl = getUrlOf((WebView) webView);
        Set<String> set = visitedUrls.get(currentUrl);
        if (set == null)
            set = new HashSet<>();
        set.add(url);
        visitedUrls.put(currentUrl, set);
        RequestCache.copyHeaders(url);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    /**
     * One client, chrome client and bridge per tab, shared by every web view in its pager.
     */
    private final PageClient webViewClient = new PageClient();
    private final ChromeClient webChromeClient = new ChromeClient();
    private final JsInterface jsBridge = new JsInterface();
    private boolean skipHistory = false;
    private boolean pageReplacing = false;
    /**
     * Scratch map for extra request headers; every user clears it before adding a Referer.
     */
    private final Map<String, String> requestHeaders = new HashMap<>();
    /**
     * Holds the resource sets of the 16 most recently used page URLs.
     */
    private final LruCache<String, Set<String>> visitedUrls = new LruCache<>(16);

    /**
     * Receives a message whose "url" and "src" values describe a link and opens the link menu when
     * a URL is present.
     */
    public final Handler urlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String url = (String) msg.getData().get("url");
            String source = (String) msg.getData().get("src");
            if (url != null)
                showLinkDialog(url, source);
        }
    };

    /**
     * True between onPageFinished and the next onPageStarted; it gates progress bar updates and,
     * for the string overload, new-page opening in swipe mode.
     */
    private boolean pageFinished = false;
    /**
     * True for a tab's first load, so load() uses the existing web view; cleared by that load and
     * by prepareLoad.
     */
    private boolean pendingLoad = false;
    /**
     * Built on the thread that creates the fragment, so runnables posted from WebView callbacks
     * and bridge calls run on that thread in order.
     */
    private final Handler uiHandler = new Handler();
}
