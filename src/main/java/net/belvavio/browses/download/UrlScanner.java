/*
 * Finds downloadable media URLs for the current browser tab and lists them in a download adapter.
 * start takes the active tab, pauses its WebView and collects its page resources plus media
 * sources that the WebView reports, then runs this scanner on a new thread. run adds URLs read
 * from recently modified WebView HTTP cache files, filters the set, and hands each URL to a
 * StreamProbe on a thread pool. Each probe reads response headers to derive name, type and size,
 * and accepted items reach the adapter through resultHandler. When the last probe finishes,
 * completionHandler reports the outcome to the listener; stop cancels the scan and resumes the
 * WebView.
 */
package net.belvavio.browses.download;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.CheckBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.SelectListener;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.FileNameBuilder;
import net.belvavio.browses.utils.TlsSocketFactory;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.web.RequestCache;
import net.belvavio.browses.widget.MessageDialog;

public class UrlScanner implements Runnable {
    /**
     * Pulls a URL out of the first line of a cache file: http or https, a host with a dot, and an
     * optional path.
     */
    final private Pattern urlPattern = Pattern.compile("http[s]?:\\/\\/(www\\.)?[a-zA-Z0-9@\\-:%._+~#=]{2,256}\\.[a-z0-9]{1,6}\\b([-a-zA-Z0-9@:%_+.~#?&//=]*)");
    /**
     * filterUrl uses find, so a match anywhere in the URL rejects it, e.g. any URL containing
     * "jquery".
     */
    final private Pattern ignorePattern = Pattern.compile("(syndication|jquery|analytics|\\.youtube\\.com|doubleclick\\.net)");
    final private Pattern resourcePattern = Pattern.compile("(\\.)(jpg|gif|png|jpg|jpeg|bmp|js|json\\?|swf|css|svg|ico|pdf|hwp|ttf|woff)");
    /**
     * Pairs of Content-Type substring and file type; lookups stop at the first match, so order
     * matters. For "application/x-mpegURL", "mpegurl" misses because the match is case-sensitive,
     * and "x-mpegURL" then maps it to m3u8. Column [1] also decides which URLs run keeps.
     */
    final private String[][] mimeTypes =
            {{"mp4","mp4"},{"mpegurl","m3u8"},{"x-mpegURL","m3u8"},{"MP2T","ts"},
             {"webm","webm"},{"ogg","ogg"},{"mpeg","mp4"},{"x-ms-wmv","wmv"},
             {"quicktime","mov"},{"3gpp","3gp"},{"x-msvideo","avi"},{"x-matroska","mkv"},{"json","m3u8"}};
    private ThreadPoolExecutor executor;
    /**
     * Set to true once completionHandler has run.
     */
    private boolean finished;
    private BrowserFragment settings;
    /**
     * Changed only by startScan, run and the synchronized onTaskDone; run sets totalCount before
     * any probe is started.
     */
    private int doneCount, totalCount;
    private SelectListener listener;
    private Set<String> cachedUrls;
    private DownloadListAdapter adapter;
    /**
     * Checked by run before scheduling each probe and by each probe before publishing, so a
     * stopped scan adds no items and sends no completion.
     */
    private boolean cancelled = false;

