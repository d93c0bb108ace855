package net.belvavio.browses.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Bitmap helpers shared by the image editor, thumbnails and captures.
 */
public class BitmapUtils {
    /**
     * Largest side that a hardware-accelerated view draws; larger bitmaps go on a software layer.
     */
    private static final int MAX_TEXTURE_SIZE = 4096;

    /**
     * Null when the file cannot be decoded.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The size of w x h scaled down, keeping its aspect ratio, to fit within maxW x maxH. For
     * example, 1080 x 60000 in 4000 x 40000 gives 720 x 40000. A size that fits is kept.
     */
    public static int[] fitSize(int w, int h, int maxW, int maxH) {
        // The min with 1 keeps a size that already fits from being scaled up; both sides use one
        // ratio, so the shape holds.
        float ratio = Math.min(1f, Math.min((float) maxW / w, (float) maxH / h));
        return new int[]{Math.round(w * ratio), Math.round(h * ratio)};
    }

    public static void recycle(Bitmap bitmap) {
        // Skips null and already-recycled bitmaps, so calling it twice does nothing.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    public static Bitmap scale(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering (true) smooths the rotated pixels; for 90 or 270 degrees the width and height
        // swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static boolean isLargeBitmap(int w, int h) {
        // Either side above 4096 counts, for example 1080 x 5000.
        return w > MAX_TEXTURE_SIZE || h > MAX_TEXTURE_SIZE;
    }
}
