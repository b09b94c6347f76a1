/*
 * Checks how bitmap rows become ESC * a raster chunks. The arguments are the width in dots, the
 * row count, the start row and a threshold. Each row is packed at one bit per dot and padded to
 * the width.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSeriesImageUtilsTest {

    @Test
    public void rastersRowsToOneBitDotsPaddedToTheWidth() {
        // The image is ten dots wide, so at width 16 each row takes two bytes and the last six
        // dots stay white.
        Bitmap image = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(1, 0, Color.rgb(100, 100, 100));
        image.setPixel(9, 1, Color.rgb(100, 100, 100));
        image.setPixel(2, 2, Color.TRANSPARENT);

        // After ESC * a comes the row count, 2, low byte first. Row 0 sets dots 0 and 1 from the
        // high bit, giving 0xC0. Row 1's dot 9 is 0x40 in its second byte.
        assertArrayEquals(new byte[]{0x1B, 0x2A, 0x61, 0x02, 0x00, (byte) 0xC0, 0x00, 0x00, 0x40},
                TSeriesImageUtils.getImageChunkDataPackbits(image, 16, 2, 0, 50));
        // a lower threshold leaves the grey dots white; the chunk starts at its row
        assertArrayEquals(new byte[]{0x1B, 0x2A, 0x61, 0x01, 0x00, (byte) 0x80, 0x00},
                TSeriesImageUtils.getImageChunkDataPackbits(image, 16, 1, 0, 30));
        // The transparent dot on row 2 prints white, 00 00.
        assertArrayEquals(new byte[]{0x1B, 0x2A, 0x61, 0x02, 0x00, 0x00, 0x40, 0x00, 0x00},
                TSeriesImageUtils.getImageChunkDataPackbits(image, 16, 2, 1, 50));
        // Two rows from row 2 would run past the three-row image, and null comes back.
        assertNull(TSeriesImageUtils.getImageChunkDataPackbits(image, 16, 2, 2, 50));
    }
}