    /**
     * Created without a Looper, so messages are handled on the thread that constructed this
     * scanner and adapter changes happen there, not on probe threads.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter.addItem((HlsDownloadItem) msg.obj);
            adapter.notifyDataSetChanged();
            // The first accepted item sends "1" to the listener; later items only refresh the
            // list.
            if (adapter.getCount() == 1) listener.onSelect("1");
        }
    };
    /**
     * Runs once per scan, after the last probe or at once when there is nothing to probe.
     */
    private final Handler completionHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            finished = true;
            adapter.notifyDataSetChanged();
            if (adapter.getCount() == 0) {
                // An empty result shows the dialog only until the user opts out; after that it
                // reports "0" with no dialog.
                if (!MainActivity.settings.getBoolean("videoEx",false)) {
                    final MessageDialog dialog = new MessageDialog(MainActivity.activeInstance,MainActivity.activeInstance.getString(R.string.notFile)+" "+MainActivity.activeInstance.getString(R.string.videoEx));
                    dialog.setTitle(MainActivity.activeInstance.getString(R.string.videoDownload).replace("\n"," "));
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox checkBox = dialog.getPerformCheck();
                            // Ticking the box stores "videoEx" as true, so later empty scans take
                            // the "0" branch.
                            if(checkBox!=null&&checkBox.isChecked()) MainActivity.settings.putBoolean("videoEx",true);
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelable(true);
                    dialog.show();
                    dialog.setPerformText(MainActivity.activeInstance.getString(R.string.noConfirm));
                    listener.onSelect("-1");
                }else
                    listener.onSelect("0");
            }else
                listener.onSelect("2");
        }
    };
    /**
     * Used by every HTTPS probe and by playlist preparation.
     */
    private final TlsSocketFactory sslFactory = TlsSocketFactory.getInstance();
    /**
     * Content-Length values recorded by probes that carry cached request headers; a later probe
     * whose positive length is already here is dropped as a duplicate.
     */
    private final Set<Long> failedSizes = new HashSet<>();

    /**
     * Reads only the first line; returns "" when there is no match or when any error occurs.
     */
    private String readFirstUrl(File f) {
        String backUrl = "";
        try {
            FileInputStream fis = new FileInputStream(f);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String URL_LINE;
            if((URL_LINE = br.readLine()) != null){
                Matcher m = urlPattern.matcher(URL_LINE);
                if(m.find()) backUrl = m.group(0);
            }
            fis.close();
            isr.close();
            br.close();
        } catch (Throwable e) {}
        return backUrl;
    }

    /**
     * Keeps regular files modified after the tab's last navigation time; run calls this only after
     * checking that the folder exists.
     */
    private ArrayList<String> listRecentFiles(String dirPath) {
        final File folder = new File(dirPath);
        final File[] files = folder.listFiles();
        ArrayList<String> recentFiles = new ArrayList<>();
        for(int i=0;i<files.length;i++) {
            final File file = files[i];
            if(file.isFile() && file.lastModified() > settings.lastNavigationTime) recentFiles.add(file.getName());
        }
        return recentFiles;
    }

    /**
     * Moves mp4, ts and m3u8 URLs to the front and drops URLs ending in an image or css extension.
     * The whole string must match, so "x.png?v=1" is kept.
     */
    private ArrayList filterMedia(Set<String> cachedUrls) {
        ArrayList list = new ArrayList<>();
        boolean isM3u8 = false;
        for (String string : cachedUrls) {
            if (string.matches(".*\\.(mp4|ts|m3u8).*")) {
                if (string.contains(".m3u8"))
                    isM3u8 = true;
                list.add(0,string);
            } else if (!string.matches(".*\\.(jpg|jpeg|png|gif|css)")) {
                list.add(string);
            }
        }
        // When a playlist is present, plain segment and mp4 URLs are dropped: {p.m3u8, s1.ts}
        // becomes [p.m3u8].
        if (isM3u8) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                String string = (String) iterator.next();
                if (string.matches(".*\\.(ts|mp4).*") && !string.contains(".m3u8")) {
                    iterator.remove();
                }
            }
            list.trimToSize();
        }
        return list;
    }

    /**
     * Hands the item from a pool thread to resultHandler's thread.
     */
    private synchronized void publish(HlsDownloadItem item) {
        resultHandler.obtainMessage(0, item)
                .sendToTarget();
    }

    /**
     * A null return tells probe to skip the URL.
     */
    private final String filterUrl(String url) {
        if(ignorePattern.matcher(url).find()) return null;
        if(resourcePattern.matcher(url).find()) return null;
        return url;
    }

    /**
     * Synchronized so that concurrent probes each count exactly once. With totalCount 3, the third
     * call brings doneCount to 3 and posts completion.
     */
    private synchronized void onTaskDone() {
        ++doneCount;
        if (totalCount == doneCount && !cancelled) {
            completionHandler.sendEmptyMessage(0);
        }
    }

    private void startScan() {
        if (settings != null && settings.webView != null) {
            // The WebView stays paused for the whole scan, and stop resumes it.
            settings.webView.onPause();
            cachedUrls = settings.getPageResources();
            doneCount = 0; totalCount = 0;
            cancelled = false;
            settings.webView.collectMediaSources(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The reply is a semicolon-separated list of quoted URLs; a reply without ";"
                    // adds nothing.
                    if (value.contains(";")) {
                        String[] set = value.split(";");

                        for (int i = 0; i < set.length; i++) {
                            set[i] = set[i].replace("\"","");
                            if(!set[i].isEmpty())
                                settings.addResource(set[i]);
                        }
                    }
                    // The scan does file and network I/O, so it leaves the callback's thread.
                    new Thread(self).start();
                }
            });
        }
    }

    /**
     * shutdownNow interrupts running probes; their results are discarded because cancelled is set
     * first.
     */
    public void stop() {
        cancelled = true;
        if (executor != null && !executor.isShutdown())
            executor.shutdownNow();
        if (settings != null && settings.webView != null) {
            settings.webView.onResume();
        }
    }

    /**
     * Lets the anonymous callback in startScan pass this scanner to a Thread, since "this" there
     * means the callback.
     */
    private final UrlScanner self = this;

    /**
     * Must be called first; adapter and listener are used by both handlers.
     */
    public void start(DownloadListAdapter adapter, SelectListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        settings = MainActivity.activeInstance.getCurrentTab();
        startScan();
    }

    @Override
    public void run() {
        if (settings != null && settings.webView != null && cachedUrls != null) {
            final ArrayList<String> recentFiles = new ArrayList<>();
            final Set<String> cleaned = new HashSet<>();
            final File cacheDir = new File("/data/data/net.belvavio.browses/cache/WebView/Default/HTTP Cache");

            if (cacheDir.exists()) {
                recentFiles.addAll(listRecentFiles(cacheDir.getAbsolutePath()));
                for (int i = 0; i < recentFiles.size(); i++)
                    cleaned.add(readFirstUrl(new File(cacheDir, recentFiles.get(i))).replaceAll("#.*", ""));
            }
            cleaned.addAll(cachedUrls);
            // The copy into a HashSet removes duplicates between cache and page URLs.
            ArrayList sended = filterMedia(new HashSet(cleaned));
            ArrayList filtered = new ArrayList<>();

            // The labeled continue adds each URL once even if several extensions match, e.g.
            // "a.m3u8?x.ts".
            label:
            for (int i = 0; i < sended.size(); i++) {
                for (int j = 0; j < mimeTypes.length; j++) {
                    // A URL is kept when it contains the extension of one of the known media
                    // types.
                    if (((String)sended.get(i)).contains("." + mimeTypes[j][1])) {
                        filtered.add(sended.get(i));
                        continue label;
                    }
                }
            }
            // Narrows to media URLs only when at least one matched; otherwise every URL from
            // filterMedia is probed.
            if (filtered.size() > 0) {
                sended.clear();
                sended.addAll(filtered);
                filtered.clear();
            }
            totalCount = sended.size();
            // No probe will call onTaskDone, so completion is posted here.
            if (totalCount == 0) {
                if (!cancelled) completionHandler.sendEmptyMessage(0);
                return;
            }

            // With a SynchronousQueue and up to totalCount threads, each execute starts or reuses
            // a thread, so all probes run at once; idle threads end after 10 seconds.
            executor = new ThreadPoolExecutor(1, totalCount, 10, TimeUnit.SECONDS, new SynchronousQueue<>());
            for (int i = 0; i < totalCount; i++) {
                if (!cancelled) executor.execute(new StreamProbe((String)sended.get(i),RequestCache.getHeaders((String)sended.get(i))));
            }
        }
    }

    /**
     * Checks one URL with the request headers cached for it, which may be null, and publishes an
     * item if the response looks like media.
     */
    private final class StreamProbe implements Runnable {
        private final String url;
        private final Map<String, String> headers;

        StreamProbe(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }

        // Result: [0] file base name, [1] file type, [2] size, [3] url, [4] elapsed ms, [5] content type
        private final String[] probe(String value) {
            if (value == null) return null;
            HttpURLConnection connection;
            String[] result = new String[7];
            long size = 0;
            try {
                URL url = new URL(value);
                String fileName;
                long st = System.currentTimeMillis();
                if(value.startsWith("http:")) connection = (HttpURLConnection) url.openConnection();
                else {
                    connection = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslFactory);
                }
                // Connecting gives up after 5 seconds and reading after 60 seconds.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(60000);
                if (headers != null) {
                    for (String set : headers.keySet())
                        connection.setRequestProperty(set, headers.get(set));
                }
                connection.setRequestProperty("User-Agent",BrowserFragment.userAgent);
                // Asking for identity encoding keeps Content-Length equal to the real body size.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Cookie", BrowserUtils.getCookie(value));
                connection.connect();
                // Any status of 400 or above goes to the catch and yields null.
                if(connection.getResponseCode()>=400) throw new Exception();
                result[1] = connection.getContentType();
                // The value is -1 when the length is unknown; it then passes both positive-size
                // checks.
                size = connection.getContentLength();
                String contentDisposition = connection.getHeaderField("Content-Disposition");
                // Only headers are needed, so the body is never read.
                connection.disconnect();
                if(failedSizes.contains(size) && size > 0) throw new Exception();
                result[2] = String.valueOf(size);
                // Such responses under 10,000,000 bytes are dropped, and this includes an unknown
                // length of -1.
                if(value.contains(".googlevideo.com/") && Long.parseLong(result[2])<10000000) throw new Exception();
                fileName = FileNameBuilder.buildFileName(value,contentDisposition,result[1]);
                result[0] = fileName;
                // "clip.mp4" becomes "clip"; the type is stored separately.
                if (result[0].contains("."))
                    result[0] = fileName.substring(0,fileName.lastIndexOf('.'));
                result[4] = String.valueOf(System.currentTimeMillis() - st);
                result[5] = result[1];
                // Other content types, such as text/html, get a null type and are rejected in
                // finally.
                if (result[1].matches(".*(video|application|audio|x-mpegURL).*")) {
                    boolean isConverted = false;
                    for (int i = 0; i < mimeTypes.length; i++) {
                        if (result[1].contains(mimeTypes[i][0])) {
                            // "audio/mpeg" first matches the "mpeg" entry, which would give mp4,
                            // so it is set to mp3 here instead.
                            if(result[1].equals("audio/mpeg"))
                                result[1] = "mp3";
                            else
                                result[1] = mimeTypes[i][1];
                            isConverted = true;
                            break;
                        }
                    }
                    // For octet-stream, the type comes from the file name's extension: "movie.mkv"
                    // gives "mkv".
                    if (!isConverted && result[1].contains("octet-stream")) {
                        result[1] = fileName.substring(fileName.lastIndexOf(".") + 1);
                        for (int i = 0; i < mimeTypes.length; i++) {
                            if (result[1].contains(mimeTypes[i][1].toLowerCase())) {
                                result[1] = mimeTypes[i][1];
                                isConverted = true;
                                break;
                            }
                        }
                    }
                    if (!isConverted) result[1] = null;
                } else {
                    result[1] = null;
                }
                result[3] = value;
            }catch (Exception e){
                // Records the size even on failure, so later probes of that length are dropped
                // too.
                if (headers != null) failedSizes.add(size);
                return null;
            }catch (Throwable ignored){
            }finally {
                // The return in finally decides the result on every path: a missing type or size
                // gives null.
                if(result[1]==null||result[2]==null) return null;
                // A positive size under 102,400 bytes is rejected unless the type is m3u8, e.g. a
                // 50,000-byte mp4.
                if(size>0 && !result[1].equals("m3u8") && size<102400)
                    return null;
                // An accepted header-bearing probe marks its length, so a later probe with the
                // same length is rejected.
                if(headers!=null)failedSizes.add(size);
            }
            return result;
        }

        @Override
        public void run() {
            boolean added = false;
            String[] result = probe(filterUrl(url));
            // A cancelled probe returns without counting, so no completion is posted.
            if(cancelled) return;
            if (result != null) {
                HlsDownloadItem item = new HlsDownloadItem();
                item.setFileName(result[0]);
                item.setUrl(result[3]);
                item.setFileType(result[1]);
                item.setMimeType(result[5]);
                item.setEstimatedSize(Long.parseLong(result[2]));
                // Without cached headers, the item uses those cached for the tab's current URL.
                item.setHeaders(headers == null ? RequestCache.getHeaders(RequestCache.getCurrentUrl()) : headers);
                // A playlist is published only if preparing it gives a nonzero estimated size.
                if (result[1].equals("m3u8")) {
                    item.prepare(sslFactory);
                    added = item.getEstimatedSize() != 0;
                }else{
                    added = true;
                }
                if(added) publish(item);
            }
            // Rejected URLs count as well, so completion comes once every probe has finished.
            onTaskDone();
        }
    }
}
