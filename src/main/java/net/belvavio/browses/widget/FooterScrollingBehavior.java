/*
 * Layout behavior for the scrolling content below the app bar. It adds bottom padding equal to the
 * app bar's scroll range plus its current top, plus the bottom bar height when the footer is fully
 * shown. footerEnabled is static and is shared by every instance.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import net.belvavio.browses.MainActivity;

public class FooterScrollingBehavior extends AppBarLayout.ScrollingViewBehavior {
    public static boolean footerEnabled = false;
    public FooterScrollingBehavior(Context context,
                                   AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An app bar that has scrolled up has a negative top. For example, range 150, top -50 and a
     * shown 56 px footer give 150 + 56 - 50 = 156.
     */
    public static final int getFooterOffset(final AppBarLayout view) {
        int h = view.getTotalScrollRange();
        // The bar height is added only when the footer is enabled, not transitioning and at
        // opacity exactly 100.
        if(footerEnabled && !FooterBehavior.transitioning && MainActivity.bottomOpacity == 100) h += MainActivity.bottomBarHeight;
        return h+view.getTop();
    }

    // Keeps the child's bottom padding in sync with the footer offset.
    @Override
    public boolean onDependentViewChanged(
            CoordinatorLayout parent,
            View child,
            View dependency) {
        boolean status = super.onDependentViewChanged(parent, child, dependency);
        // Reads MainActivity.appBar rather than the dependency that was passed in.
        final int footerOffset = getFooterOffset(MainActivity.appBar);
        final boolean changed = footerOffset != child.getPaddingBottom();
        if(changed) {
            child.setPadding(0, 0, 0, footerOffset);
        }
        // Returns true when either the superclass moved the child or the padding changed, so the
        // coordinator lays out again.
        return changed || status;
    }
}
