/*
 * Renders bitmaps through color matrices and keeps the last-applied settings (base matrix,
 * contrast, saturation, brightness, hue) as instance state. Presets pass a fresh channel-scale
 * matrix and fixed amounts to applyPartialFilter, which draws the source onto a new ARGB_8888
 * bitmap and stores those values. The single-value filters start from the stored settings, replace
 * one of them and store the result, so later adjustments build on the last preset. saveToTempFile
 * replays the stored settings on an image loaded from a path and writes a JPEG temp file.
 */
package net.belvavio.browses.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFilters {
    /**
     * Starts as the identity: 20 floats forming a 4×5 row-major matrix with every scale at 1.
     */
    float[] colorMatrix = scaleMatrix(1.0f, 1.0f, 1.0f);
    int contrast = 0;
    float saturation = 0.0f;
    float brightness = 0.0f;
    float hue = 0.0f;

    /**
     * Order here is hue, contrast, saturation, brightness, while applyPartialFilter uses
     * brightness, saturation, contrast; because each step is post-concatenated, the two paths can
     * give different colours for the same amounts.
     */
    private Bitmap applyFullFilter(Bitmap bitmap, float[] mat, float hue, int contrast, float saturation, float brightness) {
        // The result is a new bitmap the size of the source; the source is only read, and
        // recycling it stays with the caller.
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix matrix = new ColorMatrix(mat);
        ColorMatrixUtils.applyHue(matrix, hue);
        ColorMatrixUtils.applyContrast(matrix, contrast);
        ColorMatrixUtils.applySaturation(matrix, saturation);
        ColorMatrixUtils.applyBrightness(matrix, brightness);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        storeFullSettings(mat, hue, contrast, saturation, brightness);
        return bitmapResult;
    }

    private Bitmap applyPartialFilter(Bitmap bitmap, float[] mat, int contrast, float saturation, float brightness) {
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix matrix = new ColorMatrix(mat);
        ColorMatrixUtils.applyBrightness(matrix, brightness);
        ColorMatrixUtils.applySaturation(matrix, saturation);
        ColorMatrixUtils.applyContrast(matrix, contrast);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        storePartialSettings(mat, contrast, saturation, brightness);
        return bitmapResult;
    }

    private void storeFullSettings(float[] mat, float hue, int contrast, float saturation, float brightness) {
        this.colorMatrix = mat;
        this.hue = hue;
        this.contrast = contrast;
        this.saturation = saturation;
        this.saturation = brightness;
    }

    private void storePartialSettings(float[] mat, int contrast, float saturation, float brightness) {
        this.colorMatrix = mat;
        this.contrast = contrast;
        this.saturation = saturation;
        this.brightness = brightness;
    }

    private float[] scaleMatrix(float rScale, float gScale, float bScale) {
        // Diagonal entries at indices 0, 6, 12 and 18 scale R, G, B and alpha; the offset column
        // (4, 9, 14, 19) stays zero.
        return new float[]{rScale, 0, 0, 0, 0, 0, gScale, 0, 0, 0, 0, 0, bScale, 0, 0, 0, 0, 0, 1.0f, 0};
    }

    private float[] scaleMatrixWithAlpha(float rScale, float gScale, float bScale, float aScale) {
        return new float[]{rScale, 0, 0, 0, 0, 0, gScale, 0, 0, 0, 0, 0, bScale, 0, 0, 0, 0, 0, aScale, 0};
    }

    private float[] setAlpha(float[] mat, float alpha) {
        // Index 18 is the alpha row's alpha coefficient, so 0.5 halves every pixel's opacity.
        mat[18] = alpha;
        return mat;
    }

    public Bitmap applyNormalFilter(Bitmap bitmap) {
        // Saturation 100 becomes a factor of 4 in applySaturation, a strong colour boost, and it
        // is stored for later adjustments.
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.0f, 1.0f), 0, 100.0f, 0.0f);
    }

    public Bitmap applyAlphaFilter(Bitmap bitmap, float alpha) {
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // mat is the stored array itself, so setAlpha changes this.colorMatrix in place. The new
        // alpha carries into later filters and saveToTempFile until a preset supplies a new
        // matrix.
        float[] mat = this.colorMatrix;
        setAlpha(mat, alpha);
        ColorMatrix matrix = new ColorMatrix(mat);
        ColorMatrixUtils.applyBrightness(matrix, brightness);
        ColorMatrixUtils.applySaturation(matrix, saturation);
        ColorMatrixUtils.applyContrast(matrix, contrast);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        storePartialSettings(mat, contrast, saturation, brightness);
        return bitmapResult;
    }

    public Bitmap applyContrastFilter(Bitmap bitmap, int contrast) {
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Starts from the stored matrix, saturation and brightness; only the contrast passed in is
        // new, and it becomes the stored contrast.
        ColorMatrix matrix = new ColorMatrix(colorMatrix);
        ColorMatrixUtils.applyBrightness(matrix, brightness);
        ColorMatrixUtils.applySaturation(matrix, saturation);
        ColorMatrixUtils.applyContrast(matrix, contrast);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        storePartialSettings(colorMatrix, contrast, saturation, brightness);
        return bitmapResult;
    }

    public File saveToTempFile(String path) {
        if (colorMatrix == null) {
            return null;
        }
        Bitmap bit = BitmapUtils.loadBitmap(path);
        Bitmap out;
        // Only applyFullFilter applies hue, so a nonzero stored hue selects it; otherwise the
        // partial path replays the stored values.
        if (hue == 0) {
            out = applyPartialFilter(bit, this.colorMatrix, this.contrast, this.saturation, this.brightness);
        } else {
            out = applyFullFilter(bit, this.colorMatrix, this.hue, this.contrast, this.saturation, this.brightness);
        }
        // The loaded source is recycled once filtered, and out is recycled only after it has been
        // written.
        BitmapUtils.recycle(bit);
        try {
            File tempFile = File.createTempFile("tmp_", ".jpg");
            // The file is removed when the JVM exits, so a caller that needs it longer has to copy
            // it.
            tempFile.deleteOnExit();
            FileOutputStream outs = new FileOutputStream(tempFile);
            // JPEG stores no alpha, so transparency from an alpha scale is not kept in the file.
            out.compress(Bitmap.CompressFormat.JPEG, 100, outs);
            outs.close();
            BitmapUtils.recycle(out);
            return tempFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Either caught exception ends here, and the caller gets null.
        return null;
    }

    public Bitmap applyDarkFilter(Bitmap bitmap) {
        // Saturation -100 gives factor 0 (grayscale) and brightness -25 subtracts 25 from each
        // channel.
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.0f, 1.0f), 0, -100.0f, -25.0f);
    }

    public Bitmap applyBrightnessFilter(Bitmap bitmap, float brightness) {
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix matrix = new ColorMatrix(colorMatrix);
        // The parameter shadows the field: the new brightness is applied and stored, while
        // saturation and contrast come from the fields.
        ColorMatrixUtils.applyBrightness(matrix, brightness);
        ColorMatrixUtils.applySaturation(matrix, saturation);
        ColorMatrixUtils.applyContrast(matrix, contrast);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        storePartialSettings(colorMatrix, contrast, saturation, brightness);
        return bitmapResult;
    }

    public Bitmap applyBlackWhiteFilter(Bitmap bitmap) {
        // Saturation factor 0 makes every channel the same weighted luminance.
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.0f, 1.0f), 0, -100.0f, 0.0f);
    }

    public Bitmap applySaturationFilter(Bitmap bitmap, float saturation) {
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix matrix = new ColorMatrix(colorMatrix);
        ColorMatrixUtils.applyBrightness(matrix, brightness);
        ColorMatrixUtils.applySaturation(matrix, saturation);
        ColorMatrixUtils.applyContrast(matrix, contrast);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        storePartialSettings(colorMatrix, contrast, saturation, brightness);
        return bitmapResult;
    }

    public Bitmap applyWarmFilter(Bitmap bitmap) {
        // Contrast 7 reads 0.08 from the curve table for a channel scale of 1.08, saturation 30
        // becomes factor 1.9 and brightness adds 5.
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.0f, 1.0f), 7, 30.0f, 5.0f);
    }

    public Bitmap applyCoolFilter(Bitmap bitmap) {
        // Only the blue scale changes, to 1.33.
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.0f, 1.33f), 0, 0.0f, 0.0f);
    }

    public Bitmap applySunsetFilter(Bitmap bitmap) {
        // Contrast 38 reads 0.65 for a scale of 1.65, and brightness subtracts 34.
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.0f, 1.0f), 38, 0.0f, -34.0f);
    }

    public Bitmap applyFadeFilter(Bitmap bitmap) {
        // Contrast 22 reads 0.28 for a scale of 1.28, and brightness adds 23.
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.0f, 1.0f), 22, 0.0f, 23.0f);
    }

    public Bitmap applyRetroFilter(Bitmap bitmap) {
        // Contrast 50 gives scale 2 with offset -63.5, then brightness adds 34.
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.0f, 1.0f), 50, 0.0f, 34.0f);
    }

    public Bitmap applyBrightFilter(Bitmap bitmap) {
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.0f, 1.0f), 0, 41.0f, 50.0f);
    }

    public Bitmap applySoftFilter(Bitmap bitmap) {
        // Alpha scale 0.55 leaves the output 55% as opaque as the source.
        return applyPartialFilter(bitmap, scaleMatrixWithAlpha(1.0f, 1.0f, 1.0f, 0.55f), 0, 0.0f, 0.0f);
    }

    public Bitmap applyMutedFilter(Bitmap bitmap) {
        // Same amounts as the dark preset, with alpha halved as well.
        return applyPartialFilter(bitmap, scaleMatrixWithAlpha(1.0f, 1.0f, 1.0f, 0.5f), 0, -100.0f, -25.0f);
    }

    public Bitmap applyGreenFilter(Bitmap bitmap) {
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 1.33f, 1.0f), 0, 0.0f, 0.0f);
    }

    public Bitmap applyBoldFilter(Bitmap bitmap) {
        // Every channel is scaled by 1.33 before the warm preset's amounts are applied.
        return applyPartialFilter(bitmap, scaleMatrix(1.33f, 1.33f, 1.33f), 7, 30.0f, 5.0f);
    }

    public Bitmap applyMagentaFilter(Bitmap bitmap) {
        return applyPartialFilter(bitmap, scaleMatrix(0.99f, 0.7f, 0.9f), 0, 0.0f, 0.0f);
    }

    public Bitmap applyRedFilter(Bitmap bitmap) {
        return applyPartialFilter(bitmap, scaleMatrix(1.6f, 1.0f, 1.0f), 0, 0.0f, 0.0f);
    }

    public Bitmap applyCyanFilter(Bitmap bitmap) {
        return applyPartialFilter(bitmap, scaleMatrix(0.65f, 1.0f, 1.0f), 0, 0.0f, 0.0f);
    }

    public Bitmap applySepiaFilter(Bitmap bitmap) {
        // Green is scaled to 0.75 and blue to 0.63 while red is kept.
        return applyPartialFilter(bitmap, scaleMatrix(1.0f, 0.75f, 0.63f), 0, 0.0f, 0.0f);
    }

    public Bitmap applyYellowFilter(Bitmap bitmap) {
        return applyPartialFilter(bitmap, scaleMatrix(0.99f, 1.0f, 0.65f), 0, 0.0f, 0.0f);
    }

}
