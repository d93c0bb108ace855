/*
 * Fills an autocomplete list under a search field with up to about six suggestions for the typed
 * text. search starts a background pass that takes matching entries from the shared
 * MainActivity.autoCompleteItems list and then, when MainActivity.autocompleteEnabled is set, adds
 * remote suggestions parsed from JSON. The result goes to a main-thread Handler tagged with its
 * query, and that handler drops it when the loader was cancelled or the query has since changed.
 * cancel, a touch below the rows, or an empty key clears the adapter.
 */
package net.belvavio.browses;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.belvavio.browses.adapter.AutoCompleteAdapter;
import net.belvavio.browses.utils.BrowserUtils;

import org.json.JSONArray;
import org.json.JSONException;

class SuggestionLoader {
    private AutoCompleteAdapter adapter;
    private ListView listView;
    /**
     * Set by cancel and cleared by search; the worker and the handler both check it, so a cancel
     * made after a search discards that search's results.
     */
    private boolean cancelled = false;
    /**
     * Last key passed to search; an equal key starts no new fetch, and the handler compares each
     * reply's tag against it.
     */
    private String query = "";

    SuggestionLoader(AutoCompleteAdapter adapter, ListView listView){
        this.adapter = adapter;
        this.listView = listView;
        bindTouch();
    }

    private void bindTouch() {
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch(ev.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        // Touches below the last row close the suggestion list
                        int border = (MainActivity.settings.dpToPx(20)+MainActivity.settings.ptToPx(14)) * listView.getCount()+MainActivity.settings.dpToPx(45);
                        if(ev.getY() > border){
                            cancel();
                            adapter.clearItems();
                            adapter.notifyDataSetChanged();
                            listView.setVisibility(View.GONE);
                        }
                        break;
                }
                // Returning false leaves the event to the ListView, so row taps and scrolling
                // still work.
                return false;
            }
        });
    }

    /**
     * Shared body for every search; search wraps it in a new Thread each time, and it copies query
     * into q once so a later change to query does not mix into this pass.
     */
    private final Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
            int count = 0;
            int max = 6;
            ArrayList<String> arr = new ArrayList<>();
            final String q = query;
            boolean add = false;
            for (int i=0;i<MainActivity.autoCompleteItems.size();i++) {
                // An excluded item sets add, which fails the match test and lands in the else
                // branch that clears it again, so each excluded item is skipped on its own and the
                // next item is tested normally.
                if(adapter.isExcluded(MainActivity.autoCompleteItems.get(i))) add = true;
                if (!add && MainActivity.autoCompleteItems.get(i).toString().contains(q)) {
                    // A trailing slash is stripped, so "a/b/" is listed as "a/b".
                    arr.add(MainActivity.autoCompleteItems.get(i).toString().replaceAll("/$", ""));
                    count++;
                    if (count >= max) break;
                } else {
                    add = false;
                }
            }
            // Checked once, after the local pass; a cancel during the remote fetch is handled by
            // the handler instead.
            if (cancelled) {
                resultHandler.sendEmptyMessage(0);
                return;
            }
            if (MainActivity.autocompleteEnabled) {
                // The fetch runs on this background thread, and the query is URI-encoded before it
                // is appended.
                String con = BrowserUtils.fetchUrlText("https://suggestqueries.google.com/complete/search?output=firefox&q=" + Uri.encode(q));
                try {
                    // The suggestion strings are read from the second element of the reply array;
                    // a JSONException leaves arr with the local matches only.
                    JSONArray out = new JSONArray(con).getJSONArray(1);
                    String[] temp = new String[out.length()];
                    for (int i=0;i<out.length();i++) temp[i] = out.getString(i);
                    for (String s : temp) {
                        if (!arr.contains(s)) {
                            count++;
                            arr.add(s);
                            // count carries on from the local pass and is checked after each add;
                            // for example, 4 local matches leave room for 2 remote ones.
                            if (count >= max) break;
                        }
                    }
                } catch (JSONException ignored) {

                }
            }
            // what carries the count and obj the list; the query tag lets the handler drop replies
            // for keys that have been superseded.
            Message result = resultHandler.obtainMessage(count, arr);
            result.getData().putString("query", q);
            result.sendToTarget();
        }
    });

    /**
     * Resetting query also lets the next search with the same key start a fresh fetch.
     */
    public void cancel(){
        cancelled = true;
        query = "";
    }

    /**
     * Clears cancelled first so this search's reply is shown; an empty key only clears the adapter
     * and leaves query unchanged, and an unchanged key starts no thread.
     */
    public void search(String searchKey){
        cancelled = false;
        if (searchKey.isEmpty()) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            return;
        }
        if (!query.equals(searchKey)){
            query = searchKey;
            new Thread(worker).start();
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that created
     * the loader.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(!cancelled) {
                // Results for a query other than the current one are dropped.
                if (!query.equals(msg.getData().getString("query"))) return;
                ArrayList<String> arr = (ArrayList<String>) msg.obj;
                adapter.setItems(arr);
                adapter.notifyDataSetChanged();
                // The list becomes visible only when the count is positive and the adapter holds
                // rows; otherwise it is hidden.
                if (msg.what > 0 && adapter.getCount() > 0){
                    listView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                }
            } else {
                adapter.clearItems();
                adapter.notifyDataSetChanged();
            }
        }
    };
}
