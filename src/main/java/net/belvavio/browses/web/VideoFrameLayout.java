/*
 * Full-screen video container that fills its background with the video color and consumes every
 * touch. For a WebView whose URL is on youtube.com's www or m host, it restarts paused playback
 * after each size change.
 */
package net.belvavio.browses.web;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import net.belvavio.browses.R;

public class VideoFrameLayout extends FrameLayout {
    private WebView webView;

    public VideoFrameLayout(Context context) {
        super(context);
        setBackgroundColor(context.getResources().getColor(R.color.videoColor));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // Only a WebView accepted by setWebView gets the pause, resume and play-script sequence.
        if(webView != null) {
            webView.onPause();
            webView.onResume();
            webView.evaluateJavascript("(function() {if(a1254!=null && a1254.paused){a1254.play();}})();", null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes all touches, so none reach views beneath the container.
        return true;
    }

    public void setWebView(WebView webView) {
        if(webView != null && webView.getUrl().matches("^https://(www|m)\\.youtube\\.com/.*"))
            this.webView = webView;
    }

}
