/*
 * Runs a tabbed web browser from one activity, with many of its views, databases and caches held
 * in static fields that other classes read. onCreate opens the settings, caches and databases and
 * then either shows the terms screen or calls initializeMainView, which binds the views, applies
 * the stored layout settings and posts restoreTabs. restoreTabs rebuilds tabs from the session
 * files that saveSession writes on every pause. Each tab is a BrowserFragment tagged with a rising
 * serial number and recorded in tabHistory. Other pages (menu, bookmarks, tab list, history,
 * images) are fragments tagged "k:" plus a page code and put on the back stack, and back, forward
 * and home work through that stack before they reach a tab's own history. Settings screens return
 * their changes through onActivityResult, which stores each one and re-applies it to the views and
 * every open tab.
 */
package net.belvavio.browses;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.belvavio.browses.adapter.AutoCompleteAdapter;
import net.belvavio.browses.adapter.ChildReorderer;
import net.belvavio.browses.database.AdBlockDatabase;
import net.belvavio.browses.database.BookmarkDatabase;
import net.belvavio.browses.database.BrowseDatabase;
import net.belvavio.browses.model.BitmapDiskCache;
import net.belvavio.browses.model.BrowserDataCleaner;
import net.belvavio.browses.model.FontSpec;
import net.belvavio.browses.model.SearchEngines;
import net.belvavio.browses.model.TabState;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.utils.KeyboardResizer;
import net.belvavio.browses.utils.ThemeApplier;
import net.belvavio.browses.web.AppState;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.web.DownloadTask;
import net.belvavio.browses.web.HomeShortcutTask;
import net.belvavio.browses.web.HomeView;
import net.belvavio.browses.web.RequestCache;
import net.belvavio.browses.web.UploadDialog;
import net.belvavio.browses.widget.CustomSwipeRefresh;
import net.belvavio.browses.widget.FontTypefaceSpan;
import net.belvavio.browses.widget.FooterBehavior;
import net.belvavio.browses.widget.FooterScrollingBehavior;
import net.belvavio.browses.widget.FooterTouchListener;
import net.belvavio.browses.widget.MessageDialog;
import net.belvavio.browses.widget.OverlayPanel;
import net.belvavio.browses.widget.PatternLockOverlay;
import net.belvavio.browses.widget.SavePageDialog;
import net.belvavio.browses.widget.ScrollBar;

