/*
 * Collects the image URLs that the current browser tab has fetched, probes each one over HTTP to
 * keep only images, and shows them in a grid where they can be selected and then searched, copied,
 * downloaded or shared. startLoading takes a snapshot of the tab's resource URLs and starts one
 * worker thread per URL. Each worker filters its URL, calls fetchImageInfo and posts an
 * ImageLoader to addItemHandler, and updateHandler hides the progress bar once the last URL has
 * been taken. Grid cells and fullscreen pages load their pictures lazily through the shared Glide
 * RequestManager. Each button action fetches the selected images from Glide's disk cache on a
 * background thread, sending the tab's stored headers with user agent and cookie, then copies the
 * files and reports back through a Handler; loadCancelled, set in onDestroyView, stops the probe
 * loop and discards late results.
 */
package net.belvavio.browses;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.belvavio.browses.adapter.FullscreenPagerAdapter;
import net.belvavio.browses.adapter.ImageGridAdapter;
import net.belvavio.browses.adapter.ShareListAdapter;
import net.belvavio.browses.model.ImageLoader;
import net.belvavio.browses.model.TabData;
import net.belvavio.browses.utils.BitmapUtils;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.utils.ThemeApplier;
import net.belvavio.browses.utils.TlsSocketFactory;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.web.RequestCache;
import net.belvavio.browses.web.UploadDialog;
import net.belvavio.browses.widget.NestedGridView;
import net.belvavio.browses.widget.ViewPagerFixed;

/**
 * MainActivity.extraFragments counts this fragment while its view exists. The grid, buttons and
 * handlers below rely on the views found in onCreateView, which runs before onActivityCreated
 * wires the listeners.
 */
public class ImageFragment extends Fragment {

    /**
     * filterUrl drops any URL matching this before a network request is made; find() is used, so a
     * match anywhere in the URL counts.
     */
    private final Pattern adUrlPattern = Pattern.compile("(syndication|jquery|analytics|\\.google[a-bd-z\\-]{2,256}\\.com|doubleclick\\.net)");
    /**
     * This is matched anywhere in the URL, not only at its end, so a path such as /posts.tsv or a
     * query holding .css is dropped too.
     */
    private final Pattern nonImageExtensionPattern = Pattern.compile("(\\.)(json\\?|ico|css|js|mp4|bmp|svg|m3u8|ts|webm|ogg|mp3|wmv|3gp|mov|avi|mkv|swf|pdf|hwp|ttf|woff|m4s)");
    /**
     * Captures the last path segment only when an image extension ends the whole string; a query
     * string after the extension prevents a match, since '?' cannot appear in the segment and $
     * anchors the end.
     */
    private final Pattern imageUrlPattern = Pattern.compile("/([^/\\\\?%*:|\"<>]+\\.(jpg|jpeg|gif|png)$)");
    /**
     * Same shape as imageUrlPattern, but the name before the dot is exactly one character, so it
     * matches a last segment such as /a.png and not /logo.png.
     */
    private final Pattern looseImageUrlPattern = Pattern.compile("/([^/\\\\?%*:|\"<>]\\.(jpg|jpeg|gif|png)$)");
    /**
     * Each row pairs a substring looked for in the Content-Type with the extension recorded for
     * it. Rows are tried in order and the first hit wins, so image/jpeg becomes jpg.
     */
    private final String[][] mimeTypeMap = {{"jpeg", "jpg"}, {"gif", "gif"}, {"png", "png"}, {"jpg", "jpg"}, {"octet-stream", ""}, {"webp", "webp"}};
    private ImageGridAdapter imageAdapter;
    /**
     * Snapshot of the tab's page resource URLs that the loader thread iterates; startLoading
     * replaces it on every run.
     */
    private Set<String> urlSet;
    /**
     * Glide manager bound to this fragment's lifecycle. onCreate creates it, and the grid, the
     * fullscreen viewer and the background fetches all share it.
     */
    private RequestManager requestManager;
    private NestedGridView gridView;
    private ProgressBar progressBar;
    private View rootView, downButton, shareButton, copyButton, searchButton;
    /**
     * Pager of the most recently opened fullscreen dialog; that dialog's cancel listener detaches
     * from it.
     */
    private ViewPagerFixed viewPager;
    /**
     * Set on the main thread and read by the loader and probe threads. When true, the loop stops
     * and finished probes discard their result.
     */
    private boolean loadCancelled;

