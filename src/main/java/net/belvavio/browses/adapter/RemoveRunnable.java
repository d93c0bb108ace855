package net.belvavio.browses.adapter;

/**
 * Removes the faded row's item at its current position, which earlier removals may have moved.
 */
class RemoveRunnable implements Runnable {
    final RemoveAnimationListener listener;

    RemoveRunnable(RemoveAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        int index = listener.adapter.getVisibleTabs().indexOf(listener.item);
        if (index >= 0) listener.adapter.removeItem(index);
    }
}
