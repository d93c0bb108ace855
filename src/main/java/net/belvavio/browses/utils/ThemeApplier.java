package net.belvavio.browses.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

/**
 * Night (inverted colours) and contrast colour filters, drawn through a view's hardware layer or
 * baked into captures through the paint.
 */
public class ThemeApplier {
    /** Contrast raised by the contrast mode, on ColorMatrixUtils' -100..100 scale. */
    private static final int CONTRAST = 20;

    public Paint createPaint(boolean night) {
        return createPaint(night, false);
    }

    /**
     * A paint with the night filter, else with the contrast filter, else with no filter.
     */
    public Paint createPaint(boolean night, boolean contrast) {
        Paint paint = new Paint();
        // Night wins when both modes are set; the contrast filter is never combined with it.
        if (night) {
            // Maps each colour channel c to 255 - c and keeps alpha, so white becomes black and
            // 0x336699 becomes 0xCC9966.
            paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0}));
        } else if (contrast) {
            ColorMatrix matrix = new ColorMatrix();
            ColorMatrixUtils.applyContrast(matrix, CONTRAST);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        return paint;
    }

    /** Sets (night true) or clears the night filter. */
    public void apply(View view, boolean night) {
        apply(view, night, false);
    }

    /** Sets the night filter, else the contrast filter, or clears both. */
    public void apply(View view, boolean night, boolean contrast) {
        // The filter only takes effect through a layer's paint; with neither mode the paint is
        // null, so the filter is cleared but the layer stays hardware.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, night || contrast ? createPaint(night, contrast) : null);
    }

    /** Sets the contrast filter. */
    public void apply(View view) {
        apply(view, false, true);
    }
}