    public ImageFragment() {
    }

    /**
     * Removes every visible fragment that is not a BrowserFragment, which closes overlays such as
     * this one, and commits the transaction the caller began.
     */
    private void removeFragments(FragmentManager fm, FragmentTransaction trans) {
        for (Fragment df : fm.getFragments())
            if (!(df instanceof BrowserFragment) && df.isVisible())
                trans.remove(df);
        trans.commit();
    }

    // Returns {name, type, size marker, url} or null when the URL is not a usable image
    private String[] fetchImageInfo(String str, Map<String, String> headers) {
        HttpURLConnection conn;
        // Slots stay null until they are set; both the catch and the final check look only at
        // slots 1 and 2.
        String[] result = new String[4];

        try {
            // The name is the text after the last slash with its last extension removed; for a URL
            // ending in /photo.large.png it is photo.large.
            String finame = str.substring(str.lastIndexOf('/') + 1);
            if (finame.contains(".")) {
                result[0] = finame.substring(0, finame.lastIndexOf('.'));
            } else result[0] = finame;
            URL url = new URL(str);
            // Only URLs starting with http: get a plain connection. Every other URL is cast to
            // HttpsURLConnection so the shared TLS socket factory applies, and a connection of any
            // other kind fails the cast and ends in the catch.
            if (str.startsWith("http:")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
                httpsCon.setSSLSocketFactory(sslSocketFactory);
                conn = httpsCon;
            }
            // Short timeouts keep a slow host from holding its probe thread for long: 3 seconds to
            // connect, 5 to read.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            // The tab's recorded headers for this URL are set first; User-Agent, Accept-Encoding
            // and Cookie are set afterwards and replace any header of the same name.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            conn.setRequestProperty("User-Agent", BrowserFragment.userAgent);
            // With identity encoding, the Content-Length read below is the length of the body
            // without compression.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Cookie", BrowserUtils.getCookie(url.toString()));
            conn.setDoInput(false);
            int responseKeyCode = conn.getResponseCode();
            // A status of 400 or above goes to the catch, which returns null because slots 1 and 2
            // are still unset.
            if (responseKeyCode >= 400) throw new Exception();

            String mimeType = conn.getContentType();
            long size = conn.getContentLength();
            conn.disconnect();
            // The size marker is 0 normally and null when the reported length is from 0 to 4095
            // bytes; an unknown length of -1 keeps 0. For example, 1200 bytes clears it and 50000
            // bytes keeps it.
            result[2] = String.valueOf(0);
            if (size < 4096 && size >= 0) result[2] = null;

            if (mimeType.matches("^(image|application).*")) {
                boolean complete = false;
                for (int i = 0; i < mimeTypeMap.length; i++) {
                    if (mimeType.contains(mimeTypeMap[i][0])) {
                        mimeType = mimeTypeMap[i][1];
                        // Moving i past the end stops the loop at the first matching row.
                        i = mimeTypeMap.length;
                        complete = true;
                    }
                }
                if (complete) result[1] = mimeType;
                else result[1] = null;
            } else {
                // Other content types, such as text/html, fall back to the URL: a type is kept
                // only when the last path segment ends in an image extension.
                Matcher imageUrlMatcher = imageUrlPattern.matcher(str);
                if (imageUrlMatcher.find()) {
                    // The extension comes from the last path segment, which must end in jpg, jpeg,
                    // gif or png. It is kept, without its dot, only if the platform knows a MIME
                    // type for it.
                    result[1] = BrowserUtils.getFileExtension(imageUrlMatcher.group(1));
                    if (result[1] != null)
                        result[1] = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(result[1].replace(".", "")) != null ? result[1].replace(".", "") : null;
                } else result[1] = null;
            }
            // The URL is stored only when no exception occurred.
            result[3] = str;
        } catch (Throwable e) {
            if (result[1] != null && result[2] != null) {
                return result;
            }
            return null;
        }
        // A small reported size cleared the marker. The item can still pass when
        // looseImageUrlPattern matches, which also replaces the type and resets the marker to 0. A
        // 1200-byte response ending in /a.gif passes, and one ending in /logo.gif returns null.
        if (result[2] == null) {
            try {
                Matcher imageUrlMatcher = looseImageUrlPattern.matcher(str);
                if (imageUrlMatcher.find()) {
                    result[1] = BrowserUtils.getFileExtension(imageUrlMatcher.group(1));
                    if (result[1] != null)
                        result[1] = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(result[1].replace(".", "")) != null ? result[1].replace(".", "") : null;
                    result[2] = "0";
                }
            } catch (Throwable e) {
            }
        }
        // An item needs both a type and a size marker; missing either, the probe yields null and
        // no grid item is made.
        if (result[1] != null && result[2] != null) {
            return result;
        }
        return null;
    }

