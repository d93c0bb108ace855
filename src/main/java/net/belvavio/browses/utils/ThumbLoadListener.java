/*
 * Second stage of the thumb hook, run on a pre-draw after SeekBarThumbListener registers it. It
 * decodes resource svgId, scales it to a dp-sized square and sets it as the SeekBar's thumb, then
 * unregisters so this happens once.
 */
package net.belvavio.browses.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;

class ThumbLoadListener implements ViewTreeObserver.OnPreDrawListener {
    final SeekBarThumbListener listener;
    ThumbLoadListener(SeekBarThumbListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onPreDraw() {
        Resources res = listener.utils.context.getResources();
        int sizePx = listener.utils.dpToPx(listener.dp);
        Bitmap picture = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(listener.utils.context.getResources(), listener.svgId),
                sizePx, sizePx, true);
        Drawable thumb = new BitmapDrawable(res, picture);
        thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
        listener.seekBar.setThumb(thumb);
        listener.seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
        // Returning true lets the current frame draw with the new thumb.
        return true;
    }
}
