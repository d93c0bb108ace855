/*
 * ViewPager whose paging can be turned off, for one pager or for all of them, or limited to one
 * swipe direction. The intercept path and the touch path both run the same checks. An
 * IllegalArgumentException from the pager is swallowed and the event is treated as not handled.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.web.SwipeDirection;

public class ViewPagerFixed extends ViewPager {
    /**
     * Static, so setTouch on any pager turns touch on or off for every instance.
     */
    private static boolean touchEnabled = true;
    /**
     * X position of the latest down event; later moves are judged against it.
     */
    private float startX;

    private SwipeDirection allowedDirection;
    private boolean enabled = true;

    public ViewPagerFixed(Context context) {
        this(context, null);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(BrowserViewUtils.isRightToLeft()) {
            // In right-to-left languages the pager is mirrored around the Y axis, which also
            // mirrors the direction in which a swipe appears to move.
            setRotationY(180.0f);
        }
        allowedDirection = SwipeDirection.all;
    }

    private boolean allowSwipe(final MotionEvent e) {
        if (allowedDirection == SwipeDirection.all)
            return true;

        if (allowedDirection == SwipeDirection.none)
            return false;

        // Action 0 is ACTION_DOWN; it records the start and is always allowed through.
        if (e.getAction() == 0) {
            startX = e.getX();
            return true;
        }

        // Action 2 is ACTION_MOVE. With right set, moving from 100 to 160 gives diff 60 and is
        // blocked; left blocks a negative diff. Up and other actions pass.
        if (e.getAction() == 2) {
            try {
                float diff = e.getX() - startX;

                if (diff > 0 && allowedDirection == SwipeDirection.right)
                    return false;

                if (diff < 0 && allowedDirection == SwipeDirection.left)
                    return false;

            } catch (Exception ignore) { }
        }

        return true;
    }

    public static boolean isTouchEnabled() {
        return touchEnabled;
    }

    public boolean isSwipeEnabled() {
        return enabled;
    }

    public SwipeDirection getDirection() {
        return allowedDirection;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        try {
            if (enabled && touchEnabled) {
                // allowSwipe runs first, so a blocked move never reaches the pager, while down
                // events always do.
                return allowSwipe(e) && super.onInterceptTouchEvent(e);
            }
        } catch (IllegalArgumentException ignored) {
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        try {
            if (enabled && touchEnabled) {
                return allowSwipe(e) && super.onTouchEvent(e);
            }
        } catch (IllegalArgumentException ignored) {
        }

        return false;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        allowedDirection = direction;
    }

    /**
     * Only this pager is affected, unlike setTouch.
     */
    public void setEnable(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTouch(boolean enabled) {
        touchEnabled = enabled;
    }

}
