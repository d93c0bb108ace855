/*
 * Turns touches on an overlay view into pinch zoom, directional swipes and drag adjustments of up
 * to three seek bars. onTouch feeds each event to a ScaleGestureDetector first. When no pinch is
 * in progress, it forwards the event to one visible seek bar and to a GestureDetector, whose
 * listener maps flings and scrolls onto overridable hooks. onDown records the press point that the
 * bar listeners measure drags from, the base setters arm a bar, and a full ACTION_UP disarms all
 * three. The pinch listener sets the scaling flag that onTouch checks before routing anything
 * else.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import net.belvavio.browses.web.VideoOverlay;

public class GestureOverlayHandler implements View.OnTouchListener {
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final VideoOverlay browser;
    /**
     * Point of the latest press, written by onDown; each bar listener computes drag distance
     * against it.
     */
    private float startX = 1, startY = 1;
    /**
     * Progress a bar had when the current drag began; -1 marks the bar as unarmed, so its listener
     * ignores moves until the matching setter gives it a base again.
     */
    private int horizontalBase = -1, leftBase = -1, rightBase = -1;
    private SeekBar horizontalBar, leftBar, rightBar;
    /**
     * True between onScaleBegin and onScaleEnd; while set, onTouch hands events only to the scale
     * detector.
     */
    private boolean scaling = false;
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
        // Returning true for every event keeps the SeekBar's own touch handling from running, so
        // progress changes only through the calculation below.
        leftBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_MOVE, only while leftBase is armed, and only once at least
                // 300 ms have passed since the browser's last touch time.
                if (leftBase != -1 && browser.getLastTouchTime() + 300 <= System.currentTimeMillis()
                        && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    if (startY > event.getY()) {
                        // An upward drag adds a quarter of the bar's range per bar width moved,
                        // measured from the base. With width 400, max 100 and 200 px up, that is
                        // 200/400/4*100 = 12.5, so leftBase + 12 after truncation; values past max
                        // are clamped by setProgress itself.
                        GestureOverlayHandler.this.leftBar.setProgress((int) (leftBase + (startY - event.getY()) / v.getWidth() / 4 * GestureOverlayHandler.this.leftBar.getMax()));
                    } else {
                        int left = (int) (leftBase - ((event.getY() - startY) / v.getWidth() / 4 * GestureOverlayHandler.this.leftBar.getMax()));
                        // A downward drag cannot push progress below 0.
                        if (left <= 0) left = 0;
                        GestureOverlayHandler.this.leftBar.setProgress(left);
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
                        // Horizontal drags are twice as sensitive as the left bar: half the range
                        // per bar width, so 200 px right on a 400 px bar with max 100 adds 25 to
                        // the base.
                        GestureOverlayHandler.this.horizontalBar.setProgress((int) (horizontalBase + (event.getX() - startX) / v.getWidth() / 2 * GestureOverlayHandler.this.horizontalBar.getMax()));
                    } else {
                        GestureOverlayHandler.this.horizontalBar.setProgress((int) (horizontalBase - ((startX - event.getX()) / v.getWidth() / 2 * GestureOverlayHandler.this.horizontalBar.getMax())));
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
                        // The right bar is the least sensitive: one sixth of the range per bar
                        // width, so 200 px up on a 400 px bar with max 100 adds 8.
                        GestureOverlayHandler.this.rightBar.setProgress((int) (rightBase + (startY - event.getY()) / v.getWidth() / 6 * GestureOverlayHandler.this.rightBar.getMax()));
                    } else {
                        int right = (int) (rightBase - ((event.getY() - startY) / v.getWidth() / 6 * GestureOverlayHandler.this.rightBar.getMax()));
                        if (right <= 0) right = 0;
                        GestureOverlayHandler.this.rightBar.setProgress(right);
                    }
                }
                return true;
            }
        });
    }

    public GestureOverlayHandler(Context context, VideoOverlay browser) {
        this.browser = browser;
        gestureDetector = new GestureDetector(context, new OverlayGestureListener());
        scaleDetector = new ScaleGestureDetector(context, new OverlayScaleListener(browser.getTouchTarget()));

        // DisplayMetrics를 통한 maxZoom 계산
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int height = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // The longer side is compared with the width of a 16:9 frame at the shorter side's height.
        // On 2400x1080 that frame is 1920 wide, (2400-1920)/2400 = 0.2, so maxZoom = 1.4. On
        // 1920x1080 the result is exactly 1, and on narrower screens such as 1024x768 it drops
        // below 1, so onScale's clamp holds zoom at 1.
        maxZoom = ((width - (height * 16) / 9f) / width) * 2 + 1;
    }

    private final class OverlayGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Stored before onPress runs, so the hook and every later bar move see the new press
            // point.
            startX = event.getX();
            startY = event.getY();
            onPress();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Handled only when the gesture starts at an x below getTouchWidth() minus
            // getNavSetting(); any exception in the classification is swallowed.
            if ((browser.getTouchWidth() - browser.getNavSetting()) > e1.getX()) {
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // The larger axis decides the direction, and both distance and speed must
                    // exceed 150. For example, diffX -200, diffY 50 and velocityX -800 call
                    // onFlingLeft, while a 120 px swipe calls nothing.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > 150 && Math.abs(velocityX) > 150) {
                            if (diffX > 0) {
                                onFlingRight();
                            } else {
                                onFlingLeft();
                            }
                        }
                    } else {
                        if (Math.abs(diffY) > 150 && Math.abs(velocityY) > 150) {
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
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (browser != null && (browser.getTouchWidth() - browser.getNavSetting()) > e1.getX()) {
                // distanceX and distanceY are per-callback deltas, previous position minus
                // current, so a negative distanceX (finger moving toward larger x) calls
                // onScrollLeft. Each callback is judged alone against 22 px, not the total drag.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > 22) {
                        if (distanceX < 0) onScrollLeft();
                        else onScrollRight();
                    }
                } else {
                    if (Math.abs(distanceY) > 22) {
                        if (distanceY < 0) onScrollUp();
                        else onScrollDown();
                    }
                }
            }
            return true;
        }
    }

    public class OverlayScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final View target;
        /**
         * Kept per listener instance, so each pinch continues from the scale the previous one
         * left.
         */
        private float zoom = 1.0f;

        OverlayScaleListener(View target) {
            this.target = target;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor compounds: zoom 1.2 times factor 1.5 gives 1.8, which becomes 1.4 when
            // maxZoom is 1.4; zoom never goes below 1.
            zoom *= detector.getScaleFactor();
            zoom = Math.max(1f, Math.min(zoom, maxZoom));
            target.setScaleX(zoom);
            target.setScaleY(zoom);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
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
        // While locked the scale detector sees nothing, so no pinch can start and scaling stays
        // false.
        if (!browser.isLocked()) scaleDetector.onTouchEvent(event);
        if (!scaling) {
            // Plain equality matches only a full ACTION_UP, not a secondary pointer lifting. It
            // disarms every bar, so the next drag moves none until a base is set again.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                horizontalBase = -1;
                leftBase = -1;
                rightBase = -1;
                resetBases();
            }
            // At most one bar gets the event: the horizontal bar only while playback is paused,
            // otherwise the right bar, then the left. The down reaches a bar before onDown updates
            // startX/startY, which does no harm because bars act only on moves.
            if (horizontalBar != null && horizontalBar.getVisibility() == View.VISIBLE && browser.isPaused()) {
                horizontalBar.dispatchTouchEvent(event);
            } else if (rightBar != null && rightBar.getVisibility() == View.VISIBLE) {
                rightBar.dispatchTouchEvent(event);
            } else if (leftBar != null && leftBar.getVisibility() == View.VISIBLE) {
                leftBar.dispatchTouchEvent(event);
            }
            gestureDetector.onTouchEvent(event);
        }
        // Always false, so the view's own onTouchEvent also receives every event.
        return false;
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
