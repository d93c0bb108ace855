/*
 * Slides the bottom bar down once the user has scrolled down more than its height, and slides it
 * back once they scroll up as far. All state is static, so every instance and the static show and
 * hide methods share one footer state. Hiding clears the swipe-refresh bottom padding at once, and
 * the end of a show animation restores it when the bar is fully opaque.
 */
package net.belvavio.browses.widget;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import net.belvavio.browses.MainActivity;

public class FooterBehavior extends CoordinatorLayout.Behavior<View> {
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * Vertical nested-scroll distance summed since the last change of direction; positive is
     * downward.
     */
    private static int scrollAccum = 0;
    public static boolean footerVisible = true;
    /**
     * Set when either animation starts; within this class only the end of a show animation clears
     * it.
     */
    public static boolean transitioning = false;
    /**
     * True while a hide animation runs, which keeps further scrolling from starting another hide.
     */
    private static boolean hideAnimating;

    /**
     * Chooses whether the restored padding includes the app bar's scroll range; it is static, so
     * setting it on one instance affects all of them.
     */
    private static boolean appBarOffsetEnabled = true;

    private static final Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override public void onAnimationEnd(Animator animation) {
            transitioning = false;

            if(MainActivity.bottomOpacity == 100) {
                // Example: a scroll range of 56 and a bar height of 48 give padding 104 with the
                // offset enabled, and 48 without it.
                int bottomPadding = appBarOffsetEnabled ?
                        MainActivity.appBar.getTotalScrollRange() + MainActivity.bottomBarHeight :
                        MainActivity.bottomBarHeight;

                if (MainActivity.swipeRefresh.getPaddingBottom() != bottomPadding) {
                    MainActivity.swipeRefresh.setPadding(0, 0, 0, bottomPadding);
                }
            }

        }

        @Override public void onAnimationCancel(Animator animation) {}
        @Override public void onAnimationStart(Animator animation) {}
        @Override public void onAnimationRepeat(Animator animation) {}
    };

    private static final Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {}

        @Override public void onAnimationEnd(Animator animation) {
            hideAnimating = false;
        }

        @Override public void onAnimationCancel(Animator animation) {}
        @Override public void onAnimationRepeat(Animator animation) {}
    };

    public FooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing if the footer is already shown; duration is the slide-up time in milliseconds.
     */
    public static void showFooter(int duration) {
        if (footerVisible) return;

        footerVisible = true;
        transitioning = true;

        MainActivity.bottomBar.animate()
                .translationY(0f)
                .setInterpolator(interpolator)
                .setListener(showListener)
                .setDuration(duration)
                .start();
    }

    public static void hideFooter() {
        if (!footerVisible) return;
        // No hide happens while ViewPagerFixed.isTouchEnabled() returns true.
        if(ViewPagerFixed.isTouchEnabled()) return;

        hideAnimating = true;
        footerVisible = false;
        transitioning = true;

        if (MainActivity.swipeRefresh.getPaddingBottom() != 0) {
            MainActivity.swipeRefresh.setPadding(0, 0, 0, 0);
        }

        MainActivity.bottomBar.animate()
                .translationY(MainActivity.bottomBar.getHeight())
                .setInterpolator(interpolator)
                .setDuration(200)
                .setListener(hideListener)
                .start();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       View child,
                                       View directTargetChild,
                                       View target,
                                       int axes,
                                       int type) {
        // axes is a bit mask, so only a purely vertical scroll is tracked.
        return axes == View.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                                  View child,
                                  View target,
                                  int dx,
                                  int dy,
                                  int[] consumed,
                                  int type) {

        // 방향 바뀌면 초기화
        if ((dy > 0 && scrollAccum < 0) || (dy < 0 && scrollAccum > 0)) {
            scrollAccum = 0;
        }

        // Example: with an accum of 150, a dy of -10 first resets it to 0 and then makes it -10.
        scrollAccum += dy;

        // With a 120-pixel bar, three downward steps of 50 reach 150 and hide it, and upward
        // scrolling past -120 shows it again. consumed is left untouched, so the content still
        // receives the whole scroll.
        if (!hideAnimating && scrollAccum > child.getHeight()) {
            hideFooter();
        } else if (!footerVisible && scrollAccum < -child.getHeight()) {
            showFooter(200);
        }
    }

    public void setAppBarOffsetEnabled(boolean enabled) {
        appBarOffsetEnabled = enabled;
    }

    /**
     * Hides the bar like hideFooter, but skips the pager check and leaves the swipe-refresh
     * padding unchanged.
     */
    public void forceHide() {
        if (!footerVisible) return;

        hideAnimating = true;
        footerVisible = false;
        transitioning = true;

        MainActivity.bottomBar.animate()
                .translationY(MainActivity.bottomBar.getHeight())
                .setInterpolator(interpolator)
                .setDuration(200)
                .setListener(hideListener)
                .start();
    }
}
