package net.belvavio.browses.adapter;

/**
 * Removes the faded row's item at the position recorded when the fade began.
 */
class RemoveRunnable implements Runnable {
    final RemoveAnimationListener listener;

    RemoveRunnable(RemoveAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.removeItem(listener.position);
    }
}
