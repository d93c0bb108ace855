/*
 * Backs a ViewPager with a list of tab entries, each a native view, a placeholder shown through
 * the shared home view, a live web view or a suspended page that holds only a link.
 * instantiateItem turns a suspended entry back into a fresh web view when the pager needs it.
 * discardBackgroundTabs goes the other way, destroying web views well behind the current page and
 * storing their links. openNewTab, trimTabsFrom and removeTab change the list and the selected
 * index together. createSession flattens the entries from index 2 onward into a link list with a
 * current index.
 */
package net.belvavio.browses.web;

import android.content.Context;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.model.ItemGroup;
import net.belvavio.browses.model.NamedLink;
import net.belvavio.browses.widget.ViewPagerFixed;

public class TabPagerAdapter extends PagerAdapter {
    private final Context context;
    private final BrowserFragment host;
    private final ViewPagerFixed pager;
    private final List<Tab> tabs;
    /**
     * Starts at 1, the slot that setPrivateMode selects outside private mode; private mode selects
     * 0.
     */
    private int selectedIndex = 1;
    private boolean privateMode = false;
    private boolean modified = false;
    /**
     * Index of a web tab that openNewTab destroys and removes on its next swipe-enabled run; 0
     * means nothing is pending, so slot 0 can never be queued.
     */
    public int pendingCloseIndex = 0;
    /**
     * Shared by every web view that addTab or instantiateItem wires up; each branch returns false,
     * so the long press is not consumed.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The cast holds because this listener is attached only to AppState views.
            AppState webView = (AppState) v;
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            String extra = hitTestResult.getExtra();
            int type = hitTestResult.getType();
            if(type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                host.showLinkDialog(extra, null);
                return false;
            }
            else if(type == WebView.HitTestResult.IMAGE_TYPE) {
                // Mode 0 offers the image dialog; any other mode asks the web view to reload the
                // blocked image at that address instead.
                if(BrowserFragment.imageBlockMode == 0) {
                    host.showImageDialog(extra);
                    return false;
                }
                webView.refreshBlockedImage(host, extra);
                return false;
            }
            else if(type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                if(BrowserFragment.imageBlockMode == 0) {
                    // The link behind the image is fetched asynchronously: the message is sent to
                    // the host's URL handler with the url, title and src strings in its data.
                    Message msg = host.urlHandler.obtainMessage();
                    webView.requestFocusNodeHref(msg);
                    return false;
                }
                webView.refreshBlockedImage(host, extra);
                return false;
            }
            else
                return false;
        }
    };

    /**
     * The pager is read from the host here, so host.viewPager must be set first; the list starts
     * empty, and setPrivateMode needs at least two entries because it writes slot 1.
     */
    public TabPagerAdapter(Context context, BrowserFragment host) {
        this.context = context;
        this.host = host;
        this.pager = host.viewPager;
        this.tabs = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    /**
     * Returning POSITION_NONE for entries no longer in the list lets notifyDataSetChanged drop
     * their pages, while entries that still exist keep their current index.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = tabs.indexOf(object);
        if (index > -1) {
            return index;
        } else {
            return POSITION_NONE;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Tab tab = tabs.get(position);
        if(tab.isNativeView())
            return tab;
        // Placeholders share one HomeView instance for the active activity, and its attachTo
        // result becomes the page object.
        if(tab.isPlaceholder())
            return HomeView.getInstance(MainActivity.activeInstance).attachTo(container);
        AppState webView = tab.getWebView();
        // The rebuilt view gets the saved title and URL queued, the pager and the long-press
        // listener, and replaces the entry in the list, so later calls see a live web view and
        // getItemPosition finds the returned object.
        if(webView == null && tab.isSuspended()) {
            // restore a discarded tab into a fresh web view
            NamedLink info = ((SavedPage)tab).getLink();
            String url = info.getUrl();
            String title = info.getTitle();
            webView = new AppState(context);
            webView.setNextTitle(title);
            webView.setNextUrl(url);
            webView.setPager(pager);
            webView.setOnLongClickListener(longClickListener);
            tabs.set(position, webView);
        }
        if(webView != null) {
            // A view that still has a parent must be detached first, because addView throws when
            // the child already belongs to another group.
            ViewParent parent = webView.getParent();
            if (parent != null)
                ((ViewGroup) parent).removeView(webView);
            container.addView(webView);
        }
        // Null when the entry has no web view and is not suspended.
        return webView;
    }

    /**
     * Only detaches the view; web views are not destroyed here, so a page swiped out of range
     * keeps its state and can be added again.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if(object instanceof View)
            container.removeView((View) object);
    }

    /**
     * Appends at the end; the listener is attached only when the tab reports a web view.
     */
    public void addTab(Tab t) {
        if(t != null && t.hasWebView()) {
            AppState webView = t.getWebView();
            if(webView != null)
                webView.setOnLongClickListener(longClickListener);
        }
        tabs.add(t);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * With refresh false nothing changes, not even the flag; otherwise slot 1 gets a HomePage with
     * selection 0 in private mode, or a NewTabPage with selection 1.
     */
    public void setPrivateMode(boolean privateMode, boolean refresh) {
        if(refresh) {
            this.privateMode = privateMode;
            if (privateMode) {
                this.tabs.set(1, new HomePage());
                selectedIndex = 0;
            } else {
                this.tabs.set(1, new NewTabPage());
                selectedIndex = 1;
            }
        }
    }

    /**
     * Identity comparison works because a web view is returned both as the page view and as its
     * key object.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Null when the index is past the end, the entry is null or it has no web view; a negative
     * index throws from List.get.
     */
    public AppState getWebViewAt(int index) {
        if(index < getCount()) {
            Tab tab = this.tabs.get(index);
            if(tab != null && tab.hasWebView()) {
                AppState webView = tab.getWebView();
                if (webView != null)
                    return webView;
            }
        }
        return null;
    }

    /**
     * Returning null means the pager keeps no adapter state across recreation.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    public boolean isSelected(int index) {
        return selectedIndex == index;
    }

    /**
     * Inserts a NewTabPage right after the current page and moves to it, doing nothing while the
     * pager sits on slot 1; when the selected index already equals the current page, nothing is
     * inserted and the pager moves to position minus 1.
     */
    public void openNewTab() {
        int nextPosition;
        int currentPosition = pager.getCurrentItem();
        if(currentPosition == 1)
            return;
        int position = currentPosition;
        nextPosition = position + 1;
        if(selectedIndex != position) {
            if(MainActivity.swipeEnabled) {
                // An unused non-web page that was selected beyond slot 1 is dropped first; if it
                // sat before the insertion point the target shifts, e.g. selected 3, current 5:
                // next is 6, and after removal it becomes 5.
                if(selectedIndex > 1 && nextPosition != selectedIndex && getCount() > selectedIndex && !tabs.get(selectedIndex).hasWebView()) {
                    tabs.remove(selectedIndex);
                    if(nextPosition > selectedIndex)
                        nextPosition--;
                }
                if(pendingCloseIndex > 0 && getCount() > pendingCloseIndex) {
                    Tab tab = tabs.get(pendingCloseIndex);
                    if(tab != null && tab.hasWebView()) {
                        AppState webView = tab.getWebView();
                        if(webView != null) {
                            webView.destroy();
                            // The removal shifts later indices, so nextPosition moves down when
                            // the closed tab sat before it.
                            tabs.remove(pendingCloseIndex);
                            if(nextPosition > pendingCloseIndex)
                                nextPosition--;
                            // Resetting the index to 0 makes the pending close run only once.
                            host.setSkipHistory(false);
                            pendingCloseIndex = 0;
                        }
                    }
                }
            }

            // Clamping keeps the insert index within the list after removals.
            int count = getCount();
            if(count < nextPosition)
                nextPosition = count;
            modified = true;
            selectedIndex = nextPosition;
            tabs.add(nextPosition, new NewTabPage());

            // drop a blank page that directly follows the new tab
            int followingPosition = nextPosition + 1;
            // Counts the inserted tab without re-reading the size.
            count++;
            if(followingPosition < count) {
                Tab next = tabs.get(followingPosition);
                // Any entry after the new tab that has no web view and is not suspended is
                // removed, so two blank pages do not end up side by side.
                if (!next.hasWebView() && !next.isSuspended())
                    tabs.remove(followingPosition);
            }
            notifyDataSetChanged();
        }
        else
            nextPosition -= 2;

        // The replacing flag is raised before the move, so the host's page-change handling sees it
        // set.
        host.setPageReplacing(true);
        pager.setCurrentItem(nextPosition);
    }
    /**
     * Removes from the end down to startIndex + 1 so that removals never shift indices still to
     * visit, e.g. startIndex 1 and size 5 removes 4, 3 and then 2; each web view is unhooked from
     * the pager before being destroyed.
     */
    public void trimTabsFrom(int startIndex) {
        if (selectedIndex > startIndex) {
            if(privateMode)
                selectedIndex = 0;
            else
                selectedIndex = 1;
        }
        for(int i = tabs.size() - 1; startIndex < i; i--) {
            Tab tab = tabs.get(i);
            AppState webView = null;
            if(tab != null) {
                if(tab.hasWebView())
                    webView = tab.getWebView();
                if (webView != null) {
                    webView.setPager(null);
                    webView.destroy();
                }
            }
            tabs.remove(i);
        }
    }

    /**
     * Keeps slots 0 and 1, then forces normal mode with a NewTabPage in slot 1 and selection 1.
     */
    public void reset() {
        trimTabsFrom(1);
        setPrivateMode(false, true);
    }

    /**
     * Neither adjusts selectedIndex nor notifies the pager, so callers handle both.
     */
    public void removeTab(int position) {
        Tab tab = tabs.get(position);
        if(tab.hasWebView()) {
            AppState webView = tab.getWebView();
            webView.setPager(null);
            webView.destroy();
        }
        tabs.remove(position);
    }

    /**
     * Visits indices 2 up to current minus 3, e.g. current 7 visits 2, 3 and 4, keeping the two
     * pages before the current one and all later ones live; nothing runs while current is below 6.
     */
    public void discardBackgroundTabs() {
        int currentPosition = pager.getCurrentItem();
        for (int i = 2; i < currentPosition - 2; i++) {
            Tab tab = tabs.get(i);
            if(tab != null && tab.hasWebView()) {
                AppState webView = tab.getWebView();
                if(webView != null) {
                    NamedLink info = new NamedLink();
                    info.setUrl(webView.getUrl());
                    info.setTitle(webView.getTitle());
                    webView.setPager(null);
                    webView.destroy();
                    // The saved link is what instantiateItem uses to rebuild the page later.
                    tabs.set(i, new SavedPage(info));
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isCurrentPage() {
        return selectedIndex == pager.getCurrentItem();
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Throws on an empty list because the index becomes -1.
     */
    public AppState getLastWebView() {
        Tab tab = tabs.get(getCount() - 1);
        if(tab == null || !tab.hasWebView())
            return null;
        return tab.getWebView();
    }

    /**
     * Starts at slot 1 and affects only web views present now; tabs added later keep their
     * settings.
     */
    public void disablePersistence() {
        for(int i = 1; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if(tab.hasWebView()) {
                WebSettings webSettings = tab.getWebView().getSettings();
                webSettings.setSaveFormData(false);
                webSettings.setDatabaseEnabled(false);
            }
        }
    }

    /**
     * Builds a session from index 2 onward. Each web tab contributes its whole back-forward list.
     * The stored current index is the current pager position, adjusted for the list entries,
     * minus 2.
     */
    public final ItemGroup createSession() {
        List<NamedLink> list = new ArrayList<>();
        int currentPosition = pager.getCurrentItem();
        int pagerPosition = currentPosition;
        for(int i = 2; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            // A suspended tab maps to exactly one entry, so the current position needs no shift.
            if(tab.isSuspended()) {
                NamedLink source = ((SavedPage)tab).getLink();
                NamedLink copy = new NamedLink();
                copy.setUrl(source.getUrl());
                copy.setTitle(source.getTitle());
                list.add(copy);
                continue;
            }
            if (tab.hasWebView()) {
                AppState webView = tab.getWebView();
                WebBackForwardList forwardList = webView.copyBackForwardList();
                int size = forwardList.getSize();
                // Example: a tab at 2 with 3 history items and the current tab at 3 with 2 items
                // and history index 1 give 3 + 2 + 1 - 2 = 4, which is tab 3's second entry in the
                // list.
                if (size > 0) {
                    if(i < pagerPosition)
                        currentPosition += size - 1;
                    else if(i == pagerPosition)
                        currentPosition += forwardList.getCurrentIndex();
                    for (int j = 0; j < size; j++) {
                        WebHistoryItem webHistoryItem = forwardList.getItemAtIndex(j);
                        NamedLink info = new NamedLink();
                        info.setUrl(webHistoryItem.getUrl());
                        info.setTitle(webHistoryItem.getTitle());
                        list.add(info);
                    }
                    continue;
                }
                else {
                    // A web view with empty history but a URL still counts as one entry.
                    String url = webView.getUrl();
                    if(url != null) {
                        NamedLink info = new NamedLink();
                        info.setUrl(url);
                        info.setTitle(webView.getTitle());
                        list.add(info);
                        continue;
                    }
                }
            }
            // a tab without any saved entry before the current one shifts the current position back
            if(pagerPosition > i)
                currentPosition--;
        }
        ItemGroup group = new ItemGroup();
        // The list starts at slot 2, so 2 is subtracted to turn a pager position into a list
        // index.
        currentPosition -= 2;
        group.setCurrentIndex(currentPosition);
        group.setItems(list);
        return group;
    }
}
