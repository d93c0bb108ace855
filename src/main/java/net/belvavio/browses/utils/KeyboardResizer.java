/*
 * Keeps the activity's root content view as tall as the visible window area, so it shrinks when
 * the soft keyboard covers part of the screen. The constructor hooks a global layout listener onto
 * the first child of the activity's content frame, and each layout pass measures the visible frame
 * and resets that child's height. release removes the listener and restores the height read at
 * construction. The content view must already be set when the constructor runs, since it reads
 * child 0.
 */
package net.belvavio.browses.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizer {
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            adjustLayout();
        }
    };
    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int originalHeight;
    private int previousHeight;

    public KeyboardResizer(Activity activity) {
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        originalHeight = contentParams.height;
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * The visible display frame excludes what the keyboard and system bars cover.
     */
    private int computeVisibleHeight() {
        Rect tmp = new Rect();
        contentView.getWindowVisibleDisplayFrame(tmp);
        return tmp.bottom - tmp.top;
    }

    private void adjustLayout() {
        int visibleHeight = computeVisibleHeight();
        // requestLayout triggers another layout pass, and skipping unchanged heights stops that
        // pass from looping; previousHeight starts at 0, so the first nonzero measurement is
        // applied.
        if (visibleHeight != previousHeight) {
            int rootHeight = contentView.getRootView().getHeight();
            int keyboardHeight = rootHeight - visibleHeight;
            // Root 2000 and visible 1200 give a keyboard of 800, above the 500 threshold, so
            // height becomes 1200; visible 1900 gives 100, below it, and height becomes 1900.
            if (keyboardHeight > (rootHeight / 4)) {
                contentParams.height = rootHeight - keyboardHeight;
            } else {
                contentParams.height = visibleHeight;
            }
            contentView.requestLayout();
            previousHeight = visibleHeight;
        }
    }

    public void release() {
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        contentParams.height = originalHeight;
        contentView.requestLayout();
    }
}
