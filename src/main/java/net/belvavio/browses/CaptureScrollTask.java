/*
 * Takes the same full-page capture as the first option, but starts the capture activity with way 2
 * together with the web view's vertical scroll offset and its user agent string, along with the
 * file path. The loading dialog is closed afterwards, whether or not a file was saved.
 */
package net.belvavio.browses;

class CaptureScrollTask implements Runnable {

final CaptureScrollListener listener;

        CaptureScrollTask(final CaptureScrollListener listener) {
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
        listener.intent.putExtra("way", 2);
        listener.intent.putExtra("scroll", listener.webView.getScrollY());
        listener.intent.putExtra("userAgent", listener.webView.getSettings().getUserAgentString());
        listener.intent.putExtra("capture", path);
        listener.outer.startActivity(listener.intent);
        }
        }
        listener.outer.loadingDialog.dismiss();
        listener.outer.loadingDialog = null;
        }
        }
