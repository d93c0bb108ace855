/*
 * Checks that a bitmap cache hands back a stored image by its key and forgets it after a reset.
 * One test walks the cache through put, contains and get, compares the returned bitmap's size and
 * pixel colour, and then checks that reopen leaves the earlier key absent.
 */
package net.belvavio.browses.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDiskCacheTest {
    @Test
    public void storedIconComesBackUntilTheCacheIsReset() {
        BitmapDiskCache cache = new BitmapDiskCache(RuntimeEnvironment.getApplication(), "icons", 1);
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        cache.put("example.org", icon);
        assertTrue(cache.contains("example.org"));
        assertFalse(cache.contains("other.org"));
        assertNull(cache.get("other.org"));

        Bitmap back = cache.get("https://example.org");
        assertEquals(4, back.getWidth());
        assertEquals(Color.RED, back.getPixel(1, 1));

        // Once reopened, the cache reports the earlier key as absent, so a reset empties it.
        cache.reopen();
        assertFalse(cache.contains("example.org"));
    }
}
