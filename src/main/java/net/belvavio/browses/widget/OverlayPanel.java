/*
 * Builds the search bar that sits in the app bar and runs one of four searches: text in the
 * current web page, bookmarks by title, open tabs, or history. Each show method records the mode
 * in my, keeps the target fragment and calls prepareLayout to pin the toolbar and set content
 * padding. The web, bookmark and tab show methods also attach a TextWatcher that keeps the "now /
 * total" counters current, add the panel to MainActivity.appBarContainer and raise the keyboard.
 * showHistorySearch only does the layout step and hides the arrows. The close button dispatches on
 * my to a matching close method. The bookmark and tab paths end in finishSearch and detach, which
 * restore the scroll flags and padding, remove the watchers and take the panel out of the app bar.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;

import net.belvavio.browses.BookmarkFragment;
import net.belvavio.browses.HistoryPage;
import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.TabFragment;
import net.belvavio.browses.model.TabState;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.web.BrowserFragment;

public class OverlayPanel extends LinearLayout implements View.OnClickListener {
    /**
     * now and total are the two halves of the counter, shown side by side as, for example, "2" and
     * " / 7"; every mode writes the leading " / " into total itself.
     */
    private TextView total, now;
    private EditText input;
    /**
     * Only the target of the current mode is set; getFragment checks tabFragment before
     * favFragment.
     */
    private BrowserFragment browserFragment;
    private TabFragment tabFragment;
    private WebView webView;
    private HistoryPage hisFragment;
    private BookmarkFragment favFragment;
    /**
     * Total for the bookmark and tab modes, read once when the search opens, so the figure shown
     * stays fixed while the user types.
     */
    private int t;
    private TextWatcher mySearchWatcher, tabSearchWatcher, favoritesSearchWatcher;
    /**
     * Set to true by the web, bookmark and tab close paths and not reset anywhere in this class;
     * isAllowed and isClosed both report it.
     */
    private boolean goingAway = false;
    private boolean locked = false;

    public OverlayPanel(Context context) {
        super(context);
        init(context);
    }
    /**
     * Search mode: 0 web page, 1 bookmarks, 2 history, 3 tabs. It stays -1 until a show method
     * runs, and in that state onClick ignores the close button.
     */
    private int my = -1;
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the search_bar layout as children of the panel, so
        // findViewById on view or on this reaches the same widgets.
        View view = inflater.inflate(R.layout.search_bar, this);
        Typeface typeface = MainActivity.customTypeface;
        // The custom typeface is applied to the whole inflated tree only when the activity has one
        // loaded.
        if(typeface != null)
            BrowserViewUtils.applyTypeface(this, typeface);
        total = view.findViewById(R.id.search_total);
        now = view.findViewById(R.id.search_now);
        input = view.findViewById(R.id.textSearchInput);
        LinearLayout close = view.findViewById(R.id.close_button);
        close.setOnClickListener(this);
        // Returning true consumes each touch that reaches the panel itself, for example on its
        // background, so the touch is not handled by whatever lies beneath the bar.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Closes a history search. This path leaves goingAway as it is and does not call finishSearch
     * itself.
     */
    private void histoSearchClose() {
        // The history page is dropped, and transient tabs cleared, only when resetSearch()
        // returns false.
        if(!hisFragment.resetSearch()) {
            hisFragment = null;
            MainActivity.activeInstance.clearTransientTabs();
        }
    }
    /**
     * Undoes showTabSearch: the header, footer and toolbar it hid are shown again and its 16dp top
     * padding is cleared. tabFragment is nulled before finishSearch, so getFragment no longer
     * returns it.
     */
    private void tabSearchClose() {
        goingAway = true;
        tabFragment.headerView.setVisibility(VISIBLE);
        tabFragment.footerView.setVisibility(VISIBLE);
        tabFragment.toolbarView.setVisibility(VISIBLE);
        tabFragment.contentView.setPadding(0, 0, 0, 0);
        tabFragment.resetSearch();
        tabFragment.showViews();
        tabFragment = null;
        finishSearch();
    }
    private void mySearchClose() {
        goingAway = true;
        // Highlights are cleared only when browserFragment.isVisible() is true.
        if(browserFragment.isVisible()) webView.clearMatches();
        // The rest of the close is left to the activity's back handling rather than to
        // finishSearch.
        MainActivity.activeInstance.onBackPressed();
    }

    /**
     * Called by every show method before the panel is added. finishSearch and detach undo what it
     * sets.
     */
    private void prepareLayout() {
        // Passes the flags with bit 2 cleared. MainActivity.fullScreenMode itself is left as is, so
        // finishSearch can reapply it unchanged.
        if ((MainActivity.fullScreenMode & 1) == 1)
            MainActivity.activeInstance.setFullScreenMode(MainActivity.fullScreenMode & ~2, false);
        MainActivity.activeInstance.resetFooterLayout();
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) ((CollapsingToolbarLayout) MainActivity.appBarContainer.getParent()).getLayoutParams();
        // Flags of 0 pin the collapsing toolbar while searching. detach() restores scroll,
        // enterAlways and snap.
        toolbarParams.setScrollFlags(0);
        // Example: with fixSwitch off and bottomOpacity 100, the content gets bottomBarHeight of
        // bottom padding. If either setting differs, the padding is 0.
        MainActivity.swipeRefresh.setPadding(0, 0, 0, (MainActivity.settings.getBoolean("fixSwitch", false) || MainActivity.bottomOpacity != 100) ? 0 : MainActivity.bottomBarHeight);
        FrameLayout toolbarLayout = (CollapsingToolbarLayout) MainActivity.appBarContainer.getParent();
        // The changed params are set back on the view so that the new scroll flags go through a
        // layout pass; editing them in place alone does not request one.
        toolbarLayout.setLayoutParams(toolbarParams);
        toolbarLayout.invalidate();
    }
    /**
     * Reapplies full-screen mode with the full flags that prepareLayout had passed with a bit
     * cleared, restores the activity's layout settings and then tears the panel down.
     */
    private void finishSearch() {
        if ((MainActivity.fullScreenMode & 1) == 1)
            MainActivity.activeInstance.setFullScreenMode(MainActivity.fullScreenMode, false);
        MainActivity.activeInstance.applyLayoutSettings();
        detach();
    }

    private void favSearchClose() {
        goingAway = true;
        favFragment.endSearch();
        favFragment = null;
        finishSearch();
    }
    public void showKeyboard(InputMethodManager imm) {
        // A null argument lets callers that have no InputMethodManager get one from the active
        // activity. Focus is requested first because showSoftInput is aimed at the input field.
        if(imm == null) imm = ( InputMethodManager ) MainActivity.activeInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.requestFocus();
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
    /**
     * Opens a bookmark search. Counters start at "0 / 0", the up and down arrows are hidden, and
     * each edit runs a title search against MainActivity.bookmarkDb.
     */
    public void showFavorSearch(BookmarkFragment fragment) {
        my = 1;
        favFragment = fragment;
        total.setText(String.format(BrowserViewUtils.locale, " / %d", 0));
        now.setText(String.format(BrowserViewUtils.locale, "%d", 0));
        prepareLayout();
        ImageView up = findViewById(R.id.search_top);
        up.setVisibility(View.GONE);
        ImageView download = findViewById(R.id.search_bottom);
        download.setVisibility(View.GONE);
        t = MainActivity.bookmarkDb.count();
        input.setHint(R.string.favorSearch);
        favoritesSearchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String q = input.getText().toString();
                // Example: the query "news" with 12 bookmarks and 3 title matches shows "3 / 12".
                // An empty query sets now to 0 and leaves total at its last value.
                if(!q.isEmpty()) {
                    total.setText(" / " + String.format(BrowserViewUtils.locale, "%d", t));
                    ArrayList<TabState> list = MainActivity.bookmarkDb.searchByTitle(q);

                    // Results are shown only if the fragment is still set and isVisible() is true.
                    // Otherwise the count falls back to 0.
                    if (favFragment != null && favFragment.isVisible()) {
                        now.setText(String.format(BrowserViewUtils.locale, "%d", list.size()));
                        favFragment.showSearchResults(list, q);
                        return;
                    }
                    now.setText(String.format(BrowserViewUtils.locale, "%d", 0));
                } else now.setText(String.format(BrowserViewUtils.locale, "%d", 0));
            }
        };
        input.addTextChangedListener(favoritesSearchWatcher);
        MainActivity.appBarContainer.addView(this);
        input.requestFocus();
        showKeyboard(null);
    }
    /**
     * Opens a history search: it records the mode and fragment, prepares the layout and hides the
     * arrows. It attaches no watcher and does not add the panel to the app bar.
     */
    public void showHistorySearch(HistoryPage fragment) {
        my = 2;
        hisFragment = fragment;
        prepareLayout();
        ImageView up = findViewById(R.id.search_top);
        up.setVisibility(View.GONE);
        ImageView down = findViewById(R.id.search_bottom);
        down.setVisibility(View.GONE);
    }
    /**
     * Opens a tab search. It hides the tab fragment's header, footer and toolbar, adds 16dp of top
     * padding to its content, and counts the tabs once into t.
     */
    public void showTabSearch(TabFragment fragment) {
        my = 3;
        tabFragment = fragment;
        tabFragment.headerView.setVisibility(GONE);
        tabFragment.footerView.setVisibility(GONE);
        tabFragment.toolbarView.setVisibility(GONE);
        tabFragment.contentView.setPadding(0, MainActivity.settings.dpToPx(16), 0, 0);
        total.setText(String.format(BrowserViewUtils.locale, " / %d", 0));
        now.setText(String.format(BrowserViewUtils.locale, "%d", 0));
        prepareLayout();
        ImageView up = findViewById(R.id.search_top);
        up.setVisibility(View.GONE);
        ImageView down = findViewById(R.id.search_bottom);
        down.setVisibility(View.GONE);
        t = tabFragment.getTabCount();
        input.setHint(getContext().getString(R.string.tabSearch));
        tabSearchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String q = input.getText().toString();
                // Unlike the bookmark watcher, this one rewrites total on every change, including
                // an empty query.
                total.setText(" / " + String.format(BrowserViewUtils.locale, "%d", t));
                if(!q.isEmpty()) {
                    if (tabFragment != null && tabFragment.isVisible()) {
                        // The count shown is whatever searchTabs returns for the query.
                        now.setText(String.format(BrowserViewUtils.locale, "%d", tabFragment.searchTabs(q)));
                        return;
                    }
                    now.setText(String.format(BrowserViewUtils.locale, "%d", 0));
                } else {
                    // An empty query is still passed on as "" to searchTabs, and the count drops
                    // to 0.
                    tabFragment.searchTabs("");
                    now.setText(String.format(BrowserViewUtils.locale, "%d", 0));
                }
            }
        };
        input.addTextChangedListener(tabSearchWatcher);
        MainActivity.appBarContainer.addView(this);
        input.requestFocus();
        showKeyboard(null);
    }

    /**
     * Opens an in-page search on the fragment's WebView. The find listener updates the counters,
     * the watcher reruns the search on each edit, and the two arrow containers step between
     * matches.
     */
    public void showWebSearch(BrowserFragment fragment) {
        my = 0;
        browserFragment = fragment;
        webView = browserFragment.webView;
        total.setText(String.format(BrowserViewUtils.locale, " / %d", 0));
        now.setText(String.format(BrowserViewUtils.locale, "%d", 0));
        prepareLayout();
        webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int i, int i2, boolean b) {
                // i is the index of the active match counted from 0, and i2 is the number of
                // matches. With 3 matches and the second one active the bar reads "2 / 3"; with
                // none it reads "0 / 0".
                if(i2 > 0) now.setText(String.format(BrowserViewUtils.locale, "%d", i + 1));
                else now.setText(String.format(BrowserViewUtils.locale, "%d", 0));
                total.setText(" / " + String.format(BrowserViewUtils.locale, "%d", i2));
            }
        });
        mySearchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Each edit first posts an empty search, which clears the old highlights. Both
                // runnables go onto the WebView's queue in order, so the clear runs before the new
                // query.
                if(browserFragment.isVisible())
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.findAllAsync("");
                    }
                });
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(browserFragment.isVisible())
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The text is read from the field when the runnable runs, not taken from
                        // s, so the query used is the current one.
                        webView.findAllAsync(input.getText().toString());
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        input.addTextChangedListener(mySearchWatcher);
        ((LinearLayout)((ImageView) findViewById(R.id.search_top)).getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(browserFragment.isVisible())
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.findNext(false);
                    }
                });
            }
        });
        ((LinearLayout)((ImageView) findViewById(R.id.search_bottom)).getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(browserFragment.isVisible())
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.findNext(true);
                    }
                });
            }
        });
        MainActivity.appBarContainer.addView(this);
        input.requestFocus();
        showKeyboard(null);
    }

    public boolean isLocked() {
        return locked;
    }


    /**
     * Example: while a web search is open (my 0), a requester passing 0 is refused until a close
     * path sets goingAway, while a requester passing 2 is allowed.
     */
    public boolean isAllowed(int requester) {
        return goingAway || requester != my;
    }

    /** True once a close path has started tearing the panel down. */
    public boolean isClosed() {
        return goingAway;
    }

    /**
     * Ends a bookmark search or shows the tab fragment's views again. For web and history modes
     * getFragment returns null, so nothing happens.
     */
    public void refreshSearch() {
        Fragment fragment = getFragment();
        if(fragment instanceof BookmarkFragment)
            ((BookmarkFragment) fragment).endSearch();
        else if(fragment instanceof TabFragment)
            ((TabFragment) fragment).showViews();
    }

    public void detach() {
        // The find listener is cleared only when the browser fragment is still visible.
        if (browserFragment != null && browserFragment.isVisible()) browserFragment.webView.setFindListener(null);
        MainActivity.activeInstance.keyboardHidden(input);
        FrameLayout toolbarLayout = (CollapsingToolbarLayout) MainActivity.appBarContainer.getParent();
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbarLayout.getLayoutParams();
        toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        toolbarLayout.setLayoutParams(toolbarParams);
        toolbarLayout.invalidate();
        // The watchers are removed so that later edits to the field start no more searches.
        if (mySearchWatcher != null) input.removeTextChangedListener(mySearchWatcher);
        if(favoritesSearchWatcher != null) input.removeTextChangedListener(favoritesSearchWatcher);
        if (tabSearchWatcher != null) input.removeTextChangedListener(tabSearchWatcher);
        MainActivity.appBarContainer.removeView(this);
        // After this the panel no longer holds the inflated bar.
        removeAllViews();
        // The bottom padding becomes bottomBarHeight plus 45dp, not the value it had before
        // prepareLayout.
        MainActivity.swipeRefresh.setPadding(0, 0, 0, MainActivity.bottomBarHeight + MainActivity.settings.dpToPx(45));
    }

    public EditText getEditText() {
        return input;
    }

    /**
     * In tab mode tabFragment is returned. In bookmark mode favFragment is returned. Web and
     * history modes give null.
     */
    public Fragment getFragment() {
        if (tabFragment != null) return tabFragment;
        else if(favFragment != null) return favFragment;
        return null;
    }

    public int getMy() {
        return my;
    }

    public TextView getNow() {
        return now;
    }

    public TextView getTotal() {
        return total;
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled, and only for modes 0 to 3.
        if (v.getId() == R.id.close_button) {
            if(my == 0)
                mySearchClose();
            else if(my == 1)
                favSearchClose();
            else if(my == 2)
                histoSearchClose();
            else if(my == 3)
                tabSearchClose();
        }
    }

    public void setLock(boolean b) { locked = b;}
}
