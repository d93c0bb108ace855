/*
 * Shows a removable list of named site entries in a RecyclerView, each row with a title, a close
 * button and a coloured level badge. Tapping close fades the row out. removeItem then deletes the
 * entry from the list and from the store chosen by permissionType. Items are added in bulk without
 * notification, while clearing and removal do notify the RecyclerView.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.database.AdBlockDatabase;
import net.belvavio.browses.model.NamedLink;
import net.belvavio.browses.utils.BrowserViewUtils;

public class SiteListAdapter extends RecyclerView.Adapter<SiteListAdapter.SiteHolder> {
    private final ArrayList<NamedLink> items = new ArrayList<>();
    /**
     * Selects the store removeItem deletes from: "allow" and "custom" go to the listener, "geo" to
     * WebView geolocation permissions and "pw" to the history database. Any other value removes
     * the entry from the list only.
     */
    private String permissionType;
    private AdBlockDatabase.AllowCustomDatabase listener;

    // item count
    @Override
    public int getItemCount() {
        return items.size();
    }

    public void animateRemove(View view, SiteHolder holder) {
        // The row fades out first; the item is removed only when the animation ends.
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.splashfadeout);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The position is read when the fade ends, so rows that shifted since bind time
                // still remove their own item.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) removeItem(position);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    public void setPermissionType(String permissionType) {
        this.permissionType = permissionType;
    }

    public void addItems(ArrayList<NamedLink> items) {
        // No notify call follows, so the RecyclerView sees the new items only after a later
        // refresh.
        this.items.addAll(items);
    }

    // bind holder
    @Override
    public void onBindViewHolder(final SiteHolder holder, final int position) {
        final NamedLink item = items.get(position);
        holder.titleView.setText(item.getTitle());
        // The listener captures the holder rather than the position, so the removal looks up the
        // current position later.
        holder.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateRemove(v, holder);
            }
        });
        // The link's URL field carries a level: "1" paints the badge one fixed colour, and any
        // other value another. A null value leaves the badge background as it was bound before.
        String level = item.getUrl();
        if (level != null) {
            GradientDrawable gd = new GradientDrawable();
            // Rounded corners of 6 dp, converted to pixels by the settings helper.
            gd.setCornerRadius(MainActivity.settings.dpToPx(6));
            gd.setColor(Color.parseColor(level.equals("1") ? "#99cc00" : "#ca4e57"));
            holder.trafficView.setBackground(gd);
        }
    }

    public void setListener(AdBlockDatabase.AllowCustomDatabase listener) {
        this.listener = listener;
    }

    // create holder
    @Override
    public SiteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simplay_list, parent, false);
        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(v, MainActivity.customTypeface);
        }
        return new SiteHolder(v);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public ArrayList<NamedLink> getItems() {
        return items;
    }

    public void removeItem(int position) {
        // The title is the key passed to each store's delete. permissionType must be set before
        // this runs, because equals is called on it.
        String item = items.get(position).getTitle();
        if (permissionType.equals("allow"))
            listener.deleteAllow(item);
        else if (permissionType.equals("custom"))
            listener.deleteCustom(item);
        else if (permissionType.equals("geo"))
            GeolocationPermissions.getInstance().clear(item);
        else if (permissionType.equals("pw"))
            MainActivity.historyDb.deleteAuto(item);
        items.remove(position);
        // Shrinks the backing array after each removal.
        items.trimToSize();
        // Only the removed row is notified, so the following rows animate up instead of the whole
        // list rebinding.
        notifyItemRemoved(position);
    }

    public String getPermissionType() {
        return permissionType;
    }

    class SiteHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View closeView, trafficView;

        SiteHolder(View aView) {
            super(aView);
            titleView = aView.findViewById(R.id.tabName);
            closeView = (FrameLayout) aView.findViewById(R.id.tabClose);
            trafficView = aView.findViewById(R.id.traffic);
        }
    }
}
