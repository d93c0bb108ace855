/*
 * Captures only the visible viewport through captureWebViewBitmap, with the same
 * night-then-contrast filter choice. It then starts the capture activity from the fragment's
 * activity with way 3, expecting a result under request code 200.
 */
package net.belvavio.browses;

class CaptureShareTask implements Runnable {

final CaptureShareListener listener;

        CaptureShareTask(final CaptureShareListener listener) {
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
        String path = listener.outer.captureWebViewBitmap(listener.webView, setNight);
        if (path != null) {
        listener.intent.putExtra("way", 3);
        listener.intent.putExtra("capture", path);
        listener.outer.getActivity().startActivityForResult(listener.intent, 200);
        }
        }
        }
        }
