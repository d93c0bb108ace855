/*
 * GridView that takes part in nested scrolling. Each vertical drag is offered to a scrolling
 * parent before the grid scrolls, and the rest is reported after. The grid receives a copy of each
 * event, shifted by how far the parent has moved this view in the window during the gesture, so
 * its own drag maths stays steady. lastY and nestedOffsetY carry state across one gesture and
 * reset on each down event.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class NestedGridView extends GridView {
    /**
     * Reused output array; index 1 holds the vertical shift of this view in its window during the
     * last dispatch.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumedScroll = new int[2];
    /**
     * Total window shift in this gesture, added to every event copy.
     */
    private int nestedOffsetY;
    private int lastY;

    public NestedGridView(Context context) {
        this(context, null);
    }

    public NestedGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public NestedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The copy is shifted and passed on, so the caller's event is never altered.
        MotionEvent vtev = MotionEvent.obtain(e);
        int action = e.getActionMasked();
        if(action == MotionEvent.ACTION_DOWN)
            nestedOffsetY = 0;

        // Read before the shift is applied, so deltas use the finger's real position in the view.
        int y = (int) vtev.getY();
        vtev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastY 300 and y 280 give 20.
                int deltaY = lastY - y;
                if (dispatchNestedPreScroll(0, deltaY, consumedScroll, offsetInWindow)) {
                    // If the parent consumes 12 of 20, then 8 is left for the grid and is later
                    // reported as unconsumed.
                    deltaY -= consumedScroll[1];
                    // Takes away the view's own movement, so the next delta does not count it as
                    // finger travel.
                    lastY = y - offsetInWindow[1];
                    vtev.offsetLocation(0, -offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }
                // Lets the parent take whatever remains after the grid's share, and shifts the
                // copy again by any further window movement.
                if (dispatchNestedScroll(0, offsetInWindow[1], 0, deltaY, offsetInWindow)) {
                    vtev.offsetLocation(0, offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                    lastY -= offsetInWindow[1];
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel both end the nested scroll, so the parent is released when a
                // gesture aborts.
                stopNestedScroll();
                break;
        }
        // The copy is recycled only after super.onTouchEvent has read it.
        boolean handled = super.onTouchEvent(vtev);
        vtev.recycle();
        return handled;
    }
}
