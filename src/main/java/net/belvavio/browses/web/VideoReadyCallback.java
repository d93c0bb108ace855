/*
 * Runs after the injected setup script finishes and ignores its result. It asks the page whether
 * p2456 stored a video in a1254, handing the answer to VideoRetryCallback along with the fit
 * button and container kept for the later steps.
 */
package net.belvavio.browses.web;

import android.webkit.ValueCallback;
import android.widget.ImageView;

class VideoReadyCallback implements ValueCallback<String> {
    final VideoOverlay overlay;
    final ImageView fitButton;
    final VideoFrameLayout container;

    VideoReadyCallback(VideoOverlay videoOverlay, ImageView ib, VideoFrameLayout v) {
        overlay = videoOverlay;
        fitButton = ib;
        container = v;
    }

    @Override
    public void onReceiveValue(String s) {
        overlay.webView2.evaluateJavascript("(function() { if(a1254)return 1; })();", new VideoRetryCallback(this));
    }
}
