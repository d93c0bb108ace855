/*
 * Serves a fixed list of prebuilt views as ViewPager pages, attaching and detaching the same view
 * objects as pages come and go.
 */
package net.belvavio.browses.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import androidx.viewpager.widget.PagerAdapter;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.utils.BrowserViewUtils;

public class ViewPagerAdapter extends PagerAdapter {
    /**
     * Pages appear in insertion order, and position indexes this list.
     */
    private List<View> views;
    public ViewPagerAdapter() {
        views = new ArrayList<>();
    }
    // page count
    @Override
    public int getCount() {
        return views.size();
    }
    // POSITION_NONE: pages are always rebuilt
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }
    // instantiate page
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // The custom typeface is applied again each time a page is attached.
        if (MainActivity.customTypeface != null) BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
        container.addView(view, null);
        return view;
    }
    // destroy page
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in the list, so it can be attached again later.
        container.removeView((View)object);
    }
    // page view matches its key object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Appends a page without notifying the pager of the change.
     */
    public void addView(View adapterView) {
        views.add(adapterView);
    }
}
