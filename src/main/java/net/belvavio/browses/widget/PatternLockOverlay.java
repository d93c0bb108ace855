/*
 * Covers the activity's window with a pattern lock screen by adding an inflated layout to the
 * decor view and swallowing its touches. lock() and a screen-off broadcast show it when the locked
 * flag is clear. A matching pattern removes the overlay after 300 ms and clears the flag. A wrong
 * one is tinted for error and erased after 1000 ms, and onCleared restores the normal tint. The
 * screen-off receiver is registered once, on the first overlay, and unlock() unregisters it.
 */
package net.belvavio.browses.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import java.util.List;

import net.belvavio.browses.R;

public class PatternLockOverlay {

    private Activity activity;
    private String correctPattern;
    /**
     * Keeps a second overlay from stacking on the first. lock() and the receiver set it; only the
     * correct pattern's delayed runnable clears it.
     */
    private boolean locked = false;
    private RelativeLayout overlayView;
    private PatternLockView patternView;
    private IntentFilter screenOffFilter;
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // An empty correctPattern disables locking on screen off.
                if(!correctPattern.isEmpty() && !locked) {
                    showOverlay();
                    locked = true;
                }
            }
        }
    };
    private final PatternLockViewListener patternListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onComplete(List<PatternLockView.Dot> empty) {
            // The entered dots are turned into a string by the library and compared with
            // correctPattern as text.
            String entered = PatternLockUtils.patternToString(patternView, empty);
            Runnable mPatternClearRunnable;
            long delayMillis;
            if (correctPattern.equals(entered)) {
                // Detaching on success means strokes in the 300 ms before removal are ignored.
                patternView.removePatternLockListener(this);
                mPatternClearRunnable = new Runnable() {
                    @Override
                    public void run() {
                        locked = false;
                        FrameLayout layout = (FrameLayout) activity.getWindow().getDecorView();
                        layout.removeView(overlayView);
                    }
                };
                delayMillis = 300;
            } else {
                // The correct-state color is reused as the error tint for the wrong pattern.
                // clearPattern later fires onCleared, which resets it.
                patternView.setCorrectStateColor(Color.parseColor("#C54966"));
                mPatternClearRunnable = new Runnable() {
                    @Override
                    public void run() {
                        patternView.clearPattern();
                    }
                };
                delayMillis = 1000;
            }
            patternView.postDelayed(mPatternClearRunnable, delayMillis);
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> list) {

        }

        @Override
        public void onCleared() {
            patternView.setCorrectStateColor(Color.parseColor("#FAE09D"));
        }
    };
    public PatternLockOverlay(Activity activity, String correctPattern) {
        this.activity = activity;
        this.correctPattern = correctPattern;
    }
    private void showOverlay() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout layout = (FrameLayout) activity.getWindow().getDecorView();
        // Each call inflates a new layout and replaces overlayView and patternView, so later
        // removals target the newest overlay.
        overlayView = (RelativeLayout) inflater.inflate(R.layout.pattern_lock, null, false);
        layout.addView(overlayView);

        patternView = overlayView.findViewById(R.id.pattern_lock_view);
        patternView.setTactileFeedbackEnabled(false);
        patternView.addPatternLockListener(patternListener);
        // Swallow touches so the content below the overlay stays blocked
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The null filter marks the first overlay of this instance, so the receiver is registered
        // only once.
        if(screenOffFilter == null) {
            screenOffFilter = new IntentFilter();
            screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
            activity.registerReceiver(screenOffReceiver, screenOffFilter);
        }
    }
    public void lock() {
        if(!locked) {
            showOverlay();
            locked = true;
        }
    }
    public void unlock() {
        // Requires that the overlay was shown at least once, since only showOverlay registers the
        // receiver and sets patternView.
        activity.unregisterReceiver(screenOffReceiver);
        patternView.removePatternLockListener(patternListener);
        FrameLayout layout = (FrameLayout) activity.getWindow().getDecorView();
        layout.removeView(overlayView);
    }

}
