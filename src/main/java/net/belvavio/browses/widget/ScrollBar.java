/*
 * Draggable thumb drawn over an AppState view. setScrollY places the thumb from a scroll value,
 * and dragging turns the thumb's position into a scroll offset that is posted to the view. The
 * thumb hides itself 2 seconds after the last drag, and only while the scroll bar is enabled.
 * setView must be called first, or drags do nothing. bottomInset is static and shared.
 */
package net.belvavio.browses.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.web.AppState;

@SuppressLint("AppCompatCustomView")
public class ScrollBar extends ImageView {
    private boolean dragging = false;
    private AppState webView;
    private int scrollPosition;
    private float dragOffset;
    /**
     * Pixels kept free at the bottom of the view's travel, shared by all instances.
     */
    public static int bottomInset;

    /**
     * Posted to the view's queue; it scrolls to whatever scrollPosition holds when it runs.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (webView != null) {
                webView.scrollTo(0, scrollPosition);
            }
        }
    };

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            if (ScrollBar.this.getVisibility() == View.VISIBLE)
                ScrollBar.this.setVisibility(View.INVISIBLE);
        }
    };

    public ScrollBar(Context context) {
        super(context);
    }

    public ScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * load true only reveals the thumb. load false removes any pending hide and posts a new one,
     * so the 2000 ms count restarts from the latest call.
     */
    public void revealAndAutoHide(boolean load) {
        if(MainActivity.scrollBarEnabled) {
            if (load) {
                if (getVisibility() == View.INVISIBLE) {
                    setVisibility(View.VISIBLE);
                }
            } else if (getVisibility() == View.VISIBLE) {
                removeCallbacks(hideTask);
                postDelayed(hideTask, 2000);
            }
        }
    }

    public boolean isDragging() { return dragging; }

    /**
     * Cancels the pending hide, because the thumb is already hidden.
     */
    public void hide() {
        if(getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
            removeCallbacks(hideTask);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Gap between the thumb top and the finger in screen coordinates, so the thumb
                // keeps its grip point while moving.
                dragOffset = getY() - event.getRawY();
                dragging = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if(webView != null) {
                    // Travel range: view height minus thumb height, the 20 px top margin and the
                    // bottom inset.
                    int height = webView.getHeight() - getHeight() - 20 - bottomInset;
                    // The thumb never goes above 20 px; at exactly 20 the page scrolls to the top.
                    float newY = Math.max(event.getRawY() + dragOffset, 20);
                    if(newY == 20) {
                        scrollPosition = 0;
                    } else {
                        newY = Math.min(newY, height + 20);
                        // Map the thumb position onto the page's scroll range
                        scrollPosition = (int) ((newY / height) * (webView.computeVerticalScrollRange() - height));
                    }
                    webView.post(scrollTask);
                    setY(newY);
                    revealAndAutoHide(false);
                    webView.scheduleTopButtonHide();
                }
                return true;
        }
        // Any other action is consumed too.
        return true;
    }

    public void setScrollY(float scrollY) {
        if(webView != null) {
            // Kept between 20 and the view height minus the thumb height and the inset.
            setY(Math.min(Math.max(scrollY, 20), webView.getHeight() - getHeight() - bottomInset));
            // This only reveals the thumb; no hide is scheduled from here.
            revealAndAutoHide(true);
        }
    }

    public void setView(AppState webView) {
        this.webView = webView;
    }
}
