/*
 * A WebView that serves as one browser tab. It injects JavaScript to restyle pages (night mode,
 * fonts, bold text, viewport zoom, ad hiding), adds a DNT header to loads when that option is on,
 * and reads a login form's values after autofill so they can be filled in later. Touch scrolling
 * is routed through nested scrolling, so the app bar, bottom bar, top button, scroll bar and
 * pull-to-refresh react to it. Settings queued with the set...Require methods only take effect
 * when applyPendingSettings runs. A queued next URL and title mask the real ones until
 * loadNextPage loads them. The gesture fields and cached scripts are static, so every instance
 * shares them.
 */
package net.belvavio.browses.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.autofill.AutofillValue;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.util.HashMap;
import java.util.Map;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.widget.FooterBehavior;
import net.belvavio.browses.widget.ScrollBar;
import net.belvavio.browses.widget.ViewPagerFixed;

@SuppressLint("ViewConstructor")
public class AppState extends WebView implements Tab {

    //Not init
    private ViewPagerFixed pager;
    /**
     * Title that getTitle reports while it is set; loadNextPage clears it only when it navigates.
     */
    private String nextTitle;
    /**
     * URL queued for loadNextPage; while it is non-null, getUrl reports it instead of the loaded
     * page, and getNextUrl clears it on read.
     */
    private String nextUrl;
    /**
     * Set by resetPageState; consumeNavigationPending reports it once and clears it.
     */
    public boolean navigationPending;
    // Cleared once this page navigates on its own; until then its history does not drive swipes
    public boolean historyLocked = true;
    // Set when a link of this page was opened as a new pager page
    public boolean openedInNewPage = false;
    // Requests blocked by the ad filter on this page
    public int blockedCount = 0;

    //Status of app
    private boolean faviconEnabled = false;
    /**
     * Set by reload and resetPageState, or directly by setReLoad; read through isReloadPending.
     */
    private boolean reloadPending  = false;
    /**
     * False after onPause, true again after onResume or reload.
     */
    private boolean resumed = true;

    //Touch action
    public static boolean touchEnabled  = true;
    /**
     * Set back to true by every loadNextPage call, whether or not it navigated.
     */
    public boolean ready = true;
    public boolean scrollEnabled = true;

    /**
     * When set, the next loadNextPage call may reload in place instead of loading the queued URL,
     * and the flag is cleared.
     */
    private boolean reloadOnNext = false;

    /**
     * 1 asks for night mode on, -1 for off, any other value for no change; applyPendingSettings
     * consumes it and resets it to 0.
     */
    private int nightModeRequest = 0;
    private boolean fontRequired = false;
    /**
     * Null means no bold change was requested.
     */
    private Boolean boldRequest  = null;
    /**
     * Set by each set...Require call; applyPendingSettings does nothing unless it is set.
     */
    private boolean requirePending = false;
    /**
     * Reset to 0 by resetPageState.
     */
    public int pageIndex = 0;

    public AppState(Context context) {
        super(context);
        // Needed so the dispatchNestedPreScroll and dispatchNestedScroll calls in onTouchEvent
        // reach the scrolling parent.
        setNestedScrollingEnabled(true);
        // The platform scroll bar is shown only when the app's own ScrollBar is off, so the two
        // are never drawn together.
        setVerticalScrollBarEnabled(!MainActivity.scrollBarEnabled);
    }

    //Build script to use
    public static VideoOverlay videoOverlay;
    // Guards the blocked page's "allow only once" link against repeated calls
    public static boolean adPassPending;
    /**
     * Cached font-face script, built with the family and path of the first custom call; later
     * families are ignored until clearFontScripts resets it.
     */
    public static String fontFaceScript;
    /**
     * Shared across tabs; applyViewportFix does nothing while it is false.
     */
    private static boolean forceZoom = true;
    /**
     * CSS spliced into the font-face script when that script is built, so setBoldTag must run
     * before the script is cached.
     */
    private static String boldCss = "";
    private static boolean boldTagEnabled;
    /**
     * Cached night-mode script; cleared when night mode is turned off.
     */
    private static String nightModeScript;
    /**
     * Set by setSaveNight; nothing in this class resets it.
     */
    public static boolean nightSaving;
    private static String viewportScript;
    /**
     * Raw JSON string from requestCredentials, still quoted and escaped; getAutoPw consumes it.
     */
    private static String storedCredentials;
    /**
     * Set by setPost(true); getAutoPw hands out credentials only while it is set.
     */
    private static boolean passwordPending;
    private static String keydownScript;
    private static String adRemoveScript;
    private static String customFontScript;

