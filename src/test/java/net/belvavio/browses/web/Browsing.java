package net.belvavio.browses.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Starts the browser as a user reaches it and hands the tests the pieces WebView itself would talk to. */
final class Browsing {
    private Browsing() {
    }

    /**
     * The parts of a real WebView the tab relies on and Robolectric's WebView lacks: its handler, the
     * long press reaching the view's OnLongClickListener, and the focused link's href handed back
     * through requestFocusNodeHref.
     */
    @Implements(WebView.class)
    public static class PageHost extends ShadowWebView {
        /**
         * Static, so it outlives one test: start() resets it to null, and a test sets it before
         * the long press whose link menu should see that href.
         */
        static String focusedHref;
        @RealObject private WebView page;

        @Implementation
        protected Handler getHandler() {
            // Work the page posts lands on the main looper, so idle() runs it.
            return new Handler(Looper.getMainLooper());
        }

        @Implementation
        protected void requestFocusNodeHref(Message msg) {
            // A null message gets no reply at all.
            if (msg == null) return;
            // The href goes under both "url" and "title", so a caller reading either key gets the
            // link; the message then goes to the handler it names.
            msg.getData().putString("url", focusedHref);
            msg.getData().putString("title", focusedHref);
            msg.sendToTarget();
        }
    }

    /** The listener of that kind the app set on the view (ListenerInfo field name). */
    static Object listener(View view, String field) {
        // mListenerInfo is null until the app sets its first listener of any kind, so null here
        // means no listener at all. A renamed field fails the test instead of reading as "no
        // listener".
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(view);
            if (listeners == null) return null;
            Field f = listeners.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(listeners);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A long press as the View system delivers it: to the page's OnLongClickListener (Robolectric's WebView drops it). */
    static boolean longClick(View page) {
        View.OnLongClickListener listener = (View.OnLongClickListener) listener(page, "mOnLongClickListener");
        // False both when no listener is set and when it declines the press.
        return listener != null && listener.onLongClick(page);
    }

    static MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        // Online suggestions would ask a search engine while typing.
        app.getSharedPreferences("value", Context.MODE_PRIVATE).edit().putBoolean("autocompleteSwitch", false).commit();
        // The default speed-dial tiles would fetch their favicons from their public sites: start with none.
        android.database.sqlite.SQLiteDatabase home = app.openOrCreateDatabase("homeHelper.db", Context.MODE_PRIVATE, null);
        // Version 0 means a new file. The empty table is stamped with version 3, the version
        // HomeViewTest opens HomeDatabase with, so it is found with no rows. An existing file at
        // any other version is left untouched.
        if (home.getVersion() == 0) {
            home.execSQL("CREATE TABLE home ( _ID INTEGER PRIMARY KEY AUTOINCREMENT, place INTEGER, title TEXT, url TEXT, folder TEXT, fn INTEGER)");
            home.setVersion(3);
        }
        home.close();
        try {
            // The speed dial is one view for the process; a new activity must build its own.
            Field instance = HomeView.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Static field, so the target object is null.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The order is the first-run screen's own: both agreements, then start, then cancel the
        // dialog that follows. Each tap idles so that the next view exists.
        MainActivity activity = launch();
        tap(activity.findViewById(R.id.terms));
        tap(activity.findViewById(R.id.privacy));
        tap(activity.findViewById(R.id.start));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel));
        // Page settings live in static fields that outlast one activity; read them from this run's preferences.
        activity.getCurrentTab().reloadSettings();
        // Drops a link a previous test left for requestFocusNodeHref.
        PageHost.focusedHref = null;
        return activity;
    }

    /**
     * Replaced by every launch(); it holds only the newest activity.
     */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /** Launches the app from the launcher (after the first run: straight into the browser). */
    static MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        // Advances the clock one second and runs what falls due. Tasks posted with a longer delay
        // stay queued.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void tapIn(Dialog dialog, int id) {
        tap(dialog.findViewById(id));
    }

    static void typeAndEnter(MainActivity activity, String text) {
        EditText input = activity.findViewById(R.id.searchInput);
        input.requestFocus();
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Types an address and lets the page load far enough for the tab to show it. */
    static AppState openPage(MainActivity activity, String address) {
        BrowserFragment tab = tab(activity);
        typeAndEnter(activity, address);
        // The address is taken to load in the newest page, the pager's last.
        AppState page = tab.pagerAdapter.getWebViewAt(tab.pagerAdapter.getCount() - 1);
        // Robolectric's WebView never calls its clients, so the tab only learns of the load
        // through these calls: started with the URL just loaded, then 80 of 100 progress.
        client(page).onPageStarted(page, loaded(page), null);
        chrome(page).onProgressChanged(page, 80);
        idle();
        return page;
    }

    static BrowserFragment tab(MainActivity activity) {
        return activity.getCurrentTab();
    }

    static WebViewClient client(AppState page) {
        return shadowOf(page).getWebViewClient();
    }

    static WebChromeClient chrome(AppState page) {
        return shadowOf(page).getWebChromeClient();
    }

    static String loaded(AppState page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    /** Long-press on the image, "save image", and wait for the toast that reports the outcome. */
    static void saveImage(AppState page, String image) throws InterruptedException {
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        longClick(page);
        idle();
        // Counted before the tap, so the loop waits for a new toast rather than one already shown.
        int toasts = ShadowToast.shownToastCount();
        tapIn(ShadowDialog.getLatestDialog(), R.id.content2);
        // The save finishes off the main thread: up to 50 × 100 ms = 5 s of real time, idling
        // between tries. On timeout it returns quietly, and the caller's assertions fail.
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** A request as WebView hands it to shouldInterceptRequest / shouldOverrideUrlLoading. */
    static WebResourceRequest request(final String url, String accept, final String method, final boolean redirect, String... more) {
        final Map<String, String> headers = new HashMap<>();
        if (accept != null) headers.put("Accept", accept);
        // Name/value pairs; an odd last element is ignored, and a later pair overwrites an earlier
        // one, Accept included.
        for (int i = 0; i + 1 < more.length; i += 2) headers.put(more[i], more[i + 1]);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
