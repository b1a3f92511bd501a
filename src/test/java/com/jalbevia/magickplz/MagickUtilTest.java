/*
 * Runs MagickUtil.getFilteredBitmap on a small ARGB bitmap with a JSON filter description. It
 * checks that the result has the same size and ARGB_8888 config, and that both probed pixels come
 * back unchanged.
 */
package com.jalbevia.magickplz;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native filter path (libmagickplz from stubs/c, loaded by MagickUtil's static block). */
@RunWith(RobolectricTestRunner.class)
public class MagickUtilTest {
    @Test
    public void filteredBitmapIsAnArgbCopyOfTheSource() {
        Bitmap src = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.RED);
        // A half-transparent pixel in the opposite corner checks that alpha survives, along with
        // the last row and column.
        src.setPixel(29, 19, Color.argb(128, 10, 20, 30));

        Bitmap filtered = MagickUtil.getFilteredBitmap(src, "{\"v\":2,\"op\":\"xpro\"}", true);

        assertEquals(30, filtered.getWidth());
        assertEquals(20, filtered.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, filtered.getConfig());
        assertEquals(Color.RED, filtered.getPixel(0, 0));
        // Compared with the source's own reading of the pixel, so any rounding the bitmap applies
        // to alpha on write does not matter.
        assertEquals(src.getPixel(29, 19), filtered.getPixel(29, 19));
    }
}
