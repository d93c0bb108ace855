/*
 * Maps touches on a video view to pinch zoom, directional fling and scroll hooks, and drag
 * adjustment of up to three seek bars. Each event goes to a ScaleGestureDetector unless the
 * controls are locked. Outside a pinch it is also forwarded to one visible bar, while the
 * GestureDetector sees every event and its answer becomes onTouch's result. onDown stores the
 * press point that the bar listeners measure from, the base setters arm the bars, and a full
 * ACTION_UP disarms them. Zoom lives on the handler itself, so it carries over between pinches.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import net.belvavio.browses.VideoControls;

public class ViewGestureHandler implements View.OnTouchListener {
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final VideoControls browser;
    /**
     * Latest press position from onDown, the origin for every bar drag.
     */
    private float startX = 1, startY = 1;
    /**
     * Starting progress per bar for the current drag; -1 means unarmed, and onTouch restores -1 on
     * each full ACTION_UP.
     */
    private int horizontalBase = -1, leftBase = -1, rightBase = -1;
    private SeekBar horizontalBar, leftBar, rightBar;
    private boolean scaling = false;
    /**
     * Current scale of the video view; ScaleListener multiplies it on every onScale and keeps it
     * within 1 to maxZoom.
     */
    private float zoom = 1.0f;
    private final float maxZoom;

    public void setLeftBase(int leftBase) {
        this.leftBase = leftBase;
    }

    public void setHorizontalBase(int horizontalBase) {
        this.horizontalBase = horizontalBase;
    }

    public void setRightBase(int rightBase) {
        this.rightBase = rightBase;
    }

    public void setLeftBar(SeekBar leftBar) {
        this.leftBar = leftBar;
        // Consumes all events, so the bar never runs its own tracking and only the code below
        // changes its progress.
        leftBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moves count only while leftBase is armed and 300 ms after the browser's last
                // touch time.
                if (leftBase != -1 && browser.getLastTouchTime() + 300 <= System.currentTimeMillis()
                        && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    if (startY > event.getY()) {
                        // Upward motion adds a quarter of the range per bar width. A 100 px move
                        // on a 200 px bar with max 1000 adds 100/200/4*1000 = 125 to leftBase.
                        ViewGestureHandler.this.leftBar.setProgress((int) (leftBase + (startY - event.getY()) / v.getWidth() / 4 * ViewGestureHandler.this.leftBar.getMax()));
                    } else {
                        int left = (int) (leftBase - ((event.getY() - startY) / v.getWidth() / 4 * ViewGestureHandler.this.leftBar.getMax()));
                        // Downward motion stops at 0.
                        if (left <= 0) left = 0;
                        ViewGestureHandler.this.leftBar.setProgress(left);
                    }
                }
                return true;
            }
        });
    }

    public void setHorizontalBar(SeekBar horizontalBar) {
        this.horizontalBar = horizontalBar;
        horizontalBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (horizontalBase != -1 && browser.getLastTouchTime() + 300 <= System.currentTimeMillis()
                        && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    if (startX < event.getX()) {
                        // Half the range per bar width: on a 300 px bar with max 60, a 150 px drag
                        // left or right shifts the base by 15.
                        ViewGestureHandler.this.horizontalBar.setProgress((int) (horizontalBase + (event.getX() - startX) / v.getWidth() / 2 * ViewGestureHandler.this.horizontalBar.getMax()));
                    } else {
                        ViewGestureHandler.this.horizontalBar.setProgress((int) (horizontalBase - ((startX - event.getX()) / v.getWidth() / 2 * ViewGestureHandler.this.horizontalBar.getMax())));
                    }
                }
                return true;
            }
        });
    }

    public void setRightBar(SeekBar rightBar) {
        this.rightBar = rightBar;
        rightBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rightBase != -1 && browser.getLastTouchTime() + 300 <= System.currentTimeMillis()
                        && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    if (startY > event.getY()) {
                        // One sixth of the range per bar width: 120 px up on a 240 px bar with max
                        // 120 adds 10.
                        ViewGestureHandler.this.rightBar.setProgress((int) (rightBase + (startY - event.getY()) / v.getWidth() / 6 * ViewGestureHandler.this.rightBar.getMax()));
                    } else {
                        int right = (int) (rightBase - ((event.getY() - startY) / v.getWidth() / 6 * ViewGestureHandler.this.rightBar.getMax()));
                        if (right <= 0) right = 0;
                        ViewGestureHandler.this.rightBar.setProgress(right);
                    }
                }
                return true;
            }
        });
    }

    public ViewGestureHandler(Context context, VideoControls browser) {
        this.browser = browser;
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(browser.getVideoView()));

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int height = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Example: on 2340x1080 a 16:9 frame at height 1080 is 1920 wide, so ((2340-1920)/2340)*2
        // + 1 ≈ 1.36. A screen at or narrower than 16:9 gives 1 or less, and the clamp in onScale
        // then pins zoom at 1.
        maxZoom = ((width - (height * 16) / 9f) / width) * 2 + 1;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            startX = event.getX();
            startY = event.getY();
            // The press point is saved before the hook runs, so bar moves in the same gesture use
            // it.
            onPress();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Gestures starting at or right of getAnchorWidth() minus getNavBarHeight() are
            // ignored.
            if ((browser.getAnchorWidth() - browser.getNavBarHeight()) > e1.getX()) {
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // The dominant axis wins, and both distance and velocity must pass 100. For
                    // example, diffY 180 with velocityY 600 and diffX 40 calls onFlingDown.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                            if (diffX > 0) {
                                onFlingRight();
                            } else {
                                onFlingLeft();
                            }
                        }
                    } else {
                        if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                            if (diffY > 0) {
                                onFlingDown();
                            } else {
                                onFlingUp();
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // The fling is reported as unconsumed.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if ((browser.getAnchorWidth() - browser.getNavBarHeight()) > e1.getX()) {
                // GestureDetector passes per-callback deltas as previous minus current, so
                // distanceY < 0 (finger moving down the screen) calls onScrollUp. Only single
                // callbacks above 20 px trigger a hook.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > 20) {
                        if (distanceX < 0) onScrollLeft();
                        else onScrollRight();
                    }
                } else {
                    if (Math.abs(distanceY) > 20) {
                        if (distanceY < 0) onScrollUp();
                        else onScrollDown();
                    }
                }
            }
            return true;
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final View target;

        ScaleListener(View target) {
            this.target = target;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom compounds across pinches: with zoom 1.3 and factor 0.7 the result 0.91 is
            // raised back to 1.
            zoom *= detector.getScaleFactor();
            zoom = Math.max(1f, Math.min(zoom, maxZoom));
            target.setScaleX(zoom);
            target.setScaleY(zoom);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Raising this flag stops onTouch from forwarding events to the bars until onScaleEnd
            // clears it.
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            super.onScaleEnd(detector);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Locked controls never reach the scale detector, so zoom stays fixed.
        if (!browser.isLocked()) scaleDetector.onTouchEvent(event);
        if (!scaling) {
            // Only a complete ACTION_UP matches here; it disarms all three bars.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                horizontalBase = -1;
                leftBase = -1;
                rightBase = -1;
                resetBases();
            }
            // Priority order: the horizontal bar while paused, then the right bar, then the left,
            // and only a visible one is used.
            if (horizontalBar != null && horizontalBar.getVisibility() == View.VISIBLE && browser.isPaused()) {
                horizontalBar.dispatchTouchEvent(event);
            } else if (rightBar != null && rightBar.getVisibility() == View.VISIBLE) {
                rightBar.dispatchTouchEvent(event);
            } else if (leftBar != null && leftBar.getVisibility() == View.VISIBLE) {
                leftBar.dispatchTouchEvent(event);
            }
        }
        // The gesture detector gets events even during a pinch. Because onDown returns true,
        // ACTION_DOWN is reported as consumed, so the rest of the gesture keeps arriving here.
        return gestureDetector.onTouchEvent(event);
    }

    public void onPress() {
        throw null;
    }

    public void onFlingRight() {
        throw null;
    }

    public void onFlingLeft() {
        throw null;
    }

    public void onFlingUp() {

    }

    public void onFlingDown() {
    }

    public void onScrollLeft() {
        throw null;
    }

    public void onScrollRight() {
        throw null;
    }

    public void onScrollUp() {
        throw null;
    }

    public void onScrollDown() {
        throw null;
    }

    public void resetBases() {
        throw null;
    }

}
