/*
 * Runs the full-page capture on the web view, choosing the filter from the tab's night mode first
 * and contrast second. It then opens the capture activity with way 1 and the file path. The
 * loading dialog is closed whether or not a file was saved.
 */
package net.belvavio.browses;

class CaptureNormalTask implements Runnable {

final CaptureNormalListener listener;

        CaptureNormalTask(final CaptureNormalListener listener) {
        this.listener = listener;
        }

@Override
public void run() {
        if (listener.webView != null) {
        int setNight = 0;
        if (BrowserMenuFragment.currentFragment.isNightMode())
        setNight = 1;
        else if (BrowserMenuFragment.currentFragment.isContrastMode())
        setNight = 2;
        String path = listener.outer.captureWebView(listener.webView, setNight);
        if (path != null) {
        listener.intent.putExtra("way", 1);
        listener.intent.putExtra("capture", path);
        listener.outer.startActivity(listener.intent);
        }
        }
        listener.outer.loadingDialog.dismiss();
        listener.outer.loadingDialog = null;
        }
        }
