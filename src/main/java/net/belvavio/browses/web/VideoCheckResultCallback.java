/*
 * Completes one polling round. On "1" it marks the overlay's video ready, reveals the fit button
 * only in full-width mode and hands the WebView to the container. Any other result lets
 * VideoRetryCallback post another check 3 s later, so polling continues until a video is found.
 */
package net.belvavio.browses.web;

import android.view.View;
import android.webkit.ValueCallback;

/**
 * Handles the result of a delayed search. A miss schedules the next search through the retry
 * callback.
 */
class VideoCheckResultCallback implements ValueCallback<String> {
    final VideoCheckRunnable checkRunnable;

    VideoCheckResultCallback(VideoCheckRunnable videoCheckRunnable) {
        checkRunnable = videoCheckRunnable;
    }

    @Override
    public void onReceiveValue(String s) {
        // Only the exact string "1" counts; a script that returns nothing yields "null".
        if(s.equals("1")){
            checkRunnable.retryCallback.readyCallback.overlay.videoReady = true;
            if(checkRunnable.retryCallback.readyCallback.overlay.fullWidth)
                checkRunnable.retryCallback.readyCallback.fitButton.setVisibility(View.VISIBLE);
            checkRunnable.retryCallback.readyCallback.container.setWebView(checkRunnable.retryCallback.readyCallback.overlay.webView2);
        } else
            checkRunnable.retryCallback.onReceiveValue(s);
    }
}
