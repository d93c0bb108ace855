/*
 * Renders font entries as list rows showing a name and an optional second line, highlighting the
 * row whose URL equals the selected key. Callers append or remove items, and rows are recycled
 * through a tag holder.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.model.FontSpec;

public class SetListAdapter extends BaseAdapter {
    /**
     * Compared with each item's URL in getView; when it is null, the name styling stays as the
     * recycled row last had it.
     */
    private String selectedKey;
    private TextView nameView, dataView;
    private Context context;
    private FontSpec currentItem;
    private ArrayList<FontSpec> items;
    /**
     * Read only when a row is first inflated, so recycled rows keep the visibility they were
     * created with.
     */
    private boolean showData;
    public SetListAdapter(Context context)
    {
        super();
        this.context = context;
        items = new ArrayList<>();
    }
    public String getSelectedKey() { return selectedKey; }
    /**
     * The index must be in range, or ArrayList throws.
     */
    public void removeItem(int position) {
        items.remove(position);
    }
    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }
    public void addItems(ArrayList<FontSpec> list) {
        items.addAll(list);
    }

    public void addItem(FontSpec item) {
        items.add(item);
    }
    public void setShowData(boolean showData) {this.showData = showData;}
    public void clearItems() {
        items.clear();
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public FontSpec getItem(int position) {
        FontSpec fontSpec = null;
        try {
            // Out-of-range positions return null rather than throwing.
            if (items.get(position) != null) fontSpec = items.get(position);
        } catch (Exception ignored) {
        }
        return fontSpec;
    }
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.set_list, viewGroup, false);
            nameView = view.findViewById(R.id.setName);
            dataView = view.findViewById(R.id.setData);
            // The app-wide typeface, if set, becomes the default for both lines.
            if (MainActivity.customTypeface != null) {
                nameView.setTypeface(MainActivity.customTypeface);
                dataView.setTypeface(MainActivity.customTypeface);
            }
            if (showData) dataView.setVisibility(View.VISIBLE);
            SetHolder favorHolder = new SetHolder();
            favorHolder.nameView = nameView; favorHolder.dataView = dataView;
            view.setTag(favorHolder);
        } else {
            SetHolder favorHolder = (SetHolder) view.getTag();
            nameView = favorHolder.nameView; dataView = favorHolder.dataView;
        }
        currentItem = getItem(position);
        if (currentItem != null) {
            // An item's own typeface replaces the default for its name, so the name is drawn in
            // that face.
            if (currentItem.getTypeface() != null) nameView.setTypeface(currentItem.getTypeface());
            if (selectedKey != null) {
                if (selectedKey.equals(currentItem.getUrl())) {
                    // The selected row is bold in a fixed colour. Other rows go back to normal
                    // weight and the theme's icon text colour, which undoes any highlight left on
                    // a recycled row.
                    nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
                    nameView.setTextColor(Color.parseColor("#ca4e57"));
                } else {
                    nameView.setTypeface(nameView.getTypeface(), Typeface.NORMAL);
                    nameView.setTextColor(MainActivity.settings.getThemeColor(R.attr.iconText));
                }
            }
            nameView.setText(currentItem.getName());
            // The alias fills the second line, which is visible only if showData was true when the
            // row was made.
            dataView.setText(currentItem.getAlias());
        }
        return view;
    }
    private class SetHolder {
        private TextView nameView, dataView;
    }
}
