/*
 * Lets the rows of a ListView be swiped sideways to dismiss them. On a down event it finds the row
 * under the finger and asks the callback whether that row may go. Moves past the touch slop, and
 * more sideways than vertical, start a swipe that slides and fades the row. On release, a drag
 * past half the width or a fast enough sideways fling slides the row out; otherwise it snaps back.
 * Dismissed rows then shrink in height. When the last pending shrink ends, their positions go to
 * onDismiss in one batch, highest first, and the rows are restored for reuse.
 */
package net.belvavio.browses.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwipeDeleteListener implements View.OnTouchListener {
    /**
     * canDismiss is asked on every down over a row. onDismiss is called once per batch of finished
     * dismissals.
     */
    public interface SwipeCallback {
        boolean canDismiss(int position);
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private int slop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animTime;
    private ViewGroup listView;
    private SwipeCallback callbacks;
    /**
     * Starts at 1 so that the first onTouch reads the list's width. The width is read lazily
     * because it is 0 before the list has been laid out.
     */
    private int viewWidth = 1;

    /**
     * pendingCount rises when a row starts sliding out and falls when its shrink ends, while
     * pendingDismisses gains an entry when the shrink starts. Rows swiped in quick succession are
     * therefore reported together once all have finished.
     */
    private List<PendingDismiss> pendingDismisses = new ArrayList<>();
    private int pendingCount = 0;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;
    private boolean paused;

    public SwipeDeleteListener(ViewGroup listView, SwipeCallback callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // A fling must be 16 times the platform minimum; for example, a scaled minimum of 50 px/s
        // gives 800 px/s.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /** The position in the list of one of its rows. */
    protected int positionForView(View view) {
        // The ViewGroup given to the constructor must be a ListView, or this cast throws
        // ClassCastException.
        return ((ListView) listView).getPositionForView(view);
    }

    /** Hands the positions of the rows that went out to the callback. */
    protected void dismiss(int[] reverseSortedPositions) {
        callbacks.onDismiss((ListView) listView, reverseSortedPositions);
    }

    /**
     * Set to plus or minus slop when a swipe starts and subtracted from the drag, so that the row
     * begins moving from 0 instead of jumping by the slop.
     */
    private int swipeOffset;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // While paused, a down event tracks nothing, so the rest of the gesture is
                // ignored.
                if (paused) {
                    return false;
                }
                Rect rect = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                // Raw coordinates are in screen space. Subtracting the list's screen position
                // gives list-local values that can be compared with each child's hit rect.
                int x = (int) event.getRawX() - listViewCoordinates[0];
                int y = (int) event.getRawY() - listViewCoordinates[1];
                View child;
                for (int i = 0; i < childCount; i++) {
                    child = listView.getChildAt(i);
                    child.getHitRect(rect);

                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }

                if (downView != null) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downPosition = positionForView(downView);
                    // When the row may not be dismissed, no tracker is made. The null tracker then
                    // makes move, up and cancel events skip the gesture.
                    if (callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // false lets the list still receive the down event for its own clicks and
                // scrolling.
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // A cancelled swipe animates the row back to its resting place and full opacity.
                if (downView != null && swiping) {
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animTime)
                            .setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // With 1000 the velocities are in pixels per second, the same units as the fling
                // limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                boolean dismiss = false;
                boolean dismissRight = false;
                // Example: with a width of 1000, a drag of -600 passes the 500 mark, so the row
                // goes out to the left.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= maxFlingVelocity
                        && Math.abs(velocityY) < Math.abs(velocityX) && swiping) {
                    // A fling counts only if it points the same way as the drag. Velocity -2000
                    // with a drag of -100 dismisses; velocity +2000 with a drag of -100 does not.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // The row and its position are copied into finals because the fields are reset
                    // below, before the slide-out animation ends.
                    final View downView = this.downView;
                    final int downPosition = this.downPosition;
                    // The count is raised before the animation starts, so a shrink that finishes
                    // meanwhile does not see zero and report its batch too early.
                    ++pendingCount;
                    // The row slides a full width to the side the swipe chose while fading out.
                    this.downView.animate().translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animateDismiss(downView, downPosition);
                                }
                            });
                } else {
                    // Not dismissed: the row animates back to its rest position and full opacity.
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animTime)
                            .setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }

                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Example with a slop of 16: dx 30 and dy 10 start a swipe (30 > 16 and 10 < 15),
                // but dx 30 and dy 20 do not.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipeOffset = (deltaX > 0 ? slop : -slop);
                    // Once swiping, the list is told not to intercept, and a cancel copied from
                    // this event makes it drop its own press or scroll handling.
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    downView.setTranslationX(deltaX - swipeOffset);
                    // Opacity falls twice as fast as the drag; with a width of 1000, a drag of 250
                    // gives 0.5, and 500 or more gives 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Returning true consumes the move so the list does not scroll it.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Shrinks a row that has slid out and reports the batch when the last pending shrink ends.
     */
    private void animateDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        // The height is animated from the row's height down to 1, and each update writes it into
        // the row's layout params.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --pendingCount;
                if (pendingCount == 0) {
                    // compareTo orders positions from highest to lowest. The loop below copies
                    // them index for index, so the array keeps that order.
                    Collections.sort(pendingDismisses);
                    int[] dismissPositions = new int[pendingDismisses.size()];
                    for (int i = pendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    // With the highest position first, the callback can remove items by index
                    // without shifting the positions still to come.
                    dismiss(dismissPositions);

                    downPosition = ListView.INVALID_POSITION;
                    ViewGroup.LayoutParams lp;
                    // ListView reuses row views for other items. Resetting alpha, translation and
                    // height keeps reused rows from staying faded, shifted or collapsed.
                    for (PendingDismiss pendingDismiss : pendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        lp = pendingDismiss.view.getLayoutParams();
                        lp.height = originalHeight;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    long time = SystemClock.uptimeMillis();
                    // A synthetic cancel resets the list's touch state after the rows change.
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time,
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    listView.dispatchTouchEvent(cancelEvent);
                    pendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // The entry is added before the shrink starts, so it is in the list by the time any end
        // callback sorts it.
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }

    class PendingDismiss implements Comparable<PendingDismiss> {
        public int position;
        public View view;

        public PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }

        /**
         * Example: positions 2 and 5 compare as 5 - 2 = 3 for the first, so sorting puts 5 before
         * 2.
         */
        @Override
        public int compareTo(PendingDismiss other) {
            // Sort by descending position
            return other.position - position;
        }
    }
}