/** 메인 액티비티 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Set to the newest instance in onCreate; listeners and helper tasks use it as their Context.
     */
    public static MainActivity activeInstance;
    /**
     * Opened in onCreate together with imageCache. Both are closed in a finishing onDestroy and
     * closed and set to null by the exit dialog. saveSession treats a null imageCache as the exit
     * dialog having already finished up.
     */
    public static BitmapDiskCache previewCache;
    public static BitmapDiskCache imageCache;
    /**
     * The three databases are opened in onCreate; the number passed after each file name is handed
     * to the database class as its version.
     */
    public static AdBlockDatabase adDb;
    public static BookmarkDatabase bookmarkDb;
    public static BrowseDatabase historyDb;
    /**
     * The static views from here on are bound in initializeMainView. Static methods such as
     * setSearchText and setLoadingState read them, so they only work after that call.
     */
    public static AppBarLayout appBar;
    public static CustomSwipeRefresh swipeRefresh;
    public static EditText urlInput;
    public static ImageView bookmarkIcon;
    public static ImageView certIcon;
    public static ImageView postTopButton;
    public static ScrollBar scrollBar;
    public static RelativeLayout appBarContainer;
    public static ProgressBar progressBar;
    /**
     * Created first thing in onCreate; every stored preference, theme lookup and dp conversion in
     * this class goes through it.
     */
    public static BrowserUtils settings;
    public static FragmentManager fragmentManager;
    /**
     * Ordered record of open tab tags (the tabSerial strings). Its size drives the tab counter,
     * and its current index is what saveTabs stores as the session pointer.
     */
    public static UrlHistory tabHistory;
    /**
     * Loaded from the stored list "item" and handed to the suggestion adapter; the exit dialog
     * empties it when history clearing is chosen.
     */
    public static ArrayList<CharSequence> autoCompleteItems;

    /**
     * Cached font built by applyTypeface and reused until applyFontStyle resets it; while it is
     * null, no custom font is applied to views or menus.
     */
    public static Typeface customTypeface;
    /**
     * Set by updateSecretMode from "secretSwitch". While true, the exit dialog forces "close tabs"
     * on and does not save the tabs.
     */
    public static boolean secretMode;
    public static boolean autocompleteEnabled;
    public static boolean postTopEnabled;
    public static boolean scrollBarEnabled;
    public static InputMethodManager inputMethodManager;
    /**
     * Chooses how navigation works. When true, back and forward move between pager pages. When
     * false, they use the WebView's own history and saveTabs stores WebView state bundles instead
     * of pager session records.
     */
    public static boolean swipeEnabled;
    public static boolean pendingFlag;
    public static boolean savePassData;
    /**
     * True when "contrastMode" or "nightMode" is on (set in applyBottomSettings). It caps the
     * bottom bar opacity at 20 and picks the dark styles in applyTheme.
     */
    public static boolean contrastMode;
    /**
     * True from onResume or onActivityResult until onStop; onNewIntent passes its negation as the
     * new tab's "out" argument.
     */
    public static boolean resumed;
    public static TextView tabCountText;
    /**
     * Stored "theme". 0 picks AppThemeWhite in onCreate and any other value AppTheme2. The value 1
     * also makes applyTheme leave the status bar and icon resources alone.
     */
    public static int themeMode;
    public static View bottomBar;
    /**
     * 35 dp scaled by the "bottomSize" percent. For example, at 3 px per dp with bottomSize 80:
     * 105 * 80 / 100 = 84 px.
     */
    public static int bottomBarHeight;
    /**
     * Bit mask read from "fullScreenO" (default 2), decoded by setFullScreenMode.
     */
    public static int fullScreenMode;
    /**
     * Read from the stored "adsCount" in initializeMainView.
     */
    public static Integer adsCount;
    /**
     * File written by a camera capture for an upload; onActivityResult turns it into a content URI
     * and clears it after the file chooser results.
     */
    public static File captureFile;
    /**
     * At most one search panel is attached at a time; the show methods detach the old one before
     * making a new one, and closeOverlay sets this back to null.
     */
    public static OverlayPanel overlayPanel;
    public FrameLayout rootFrame;
    public FrameLayout viewContainer;
    /**
     * Bottom bar opacity in percent from "bottomOpa". 100 draws the theme's bar resource; lower
     * values go through setBottomOpacity.
     */
    public static int bottomOpacity = 10;
    /**
     * Read as the number of non-tab pages open. Above zero, home, back, reload and the overlay
     * remove those pages before acting on the tab.
     */
    public static short extraFragments;
    /**
     * Last tag number given to a tab. It starts at -1 so the first tab is tagged "0", is
     * pre-incremented before each use, and is reset to -1 when the activity is destroyed without
     * finishing.
     */
    public static short tabSerial = -1;
    private static boolean configChanging;
    private static AutoCompleteAdapter autoCompleteAdapter;
    /**
     * Runs suggestion searches for the URL field and fills autoCompleteAdapter; searchTextWatcher
     * starts and cancels it.
     */
    private static SuggestionLoader autoCompleteController;
    private static ListView autoCompleteList;
    private static View certLayout;
    private static View homeButton;
    private static View markerButton;
    private static View leftButton;
    private static View rightButton;
    private static View tabButton;
    private static View bookmarkLayout;
    private static View menuButton;
    private static View refreshLayout;
    private static View refreshButton;
    private static View secretView;
    private ImageView homeIcon;
    private ImageView starIcon;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private ImageView tabIcon;
    private ImageView functionIcon;
    private ImageView searchEngineIcon;
    /**
     * Navigation bar color captured on the first applyTheme call. Null means applyTheme has not
     * run yet, which also selects applyTheme's branches.
     */
    private Integer originalNavBarColor;
    /**
     * Exists only while the fullscreen bit is applied: created once on entering and released on
     * leaving in setFullScreenMode.
     */
    private KeyboardResizer screenOverlay;
    /**
     * Layout params of the bottom bar. A null behavior means the bar is fixed and does not follow
     * scrolling.
     */
    private CoordinatorLayout.LayoutParams footerParams;
    private CoordinatorLayout bodyLayout;
    /**
     * Tag number of the tab that was current in the restored session, read from the pointer file
     * in restoreTabs. Set to null in onResume, after which openNewTab no longer hides a tab by
     * this id.
     */
    private Integer recoveredTabId;
    /**
     * Saved by setScreenMode(true) and written back by setScreenMode(false), so a false call
     * restores the value of the last true call.
     */
    private float originalBrightness;
    /**
     * Created only when the stored bottom button order differs from "012345", or when a settings
     * result asks to reorder.
     */
    private ChildReorderer bottomMenuOrder;
    /**
     * Read from "terms0". Until it is true, back does the default action and new intents are
     * ignored; accepting the terms through initializeMainView sets it.
     */
    private boolean termsAccepted;
    /**
     * True when onCreate got a saved-state bundle. It keeps the session files in updateSecretMode
     * and makes restoreTabs restore without opening or clearing anything.
     */
    private boolean restoredState;
    /**
     * Set on each stop while a pattern exists; cleared when a changed pattern lifts the lock in
     * onActivityResult.
     */
    private boolean patternLocked;
    private String pattern;
    private PatternLockOverlay patternGuard;
    /**
     * Non-null only while the terms screen is shown; initializeMainView clears it and marks the
     * terms accepted.
     */
    private TermsViewBinder termsPage = null;
    /**
     * Static, so it reads the static urlInput and autoCompleteController bound by the latest
     * initializeMainView call.
     */
    private static final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Text set by code while the field has no focus (for example, a page URL from
            // setSearchText) cancels any pending suggestion search instead of starting one.
            if (!urlInput.hasFocus()) {
                autoCompleteController.cancel();
            } else {
                autoCompleteController.search(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int st, int b, int l) {}

        @Override
        public void onTextChanged(CharSequence s, int st, int b, int l) {}
    };
    /**
     * Handles the search engine popup: stores the chosen engine's URL as the offer URL, then shows
     * the matching drawable named "e_" + engine name + "_icon".
     */
    private final PopupMenu.OnMenuItemClickListener engineMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String url;
            SearchEngines se = new SearchEngines();
            switch (item.getItemId()) {
                case R.id.google:
                    url = se.getEngineUrl("google");
                    break;
                case R.id.duckduck:
                    url = se.getEngineUrl("duckduckgo");
                    break;
                case R.id.naver:
                    url = se.getEngineUrl("naver");
                    break;
                case R.id.daum:
                    url = se.getEngineUrl("daum");
                    break;
                case R.id.baidu:
                    url = se.getEngineUrl("baidu");
                    break;
                case R.id.yandex:
                    url = se.getEngineUrl("yandex");
                    break;
                case R.id.yahoo:
                    url = se.getEngineUrl("yahoo");
                    break;
                case R.id.bing:
                    url = se.getEngineUrl("bing");
                    break;
                case R.id.coupang:
                    url = se.getEngineUrl("coupang");
                    break;
                case R.id.yahooJP:
                    url = se.getEngineUrl("yahooJP");
                    break;
                default:
                    url = null;
                    break;
            }
            settings.setOfferUrl(url);
            // "JP" is removed from the name so both Yahoo entries share one icon; for example, a
            // name "yahooJP" becomes "yahoo" and the drawable e_yahoo_icon.
            url = se.findEngineName(url).replace("JP", "");
            String uri = "e_"+url+"_icon";
            // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
            // then removes the icon's background.
            int imageResource = getResources().getIdentifier(uri, "drawable", "net.belvavio.browses");
            searchEngineIcon.setBackgroundResource(imageResource);
            return false;
        }
    };
    /**
     * Handles the main popup menu; every entry that acts on a page works on the visible tab and
     * does nothing when there is none.
     */
    private final PopupMenu.OnMenuItemClickListener mainMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            BrowserFragment tab;
            switch (item.getItemId()) {
                case R.id.addHome:
                    tab = getCurrentTab();
                    if (tab != null) {
                        // The shortcut task runs on its own thread, off the UI thread.
                        Runnable w = new HomeShortcutTask(activeInstance, tab.webView);
                        new Thread(w).start();
                    }
                    break;
                case R.id.fastHome:
                    tab = getCurrentTab();
                    if (tab != null) {
                        // addFavorite returns false when the page is already a home favorite, and
                        // the toast then says so instead of showing the check mark.
                        boolean res = HomeView.getInstance(MainActivity.this).addFavorite(tab.webView.getUrl(), tab.webView.getTitle(), tab.webView.getFavicon());
                        Toast.makeText(activeInstance, res ? "\u2713" : getString(R.string.already_import), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.find:
                    // With fullscreen bit 1 set, the open menu page is told not to want fullscreen
                    // and removed first; the loop commits one removal and stops.
                    if ((fullScreenMode & 1) == 1) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        for (Fragment m : fragmentManager.getFragments()) {
                            if (m instanceof BrowserMenuFragment) {
                                BrowserMenuFragment mm = (BrowserMenuFragment) m;
                                mm.setWantFullScreen(false);
                                fragmentTransaction.remove(m);
                                fragmentTransaction.commit();
                                break;
                            }
                        }
                    }
                    // The find overlay opens 100 ms later, after the menu removal committed above
                    // has had time to run.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openTabOverlay();
                        }
                    }, 100);
                    break;
                case R.id.save:
                    tab = getCurrentTab();
                    if (tab != null) {
                        showImageDialog(tab.webView);
                    }
                    break;
                case R.id.share:
                    tab = getCurrentTab();
                    if (tab != null) {
                        new DownloadTask(activeInstance, null).share(tab.webView.getUrl(), tab.webView.getTitle());
                    }
                    break;
                // Any other item opens a blank foreground tab.
                default:
                    openNewTab(null, false, true);
                    break;
            }
            return false;
        }
    };
    private final Handler handler = new Handler();

    /**
     * The locale is applied in the constructor, before attachBaseContext runs.
     */
    public MainActivity() {
        BrowserViewUtils.applyLocale(this);
    }

    /**
     * The app locale comes from the stored "lng" and "country" settings, or from the system when
     * none is stored. It is applied here when the constructor found none set yet.
     */
    @Override
    protected void attachBaseContext(Context base) {
        boolean applied = BrowserViewUtils.locale != null;
        BrowserUtils stored = new BrowserUtils(base);
        Locale system = stored.getLocale();
        // Each part falls back to the system value; for example, a stored "lng" of "ko" with no
        // stored "country" on a device set to en_US gives ko_US.
        BrowserViewUtils.setLocale(new Locale(stored.getString("lng", system.getLanguage()), stored.getString("country", system.getCountry())));
        if (!applied) BrowserViewUtils.applyLocale(this);
        super.attachBaseContext(base);
    }

    /**
     * true is used while a video is shown: it saves the brightness, keeps the screen on and hides
     * the system bars in sticky immersive mode. false undoes all three.
     */
    public void setScreenMode(boolean isCapture) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (isCapture) {
            originalBrightness = layoutParams.screenBrightness;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } else {
            layoutParams.screenBrightness = originalBrightness;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    & ~View.SYSTEM_UI_FLAG_FULLSCREEN
                    & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
        // Window attribute changes take effect only when the attributes are written back here.
        window.setAttributes(layoutParams);
    }

    /**
     * Opens a page by code on the next main-loop turn. Code 10 is a tab: it is added with the next
     * serial tag, recorded in tabHistory and kept off the back stack. Codes below 20 go into the
     * view container tagged "k:" + code, and 20 and above go into the footer container, both on
     * the back stack. For example, 22 adds the bookmark page as "k:22" in R.id.footer.
     */
    public void openFragment(int my) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Fragment frag = createFragment(my);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                if (my == 10) {
                    ft.add(R.id.view, frag, String.valueOf(++tabSerial));
                    tabHistory.addEntry(String.valueOf(tabSerial), true);
                } else {
                    if (my < 20) ft.add(R.id.view, frag, "k:" + my);
                    else ft.add(R.id.footer, frag, "k:" + my);
                    ft.addToBackStack((String) null);
                }
                ft.commit();
            }
        });
    }

    /**
     * Applies the bottom bar translucency. With no extra pages, no contrast mode and a translucent
     * bar, the user's opacity is set only when set is true and it lies between 21 and 99. With
     * pages open or contrast on, the bar drops to 20: min(20, x) is 20 here because x is above 20,
     * so 60 becomes 20. An opacity of 20 or lower, or 100, is left untouched.
     */
    public void updateBottomBar(boolean set) {
        if (extraFragments <= 0 && bottomOpacity != 100 && !contrastMode) {
            if (set && bottomOpacity > 20 && bottomOpacity < 100) {
                setBottomOpacity(bottomBar, bottomOpacity);
                bottomBar.requestLayout();
            }
        } else if ((set || contrastMode) && bottomOpacity > 20 && bottomOpacity < 100) {
            int set2 = Math.min(20, bottomOpacity);
            setBottomOpacity(bottomBar, set2);
            bottomBar.requestLayout();
        }
    }

    /**
     * set true gives the night look: light system bar icons, the video background color and the
     * body dimmed to "nBright" (default 0.65). set false restores the day look.
     */
    public void applyTheme(boolean set) {
        refreshAutoComplete(set);
        Window window = getWindow();
        View decorView = window.getDecorView();
        if (set) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            rootFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.videoColor));
            setBodyAlpha(settings.getFloat("nBright", 0.65f));
        } else if (originalNavBarColor != null) {
            int flag;
            if (themeMode != 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark_w));
                // Outside theme 1, the light status flag is cleared only in contrast mode, while
                // the light navigation flag is always cleared.
                flag = (contrastMode ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0) | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decorView.setSystemUiVisibility(~flag & decorView.getSystemUiVisibility());
            rootFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.viewColor));
            setBodyAlpha(1f);
            decorView.setOnSystemUiVisibilityChangeListener(null);
        } else if (themeMode != 1) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // Captured before the code below changes the navigation color, so later calls restore the
        // color the window started with.
        if (originalNavBarColor == null) originalNavBarColor = window.getNavigationBarColor();
        // Neither night nor contrast: the white style is layered onto the theme and the original
        // navigation color comes back. Otherwise AppTheme2 and a black navigation bar are used.
        if (!set && !contrastMode) {
            if (themeMode != 1) {
                super.getTheme().applyStyle(R.style.AppThemeWhite, true);
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            window.setNavigationBarColor(originalNavBarColor);
            swipeRefresh.setProgressBackgroundColorSchemeColor(Color.WHITE);
            swipeRefresh.setColorSchemeColors(Color.BLACK, Color.YELLOW, Color.BLACK);
        } else {
            if (themeMode != 1) {
                super.getTheme().applyStyle(R.style.AppTheme2, true);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
            window.setNavigationBarColor(Color.BLACK);
            swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.viewColor));
            swipeRefresh.setColorSchemeColors(Color.WHITE, Color.YELLOW, Color.WHITE);
        }
        // The home view is rebuilt dark whenever night or contrast mode is on.
        HomeView.getInstance(this).rebuild(set || contrastMode);
        swipeRefresh.setBackgroundColor(settings.getThemeColor(R.attr.transBackground));
        if (themeMode != 1) {
            appBarContainer.setBackgroundColor(settings.getThemeColor(R.attr.addAppbarBackground));
            urlInput.setBackgroundResource(settings.getThemeAttrResourceId(R.attr.button_style_search));
            urlInput.setTextColor(settings.getThemeColor(R.attr.searchInputColor));
            urlInput.setHintTextColor(settings.getThemeColor(R.attr.searchInputColor));
            bookmarkIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.bookmark));
            certIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.lock));
            // The refresh button shows the clear icon while the URL field has focus, the same as
            // setLoadingState.
            refreshButton.setBackgroundResource(settings.getThemeAttrResourceId(urlInput.hasFocus() ? R.attr.x : R.attr.refresh));
            homeIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.home));
            starIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.star));
            leftIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.left));
            rightIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.right));
            tabIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.tab));
            functionIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.function));
            tabCountText.setTextColor(settings.getThemeColor(R.attr.wordColor));
            postTopButton.setBackgroundResource(settings.getThemeAttrResourceId(R.attr.postTop));
            ((ImageView) findViewById(R.id.topMenu)).setImageResource(settings.getThemeAttrResourceId(R.attr.inter_menu_icon));
            applyBottomSettings();
        }
    }

    /**
     * Setting the adapter to null and back makes the list drop its current rows, so rows drawn
     * after the night mode change use the new colors.
     */
    private void refreshAutoComplete(boolean nightMode) {
        autoCompleteAdapter.clearItems();
        autoCompleteList.setAdapter(null);
        autoCompleteList.setAdapter(autoCompleteAdapter);
        autoCompleteAdapter.setNightMode(nightMode);
    }

    /**
     * In night mode, each item's icon is set to alpha 115 of 255 and its title grayed, with the
     * custom font if one is loaded. In day mode only the font is applied, and with no custom font
     * the menu is left as it is.
     */
    public void tintMenu(PopupMenu popup) {
        if (autoCompleteAdapter.isNightMode()) {
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null)
                    drawable.setAlpha(115);
                CharSequence title = menu.getItem(i).getTitle();
                SpannableString s = new SpannableString(title);
                s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, title.length(), 0);
                if (customTypeface != null)
                    s.setSpan(new FontTypefaceSpan("", customTypeface), 0, title.length(), 0);
                menu.getItem(i).setTitle(s);
            }
        } else if (customTypeface != null) {
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                CharSequence title = menu.getItem(i).getTitle();
                SpannableString s = new SpannableString(title);
                s.setSpan(new FontTypefaceSpan("", customTypeface), 0, title.length(), 0);
                menu.getItem(i).setTitle(s);
            }
        }
    }

    /**
     * Walks fragments newest first and acts on the first visible non-tab page. A bookmark page
     * with its selection bar shown only leaves selection mode; any other page is removed. If
     * removal leaves no tab, the whole back stack is cleared. With swipe off, each tab passed on
     * the way has its "<tag>.bundle" history file deleted. When no page was found, the current tab
     * is closed, and the app goes to the background if that fails.
     */
    private void removeTopFragment(FragmentTransaction fragmentTransaction) {
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        for (Fragment m : fragments) {
            if (m instanceof BookmarkFragment && m.isVisible()) {
                BookmarkFragment bf = (BookmarkFragment) m;
                if (bf.isActionBarVisible()) {
                    bf.setGridSelectMode(false);
                    bf.setListSelectMode(false);
                } else {
                    fragmentTransaction.remove(m);
                    fragmentTransaction.commit();
                    if (!hasWebTab(fragmentManager))
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                return;
            } else if (!(m instanceof BrowserFragment) && m.isVisible()) {
                fragmentTransaction.remove(m);
                fragmentTransaction.commit();
                if (!hasWebTab(fragmentManager))
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            } else if (m instanceof BrowserFragment && !swipeEnabled) {
                settings.deleteHistoryFile(m.getTag()+".bundle");
            }
        }
        if (!switchToPreviousTab(fragmentManager, fragmentTransaction))
            moveTaskToBack(true);
    }

    /**
     * Removes only the newest non-tab fragment, visible or not, and runs the transaction at once
     * so that callers see it gone; nothing is committed when only tabs exist.
     */
    private void removeLastNonWebFragment(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction) {
        boolean hasFragment = false;
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        for (Fragment m : fragments) {
            if (!(m instanceof BrowserFragment)) {
                fragmentTransaction.remove(m);
                hasFragment = true;
                break;
            }
        }
        if (hasFragment) {
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Removes every visible non-tab page but leaves the back stack alone; the transaction is
     * committed even when nothing was removed.
     */
    private static void removeNonWebFragments(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment m : fragments) {
            if (!(m instanceof BrowserFragment) && m.isVisible()) {
                fragmentTransaction.remove(m);
            }
        }
        fragmentTransaction.commit();
    }

    /**
     * Focus moves to the page container first so the URL field's focus listener runs before the
     * new text is set. Suggestions are cancelled, emptied and hidden. The first visible tab loads
     * the URL; with no visible tab, a new foreground tab opens with it.
     */
    public void loadUrl(String url) {
        viewContainer.requestFocus();
        urlInput.setText(url);
        autoCompleteController.cancel();
        autoCompleteAdapter.clearItems();
        autoCompleteAdapter.notifyDataSetChanged();
        autoCompleteList.setVisibility(View.GONE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment m : fragments) {
            if (m instanceof BrowserFragment && m.isVisible()) {
                BrowserFragment bf = (BrowserFragment) m;
                // With swipe off, pager page 1 is the home page; it is reset before loading, and
                // the pager then jumps to page 2 without animation.
                if (!swipeEnabled && bf.viewPager.getCurrentItem() == 1)
                    bf.resetToHome(true);
                bf.prepareLoad(1);
                bf.load(url);
                if (!swipeEnabled)
                    bf.viewPager.setCurrentItem(2, false);
                removeNonWebFragments(fragmentManager, fragmentTransaction);
                return;
            }
        }
        openNewTab(url, false, true);
    }

    /**
     * Removes every non-tab fragment, hidden ones too, and empties the back stack. The return
     * value tells goForward that the press was used to close pages.
     */
    public static final boolean removeAllNonWebFragments(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction) {
        boolean fragmentsRemoved = false;
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment m : fragments) {
            if (!(m instanceof BrowserFragment)) {
                fragmentTransaction.remove(m);
                fragmentsRemoved = true;
            }
        }
        if (fragmentsRemoved) {
            fragmentTransaction.commit();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        return fragmentsRemoved;
    }

    /**
     * Closes the visible tab and shows the tab that tabHistory reports as current afterwards.
     * Returns false when there is no history or the visible tab could not be removed.
     */
    private boolean switchToPreviousTab(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction) {
        int i = tabHistory.size();
        if (i <= 0) return false;
        String s = getCurrentTab().getTag();
        if (removeFragmentByTag(s, fragmentManager, fragmentTransaction, false)) {
            tabHistory.removeEntry(s);
            if (i > 1) {
                BrowserFragment bf = (BrowserFragment) fragmentManager.findFragmentByTag(tabHistory.getCurrent());
                // A new transaction is needed because removeFragmentByTag has already committed
                // the one passed in.
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.show(bf);
                fragmentTransaction.commit();
                bf.pagerAdapter.notifyDataSetChanged();
            }
            return true;
        }
        return false;
    }

    private boolean hasWebTab(FragmentManager fragmentManager) {
        for (Fragment m : fragmentManager.getFragments()) {
            if (m instanceof BrowserFragment) return true;
        }
        return false;
    }

    /**
     * A hidden fragment is removed only when all is true. The transaction is committed only on
     * removal, so a false return leaves it unused.
     */
    public static final boolean removeFragmentByTag(String tag, FragmentManager fm, FragmentTransaction ft, boolean all) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null && (fragment.isVisible() || all)) {
            ft.remove(fragment);
            ft.commit();
            return true;
        }
        return false;
    }

    /**
     * When no rationale is needed, the storage permission is requested directly on API 23 and up;
     * below 23 nothing happens. Otherwise a dialog explains first, and the request is made from
     * the listener set with setCancelListener. The req code comes back to
     * onRequestPermissionsResult, which maps codes 1 to 4 to actions.
     */
    public void requestStoragePermission(String fileName, int req) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                requestPermissions(permissions, req);
            }
        } else {
            MessageDialog md = new MessageDialog(this, String.format(getString(R.string.stargon_to_activate), fileName));
            md.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        String[] permissions = new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
                        requestPermissions(permissions, req);
                        md.dismiss();
                    }
                }
            });
            md.setTitle(getString(R.string.save_permission_title));
            md.setOkText(getString(R.string.permit));
            md.show();
        }
    }

    /** Adds a tab restored from a saved session file; only the last recovered tab stays visible. */
    public void addRestoredTab(String fileName, FragmentTransaction fragmentTransaction) {
        Fragment fragment = createFragment(10);
        Bundle bundle = new Bundle();
        // The tab about to get tag recoveredTabId gets recovery 0; any other tab gets one more
        // than its own new tag. For example, with tabSerial at 3, a recoveredTabId of 4 gives the
        // new tab "4" recovery 0, and a recoveredTabId of 6 gives it 5. recoveredTabId must be set
        // before this runs, since the comparison unboxes it.
        bundle.putInt("recovery", (tabSerial+1 == recoveredTabId ? 0 : tabSerial+2));
        bundle.putString("fileName", fileName);
        bundle.putBoolean("saveState", true);
        fragment.setArguments(bundle);
        // Nothing is committed here; restoreTabs commits once after adding every restored tab.
        fragmentTransaction.add(R.id.view, fragment, String.valueOf(++tabSerial));
        if (tabSerial != recoveredTabId)
            fragmentTransaction.hide(fragment);
        tabHistory.addEntry(String.valueOf(tabSerial), true);
    }

    /**
     * url may be null for a blank tab. "out" carries checkOuter and "tab" is true for a background
     * tab. The previous visible tab gets a thumbnail saved and is hidden, and the tab counter is
     * refreshed from tabHistory.
     */
    public void openNewTab(String url, boolean checkOuter, boolean fg) {
        Fragment fragment = new BrowserFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("out", checkOuter);
        bundle.putBoolean("tab", !fg);
        fragment.setArguments(bundle);
        // Pending commits are run first so that getCurrentTab below sees them. The
        // IllegalStateException raised when transactions are already running is ignored, and the
        // tab opens anyway.
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException ignore) {}
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        if (tabHistory.size() > 0) {
            Fragment prevFragment = getCurrentTab();
            if (prevFragment != null) {
                BrowserViewUtils.saveThumbnail((WebView) ((BrowserFragment) prevFragment).webView, null);
                fragmentTransaction.hide(prevFragment);
            } else if (recoveredTabId != null && recoveredTabId > -1) {
                prevFragment = fragmentManager.findFragmentByTag(String.valueOf(recoveredTabId));
                if (prevFragment != null) {
                    fragmentTransaction.hide(prevFragment);
                }
            }
        }
        fragmentTransaction.add(R.id.view, fragment, String.valueOf(++tabSerial));
        tabHistory.addEntry(String.valueOf(tabSerial), false);
        tabCountText.setText(String.format(BrowserViewUtils.locale, "%d", tabHistory.size()));
        fragmentTransaction.commit();
    }

    /**
     * Panel modes used here are 1 for bookmarks, 3 for the tab list and 0 for the web page. When
     * the open panel's isAllowed returns false for the mode, it only brings the keyboard back;
     * otherwise it is detached and replaced.
     */
    public void showBookmarkOverlay(BookmarkFragment bookmarkFragment) {
        if (overlayPanel != null) {
            if (!overlayPanel.isAllowed(1)) {
                overlayPanel.showKeyboard(inputMethodManager);
                return;
            } else {
                overlayPanel.detach();
            }
        }
        overlayPanel = new OverlayPanel(this);
        overlayPanel.showFavorSearch(bookmarkFragment);
    }

    public void showTabOverlay(TabFragment tabFragment) {
        if (overlayPanel != null) {
            if (!overlayPanel.isAllowed(3)) {
                overlayPanel.showKeyboard(inputMethodManager);
                return;
            } else
                overlayPanel.detach();
        }
        overlayPanel = new OverlayPanel(this);
        overlayPanel.showTabSearch(tabFragment);
    }

    /**
     * After the find panel is attached to the current tab, the non-tab pages are removed on the
     * next main-loop turn.
     */
    public void openTabOverlay() {
        if (overlayPanel != null) {
            if (!overlayPanel.isAllowed(0)) {
                overlayPanel.showKeyboard(inputMethodManager);
                return;
            } else
                overlayPanel.detach();
        }
        overlayPanel = new OverlayPanel(this);
        overlayPanel.showWebSearch(getCurrentTab());
        handler.post(new Runnable() {
            @Override
            public void run() {
                clearTransientTabs();
            }
        });
    }

    /** Mode bits: 1 fullscreen, 2 hide the app bar, 4 hide the navigation bar. */
    public void setFullScreenMode(final int my, boolean dynamic) {
        // configChanging is set on a non-finishing onDestroy and cleared in onResume, so calls are
        // ignored while the activity is being re-created.
        if (configChanging) return;
        View decorView = getWindow().getDecorView();
        // A negative mode only brings the app bar back and leaves the window flags as they are.
        if (my < 0) {
            setAppBarHidden(false);
            return;
        }
        // For example, mode 7 sets the window fullscreen, hides the app bar and hides the
        // navigation bar in immersive mode. The keyboard resizer is created only once.
        if ((my & 1) == 1) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setAppBarHidden((my & 2) == 2);
            setFullscreenFlags(decorView, (my & 4) == 4);
            if (screenOverlay != null) return;
            screenOverlay = new KeyboardResizer(this);
        } else {
            // A dynamic call leaves a mode without bit 1 alone. The stored default of 2 therefore
            // changes nothing at startup, while a non-dynamic call clears fullscreen, shows the
            // bar and releases the resizer. Mode 0 keeps the immersive flags as they are.
            if (dynamic) return;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setAppBarHidden(false);
            if (my != 0) setFullscreenFlags(decorView, false);
            if (screenOverlay == null) return;
            screenOverlay.release();
            screenOverlay = null;
        }
    }

    /**
     * Tells the footer behavior whether to follow the app bar offset, then collapses or expands
     * the bar.
     */
    private void setAppBarHidden(boolean hidden) {
        if (footerParams.getBehavior() != null) {
            ((FooterBehavior) footerParams.getBehavior()).setAppBarOffsetEnabled(!hidden);
        }
        if (hidden) {
            // Hiding switches the toolbar to plain scroll and collapses it without animation. The
            // bar is set to GONE on a posted run after the collapse, with bottom padding equal to
            // the bar height while the footer scrolls.
            CollapsingToolbarLayout ctl = (CollapsingToolbarLayout) appBarContainer.getParent();
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) ctl.getLayoutParams();
            layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            ctl.setLayoutParams(layoutParams);
            ctl.invalidate();
            appBar.setExpanded(false, false);
            appBar.post(new Runnable() {
                @Override
                public void run() {
                    appBar.setVisibility(View.GONE);
                    swipeRefresh.setPadding(0, 0, 0, FooterScrollingBehavior.footerEnabled ? bottomBarHeight : 0);
                }
            });
        } else {
            // Showing restores the scroll flags that the "tFixSwitch" setting calls for.
            applyToolbarLayout(true);
            appBar.setExpanded(true, false);
            appBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped only when finishing with imageCache already null, which happens after the exit
     * dialog has saved or dropped the tabs and closed the caches. Otherwise the old session files
     * are cleared and the open tabs written again.
     */
    public synchronized void saveSession(boolean visible) {
        if (!isFinishing() || imageCache != null) {
            settings.clearHistory();
            saveTabs(visible);
        }
    }

    public void setViewPadding(boolean full, boolean outer) {
        new ThemeApplier().apply(viewContainer, full, outer);
    }

    public void setViewPaddingSingle(boolean set) {
        new ThemeApplier().apply(viewContainer, set);
    }

    /**
     * When "secretSwitch" is on, the previous session files are deleted unless the state was
     * restored. A blinking 13 by 17 dp icon is then added to the app bar, left of the refresh
     * button's parent. When the switch is off, the icon is removed. With set true, each tab gets
     * the mode on a posted run.
     */
    public void updateSecretMode(boolean set) {
        if (settings.getBoolean("secretSwitch", false)) {
            if (!restoredState) {
                settings.clearHistory();
            }
            secretMode = true;
            secretView = new ImageView(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(settings.dpToPx(13), settings.dpToPx(17));
            layoutParams.addRule(RelativeLayout.START_OF, ((View) refreshButton.getParent()).getId());
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.setMarginEnd(settings.dpToPx(6));
            secretView.setLayoutParams(layoutParams);
            secretView.setBackgroundResource(settings.getThemeAttrResourceId(R.attr.secret));
            appBarContainer.addView(secretView);
            secretView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_animation));
        } else {
            secretMode = false;
            if (secretView != null) {
                secretView.clearAnimation();
                secretView.animate().cancel();
                appBarContainer.removeView(secretView);
                secretView = null;
            }
        }
        if (!set) return;
        List<Fragment> frags = fragmentManager.getFragments();
        Collections.reverse(frags);
        for (Fragment frag : frags) {
            if (frag instanceof BrowserFragment) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((BrowserFragment) frag).setPrivateMode(secretMode);
                    }
                });
            }
        }
    }

    /**
     * Removes the menu page "k:20" if it is visible and runs that removal at once. The history
     * page is then opened unless it is already second newest among more than two fragments.
     */
    public void openFooterPage() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (removeFragmentByTag("k:20", fragmentManager, fragmentTransaction, false)) {
            fragmentManager.executePendingTransactions();
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        if (!(fragments.size() > 2 && fragments.get(1) instanceof HistoryPage)) {
            openFragment(16);
        }
    }

    /**
     * For each tab showing its current page, the pager moves back one page from above 2 or goes to
     * page 2. Desktop mode is then applied on a posted run, with the visibility read before the
     * pager moved.
     */
    public void applyTabRefresh(final boolean desktop) {
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        for (Fragment tab : fragments) {
            if (tab instanceof BrowserFragment) {
                final boolean visible = tab.isVisible();
                final BrowserFragment browser = (BrowserFragment) tab;
                if (browser.pagerAdapter.isCurrentPage())
                    browser.viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            int i = browser.viewPager.getCurrentItem();
                            if (i > 2) {
                                browser.viewPager.setCurrentItem(i - 1);
                            } else {
                                browser.viewPager.setCurrentItem(2);
                            }
                        }
                    });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        browser.setDesktopMode(desktop, visible);
                    }
                });
            }
        }
    }

    public void setBodyAlpha(float a) {
        bodyLayout.setAlpha(a);
    }

    /**
     * Scans from the newest fragment for a visible tab; callers must handle the null returned when
     * none is visible.
     */
    public BrowserFragment getCurrentTab() {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size()-1; i >= 0; i--) {
            if (fragments.get(i) instanceof BrowserFragment && fragments.get(i).isVisible()) {
                return (BrowserFragment) fragments.get(i);
            }
        }
        return null;
    }

    public static final void setSearchText(String url, boolean focus) {
        if (!focus && url.startsWith("https://")) {
            if (certLayout.getVisibility() == View.INVISIBLE) {
                urlInput.setPaddingRelative(settings.dpToPx(54), 0, settings.dpToPx(30), 0);
                certLayout.setVisibility(View.VISIBLE);
            }
            urlInput.setText(url.replaceAll("^https://",""));
        } else {
            if (!focus || url.isEmpty()) {
                urlInput.setPaddingRelative(settings.dpToPx(34), 0, settings.dpToPx(30), 0);
                urlInput.setText(url.replaceAll("^https://", ""));
            } else if (certLayout.getVisibility() == View.VISIBLE && !url.isEmpty()) {
                urlInput.setPaddingRelative(settings.dpToPx(34), 0, settings.dpToPx(30), 0);
                urlInput.setText( urlInput.isFocused() ? url : url.replaceAll("^https://", ""));
                urlInput.selectAll();
                inputMethodManager.showSoftInput(urlInput, 0);
            }
            certLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The bookmark icon is visible only while the field is unfocused, where it toggles the
     * bookmark for a non-home page. While editing, the search engine icon takes its place and
     * opens the engine menu.
     */
    private void handleBookmarkClick() {
        if (bookmarkIcon.getVisibility() == View.VISIBLE) {
            Fragment frag = getCurrentTab();
            if (frag != null && !((BrowserFragment) frag).getCurrentUrl().equals("home")) {
                updateBookmarkIcon(((BrowserFragment) frag).webView);
            }
        } else if (searchEngineIcon.getVisibility() == View.VISIBLE) {
            showSearchMenu(appBar);
        }
    }

    /**
     * addBookmark returning false is treated as already bookmarked, so the entry is deleted by URL
     * and the outline icon shown. On a new bookmark, the favicon is cached under the page host,
     * and a malformed URL only skips that step.
     */
    private void updateBookmarkIcon(AppState webView) {
        TabState tb = new TabState();
        tb.setPageUrl(webView.getUrl());
        tb.setTitle(webView.getTitle());
        if (!bookmarkDb.addBookmark(tb)) {
            bookmarkDb.deleteByUrl(tb.getPageUrl());
            bookmarkIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.bookmark));
        } else {
            if (webView.isFaviconEnabled()) {
                try {
                    URL u = new URL(tb.getPageUrl());
                    settings.cacheBitmap(u.getHost(), webView.getFavicon(), imageCache);
                } catch (MalformedURLException ignore) {}
            }
            bookmarkIcon.setImageResource(settings.getThemeAttrResourceId(R.attr.bookmarked));
        }
        // The bookmark page, if visible, is reloaded so it matches the change.
        hideBookmarkPage();
    }

    /**
     * Hides the keyboard, removes every non-tab page, then opens a new home page in the current
     * tab's pager.
     */
    private void handleHomeClick() {
        keyboardHidden(urlInput);
        clearTransientTabs();
        clearCurrentTab();
    }

    private void clearCurrentTab() {
        Fragment f = getCurrentTab();
        if (f != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ((BrowserFragment) f).pagerAdapter.openNewTab();
            removeNonWebFragments(fragmentManager, fragmentTransaction);
        }
    }

    /**
     * Toggles the bookmark page, code 22. If it is the newest fragment, it is removed and popped.
     * A menu or tab list on top is removed first, and the bookmark page then opens on the next
     * main-loop turn.
     */
    private void handleMarkerClick() {
        keyboardHidden(urlInput);
        int my = 22;
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        FragmentTransaction fragmentTransaction;
        if (fragments.size() > 0 && fragments.get(0) instanceof BookmarkFragment) {
            fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentTransaction.remove(fragments.get(0));
                fragmentTransaction.commit();
                fragmentManager.popBackStack();
            }
        } else {
            if (fragments.size() > 0 && (fragments.get(0) instanceof BrowserMenuFragment || fragments.get(0) instanceof TabFragment)) {
                fragmentTransaction = fragmentManager.beginTransaction();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentTransaction.remove(fragments.get(0));
                    fragmentTransaction.commit();
                    fragmentManager.popBackStack();
                }
            }
            openFragment(my);
        }
    }

    /**
     * Same toggle for the menu page, code 20. A bookmark page or tab list on top is replaced. The
     * transaction begun here is committed only when something is removed.
     */
    private void handleMenuClick() {
        keyboardHidden(urlInput);
        int my = 20;
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragments.size() > 0 && fragments.get(0) instanceof BrowserMenuFragment) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentTransaction.remove(fragments.get(0));
                fragmentTransaction.commit();
                fragmentManager.popBackStack();
            }
        } else {
            if (fragments.size() > 0 && (fragments.get(0) instanceof BookmarkFragment || fragments.get(0) instanceof TabFragment)) {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentTransaction.remove(fragments.get(0));
                    fragmentTransaction.commit();
                    fragmentManager.popBackStack();
                }
            }
            openFragment(my);
        }
    }

    /**
     * Toggles the tab list, code 11. When opening it, every non-tab page is removed and the back
     * stack emptied first.
     */
    private void handleTabClick() {
        if (urlInput.isFocused())
            keyboardHidden(urlInput);
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragments.size() > 0 && fragments.get(0) instanceof TabFragment) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentTransaction.remove(fragments.get(0));
                fragmentTransaction.commit();
                fragmentManager.popBackStack();
            }
        } else {
            removeAllNonWebFragments(fragmentManager, fragmentTransaction);
            openFragment(11);
        }
    }

    /**
     * Returns the second newest tab in add order, visible or not, or null when there are fewer
     * than two tabs.
     */
    public BrowserFragment findPreviousWebTab() {
        List<Fragment> fragments = fragmentManager.getFragments();
        int i = 0;
        Collections.reverse(fragments);
        for (Fragment frag : fragments) {
            if (frag instanceof BrowserFragment) {
                if (i != 0) {
                    return (BrowserFragment) frag;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Unlike getCurrentTab, a visible non-tab page on top gives null, so back and forward act on
     * that page instead of the tab beneath.
     */
    public BrowserFragment getActiveWebTab() {
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        for (Fragment f : fragments) {
            if (!(f instanceof BrowserFragment) && f.isVisible()) {
                return null;
            } else if (f instanceof BrowserFragment && f.isVisible()) {
                return (BrowserFragment) f;
            }
        }
        return null;
    }

    /**
     * Focused: the clear icon replaces refresh and the bookmark icon hides. Unfocused: the refresh
     * icon and bookmark icon return and the URL is shown through setSearchText.
     */
    public static final void setLoadingState(String url, boolean isFocused) {
        if (isFocused) {
            refreshButton.setBackgroundResource(settings.getThemeAttrResourceId(R.attr.x));
            bookmarkIcon.setVisibility(View.INVISIBLE);
        } else {
            refreshButton.setBackgroundResource(settings.getThemeAttrResourceId(R.attr.refresh));
            bookmarkIcon.setVisibility(View.VISIBLE);
            setSearchText(url, false);
        }
    }

    @SuppressLint("RestrictedApi")
    private void showSearchMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.search);
        popupMenu.setOnMenuItemClickListener(engineMenuListener);
        tintMenu(popupMenu);

        // MenuPopupHelper is used so item icons can be shown, which is turned off in right-to-left
        // layouts.
        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popupMenu.getMenu(), view);
        menuHelper.setForceShowIcon(!BrowserViewUtils.isRightToLeft());
        menuHelper.show();
    }

    @SuppressLint("RestrictedApi")
    private void showMainMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        Fragment frag = getCurrentTab();
        // A real page gets the full menu resource from the theme; the home page gets the default
        // menu.
        if (frag != null && !((BrowserFragment) frag).getCurrentUrl().equals("home")) {
            popupMenu.inflate(settings.getThemeAttrResourceId(R.attr.menu));
        } else {
            popupMenu.inflate(settings.getThemeAttrResourceId(R.attr.default_menu));
        }
        popupMenu.setOnMenuItemClickListener(mainMenuListener);
        tintMenu(popupMenu);

        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popupMenu.getMenu(), view);
        menuHelper.setForceShowIcon(!BrowserViewUtils.isRightToLeft());
        menuHelper.show();
    }

    /**
     * Reloads the bookmark page "k:22" when it is visible, so a change made from the star shows at
     * once.
     */
    private static final void hideBookmarkPage() {
        BookmarkFragment bf = (BookmarkFragment) fragmentManager.findFragmentByTag("k:22");
        if (bf != null && bf.isVisible()) {
            bf.reload();
        }
    }

    /**
     * Codes: 10 tab, 11 tab list, 14 ImageFragment2, 15 ImageFragment, 16 history, 20 menu, 22
     * bookmarks; any other code gives null.
     */
    private Fragment createFragment(int my) {
        Fragment frag = null;
        switch (my) {
            case 10:
                frag = new BrowserFragment();
                break;
            case 11:
                frag = new TabFragment();
                break;
            case 14:
                frag = new ImageFragment2();
                break;
            case 15:
                frag = new ImageFragment();
                break;
            case 16:
                frag = new HistoryPage();
                break;
            case 20:
                frag = new BrowserMenuFragment();
                break;
            case 22:
                frag = new BookmarkFragment();
                break;
        }
        return frag;
    }

    /**
     * Removes only the newest non-tab page, and only while the page count is above zero.
     */
    public void removeTransientTab() {
        if (extraFragments > 0) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            removeLastNonWebFragment(fragmentManager, fragmentTransaction);
        }
    }

    public void clearTransientTabs() {
        if (extraFragments > 0) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            removeAllNonWebFragments(fragmentManager, fragmentTransaction);
        }
    }

    /**
     * The keyboard is hidden only when the input method is active for the given view.
     */
    public void keyboardHidden(View windowToken) {
        if (inputMethodManager.isActive(windowToken)) {
            inputMethodManager.hideSoftInputFromWindow(windowToken.getWindowToken(), 0);
        }
    }

    /**
     * If any non-tab pages exist, removing them is the whole action. Otherwise, on the visible
     * tab: home page 1 with swipe off jumps to page 2. Next comes web forward, when possible and
     * swipe is on or the pager is below page 3. Failing that, the next pager page, so with swipe
     * on and no web forward, page 3 of 5 goes to 4.
     */
    public void goForward() {
        keyboardHidden(urlInput);
        if (removeAllNonWebFragments(fragmentManager, fragmentManager.beginTransaction())) {
            return;
        }
        BrowserFragment browser = getActiveWebTab();
        if (browser == null) return;
        if (browser.webView != null && browser.viewPager.getCurrentItem() == 1) {
            browser.viewPager.setCurrentItem(2, false);
        } else if (browser.webView != null && browser.webView.canGoForward() && (swipeEnabled || browser.viewPager.getCurrentItem() < 3)) {
            WebBackForwardList webBackForwardList = browser.webView.copyBackForwardList();
            if (webBackForwardList.getSize() > 1) {
                // The URL shown is taken from the next entry, the page that is about to load.
                WebHistoryItem item = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + 1);
                if (item != null) browser.setCurrentUrl(item.getUrl());
            }
            // The current load is stopped before going forward so it does not complete over the
            // next page.
            browser.webView.stopLoading();
            browser.webView.goForward();
        } else if (browser.viewPager.getCurrentItem() < browser.pagerAdapter.getCount() - 1) {
            browser.viewPager.setCurrentItem(browser.viewPager.getCurrentItem() + 1, swipeEnabled);
        }
    }

    /**
     * Immersive adds the hide-navigation flags and a listener that puts them back whenever the
     * system changes visibility. Otherwise the flags are cleared and the null listener removes any
     * earlier one.
     */
    private static final void setFullscreenFlags(View decorView, boolean immersive) {
        View.OnSystemUiVisibilityChangeListener onSystemUiVisibilityChangeListener = null;
        if (immersive) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 0x00001000 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            onSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 0x00001000 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            };
        } else decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~0x00001000 & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        decorView.setOnSystemUiVisibilityChangeListener(onSystemUiVisibilityChangeListener);
    }

    @Override
    public void onBackPressed() {
        // Until the terms are accepted, back does the default activity action.
        if (!termsAccepted) {
            super.onBackPressed();
            return;
        }
        BrowserFragment browser = getActiveWebTab();
        // An open panel takes the press. A fragment panel refreshes its search, a visible tab
        // clears find matches, and panel mode 2 removes the non-tab pages. The panel then closes
        // and fullscreen is re-applied when bit 1 is set.
        if (overlayPanel != null) {
            if (overlayPanel.getFragment() != null) {
                overlayPanel.refreshSearch();
            } else if (browser != null && browser.isVisible()) {
                browser.webView.clearMatches();
            } else if (overlayPanel.getMy() == 2) {
                clearTransientTabs();
            }
            closeOverlay();
            if ((fullScreenMode & 1) == 1)
                setFullScreenMode(fullScreenMode, false);
        } else if (browser != null) {
            // On the home page with icon editing shown, back only leaves edit mode.
            if (browser.pagerAdapter.isCurrentPage()) {
                HomeView homeView = HomeView.getInstance(this);
                if (homeView.isEditVisible()) {
                    homeView.setIconEditMode(false);
                    return;
                }
            }
            // With swipe on, a page opened in a new page goes back through the pager instead of
            // web history.
            if (browser.webView != null && (!swipeEnabled || !browser.webView.openedInNewPage)
                    && !browser.pagerAdapter.isCurrentPage() && browser.webView.canGoBack()) {
                WebBackForwardList webBackForwardList = browser.webView.copyBackForwardList();
                // The URL shown is taken from the previous entry, the page about to load.
                browser.setCurrentUrl(webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl());
                browser.webView.stopLoading();
                browser.webView.goBack();
            } else if ((browser.isOpenedExternally()) && ((!swipeEnabled && browser.webView != null && !browser.webView.canGoBack())
                    || (swipeEnabled && browser.viewPager.getCurrentItem() == 2))) {
                moveTaskToBack(true);
                browser.requestClose();
            } else if (browser.viewPager.getCurrentItem() > 1) {
                browser.viewPager.setCurrentItem(browser.viewPager.getCurrentItem() - 1, swipeEnabled);
            } else {
                handleBack();
            }
        } else {
            handleBack();
        }
    }

    /**
     * With more than one tab or any extra page, the top page or tab is removed. A single bare tab
     * sends the task to the background instead of finishing.
     */
    private void handleBack() {
        if (tabHistory.size() > 1 || extraFragments > 0) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            removeTopFragment(fragmentTransaction);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * The counter is refreshed whether or not a tab was closed.
     */
    public void closeTab(boolean moveToBackIfLast) {
        if (!switchToPreviousTab(fragmentManager, fragmentManager.beginTransaction()) && moveToBackIfLast) {
            moveTaskToBack(true);
        }
        tabCountText.setText(String.format(BrowserViewUtils.locale, "%d", tabHistory.size()));
    }

    public boolean isOverlayShown() {
        return overlayPanel != null && !overlayPanel.isClosed();
    }

    /**
     * Asset lookups go through getResources(), the same Resources used for strings and drawables.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    private void applyForceZoom() {
        boolean enable = settings.getBoolean("forceSwitch", true);
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment tab : fragments) {
            if (tab instanceof BrowserFragment) {
                BrowserFragment bf = (BrowserFragment) tab;
                if (bf.webView != null)
                    bf.webView.setForceZoom(enable);
            }
        }
    }

    /**
     * Without force and with "tFixSwitch" off, nothing changes. The fixed setting pins the app bar
     * with no scroll flags. The other setting lets it hide on scroll down, come back on any scroll
     * up and snap fully open or closed.
     */
    private void applyToolbarLayout(boolean force) {
        boolean tFix = settings.getBoolean("tFixSwitch", false);
        if (!(force || tFix)) return;
        CollapsingToolbarLayout ctl = (CollapsingToolbarLayout) appBarContainer.getParent();
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) ctl.getLayoutParams();
        if (tFix) {
            layoutParams.setScrollFlags(0);
            swipeRefresh.setPadding(0, 0, 0, 0);
        } else layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        ctl.setLayoutParams(layoutParams);
        ctl.invalidate();
    }

    /**
     * Closes any panel, then re-reads contrast mode, opacity and size and resizes the bar. The
     * footer container is padded by the bar height so footer pages sit above it.
     */
    private void applyBottomSettings() {
        if (overlayPanel != null) closeOverlay();
        boolean enable = settings.getBoolean("fixSwitch", false);
        int bSize = settings.getInt("bottomSize", 100);
        boolean nightMode = settings.getBoolean("nightMode", false);
        contrastMode = settings.getBoolean("contrastMode", false) || nightMode;
        bottomOpacity = settings.getInt("bottomOpa", 100);
        bottomBarHeight = settings.dpToPx(35) * bSize / 100;
        footerParams.height = bottomBarHeight;
        bottomBar.setLayoutParams(footerParams);
        ((FrameLayout) findViewById(R.id.footer)).setPadding(0, 0, 0, bottomBarHeight);
        List<Fragment> fragments = fragmentManager.getFragments();
        updateBottomBar(false);

        // A fixed opaque bar pads the page container by the bar height less settings.pxValue(1)
        // and disarms auto close in each tab. An opaque bar that is not fixed turns auto close off
        // with no padding.
        if (enable && bottomOpacity == 100) {
            bottomBar.setBackgroundResource(settings.getThemeAttrResourceId(R.attr.bottomBar));
            bottomBar.requestLayout();
            for (Fragment frag : fragments) {
                if (frag instanceof BrowserFragment) {
                    AppState wv = ((BrowserFragment) frag).webView;
                    if (wv != null) wv.disarmAutoClose();
                }
            }
            viewContainer.setPadding(0, 0, 0, bottomBarHeight - settings.pxValue(1));
        } else if (bottomOpacity == 100) {
            bottomBar.setBackgroundResource(settings.getThemeAttrResourceId(R.attr.bottomBar));
            bottomBar.requestLayout();
            AppState.setBottomAutoClose(false);
            viewContainer.setPadding(0, 0, 0, 0);
        } else {
            // A translucent bar is capped at 20 in contrast mode, lets auto close follow the fixed
            // setting and pads the swipe layout by the footer offset.
            int opa = contrastMode ? Math.min(20, bottomOpacity) : bottomOpacity;
            setBottomOpacity(bottomBar, opa);
            bottomBar.requestLayout();
            AppState.setBottomAutoClose(enable);
            viewContainer.setPadding(0, 0, 0, 0);
            swipeRefresh.setPadding(0, 0, 0, FooterScrollingBehavior.getFooterOffset(appBar));
            swipeRefresh.requestLayout();
        }
        viewContainer.requestLayout();
        // The touch listener is set only for a translucent bar; null clears one set earlier.
        FooterTouchListener fl = null;
        if (bottomOpacity < 100)
            fl = new FooterTouchListener(this, footerParams.getBehavior());
        menuButton.setOnTouchListener(fl);
        homeButton.setOnTouchListener(fl);
        leftButton.setOnTouchListener(fl);
        rightButton.setOnTouchListener(fl);
        tabButton.setOnTouchListener(fl);
        markerButton.setOnTouchListener(fl);
    }

    private void applyFontSize() {
        // The static textZoom is read by tabs; each open tab gets it on its WebView's next
        // main-loop turn.
        BrowserFragment.textZoom = settings.getInt("fontSize", 100);
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        for (Fragment frag : fragments) {
            if (frag instanceof BrowserFragment) {
                final WebView wv = ((BrowserFragment) frag).webView;
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        wv.getSettings().setTextZoom(BrowserFragment.textZoom);
                    }
                });
            }
        }
    }

    private void applySwipeSetting() {
        swipeEnabled = settings.getBoolean("swipeSwitch", true);
        // The saved session is cleared because its format depends on the swipe mode: WebView
        // bundles when swipe is off, pager session records when it is on.
        settings.clearHistory();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment tab : fragments) {
            if (tab instanceof BrowserFragment) {
                BrowserFragment fg = (BrowserFragment) tab;
                fg.applySettings(swipeEnabled);
            }
        }
    }

    private void applyFontStyle() {
        FontSpec fontSpec = settings.getFontStyle();
        // A font whose URL is "default" stands for the system font and is handled as null.
        if (fontSpec != null && !fontSpec.getUrl().isEmpty() && fontSpec.getUrl().equals("default")) {
            fontSpec = null;
        }
        // Reset so that applyTypeface builds the new font instead of reusing the cached one.
        customTypeface = null;
        if (fontSpec == null) {
            BrowserViewUtils.applyTypeface(getWindow().getDecorView(), null);
        } else applyTypeface(fontSpec);
        HomeView.getInstance(this).applyTheme();
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        for (Fragment frag : fragments) {
            if (frag instanceof BrowserFragment) {
                ((BrowserFragment) frag).setFont(fontSpec);
            }
        }
    }

    /**
     * Reuses the cached font if there is one. Otherwise, a non-empty alias loads the file from
     * that installed package's assets (with "fonts/" in front for packages with the tested name
     * prefix), and an empty alias loads the URL as a file path. Any failure leaves the font null
     * and nothing is applied.
     */
    private void applyTypeface(FontSpec fs) {
        if (customTypeface == null) {
            if (fs == null) return;
            try {
                if (!fs.getAlias().isEmpty()) {
                    String file = "";
                    if (fs.getAlias().startsWith("com.monotype.")) file = "fonts/";
                    customTypeface = Typeface.createFromAsset(createPackageContext(fs.getAlias(), 0).getAssets(), file + fs.getUrl());
                } else {
                    customTypeface = Typeface.createFromFile(fs.getUrl());
                }
            } catch (Exception ignore) {}
        }
        if (customTypeface != null)
            BrowserViewUtils.applyTypeface(getWindow().getDecorView(), customTypeface);
    }

    private void applyFontBold() {
        boolean enable = settings.getBoolean("fontBold", false);
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        for (Fragment frag : fragments) {
            if (frag instanceof BrowserFragment) {
                ((BrowserFragment) frag).setBold(enable, true, true);
            }
        }
    }

    private void applySafeBrowsing() {
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        for (Fragment frag : fragments) {
            if (frag instanceof BrowserFragment) {
                final BrowserFragment fg = (BrowserFragment) frag;
                fg.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        fg.updateSafeBrowsing();
                    }
                });
            }
        }
    }

    /**
     * Places the bottom bar, the scroll-to-top button and the scrollbar inset. A fixed bar removes
     * the footer behavior so the bar stays put. Fixed and opaque, the page is padded and the
     * button sits 28 dp above the bar. Fixed and translucent, the button sits 28 dp plus half the
     * bar up, e.g. 84 + 42 = 126 px at 3 px per dp with an 84 px bar.
     */
    public void applyLayoutSettings() {
        boolean enable = settings.getBoolean("fixSwitch", false);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) postTopButton.getLayoutParams();
        int bSize = settings.getInt("bottomSize", 100);
        bottomBarHeight = settings.dpToPx(35) * bSize / 100;
        bottomOpacity = settings.getInt("bottomOpa", 100);

        if (enable) {
            if (bottomOpacity == 100) {
                FooterScrollingBehavior.footerEnabled = false;
                viewContainer.setPadding(0, 0, 0, bottomBarHeight - settings.pxValue(1));
                layoutParams.setMargins(0, 0, 0, settings.dpToPx(28) + bottomBarHeight);
                ScrollBar.bottomInset = bottomBarHeight;
            } else {
                FooterScrollingBehavior.footerEnabled = true;
                viewContainer.setPadding(0, 0, 0, 0);
                layoutParams.setMargins(0, 0, 0, settings.dpToPx(28) + bottomBarHeight / 2);
                AppState.setBottomAutoClose(true);
                ScrollBar.bottomInset = layoutParams.bottomMargin;
            }
            swipeRefresh.setPadding(0, 0, 0, 0);
            footerParams.setBehavior(null);
        } else {
            FooterScrollingBehavior.footerEnabled = true;
            viewContainer.setPadding(0, 0, 0, 0);
            layoutParams.setMargins(0, 0, 0, bottomOpacity == 100 ? settings.dpToPx(28) : settings.dpToPx(28) + bottomBarHeight / 2);
            AppState.setBottomAutoClose(false);
            footerParams.setBehavior(new FooterBehavior(this, null));
            ScrollBar.bottomInset = layoutParams.bottomMargin;
        }
        viewContainer.requestLayout();
        bottomBar.setLayoutParams(footerParams);
        bottomBar.requestLayout();
        postTopButton.setLayoutParams(layoutParams);
        postTopButton.requestLayout();
        // Fullscreen is re-applied last because the layout under it has changed.
        if ((fullScreenMode & 1) == 1) {
            setFullScreenMode(fullScreenMode, false);
        }
    }

    /**
     * Detaching the behavior stops the bar from following scrolling until applyLayoutSettings
     * attaches a new one.
     */
    public void resetFooterLayout() {
        footerParams.setBehavior(null);
        bottomBar.setLayoutParams(footerParams);
        bottomBar.invalidate();
    }

    public void refreshTabViews() {
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        for (Fragment f : fragments) {
            if (f instanceof BrowserFragment) {
                final BrowserFragment fg = (BrowserFragment) f;
                // Settings are reloaded on each WebView's main-loop turn.
                fg.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        fg.reloadSettings();
                    }
                });
            }
        }
    }

    /**
     * Looks the file up in MediaStore by path and builds a content URI from its row id. A file
     * missing from the store is inserted, and a file missing from disk gives null. The cursor is
     * closed on every path by the finally block.
     */
    private Uri getImageUri(File imageFileLocation) {
        final String filePath = imageFileLocation.getAbsolutePath();
        final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                if (imageFileLocation.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    return null;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Same lookup for video files; the cursor is closed before the URI is returned.
     */
    private Uri getVideoUri(File videoFileLocation) {
        final String filePath = videoFileLocation.getAbsolutePath();
        final Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID },
                MediaStore.Video.Media.DATA + "=? ", new String[] { filePath }, null);
        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (videoFileLocation.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                uri = getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null)
            cursor.close();
        return uri;
    }

    public void initializeMainView() {
        // Reached from the terms screen once it has been accepted, so the flag is set and the
        // terms binding dropped.
        if (termsPage != null) {
            termsAccepted = true;
            termsPage = null;
        }
        setContentView(R.layout.main);
        // This has to run before any WebView is created, so it comes before tabs are restored.
        WebView.enableSlowWholeDocumentDraw();
        swipeEnabled = settings.getBoolean("swipeSwitch", true);
        adsCount = settings.getStoredInt("adsCount");
        autoCompleteItems = settings.loadUrlList("item", true);
        autocompleteEnabled = settings.getBoolean("autocompleteSwitch", true);
        pattern = settings.getStoredString("pattern");

        // A stored pattern locks the screen right after the layout is set.
        if (pattern != null && !pattern.isEmpty()) {
            patternGuard = new PatternLockOverlay(this, pattern);
            patternGuard.lock();
        }
        rootFrame = findViewById(android.R.id.content);
        bodyLayout = findViewById(R.id.body);
        swipeRefresh = findViewById(R.id.swipe_layout);
        appBarContainer = findViewById(R.id.addAppbar);
        viewContainer = findViewById(R.id.view);
        postTopButton = findViewById(R.id.postTop);
        scrollBar = findViewById(R.id.scrollbar);
        bottomBar = findViewById(R.id.BeSoftkey);
        homeButton = findViewById(R.id.home_button);
        markerButton = findViewById(R.id.marker_button);
        urlInput = findViewById(R.id.searchInput);
        progressBar = findViewById(R.id.progressBar);
        leftButton = findViewById(R.id.left_button);
        rightButton = findViewById(R.id.right_button);
        tabCountText = findViewById(R.id.tabCount);
        tabButton = findViewById(R.id.tab_button);
        bookmarkLayout = findViewById(R.id.bookmarkLayout);
        bookmarkIcon = findViewById(R.id.bookmark);
        menuButton = findViewById(R.id.menu_button);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshButton = findViewById(R.id.refresh);
        appBar = findViewById(R.id.appBarLayout);
        certLayout = findViewById(R.id.certLayout);
        certIcon = findViewById(R.id.certification);

        homeIcon = findViewById(R.id.home);
        starIcon = findViewById(R.id.star);
        leftIcon = findViewById(R.id.left);
        rightIcon = findViewById(R.id.right);
        tabIcon = findViewById(R.id.tab);
        functionIcon = findViewById(R.id.function);
        searchEngineIcon = findViewById(R.id.searchEngine);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        footerParams = (CoordinatorLayout.LayoutParams) bottomBar.getLayoutParams();

        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setSuperEnable(settings.getBoolean("refreshSwitch", true));
        postTopEnabled = settings.getBoolean("postTopSwitch", true);
        scrollBarEnabled = settings.getBoolean("scrollBarSwitch", true);
        fullScreenMode = settings.getInt("fullScreenO", 2);
        savePassData = settings.getBoolean("savePassData", true);

        // Right-to-left layouts mirror the directional icons.
        if (BrowserViewUtils.isRightToLeft()) {
            homeIcon.setRotationY(180);
            starIcon.setRotationY(180);
            leftButton.setRotationY(180);
            rightButton.setRotationY(180);
            tabIcon.setRotationY(180);
            refreshButton.setRotationY(180);
        }

        // The layout settings are applied only after the views above are bound, since they read
        // them. Secret mode is applied with set false because no tabs exist yet.
        applyToolbarLayout(false);
        applyLayoutSettings();
        applyBottomSettings();
        updateSecretMode(false);

        // A dynamic call only enters fullscreen when bit 1 is set and never clears flags at
        // startup.
        setFullScreenMode(fullScreenMode, true);

        // The suggestion list lives in its own layer laid over the whole content view.
        final ViewGroup addPage = (ViewGroup)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mem_search, null);
        addContentView(addPage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        autoCompleteList = addPage.findViewById(R.id.autoCompList);
        autoCompleteAdapter = new AutoCompleteAdapter(this, urlInput, autoCompleteItems);
        autoCompleteController = new SuggestionLoader(autoCompleteAdapter, autoCompleteList);
        autoCompleteList.setAdapter(autoCompleteAdapter);

        urlInput.addTextChangedListener(searchTextWatcher);
        findViewById(R.id.topMenuLayout).setOnClickListener(this);
        homeButton.setOnClickListener(this);
        markerButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        tabButton.setOnClickListener(this);
        postTopButton.setOnClickListener(this);
        bookmarkLayout.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        certIcon.setOnClickListener(this);
        // Touching the page area brings the footer back (through its behavior, or by making a
        // hidden fixed bar visible) and hides the keyboard; true consumes the touch on the
        // container.
        viewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (footerParams.getBehavior() != null) {
                    FooterBehavior.showFooter(0);
                } else if (bottomBar.getVisibility() == View.INVISIBLE){
                    bottomBar.setVisibility(View.VISIBLE);
                }
                keyboardHidden(urlInput);
                return true;
            }
        });
        refreshLayout.setOnLongClickListener(this);
        homeButton.setOnLongClickListener(this);
        tabButton.setOnLongClickListener(this);
        urlInput.setOnLongClickListener(this);
        postTopButton.setOnLongClickListener(this);

        urlInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Unless the app bar hiding bit is set, touching the URL field removes the non-tab
                // pages. Returning false lets the field handle the touch as usual.
                if ((fullScreenMode & 2) != 2)
                    clearTransientTabs();
                return false;
            }
        });
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Loads on the search action, on any action with a null event, or on Enter. For
                // example, IME_ACTION_DONE with a null event still loads, while another action
                // with a non-Enter key event returns false.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                loadUrl(v.getText().toString().trim());
                return true;
            }
        });
        // Acts only while a tab with a WebView is current. On gaining focus, an https URL is shown
        // in full and selected, and the engine icon is loaded once from the stored offer URL.
        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Fragment frag = getCurrentTab();
                if (frag != null && ((BrowserFragment) frag).webView != null) {
                    String url = ((BrowserFragment) frag).getDecodedUrl();
                    setLoadingState(url, hasFocus);
                    if (!hasFocus) {
                        keyboardHidden(urlInput);
                        searchEngineIcon.setVisibility(View.GONE);
                    } else {
                        if (url.startsWith("https://")) {
                            urlInput.setText(url);
                            urlInput.selectAll();
                        }
                        if (searchEngineIcon.getBackground() == null) {
                            url = settings.getOfferUrl();
                            url = new SearchEngines().findEngineName(url).replace("JP", "");
                            String uri = "e_"+url+"_icon";
                            int imageResource = getResources().getIdentifier(uri, "drawable", "net.belvavio.browses");
                            searchEngineIcon.setBackgroundResource(imageResource);
                        }
                        searchEngineIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // "012345" is the layout's own button order; only a different stored string reorders the
        // bottom buttons.
        if (!settings.getString("bOrder0", "012345").equals("012345")) {
            LinearLayout ll = findViewById(R.id.bottom);
            bottomMenuOrder = new ChildReorderer(ll);
            bottomMenuOrder.reorderChildren(settings.getString("bOrder0", "012345"));
        }
        // Start mode: 1 when the intent carries a URL (data URI or "query" extra), 2 for the
        // assist action, -1 for restored state, 0 otherwise.
        int startPoint = 0;
        String url = null;
        Intent pageIntent = getIntent();
        if (pageIntent != null) {
            Uri data = pageIntent.getData();
            if (data != null)
                url = data.toString();
            else if (pageIntent.getExtras() != null)
                url = pageIntent.getExtras().getString("query");
            if (url != null)
                startPoint = 1;
            else if ("android.intent.action.ASSIST".equals(pageIntent.getAction()))
                startPoint = 2;
            else if (restoredState)
                startPoint = -1;
        } else if (restoredState)
            startPoint = -1;
        // The intent is dropped so later getIntent calls in this instance do not see it again.
        setIntent(null);
        final short i = (short) startPoint;
        final String u = url;
        // Tabs are restored on a posted run, after onCreate has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                restoreTabs(i, u);
            }
        });
    }

    /**
     * Rebuilds the saved tabs, then acts on the mode: 2 opens a blank tab, 1 opens the intent URL
     * in a new tab, 0 clears the URL field and -1 does nothing more. A mode other than 1 becomes 2
     * when no session exists.
     */
    private void restoreTabs(short mode, String url) {
        File lastSession = settings.getHistoryDir();
        if (lastSession.exists() && lastSession.listFiles().length > 0) {
            recoveredTabId = settings.readPointer(lastSession);
            // With a URL or assist start, the id is shifted by 1000 so that no restored tab
            // matches it and all stay hidden. For example, pointer 2 gives -998, and tabHistory is
            // then pointed back at "2" below.
            recoveredTabId = (mode >= 1 ? recoveredTabId-1000 : recoveredTabId);
            File[] files = lastSession.listFiles();
            // Files are named by their place in the tab order; listFiles keeps no order.
            Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().substring(0, f.getName().indexOf('.')))));
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            for (int c = 0; c < files.length; c++)
                addRestoredTab(files[c].getName(), fragmentTransaction);
            // All restored tabs are added in one commit.
            if (files.length > 0) fragmentTransaction.commit();
            tabHistory.setCurrent(String.valueOf(mode >= 1 ? recoveredTabId+1000 : recoveredTabId));
            tabCountText.setText(String.format(BrowserViewUtils.locale, "%d", files.length));
            // A session of only the pointer file restores no tab, so a new one is opened.
            if (files.length == 0 && mode != 1) mode = 2;
        } else if (mode != 1) mode = 2;
        switch (mode) {
            case 2: openNewTab(null, false, true); break;
            case 1:
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                removeNonWebFragments(fragmentManager, fragmentTransaction);
                openNewTab(url, true, false);
                break;
            case 0: clearSearchInput(); break;
        }
        restoredState = false;
    }

    /**
     * Posted so the field is cleared after the restore work of the current main-loop turn.
     */
    public void clearSearchInput() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                urlInput.setText("");
                autoCompleteList.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Writes one file per tab in tabHistory order, up to 20 tabs, and names each file by its
     * place in that order. A pointer to the current index goes first, and a negative index is stored
     * as 0.
     */
    private void saveTabs(boolean visible) {
        final File lastSession = settings.getHistoryDir();
        List<String> tabs = tabHistory.getHistory();
        if (tabs.size() > 0) {
            int history = tabHistory.currentIndex();
            if (history < 0)
                history = 0;
            settings.createPointer(lastSession, history);
        }
        // A tag with no fragment is skipped but keeps its index, so names follow the history
        // position. The first tab in history order gets a thumbnail when visible is true.
        for (int i = 0; i < tabs.size() && i < 20; i++) {
            BrowserFragment fragment = (BrowserFragment) fragmentManager.findFragmentByTag(tabs.get(i));
            if (fragment == null) continue;
            int index = i;
            if (!swipeEnabled && fragment.webView != null) {
                Bundle bundle = new Bundle();
                fragment.webView.saveState(bundle);
                // An empty WebView state is not written.
                if (!bundle.isEmpty())
                    settings.saveBundle(bundle, lastSession, index);
            } else
                settings.saveRecordFile(fragment.pagerAdapter.createSession(), lastSession, index);
            if (i == 0 && visible)
                BrowserViewUtils.saveThumbnail((WebView) fragment.webView, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.postTop:
                scrollToTop();
                break;
            case R.id.home_button:
                handleHomeClick();
                break;
            case R.id.marker_button:
                handleMarkerClick();
                break;
            case R.id.left_button:
                // The left button acts exactly like the back key.
                onBackPressed();
                break;
            case R.id.right_button:
                goForward();
                break;
            case R.id.tab_button:
                handleTabClick();
                break;
            case R.id.bookmarkLayout:
                handleBookmarkClick();
                break;
            case R.id.certification:
                showCertificate();
                break;
            case R.id.menu_button:
                handleMenuClick();
                break;
            case R.id.refreshLayout:
                reloadPage(false);
                break;
            case R.id.topMenuLayout:
                showMainMenu(v);
                break;
        }
    }

    /**
     * Stops any fling and animates the page to the top over 200 ms, then expands the app bar and
     * shows the footer.
     */
    public void scrollToTop() {
        BrowserFragment browser = getCurrentTab();
        if (browser.webView != null) {
            postTopButton.setVisibility(View.INVISIBLE);
            browser.webView.flingScroll(0, 0);
            ObjectAnimator animation = ObjectAnimator.ofInt(browser.webView, "scrollY", browser.webView.getScrollY(), 0);
            animation.setDuration(200).start();
            appBar.setExpanded(true, false);
            FooterBehavior.showFooter(0);
        }
    }

    /**
     * Only for https pages with a certificate. toString output is turned into labeled lines, and
     * escaped commas are swapped for a token while plain commas become breaks, then restored;
     * "O=A\, B" shows as "Organization (O)" then "A, B".
     */
    private void showCertificate() {
        Fragment f = getCurrentTab();
        if (f != null && ((BrowserFragment) f).webView != null) {
            AppState webView = ((BrowserFragment) f).webView;
            if (((BrowserFragment) f).getCurrentUrl().startsWith("https://")) {
                SslCertificate ssl = webView.getCertificate();
                if (ssl == null) return;
                String s = ssl.toString().replace("\n", "")
                        .replace("\\,", "&*(")
                        .replace("Issued to: ", "Issued to\n\n").replace("Issued by: ", "\nIssued by\n\n")
                        .replace("CN=", "CommonName (CN)\n")
                        .replace("OU=", "OrganizationalUnit (OU)\n")
                        .replace("O=", "Organization (O)\n")
                        .replace("L=", "Locality (L)\n")
                        .replace("S=", "StateOrProvinceName (S)\n")
                        .replace("ST=", "StateOrProvinceName (ST)\n")
                        .replace("C=", "CountryName (C)\n")
                        .replace("STREET=", "STREET\n").replace(",", "\n\n")
                        .replace(";", "\n").replace("&*(", ",");
                // Dates use MM/dd/yyyy in the app locale.
                SimpleDateFormat dt = new SimpleDateFormat("MM/dd/yyyy", BrowserViewUtils.locale);
                s += "\nIssue Date\n" + dt.format(ssl.getValidNotBeforeDate());
                s += "\n\nExpiry Date\n" + dt.format(ssl.getValidNotAfterDate());
                final MessageDialog dialog = new MessageDialog(this, s);
                dialog.setCancelable(true);
                dialog.setTitle("Certificate Viewer");
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        switch (id) {
            // Long-pressing the URL field only gives it focus and returns false, so the field's
            // own long press still runs; every other case consumes the event.
            case R.id.searchInput:
                if (!urlInput.isFocused()) {
                    urlInput.requestFocus();
                }
                return false;
            case R.id.postTop:
                postTopButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.refreshLayout:
                reloadPage(true);
                break;
            case R.id.tab_button:
                openNewTab(null, false, true);
                break;
            case R.id.home_button:
                loadUrl(settings.getHomeUrl());
        }
        return true;
    }

    /**
     * While the field is focused, the button clears the text. Otherwise, on a real page: open
     * pages are removed, then an idle page reloads (a full reload first drops the memory cache, as
     * clearCache(false) keeps disk files) and a loading page stops.
     */
    private void reloadPage(boolean fullReload) {
        if (urlInput.isFocused()) {
            urlInput.setText("");
            urlInput.requestFocus();
            autoCompleteAdapter.clearItems();
            autoCompleteAdapter.notifyDataSetChanged();
        } else {
            BrowserFragment browser = getCurrentTab();
            if (browser != null && !browser.getCurrentUrl().equals("home")) {
                if (extraFragments > 0) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    removeNonWebFragments(fragmentManager, fragmentTransaction);
                }
                if (browser.webView == null) return;
                if (progressBar.getVisibility() == View.INVISIBLE) {
                    if (fullReload) browser.webView.clearCache(false);
                    browser.webView.reload();
                } else {
                    // A pager page marked as pending is the one loading: it is stopped, the mark
                    // cleared and the field reset to the current URL.
                    int unloadedPage = browser.pagerAdapter.pendingCloseIndex;
                    if (unloadedPage > 0) {
                        browser.setSkipHistory(false);
                        browser.pagerAdapter.pendingCloseIndex = 0;
                        browser.pagerAdapter.getWebViewAt(unloadedPage).stopLoading();
                        urlInput.setText(browser.webView.getUrl());
                    } else
                        browser.webView.stopLoading();
                    refreshButton.setBackgroundResource(settings.getThemeAttrResourceId(R.attr.refresh));
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * A URL opens a new background tab. A main action or a "content" URL counts as resumed, so its
     * "out" argument is false. An assist intent with no URL opens a blank foreground tab.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!termsAccepted || intent == null) return;
        Uri data = intent.getData();
        String url = null;
        if (data != null)
            url = data.toString();
        else if (intent.getExtras() != null)
            url = intent.getExtras().getString("query");
        if (url != null) {
            if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_MAIN) || url.startsWith("content")))
                resumed = true;
            openNewTab(url, !resumed, false);
        } else if (intent.getAction() != null && intent.getAction().equals("android.intent.action.ASSIST")) {
            openNewTab(null, false, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission shows a notice and stops; an empty result array goes straight to
        // the action for the code.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permission_notice), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        switch (requestCode) {
            case 1:
                Intent lockIntent = new Intent(this, LockerActivity.class);
                startActivity(lockIntent);
                break;
            case 2:
                Intent cameraIntent = new Intent(this, UploadActivity.class);
                cameraIntent.putExtra("gallery", true);
                cameraIntent.putExtra("multiple", true);
                startActivity(cameraIntent);
                break;
            case 3:
                openDownloadPage();
                break;
            case 4:
                BrowserFragment browser = getCurrentTab();
                if (browser != null)
                    showImageDialog(browser.webView);
                break;
        }
    }

    /**
     * With "wifeSwitch" on, isNetworkAvailable must return true; null or false shows a notice.
     * Visible menu and history pages are removed, each in its own transaction since a commit uses
     * one up. An ImageFragment that is second newest among more than two fragments reloads its
     * grid; otherwise page 15 opens.
     */
    public void openImagePage() {
        if (settings.getBoolean("wifeSwitch", false)) {
            Boolean wifi = settings.isNetworkAvailable();
            if (wifi == null || !wifi) {
                Toast.makeText(this, getString(R.string.WiFi_block_notice), Toast.LENGTH_LONG).show();
                return;
            }
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (removeFragmentByTag("k:20", fragmentManager, fragmentTransaction, false)) {
            fragmentManager.executePendingTransactions();
        }
        FragmentTransaction historyTransaction = fragmentManager.beginTransaction();
        if (removeFragmentByTag("k:16", fragmentManager, historyTransaction, false)) {
            fragmentManager.executePendingTransactions();
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        if (fragments.size() > 2 && fragments.get(1) instanceof ImageFragment) {
            ((ImageFragment) fragments.get(1)).initGrid();
        } else {
            openFragment(15);
        }
    }

    /**
     * Same checks as openImagePage, for ImageFragment2 and page 14, which is refreshed instead of
     * reopened.
     */
    public void openDownloadPage() {
        if (settings.getBoolean("wifeSwitch", false)) {
            Boolean wifi = settings.isNetworkAvailable();
            if (wifi == null || !wifi) {
                Toast.makeText(this, getString(R.string.WiFi_block_notice), Toast.LENGTH_LONG).show();
                return;
            }
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (removeFragmentByTag("k:20", fragmentManager, fragmentTransaction, false)) {
            fragmentManager.executePendingTransactions();
        }
        FragmentTransaction historyTransaction = fragmentManager.beginTransaction();
        if (removeFragmentByTag("k:16", fragmentManager, historyTransaction, false)) {
            fragmentManager.executePendingTransactions();
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        Collections.reverse(fragments);
        if (fragments.size() > 2 && fragments.get(1) instanceof ImageFragment2) {
            ((ImageFragment2) fragments.get(1)).refresh();
        } else {
            openFragment(14);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the activity as not in front, which onNewIntent reads.
        resumed = false;
        // Every stop locks when a pattern is set (the overlay ignores a lock while it shows).
        // onActivityResult clears the flag when the pattern is changed or removed.
        if (pattern != null && !pattern.isEmpty()) {
            patternLocked = true;
            if (patternGuard == null) {
                patternGuard = new PatternLockOverlay(this, pattern);
            }
            patternGuard.lock();
        }
    }

    /**
     * Nothing is written to the state bundle. Tabs come back through the session files saved in
     * onPause, and onCreate gives super a null bundle.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outPersistentState) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finishing destroy closes the caches and ends the process. Any other destroy resets the
        // tab serial and sets configChanging.
        if (isFinishing()) {
            if (imageCache != null) imageCache.close();
            if (previewCache != null) previewCache.close();
            finishAffinity();
            System.runFinalization();
            System.exit(0);
        } else{
            DNSVPNService.running = true;
            tabSerial = -1;
            configChanging = true;
        }
    }

    /**
     * Under critical memory, each tab recreates its WebView; on TRIM_MEMORY_COMPLETE the request
     * header and block caches are emptied.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch(level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
                List<Fragment> fragments = fragmentManager.getFragments();
                for (Fragment tab : fragments) {
                    if (tab instanceof BrowserFragment) {
                        BrowserFragment fg = (BrowserFragment) tab;
                        fg.recreateWebView(false);
                    }
                }
                break;
            case TRIM_MEMORY_COMPLETE:
                RequestCache.clearHeaders();
                RequestCache.clearBlocks();
                break;
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long back press opens the exit dialog and still passes the event on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Secret mode forces "close tabs" on and greys it out. Each checkbox's parent row forwards its
     * click to the box, so the whole row toggles.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.exit_dialog);
        if (customTypeface != null) {
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), customTypeface);
        }
        dialog.setCancelable(true);
        final CheckBox closeTabsCheck = (CheckBox) dialog.findViewById(R.id.closeTabsCheck);
        TextView closeTabsText = (TextView) dialog.findViewById(R.id.closeTabsText);
        if (secretMode) {
            closeTabsCheck.setChecked(true);
            closeTabsCheck.setEnabled(false);
            closeTabsCheck.setAlpha(0.6f);
            closeTabsText.setAlpha(0.6f);
        } else {
            closeTabsCheck.setChecked(settings.getBoolean("closeTabs", false));
            closeTabsCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeTabsCheck.setChecked(closeTabsCheck.isChecked());
                }
            });
            ((View) closeTabsCheck.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeTabsCheck.performClick();
                }
            });
        }
        final CheckBox clearHistoryCheck = (CheckBox) dialog.findViewById(R.id.clearHistoryCheck);
        clearHistoryCheck.setChecked(settings.getBoolean("clearHistory", false));
        clearHistoryCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistoryCheck.setChecked(clearHistoryCheck.isChecked());
            }
        });
        ((View) clearHistoryCheck.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistoryCheck.performClick();
            }
        });
        final CheckBox clearCookieCheck = (CheckBox) dialog.findViewById(R.id.closeCookie);
        clearCookieCheck.setChecked(settings.getBoolean("clearCookie", false));
        clearCookieCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCookieCheck.setChecked(clearCookieCheck.isChecked());
            }
        });
        ((View) clearCookieCheck.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCookieCheck.performClick();
            }
        });
        final CheckBox clearCacheCheck = (CheckBox) dialog.findViewById(R.id.closeCache);
        clearCacheCheck.setChecked(settings.getBoolean("clearCache", false));
        clearCacheCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCacheCheck.setChecked(clearCacheCheck.isChecked());
            }
        });
        ((View) clearCacheCheck.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCacheCheck.performClick();
            }
        });
        final CheckBox performCheck = (CheckBox) dialog.findViewById(R.id.performCheck);
        performCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCheck.setChecked(performCheck.isChecked());
            }
        });
        ((View) performCheck.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCheck.performClick();
            }
        });
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View okButton = dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old session is cleared first; the tabs are written again only when they are
                // kept.
                settings.clearHistory();
                if (!secretMode && !closeTabsCheck.isChecked()) {
                    saveTabs(false);
                } else {
                    previewCache.reopen();
                }
                if (!secretMode) {
                    settings.putBoolean("closeTabs", closeTabsCheck.isChecked());
                }
                settings.putBoolean("clearHistory", clearHistoryCheck.isChecked());
                settings.putBoolean("clearCookie", clearCookieCheck.isChecked());
                settings.putBoolean("clearCache", clearCacheCheck.isChecked());
                // Clearing history empties the suggestion list, both stored and in memory, and the
                // history database.
                if (clearHistoryCheck.isChecked()) {
                    ArrayList<CharSequence> list = new ArrayList<>();
                    settings.saveList("item", list);
                    autoCompleteItems.clear();
                    historyDb.clearHistory();
                }
                // One cleaner object is shared when both cookies and cache are cleared.
                BrowserDataCleaner cleaner;
                if (clearCookieCheck.isChecked()) {
                    cleaner = new BrowserDataCleaner(activeInstance);
                    cleaner.clearCookies();
                } else {
                    cleaner = null;
                }
                if (clearCacheCheck.isChecked()) {
                    (cleaner == null ? new BrowserDataCleaner(activeInstance) : cleaner).clearCache();
                }
                // Once "perExit" is set, later exits skip the dialog.
                if (performCheck.isChecked()) {
                    settings.putBoolean("perExit", true);
                }
                // The caches are closed and set to null before finish, so the saveSession from
                // onPause skips saving and a finishing onDestroy skips closing them.
                previewCache.close();
                imageCache.close();
                previewCache = null;
                imageCache = null;
                finish();
            }
        });
        // With "perExit" set, OK runs at once with the choices loaded from the stored preferences
        // above; a settings result with reset 1 clears it.
        if (!settings.getBoolean("perExit", false)) {
            dialog.show();
        } else {
            okButton.performClick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause saves the session, thumbnail included.
        saveSession(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        configChanging = false;
        // After the first resume, openNewTab no longer hides a restored tab by its id.
        recoveredTabId = null;
        // A video still shown returns with its zones (API 26 and up) and with the screen kept on
        // and the system bars hidden.
        if (AppState.videoOverlay != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppState.videoOverlay.showZones();
            }
            setScreenMode(true);
        }
    }

    public void closeOverlay() {
        // The layout settings are re-applied before the panel is detached, and the toolbar scroll
        // flags after.
        applyLayoutSettings();
        if (overlayPanel != null) {
            overlayPanel.detach();
            overlayPanel = null;
        }
        applyToolbarLayout(false);
    }

    @Override
    public void setContentView(int layoutResId) {
        // Every layout set here, the terms screen and the main screen alike, gets the stored font.
        super.setContentView(layoutResId);
        applyTypeface(settings.getFontStyle());
    }

    /**
     * The settings object is built before super.onCreate so the theme and any stored "bright"
     * value (applied only when above 0) take effect before views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activeInstance = this;
        settings = new BrowserUtils(this);
        themeMode = settings.getInt("theme", 0);
        setTheme(themeMode == 0 ? R.style.AppThemeWhite : R.style.AppTheme2);
        float brightness = settings.getFloat("bright", -1f);
        if (brightness > 0) {
            BrowserViewUtils.setWindowBrightness(this, brightness);
        }
        // A null bundle means the framework restores no fragments; restoredState still records
        // whether a bundle came in.
        super.onCreate(null);
        imageCache = new BitmapDiskCache(this, "DiskLruImageCache", 32);
        previewCache = new BitmapDiskCache(this, "preViewCache", 32);
        bookmarkDb = new BookmarkDatabase(this, "bookMark.db", 2);
        historyDb = new BrowseDatabase(this, "history.db", 2);
        adDb = new AdBlockDatabase(this, "adver.db", 17);
        tabHistory = new UrlHistory();
        termsAccepted = settings.getBoolean("terms0", false);
        fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) restoredState = true;
        if (termsAccepted) {
            initializeMainView();
            // Contrast mode is only known after initializeMainView, whose applyBottomSettings sets
            // it, so the theme is chosen afterwards.
            if (settings.getBoolean("nightMode", false)) {
                applyTheme(true);
                setViewPaddingSingle(true);
            } else if (contrastMode) {
                applyTheme(false);
                setViewPadding(false, true);
            }
            if (contrastMode)
                viewContainer.setBackgroundColor(Color.parseColor("#eeeeee"));
            return;
        } else {
            setContentView(R.layout.terms);
            termsPage = new TermsViewBinder(this, settings);
            termsPage.bindTermsView(getWindow().getDecorView());
        }
    }

    private void showImageDialog(AppState webView) {
        // The save dialog shows only after checkStoragePermission returns true.
        if (webView == null) return;
        SavePageDialog ipv = new SavePageDialog(this);
        if (ipv.checkStoragePermission())
            ipv.showSaveDialog(webView);
    }

    /**
     * Leaving the app with a video shown enters picture-in-picture when the device supports it
     * (API 26 and up), hiding the video controls and restoring the normal screen mode.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        boolean PiP;
        if (AppState.videoOverlay != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                PiP = true;
            } else PiP = false;
            if (PiP) {
                enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
                AppState.videoOverlay.hideControls();
                setScreenMode(false);
            }
        }
    }

    /**
     * Request 102 is the multi-file chooser, 100 the single-file chooser, 200 an html page to
     * load, 202 privacy and lock settings, and 8888 the VPN consent. Result code 201 is the
     * settings screen, and anything else is tried as a barcode scan. captureFile is cleared only
     * after the chooser results, since the other branches return early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        resumed = true;
        if (requestCode == 102) {
            Uri[] images = null;
            // A picked result gives URIs from ClipData for several items or from parseResult for
            // one. A camera capture is sent to the media scanner and turned into an image or video
            // URI by its guessed type. Anything else passes null.
            if (intent != null && UploadDialog.multiUriCallback != null && captureFile == null) {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    images = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++)
                        images[i] = clipData.getItemAt(i).getUri();
                } else images = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            } else if (captureFile != null && UploadDialog.multiUriCallback != null && captureFile.isFile()) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(captureFile)));
                String mimeType = URLConnection.guessContentTypeFromName(captureFile.toString());
                images = new Uri[1];
                if (mimeType.startsWith("image/")) {
                    images[0] = getImageUri(captureFile);
                } else if (mimeType.startsWith("video/")) {
                    images[0] = getVideoUri(captureFile);
                }
            }
            if (UploadDialog.multiUriCallback != null)
                UploadDialog.multiUriCallback.onReceiveValue(images);
            // The callback is always cleared so the next chooser starts fresh.
            UploadDialog.multiUriCallback = null;
        } else if (requestCode == 100) {
            if (UploadDialog.singleUriCallback == null) return;
            Uri results = null;
            // A picked URI is used only on RESULT_OK; a captured file replaces it.
            if (intent != null && resultCode == RESULT_OK)
                results = intent.getData();
            if (captureFile != null && captureFile.isFile()) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(captureFile)));
                results = getImageUri(captureFile);
            }
            UploadDialog.singleUriCallback.onReceiveValue(results);
            UploadDialog.singleUriCallback = null;
        } else if (requestCode == 200 && intent != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loaded on the next main-loop turn, in the visible tab or a new one.
                    loadUrl(intent.getExtras().getString("html"));
                }
            });
            return;
        } else if (requestCode == 202 && intent != null) {
            // Each setting is stored and applied only when its flag extra marks it as changed,
            // with the stored value as the default.
            if (intent.getBooleanExtra("dntSwitch", false)) {
                settings.putBoolean("dnt", intent.getBooleanExtra("dnt", settings.getBoolean("dnt", false)));
                refreshTabViews();
            }
            if (intent.getBooleanExtra("safeSwitch", false)) {
                settings.putBoolean("safeBrowsing", intent.getBooleanExtra("safe", settings.getBoolean("safeBrowsing", true)));
                applySafeBrowsing();
            }
            if (intent.getStringExtra("pattern") != null) {
                boolean changed = !intent.getStringExtra("pattern").equals(pattern);
                pattern = intent.getStringExtra("pattern");
                settings.putString("pattern", pattern);
                // The lock holds the old pattern: it is lifted, and the next stop locks with the new one.
                if (changed && patternLocked) {
                    patternLocked = false;
                    if (patternGuard != null) {
                        try {
                            patternGuard.unlock();
                            patternGuard = null;
                        } catch (Exception ignore) {}
                    }
                }
            }
            return;
        } else if (resultCode == 201 && intent != null) {
            if (intent.getBooleanExtra("tFixSwitch", false)) {
                settings.putBoolean("tFixSwitch", intent.getBooleanExtra("tFix", false));
                applyToolbarLayout(true);
            }
            boolean isFix = false;
            if (intent.getBooleanExtra("fixSwitch", false)) {
                settings.putBoolean("fixSwitch", intent.getBooleanExtra("fix", false));
                isFix = true;
            }
            if (intent.getBooleanExtra("bottomStyle", false)) {
                settings.putInt("bottomSize", intent.getIntExtra("bottomSize", settings.getInt("bottomSize", 100)));
                settings.putInt("bottomOpa", intent.getIntExtra("bottomOpa", settings.getInt("bottomOpa", 100)));
                applyBottomSettings();
                applyLayoutSettings();
                if (intent.getBooleanExtra("bottomOrder", false)) {
                    LinearLayout ll = findViewById(R.id.bottom);
                    if (bottomMenuOrder == null)
                        bottomMenuOrder = new ChildReorderer(ll);
                    bottomMenuOrder.reorderChildren(settings.getString("bOrder0", "012345"));
                }
            } else if (isFix) applyLayoutSettings();
            if (intent.getBooleanExtra("swipeSwitch", false)) {
                boolean swipe = intent.getBooleanExtra("swipe", settings.getBoolean("swipeSwitch", true));
                // The explanation toast shows when swipe was off before this change.
                if (!settings.getBoolean("swipeSwitch", true)) {
                    Toast t = Toast.makeText(this, getString(R.string.swipe_ex), Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
                settings.putBoolean("swipeSwitch", swipe);
                applySwipeSetting();
            }
            if (intent.getBooleanExtra("forceSwitch", false)) {
                settings.putBoolean("forceSwitch", intent.getBooleanExtra("force", settings.getBoolean("forceSwitch", true)));
                applyForceZoom();
            }
            if (intent.getBooleanExtra("refreshSwitch", false)) {
                boolean refresh = intent.getBooleanExtra("refresh", settings.getBoolean("refreshSwitch", true));
                settings.putBoolean("refreshSwitch", refresh);
                swipeRefresh.setSuperEnable(refresh);
            }
            if (intent.getBooleanExtra("postTopSwitch", false)) {
                boolean pt = intent.getBooleanExtra("postTop", settings.getBoolean("postTopSwitch", true));
                postTopEnabled = pt;
                settings.putBoolean("postTopSwitch", pt);
            }
            if (intent.getBooleanExtra("scrollBarSwitch", false)) {
                boolean sb = intent.getBooleanExtra("scrollBar", settings.getBoolean("scrollBarSwitch", true));
                scrollBarEnabled = sb;
                settings.putBoolean("scrollBarSwitch", sb);
                refreshTabViews();
            }
            if (intent.getBooleanExtra("font", false)) {
                if (intent.getBooleanExtra("fontSize", false)) {
                    int fontSize = intent.getIntExtra("fontS", 100);
                    settings.putInt("fontSize", fontSize);
                    applyFontSize();
                }
                if (intent.getBooleanExtra("fontStyle", false)) {
                    FontSpec fontStyle = new FontSpec(intent.getStringExtra("fontName"), intent.getStringExtra("fontValue"));
                    fontStyle.setAlias(intent.getStringExtra("fontPackage"));
                    fontStyle.setStyle(intent.getStringExtra("fontFamily"));
                    fontStyle.setEncodedUrl(intent.getStringExtra("fontNewValue"));
                    settings.saveFontStyle(fontStyle);
                    // Font changes are applied on a posted run, after this result has been
                    // handled.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            applyFontStyle();
                        }
                    });
                }
                if (intent.getBooleanExtra("fontBold", false)) {
                    boolean isBold = intent.getBooleanExtra("fontB", settings.getBoolean("fontBold", false));
                    settings.putBoolean("fontBold", isBold);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            applyFontBold();
                        }
                    });
                }
            }
            if (intent.getBooleanExtra("webSettingUpdate", false)) {
                boolean jsEnabled = intent.getBooleanExtra("javascript", settings.getBoolean("javascript", true));
                settings.putBoolean("javascript", jsEnabled);
                boolean firstParty = intent.getBooleanExtra("cookie", settings.getBoolean("cookie", true));
                settings.putBoolean("cookie", firstParty);
                boolean thirdParty = intent.getBooleanExtra("otherCookie", settings.getBoolean("otherCookie", true));
                settings.putBoolean("otherCookie", thirdParty);
                boolean popupEnabled = intent.getBooleanExtra("popup", settings.getBoolean("popup", false));
                settings.putBoolean("popup", popupEnabled);
                int imageBlock = intent.getIntExtra("imageBlock", settings.getInt("imageBlock", 0));
                settings.putInt("imageBlock", imageBlock);
                boolean saveFormData = intent.getBooleanExtra("saveFormData", settings.getBoolean("saveFormData", true));
                settings.putBoolean("saveFormData", saveFormData);
                if (intent.getBooleanExtra("isUserAgent", false)) {
                    String userAgent = intent.getStringExtra("userAgent");
                    settings.putString("userAgent", userAgent);
                }
                refreshTabViews();
            }
            // reset 1 clears three remembered choices, including "perExit"; anything above 1 wipes
            // the "value" preferences.
            int reset = intent.getIntExtra("reset", 0);
            if (reset == 1) {
                settings.putBoolean("perExit", false);
                settings.putBoolean("perSecret", false);
                settings.putBoolean("videoEx", false);
            } else if (reset > 1) {
                getSharedPreferences("value", MODE_PRIVATE).edit().clear().commit();
            }
            if (intent.getBooleanExtra("finish", false)) {
                finish();
            }
            return;
        } else if (requestCode == 8888) {
            // Consent starts the VPN service and remembers it; the non-tab pages are removed
            // either way.
            if (resultCode == RESULT_OK) {
                settings.putBoolean("dnsVpn", true);
                startService(new Intent(this, DNSVPNService.class));
            }
            clearTransientTabs();
            return;
        } else {
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A null parse result means this was no scan, so super handles it; null contents mean
            // the scan was cancelled. Scanned text opens in a new background tab.
            if (intentResult == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            } else if (intentResult.getContents() == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openNewTab(intentResult.getContents(), false, false);
                }
            });
            return;
        }
        captureFile = null;
    }

    /**
     * Both gradient stops use one color, so the result is a plain fill. The alpha is percent of
     * 255, truncated: 20 gives 51 and 60 gives 153.
     */
    private void setBottomOpacity(View view, int percent) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        settings.getThemeColor(R.attr.bottomBarOpa),
                        settings.getThemeColor(R.attr.bottomBarOpa)
                });
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setAlpha((int) ((percent / 100f) * 255f));
        view.setBackground(drawable);
    }
}
