package net.belvavio.browses.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager whose pages are the bookmark grid pages, one HomeGridAdapter per page.
 */
public class BookmarkPagerAdapter extends PagerAdapter {

    private List<GridView> pages = new ArrayList<>();

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Always reports that the position changed, so every page is rebuilt after notifyDataSetChanged().
        return POSITION_NONE;
    }

    /**
     * Adds the stored grid itself rather than a new view; destroyItem removes that same instance,
     * and isViewFromObject relies on the two being one object.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView view = pages.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key object, so identity is the whole test.
        return view == object;
    }

    /**
     * The list is kept by reference, so clearPages() empties the caller's list too.
     */
    public void setPages(List<GridView> gridViews) {
        pages = gridViews;
        notifyDataSetChanged();
    }

    /**
     * Unlike setPages, this does not call notifyDataSetChanged().
     */
    public void clearPages() {
        pages.clear();
    }

    /**
     * Returns null for an index outside the pages.
     */
    public GridView getGrid(int pagerPosition) {
        if (pagerPosition < 0 || pagerPosition >= pages.size()) return null;
        return pages.get(pagerPosition);
    }

    public HomeGridAdapter getGridAdapter(int pagerPosition) {
        GridView grid = getGrid(pagerPosition);
        // Assumes every page grid is backed by a HomeGridAdapter; a grid without an adapter yields
        // null.
        return grid == null ? null : (HomeGridAdapter) grid.getAdapter();
    }

    /**
     * An out-of-range index is ignored rather than thrown.
     */
    public void removePage(int pagerPosition) {
        // Does not notify the pager; the page count it sees changes only after
        // notifyDataSetChanged().
        if (pagerPosition >= 0 && pages.size() > pagerPosition) {
            pages.remove(pagerPosition);
        }
    }
}
