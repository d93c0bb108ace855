/*
 * Shows the browser's home screen as a grid of saved shortcuts read from HomeDatabase. The grid
 * also has an edit bar for selecting, renaming and deleting entries, and entries can be reordered
 * by drag and drop. getInstance hands out one shared view, whose constructor opens the database
 * and calls initView to inflate the layout, fill the adapter from stored rows and wire every
 * listener. The dialogs and drop handlers change both the adapter's list and the database, then
 * refresh the grid. setIconEditMode turns selection mode on and off, setting the adapter's select
 * mode, the edit frame's visibility and the editMode flag that the grid's touch listener checks
 * before starting a drag.
 */
package net.belvavio.browses.web;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDoneException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.adapter.HomeGridAdapter;
import net.belvavio.browses.database.HomeDatabase;
import net.belvavio.browses.model.TabState;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.utils.RedirectResolver;
import net.belvavio.browses.utils.ThemeApplier;
import net.belvavio.browses.widget.MessageDialog;

public class HomeView extends FrameLayout {

    /**
     * Holds the shared view. getInstance replaces it when it is called with a MainActivity other
     * than the one this view was built for.
     */
    private static HomeView instance;

    private final MainActivity activity;
    private final HomeDatabase dbHelper;
    private HomeGridAdapter adapter;
    private View mainLayout, deleteButton, modifyButton, editFrame;
    private GridView quickView;
    /**
     * Set by a long press on a shortcut. The next touch on the grid clears it and starts a drag if
     * that event is a move. An item click also clears it.
     */
    private boolean pendingDrag = false;
    /**
     * False right after a long press, so the click that can follow the same press does not toggle
     * the item's selection back off. The item click listener and any grid touch outside a pending
     * drag set it back to true.
     */
    private boolean itemClickEnabled = true;
    /**
     * Mirrors the edit frame's visibility. Only setIconEditMode changes it, and the grid's touch
     * listener reads it.
     */
    private boolean editMode = false;

