/*
 * Adds a master switch to a SwipeRefreshLayout: while setSuperEnable(false) is in force, every
 * setEnabled call disables the layout.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefresh extends SwipeRefreshLayout {

    private boolean superEnabled = true;
    public CustomSwipeRefresh(Context context) {
        super(context);
    }

    public CustomSwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        enabled = !superEnabled ? false :enabled;
        super.setEnabled(enabled);
    }

    /**
     * Does not change the current enabled state; it takes effect on the next setEnabled call.
     */
    public void setSuperEnable(boolean enable) {
        superEnabled = enable;
    }
}
