/*
 * Shows browsing-history entries in a list, putting a date header above entries whose date-shown
 * flag is set and labelling it "today", "yesterday" or the entry's own day string. The caller
 * appends entries through addItem, and getView draws them, colouring the first match of the
 * current search query in each title. Deleting a row fades it out, then, posted to the row,
 * removes the entry from the history database and from the list and refreshes. removeItem hands a
 * deleted entry's header to the next entry so its group keeps a header. The today and yesterday
 * strings are worked out once, at construction.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.database.BrowseDatabase;
import net.belvavio.browses.model.SiteIcon;
import net.belvavio.browses.utils.BrowserViewUtils;

public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<SiteIcon> items;
    private final BrowseDatabase historyDatabase;
    /**
     * An empty query turns highlighting off in getView; the value must not be null, since getView
     * calls isEmpty on it.
     */
    private String searchQuery = "";
    /**
     * Holds whichever entry getView bound last; it is reassigned on every call.
     */
    private SiteIcon currentItem;
    /**
     * These row views are shared fields reloaded from the row's holder at each getView call, so
     * they only point at the row being bound during that call.
     */
    private LinearLayout dateVisibleLayout, deleteLayout;
    private TextView dateView, titleView, urlView;
    private ImageView imageView;
    /**
     * Both are formatted with dateFormat in the constructor and compared as strings with each
     * entry's getDay value.
     */
    private String todayDate, yesterdayDate;
    private final SimpleDateFormat dateFormat;
    /**
     * One span instance is reused for every highlighted title.
     */
    private final ForegroundColorSpan highlightSpan;

    public HistoryAdapter(Context context, BrowseDatabase historyDatabase) {
        this.context = context;
        // Each single call on the list is synchronized on the list itself.
        items = Collections.synchronizedList(new ArrayList<>());
        this.historyDatabase = historyDatabase;
        highlightSpan = new ForegroundColorSpan(Color.parseColor("#e61e34"));
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", BrowserViewUtils.locale);
        
        todayDate = dateFormat.format(new Date());
        
        Calendar calendar = Calendar.getInstance();
        // Calendar carries the change across month and year borders, so on the first of a month
        // this yields the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        yesterdayDate = dateFormat.format(calendar.getTime());
    }

    /**
     * The list is not redrawn here; the caller must call notifyDataSetChanged.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Takes effect at the next getView call; nothing is redrawn here.
     */
    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    public void addItem(SiteIcon item) {
        items.add(item);
    }

    public void removeItem(int position) {
        // If the deleted entry carries the date header and an entry follows it, the flag moves
        // there: deleting position 3 with a header makes position 4 show one. The position must be
        // valid, as getItem returns null otherwise.
        if(getItem(position).isDateShown()) {
            if(items.size() > position + 1) {
                getItem(position + 1).setDateShown(true);
            }
        }

        // The database row is deleted by the entry's id before the entry leaves the list;
        // redrawing is left to the caller.
        historyDatabase.deleteHistory(String.valueOf(getItem(position).getId()));
        items.remove(position);
    }

    public void animateRemoval(final int position, final View view) {
        // The item is taken at the tap, so a removal that ends after another one still finds it.
        final SiteIcon item = getItem(position);
        // The row fades out with the splashfadeout animation, and the entry is removed only when
        // it ends.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.splashfadeout);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // unused
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted rather than run inside the animation callback, so the list
                // changes after the animation finishes. The item's current index is used, as
                // the list may have shifted since the tap.
                view.post(() -> {
                    int index = items.indexOf(item);
                    if (index >= 0) removeItem(index);
                    // The list is refreshed even when the entry was already gone.
                    notifyDataSetChanged();
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // unused
            }
        });

        view.startAnimation(anim);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SiteIcon getItem(int position) {
        // Returns null instead of throwing for an out-of-range position or a null entry; every
        // exception from the lookup is swallowed.
        SiteIcon item = null;
        try {
            if(items.get(position) != null) {
                item = items.get(position);
            }
        }catch (Exception e) {
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids don't identify entries.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        // A new row is inflated with the app typeface, if one is set, and its child views go into
        // a holder on the row's tag so recycled rows skip findViewById.
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.history_list, parent, false);
            Typeface typeface = MainActivity.customTypeface;
            if (typeface != null) {
                BrowserViewUtils.applyTypeface(v, typeface);
            }

            dateVisibleLayout = v.findViewById(R.id.history_date_visible);
            dateView = v.findViewById(R.id.history_date);
            titleView = v.findViewById(R.id.history_title);
            urlView = v.findViewById(R.id.history_url);
            imageView = v.findViewById(R.id.history_image);
            deleteLayout = v.findViewById(R.id.history_delete);

            HistoryAdapter.HistoryViewHolder viewHolder = new HistoryAdapter.HistoryViewHolder();
            viewHolder.titleView = titleView;
            viewHolder.urlView = urlView;
            viewHolder.imageView = imageView;
            viewHolder.deleteLayout = deleteLayout;
            viewHolder.dateView = dateView;
            viewHolder.dateVisibleLayout = dateVisibleLayout;
            v.setTag(viewHolder);
        } else {
            HistoryAdapter.HistoryViewHolder viewHolder = (HistoryAdapter.HistoryViewHolder) v.getTag();

            titleView = viewHolder.titleView;
            urlView = viewHolder.urlView;
            imageView = viewHolder.imageView;
            deleteLayout = viewHolder.deleteLayout;
            dateView = viewHolder.dateView;
            dateVisibleLayout = viewHolder.dateVisibleLayout;
        }

        currentItem = getItem(position);
        if(currentItem != null) {
            // Only entries flagged as date-shown get a visible header; the rest hide it with GONE
            // so it takes no space.
            if(currentItem.isDateShown()) {
                dateVisibleLayout.setVisibility(View.VISIBLE);
                
                if(todayDate.equals(currentItem.getDay())) {
                    dateView.setText(context.getString(R.string.today));
                } else if(yesterdayDate.equals(currentItem.getDay())) {
                    dateView.setText(context.getString(R.string.yesterday));
                } else {
                    dateView.setText(currentItem.getDay());
                }
            } else {
                dateVisibleLayout.setVisibility(View.GONE);
            }

            if(!searchQuery.isEmpty()) {
                // Name and query are lower-cased with the app locale before the search. The span
                // uses offsets from the lower-cased string on the original name.
                int index = currentItem.getName().toLowerCase(BrowserViewUtils.locale).indexOf(searchQuery.toLowerCase(BrowserViewUtils.locale));
                // Example: name "News Page" and query "page" give index 5 and length 4, so "Page"
                // is coloured.
                int length = searchQuery.length();
                if(index > -1) {
                    Spannable itemTitle = new SpannableStringBuilder(currentItem.getName());
                    itemTitle.setSpan(highlightSpan, index, index + length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleView.setText(itemTitle);
                } else {
                    titleView.setText(currentItem.getName());
                }
            } else {
                titleView.setText(currentItem.getName());
            }

            urlView.setText(currentItem.getUrl());
            // Without a cached icon, loadIcon is asked to fetch it and is handed this adapter; the
            // image view is not set in this branch.
            if(currentItem.getIcon() != null) {
                imageView.setImageBitmap(currentItem.getIcon());
            } else {
                currentItem.loadIcon(currentItem.getUrl(), this);
            }

            // The delete button's grandparent is the view that fades out; the position captured
            // here only picks the entry at tap time.
            deleteLayout.setOnClickListener(v1 -> animateRemoval(position, (View) v1.getParent().getParent()));
        }

        return v;
    }

    /**
     * Holds the six child views of one row, stored as the row's tag.
     */
    private class HistoryViewHolder {
        private TextView titleView, urlView, dateView;
        private ImageView imageView;
        private LinearLayout deleteLayout, dateVisibleLayout;
    }
}
