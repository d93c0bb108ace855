/*
 * Moves the bottom bar down by as much as the app bar has moved up, and enlarges the swipe-refresh
 * bottom padding to match.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import net.belvavio.browses.MainActivity;

public class BottomBarBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Top of the app bar at its first reported position; -1 means it has not been recorded yet.
     */
    private int baseTop = -1;

    public BottomBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent,
                                   @NonNull View child,
                                   @NonNull View dependency) {
        // Only an AppBarLayout sibling triggers onDependentViewChanged.
        return dependency instanceof AppBarLayout;
    }

    // AppBarLayout의 위치 변화를 반영
    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent,
                                          @NonNull View child,
                                          @NonNull View dependency) {

        // 최초 한 번만 AppBarLayout의 Top 기준값 저장
        if (baseTop == -1) baseTop = dependency.getTop();

        // AppBarLayout이 접힐수록 하단 바를 아래로
        child.setTranslationY(-dependency.getTop() + baseTop);

        // SwipeRefresh 하단 패딩 갱신
        int bottomPadding = MainActivity.appBar.getTotalScrollRange() + (int) Math.abs(child.getTranslationY());
        // Padding is the app bar's total scroll range plus the bar's offset; e.g. baseTop 0 and an
        // app bar top of -56 give translation 56, and with range 56 the padding is 112. It is set
        // only when it differs.
        if (MainActivity.swipeRefresh.getPaddingBottom() != bottomPadding)
            MainActivity.swipeRefresh.setPadding(0, 0, 0, bottomPadding);
        // true reports that the child's position changed.
        return true;
    }

}
