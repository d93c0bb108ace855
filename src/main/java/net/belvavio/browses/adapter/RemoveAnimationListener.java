package net.belvavio.browses.adapter;

import android.view.View;
import android.view.animation.Animation;

/**
 * Bridges the fade-out animation to the actual removal of the adapter item.
 */
class RemoveAnimationListener implements Animation.AnimationListener {
    final TabListAdapter2 adapter;
    final View view;
    final int position;

    RemoveAnimationListener(TabListAdapter2 adapter, View view, int position) {
        this.adapter = adapter;
        this.view = view;
        this.position = position;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posted rather than run directly, so the list is not changed inside the animation
        // callback.
        view.post(new RemoveRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
