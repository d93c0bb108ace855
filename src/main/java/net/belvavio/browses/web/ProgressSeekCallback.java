/*
 * Receives the page video's current time after a rightward scroll has paused it. It loads that
 * time into the seek bar as progress, secondary progress, seek offset and horizontal base, then
 * shows the seek bar and time readout.
 */
package net.belvavio.browses.web;

import android.view.View;
import android.webkit.ValueCallback;

class ProgressSeekCallback implements ValueCallback<String> {
    final GestureOverlayListener listener;
    ProgressSeekCallback(GestureOverlayListener l){
        listener = l;
    }
    @Override
    public void onReceiveValue(String s) {
        if(!s.equals("null")) {
            // The JSON number is truncated, so "83.7" becomes 83; a "null" result leaves
            // everything unchanged.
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
