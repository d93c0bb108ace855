/*
 * Handles the paused video's current time after a leftward scroll in the same way as
 * ProgressSeekCallback. It stores the whole seconds as the seek offset, seek bar progress and
 * horizontal base, then shows the seek bar and time readout.
 */
package net.belvavio.browses.web;

import android.view.View;
import android.webkit.ValueCallback;

class ResumeSeekCallback implements ValueCallback<String> {
    final GestureOverlayListener listener;

    ResumeSeekCallback(GestureOverlayListener gestureOverlayListener) {
        listener = gestureOverlayListener;
    }

    @Override
    public void onReceiveValue(String s) {
        // "null" means the script produced no time, so the seek controls stay hidden.
        if(!s.equals("null")) {
            int time = (int) Double.parseDouble(s);
            listener.overlay.seekOffset = time;
            listener.overlay.seekBar.setProgress(time);
            listener.overlay.seekBar.setSecondaryProgress(time);
            listener.setHorizontalBase(listener.overlay.seekBar.getProgress());
            listener.overlay.seekBar.setVisibility(View.VISIBLE);
            listener.overlay.timeInfo.setVisibility(View.VISIBLE);
        }
    }
}
