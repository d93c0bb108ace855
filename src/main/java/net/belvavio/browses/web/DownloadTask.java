/*
 * Takes a link or image from a page and passes it on. share and download act at once on the
 * caller's thread, while downloadImage, saveDataUrl and shareImage each start a background thread
 * for network and file work. Those threads report back through uiHandler on the main looper,
 * either with a toast from showResult or, for a shared image, by opening the chooser. fetch loads
 * a resource fully into memory with the page's request headers and throws on HTTP errors, so the
 * callers' catch blocks turn any failure into the failure toast.
 */
package net.belvavio.browses.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.FileNameBuilder;
import net.belvavio.browses.utils.TlsSocketFactory;

/**
 * Hands page links and images on: shares a page link, downloads a link through the download
 * flow, saves or shares an image fetched with the page's request headers, and saves a data: URL.
 */
public class DownloadTask {
    private final Context context;
    /**
     * The request headers the page used, set on each fetch; when this is null, fetch sends only
     * the user agent, and only if one is known.
     */
    private final Map<String, String> headers;
    /**
     * Bound to the main looper so that toasts and chooser launches requested from worker threads
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public DownloadTask(Context context, Map<String, String> headers) {
        this.context = context;
        this.headers = headers;
    }

    /**
     * Shares a page's address, with its title as the subject.
     */
    public void share(String url, String title) {
        if (url == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (title != null) intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        Intent chooser = Intent.createChooser(intent, title);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Starts a download of a link as if the page had offered it, with the given
     * Content-Disposition (empty when unknown).
     */
    public void download(String url, String contentDisposition) {
        if (url == null) return;
        // The MIME type comes from the URL's extension, or is empty when the extension is unknown;
        // the content length is passed as 0.
        new DownloadHandler().onDownloadStart(url, BrowserFragment.userAgent, contentDisposition,
                guessMimeType(url, ""), 0);
    }

    /**
     * Saves an image into the download folder and adds it to the gallery.
     */
    public void downloadImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    // fetch throws on HTTP 400 and above and on I/O errors; those, along with a
                    // failed write or gallery step, all land in the catch.
                    byte[] data = fetch(url);
                    // The name is guessed from the URL, with image/jpeg as the type when the
                    // extension is unknown, then passed through sanitizeFileName before it is
                    // joined to the download path.
                    String name = MainActivity.settings.sanitizeFileName(
                            FileNameBuilder.buildFileName(url, null, guessMimeType(url, "image/jpeg")));
                    file = new File(MainActivity.settings.getDownloadPath(), name);
                    writeFile(file, data);
                    MainActivity.settings.addToGallery(context, file.getAbsolutePath());
                } catch (Exception e) {
                    // Cleared so that a failure after the File object was made, such as a failed
                    // write, still reports failure.
                    file = null;
                }
                showResult(file != null);
            }
        }).start();
    }

    /**
     * Saves a data: URL (for example "data:image/png;base64,...") as a file in the download
     * folder; an image is also added to the gallery when gallery is true.
     */
    public void saveDataUrl(final String dataUrl, final boolean gallery) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                // Example: for "data:image/png;base64,iVBOR" the comma is at 21, the prefix ends
                // with ";base64", and the first semicolon is at 14. That gives type "image/png",
                // extension "png" and name "data_<millis>.png". A URL that is not base64, such as
                // "data:text/plain,hi", is not saved and shows the failure toast.
                int comma = dataUrl.indexOf(',');
                if (comma > 5 && dataUrl.substring(0, comma).endsWith(";base64")) {
                    // The type is everything between "data:" and the first semicolon, so a
                    // parameter such as charset that comes before ";base64" is left out.
                    String mimeType = dataUrl.substring(5, dataUrl.indexOf(';'));
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    String name = "data_" + System.currentTimeMillis() + (extension != null ? "." + extension : "");
                    File file = new File(MainActivity.settings.getDownloadPath(), name);
                    saved = MainActivity.settings.writeBase64File(file, dataUrl.substring(comma + 1));
                    // Only image types go to the gallery, and only when the write succeeded and
                    // the caller asked for it.
                    if (saved && gallery && mimeType.startsWith("image/"))
                        MainActivity.settings.addToGallery(context, file.getAbsolutePath());
                }
                showResult(saved);
            }
        }).start();
    }

    /**
     * Fetches an image into the cache folder and offers it to other apps.
     */
    public void shareImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = fetch(url);
                    String mimeType = guessMimeType(url, "image/*");
                    File dir = new File(context.getCacheDir(), "share");
                    if (!dir.isDirectory()) dir.mkdirs();
                    File file = new File(dir, FileNameBuilder.buildFileName(url, null, mimeType));
                    writeFile(file, data);
                    // The authority must match a provider declared as the package name plus
                    // ".provider" whose paths cover cache/share. Otherwise getUriForFile throws
                    // IllegalArgumentException, and the catch shows the failure toast.
                    final Uri uri = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".provider", file);
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the receiving app read the content URI through this grant.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser is started on the UI thread; a successful share shows no toast.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent chooser = Intent.createChooser(intent, null);
                            if (!(context instanceof Activity))
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(chooser);
                        }
                    });
                } catch (Exception e) {
                    showResult(false);
                }
            }
        }).start();
    }

    private static String guessMimeType(String url, String fallback) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The extension is lowercased so that JPG maps like jpg; the fallback is returned when no
        // extension is found or the type is unknown.
        String mimeType = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mimeType != null ? mimeType : fallback;
    }

    // Reads the whole resource, sending the request headers the page used for it
    private byte[] fetch(String url) throws IOException {
        HttpURLConnection con;
        // https connections use TlsSocketFactory's factory, which enables every supported TLS
        // version; any other URL is opened as a plain HttpURLConnection.
        if (url.startsWith("https:")) {
            HttpsURLConnection secure = (HttpsURLConnection) new URL(url).openConnection();
            secure.setSSLSocketFactory(TlsSocketFactory.getSocketFactory());
            con = secure;
        } else
            con = (HttpURLConnection) new URL(url).openConnection();
        // A timeout on connect or read throws, and the caller reports it as a failed save or
        // share.
        con.setConnectTimeout(5000);
        con.setReadTimeout(15000);
        // When a header map is given it is sent as it stands, with a user agent only if the map
        // has one; the default user agent is used only when there is no map.
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                con.setRequestProperty(header.getKey(), header.getValue());
        else if (BrowserFragment.userAgent != null)
            con.setRequestProperty("User-Agent", BrowserFragment.userAgent);
        try {
            // getResponseCode sends the request; status 400 and above becomes an IOException
            // before any body is read, so error pages are not saved.
            if (con.getResponseCode() >= 400)
                throw new IOException("HTTP " + con.getResponseCode());
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until the stream reports its end, holding the whole body in memory before
            // anything is written.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } finally {
            // Runs on success and on failure, releasing the connection even when the status check
            // throws.
            con.disconnect();
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        // Creates or truncates the file; the stream is closed even if the write throws.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    /**
     * Posted to the main looper because callers run on worker threads; success shows a check mark,
     * and failure shows the download_fail string.
     */
    private void showResult(final boolean success) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, success ? "✓" : context.getString(R.string.download_fail),
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
