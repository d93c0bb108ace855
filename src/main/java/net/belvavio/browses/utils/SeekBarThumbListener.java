/*
 * First stage of the two-pass pre-draw hook that setThumbPreview installs on a SeekBar. On its
 * first pre-draw it registers ThumbLoadListener and unregisters itself, so the thumb is built once
 * the view is about to draw.
 */
package net.belvavio.browses.utils;

import android.view.ViewTreeObserver;
import android.widget.SeekBar;

class SeekBarThumbListener implements ViewTreeObserver.OnPreDrawListener {
    final BrowserUtils utils;
    final SeekBar seekBar;
    final int dp, svgId;
    SeekBarThumbListener(BrowserUtils unit, SeekBar seekBar, int dp, int svg){
        this.utils = unit;
        this.seekBar = seekBar;
        this.dp = dp;
        svgId = svg;
    }
    @Override
    public boolean onPreDraw() {
        seekBar.getViewTreeObserver().addOnPreDrawListener(new ThumbLoadListener(this));
        seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
