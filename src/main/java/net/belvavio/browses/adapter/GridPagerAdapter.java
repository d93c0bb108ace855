/*
 * Supplies a ViewPager with pages that are each a GridView of tab previews, and each grid's
 * adapter is a TabListAdapter. setPages replaces the whole page list and notifies the pager, and
 * getItemPosition reports every page as changed, so all pages are then built again. When a page is
 * built, its first preview is checked: if its thumbnail has not been requested yet, the thumbnail
 * is loaded from the fragment found by the preview's tag and the shared preview cache. A favicon
 * is also loaded unless that fragment is on the home page.
 */
package net.belvavio.browses.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.model.TabPreview;
import net.belvavio.browses.web.BrowserFragment;

public class GridPagerAdapter extends PagerAdapter {

    private List<GridView> pages = new ArrayList<>();
    private FragmentManager pageManager;

    public GridPagerAdapter(FragmentManager pageManager) {
        this.pageManager = pageManager;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Always reports that the position changed, so every page is rebuilt after notifyDataSetChanged().
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Only the grid's first item is checked, so only that preview gets its thumbnail and
        // favicon started here.
        TabPreview item = getGrid(position).getItem(0);
        if (item != null && !item.isThumbnailRequested()) {
            BrowserFragment fragment = (BrowserFragment) pageManager.findFragmentByTag(item.getFragmentTag());
            item.loadThumbnail(fragment, MainActivity.previewCache, getGrid(position));
            if (!fragment.getCurrentUrl().equals("home")) {
                item.loadFavicon(fragment.getCurrentUrl(), fragment.webView, getGrid(position));
            }
        }
        GridView view = pages.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setPages(List<GridView> gridViews) {
        pages = gridViews;
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page key returned by instantiateItem is the GridView itself, so identity is the
        // whole test.
        return arg0 == arg1;
    }

    public TabListAdapter getGrid(int pagerPosition) {
        return (TabListAdapter) pages.get(pagerPosition).getAdapter();
    }

    public void removePage(int pagerPosition) {
        // An index past the end is ignored. The pager is not notified here, so the count it holds
        // changes only on a later notifyDataSetChanged or setPages.
        if (pages.size() > pagerPosition) {
            pages.remove(pagerPosition);
        }
    }

    public void refreshAll() {
        for (int i = 0; i < pages.size(); i++) {
            getGrid(i).refreshAll();
        }
    }
}
