/*
 * Turns touch gestures on the video's touch target into player actions for a VideoOverlay.
 * Vertical scrolls show the volume or brightness bar for the touched half. Horizontal scrolls
 * pause the page video and open the seek bar, and flings jump ten seconds. resetBases applies any
 * pending seek and hides the controls. All state lives in the overlay's shared flags, and
 * resetBases must follow a gesture's callbacks because it clears them.
 */
package net.belvavio.browses.web;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import net.belvavio.browses.widget.GestureOverlayHandler;

class GestureOverlayListener extends GestureOverlayHandler {
    final VideoOverlay overlay;
    final SeekBar brightBar;
    final SeekBar volumeBar;
    final RelativeLayout brightLayout;
    final RelativeLayout volumeLayout;

    /**
     * Both overlay arguments receive the same object; the tube and seek arguments become the
     * brightness and volume controls.
     */
    GestureOverlayListener(VideoOverlay outerClass, Context context, VideoOverlay parent, SeekBar tubeBar, SeekBar seekBar, RelativeLayout tubeLayout, RelativeLayout seekLayout) {
        super(context, parent);
        this.overlay = outerClass;
        this.brightBar = tubeBar;
        this.volumeBar = seekBar;
        this.brightLayout = tubeLayout;
        this.volumeLayout = seekLayout;
    }

    @Override
    public void onPress() {
        // While locked, a press only hides a visible lock button after 100 ms, cancelling any
        // pending show so it cannot pop back up.
        if(overlay.locked){
            if(overlay.lockButton.getVisibility() == View.VISIBLE){
                overlay.lockButton.removeCallbacks(overlay.showLockTask);
                overlay.lockButton.postDelayed(overlay.hideLockTask, 100);
            }
        }else {
            // The press time lets resetBases tell a quick tap from a seek drag; clearing paused
            // starts each gesture unseeked.
            overlay.lastTouchTime = System.currentTimeMillis();
            overlay.paused = false;
            overlay.seekBar.setVisibility(View.GONE);
            brightBar.setVisibility(View.GONE);
            volumeBar.setVisibility(View.GONE);
            brightLayout.setVisibility(View.GONE);
            if(overlay.timeInfo.getVisibility() == View.VISIBLE){
                overlay.topBar.removeCallbacks(overlay.showTopBarTask);
                overlay.topBar.postDelayed(overlay.hideTopBarTask, 100);
            }
            setHorizontalBar(overlay.seekBar);
            setRightBar(volumeBar);
            setLeftBar(brightBar);
        }
    }