    //Gesture and scroll
    private static int lastTouchX;
    /**
     * Y of the previous touch in view coordinates, shifted by the parent's window offset so the
     * next dy stays correct after the view itself moves.
     */
    private static int lastTouchY;
    /**
     * Sum of window offsets since ACTION_DOWN; it is added to each event's location so the WebView
     * sees stable coordinates while the parent moves it.
     */
    private static int totalScrollOffset;
    /**
     * Only ever reset to 0 here; compared against scroll values in onTouchEvent and
     * onScrollChanged.
     */
    private static int savedScrollY;
    /**
     * The dy from the previous autoCloseOnScroll call.
     */
    private static int lastScrollY;
    /**
     * Armed on ACTION_DOWN; on a page no taller than the view, the first move with negative dy
     * consumes it.
     */
    private static boolean pendingScrollStop;
    /**
     * Reused output buffers for the nested-scroll calls, to avoid allocating on every move.
     */
    private static final int[] consumedScroll = new int[2];
    private static final int[] windowOffset = new int[2];
    /**
     * Set by a second pointer; moves skip nested scrolling until ACTION_UP or ACTION_CANCEL clears
     * it.
     */
    private static boolean multiTouch;
    private static boolean bottomAutoCloseArmed;
    private static boolean bottomAutoCloseEnabled = true;
    /**
     * Set when the bottom of the viewport reaches the end of the scroll range.
     */
    private static boolean atBottom;
    private static boolean bottomHidden;

    /**
     * Returns its argument, so a caller can store the value and use it in one expression.
     */
    static String storeCredentials(String v) {
        storedCredentials = v;
        return v;
    }

