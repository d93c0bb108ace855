/*
 * Waits for the fade-out started on a tab row to end. It then posts a RemoveRunnable to the row's
 * view, so the row's tab is removed from TabListAdapter2 later on that view's message queue rather
 * than inside the animation callback.
 */
package net.belvavio.browses.adapter;

import android.view.View;
import android.view.animation.Animation;

import net.belvavio.browses.model.TabPreview;

class RemoveAnimationListener implements Animation.AnimationListener {
    final TabListAdapter2 adapter;
    final View view;
    /**
     * Position at the moment the fade started; removal looks the item up again instead of trusting
     * this index.
     */
    final int position;
    /** The row's item, taken when the fade begins; another row may be removed before it ends. */
    final TabPreview item;

    RemoveAnimationListener(TabListAdapter2 adapter, View view, int position) {
        this.adapter = adapter;
        this.view = view;
        this.position = position;
        this.item = adapter.getItem(position);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.post(new RemoveRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
