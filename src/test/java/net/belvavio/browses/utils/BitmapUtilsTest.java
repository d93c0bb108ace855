package net.belvavio.browses.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitmapUtilsTest {
    @Test
    public void fitSizeShrinksKeepingAspectAndKeepsWhatFits() {
        assertArrayEquals(new int[]{720, 40000}, BitmapUtils.fitSize(1080, 60000, 4000, 40000));
        assertArrayEquals(new int[]{500, 250}, BitmapUtils.fitSize(2000, 1000, 500, 500));
        assertArrayEquals(new int[]{100, 50}, BitmapUtils.fitSize(100, 50, 500, 500));
    }

    @Test
    public void onlyBitmapsBeyondTheTextureLimitAreLarge() {
        assertTrue(BitmapUtils.isLargeBitmap(1080, 9000));
        assertFalse(BitmapUtils.isLargeBitmap(1080, 1920));
    }
}
