/*
 * Checks that the pattern-lock overlay lifts only for the saved pattern. The test builds an
 * activity, locks the overlay over it and finds the overlay's pattern view in the window's decor
 * view. It then sends touch strokes through the dot grid. Afterwards it checks whether that view
 * is still attached.
 */
package net.belvavio.browses.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.PatternLockView;

import net.belvavio.browses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PatternLockOverlayTest {
    /** Draws the pattern through the dots' centres, in order, as a finger would. */
    private static void draw(PatternLockView view, int... dots) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dots are numbered 0 to 8 row by row in a 3 by 3 grid. Dot 5, for example, is column
            // 2 and row 1, so its centre is at 2.5/3 of the width and 1.5/3 of the height.
            float x = view.getWidth() * (dots[i] % 3 + 0.5f) / 3, y = view.getHeight() * (dots[i] / 3 + 0.5f) / 3;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            // The last dot also gets the ACTION_UP that ends the stroke.
            if (i == dots.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void onlyTheSavedPatternLiftsTheLock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PatternLockOverlay lock = new PatternLockOverlay(activity, "0124");
        lock.lock();
        // Runs the posted work so the overlay's views are attached before the lookup.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        PatternLockView patternView = decor.findViewById(R.id.pattern_lock_view);

        // This stroke differs from the saved pattern only in its last dot, so after two seconds
        // the view must still be in the window.
        draw(patternView, 0, 1, 2, 5);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotNull(decor.findViewById(R.id.pattern_lock_view));

        draw(patternView, 0, 1, 2, 4);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(decor.findViewById(R.id.pattern_lock_view));
    }
}
