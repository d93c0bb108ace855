/*
 * Text span that draws and measures its text with a given Typeface object rather than a face
 * looked up by family name.
 */
package net.belvavio.browses.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    /**
     * The family string only goes to the superclass; the paint always gets typeface.
     */
    public FontTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    private void applyTypeface(Paint paint, Typeface t) {
        paint.setTypeface(t);
    }

    @Override
    public void updateDrawState(TextPaint ds) { applyTypeface(ds, typeface); }

    /**
     * Measuring uses the same face as drawing, so the text width matches what is drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }
}
