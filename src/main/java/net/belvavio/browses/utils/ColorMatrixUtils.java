/*
 * Builds Android 4×5 color matrices for brightness, contrast, hue and saturation and
 * post-concatenates each onto a caller-supplied ColorMatrix. Each adjustment is therefore applied
 * after whatever the matrix already holds, so call order changes the result. Every adjustment
 * method first clamps its amount into a symmetric range and returns without touching the matrix
 * when the clamped amount is zero.
 */
package net.belvavio.browses.utils;

import android.graphics.ColorMatrix;

/**
 * ColorMatrix utilities.
 */
public class ColorMatrixUtils {
    // Contrast curve lookup table, indexed by contrast amount 0..100
    private static final double curveTable[] = {0, 0.01, 0.02, 0.04, 0.05, 0.06, 0.07, 0.08, 0.1, 0.11, 0.12, 0.14, 0.15,
            0.16, 0.17, 0.18, 0.2, 0.21, 0.22, 0.24, 0.25, 0.27, 0.28, 0.3, 0.32, 0.34, 0.36, 0.38, 0.4, 0.42, 0.44,
            0.46, 0.48, 0.5, 0.53, 0.56, 0.59, 0.62, 0.65, 0.68, 0.71, 0.74, 0.77, 0.8, 0.83, 0.86, 0.89, 0.92, 0.95,
            0.98, 1.0, 1.06, 1.12, 1.18, 1.24, 1.3, 1.36, 1.42, 1.48, 1.54, 1.6, 1.66, 1.72, 1.78, 1.84, 1.9, 1.96, 2.0,
            2.12, 2.25, 2.37, 2.5, 2.62, 2.75, 2.87, 3.0, 3.2, 3.4, 3.6, 3.8, 4.0, 4.3, 4.7, 4.9, 5.0, 5.5, 6.0, 6.5, 6.8,
            7.0, 7.3, 7.5, 7.8, 8.0, 8.4, 8.7, 9.0, 9.4, 9.6, 9.8, 10.0};

    /**
     * Limits x to the range -max..max; clamp(150, 100) gives 100 and clamp(-30, 100) gives -30.
     */
    protected static float clamp(float x, float max) {
        return Math.min(max, Math.max(-max, x));
    }

    /**
     * Alters the brightness via color matrix.
     *
     * @param matrix The matrix to apply the transformations.
     * @param amount The brightness, between -100 and 100.
     */
    public static void applyBrightness(ColorMatrix matrix, float amount) {
        amount = clamp(amount, 100);

        if (amount == 0f) {
            return;
        }

        // Adds amount to R, G and B on the 0–255 channel scale and leaves alpha unchanged; amount
        // 40 turns a red of 100 into 140.
        final float[] arr = {1, 0, 0, 0, amount, 0, 1, 0, 0, amount, 0, 0, 1, 0, amount, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};

        matrix.postConcat(new ColorMatrix(arr));
    }

    /**
     * Alters the contrast via color matrix.
     *
     * @param matrix The matrix apply the transformations.
     * @param amount The contrast, between -100 and 100.
     */
    public static void applyContrast(ColorMatrix matrix, int amount) {
        // Clamping happens in float and is cast back to int, so 250 becomes 100.
        amount = (int) clamp(amount, 100);

        if (amount == 0) {
            return;
        }

        float contrast = 0;
        if (amount < 0) {
            // Negative amounts map linearly, so -50 gives -0.5.
            contrast = amount / 100f;
        } else if ((amount % 1) == 0) {
            // Positive amounts read the curve table: 7 gives 0.08 and 50 gives 1.0.
            contrast = (float) curveTable[(amount << 0)];
        } else {
            final float lerpDelta = amount % 1;
            contrast = ((float) curveTable[(amount << 0)] * (1 - lerpDelta)) + ((float) curveTable[(amount << 0) + 1] * lerpDelta);
        }
        // The result sets a channel scale of contrast/127 and an offset of 0.5*(127-contrast):
        // amount -50 gives 63.5, scale 0.5 and offset 31.75, while amount 50 gives 254, scale 2
        // and offset -63.5.
        contrast = (contrast * 127f) + 127f;
        final float[] arr = {contrast / 127f, 0, 0, 0, .5f * (127f - contrast), 0, contrast / 127f, 0, 0, .5f * (127f - contrast),
                0, 0, contrast / 127f, 0, .5f * (127f - contrast), 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};

        matrix.postConcat(new ColorMatrix(arr));
    }

    public static void applyHue(ColorMatrix matrix, float hue) {
        // Degrees clamped to ±180 become radians, so 90 becomes π/2.
        hue = (clamp(hue, 180f) / 180f * (float) Math.PI);

        if (hue == 0) {
            return;
        }
        final float cosVal = (float) Math.cos(hue);
        final float sinVal = (float) Math.sin(hue);
        final float lumR = 0.213f;
        final float lumG = 0.715f;
        final float lumB = 0.072f;
        // Rotates colours around the gray axis using the luminance weights above. With cos 1 and
        // sin 0 every row reduces to the identity, for example 0.213 + (1 - 0.213) = 1 for the
        // first entry.
        float[] arr = {(lumR + (cosVal * (1 - lumR))) + (sinVal * (-lumR)), lumG + (cosVal * (-lumG)) + (sinVal * (-lumG)),
                lumB + (cosVal * (-lumB)) + (sinVal * (1 - lumB)), 0, 0, lumR + (cosVal * (-lumR)) + (sinVal * 0.143f),
                (lumG + (cosVal * (1 - lumG))) + (sinVal * 0.140f), lumB + (cosVal * (-lumB)) + (sinVal * -0.283f), 0, 0,
                lumR + (cosVal * (-lumR)) + (sinVal * (-(1 - lumR))),
                lumG + (cosVal * (-lumG)) + (sinVal * lumG), lumB + (cosVal * (1 - lumB)) + (sinVal * lumB), 0, 0, 0, 0, 0, 1,
                0, 0, 0, 0, 0, 1};
        matrix.postConcat(new ColorMatrix(arr));
    }

    /**
     * Alters the saturation via color matrix.
     *
     * @param matrix The matrix.
     * @param amount The saturation between -100 and 100.
     */
    public static void applySaturation(ColorMatrix matrix, float amount) {
        amount = clamp(amount, 100);

        if (amount == 0) {
            return;
        }

        // Positive amounts are tripled so the factor spans 0 to 4: -100 gives 0, 50 gives 2.5 and
        // 100 gives 4.
        amount = amount > 0f ? amount * 3f : amount;
        amount = (amount / (100f)) + 1f;

        final float rW = 0.3086f;
        final float rG = 0.6094f;
        final float rB = 0.0820f;

        // Each output channel is amount times itself plus (1 - amount) times the weighted
        // luminance. A factor of 0 turns every channel into 0.3086R + 0.6094G + 0.0820B, a gray
        // image.
        final float sr = (1f - amount) * rW;
        final float sg = (1f - amount) * rG;
        final float sb = (1f - amount) * rB;

        final float[] arr = {sr + amount, sg, sb, 0, 0, sr, sg + amount, sb, 0, 0, sr, sg, sb + amount, 0, 0, 0, 0, 0, 1, 0, 0, 0,
                0, 0, 1};

        matrix.postConcat(new ColorMatrix(arr));
    }

}
