package net.belvavio.browses.widget;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-dismiss for RecyclerView rows, the RecyclerView twin of SwipeDeleteListener: a row
 * dragged past half the list width, or flung horizontally, slides out and collapses, and the
 * callback gets all adapter positions, sorted in reverse, once every pending collapse is done.
 */
public class SwipeDismissTouchListener extends SwipeDeleteListener {
    public interface DismissCallback {
        boolean canDismiss(int position);
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    private final RecyclerView recyclerView;
    private final DismissCallback callbacks;

    public SwipeDismissTouchListener(final RecyclerView recyclerView, final DismissCallback callbacks) {
        // The superclass reports to a ListView callback, so this adapter forwards to the
        // RecyclerView callback and ignores the ListView it is handed.
        super(recyclerView, new SwipeCallback() {
            @Override
            public boolean canDismiss(int position) {
                return callbacks.canDismiss(position);
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                callbacks.onDismiss(recyclerView, reverseSortedPositions);
            }
        });
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
    }

    @Override
    protected int positionForView(View view) {
        // The adapter position, not the child index, so the reported positions stay right while
        // rows are scrolled. A view that is no longer bound gives RecyclerView.NO_POSITION (-1).
        return recyclerView.getChildAdapterPosition(view);
    }

    @Override
    protected void dismiss(int[] reverseSortedPositions) {
        // Reports straight to the RecyclerView callback instead of going through the superclass's
        // ListView callback.
        callbacks.onDismiss(recyclerView, reverseSortedPositions);
    }
}
