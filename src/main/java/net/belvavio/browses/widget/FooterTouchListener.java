package net.belvavio.browses.widget;

import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import net.belvavio.browses.MainActivity;

/**
 * Set on the bottom-bar buttons while the bar is translucent. Pressing a button brings the whole
 * bar back into view, through the footer behavior when one is set, and closes the keyboard. The
 * event is not consumed, so the button's own click still runs.
 */
public class FooterTouchListener implements View.OnTouchListener {
    private final MainActivity activity;
    private final CoordinatorLayout.Behavior behavior;

    public FooterTouchListener(MainActivity activity, CoordinatorLayout.Behavior behavior) {
        this.activity = activity;
        this.behavior = behavior;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the press acts; moves and the release pass through unchanged.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // With the footer behavior the bar is slid back in. Without it, only an INVISIBLE bar
            // is made visible again, and a GONE bar stays gone.
            if (behavior instanceof FooterBehavior) {
                FooterBehavior.showFooter(0);
            } else if (MainActivity.bottomBar.getVisibility() == View.INVISIBLE) {
                MainActivity.bottomBar.setVisibility(View.VISIBLE);
            }
            activity.keyboardHidden(MainActivity.urlInput);
        }
        return false;
    }
}
