package net.belvavio.browses.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;

/**
 * Pins a launcher shortcut that opens a page in this browser, labelled with the page title and
 * drawn with its favicon. The page is read when the task is made, on the UI thread; run() may go
 * on a worker thread.
 */
public class HomeShortcutTask implements Runnable {
    private final MainActivity activity;
    private final String url;
    private final String title;
    private final Bitmap favicon;

    public HomeShortcutTask(MainActivity activity, AppState page) {
        this.activity = activity;
        // The page is read here, on the UI thread, because run() may run on a worker thread that
        // must not touch the web view.
        this.url = page.getUrl();
        String pageTitle = page.getTitle();
        // A null or empty title falls back to the URL, because a shortcut needs a non-empty short
        // label.
        this.title = pageTitle == null || pageTitle.isEmpty() ? url : pageTitle;
        this.favicon = page.getFavicon();
    }

    @Override
    public void run() {
        // Nothing happens without a URL or when the launcher cannot pin shortcuts.
        if (url == null || !ShortcutManagerCompat.isRequestPinShortcutSupported(activity))
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The explicit class makes the shortcut always open in this browser, not in whichever app
        // handles the URL.
        intent.setClass(activity, MainActivity.class);
        IconCompat icon = favicon != null
                ? IconCompat.createWithBitmap(Bitmap.createScaledBitmap(favicon, 96, 96, true))
                : IconCompat.createWithResource(activity, R.drawable.ic_home);
        // The URL is the shortcut id, so pinning the same page again reuses the same id.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, url)
                .setShortLabel(title)
                .setIntent(intent)
                .setIcon(icon)
                .build();
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }
}