    /**
     * The toast uses MainActivity.activeInstance as its context and is shown for the long
     * duration, centred on screen.
     */
    private void showToast(String string) {
        Toast toast = Toast.makeText(MainActivity.activeInstance, string, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Loads the URL in the visible BrowserFragment and then closes the visible non-browser
     * fragments. If no browser fragment is visible, it opens the URL in a new tab instead.
     */
    private void loadUrlInBrowser(String str) {
        FragmentManager fm = MainActivity.fragmentManager;
        FragmentTransaction trans = fm.beginTransaction();
        for (Fragment df : fm.getFragments()) {
            if (df instanceof BrowserFragment) {
                if (df.isVisible()) {
                    BrowserFragment currentBw = (BrowserFragment) df;
                    currentBw.webView.loadUrl(str);
                    removeFragments(fm, trans);
                    return;
                }
            }
        }
        MainActivity.activeInstance.openNewTab(str, false, true);
    }

    /**
     * These handlers use the no-argument constructor, so they bind to the looper of the thread
     * that constructs this fragment. Worker threads post to them, which makes toasts, adapter
     * changes and startActivity run on that thread.
     */
    private final Handler copyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the number of images copied.
            showToast(msg.what + getString(R.string.copyd_text));
        }
    };

    private final Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is the number of failed downloads. 0 shows the success text; any other
            // count is shown followed by a failure message.
            if (msg.what == 0) {
                showToast(MainActivity.activeInstance.getString(R.string.down_result_text));
            } else
                showToast(msg.what + "개 파일은 다운로드 실패!");
        }
    };

    private final Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The share thread has fully built the Intent, stream extras included, before it posts
            // it here.
            Intent intent = (Intent) msg.obj;
            startActivity(intent);
        }
    };

    private final Handler addItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each probe that finds an image adds one item, and the grid redraws after every
            // addition.
            imageAdapter.addItem((ImageLoader) msg.obj);
            imageAdapter.notifyDataSetChanged();
        }
    };

    private final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Sent when loading ends, or at once when the tab has no resources. Hiding the spinner
            // is what showFullscreen reads as the sign that loading has finished.
            imageAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Only the fullscreen pager uses this. Selecting a page starts that item's image load unless
     * the item is already loading.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int arg0) {
            if (!imageAdapter.getItem(arg0).isLoading())
                imageAdapter.getItem(arg0).loadAsync(requestManager, imageAdapter);
        }

    };

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Starts loading each visible cell that is not already loading; with firstVisibleItem
            // 6 and visibleItemCount 4 it checks positions 6 to 9.
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                if (!imageAdapter.getItem(i).isLoading())
                    imageAdapter.getItem(i).loadAsync(requestManager, imageAdapter);
            }
        }

    };

    /**
     * TLS socket factory shared by every HTTPS probe in fetchImageInfo.
     */
    private final TlsSocketFactory sslSocketFactory = TlsSocketFactory.getInstance();

    /**
     * Returns null for URLs that match the ad pattern or a non-image extension; any other URL
     * comes back unchanged for probing.
     */
    private String filterUrl(String url) {
        if (adUrlPattern.matcher(url).find()) return null;
        if (nonImageExtensionPattern.matcher(url).find()) return null;
        return url;
    }

    @Override
    public void onDestroyView() {
        // Balances the increment in onCreateView.
        MainActivity.extraFragments--;
        // Stops the probe loop, and probes still in flight drop their results.
        loadCancelled = true;
        // The root view is recycled and the reference dropped, so the fragment holds no view after
        // this.
        BrowserUtils.recycleView(rootView);
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.image, container, false);
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(rootView, MainActivity.customTypeface);
        // Counted while the view exists; onDestroyView takes it back off.
        MainActivity.extraFragments++;
        // Each new view gets a new adapter, so no items carry over from an earlier view.
        imageAdapter = new ImageGridAdapter(getContext());
        gridView = rootView.findViewById(R.id.gvImage);
        progressBar = rootView.findViewById(R.id.image_progress);
        downButton = (LinearLayout) rootView.findViewById(R.id.image_down_button);
        shareButton = (LinearLayout) rootView.findViewById(R.id.image_share_button);
        copyButton = (LinearLayout) rootView.findViewById(R.id.image_copy_button);
        searchButton = (LinearLayout) rootView.findViewById(R.id.image_search_button);
        // Contrast mode paints a dark background. Within it nightMode takes precedence, and the
        // plain contrast theme applies only when nightMode is off.
        if (MainActivity.contrastMode) {
            rootView.setBackgroundColor(Color.parseColor("#222222"));
            boolean nightMode = MainActivity.settings.getBoolean("nightMode", false);
            boolean contrast = MainActivity.settings.getBoolean("contrastMode", false);
            if (nightMode) {
                ThemeApplier themeApplier = new ThemeApplier();
                themeApplier.apply(rootView, true);
            } else if (contrast) {
                ThemeApplier themeApplier = new ThemeApplier();
                themeApplier.apply(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((View) gridView.getParent()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                return true;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ArrayList<ImageLoader> selectedItems = imageAdapter.getSelectedItems();
                if (selectedItems.size() == 0) {
                    showToast(getString(R.string.search_image_text));
                } else {
                    // Only the last selected image is searched, and commas are removed from its
                    // URL before it goes into the search query.
                    String selectedUrl = selectedItems.get(selectedItems.size() - 1)
                            .getCacheKey()
                            .replace(",", "");
                    String search = "http://www.google.co.kr/searchbyimage?image_url=" + selectedUrl;
                    Toast.makeText(MainActivity.activeInstance, getString(R.string.searching), Toast.LENGTH_LONG).show();
                    loadUrlInBrowser(search);
                }
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<ImageLoader> selectedItems = imageAdapter.getSelectedItems();
                if (selectedItems.size() == 0) {
                    showToast(getString(R.string.copy_image_text));
                } else {
                    // Without storage permission the request is made and nothing is copied; the
                    // user presses the button again after granting it.
                    if (ContextCompat.checkSelfPermission(MainActivity.activeInstance,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        MainActivity.activeInstance.requestStoragePermission(getString(R.string.copy_image_permission), 0);
                    } else {
                        // There is one slot per selected item, filled in order by the items that
                        // copy.
                        UploadDialog.pendingFiles = new File[selectedItems.size()];
                        new Thread() {
                            @Override
                            public void run() {
                                // Copies go into the download directory under Glide's cache file
                                // name plus the item's extension.
                                File downDir = new File(MainActivity.settings.getDownloadPath());
                                File downFile = null;
                                int i;
                                int uploadF = 0;
                                for (i = 0; i < selectedItems.size() && i < UploadDialog.pendingFiles.length; i++) {
                                    ImageLoader item = selectedItems.get(i);
                                    try {
                                        URL url = new URL(item.getCacheKey());
                                        LazyHeaders.Builder headerBuilder =
                                                new LazyHeaders.Builder();
                                        Map<String, String> headers = RequestCache.getHeaders(url.toString());
                                        if (headers != null) {
                                            for (String key : headers.keySet()) {
                                                headerBuilder.addHeader(key, headers.get(key));
                                            }
                                        }
                                        headerBuilder.addHeader("User-Agent", BrowserFragment.userAgent);
                                        headerBuilder.addHeader("Cookie", BrowserUtils.getCookie(url.toString()));

                                        // Blocks this worker until Glide has the image in its disk
                                        // cache and returns that file. The memory cache is
                                        // skipped, and a failed fetch throws into the catch, so
                                        // that item gets no slot.
                                        File cacheFile = requestManager.downloadOnly()
                                                .load(new GlideUrl(url, headerBuilder.build()))
                                                .apply(new RequestOptions().skipMemoryCache(true))
                                                .submit()
                                                .get();

                                        downFile = new File(downDir, cacheFile.getName() + "." + item.getExtension());
                                        downFile.deleteOnExit();
                                        FileInputStream fis = new FileInputStream(cacheFile);
                                        FileOutputStream fos = new FileOutputStream(downFile);
                                        FileChannel src = fis.getChannel();
                                        FileChannel dest = fos.getChannel();
                                        // The whole cache file is copied in one channel transfer;
                                        // the channels and streams are closed only when no step
                                        // throws.
                                        src.transferTo(0, src.size(), dest);
                                        dest.close();
                                        src.close();
                                        fos.close();
                                        fis.close();
                                        // Only a copied file takes a slot.
                                        UploadDialog.pendingFiles[uploadF] = downFile;
                                        uploadF++;
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Slots of failed items are dropped, and the toast counts the
                                // copied files.
                                if (uploadF < UploadDialog.pendingFiles.length)
                                    UploadDialog.pendingFiles = Arrays.copyOf(UploadDialog.pendingFiles, uploadF);
                                copyHandler.sendEmptyMessage(uploadF);
                            }
                        }.start();
                    }
                }
            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final ArrayList<ImageLoader> selectedItems = imageAdapter.getSelectedItems();
                if (selectedItems.size() == 0) {
                    showToast(getString(R.string.down_image_text));
                } else {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // As with copying, a missing permission only triggers the request, and the
                        // download starts on a later press.
                        MainActivity.activeInstance.requestStoragePermission(getString(R.string.down_image_permssion), 0);
                    } else {
                        // The application context is taken now, so the worker's media-scan
                        // broadcasts do not depend on this fragment still being attached.
                        final Context appContext = getContext().getApplicationContext();
                        new Thread() {
                            @Override
                            public void run() {
                                File downDir = new File(MainActivity.settings.getDownloadPath());
                                File downFile = null;
                                int i;
                                int failCount = 0;
                                for (i = 0; i < selectedItems.size(); i++) {
                                    ImageLoader item = selectedItems.get(i);
                                    try {
                                        URL url = new URL(item.getCacheKey());
                                        LazyHeaders.Builder headerBuilder =
                                                new LazyHeaders.Builder();
                                        Map<String, String> headers = RequestCache.getHeaders(url.toString());
                                        if (headers != null) {
                                            for (String key : headers.keySet()) {
                                                headerBuilder.addHeader(key, headers.get(key));
                                            }
                                        }
                                        headerBuilder.addHeader("User-Agent", BrowserFragment.userAgent);
                                        headerBuilder.addHeader("Cookie", BrowserUtils.getCookie(url.toString()));

                                        File cacheFile = requestManager.downloadOnly()
                                                .load(new GlideUrl(url, headerBuilder.build()))
                                                .apply(new RequestOptions().skipMemoryCache(true))
                                                .submit()
                                                .get();

                                        // The file name comes from
                                        // MainActivity.settings.uniqueFileName, given the
                                        // directory path and the cache file name plus the item's
                                        // extension.
                                        downFile = new File(
                                                downDir,
                                                MainActivity.settings.uniqueFileName(downDir.getAbsolutePath(),
                                                        cacheFile.getName() + "." + item.getExtension())
                                        );
                                        FileInputStream fis = new FileInputStream(cacheFile);
                                        FileOutputStream fos = new FileOutputStream(downFile);
                                        FileChannel src = fis.getChannel();
                                        FileChannel dest = fos.getChannel();
                                        src.transferTo(0, src.size(), dest);
                                        dest.close();
                                        src.close();
                                        fos.close();
                                        fis.close();
                                    } catch (Exception e) {
                                        // Any exception, from the fetch or from the copy, counts
                                        // one failure, and the loop goes on with the next item.
                                        failCount++;
                                    } finally {
                                        // Asks the media scanner to index downFile so it appears
                                        // to gallery apps.
                                        if (downFile != null) {
                                            appContext.sendBroadcast(new Intent(
                                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                    Uri.fromFile(downFile)
                                            ));
                                        }
                                    }
                                }
                                // Reports the failure count; 0 means every selected image was
                                // saved.
                                downloadHandler.sendEmptyMessage(failCount);
                            }
                        }.start();
                    }
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A tap toggles an item's selection, and the adapter's selected items drive all
                // four buttons.
                imageAdapter.toggleSelection(position);
                imageAdapter.notifyDataSetChanged();
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                // A long press opens the fullscreen viewer at that position; returning true
                // consumes the event so no click follows.
                showFullscreen(arg2);
                return true;
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final ArrayList<ImageLoader> selectedItems = imageAdapter.getSelectedItems();

                if (selectedItems.size() == 0) {
                    showToast(getString(R.string.share_image_text));
                } else {
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.share_dialog);
                    if (MainActivity.customTypeface != null)
                        ((TextView) dialog.findViewById(R.id.title))
                                .setTypeface(MainActivity.customTypeface);
                    dialog.setCancelable(true);
                    ListView shareList = dialog.findViewById(R.id.shareList);
                    final ShareListAdapter shareAdapter = new ShareListAdapter(getContext());
                    shareList.setAdapter(shareAdapter);
                    shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                long arg3) {
                            final ArrayList<Uri> imageUris = new ArrayList<>();
                            final Intent share = new Intent();
                            // One image uses ACTION_SEND and several use ACTION_SEND_MULTIPLE, and
                            // the stream extra added later follows the same split.
                            if (selectedItems.size() == 1)
                                share.setAction(Intent.ACTION_SEND);
                            else
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                            // TabData serves as the row holder: subtitle has the package name and
                            // url has the activity class name, as filled in below, so the intent
                            // names exactly the chosen activity.
                            TabData data = shareAdapter.getItem(arg2);
                            share.setType("image/*");
                            // Read permission lets the receiving app open the FileProvider URIs
                            // attached below.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setPackage(data.getSubtitle());
                            share.setComponent(
                                    new ComponentName(data.getSubtitle(), data.getUrl()));
                            new Thread() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < selectedItems.size(); i++) {
                                        try {
                                            ImageLoader item = selectedItems.get(i);
                                            URL url = new URL(item.getCacheKey());
                                            LazyHeaders.Builder headerBuilder =
                                                    new LazyHeaders.Builder();
                                            Map<String, String> headers = RequestCache.getHeaders(url.toString());
                                            if (headers != null) {
                                                for (String key : headers.keySet()) {
                                                    headerBuilder.addHeader(key, headers.get(key));
                                                }
                                            }
                                            headerBuilder.addHeader("User-Agent", BrowserFragment.userAgent);
                                            headerBuilder.addHeader("Cookie", BrowserUtils.getCookie(url.toString()));

                                            File cacheFile = requestManager.downloadOnly()
                                                    .load(new GlideUrl(url, headerBuilder.build()))
                                                    .apply(new RequestOptions().skipMemoryCache(true))
                                                    .submit()
                                                    .get();

                                            // Each image is copied to a temp file in the default
                                            // temp directory, and FileProvider exposes it under
                                            // the authority made of the app's package name plus
                                            // .provider.
                                            File downFile = File.createTempFile("tmp_",
                                                    "." + item.getExtension());
                                            downFile.deleteOnExit();
                                            FileInputStream fis = new FileInputStream(cacheFile);
                                            FileOutputStream fos = new FileOutputStream(downFile);
                                            FileChannel src = fis.getChannel();
                                            FileChannel dest = fos.getChannel();
                                            src.transferTo(0, src.size(), dest);
                                            dest.close();
                                            src.close();
                                            fos.close();
                                            fis.close();
                                            Uri uri = FileProvider.getUriForFile(
                                                    getContext(),
                                                    getContext().getApplicationContext().getPackageName() + ".provider",
                                                    downFile);
                                            imageUris.add(uri);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    // With one selected image whose copy failed, imageUris is
                                    // empty and nothing is attached.
                                    if (selectedItems.size() == 1) {
                                        if (!imageUris.isEmpty()) share.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                                    }
                                    else share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                                    // startActivity runs through shareHandler on the handler's
                                    // thread, while the dialog is dismissed from this worker.
                                    shareHandler.obtainMessage(0, share).sendToTarget();
                                    dialog.dismiss();
                                }
                            }.start();
                        }
                    });
                    // The list of share targets comes from activities that accept image
                    // ACTION_SEND, the type that is sent.
                    Intent baseIntent = new Intent();
                    baseIntent.setAction(Intent.ACTION_SEND);
                    baseIntent.setType("image/*");
                    List<ResolveInfo> installApps =
                            getContext().getPackageManager().queryIntentActivities(baseIntent, 0);
                    final PackageManager pManager = getContext().getPackageManager();
                    // Each resolved activity becomes one row: its label as title, its icon, its
                    // package name as subtitle and its class name as url.
                    for (ResolveInfo app : installApps) {
                        TabData td = new TabData();
                        td.setTitle(app.loadLabel(pManager).toString());
                        td.setIcon(app.loadIcon(pManager));
                        td.setSubtitle(app.activityInfo.packageName);
                        td.setUrl(app.activityInfo.name);
                        shareAdapter.addItem(td);
                    }
                    shareAdapter.notifyDataSetChanged();
                    dialog.show();
                }
            }
        });
        // All listeners are set before loading starts, so early results land in a fully wired
        // grid.
        initGrid();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Glide.with(this) binds requests to this fragment's lifecycle, and creating it here,
        // before any view exists, lets the grid and background fetches share it.
        requestManager = Glide.with(this);
    }

    public void initGrid() {
        // The adapter is emptied before it is attached again, so a repeated call does not
        // duplicate items.
        imageAdapter.clearItems();
        gridView.setAdapter(imageAdapter);
        gridView.setOnScrollListener(scrollListener);
        // Loading starts only when tab history is not empty; otherwise no probe runs and the grid
        // stays empty.
        if (MainActivity.tabHistory.size() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            startLoading();
        }
    }

    private void showFullscreen(int pos) {
        final Dialog imageDialog;
        imageDialog = new Dialog(getContext(), android.R.style.Theme_Holo_NoActionBar);
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageDialog.setContentView(R.layout.fullscreen_imageview);
        imageDialog.setCancelable(true);

        viewPager = imageDialog.findViewById(R.id.silderBox);
        // A hidden progress bar means loading has finished, so a pager over all items opens at
        // pos. While loading goes on, only the chosen image is shown, in a PhotoView.
        if (progressBar.getVisibility() == View.GONE) {
            FullscreenPagerAdapter fisa = new FullscreenPagerAdapter(imageDialog.getContext(),
                    requestManager, imageAdapter.getItems());
            viewPager.setAdapter(fisa);
            viewPager.setCurrentItem(pos, false);
            viewPager.addOnPageChangeListener(pageChangeListener);
        } else {
            final PhotoView fullImage = imageDialog.findViewById(R.id.fullImage);
            // Loads straight from the item's URL, skipping the memory cache.
            requestManager.load(imageAdapter.getItem(pos).getCacheKey())
                    .apply(new RequestOptions().skipMemoryCache(true))
                    .into(new DrawableImageViewTarget(fullImage) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            if (fullImage != null) {
                                // Large images are drawn in software and may be zoomed up to 100
                                // times; GIFs loop forever.
                                if (BitmapUtils.isLargeBitmap(resource.getIntrinsicWidth(), resource.getIntrinsicHeight())) {
                                    fullImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    fullImage.setMaximumScale(100);
                                }
                                if (resource instanceof GifDrawable)
                                    ((GifDrawable) resource).setLoopCount(GifDrawable.LOOP_FOREVER);
                            }
                            super.onResourceReady(resource, transition);
                        }
                    });

        }
        imageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                // Removing the listener and adapter makes the pager drop its pages when the dialog
                // is cancelled; in the single-image case the pager has no adapter and this only
                // clears it.
                viewPager.removeOnPageChangeListener(pageChangeListener);
                viewPager.setAdapter(null);
                arg0.dismiss();
            }
        });
        imageDialog.show();
    }

    private void startLoading() {
        // Cleared so a new load can run after an earlier one was cancelled.
        loadCancelled = false;
        urlSet = MainActivity.activeInstance.getCurrentTab().getPageResources();
        // With no resources, the spinner is hidden at once through the same message that ends a
        // normal load.
        if (urlSet == null || urlSet.isEmpty()) updateHandler.sendEmptyMessage(0);
        else {
            // Copied so the loader iterates a set of its own that later changes to the tab's set
            // do not touch.
            urlSet = new HashSet<>(urlSet);
            new Thread() {

                @Override
                public void run() {
                    Iterator<String> iterator = urlSet.iterator();
                    int idx = 0;
                    // Each URL gets its own probe thread, and the loop checks loadCancelled before
                    // taking the next URL.
                    while (iterator.hasNext() && !loadCancelled) {
                        // throttle request threads after the first batch
                        if (++idx > 20) {
                            try {
                                // With 100 URLs, URLs 21 to 100 each wait 50 ms before starting,
                                // about 4 seconds in all.
                                Thread.sleep(50L);
                            } catch (InterruptedException ignored) {
                            }

                        }
                        final String url = iterator.next();

                        new Thread() {
                            @Override
                            public void run() {
                                // Filtered URLs make no request. The tab's stored headers are sent
                                // with the probe and are also kept on the item.
                                String filteredUrl = filterUrl(url);
                                if (filteredUrl != null) {
                                    Map<String, String> headers = RequestCache.getHeaders(filteredUrl);
                                    String[] iInfos = fetchImageInfo(filteredUrl, headers);
                                    // Results that arrive after onDestroyView are dropped.
                                    if (!loadCancelled) {
                                        if (iInfos != null) {
                                            ImageLoader item = new ImageLoader();
                                            item.setName(iInfos[0]);
                                            item.setCacheKey(iInfos[3]);
                                            item.setExtension(iInfos[1]);
                                            // iInfos[2] is always "0" here, so the size is set
                                            // to 0.
                                            item.setSize(Long.parseLong(iInfos[2]));
                                            item.setHeaders(headers);
                                            addItemHandler.obtainMessage(0, item).sendToTarget();
                                        }
                                        // A worker that finishes after the outer loop has taken
                                        // the last URL posts the end-of-load message. The test
                                        // reads the shared iterator, so more than one late worker
                                        // can post it, and each post refreshes the grid and hides
                                        // the spinner.
                                        if (!loadCancelled && !iterator.hasNext()) {
                                            updateHandler.sendEmptyMessage(0);
                                        }
                                    }
                                } else if (!loadCancelled && !iterator.hasNext()) {
                                    updateHandler.sendEmptyMessage(0);
                                }
                            }
                        }.start();
                    }
                }
            }.start();
        }
    }
}
