/*
 * Lists the items a UrlScanner finds in a grid, lets the user tap to select them, and hands the
 * selected ones to DownloadService. onCreateView inflates the layout and dims the buttons, and
 * onActivityCreated wires the grid and then calls refresh, which starts the scan. The scanner's
 * callback enables the download button, whose click runs startDownload through its checks and a
 * name dialog. A long press instead opens VideoPlayerActivity with the item's request headers.
 * onDestroyView undoes the static counter change made in onCreateView and stops the scanner and
 * thumbnail work.
 */
package net.belvavio.browses;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import net.belvavio.browses.download.HlsDownloadItem;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.utils.Setup;
import net.belvavio.browses.utils.ThemeApplier;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.web.DownloadNameDialog;
import net.belvavio.browses.widget.NestedGridView;

/**
 * 이미지 탐색.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class ImageFragment2 extends Fragment {
    /**
     * A new scanner is created on every loadImages call; onDestroyView stops only the latest one.
     */
    private net.belvavio.browses.download.UrlScanner imageScanner;
    private NestedGridView gridView;
    private View rootView;
    private ProgressBar progressBar;
    private View downloadButton;
    private View shareButton;
    private View copyButton;
    private View searchButton;
    /**
     * Created in onCreateView and shared by the grid, the scroll listener, the scanner callback
     * and startDownload.
     */
    private net.belvavio.browses.download.DownloadListAdapter listAdapter;

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int first, int count, int total) {
            // Walks only the visible positions: with first = 4 and count = 6 it visits 4 to 9,
            // asking each item that is not already loading to fetch its thumbnail through the
            // adapter.
            for (int i = first; i < first + count; i++) {
                if (!listAdapter.getItem(i).isThumbLoading())
                    listAdapter.getItem(i).loadThumbnailAsync(listAdapter);
            }
        }
    };

    private void showToast(String message) {
        // Built on the static activity instance rather than the fragment's own context, and
        // centered on screen.
        Toast toast = Toast.makeText(MainActivity.activeInstance, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public ImageFragment2() {
        // Runs on every instantiation of the fragment, before any view exists.
        Setup.prepare();
    }

    private void loadImages() {
        imageScanner = new net.belvavio.browses.download.UrlScanner();
        imageScanner.start(listAdapter, new SelectListener() {
            @Override
            public void onSelect(String forward) {
                // "1" enables the download button; any other value hides the progress bar, and "0"
                // also shows the notFile toast.
                if (forward.equals("1")) {
                    downloadButton.setAlpha(1f);
                    bindDownloadButton();
                } else {
                    if (forward.equals("0")) showToast(getString(R.string.notFile));
                    progressBar.setVisibility(View.GONE);
                }

            }
        });
    }

    private void startDownload() {
        // Three guards run in order and each returns early: an empty selection, a missing storage
        // permission (request code 0), then the Wi-Fi-only setting.
        ArrayList<HlsDownloadItem> list = listAdapter.getSelectedItems();
        if (list.size() == 0) {
            showToast(getString(R.string.saveSelect_message));
            return;
        }
        if (ContextCompat.checkSelfPermission(MainActivity.activeInstance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            MainActivity.activeInstance.requestStoragePermission(getString(R.string.down_image_permssion), 0);
            return;
        }
        // When the wifeSwitch setting is on, a null result from isNetworkAvailable counts as no
        // network and blocks the download.
        boolean wifeSwitchOn = MainActivity.settings.getBoolean("wifeSwitch", false);
        Boolean networkOn;
        if (wifeSwitchOn) {
            networkOn = MainActivity.settings.isNetworkAvailable();
            if (networkOn == null || !networkOn) {
                Toast.makeText(MainActivity.activeInstance, getString(R.string.WiFi_block_notice), Toast.LENGTH_LONG).show();
                return;
            }
        }
        DownloadNameDialog dialog = new DownloadNameDialog(MainActivity.activeInstance);
        dialog.setDialogTitle(MainActivity.activeInstance.getString(R.string.download));
        // A single file shows its type and size, and the name can be edited; the dialog keeps the
        // chosen folder as the download path.
        if (list.size() == 1) {
            HlsDownloadItem item = list.get(0);
            dialog.setFileType("." + item.getFileType());
            dialog.setUrlSummary(item.getUrl(), item.getEstimatedSize(), item.isSizeEstimated());
            dialog.show();
            dialog.bindWithName(item.getFileName(), new SelectListener() {
                @Override
                public void onSelect(String message) {
                    // The dialog's result is the name the user typed; the file goes to the
                    // download path the dialog stored.
                    item.setFileName(message);
                    item.setDirectory(MainActivity.settings.getDownloadPath());
                    item.setUserAgent(BrowserFragment.userAgent);
                    Intent intent = new Intent(MainActivity.activeInstance.getApplicationContext(), DownloadService.class);
                    intent.putExtra("data", item);
                    MainActivity.activeInstance.startService(intent);
                    showToast("✓");
                }//selectEND
            });
        } else {
            // Sums the estimated sizes and keeps range true only while no item's size is
            // estimated. For example, an exact 100 plus an estimated 200 gives size 300 and range
            // false, so !range marks the total as estimated.
            long size = 0;
            boolean range = true;
            for (int i = 0; i < list.size(); i++) {
                net.belvavio.browses.download.HlsDownloadItem item = list.get(i);
                if (range && item.isSizeEstimated()) range = false;
                size += item.getEstimatedSize();
            }
            dialog.setFileSummary(list.size(), size, !range);
            dialog.show();
            dialog.bindWithoutName(new SelectListener() {
                @Override
                public void onSelect(String message) {
                    // Runs off the main thread because it sleeps 2000 ms after each service start,
                    // the last one included. Three items therefore take about six seconds before
                    // message 0 posts the check-mark toast.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                for (int count = 0; count < list.size(); count++) {
                                    HlsDownloadItem item = list.get(count);
                                    item.setUserAgent(BrowserFragment.userAgent);
                                    item.setPrepared(wifeSwitchOn);
                                    Intent intent = new Intent(MainActivity.activeInstance.getApplicationContext(), DownloadService.class);
                                    intent.putExtra("data", item);
                                    MainActivity.activeInstance.startService(intent);
                                    Thread.sleep(2000);
                                }
                                messageHandler.sendEmptyMessage(0);
                            } catch (Exception e) {
                                // 중단되면 남은 항목은 시작하지 않음
                            }
                        }
                    }).start();
                }//selectEND
            });
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so the
     * toast runs there and not on the worker thread; it ignores the message's contents.
     */
    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showToast("✓");
        }
    };

    private void bindDownloadButton() {
        // Attached only once the scanner reports "1"; before that the dimmed button has no click
        // listener from this class.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startDownload();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Balances the increment in onCreateView. The adapter is detached before the view tree is
        // recycled, and the null checks cover a view destroyed before these fields were set.
        MainActivity.extraFragments--;
        gridView.setAdapter(null);
        BrowserUtils.recycleView(rootView);
        rootView = null;
        super.onDestroyView();
        if (listAdapter != null) listAdapter.recycleThumbnails();
        if (imageScanner != null) imageScanner.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceStat) {
        rootView = inflater.inflate(R.layout.image, viewGroup, false);
        Typeface font = MainActivity.customTypeface;
        // Applied to the whole inflated tree only when a custom typeface has been set.
        if (font != null) BrowserViewUtils.applyTypeface(rootView, font);

        // Static count of open extra fragments, decremented again in onDestroyView.
        MainActivity.extraFragments++;
        listAdapter = new net.belvavio.browses.download.DownloadListAdapter(getContext());
        gridView = rootView.findViewById(R.id.gvImage);
        progressBar = rootView.findViewById(R.id.image_progress);
        downloadButton = (LinearLayout) rootView.findViewById(R.id.image_down_button);
        shareButton = (LinearLayout) rootView.findViewById(R.id.image_share_button);
        copyButton = (LinearLayout) rootView.findViewById(R.id.image_copy_button);
        searchButton = (LinearLayout) rootView.findViewById(R.id.image_search_button);
        // All four buttons start at 0.3 alpha; of these, only the download button is raised to
        // full opacity, in loadImages' callback.
        shareButton.setAlpha(0.3f);
        copyButton.setAlpha(0.3f);
        searchButton.setAlpha(0.3f);
        downloadButton.setAlpha(0.3f);

        // Only in contrast mode is the background darkened; the nightMode setting then takes
        // precedence over the contrastMode setting when picking the theme.
        if (MainActivity.contrastMode) {
            rootView.setBackgroundColor(Color.parseColor("#222222"));
            boolean night = MainActivity.settings.getBoolean("nightMode", false);
            boolean contrast = MainActivity.settings.getBoolean("contrastMode", false);
            if (night) new ThemeApplier().apply(rootView, true);
            else if (contrast) new ThemeApplier().apply(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((View) gridView.getParent()).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return true;
            }
        });
        ((View) downloadButton.getParent()).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
                // Toggles the item's selection, then notifies the adapter so the grid redraws the
                // selection state.
                listAdapter.toggleSelection(pos);
                listAdapter.notifyDataSetChanged();
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id) {
                // Items without headers are ignored. The Range header is removed so the player
                // does not request a partial range, and segmented items play their last segment
                // URL when both the segment list and that URL exist. User-Agent and the cookie for
                // the chosen URL are then added.
                net.belvavio.browses.download.HlsDownloadItem item = listAdapter.getItem(pos);
                Map<String, String> map = item.getHeaders();
                if(map != null) {
                    map.remove("Range");
                    String u;
                    if (item.getSegmentUrls() != null && item.getLastSegmentUrl() != null)
                        u = item.getLastSegmentUrl();
                    else u = item.getUrl();
                    map.put("User-Agent", BrowserFragment.userAgent);
                    map.put("Cookie", BrowserUtils.getCookie(u));
                    Intent intent = new Intent(MainActivity.activeInstance, VideoPlayerActivity.class);
                    intent.setDataAndType(Uri.parse(u), item.getMimeType());
                    intent.putExtra("headers", (Serializable) map);
                    startActivity(intent);
                }
                // Returning true marks the long press as handled, so a tap is not also reported
                // for it.
                return true;
            }
        });
        refresh();
    }

    public void refresh() {
        // Clears old results and reattaches the adapter and scroll listener before any new scan.
        // The scan and the progress bar start only when tabHistory is non-empty.
        listAdapter.clearItems();
        gridView.setAdapter(listAdapter);
        gridView.setOnScrollListener(scrollListener);
        if (MainActivity.tabHistory.size() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            loadImages();
        }
    }
}
