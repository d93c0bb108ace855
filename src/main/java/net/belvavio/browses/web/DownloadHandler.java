/*
 * Receives WebView download requests and routes each by type. HLS playlists (a MIME type
 * containing "mpegurl") open in an external viewer. blob: URLs are read inside the page, and the
 * returned base64 data is saved on a background thread. Any other URL is packed with cached
 * request headers into an HlsDownloadItem and handed to DownloadService. onDownloadStart checks
 * storage permission, builds a file name and can let the user edit it in DownloadNameDialog before
 * queueDownload runs. A blob save spans two calls: loadBlob stores the target name in the static
 * blobFileName, and onBlobLoaded consumes it, so only one blob download is tracked at a time.
 */
package net.belvavio.browses.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.belvavio.browses.DownloadService;
import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.SelectListener;
import net.belvavio.browses.download.HlsDownloadItem;
import net.belvavio.browses.utils.FileNameBuilder;

public class DownloadHandler implements DownloadListener {

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds this object. The background save thread posts to it so the result toast is shown
     * on that thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(MainActivity.activeInstance,
                    MainActivity.activeInstance.getString(R.string.down_result_text),
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Fetches a blob: URL inside the page, since only the page's own context can resolve it. The
     * URL is escaped for backslashes and single quotes so it stays inside the JS string literal.
     */
    // Name for the blob: download in progress; its data arrives through the page bridge
    private static String blobFileName;

    private void loadBlob(WebView webView, String blobUrl, final String fileName) {
        // Must be set before the script runs, because onBlobLoaded ignores any result that arrives
        // while blobFileName is null.
        blobFileName = fileName;
        String jsScript =
                "(function() {" +
                        "var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '" + blobUrl.replace("\\", "\\\\").replace("'", "\\'") + "', true);" +
                        "xhr.setRequestHeader('Content-Type','*/*');" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(this.response);" +
                        "        reader.onloadend = function() {" +
                        "            window.browser.blob(reader.result);" +
                        "        }" +
                        "    } else window.browser.blob('null');" +
                        "};" +
                        "xhr.send();" +
                        "})();";

        // The data URL is read asynchronously, so the page hands it back through the bridge's
        // blob(), which calls onBlobLoaded.
        webView.evaluateJavascript(jsScript, null);
    }

    /**
     * Consumes the pending name and then clears it, so a second callback for the same blob finds
     * null and does nothing.
     */
    void onBlobLoaded(String data) {
        if (blobFileName == null) return;
        String fileName = blobFileName;
        blobFileName = null;
        // A null result is turned into the string "null", which saveBase64File reports as a failed
        // download rather than writing a file.
        saveBase64File(fileName, data == null ? "null" : data);
    }

    /**
     * The page sends the literal "null" for a non-200 response, so that value shows the failure
     * toast at once and no thread is started.
     */
    private void saveBase64File(String fileName, String data) {
        if(!data.equals("null")) {
            new Thread(new Runnable() {
                public void run() {
                    File pathFile = new File(MainActivity.settings.getDownloadPath());
                    File saveFile = new File(pathFile, fileName);
                    // The regex strips the data-URL header, so "data:image/png;base64,iVBOR..."
                    // becomes "iVBOR...". The pattern is greedy, so it cuts up to the last
                    // "base64," in the string.
                    MainActivity.settings.writeBase64File(saveFile, data.replaceAll("^data:.*base64,", ""));
                    // The empty message only triggers the success toast in uiHandler; it carries
                    // no result and is sent whatever writeBase64File did.
                    uiHandler.sendEmptyMessage(0);
                }
            }).start();
        } else Toast.makeText(MainActivity.activeInstance,
                MainActivity.activeInstance.getString(R.string.download_fail),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Starts either an in-page blob fetch or a DownloadService job. Any exception thrown along the
     * way ends in the download_fail toast instead of propagating to the WebView.
     */
    private void queueDownload(String url,
                               String fileName,
                               String type,
                               String userAgent,
                               long size) {

        // When the "wifeSwitch" setting is on, the download goes ahead only if
        // isNetworkAvailable() returns true; a null result counts as not available.
        boolean wifiFlag = MainActivity.settings.getBoolean("wifeSwitch", false);
        if (wifiFlag) {
            Boolean status = MainActivity.settings.isNetworkAvailable();
            if (status == null || !status) {
                Toast.makeText(MainActivity.activeInstance,
                        MainActivity.activeInstance.getString(R.string.WiFi_block_notice),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Normalises the subtype, so "image/jpg" becomes "image/jpeg".
        final String mimeType = type.replace("jpg", "jpeg");
        try {
            if (url.startsWith("blob:")) {
                Toast.makeText(MainActivity.activeInstance,
                        MainActivity.activeInstance.getString(R.string.download_ready), Toast.LENGTH_LONG).show();
                // Blob downloads never go through DownloadService.
                final WebView webView = MainActivity.activeInstance.getCurrentTab().webView;
                // The blob is fetched in the current tab's WebView, so that tab must be the one
                // that started the download.
                loadBlob(webView, url, fileName);
            } else {
                if (size == 0) size = -1; // 알 수 없는 용량
                HlsDownloadItem item = new HlsDownloadItem();
                Map<String, String> headers = RequestCache.getHeaders(url);
                if (headers == null) {
                    BrowserFragment fragment = MainActivity.activeInstance.getCurrentTab();
                    if (fragment != null && fragment.webView != null)
                        headers = RequestCache.getHeaders(fragment.webView.getUrl());
                    if (headers == null) {
                        headers = new HashMap<>();
                        headers.put("Accept", "*/*");
                    }
                }
                item.setUrl(url);
                item.setFileName(fileName);
                item.setMimeType(mimeType);
                item.setEstimatedSize(size);
                item.setUserAgent(userAgent);
                item.setHeaders(headers);
                // The prepared flag carries whether the "wifeSwitch" check was applied.
                item.setPrepared(wifiFlag);
                Intent intent = new Intent(MainActivity.activeInstance, DownloadService.class);
                intent.putExtra("data", item);
                MainActivity.activeInstance.startService(intent);
                // The check-mark toast only confirms the service was started, not that the
                // download succeeded.
                Toast.makeText(MainActivity.activeInstance, "✓", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.activeInstance,
                    MainActivity.activeInstance.getString(R.string.download_fail), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDownloadStart(String url,
                                String userAgent,
                                String disposition,
                                String type,
                                long size) {
        // Playlists are not downloaded here; they are handed to whichever app handles ACTION_VIEW
        // for that type, and a failure to start it is silently ignored.
        if (type.toLowerCase().contains("mpegurl")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            try {
                intent.setDataAndType(Uri.parse(url), type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MainActivity.activeInstance.startActivity(intent);
            } catch (Exception e) {
            }
            return;
        }
        // Without write permission the user is asked for it and the method returns. Nothing here
        // retries the download after the permission result.
        if (ContextCompat.checkSelfPermission(MainActivity.activeInstance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            MainActivity.activeInstance.requestStoragePermission(MainActivity.activeInstance.getString(R.string.download_permission), 0);
            return;
        }
        // The built name is URL-decoded, so for example "my%20file.pdf" becomes "my file.pdf".
        final String fileName = BrowserFragment.decodeUrl(FileNameBuilder.buildFileName(url, disposition, type));
        // The dialog is shown unless "downloadBlockSwitch" is set to false; it defaults to true.
        if (MainActivity.settings.getBoolean("downloadBlockSwitch", true)) {
            DownloadNameDialog downloadNameDialog = new DownloadNameDialog(MainActivity.activeInstance);
            // It is passed the file name, not the URL, so the extension shown comes from the built
            // name, and the size is marked as estimated.
            downloadNameDialog.setUrlSummary(fileName, size, true);
            // show() must come before bindWithName, because the dialog's views are only looked up
            // in onCreate, which show() triggers.
            downloadNameDialog.show();
            downloadNameDialog.bindWithName(fileName, new SelectListener() {
                @Override
                public void onSelect(String selectName) {
                    // Only names typed in the dialog are sanitised; the direct path below uses the
                    // built name as it is.
                    final String setName = MainActivity.settings.sanitizeFileName(selectName);
                    queueDownload(url, setName, type, userAgent, size);
                }
            });
        } else {
            queueDownload(url, fileName, type, userAgent, size);
        }
    }

}
