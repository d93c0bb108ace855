/*
 * Clears browser data, one kind per method so callers choose what to wipe: WebView cache, Glide
 * disk cache, cookies, web storage, geolocation permissions, history and autocomplete lists, and
 * the two ad-block lists. WebView-level data is cleared through a throwaway WebView or the WebView
 * singletons. Disk work in clearCache and clearAll runs on a new thread, and clearAll invokes its
 * callback on that thread once done. folderSize measures a directory tree in bytes.
 */
package net.belvavio.browses.model;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.Glide;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.database.AdBlockDatabase;

public class BrowserDataCleaner {
    private final Context context;

    // Called once clearing on the background thread has finished
    public interface ClearCallback {
        void onCleared();
    }

    public BrowserDataCleaner(Context context) {
        this.context = context;
    }


    /**
     * Targets the WebView service worker folder from getCachePath; any failure is swallowed.
     */
    private void clearCacheFolder() {
        try {
            File dir = new File(getCachePath());
            if(dir.exists()) {
                deleteRecursive(dir);
            }
        }catch(Exception e){}
    }

    /**
     * The WebView is created on the calling thread, which must be the UI thread. Glide requires
     * clearDiskCache to run off the main thread, hence the separate thread.
     */
    public void clearCache() {
        WebView wv = new WebView(context);
        wv.clearCache(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
    }

    /**
     * Deletes every file under the directory and recurses into subdirectories, but leaves the
     * directories themselves in place. If listFiles returns null the exception is caught and
     * nothing happens.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if(fileOrDirectory == null) return;
        File[] files = fileOrDirectory.listFiles();
        try{
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) deleteRecursive(files[i]);
                else files[i].delete();
            }
        }catch(Exception e){}
    }


    /**
     * Order on the worker thread: Glide disk cache, reopening the shared preview cache, the app
     * cache directory, then the service worker folder. The callback runs last, still on that
     * thread, so UI work inside it must be posted to the main thread.
     */
    public void clearAll(final ClearCallback callback) {
        WebView wv = new WebView(context);
        wv.clearCache(true);
        WebView.clearClientCertPreferences(null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
                MainActivity.previewCache.reopen();

                File cacheDir = context.getCacheDir();
                deleteRecursive(cacheDir);

                clearCacheFolder();

                callback.onCleared();
            }
        }).start();
    }

    /**
     * Sums file lengths recursively. Example: a 100-byte file plus a subfolder holding a 50-byte
     * file gives 150. An unreadable or non-directory path contributes 0.
     */
    public Long folderSize(File directory) {
        Long length = new Long(0);
        File[] files = directory.listFiles();
        if (files == null) return length;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                length = new Long(length + folderSize(files[i]));
            }else {
                length = new Long(length + files[i].length());
            }
        }
        return length;
    }

    public void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public void clearWebData() {
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        WebView wv = new WebView(context);
        if (Build.VERSION.SDK_INT < 26) {
            wv.clearFormData();
        }
        wv.clearSslPreferences();
    }

    public void clearLocation() {
        GeolocationPermissions.getInstance().clearAll();
    }

    /**
     * Empties the list saved under "item", the in-memory autocomplete items and the history
     * database.
     */
    public void clearSession() {
        ArrayList<CharSequence> ase = new ArrayList<>();
        MainActivity.settings.saveList("item", ase);
        MainActivity.autoCompleteItems.clear();

        MainActivity.historyDb.clearHistory();
    }

    public void flushSession() {
        if (MainActivity.historyDb != null) {
            MainActivity.historyDb.clearAutos();
        }
    }

    public void persistPrefs() {
        if (MainActivity.adDb != null) {
            AdBlockDatabase.getCustomHelper().clearAllow();
        }
    }
    public void resetPrefs() {
        if (MainActivity.adDb != null) {
            AdBlockDatabase.getCustomHelper().clearCustom();
        }
    }

    public String getCachePath() {
        // Resolves to the app's data directory, the parent of the cache directory, followed by
        // app_webview/Default/Service Worker/.
        return context.getCacheDir().getParent() + "/app_webview/Default/Service Worker/";
    }
}
