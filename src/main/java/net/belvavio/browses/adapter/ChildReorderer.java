/*
 * Rearranges a container's children to follow a digit string, where each digit names a child by
 * its position in a snapshot taken at construction.
 */
package net.belvavio.browses.adapter;

import android.view.View;
import android.view.ViewGroup;

public class ChildReorderer {
    private ViewGroup container;
    private int childCount;
    private View[] children;

    public ChildReorderer(ViewGroup container) {
        this.container = container;
        childCount = container.getChildCount();
        children = new View[childCount];
        for (int i = 0; i < childCount; i++) {
            children[i] = container.getChildAt(i);
        }
    }

    // order holds one digit per child: the original index of the child for each new position
    public void reorderChildren(String order) {
        if (order.length() != childCount) return;
        // The children are moved to the front in reversed order, so the first digit's child ends
        // up first. For example, "210" becomes "012": children 0, 1 and 2 each go to index 0 in
        // turn, leaving the order 2, 1, 0.
        order = new StringBuffer(order).reverse().toString();
        for (int i = 0; i < order.length(); i++) {
            int k = order.charAt(i) - '0';
            container.removeView(children[k]);
            container.addView(children[k], 0);
        }
        container.requestLayout();
    }
}
