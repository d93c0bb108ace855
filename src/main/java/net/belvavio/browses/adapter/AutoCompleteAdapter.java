package net.belvavio.browses.adapter;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.BrowserViewUtils;

/**
 * Rows of the address bar's suggestion list. Tapping a row loads its text; tapping the arrow at
 * the end copies the text into the address bar so it can be edited first.
 */
public class AutoCompleteAdapter extends BaseAdapter {
    private final MainActivity activity;
    private final EditText urlInput;
    // Typed addresses and searches the suggestions are drawn from
    private final ArrayList<CharSequence> history;
    private final ArrayList<String> items = new ArrayList<>();
    private boolean nightMode = false;
    // Trimmed copy of the address bar text, kept current on the UI thread
    private volatile String typedText = "";

    public AutoCompleteAdapter(MainActivity activity, EditText urlInput, ArrayList<CharSequence> history) {
        this.activity = activity;
        this.urlInput = urlInput;
        this.history = history;
        // Set here so isExcluded works before the first edit.
        this.typedText = urlInput.getText().toString().trim();
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                typedText = s.toString().trim();
            }
        });
    }

    public void setItems(ArrayList<String> list) {
        items.clear();
        // The entries are copied, so later changes to the caller's list show only after the next
        // call; a null list leaves no items.
        if (list != null) items.addAll(list);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * A history entry equal to the text already in the address bar is not offered again. Called
     * from the suggestion worker thread.
     */
    public boolean isExcluded(CharSequence entry) {
        if (entry == null) return true;
        // Read once so the check uses one consistent value.
        String typed = typedText;
        // Case is ignored and one trailing slash dropped, e.g. "ab/" is excluded while "AB" is
        // typed; with nothing typed no entry is excluded.
        return !typed.isEmpty() && entry.toString().replaceAll("/$", "").equalsIgnoreCase(typed);
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.autocomplete_item, parent, false);
            // Applied only when a row is inflated; recycled rows keep their typeface.
            if (MainActivity.customTypeface != null)
                BrowserViewUtils.applyTypeface(row, MainActivity.customTypeface);
        }
        final String text = items.get(position);
        TextView textView = row.findViewById(R.id.autoText);
        View fill = row.findViewById(R.id.autoFill);
        textView.setText(text);
        // Entries the user typed before are shown in the normal word colour, online suggestions
        // in grey.
        if (nightMode) {
            row.setBackgroundColor(Color.parseColor("#222222"));
            textView.setTextColor(history.contains(text) ? Color.LTGRAY : Color.GRAY);
        } else {
            row.setBackgroundColor(MainActivity.settings.getThemeColor(R.attr.setBackgroundUI));
            textView.setTextColor(history.contains(text) ? MainActivity.settings.getThemeColor(R.attr.wordColor) : Color.GRAY);
        }
        // Listeners are set again on every bind so a recycled row acts on its current text.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadUrl(text);
            }
        });
        fill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText(text);
                // The cursor goes to the end so typing continues after the copied text.
                urlInput.setSelection(urlInput.getText().length());
            }
        });
        return row;
    }
}