    // Starts loading favicons for the items that become visible
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Runs on every scroll callback over each visible position. isLoadStarted keeps a
            // favicon from being requested again for an item that already began loading, and the
            // adapter is passed so the load can report back to the grid.
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                TabState data = adapter.getItem(i);
                if (!data.isLoadStarted())
                    data.loadFavicon(data.getPageUrl(), adapter);
            }
        }
    };

    private HomeView(Context context) {
        super(context);
        activity = (MainActivity) context;
        // Opens the helper on its own file with schema version 3.
        dbHelper = new HomeDatabase(context, "homeHelper.db", 3);

        // Must come after activity and dbHelper are assigned, because initView reads the stored
        // items through dbHelper.
        initView();
    }

    /**
     * If addFavorite fails, the dialog stays open and shows a toast. It closes only when an item
     * was stored or the user cancels. However it closes, the dismiss listener leaves edit mode and
     * hides the keyboard.
     */
    private void showAddDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.favor_dialog);
        dialog.setCancelable(true);

        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
        }

        final EditText input = dialog.findViewById(R.id.dialog_title_favor);
        final EditText url = dialog.findViewById(R.id.dialog_url_favor);

        input.requestFocus();
        final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up for the focused title field. The dismiss listener below
        // hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        final View okButton = dialog.findViewById(R.id.favor_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = input.getText().toString();
                String inputUrl = url.getText().toString();
                // Passes a null icon, so addFavorite caches no bitmap for shortcuts added by hand.
                if (addFavorite(inputUrl, title, null))
                    dialog.dismiss();
                else
                    Toast.makeText(context, activity.getString(R.string.noName), Toast.LENGTH_LONG).show();
            }
        });
        dialog.findViewById(R.id.favor_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setIconEditMode(false);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event comes from an editor action such as the keyboard's done button
                // rather than a key press. Both that and Enter act like tapping OK.
                if ((event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    okButton.performClick();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * count is used only to pick and fill the plural confirmation message. The confirm button
     * deletes whatever is selected at the moment it is pressed.
     */
    private void showDeleteConfirm(final Context context, final int count) {
        final MessageDialog dialog = new MessageDialog(context, String.format(context.getResources().getQuantityString(R.plurals.del_list_message, count), count));
        dialog.setCancelable(true);
        dialog.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<TabState> items = adapter.getItems();
                // Walks the list backwards so that removing an item does not shift the next
                // unvisited one into an index the loop has already passed.
                for (int i = items.size() - 1; i >= 0; i--) {
                    TabState data = items.get(i);
                    if (data.isSelected()) {
                        items.remove(data);
                        dbHelper.deleteHome(data.getId());
                    }
                }
                items.trimToSize();
                // Once no stored rows remain, clearHome is also called on the helper.
                if (dbHelper.countHome() == 0) dbHelper.clearHome();
                adapter.notifyDataSetChanged();
                // Deleting can remove whole rows of icons, so the grid's height is fitted again to
                // the shorter list.
                MainActivity.settings.fitGridHeight(quickView);
                setIconEditMode(false);
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIconEditMode(false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * position is the index of the edited item in the adapter's list. The OK handler writes
     * through to that index, so the list must not change while the dialog is open.
     */
    private void showEditDialog(final Context context, final String titleStr, String urlStr, final int position) {
        try {
            // Escapes any % that is not followed by two hex digits before decoding. For example,
            // "100%" becomes "100%25" and decodes back to "100%". Without this step URLDecoder
            // would throw IllegalArgumentException on it. Decoding also turns each '+' into a
            // space.
            urlStr = urlStr.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            urlStr = URLDecoder.decode(urlStr, "utf-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.favor_dialog);
        dialog.setCancelable(true);

        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
        }

        final EditText title = dialog.findViewById(R.id.dialog_title_favor);
        final EditText url = dialog.findViewById(R.id.dialog_url_favor);
        // For URLs that BrowserFragment.isAllowedSite accepts, the URL field's parent row is
        // hidden so only the title can be edited. The hidden field still holds the URL and is read
        // back on OK.
        if (BrowserFragment.isAllowedSite(urlStr)) ((View) url.getParent()).setVisibility(GONE);

        title.setText(titleStr);
        url.setText(urlStr);
        final ArrayList<TabState> items = adapter.getItems();

        final View okButton = dialog.findViewById(R.id.favor_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newTitle = title.getText().toString();
                // normalizeUrl may return null or an empty string. Either result is treated as
                // invalid, the same as a blank title.
                String inputUrlRaw = MainActivity.settings.normalizeUrl(url.getText().toString());
                boolean isOK = true;
                if (inputUrlRaw == null || inputUrlRaw.isEmpty() || newTitle.isEmpty()) {
                    isOK = false;
                } else {
                    items.get(position).setPageUrl(inputUrlRaw);
                    items.get(position).setTitle(title.getText().toString());
                    items.get(position).reset();
                    // Writes the changed item back to its existing row, found through the item's
                    // id.
                    dbHelper.updateHomeItem(items.get(position));
                }
                if (!isOK)
                    Toast.makeText(context, activity.getString(R.string.noName), Toast.LENGTH_LONG).show();
                else {
                    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
                // Unlike the add dialog, this closes even on invalid input. The toast then appears
                // after the dialog is gone, and nothing is saved.
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.favor_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only the valid OK path above hides the keyboard. Every way of closing ends edit
                // mode.
                setIconEditMode(false);
            }
        });
        url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    okButton.performClick();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * One shared view for the whole app. It is built from the first context passed in, which must
     * be a MainActivity. Later calls ignore their argument unless it is a different MainActivity,
     * in which case the view is built again for that activity.
     */
    public static HomeView getInstance(Context context) {
        if (instance == null || (context instanceof MainActivity && context != instance.activity)) {
            instance = new HomeView(context);
        }
        return instance;
    }

    private void setupListeners() {
        // Any touch on the empty home area hides the keyboard for the URL bar and leaves edit
        // mode. Returning false lets the touch go on to normal handling.
        mainLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.keyboardHidden(MainActivity.urlInput);
                if (HomeView.this.isEditVisible()) setIconEditMode(false);
                return false;
            }
        });
        modifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allows editing only when exactly one item is selected. With items 2 and 5
                // selected, i=2 sets position=2 and stop=true, then i=5 sets stop=false and
                // breaks, which shows the one-item toast. With only item 2 selected, stop stays
                // true and the edit dialog opens for position 2.
                ArrayList<TabState> items = adapter.getItems();
                // null: nothing selected, true: exactly one selected, false: several selected
                Boolean stop = null;
                int position = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (stop == null && items.get(i).isSelected()) {
                        position = i;
                        stop = true;
                    } else if (stop != null && stop && items.get(i).isSelected()) {
                        stop = false;
                        break;
                    }
                }
                if (stop == null)
                    Toast.makeText(v.getContext(), activity.getString(R.string.modify_select_text), Toast.LENGTH_SHORT).show();
                else if (stop) {
                    showEditDialog(activity, items.get(position).getTitle(), items.get(position).getPageUrl(), position);
                    return;
                } else {
                    Toast.makeText(v.getContext(), activity.getString(R.string.oneSelect), Toast.LENGTH_SHORT).show();
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the selected items so the confirmation can use the right plural form.
                // With none selected, a toast asks for a selection instead.
                int count = 0;
                ArrayList<TabState> items = adapter.getItems();
                for (int i = 0; i < items.size(); i++) {
                    TabState item = items.get(i);
                    if (item.isSelected()) count++;
                }
                if (count == 0) {
                    Toast.makeText(v.getContext(), activity.getString(R.string.delete_select_text), Toast.LENGTH_SHORT).show();
                } else {
                    showDeleteConfirm(activity, count);
                }
            }
        });
        quickView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View iconView, int position, long id) {
                // Tapping the "add" tile always opens the add dialog, whatever the edit state.
                if (adapter.getItem(position).isAddTile())
                    showAddDialog(activity);
                else if (!adapter.isSelectMode()) {
                    // Outside select mode, a tap opens the shortcut's URL.
                    String url = adapter.getItem(position).getPageUrl();
                    // Affiliate links are opened through the redirect resolver
                    if (url.startsWith("https://link.coupang.com/") && url.contains("AFFILIATE_ID")) {
                        new RedirectResolver(activity, url);
                    } else {
                        activity.loadUrl(url);
                    }
                } else if (!HomeView.this.pendingDrag && HomeView.this.itemClickEnabled) {
                    HomeView.this.adapter.toggleSelection(position);
                }
                // Both flags are reset after every click, so the suppression set by a long press
                // covers only the single click that follows it.
                HomeView.this.pendingDrag = false;
                HomeView.this.itemClickEnabled = true;
            }
        });
        quickView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Gives the grid focus so that a later loss of focus, handled by the focus
                // listener below, ends edit mode.
                HomeView.this.quickView.requestFocus();
                TabState tab = adapter.getItem(position);
                // A long press on a shortcut switches the whole grid into edit mode, selects that
                // item and arms the drag. Returning false leaves the long click unconsumed.
                if (!tab.isAddTile()) {
                    setIconEditMode(true);
                    tab.setSelected(true);

                    HomeView.this.pendingDrag = true;
                    HomeView.this.itemClickEnabled = false;
                }
                return false;
            }
        });
        quickView.setOnFocusChangeListener(new AdapterView.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) setIconEditMode(false);
            }
        });
        quickView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first touch event after a long press is examined, because pendingDrag
                // is cleared at once. If that event is not a move, no drag starts.
                if (editMode && pendingDrag) {
                    pendingDrag = false;
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        GridView quickView = (GridView) v;
                        // pointToPosition returns -1 when the point is over no item, and then no
                        // drag begins.
                        int pos = quickView.pointToPosition((int) event.getX(), (int) event.getY());
                        if (pos > -1) {
                            int items = quickView.getChildCount();
                            // Each time a drag starts, a drop listener is put on every child view
                            // currently on screen, so any visible item can receive the drop.
                            for (int i = 0; i < items; i++) {
                                View view = quickView.getChildAt(i);
                                view.setOnDragListener(new OnDragListener() {
                                    @Override
                                    public boolean onDrag(View v, DragEvent event) {
                                        final int dragState = event.getAction();
                                        switch (dragState) {
                                            case DragEvent.ACTION_DRAG_ENTERED:
                                            case DragEvent.ACTION_DRAG_STARTED:
                                            case DragEvent.ACTION_DRAG_EXITED:
                                            case DragEvent.ACTION_DRAG_ENDED:
                                            case DragEvent.ACTION_DRAG_LOCATION:
                                                break;
                                            case DragEvent.ACTION_DROP:
                                                View droppedView = (View) event.getLocalState();
                                                // The local state is the view passed to startDrag
                                                // below. Dropping an item onto itself is refused.
                                                if (event.getLocalState() == v) return false;

                                                final TabState draggedTab = ((HomeGridAdapter.ItemHolder) droppedView.getTag()).item;
                                                GridView draggedView = (GridView) droppedView.getParent();
                                                final HomeGridAdapter adapter = (HomeGridAdapter) draggedView.getAdapter();
                                                final ArrayList<TabState> items = adapter.getItems();
                                                final TabState targetTab = ((HomeGridAdapter.ItemHolder) v.getTag()).item;
                                                // Refusing the trailing "add" tile as a drop
                                                // target keeps it last.
                                                if (targetTab.isAddTile()) break;
                                                // The target's index is taken before the dragged
                                                // item is removed. Dragging A onto C in
                                                // [A,B,C,D,add]: i=2, removing A gives [B,C,D,add],
                                                // inserting at 2 gives [B,C,A,D,add]. Dragging D
                                                // onto B: i=1, giving [A,D,B,C,add].
                                                final int i = items.indexOf(targetTab);
                                                items.remove(draggedTab);
                                                items.add(i, draggedTab);
                                                
                                                adapter.notifyDataSetChanged();
                                                // Save the new order and reload the stored places off the UI thread
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The stored order is changed from the two items'
                                                        // current places. Then every item in the list is
                                                        // reset and given its place read back from the
                                                        // database. All of this happens on the worker thread
                                                        // after the grid has already been redrawn.
                                                        dbHelper.movePlace(draggedTab.getId(), draggedTab.getPlace(), targetTab.getPlace());
                                                        for (int i = 0; i < items.size(); i++) {
                                                            items.get(i).reset();
                                                            try {
                                                                // A row with no stored place throws
                                                                // SQLiteDoneException. That item keeps the place
                                                                // it had after reset().
                                                                items.get(i).setPlace(dbHelper.getPlaceById(items.get(i).getId()));
                                                            } catch (SQLiteDoneException ignored) {
                                                            }
                                                        }
                                                    }
                                                }).start();
                                                break;
                                            default:
                                                return false;
                                        }
                                        // Returning true for the listed drag states keeps the view
                                        // receiving drag events so the drop is delivered. Unlisted
                                        // actions return false.
                                        return true;
                                    }
                                });
                            }
                            // pos is an adapter position, but child views are indexed from the
                            // first visible one. With first visible position 8 and pos 10, the
                            // view is child 2.
                            View view = quickView.getChildAt(pos - quickView.getFirstVisiblePosition());
                            TabState tab = ((HomeGridAdapter.ItemHolder) view.getTag()).item;
                            // The add tile cannot be dragged.
                            if (tab.isAddTile()) return false;
                            ClipData data = ClipData.newPlainText("DragData", tab.getTitle());
                            View.DragShadowBuilder my = new View.DragShadowBuilder(view);
                            // startDragAndDrop exists from API 24 (N). Older versions use
                            // startDrag with the same arguments. The dragged view goes in as local
                            // state so the drop handler can find its item.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                view.startDragAndDrop(data, my, view, 0);
                            else
                                view.startDrag(data, my, view, 0);
                        }
                    }
                } else itemClickEnabled = true;
                // Returning false leaves the grid's normal handling of the touch, such as
                // scrolling and clicks, in place.
                return false;
            }
        });
    }

    /**
     * Runs once from the constructor and again from rebuild after its children are removed, so
     * each call inflates the layout, reloads the items from the database and reattaches every
     * listener.
     */
    private void initView() {
        setBackgroundResource(MainActivity.settings.getThemeAttrResourceId(R.attr.mainBackground));

        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.home, this);
        // Runs after inflation so the custom typeface reaches the inflated children.
        applyTheme();

        mainLayout = findViewById(R.id.homeMain);
        quickView = findViewById(R.id.quickView);
        editFrame = findViewById(R.id.frameEdit);
        modifyButton = findViewById(R.id.home_modify);
        deleteButton = findViewById(R.id.home_delete);

        adapter = new HomeGridAdapter(activity);
        quickView.setAdapter(adapter);
        quickView.setOnScrollListener(scrollListener);
        adapter.setHomeMode(true);
        adapter.setItems(dbHelper.getHomeItems());
        // Enables the trailing add tile. addFavorite and the drop handler both rely on it being
        // the last item.
        adapter.setAddItemEnabled(true);
        adapter.notifyDataSetChanged();
        // In right-to-left languages the whole view is mirrored around the vertical axis.
        if (BrowserViewUtils.isRightToLeft()) setRotationY(180);

        setupListeners();
    }

    /**
     * A view can have only one parent, so it is removed from any previous one before being added.
     * Otherwise addView would throw IllegalStateException.
     */
    public View attachTo(ViewGroup parent) {
        ViewGroup previousParent = (ViewGroup) this.getParent();
        if (previousParent != null) previousParent.removeView(this);
        parent.addView(this);
        this.requestFocus();
        return this;
    }

    public void applyTheme() {
        BrowserViewUtils.applyTypeface(this, MainActivity.customTypeface);
    }

    /**
     * Detaches the view, empties it and rebuilds its layout, items and listeners. It then sets the
     * layer paint and returns the view to the container it came from.
     */
    public void rebuild(boolean useDarkTheme) {
        ViewGroup tabV = (ViewGroup) this.getParent();
        if (tabV != null) {
            tabV.removeView(this);
        }
        this.removeAllViews();
        initView();

        Paint paint = null;
        if (useDarkTheme) {
            mainLayout.setBackgroundColor(Color.parseColor("#222222"));
            ThemeApplier applier = new ThemeApplier();
            paint = applier.createPaint(true);
        }
        // With useDarkTheme false, the paint stays null and the hardware layer draws with default
        // paint. With it true, the paint from ThemeApplier is used for the layer.
        setLayerType(LAYER_TYPE_HARDWARE, paint);
        // In a tab's pager the adapter puts the view back; the view container takes it directly.
        if (tabV instanceof ViewPager)
            ((ViewPager) tabV).getAdapter().notifyDataSetChanged();
        else if (tabV != null)
            attachTo(tabV);

        requestLayout();
    }

    /**
     * Returns false when the normalized URL is null or empty, when the title is empty, or when the
     * insert returns a row id of 0 or less. In those cases nothing is added to the grid.
     */
    public boolean addFavorite(String url, String title, Bitmap icon) {
        String inputUrlRaw = MainActivity.settings.normalizeUrl(url);
        if (inputUrlRaw == null || inputUrlRaw.isEmpty() || title.isEmpty())
            return false;
        TabState tab = new TabState();
        tab.setPageUrl(inputUrlRaw);
        tab.setTitle(title);

        int row = dbHelper.addHomeItem(tab);
        if (row <= 0) return false;
        if (icon != null) {
            URL loadedUrl;
            try {
                loadedUrl = new URL(tab.getPageUrl());
                MainActivity.settings.cacheBitmap(loadedUrl.getHost(), icon, MainActivity.imageCache);
            } catch (MalformedURLException ignored) {
            }
        }
        tab.setId(row);
        // The item takes the id of its new row and the place the database gave that row, so later
        // moves and edits refer to the stored row.
        tab.setPlace(dbHelper.getPlace(row));
        // Insert before the trailing "add" item
        adapter.insertItem(adapter.getCount() - 1, tab);
        adapter.notifyDataSetChanged();
        // Refits the grid's height, since a new item can add a row.
        MainActivity.settings.fitGridHeight(quickView);
        return true;
    }

    public boolean isEditVisible() {
        return editFrame.getVisibility() == VISIBLE;
    }

    public void setIconEditMode(boolean checkEdit) {
        // Every pass sets the same value, so the loop gives the same result as one call. If the
        // adapter is empty, select mode is left as it was while the frame and the flag still
        // change.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checkEdit) {
                adapter.setSelectMode(true);
            } else {
                adapter.setSelectMode(false);
            }
        }

        if (checkEdit) {
            editFrame.setVisibility(VISIBLE);
            editMode = true;
        } else {
            editFrame.setVisibility(GONE);
            editMode = false;
        }
    }
}
