/*
 * Backs one page of a tab grid: it shows a slice of a shared tab preview list and handles closing
 * tabs. setPage copies the slice into pageItems and keeps a reference to the full list, which
 * closing later edits. A close tap either removes the tab's fragment and history entry or resets a
 * lone last tab to home. animateClose then fades the cell, removes the tab from both lists and
 * tells the host which tab to select. getView recycles cells through a tag holder.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.TabFragment;
import net.belvavio.browses.model.TabPreview;
import net.belvavio.browses.utils.ThemeApplier;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.web.SwipeDirection;

public class TabListAdapter extends BaseAdapter {
    private View closeView;
    private TabFragment host;
    private ImageView thumbView, iconView;
    private TextView titleView;
    private TabPreview currentItem;
    /**
     * pageItems is this page's slice. items is the caller's full list, held by reference, so
     * removals made here change it for the host too.
     */
    private ArrayList<TabPreview> pageItems, items;
    /**
     * Zero, the default, leaves the thumbnail height as inflated.
     */
    private float scale = 0.0f;
    private Context context;
    public TabListAdapter(TabFragment host)
    {
        super();
        this.host = host;
        context = host.getContext();
        pageItems = new ArrayList<>();
    }
    /**
     * closing is an index into pageItems; select is passed on to the host's selectTab.
     */
    private void animateClose(final View view, final int closing, boolean select) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.splashfadeout);
        // Overrides the animation's own duration with 500 ms.
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // The list edits are posted to the view's queue, so they run after the animation
                // callback returns.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Closing targets the tapped item; a missing index skips the
                        // shared list and tab selection.
                        int lastPosition = items.indexOf(pageItems.get(closing));
                        pageItems.remove(closing);
                        if (lastPosition >= 0) {
                            items.remove(lastPosition);
                            host.selectTab(lastPosition, select);
                        }
                        // When no tabs are left, the host is told to apply tab changes.
                        if (items.size() == 0) host.applyTabChanges(true);
                    }
                });
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(animation);
    }

    /**
     * Calls release on every preview in this page; entries of the full list outside the page are
     * untouched.
     */
    public void refreshAll() {
        for (int i = 0; i < pageItems.size(); i++){
            pageItems.get(i).release();
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Appends entries from position * pagesize for up to pagesize more, stopping at the list end,
     * and does not clear earlier entries. For example, with 14 items, pagesize 6 and position 2,
     * start is 12, so only indices 12 and 13 are added.
     */
    public void setPage(ArrayList<TabPreview> items, int pagesize, int position) {
        this.items = items;
        int start = position * pagesize;
        int limit = pagesize + start;
        while (start < items.size() && start < limit) {
            pageItems.add(items.get(start));
            start++;
        }
    }

    @Override
    public int getCount() {
        return pageItems.size();
    }
    @Override
    public TabPreview getItem(int position) {
        TabPreview tabPreview = null;
        try {
            // Out-of-range positions give null.
            if (pageItems.get(position) != null) tabPreview = pageItems.get(position);
        } catch (Exception ignored) {}
        return tabPreview;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.tab_new, viewGroup, false);
            thumbView = view.findViewById(R.id.tabImage);
            iconView = view.findViewById(R.id.tabIcon);
            titleView = view.findViewById(R.id.tabName);
            closeView = view.findViewById(R.id.tabClose);
            // The height is scaled once at inflation, so recycled cells are not scaled twice. For
            // example, a 200-pixel height with scale 0.75 becomes 150.
            if (scale > 0) {
                ViewGroup.LayoutParams lp = thumbView.getLayoutParams();
                lp.height *= scale;
            }
            // In contrast mode the theme applier is run on the thumbnail.
            if (MainActivity.contrastMode) new ThemeApplier().apply(thumbView, true);

            if (MainActivity.customTypeface != null) titleView.setTypeface(MainActivity.customTypeface);
            TabHolder tabHolder = new TabHolder();
            tabHolder.thumbView = thumbView; tabHolder.iconView = iconView; tabHolder.titleView = titleView;
            tabHolder.closeView = closeView;
            view.setTag(tabHolder);
        } else {
            TabHolder tabHolder = (TabHolder) view.getTag();
            thumbView = tabHolder.thumbView; iconView = tabHolder.iconView; titleView = tabHolder.titleView; closeView = tabHolder.closeView;
        }
        // each cell shows its own item
        currentItem = getItem(position);
        if (currentItem != null){
            // The current tab's title uses the tab-select colour in bold; other titles use the
            // icon text colour at normal weight.
            if (currentItem.isCurrent()){
                titleView.setTextColor(MainActivity.settings.getThemeColor(R.attr.tabSelect));
                titleView.setTypeface(MainActivity.customTypeface, Typeface.BOLD);
            } else {
                titleView.setTextColor(MainActivity.settings.getThemeColor(R.attr.iconText));
                titleView.setTypeface(MainActivity.customTypeface, Typeface.NORMAL);
            }
            // An empty URL is shown as about:blank.
            if (!currentItem.getUrl().isEmpty()) titleView.setText(currentItem.getUrl());
            else titleView.setText("about:blank");
            Bitmap icon = currentItem.getFavicon();
            // Without a favicon, the theme's fallback icon resource is shown.
            if (icon != null) iconView.setImageBitmap(icon);
            else {
                iconView.setImageResource(MainActivity.settings.getThemeAttrResourceId(R.attr.fast));
            }
            thumbView.setImageBitmap(currentItem.getThumbnail());
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab is found by its fragment tag; if no fragment has that tag, the tap
                    // does nothing.
                    final String key = getItem(position).getFragmentTag();
                    FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
                    Fragment tabFragment = manager.findFragmentByTag(key);
                    if (tabFragment != null) {
                        // The cell that is animated is two levels above the close button.
                        final View parent = (View) v.getParent().getParent();
                        // With one tab left in history, the fragment is kept and reset to home,
                        // only right swipes stay allowed, and no new tab is selected.
                        if (MainActivity.tabHistory.size() == 1) {
                            BrowserFragment f = (BrowserFragment) tabFragment;
                            f.resetToHome(true);
                            f.viewPager.setAllowedSwipeDirection(SwipeDirection.right);
                            animateClose(parent, position, false);
                        } else {
                            boolean changed = false;
                            String under = MainActivity.tabHistory.getCurrent();
                            // The fragment removal and any show of the next current tab go into
                            // one transaction, which is committed before the fade starts.
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.remove(tabFragment);
                            MainActivity.tabHistory.removeEntry(key);
                            int size = MainActivity.tabHistory.size();
                            if (size > 0) {
                                // If the closed tab was current, or only one remains, the new
                                // current tab is shown and marked ready; otherwise the previous
                                // current tab is restored.
                                if (size == 1 || under.equals(key)) {
                                    String current = MainActivity.tabHistory.getCurrent();
                                    // Every preview in the full list has its current flag
                                    // recomputed against the new current tag.
                                    for (int i = 0; i < items.size(); i++) {
                                        TabPreview o = items.get(i);
                                        o.setCurrent(o.getFragmentTag().equals(current));
                                    }
                                    transaction.show((BrowserFragment) manager.findFragmentByTag(current));
                                    changed = true;
                                } else {
                                    // Makes the tab that was current before the removal current
                                    // again.
                                    MainActivity.tabHistory.setCurrent(under);
                                }
                            }
                            transaction.commit();
                            // changed is passed as select, telling selectTab whether a new current
                            // tab was shown.
                            animateClose(parent, position, changed);
                        }
                    }
                }
            });
        }
        return view;
    }
    private class TabHolder {
        private ImageView thumbView, iconView;
        private TextView titleView;
        private View closeView;
    }
}
