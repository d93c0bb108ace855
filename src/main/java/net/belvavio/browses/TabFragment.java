package net.belvavio.browses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browses.adapter.GridPagerAdapter;
import net.belvavio.browses.adapter.TabListAdapter;
import net.belvavio.browses.adapter.TabListAdapter2;
import net.belvavio.browses.model.TabPreview;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.web.BrowserFragment;

/**
 * Tab switcher page (code 11). In grid mode every tab is one pager page with its thumbnail
 * (GridPagerAdapter over TabListAdapter pages); in list mode the tabs are rows of TabListAdapter2,
 * which the search of the overlay panel filters. The mode is kept in the pref "tab_system" (true
 * = list). Tapping a tab shows it and closes the page.
 */
public class TabFragment extends Fragment {
    public View headerView;
    public View footerView;
    public View toolbarView;
    public View contentView;

    private View rootView;
    private TextView countView;
    private TextView modeButton;
    private ViewPager tabPager;
    private ListView tabList;
    private GridPagerAdapter gridAdapter;
    private TabListAdapter2 listAdapter;
    private ArrayList<TabPreview> previews = new ArrayList<>();

    public TabFragment() {
    }

    private boolean isListMode() {
        return MainActivity.settings.getBoolean("tab_system", false);
    }

    /**
     * Builds one preview per open tab, in tab history order; the current tab is marked by its
     * ready flag. Both adapters are refilled, and the previews of the last build are released.
     */
    private void loadTabs() {
        // The old previews stay alive until the new adapters replace them and are released only at
        // the end.
        ArrayList<TabPreview> oldPreviews = previews;
        previews = new ArrayList<>();
        FragmentManager manager = MainActivity.fragmentManager;
        String current = MainActivity.tabHistory.getCurrent();
        List<String> tags = MainActivity.tabHistory.getHistory();
        for (int i = 0; i < tags.size(); i++) {
            BrowserFragment fragment = (BrowserFragment) manager.findFragmentByTag(tags.get(i));
            // Tags with no fragment are skipped, so there can be fewer previews than
            // tabHistory.size(), which the counters use.
            if (fragment == null) continue;
            TabPreview preview = new TabPreview();
            preview.setFragmentTag(tags.get(i));
            preview.setUrl(fragment.getCurrentUrl());
            preview.setTitle(fragment.webView != null ? fragment.webView.getTitle() : null);
            preview.setCurrent(tags.get(i).equals(current));
            previews.add(preview);
        }

        listAdapter = new TabListAdapter2(this);
        List<GridView> pages = new ArrayList<>();
        for (int i = 0; i < previews.size(); i++) {
            TabPreview preview = previews.get(i);
            listAdapter.addTab(preview);
            GridView page = new GridView(getContext());
            page.setNumColumns(1);
            page.setVerticalScrollBarEnabled(false);
            page.setOverScrollMode(View.OVER_SCROLL_NEVER);
            final TabListAdapter pageAdapter = new TabListAdapter(this);
            // Each pager page is a one-column grid. Its click handler always takes item 0,
            // whichever cell was tapped.
            pageAdapter.setPage(previews, 1, i);
            page.setAdapter(pageAdapter);
            page.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TabPreview item = pageAdapter.getItem(0);
                    if (item != null) switchToTab(item.getFragmentTag());
                }
            });
            pages.add(page);
        }
        tabList.setAdapter(listAdapter);
        gridAdapter = new GridPagerAdapter(MainActivity.fragmentManager);
        gridAdapter.setPages(pages);
        tabPager.setAdapter(gridAdapter);
        int currentIndex = indexOfCurrent();
        // -1 when no preview is marked current; the pager and list then stay at the start.
        if (currentIndex >= 0) {
            tabPager.setCurrentItem(currentIndex, false);
            tabList.setSelection(currentIndex);
        }
        // The grid pages load their favicons when instantiated; the list rows load theirs here.
        if (isListMode()) {
            for (int i = 0; i < previews.size(); i++) {
                TabPreview preview = previews.get(i);
                BrowserFragment fragment = (BrowserFragment) manager.findFragmentByTag(preview.getFragmentTag());
                // The home page has no favicon to load.
                if (!"home".equals(preview.getUrl()))
                    preview.loadFavicon(preview.getUrl(), fragment.webView, listAdapter);
            }
        }
        for (int i = 0; i < oldPreviews.size(); i++) oldPreviews.get(i).release();
        showMode(isListMode());
        updateCount();
    }

    private int indexOfCurrent() {
        for (int i = 0; i < previews.size(); i++) {
            if (previews.get(i).isCurrent()) return i;
        }
        return -1;
    }

    private void showMode(boolean list) {
        tabList.setVisibility(list ? View.VISIBLE : View.GONE);
        tabPager.setVisibility(list ? View.GONE : View.VISIBLE);
        modeButton.setText(list ? R.string.tab_grid : R.string.tab_list);
    }

    private void updateCount() {
        int count = MainActivity.tabHistory.size();
        countView.setText(getString(R.string.tab_count, count));
        // Formatted with the app's locale so the digits match the rest of the interface.
        MainActivity.tabCountText.setText(String.format(BrowserViewUtils.locale, "%d", count));
    }

    private void closeSwitcher() {
        MainActivity.removeAllNonWebFragments(MainActivity.fragmentManager, MainActivity.fragmentManager.beginTransaction());
    }

    /**
     * Hides the current tab, shows the one with this tag and makes it current, then closes the
     * page.
     */
    private void switchToTab(String tag) {
        FragmentManager manager = MainActivity.fragmentManager;
        String current = MainActivity.tabHistory.getCurrent();
        // Tapping the current tab only closes the page.
        if (!tag.equals(current)) {
            Fragment next = manager.findFragmentByTag(tag);
            if (next != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                Fragment previous = manager.findFragmentByTag(current);
                if (previous != null) transaction.hide(previous);
                transaction.show(next);
                transaction.commit();
                // The history is updated at once, although commit runs the transaction later.
                MainActivity.tabHistory.setCurrent(tag);
            }
        }
        closeSwitcher();
    }

    /**
     * Called by a grid page after its tab was closed: drops the page at that position and, when
     * the closed tab was current, redraws the pages so the new current tab is marked.
     */
    public void selectTab(int position, boolean select) {
        gridAdapter.removePage(position);
        gridAdapter.notifyDataSetChanged();
        if (select) {
            // Every grid is redrawn so the current mark moves to the new current tab.
            for (int i = 0; i < gridAdapter.getCount(); i++) gridAdapter.getGrid(i).notifyDataSetChanged();
            int currentIndex = indexOfCurrent();
            if (currentIndex >= 0) tabPager.setCurrentItem(currentIndex, false);
        }
        applyTabChanges(false);
    }

    /**
     * Refreshes the tab counters after a close. When no row is left (the last tab was reset to
     * its home page rather than removed), the page closes and shows that tab.
     */
    public void applyTabChanges(boolean allClosed) {
        updateCount();
        if (allClosed) closeSwitcher();
    }

    /**
     * Refreshes the title and favicon of the tab with this tag when its page reports them.
     */
    public void updateTitle(String title, String tabTag) {
        // rootView is null once the view is destroyed, so late reports are ignored.
        if (tabTag == null || rootView == null) return;
        for (int i = 0; i < previews.size(); i++) {
            TabPreview preview = previews.get(i);
            if (!tabTag.equals(preview.getFragmentTag())) continue;
            preview.setTitle(title);
            BrowserFragment fragment = (BrowserFragment) MainActivity.fragmentManager.findFragmentByTag(tabTag);
            if (fragment == null) return;
            preview.setUrl(fragment.getCurrentUrl());
            // Clears the flag so loadFavicon fetches the icon again for the new URL.
            preview.setFaviconRequested(false);
            Object target = listAdapter;
            if (!isListMode()) {
                int page = previews.indexOf(preview);
                // After selectTab has removed pages, a preview's index can pass the page count;
                // the list adapter is then the target.
                if (page < gridAdapter.getCount()) target = gridAdapter.getGrid(page);
            }
            preview.loadFavicon(fragment.getCurrentUrl(), fragment.webView, target);
            return;
        }
    }

    public int getTabCount() {
        return MainActivity.tabHistory.size();
    }

    /**
     * Filters the list by url; in grid mode the list is shown while searching. Returns the match
     * count.
     */
    public int searchTabs(String query) {
        // Shows the list without changing the "tab_system" pref, so showViews restores the chosen
        // mode.
        showMode(true);
        return listAdapter.filter(query);
    }

    public void resetSearch() {
        listAdapter.filter(null);
    }

    /**
     * Rebuilds the tabs in the page's own mode, e.g. after a search closed tabs from the list.
     */
    public void showViews() {
        if (rootView != null) loadTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_switcher, container, false);
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(rootView, MainActivity.customTypeface);
        // Decremented in onDestroyView; the two must stay paired.
        MainActivity.extraFragments++;
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The page consumes every touch so none reach the tab underneath.
                return true;
            }
        });
        headerView = rootView.findViewById(R.id.tabHeader);
        footerView = rootView.findViewById(R.id.tabFooter);
        toolbarView = rootView.findViewById(R.id.tabToolbar);
        contentView = rootView.findViewById(R.id.tabContent);
        countView = rootView.findViewById(R.id.tabCount);
        modeButton = rootView.findViewById(R.id.tabModeButton);
        tabPager = rootView.findViewById(R.id.tabPager);
        tabList = rootView.findViewById(R.id.tabListView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSwitcher();
            }
        });
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggled before loadTabs, which reads the pref to pick the mode.
                MainActivity.settings.putBoolean("tab_system", !isListMode());
                loadTabs();
            }
        });
        rootView.findViewById(R.id.tabSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMode(true);
                MainActivity.activeInstance.showTabOverlay(TabFragment.this);
            }
        });
        rootView.findViewById(R.id.tabNewButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page closes before the new tab opens.
                closeSwitcher();
                MainActivity.activeInstance.openNewTab(null, false, true);
            }
        });
        tabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TabPreview item = listAdapter.getItem(position);
                if (item != null) switchToTab(item.getFragmentTag());
            }
        });
        // Run here, after the views exist, because loadTabs fills them and needs the context for
        // the grid pages.
        loadTabs();
    }

    @Override
    public void onDestroyView() {
        MainActivity.extraFragments--;
        // Cleared first, so the search panel closing below does not rebuild the tabs.
        View root = rootView;
        rootView = null;
        if (MainActivity.overlayPanel != null && MainActivity.overlayPanel.getFragment() == this)
            MainActivity.activeInstance.closeOverlay();
        // The adapters are detached before their state is reset and the views recycled.
        tabPager.setAdapter(null);
        tabList.setAdapter(null);
        gridAdapter.refreshAll();
        listAdapter.resetTabStates();
        BrowserUtils.recycleView(root);
        super.onDestroyView();
    }
}
