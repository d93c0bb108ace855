/*
 * Backs the list of open-tab rows for a TabFragment. Every tab is kept in allTabs, and the list
 * shows either all of them or only those whose url contains a search string. Because visibleTabs
 * points at one of the two lists, an addition or removal made through it must also be applied to
 * allTabs while a search is active. Closing a tab removes its BrowserFragment in a fragment
 * transaction, updates the shared MainActivity.tabHistory and which preview is marked current, and
 * removes the row. The row goes either at once or after a 300 ms fade, and the host is then told
 * through applyTabChanges.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.web.SwipeDirection;

public class TabListAdapter2 extends BaseAdapter {

    private TabFragment host;

    private ArrayList<TabPreview> allTabs;
    private ArrayList<TabPreview> filteredTabs;
    /**
     * Always refers to allTabs or to filteredTabs, never to a list of its own; getCount and
     * getItem read through it.
     */
    private ArrayList<TabPreview> visibleTabs;
    private TabPreview currentItem;
    /**
     * Lowercased search term set by filter; getView uses it to find and colour the matched part of
     * each url.
     */
    private String searchText;
    private ForegroundColorSpan highlightSpan;
    private Context context;
    /**
     * These four hold the views of whichever row getView bound most recently; each call reassigns
     * them.
     */
    private View rowView;
    private ImageView iconView;
    private TextView nameView;
    private View closeView;

    /**
     * Stored on each inflated row with setTag, so a recycled row's child views are found again
     * without findViewById.
     */
    private class TabViewHolder {
        private View row;
        private ImageView icon;
        private TextView name;
        private View close;
    }

    public TabListAdapter2(TabFragment host) {
        this.host = host;
        this.context = host.getContext();
        allTabs = new ArrayList<>();
        filteredTabs = new ArrayList<>();
        visibleTabs = allTabs;
    }

    /**
     * Removes from the live list and, while a search is active, from allTabs too.
     * Reaching zero rows reports that all tabs are closed rather than that one tab was closed.
     */
    final void removeItem(int position) {
        TabPreview removed = visibleTabs.remove(position);
        if (visibleTabs != allTabs) allTabs.remove(removed);
        notifyDataSetChanged();
        if (getCount() == 0) {
            host.applyTabChanges(true);
        } else {
            host.applyTabChanges(false);
        }
    }

    /**
     * The row stays in the list while it fades for 300 ms. RemoveAnimationListener captures the
     * item at position now and removes that item when the animation ends.
     */
    private void animateRemove(final View view, final int position) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.splashfadeout);
        anim.setDuration(300);
        anim.setAnimationListener(new RemoveAnimationListener(this, view, position));
        view.startAnimation(anim);
    }

    /**
     * Each tab is kept if its lowercased url contains the lowercased text, so "News" matches a url
     * containing "news". Empty text matches every url but still shows allTabs, and null returns to
     * all tabs. The result is the size of filteredTabs, which is 0 for null.
     */
    public int filter(String text) {
        filteredTabs.clear();
        if (text != null) {
            // Created once and reused for every highlighted row.
            if (highlightSpan == null) highlightSpan = new ForegroundColorSpan(Color.parseColor("#e61e34"));
            searchText = text.toLowerCase(BrowserViewUtils.locale);
            for (int i = 0; i < allTabs.size(); i++) {
                TabPreview data = allTabs.get(i);
                if (data.getUrl().toLowerCase(BrowserViewUtils.locale).contains(searchText)) {
                    filteredTabs.add(data);
                }
            }
            visibleTabs = !text.isEmpty() ? filteredTabs : allTabs;
        } else {
            showAllTabs();
        }
        notifyDataSetChanged();
        return filteredTabs.size();
    }

    public ArrayList<TabPreview> getVisibleTabs() {
        return visibleTabs;
    }

    /**
     * Does nothing if no fragment carries the row's tag. When history holds a single tab, that tab
     * is not destroyed: it is reset to home and limited to swiping right, yet its row is still
     * removed.
     */
    public void closeTab(int position) {
        String tag = getItem(position).getFragmentTag();
        FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null) {
            return;
        }
        if (MainActivity.tabHistory.size() == 1) {
            BrowserFragment browserFragment = (BrowserFragment) fragment;
            browserFragment.resetToHome(true);
            browserFragment.viewPager.setAllowedSwipeDirection(SwipeDirection.right);
            removeItem(position);
            return;
        }
        // Read before removeEntry, so the else branch can restore this tab as current after a
        // non-current tab is closed.
        String lastTag = MainActivity.tabHistory.getCurrent();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(fragment);
        MainActivity.tabHistory.removeEntry(tag);
        int tabCount = MainActivity.tabHistory.size();
        if (tabCount > 0) {
            // A new current tab is needed if the closed tab was current or only one tab remains.
            // Each visible preview is flagged by comparing its tag with the history's new current
            // tag, and that fragment is shown in the same transaction.
            if (tabCount == 1 || lastTag.equals(tag)) {
                lastTag = MainActivity.tabHistory.getCurrent();
                for (int i = 0; i < visibleTabs.size(); i++) {
                    TabPreview preview = visibleTabs.get(i);
                    preview.setCurrent(preview.getFragmentTag().equals(lastTag));
                }
                transaction.show((BrowserFragment) manager.findFragmentByTag(lastTag));
            } else MainActivity.tabHistory.setCurrent(lastTag);
        }
        // The transaction is queued before removeItem reports the change to the host.
        transaction.commit();
        removeItem(position);
    }

    /**
     * Same steps as closeTab(int), except that the close button's parent row fades out and is
     * removed only when the animation ends.
     */
    public void closeTab(View view, int position) {
        String tag = getItem(position).getFragmentTag();
        FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null) return;
        View parent = (View) view.getParent();
        if (MainActivity.tabHistory.size() == 1) {
            BrowserFragment browserFragment = (BrowserFragment) fragment;
            browserFragment.resetToHome(true);
            browserFragment.viewPager.setAllowedSwipeDirection(SwipeDirection.right);
            animateRemove(parent, position);
            return;
        }
        String lastTag = MainActivity.tabHistory.getCurrent();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(fragment);
        MainActivity.tabHistory.removeEntry(tag);
        int tabCount = MainActivity.tabHistory.size();
        if (tabCount > 0) {
            if (tabCount == 1 || lastTag.equals(tag)) {
                lastTag = MainActivity.tabHistory.getCurrent();
                for (int i = 0; i < visibleTabs.size(); i++) {
                    TabPreview preview = visibleTabs.get(i);
                    preview.setCurrent(preview.getFragmentTag().equals(lastTag));
                }
                transaction.show((BrowserFragment) manager.findFragmentByTag(lastTag));
            } else MainActivity.tabHistory.setCurrent(lastTag);
        }
        transaction.commit();
        animateRemove(parent, position);
    }

    /**
     * Adds to allTabs and, during a search, to the filtered list as well.
     */
    public void addTab(TabPreview tab) {
        if (visibleTabs != allTabs) visibleTabs.add(tab);
        allTabs.add(tab);
    }

    /**
     * Calls release on each visible preview; while a search is active, tabs outside the filter are
     * not released.
     */
    public void resetTabStates() {
        for (int i = 0; i < visibleTabs.size(); i++) {
            visibleTabs.get(i).release();
        }
    }

    /**
     * Does not call notifyDataSetChanged itself; filter calls it after using this for null text.
     */
    public void showAllTabs() {
        visibleTabs = allTabs;
        filteredTabs.clear();
    }

    @Override
    public int getCount() {
        return visibleTabs.size();
    }

    @Override
    public TabPreview getItem(int i) {
        // Returns null for an index at or past the end instead of throwing; getView then leaves
        // the row unbound.
        return i < getCount() ? visibleTabs.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tab_list, parent, false);
            rowView = convertView.findViewById(R.id.tabTable);
            iconView = convertView.findViewById(R.id.tabIcon);
            nameView = convertView.findViewById(R.id.tabName);
            closeView = convertView.findViewById(R.id.tabClose);
            TabViewHolder viewHolder = new TabViewHolder();
            viewHolder.row = rowView;
            viewHolder.icon = iconView;
            viewHolder.name = nameView;
            viewHolder.close = closeView;
            convertView.setTag(viewHolder);
        } else {
            TabViewHolder viewHolder = (TabViewHolder) convertView.getTag();
            rowView = viewHolder.row;
            iconView = viewHolder.icon;
            nameView = viewHolder.name;
            closeView = viewHolder.close;
        }
        // The item being bound, not necessarily the current tab; isCurrent picks the selected or
        // normal style.
        currentItem = getItem(position);
        if (currentItem != null) {
            if (currentItem.isCurrent()) {
                rowView.setBackgroundResource(MainActivity.settings.getThemeAttrResourceId(R.attr.button_style_check));
                nameView.setTextColor(MainActivity.settings.getThemeColor(R.attr.tabSelect));
                nameView.setTypeface(MainActivity.customTypeface, Typeface.BOLD);
            } else {
                rowView.setBackgroundResource(MainActivity.settings.getThemeAttrResourceId(R.attr.button_style_tab));
                nameView.setTextColor(MainActivity.settings.getThemeColor(R.attr.wordColor));
                nameView.setTypeface(MainActivity.customTypeface, Typeface.NORMAL);
            }
            nameView.setText(currentItem.getUrl().isEmpty() ? "about:blank" : currentItem.getUrl());
            final int startIndex;
            // Highlight the matched part of the url while searching
            if (searchText != null) {
                String mainUrl = currentItem.getUrl();
                if (mainUrl != null) {
                    // Example: url "docs/news" with searchText "news" gives startIndex 5 and a
                    // span over characters 5 to 9.
                    startIndex = mainUrl.toLowerCase(BrowserViewUtils.locale).indexOf(searchText);
                    // Holds the length of searchText; the span ends at startIndex + endIndex.
                    int endIndex = searchText.length();
                    if (startIndex > -1) {
                        SpannableStringBuilder str = new SpannableStringBuilder(mainUrl);
                        str.setSpan(highlightSpan, startIndex, startIndex + endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        nameView.setText(str);
                    } else nameView.setText(currentItem.getUrl());
                }
            }
            Bitmap icon = currentItem.getFavicon();
            if (icon != null) {
                iconView.setImageBitmap(icon);
            } else {
                iconView.setImageResource(MainActivity.settings.getThemeAttrResourceId(R.attr.fast));
            }
            // A new listener is attached on every bind, so a recycled row closes the tab at the
            // position it now shows.
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeTab(v, position);
                }
            });
        }
        return convertView;
    }
}
