/*
 * Runs after the retry delay. It re-runs the page's video search p2456, asks whether a1254 is now
 * set and passes the answer to a new VideoCheckResultCallback.
 */
package net.belvavio.browses.web;

class VideoCheckRunnable implements Runnable {
    final VideoRetryCallback retryCallback;

    VideoCheckRunnable(VideoRetryCallback videoRetryCallback) {
        retryCallback = videoRetryCallback;
    }

    @Override
    public void run() {
        retryCallback.readyCallback.overlay.webView2.evaluateJavascript(
                "(function() { p2456(); if(a1254) return 1;})();",new VideoCheckResultCallback(this));
    }
}