    /**
     * The top button appears once the page is scrolled more than one view height. With a height of
     * 1000, scrollY 1200 shows it and 800 hides it. The visibility checks avoid redundant
     * setVisibility calls.
     */
    private void updateTopButton(int scrollY) {
        if(MainActivity.postTopEnabled) {
            if (scrollY > this.getHeight()) {
                if (MainActivity.postTopButton.getVisibility() == View.INVISIBLE)
                    MainActivity.postTopButton.setVisibility(View.VISIBLE);
            } else {
                if (MainActivity.postTopButton.getVisibility() == View.VISIBLE)
                    MainActivity.postTopButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A single static instance, so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    private final static Runnable hideTopButtonTask = new Runnable() {
        @Override
        public void run() {
            MainActivity.postTopButton.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Picks a selector from the URL: "lib.js" searches script tags, "a.png?x" searches img tags,
     * and anything else searches script, img and iframe tags. For the element whose resolved src
     * equals the URL exactly, it walks up the ancestors. A DIV or UL ancestor with more than 8
     * characters of text is skipped, as is every ancestor when the page has fewer than 10 divs.
     * Otherwise, if the ancestor has more than 10 descendants, only the element is hidden; a
     * smaller ancestor is hidden whole.
     */
    private void hideResourceBySrc(String src) {
        if(src == null) return;
        String resource;
        if(src.contains(".js")) resource = "script";
        else if(src.matches(".*\\.(jpg|jpeg|gif|png).*")) resource = "img";
        else resource = "script,img,iframe";
        evaluateJavascript("(function(){" +
                "var x=document.querySelectorAll('" + resource + "');" +
                "for(var i=0;i<x.length;i++){" +
                "if(x[i].src=='" + src + "'){" +
                "var e=x[i];" +
                "while(e=e.parentNode){" +
                "if(e.nodeName.match(/(DIV|UL)/)){" +
                "if(e.innerText.length>8 || document.getElementsByTagName('div').length<10) continue;" +
                "if(e.getElementsByTagName('*').length>10){" +
                "x[i].style.display='none';return;" +
                "}else{e.style.display='none';if(x[i+1].childElementCount<2) continue;}}}return;}}})();", null);
    }

    /**
     * Read-once: returns the queued URL and clears it, so a second call returns null.
     */
    private String getNextUrl() {
        if (nextUrl == null) return null;
        String nextUrl = this.nextUrl;
        this.nextUrl = null;
        return nextUrl;
    }

    // Strips the surrounding quotes of a JSON string result and unescapes it
    private String unquote(String s) {
        return s
                .substring(1, s.length() - 1)
                .replace("\\\\","\\")
                .replace("\\\"", "\"");
    }

    /**
     * The callback receives a quoted, semicolon-joined list of the src of each source element and
     * of the first source inside each iframe, skipping blob: URLs. It receives "null" when nothing
     * was found, because the function then returns undefined.
     */
    public void collectMediaSources(ValueCallback<String> callback) {
        evaluateJavascript("(function(){" +
                "var k1; var cl = '';" +
                "var el = document.querySelectorAll('source,iframe');" +
                "for(var i=0;i<el.length;i++){" +
                "k1 = null;" +
                "if(el[i].tagName=='IFRAME'){ k1 = el[i].contentWindow.document.getElementsByTagName('source')[0];}" +
                "else{k1 = el[i];}" +
                "if(k1!=null){if(!k1.src.startsWith('blob:')){cl = cl.concat(k1.src,';');}}}" +
                "if(cl!='') return cl;})();", callback);
    }

    /**
     * Posting runs the injection on the view's UI thread, which WebView calls require, so callers
     * on other threads can use this.
     */
    public void hideResourceLater(final String src) {
        post(new Runnable() {
            @Override
            public void run() {
                hideResourceBySrc(src);
            }
        });
    }

    public void applyFontFace(String fontFamily, String fontPath, boolean custom) {
        String script;
        if (custom) {
            if (fontFaceScript == null) {
                fontFaceScript = "(function() {"
                        + "var e = document.createElement('style');"
                        + "e.innerText = '@font-face{font-family:\\'" + fontFamily + "\\';src:url(\\'//w3.org/" + fontPath + "\\')format(\\'truetype\\');}"
                        + "*{font-family:\\'" + fontFamily + "\\',FontAwesome !important;" + boldCss + "}';"
                        + "document.head.appendChild(e);"
                        + "})();";
            }
            script = fontFaceScript;
        } else {
            clearFontScripts();
            script = "(function(){var e=document.createElement('style');"
                    + "e.innerText='*{font-family:serif !important;}';"
                    + "document.head.appendChild(e);})();";
        }
        evaluateJavascript(script, null);
    }

    /**
     * Replaces the overlay shared by all tabs with one bound to this view.
     */
    public void setupOverlay(String url, VideoFrameLayout videoLayout, View customView) {
        videoOverlay = new VideoOverlay(this);
        videoOverlay.setupOverlay(url, videoLayout, customView);
    }

    /**
     * Acts only when b is true and the URL is on one of the two mobile hosts in the pattern; it
     * lets the listed containers pan vertically and pinch-zoom.
     */
    public void applyTouchAction(String url, boolean b){
        if((b) && url.matches("^https://m\\.(tv\\.naver\\.com|sports\\.media\\.daum\\.net).*")) {
            evaluateJavascript("(function(){"
                    + "var e = document.createElement('style');"
                    + "e.innerText = '.cds_lst, .list, .top_feature{touch-action:pan-y pinch-zoom}';"
                    + "document.head.appendChild(e);"
                    + "})();", null);
        }
    }

    /**
     * Finds the first element whose src starts with src. If its naturalWidth is 1, it swaps in the
     * URL plus a fixed _t parameter, so the changed URL makes a new request, and the callback
     * receives "1". For example, "a.png" becomes "a.png?_t=1025" and "a.png?x=1" becomes
     * "a.png?x=1&_t=1025". In every other case the callback receives "null" and the dialog is
     * shown.
     */
    public void refreshBlockedImage(BrowserFragment caller, final String src) {
        evaluateJavascript("(function() {"
                + "var x = document.querySelectorAll('*[src^=\"" + src + "\"]');"
                + "if(x.length>0 && x[0].naturalWidth==1){"
                + "x[0].src='" + (src.contains("?") ? src + "&_t=1025" : src + "?_t=1025") + "'; return 1;}"
                + "})();", new ValueCallback<String>(){
            @Override
            public void onReceiveValue(String s) {
                if(!s.equals("1"))
                    caller.showImageDialog(src);
            }
        });
    }

    public void setReloadOnNext(boolean val) {
        reloadOnNext = val;
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    /**
     * After the platform fills the form, the form's values are read for saving, but only when
     * password saving is on.
     */
    @Override
    public void autofill(SparseArray<AutofillValue> values) {
        super.autofill(values);
        if (MainActivity.savePassData) {
            requestCredentials();
        }
    }

    @Override
    public boolean hasWebView() {
        return true;
    }

    @Override
    public boolean isNativeView() {
        return false;
    }

    /**
     * Widens the inherited protected method to public with unchanged behaviour, so other classes
     * can read the range.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }

    /**
     * A 720px minimum width makes the page lay out wider than a narrow screen.
     */
    public void applyMinWidthStyle() {
        evaluateJavascript("(function() {" +
                "var e = document.createElement('style');" +
                "e.innerText = 'html,body{min-width:720px !important}';" +
                "document.head.appendChild(e);" +
                "})();", null);
    }

    /**
     * The cached script reads the page's initial-scale from the viewport meta tag. It writes
     * content once with initial-scale=0, then again with the page's own match. Both versions allow
     * zoom up to 4x.
     */
    public void applyViewportFix() {
        if (forceZoom) {
            if (viewportScript == null) {
                viewportScript = "(function() {" +
                        "var v = document.querySelector('meta[name=viewport]');" +
                        "var i = new RegExp('initial-scale=[0-9.]{1,3}').exec(v.getAttribute('content'));" +
                        "v.setAttribute('content','width=device-width, initial-scale=0, maximum-scale=4, user-scalable=yes');" +
                        "v.setAttribute('content','width=device-width, '+i+', maximum-scale=4, user-scalable=yes');})();";
            }
            evaluateJavascript(viewportScript, null);
        }
    }

    /**
     * Restarts a single 2 s hide timer; removing the pending task first means the button hides 2 s
     * after the last touch ends, not after the first.
     */
    public void scheduleTopButtonHide() {
        if (MainActivity.postTopEnabled) {
            if (getScrollY() > getHeight() && MainActivity.postTopButton.getVisibility() == View.VISIBLE) {
                MainActivity.postTopButton.removeCallbacks(hideTopButtonTask);
                MainActivity.postTopButton.postDelayed(hideTopButtonTask, 2000L);
            }
        }
    }

    /**
     * Returns the unquoted credentials once, and only when setPost(true) preceded it. In every
     * other path the stored value is discarded, so a later call without a new setPost returns
     * null.
     */
    public String getAutoPw() {
        if (passwordPending) {
            passwordPending = false;
            if (storedCredentials != null) {
                String v = storedCredentials;
                storedCredentials = null;
                return unquote(v);
            }
        }
        storedCredentials = null;
        return null;
    }

    /**
     * While a next page is queued, its title masks the loaded page's title.
     */
    @Override
    public String getTitle() {
        return nextTitle != null ? nextTitle : super.getTitle();
    }

    @Override
    public String getUrl() {
        return nextUrl != null ? nextUrl : super.getUrl();
    }

    @Override
    public AppState getWebView() {
        return this;
    }

    /**
     * Targets divs whose class or id contains "ad" and walks up from each one. The walk stops at
     * the first ancestor that has text, holds links, media or inputs, or has an onclick, or when
     * the match has more than 3 children or is childless with a background image. Failing those
     * stops, the first DIV ancestor reached is hidden.
     */
    public void applyAdRemoval() {
        if(adRemoveScript==null) {
            adRemoveScript = "(function() {" +
                    "var x = document.querySelectorAll('div[class*=\"ad\"],div[id*=\"ad\"]');" +
                    "for (var i = 0; i < x.length; i++){" +
                    "var e = x[i];" +
                    "var c = x[i].childElementCount;" +
                    "while(e=e.parentNode){" +
                    "if(c>3 || e.innerText.length>2 || e.querySelectorAll('a,img,span,input,video,iframe,button,svg').length>0 || e.onclick!=null ||(c==0 && x[i].style.backgroundImage!='')){break;}" +
                    "if(e.nodeName.match(/(DIV)/)){" +
                    "e.style.display='none';break;}}}})();";
        }
        evaluateJavascript(adRemoveScript, null);
    }

    /**
     * Calls s() on a page-visible object named browser on each keydown once the field holds more
     * than 2 characters, and on every paste. Each call adds another pair of listeners to the
     * current document.
     */
    public void installInputListeners() {
        if(keydownScript == null) {
            keydownScript = "(function(){"
                    + "document.addEventListener('keydown',function(e){if(e.target.value.length>2) window.browser.s();});"
                    + "document.addEventListener('paste',function(e){window.browser.s();});"
                    + "})();";
        }
        evaluateJavascript(keydownScript, null);
    }

    // Installs the input listeners only when the page has a password field
    public void watchLoginForm() {
        // A boolean script result arrives as the string "true" or "false".
        evaluateJavascript("(function(){" +
                "return document.querySelector('input[type=\"password\"]')!=null;})();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if ("true".equals(s))
                    installInputListeners();
            }
        });
    }

    public void resetPageState() {
        reloadPending = true;
        navigationPending = true;
        pageIndex = 0;
    }

    /**
     * Drops the overlay shared by all tabs, not only this one's, then clears focus.
     */
    public void releaseOverlay() {
        if(videoOverlay != null) {
            videoOverlay = null;
        }
        clearFocus();
    }

    /**
     * After a 100 ms delay, and only when the page has a password field and no next URL is queued,
     * it looks up a saved fill script for the current URL. The script runs only if the URL is
     * still the same after the lookup. Any exception from the lookup or the run is swallowed.
     */
    public void autoFillIfPasswordPresent() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("(function(){" +
                        "return document.querySelector('input[type=\"password\"]')!=null;})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (s.equals("true") && nextUrl == null) {
                            try {
                                String url = getUrl();
                                String tx = MainActivity.historyDb.getAutoFillScript(url);
                                if (tx != null && url.equals(AppState.this.getUrl()))
                                    evaluateJavascript(tx, null);
                            } catch (Exception ignored) {}
                        }
                    }
                });
            }
        }, 100L);
    }

    /**
     * With DNT on, it delegates to the header overload so the DNT header is always added in one
     * place.
     */
    @Override
    public void loadUrl(@NonNull String url) {
        if(BrowserFragment.doNotTrack) {
            Map<String, String> extra = new HashMap<>();
            extra.put("DNT", "1");
            loadUrl(url, extra);
            return;
        }
        super.loadUrl(url);
    }

    /**
     * A map passed in by the caller is modified in place to carry DNT=1; a null map is replaced by
     * a new one.
     */
    @Override
    public void loadUrl(@NonNull String url, @Nullable Map<String, String> additionalHttpHeaders) {
        if(BrowserFragment.doNotTrack) {
            if(additionalHttpHeaders!=null) {
                additionalHttpHeaders.put("DNT", "1");
            } else {
                additionalHttpHeaders = new HashMap<>();
                additionalHttpHeaders.put("DNT", "1");
            }
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Forces the next applyFontFace or setCustomFont to rebuild its script, so it picks up a new
     * family or bold setting.
     */
    public void clearFontScripts() {
        fontFaceScript = null;
        customFontScript = null;
    }

    public boolean isBoldTagSet() { return boldTagEnabled; }
    public boolean isFaviconEnabled() { return faviconEnabled; }

    /**
     * When content hits an edge, the pager gets touch back so a page swipe can start. At the top
     * edge, pull-to-refresh is re-enabled, since ACTION_DOWN disabled it.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (clampedX || clampedY) {
            pager.setTouch(true);
            // Still at top of page after scroll overshoot — enable pull-to-refresh
            if (clampedY && scrollY == 0) MainActivity.swipeRefresh.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        hideTopButton();
    }

    /**
     * Points the shared scroll bar at this tab before the WebView resumes.
     */
    @Override
    public void onResume() {
        resumed = true;
        MainActivity.scrollBar.setView(this);
        super.onResume();
    }

    /**
     * The last two parameters are the old scroll position. The thumb maps top onto 0..maxY. For
     * example, with height 1000 and bottomInset 100, maxY is 900; with range 3000, top 1050 gives
     * 1050 / 2100 × 900 = 450.
     */
    @Override
    protected void onScrollChanged(int left, int top, int offsetX, int offsetY) {
        super.onScrollChanged(left, top, offsetX, offsetY);
        updateTopButton(top);
        if (MainActivity.scrollBarEnabled && !MainActivity.scrollBar.isDragging()) {
            int maxY = getHeight() - ScrollBar.bottomInset;
            MainActivity.scrollBar.setScrollY(top / (computeVerticalScrollRange() - (float) maxY) * maxY);
        }
        if (bottomAutoCloseEnabled && bottomAutoCloseArmed) {
            if (getHeight() + top >= computeVerticalScrollRange()) {
                atBottom = true;
                if (bottomHidden) {
                    bottomHidden = false;
                }
            } else if (top < offsetY) {
                // Top below the old position means the page scrolled up, so an invisible bottom
                // bar is shown again.
                if (MainActivity.bottomBar.getVisibility() == View.INVISIBLE) {
                    MainActivity.bottomBar.setVisibility(View.VISIBLE);
                }
            } else {
                atBottom = false;
                if (savedScrollY > offsetY && MainActivity.bottomBar.getVisibility() == View.INVISIBLE) {
                    bottomHidden = false;
                    MainActivity.bottomBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Re-arms bottom auto-close and resets its state for all tabs, since these fields are static.
     */
    public static void setBottomAutoClose(boolean state) {
        bottomAutoCloseArmed = true;
        atBottom = false;
        bottomHidden = false;
        lastScrollY = 0;
        bottomAutoCloseEnabled = state;
    }

    public void disarmAutoClose() {
        bottomAutoCloseArmed = false;
    }

    private void revealFooter() {
        FooterBehavior.showFooter(0);
        MainActivity.appBar.setExpanded(true);
    }

    /**
     * Positive dy means content scrolling down. It acts only when that scroll slows (0 < dy <
     * previous dy), toggling the bottom bar through the bottomHidden and atBottom states. For
     * example, previous 30 and now 12 acts; previous 12 and now 30 only records 30.
     */
    public void autoCloseOnScroll(int dy) {
        if(bottomAutoCloseEnabled) {
            if (bottomAutoCloseArmed) {
                if (dy > 0 && lastScrollY > dy) {
                    if (bottomHidden) {
                        if (MainActivity.bottomBar.getVisibility() == View.VISIBLE) {
                            bottomHidden = false;
                            MainActivity.bottomBar.setVisibility(View.INVISIBLE);
                        }
                    } else if (atBottom) {
                        bottomHidden = true;
                        MainActivity.bottomBar.setVisibility(View.VISIBLE);
                    }
                }
                lastScrollY = dy;
            }
        }
    }

    /**
     * Works on a copy so its location can be offset without changing the caller's event; the copy
     * is recycled after the WebView handles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MotionEvent e = MotionEvent.obtain(event);
        int x = (int) e.getX(), y = (int) e.getY();
        int action = event.getActionMasked();
        // A new gesture disables pull-to-refresh while the finger is down. Once content has
        // loaded, it takes touch from the pager so horizontal drags reach the page.
        if (action == MotionEvent.ACTION_DOWN) {
            MainActivity.swipeRefresh.setEnabled(false);
            totalScrollOffset = 0;
            if (this.getContentHeight() > 0) pager.setTouch(false);
            if (MainActivity.bottomBar.getVisibility() == View.INVISIBLE && savedScrollY > lastScrollY) MainActivity.bottomBar.setVisibility(View.VISIBLE);
            if(MainActivity.urlInput.isFocused()) {
                MainActivity.inputMethodManager.hideSoftInputFromWindow(MainActivity.urlInput.getWindowToken(),0);
            }
            if(!this.hasFocus()) {
                this.requestFocus();
            }
        }
        // Applied before the switch so every action, not only moves, is reported in the same
        // shifted coordinates.
        e.offsetLocation(0, totalScrollOffset);
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch) break;
                int dy = lastTouchY - y;
                // Mostly horizontal moves are left alone: dx 120 against dy 40 exceeds 40 + 50, so
                // nested scrolling is skipped.
                if (Math.abs(lastTouchX - x) > Math.abs(dy) + 50) break;
                if (this.computeVerticalScrollRange() > this.getHeight()) {
                    // The parent may consume part of dy, for example by collapsing the app bar.
                    // The rest is kept, and the touch reference and event are shifted by how far
                    // the view moved in the window.
                    if (this.dispatchNestedPreScroll(0, dy, consumedScroll, windowOffset)) {
                        dy -= consumedScroll[1];
                        lastTouchY = y - windowOffset[1];
                        e.offsetLocation(0, -windowOffset[1]);
                        totalScrollOffset += windowOffset[1];
                    }
                    // Offers the remainder to the parent; if the view moves again, the event, the
                    // running offset and lastTouchY are shifted by the same amount.
                    if (this.dispatchNestedScroll(0, windowOffset[1], 0, dy, windowOffset)) {
                        e.offsetLocation(0, windowOffset[1]);
                        totalScrollOffset += windowOffset[1];
                        lastTouchY -= windowOffset[1];
                    }
                    autoCloseOnScroll(dy);
                } else if (pendingScrollStop && dy < 0) {
                    pendingScrollStop = false;
                    this.stopNestedScroll();
                    revealFooter();
                }
                break;
            // Re-enables refresh, then falls through to the cleanup shared with cancel.
            case MotionEvent.ACTION_UP:
                MainActivity.swipeRefresh.setEnabled(true);
                // falls through to ACTION_CANCEL
            case MotionEvent.ACTION_CANCEL:
                this.stopNestedScroll();
                pager.setTouch(true);
                scheduleTopButtonHide();
                MainActivity.scrollBar.revealAndAutoHide(false);
                multiTouch = false;
                savedScrollY = 0;
                break;
            // Handled after the setup block above; it starts vertical nested scrolling and records
            // the start point for the first dy.
            case MotionEvent.ACTION_DOWN:
                this.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                pendingScrollStop = true;
                lastTouchX = x;
                lastTouchY = y;
                break;
        }
        boolean handled = super.onTouchEvent(e);
        e.recycle();
        return handled;
    }

    public boolean hasNextUrl() {
        return nextUrl != null;
    }

    /**
     * One-shot: returns true once after resetPageState, then false until it is set again.
     */
    public boolean consumeNavigationPending() {
        if (navigationPending) {
            navigationPending = false;
            return true;
        }
        return false;
    }

    public boolean isReloadPending() {
        return reloadPending;
    }

    @Override
    public void reload() {
        reloadPending = true;
        resumed = true;
        super.reload();
    }

    public boolean isResumed() {
        return resumed;
    }

    public void setBoldRequire(Boolean v) {
        requirePending = true;
        boldRequest = v;
    }

    /**
     * Only font scripts built afterwards pick this up, because fontFaceScript caches the CSS
     * string.
     */
    public void setBoldTag(boolean v) {
        boldCss = v ? "font-weight:bold !important;" : "";
        boldTagEnabled = v;
    }

    public void setCustomFont(String fontFamily) {
        if (customFontScript == null) {
            customFontScript = "(function() {"
                    + "var ft = '';var fam;"
                    + "for(var i=0;i<document.styleSheets.length;i++){"
                    + "try{var sh=document.styleSheets[i];"
                    + "for(var j=0;j<sh.rules.length;j++){"
                    + "var css = sh.rules[j];"
                    + "if(css && css=='[object CSSFontFaceRule]'){"
                    + "if(fam!=css.style.fontFamily) fam=css.style.fontFamily;"
                    + "else continue;"
                    + "if(fam && typeof fam!=='undefined'){"
                    + "ft += ','+ fam;"
                    + "}}}}catch(e){}}"
                    + "if(!ft) return;"
                    + "ft=ft.replace('," + fontFamily + "','');"
                    + "ft=ft.replace(',FontAwesome','');"
                    + "if(!ft) return;"
                    + "var e=document.createElement('style');"
                    + "e.innerText='*{font-family:" + fontFamily + ",FontAwesome'+ft+' !important}';"
                    + "document.head.appendChild(e);"
                    + "})();";
        }
        evaluateJavascript(customFontScript, null);
    }

    public void setFavicon(boolean v) {
        faviconEnabled = v;
    }

    public void setFontRequire(boolean v) {
        requirePending = true;
        fontRequired = v;
    }

    /**
     * Applies at once only when no next URL is queued; otherwise the flag simply waits for a later
     * applyViewportFix.
     */
    public void setForceZoom(boolean v) {
        forceZoom = v;
        if (v && !hasNextUrl()) applyViewportFix();
    }

    public void setNextTitle(String v) {
        nextTitle = v;
    }

    public void setNextUrl(String v) {
        nextUrl = v;
    }

    /**
     * Keeps one style element with id star_night: if it already exists, it is removed and
     * re-appended with the new rules rather than duplicated. Turning night mode off also drops the
     * cached script.
     */
    public void setNightMode(boolean v) {
        String script;
        if (v) {
            if (nightModeScript == null) {
                nightModeScript = "(function() {"
                        + "var e = document.getElementById('star_night');"
                        + "if(e){ e.parentNode.removeChild(e);"
                        + "}else{ e = document.createElement('style');"
                        + "e.setAttribute('id', 'star_night');}"
                        + "e.innerText = 'body{background-color:rgba(255,255,255,0.2) " +
                        "!important;color:#000 !important}img,video,iframe:not(#ifr_reple),canvas,i,embed,c3-overlay,#header>#dim," +
                        ".item_main>.link_cont,div[style*=\"url(\"]:not([style*=\"gif\"]),span[style*=\"url(\"]:not([style*=\"gif\"]){" +
                        "-webkit-filter:invert(100%)hue-rotate(180deg) !important}" +
                        "ytm-app header{background-color:rgba(255,255,255,0.2) !important}" +
                        "svg{fill:#000 !important; fill-opacity:0.6 !important;}" +
                        ".html5-video-player,.player-size{background-color:#fff !important}" +
                        "#player-control-overlay{background-color:rgba(255,255,255,0.2) !important}" +
                        "';"
                        + "document.head.appendChild(e);})();";
            }
            script = nightModeScript;
        } else {
            nightModeScript = null;
            script = "(function(){var e = document.getElementById('star_night');"
                    + "e.parentNode.removeChild(e);})();";
        }
        evaluateJavascript(script, null);
    }

    public void setNightRequire(int v) {
        requirePending = true;
        nightModeRequest = v;
    }

    public void setPager(ViewPagerFixed v) {
        pager = v;
    }

    /**
     * Only true has an effect; false leaves a pending request in place.
     */
    public void setPost(boolean v) {
        if (v) passwordPending = true;
    }

    public void setReLoad(boolean v) {
        reloadPending = v;
    }

    public void setResume(boolean v) {
        resumed = v;
    }

    /**
     * Removes the night-mode style and reports 1 to the callback when an element was removed.
     */
    public void setSaveNight(ValueCallback<String> callback) {
        nightSaving = true;
        evaluateJavascript("(function(){var e = document.getElementById('star_night');"
                + "e.parentNode.removeChild(e);"
                + "return e==null?0:1;})();", callback);
    }

    /**
     * Appends a new style on each call; the latest one wins because it comes last with the same
     * specificity and !important.
     */
    public void setWebFontBold(boolean v) {
        evaluateJavascript(v ? "(function(){var e=document.createElement('style');" +
                "e.innerText='*{font-weight:bold !important;}';" +
                "document.head.appendChild(e);})();" :
                "(function(){var e=document.createElement('style');" +
                        "e.innerText='*{font-weight:normal !important;}';" +
                        "document.head.appendChild(e);})();", null);
    }

    /**
     * Applies the queued night, font and bold requests once, in that order, and clears each one.
     */
    public void applyPendingSettings() {
        if (requirePending) {
            requirePending = false;
            switch (nightModeRequest) {
                case 1:
                    setNightMode(true);
                    break;
                case -1:
                    setNightMode(false);
                    break;
            }
            nightModeRequest = 0;
            if (fontRequired) {
                fontRequired = false;
                String url = null, title = null;
                // With no current font, the null family and path send applyFontFace down its serif
                // branch.
                if (BrowserFragment.currentFont != null) {
                    url = BrowserFragment.currentFont.resolveUrl();
                    title = BrowserFragment.currentFont.getStyle();
                }
                applyFontFace(title, url, BrowserFragment.currentFont != null);
            }
            if (boldRequest != null) {
                setWebFontBold(boldRequest);
                boldRequest = null;
            }
        }
    }

    /**
     * Two modes. With reloadOnNext set, it reloads from a cleared history, but only when there is
     * more than one history entry and either no way back or a URL containing "/#". Otherwise it
     * loads the queued URL, if any. It returns whether it navigated.
     */
    public boolean loadNextPage() {
        boolean navigated = false;
        if (reloadOnNext) {
            reloadOnNext = false;
            if (this.copyBackForwardList().getSize() > 1 && (!this.canGoBack() || this.getUrl().contains("/#"))) {
                this.clearHistory();
                this.reload();
                navigated = true;
            }
        } else {
            String next = getNextUrl();
            if (next != null) {
                this.loadUrl(next);
                navigated = true;
            }
        }
        if (navigated) nextTitle = null;
        this.ready = true;
        return navigated;
    }

    public void hideTopButton() {
        if (MainActivity.postTopButton.getVisibility() == View.VISIBLE) {
            MainActivity.postTopButton.setVisibility(View.INVISIBLE);
            MainActivity.postTopButton.removeCallbacks(hideTopButtonTask);
        }
        MainActivity.scrollBar.hide();
    }

    /**
     * Acts only when the password field is non-empty. The username is taken from the first email,
     * username or id-named input, or else the first text input. The callback gets the JSON as a
     * quoted string; its length must be above 6, which rules out "null" (4 characters).
     */
    public void requestCredentials() {
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("(function(){"
                        + "var p=document.querySelector('input[type=\"password\"]');"
                        + "if(p && p.value.length>0){"
                        + "var d=document.querySelectorAll('input[type=\"email\"],input[name=\"email\"],"
                        + "input[autocomplete=\"username\"],input[id$=\"Id\"]:not([type=\"hidden\"]),"
                        + "input[id$=\"id\"]:not([type=\"hidden\"]),input[name$=\"id\"]:not([type=\"hidden\"]),input[name$=\"Id\"]:not([type=\"hidden\"])');"
                        + "if(d.length==0){d=document.querySelectorAll('input[type=\"text\"]');}"
                        + "if(d.length>0) return JSON.stringify({url:document.location.href,i:d[0].name,id:d[0].value,p:p.name,pw:p.value});"
                        + "}"
                        + "})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (s.length() > 6) storeCredentials(s);
                    }
                });
            }
        });
    }
}