    @Override
    public void onScrollUp() {
        // Setting gestureActive stops later horizontal scrolls in this gesture from starting a
        // seek.
        if(!overlay.paused && !overlay.locked) {
            overlay.gestureActive = true;
            // The GONE check lets only the first scroll event capture the bar's progress as its
            // base and show it; later events leave the base alone.
            if (overlay.rightTouched && volumeBar.getVisibility() == View.GONE) {//volume ctrl
                setRightBase(volumeBar.getProgress());
                volumeLayout.setVisibility(View.VISIBLE);
                volumeBar.setVisibility(View.VISIBLE);
                //소리 mute 일시 해제한다
                overlay.webView2.evaluateJavascript("(function() {a1254.muted=false;})();",null);
            } else if (overlay.leftTouched && brightBar.getVisibility() == View.GONE) {//brightness ctrl
                setLeftBase(brightBar.getProgress());
                brightLayout.setVisibility(View.VISIBLE);
                brightBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScrollDown() {
        if(!overlay.paused && !overlay.locked) {
            overlay.gestureActive = true;
            // Same as onScrollUp: the direction is irrelevant here, only which half was touched.
            if (overlay.rightTouched && volumeBar.getVisibility() == View.GONE) {//volume ctrl
                setRightBase(volumeBar.getProgress());
                volumeLayout.setVisibility(View.VISIBLE);
                volumeBar.setVisibility(View.VISIBLE);
                overlay.webView2.evaluateJavascript("(function() {a1254.muted=false;})();",null);
            } else if (overlay.leftTouched && brightBar.getVisibility() == View.GONE) {//brightness ctrl
                setLeftBase(brightBar.getProgress());
                brightLayout.setVisibility(View.VISIBLE);
                brightBar.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onScrollRight() {
        // The script pauses the page video and returns its current time in seconds.
        if (!overlay.gestureActive && !overlay.locked) {
            String str2 = "(function() {a1254.pause(); return a1254.currentTime; })();";
            if (!overlay.paused) {
                // Runs only on the first horizontal event, since paused is set right after.
                overlay.webView2.evaluateJavascript(str2, new ProgressSeekCallback(this));
            }
            overlay.paused = true;
        }
    }


    @Override
    public void onScrollLeft() {
        if (!overlay.gestureActive && !overlay.locked) {
            String str2 = "(function() {a1254.pause(); return a1254.currentTime; })();";
            if (!overlay.paused) {
                overlay.webView2.evaluateJavascript(str2, new ResumeSeekCallback(this));
            }
            overlay.paused = true;
        }
    }


    @Override
    public void onFlingLeft() {
        if (!overlay.paused && !overlay.locked) {
            overlay.seekBar.setVisibility(View.GONE);
            overlay.timeInfo.setVisibility(View.GONE);
            // p1254 sets currentTime and restarts playback, so a video at 95 s jumps to 85 s.
            overlay.webView2.evaluateJavascript("(function() { p1254(a1254, a1254.currentTime-10) })();",null);
        }
    }


    @Override
    public void onFlingRight() {
        if (!overlay.paused && !overlay.locked) {
            overlay.seekBar.setVisibility(View.GONE);
            overlay.timeInfo.setVisibility(View.GONE);
            // A video at 95 s jumps to 105 s.
            overlay.webView2.evaluateJavascript("(function() { p1254(a1254, a1254.currentTime+10) })();",null);
        }
    }

    @Override
    public void resetBases() {
        // Locked: a visible lock button hides after 1 s; otherwise it flashes, unless a seek or
        // bar gesture just ran.
        if (overlay.locked) {
            overlay.topBar.setVisibility(View.GONE);
            if (overlay.lockButton.getVisibility() == View.VISIBLE) {
                overlay.lockButton.removeCallbacks(overlay.showLockTask);
                overlay.lockButton.postDelayed(overlay.hideLockTask, 1000);
            } else if (!overlay.paused && !overlay.gestureActive) {
                overlay.flashLockButton();
            }
        } else {
            overlay.seekBar.setVisibility(View.GONE);
            overlay.timeInfo.setVisibility(View.GONE);
            brightBar.setVisibility(View.GONE);
            brightLayout.setVisibility(View.GONE);
            volumeBar.setVisibility(View.GONE);
            volumeLayout.setVisibility(View.GONE);
            // With a press at 1000 ms, a reset at 1200 ms skips the seek, and one at 1400 ms seeks
            // to the seek bar's progress in seconds.
            if(overlay.paused && overlay.lastTouchTime+300 < System.currentTimeMillis()){
                String str2 = "(function() { p1254(a1254,"+overlay.seekBar.getProgress()+");})();";
                overlay.webView2.evaluateJavascript(str2,null);
            }
            // A hidden top bar is flashed only after a plain tap.
            if(overlay.topBar.getVisibility() == View.VISIBLE){
                overlay.topBar.removeCallbacks(overlay.showTopBarTask);
                overlay.topBar.postDelayed(overlay.hideTopBarTask, 1000);
            }else if (!overlay.paused && !overlay.gestureActive){
                overlay.flashTopBar();
            }
            // Cleared last because the branches above still read paused and gestureActive.
            overlay.paused = false;
            overlay.gestureActive = false;
            overlay.leftTouched = false;
            overlay.rightTouched = false;
        }
    }
}
