package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns rows of a bitmap into the printer's 1-bit raster command.
 */
class TSeriesImageUtils {

    /**
     * Returns the rows startRow to startRow+height of the image as the raster command
     * ESC * a, height low and high byte, then one bit per dot (set for dark), most significant
     * first, width dots a row. The image is cut or padded with white to the width. A pixel is dark
     * when its brightness (the mean of red, green and blue) is under thresholdPercent of 255;
     * transparent pixels are white. Returns null when the rows are not in the image.
     */
    static byte[] getImageChunkDataPackbits(Bitmap image, int width, int height, int startRow, int thresholdPercent) {
        // The width must be a whole number of bytes, e.g. 384 dots give 48 bytes a row.
        if (image == null || height <= 0 || startRow < 0 || startRow + height > image.getHeight() || width % 8 != 0) {
            return null;
        }

        int bytesPerRow = width / 8;
        int threshold = 255 * thresholdPercent / 100;
        // Example: width 384 and height 24 give 5 + 48 * 24 = 1157 bytes, with height bytes 0x18
        // 0x00.
        byte[] data = new byte[5 + bytesPerRow * height];
        data[0] = (byte) 0x1B;
        data[1] = (byte) 0x2A;
        data[2] = (byte) 0x61;
        data[3] = (byte) (height & 0xff);
        data[4] = (byte) ((height >> 8) & 0xff);

        int imageWidth = Math.min(width, image.getWidth());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < imageWidth; x++) {
                int pixel = image.getPixel(x, startRow + y);
                // Integer arithmetic: at 50 percent the threshold is 127, and (200 + 100 + 50) / 3
                // = 116 counts as dark.
                int brightness = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                if (Color.alpha(pixel) != 0 && brightness < threshold) {
                    // Dot x = 10 sets bit 0x20 of the row's second byte.
                    data[5 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
