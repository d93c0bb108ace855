/*
 * Shows the browsing history as a paged, date-grouped list with a search box placed in an overlay
 * panel in the app bar. Database reads run one at a time on a single-thread executor; they append
 * to the items list and send each row, the total count and a final refresh to Handlers that update
 * the adapter and views. Scrolling to the end while idle fetches the next page, and a changed
 * search text restarts from the first page. The static sharedQuery carries the last query to the
 * next instance after a row is opened. onCreateView must run before onActivityCreated, because it
 * sets the adapter, searchBox and count views.
 */
package net.belvavio.browses;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.Fragment;

import net.belvavio.browses.adapter.HistoryAdapter;
import net.belvavio.browses.model.SiteIcon;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.utils.ThemeApplier;
import net.belvavio.browses.web.DownloadTask;
import net.belvavio.browses.widget.NestedListView;
import net.belvavio.browses.widget.OverlayPanel;
import net.belvavio.browses.widget.SwipeDeleteListener;

public class HistoryPage extends Fragment implements AbsListView.OnScrollListener {
    private NestedListView historyList;
    private HistoryAdapter adapter;
    /**
     * Offset passed to the database for the next page and start index in items of the rows that
     * page adds; it grows by 30 per page, whatever number of rows came back.
     */
    private int loadedCount = 0;
    /**
     * Written by onScroll and read by onScrollStateChanged; true only when the last visible row is
     * the adapter's last row.
     */
    private boolean reachedEnd = false;
    /**
     * Set when a page is queued and cleared by refreshHandler, so an idle scroll at the end cannot
     * queue a second page while one is pending.
     */
    private boolean loading = false;
    private String query = "";
    private TextView totalView, nowView;
    private EditText searchBox;
    private int totalCount=0;
    /**
     * Checked after each posted row; false ends the current page loop early, keeping the rows
     * already sent.
     */
    private boolean keepLoading=true;
    /**
     * Static, so it outlives the fragment; null means no search to restore, non-null is set when a
     * row is opened.
     */
    private static String sharedQuery;
    private final TextWatcher queryWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Runs before every edit: it stops a running page loop after its current row and drops
            // the query kept for restoring.
            keepLoading=false;
            sharedQuery=null;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            performSearch();
        }
    };
    /**
     * The total travels in msg.what, not msg.obj, so no object is allocated for it.
     */
    private final Handler totalHandler = new Handler(){
        public void handleMessage(Message msg){
            totalView.setText(" / "+ String.format(BrowserViewUtils.locale,"%d",msg.what));
        }
    };
    /**
     * Rows are sent one by one, but the list is only redrawn when refreshHandler calls
     * notifyDataSetChanged.
     */
    private final Handler addHandler = new Handler(){
        public void handleMessage(Message msg){
            adapter.addItem((SiteIcon) msg.obj);
        }
    };
    private final Handler clearHandler = new Handler(){
        public void handleMessage(Message msg){
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
    };
    private final Handler refreshHandler = new Handler(){
        public void handleMessage(Message msg){
            adapter.notifyDataSetChanged();
            loading=false;
        }
    };
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", BrowserViewUtils.locale);
    /**
     * One thread with an unbounded queue, so tasks run strictly in submission order; a search
     * queued behind a page load waits for it, and no two loops change items or loadedCount at
     * once.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final ArrayList<SiteIcon> items = new ArrayList<>();
    private View rootView;

    public HistoryPage() {
    }

    private void loadHistory() {
        loading = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The loop starts at loadedCount, so only the new rows are handled; for the second
                // page, i starts at 30 and row 30 is compared with row 29's day, which hides the
                // header when a day continues across pages.
                items.addAll(MainActivity.historyDb.getHistory(loadedCount));
                for(int i=loadedCount;i<items.size(); ++i) {
                    SiteIcon item = items.get(i);
                    String date = dateFormat.format(new Date(item.getTime()));
                    int idx = i - 1;
                    // only the first entry of a day shows the date header
                    if(idx>=0 && date.equals(items.get(idx).getDay())) {
                        items.get(i).setDateShown(false);
                    }
                    item.setDay(date);
                    addHandler.obtainMessage(0, item).sendToTarget();
                    if(!keepLoading) break;
                }
                loadedCount += 30;
                // Sent after the loop, even when it broke early, so loading is always cleared for
                // this page.
                refreshHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Same paging as loadHistory, but it reads rows matching query.
     */
    private void loadSearchPage(){
        loading = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                items.addAll(MainActivity.historyDb.searchHistory(query, loadedCount));
                for(int i=loadedCount;i<items.size(); ++i) {
                    SiteIcon item = items.get(i);
                    String date = dateFormat.format(new Date(item.getTime()));
                    int idx = i - 1;
                    if(idx>=0 && date.equals(items.get(idx).getDay())) {
                        items.get(i).setDateShown(false);
                    }
                    item.setDay(date);
                    addHandler.obtainMessage(0, item).sendToTarget();
                    if(!keepLoading) break;
                }
                loadedCount += 30;
                refreshHandler.sendEmptyMessage(0);
            }
        });
    }

    private void releaseSearchLock() {
        // Removing the watcher stops later text changes from starting searches once the view is
        // gone; the panel is detached and the static reference cleared so the next instance builds
        // its own.
        MainActivity.activeInstance.keyboardHidden(searchBox);
        searchBox.removeTextChangedListener(queryWatcher);
        if(MainActivity.overlayPanel!=null){
            MainActivity.activeInstance.applyLayoutSettings();
            MainActivity.overlayPanel.detach();
            MainActivity.overlayPanel=null;
        }
    }

    private void performSearch() {
        String searchStr = searchBox.getText().toString();
        // Both afterTextChanged and the search key call this; text equal to the current query
        // returns without reloading.
        if(query.equals(searchStr)) return;
        query = searchStr;
        adapter.setSearchQuery(query);
        // Undoes the false set in beforeTextChanged so the new search can load its whole page.
        keepLoading=true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The clear is sent before any row of the new search, so the adapter empties
                // before the new rows arrive.
                clearHandler.sendEmptyMessage(0);
                // The reset happens on the executor thread, after any queued load has finished
                // with items.
                loadedCount = 0;
                items.clear();
                totalCount = MainActivity.historyDb.countHistory(query);
                totalHandler.sendEmptyMessage(totalCount);
                items.addAll(MainActivity.historyDb.searchHistory(query, loadedCount));
                for(int i=loadedCount;i<items.size(); ++i) {
                    SiteIcon item = items.get(i);
                    String date = dateFormat.format(new Date(item.getTime()));
                    int idx = i - 1;
                    if(idx>=0 && date.equals(items.get(idx).getDay())) {
                        items.get(i).setDateShown(false);
                    }
                    item.setDay(date);
                    addHandler.obtainMessage(0, item).sendToTarget();
                    if(!keepLoading) break;
                }
                loadedCount += 30;
                refreshHandler.sendEmptyMessage(0);
            }
        });
    }
    /**
     * Called after the first load in onActivityCreated, so setting the restored query text there
     * does not fire the watcher; performSearch is called directly instead.
     */
    private void setupSearchBox() {
        searchBox.setHint(getString(R.string.history_search));
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.addTextChangedListener(queryWatcher);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) MainActivity.activeInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });
        searchBox.requestFocus();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the increment in onCreateView.
        MainActivity.extraFragments--;
        keepLoading=false;
        // Already queued tasks still run after shutdown; keepLoading false only shortens their
        // loops.
        executor.shutdown();
        releaseSearchLock();
        BrowserUtils.recycleView(rootView);
        rootView=null;
        // An empty query kept from opening a row while not searching is dropped; a non-empty one
        // stays for the next instance.
        if(sharedQuery!=null&&sharedQuery.isEmpty()){
            sharedQuery=null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a query to restore, performSearch sends the filtered total instead, so the full
        // count is skipped.
        if(sharedQuery==null||sharedQuery.isEmpty())
            executor.execute(new Runnable() {
            @Override
            public void run() {
                totalCount = MainActivity.historyDb.countHistory("");
                totalHandler.sendEmptyMessage(totalCount);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.history, container, false);
        MainActivity.extraFragments++;
        historyList = (NestedListView) rootView.findViewById(R.id.history_list);
        adapter = new HistoryAdapter(MainActivity.activeInstance, MainActivity.historyDb);
        historyList.setAdapter(adapter);
        // Any panel already in use is detached before the static reference is replaced.
        if(MainActivity.overlayPanel!=null)MainActivity.overlayPanel.detach();
        MainActivity.overlayPanel = new OverlayPanel(MainActivity.activeInstance);
        MainActivity.overlayPanel.setLock(true);
        totalView = MainActivity.overlayPanel.getTotal();
        nowView = MainActivity.overlayPanel.getNow();
        searchBox = MainActivity.overlayPanel.getEditText();
        MainActivity.overlayPanel.showHistorySearch(this);
        MainActivity.appBarContainer.addView(MainActivity.overlayPanel);
        if(MainActivity.contrastMode) {
            historyList.setBackgroundColor(Color.parseColor("#222222"));
            boolean nightMode = MainActivity.settings.getBoolean("nightMode", false);
            boolean contrast = MainActivity.settings.getBoolean("contrastMode", false);
            if (nightMode) {
                new ThemeApplier().apply(rootView, true);
            } else if (contrast) {
                new ThemeApplier().apply(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((View) historyList.getParent()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The concatenation always yields a non-null string, even when query is empty,
                // which marks the visit for onDestroyView() and resetSearch.
                sharedQuery=""+query;
                MainActivity.activeInstance.loadUrl(adapter.getItem(position).getUrl());
            }
        });

        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                SiteIcon item = adapter.getItem(position);
                // A long press shares the row's URL and name instead of opening it.
                new DownloadTask(MainActivity.activeInstance,null).share(item.getUrl(), item.getName());
                return true;
            }
        });

        historyList.setOnTouchListener(new SwipeDeleteListener(historyList, new SwipeDeleteListener.SwipeCallback() {
            @Override
            public boolean canDismiss(int position) {
                // Every row may be swiped away.
                return true;
            }
            @Override
            public void onDismiss(ListView listView, int[] positions) {
                for (int position : positions) {
                    adapter.removeItem(position);
                }
                // The list is redrawn once, after all dismissed positions are removed.
                adapter.notifyDataSetChanged();
            }
        }));

        historyList.setOnScrollListener(this);
        // The restored query is set while no watcher is attached, so performSearch runs here once.
        if(sharedQuery!=null&&!sharedQuery.isEmpty()) {
            searchBox.setText(sharedQuery);
            performSearch();
        }else
            loadHistory();
        setupSearchBox();
    }

    /**
     * Returns true only while a query is kept (after a row was opened and before any edit) and
     * then reloads with empty text; false tells the caller nothing was reset.
     */
    public boolean resetSearch(){
        if(sharedQuery!=null){
            sharedQuery=null;
            searchBox.setText("");
            performSearch();
            // Set again after the reload, because clearing the text fires beforeTextChanged, which
            // sets it to false.
            keepLoading=true;
            return true;
        }
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 25 first visible + 10 visible >= 35 total gives true; an empty list never
        // counts as the end.
        reachedEnd = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount);
        if(MainActivity.overlayPanel!=null&&totalCount>0){
            // Shows how many rows are counted through the last visible one, only while the panel
            // exists and the total is known.
            nowView.setText(String.format(BrowserViewUtils.locale,"%d",firstVisibleItem+visibleItemCount));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && reachedEnd && !loading) {
            // Without a panel, the next page comes from the unfiltered history; otherwise it comes
            // from the current query.
            if(MainActivity.overlayPanel==null) loadHistory();
            else loadSearchPage();
        }
    }
}
