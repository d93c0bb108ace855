/*
 * ImageView that always reports a height equal to its measured width. When its scale type is
 * MATRIX, it rebuilds the image matrix after every frame change and every new drawable, so the
 * image covers the whole square without distortion.
 */
package net.belvavio.browses.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Scales the drawable to cover the view; the crop is centred horizontally and top-aligned vertically.
    private void centerImageMatrix() {
        // With other scale types, ImageView positions the image itself and this does nothing.
        if (getScaleType() == ScaleType.MATRIX) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                int intrinsicWidth = drawable.getIntrinsicWidth();
                int intrinsicHeight = drawable.getIntrinsicHeight();
                Matrix matrix = new Matrix();
                float scale, dy, dx;

                // Padding is taken off, so the image covers only the content area.
                int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                // Cross-multiplied aspect test that avoids division. If the image is wider than
                // the view, it is scaled to the height: a 200x100 image in a 100x100 view gets
                // scale 1 and dx = 0.5 * (100 - 200) = -50.
                if (intrinsicWidth * viewHeight > viewWidth * intrinsicHeight) {
                    dy = 0.0f;
                    dx = 0.5f * (viewWidth - intrinsicWidth * (scale = (float) viewHeight / (float) intrinsicHeight));
                } else {
                    dx = 0.0f;
                    // A 100x200 image in a 100x100 view scales by 1 to the width, and the overflow
                    // of 100 is multiplied by 0, so dy = 0.
                    dy = (viewHeight - intrinsicHeight * (scale = (float) viewWidth / (float) intrinsicWidth)) * 0.0f;
                }
                matrix.setScale(scale, scale);
                // Offsets are truncated to whole pixels after 0.5 is added, so 12.6 becomes 13.
                matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                setImageMatrix(matrix);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height copies the measured width, whatever height spec the parent passed.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs after super so that getWidth and getHeight already hold the new bounds.
        boolean frame = super.setFrame(left, top, right, bottom);
        centerImageMatrix();
        return frame;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        centerImageMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        centerImageMatrix();
    }
}
