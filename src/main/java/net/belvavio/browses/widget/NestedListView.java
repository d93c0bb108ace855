/*
 * ListView that joins nested scrolling by sharing each vertical drag with a scrolling parent. It
 * offers the delta before scrolling and reports what is left after. The list gets a copy of every
 * event, offset by the total distance the parent has moved this view in the window this gesture,
 * which keeps the list's drag tracking consistent. The gesture state in lastY and nestedOffsetY is
 * cleared on down.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class NestedListView extends ListView {
    /**
     * Shared output buffer; slot 1 gets this view's vertical move in the window during a dispatch.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumedScroll = new int[2];
    /**
     * Sum of window moves so far in the gesture, applied to each copy.
     */
    private int nestedOffsetY;
    private int lastY;

    public NestedListView(Context context) {
        this(context, null);
    }

    public NestedListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.absListViewStyle);
    }

    public NestedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Works on a copy so the caller's event keeps its original coordinates.
        MotionEvent vtev = MotionEvent.obtain(e);
        int action = e.getActionMasked();
        if(action == MotionEvent.ACTION_DOWN)
            nestedOffsetY = 0;

        // Taken before shifting, so the delta reflects the finger and not the view's movement.
        int y = (int) vtev.getY();
        vtev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_MOVE:
                // Finger moving from 500 to 470 gives a delta of 30 toward scrolling content up.
                int deltaY = lastY - y;
                if (dispatchNestedPreScroll(0, deltaY, consumedScroll, offsetInWindow)) {
                    // Whatever the parent took is removed; if it took 30 of 30, then 0 is passed
                    // on as unconsumed.
                    deltaY -= consumedScroll[1];
                    // Corrects for the view having moved, so that movement is not read as the next
                    // drag step.
                    lastY = y - offsetInWindow[1];
                    vtev.offsetLocation(0, -offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }
                // The remaining delta goes to the parent as unconsumed; any extra window move is
                // folded into the copy and the running offset.
                if (dispatchNestedScroll(0, offsetInWindow[1], 0, deltaY, offsetInWindow)) {
                    vtev.offsetLocation(0, offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                    lastY -= offsetInWindow[1];
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the nested scroll on both release and cancel.
                stopNestedScroll();
                break;
        }
        // The copy is recycled only after super.onTouchEvent has read it.
        boolean handled = super.onTouchEvent(vtev);
        vtev.recycle();
        return handled;
    }
}
