/*
 * Decides what follows each a1254 check. Any answer other than "1" posts a VideoCheckRunnable on
 * the WebView for 3000 ms later, with no limit on rounds. "1" marks the video ready, shows the fit
 * button in full-width mode and hands the WebView to the container.
 */
package net.belvavio.browses.web;

import android.view.View;
import android.webkit.ValueCallback;

class VideoRetryCallback implements ValueCallback<String> {
    final VideoReadyCallback readyCallback;

    VideoRetryCallback(VideoReadyCallback videoReadyCallback) {
        readyCallback = videoReadyCallback;
    }

    @Override
    public void onReceiveValue(String s1) {
        if(!s1.equals("1")){//not present
            readyCallback.overlay.webView2.postDelayed(new VideoCheckRunnable(this),3000);
        } else {//present
            readyCallback.overlay.videoReady = true;
            if(readyCallback.overlay.fullWidth) readyCallback.fitButton.setVisibility(View.VISIBLE);
            readyCallback.container.setWebView(readyCallback.overlay.webView2);
        }
    }
}
