/*
 * Helpers for the browser's views. One group turns a view into a bitmap, and saveThumbnail uses it
 * to build a page preview that a worker thread scales and stores in MainActivity.previewCache.
 * When that is done, the worker hands a view to fadeHandler to be shown again. The shared locale
 * field is set by setLocale, and applyLocale and isRightToLeft read it; isRightToLeft caches its
 * answer on the first call, so setLocale must run before that call to take effect. isMediaResource
 * sorts URLs by extension first and only then makes a network request.
 */
package net.belvavio.browses.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import androidx.core.text.TextUtilsCompat;

import net.belvavio.browses.MainActivity;

public class BrowserViewUtils {
    /**
     * Null means no override: applyLocale does nothing, and isRightToLeft works out the direction
     * from a null locale.
     */
    public static Locale locale = null;
    /**
     * Overwritten with the locale's layout direction on the first isRightToLeft call; it keeps its
     * initial value until then.
     */
    public static int layoutMode = 3;
    /**
     * Stays null until isRightToLeft first runs; later locale changes do not alter the cached
     * answer.
     */
    private static Boolean cachedRightToLeft = null;
    /**
     * Receives the View that saveThumbnail's worker thread puts in msg.obj, then makes it opaque
     * and enabled on the handler's thread rather than on the worker.
     */
    private static Handler fadeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            View vFadeIn = (View) msg.obj;
            vFadeIn.setAlpha(1f);
            vFadeIn.setEnabled(true);
        }
    };

    /**
     * Returns null for a missing or zero-sized view, since a bitmap needs positive dimensions.
     * RGB_565 keeps no alpha, so transparent areas come out opaque.
     */
    public static final Bitmap captureView(View v) {
        if (v == null || v.getWidth() < 1 || v.getHeight() < 1)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    public static final void setWindowBrightness(Activity activity,float percent) {
        Window w = activity.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.screenBrightness = percent;
        w.setAttributes(lp);
    }

    /**
     * The override has to be applied before the wrapper first uses its resources; Android rejects
     * applyOverrideConfiguration after that point.
     */
    public static void applyLocale(ContextThemeWrapper wrapper) {
        if(locale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            wrapper.applyOverrideConfiguration(configuration);
        }
    }

    /**
     * Walks the view tree depth first, and a non-ViewGroup ends the recursion. TextViews that are
     * bold stay bold; any other style, such as italic, is replaced by the plain typeface.
     */
    public static void applyTypeface(View view, Typeface tf){
        if(view == null || !(view instanceof ViewGroup)) return;
        ViewGroup con = (ViewGroup) view;
        int count = con.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = con.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Typeface t = tv.getTypeface();
                if(t != null && t.getStyle() == Typeface.BOLD) tv.setTypeface(tf,Typeface.BOLD);
                else tv.setTypeface(tf);
            }
            applyTypeface(v, tf);
        }
    }

    /**
     * The cache is keyed by the tab's URL, and an already cached URL returns at once. The capture
     * happens on the calling thread because it reads the view; cropping and scaling run on a new
     * thread.
     */
    public static final void saveThumbnail(WebView tab, final View fadeIn) {
        if (tab == null) return;
        String nowTitle = tab.getUrl();
        if (nowTitle == null) return;
        if (MainActivity.previewCache.contains(nowTitle)) return;
        final Bitmap now = captureDrawingCache(tab);
        // True when the view is taller than it is wide. The top is then cut to width*21/25 before
        // scaling, so a 1080-wide capture keeps its top 907 rows.
        final boolean horizontal = tab.getMeasuredWidth() < tab.getMeasuredHeight();
        final String url = nowTitle;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap p = null;
                if (now != null) {
                    int width = 380;
                    if (horizontal) {
                        Bitmap cropped = Bitmap.createBitmap(now, 0, 0, now.getWidth(), (int) (now.getWidth() *21 / 25f));
                        p = BitmapUtils.scale(cropped, width, width);
                        BitmapUtils.recycle(cropped);
                    } else
                        p = BitmapUtils.scale(now, width, width);
                    BitmapUtils.recycle(now);
                }
                if (p != null) {
                    MainActivity.previewCache.put(url, p);
                    BitmapUtils.recycle(p);
                }
                // Sent even when no thumbnail was made, so the faded view is always brought back
                // once the worker finishes.
                if(fadeIn != null)
                    fadeHandler.obtainMessage(0, fadeIn).sendToTarget();
            }
        }).start();
    }
    /**
     * Also changes the process-wide default locale; passing null clears the override but leaves
     * the default as it was.
     */
    public static void setLocale(Locale l){
        locale = l;
        if(locale != null) Locale.setDefault(locale);
    }

    /**
     * Checks run in order. Names containing .js, .css or .json give false (case-sensitive), and
     * image extensions give true (case-insensitive), so "a.png?x.js" gives false. Anything else
     * needs a blocking request, which must not run on the main thread.
     */
    public static final boolean isMediaResource(String url, Map<String,String> headers) {
        boolean media = false;
        if (url.matches(".*\\.(js|css|json).*"))
            return false;
        else if (url.toLowerCase().matches(".*\\.(jpg|gif|png|ico|svg).*")) return true;
        else try {
            URL u = new URL(url);
            HttpURLConnection con;
            // Any scheme other than http is cast to HttpsURLConnection; a failed cast, like any
            // other error, ends in the catch and yields false.
            if (url.startsWith("http:")) con = (HttpURLConnection) u.openConnection();
            else {
                HttpsURLConnection con1 = (HttpsURLConnection) u.openConnection();
                con1.setSSLSocketFactory(TlsSocketFactory.getSocketFactory());
                con = con1;
            }
            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);
            for (String key : headers.keySet()) {
                con.setRequestProperty(key, headers.get(key));
            }
            if (con.getResponseCode() >= 400) throw new Exception();
            // Media means any type outside text/ and application/: video/mp4 is true, while
            // application/octet-stream is false. A missing content type throws and gives false.
            media = !con.getContentType().matches("^(text|application)/.*");
            con.disconnect();
        } catch (Throwable ignored) {
        }
        return media;

    }

    /**
     * Turns the drawing cache on only for this capture and off again afterwards; null or
     * zero-sized views give null.
     */
    public static final Bitmap captureDrawingCache(View v) {
        if (v == null || v.getWidth() < 1 || v.getHeight() < 1)
            return null;
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    public static final boolean isRightToLeft() {
        if(cachedRightToLeft != null) return cachedRightToLeft;
        layoutMode = TextUtilsCompat.getLayoutDirectionFromLocale(locale);
        cachedRightToLeft = (layoutMode == View.LAYOUT_DIRECTION_RTL);
        return cachedRightToLeft;
    }
}
