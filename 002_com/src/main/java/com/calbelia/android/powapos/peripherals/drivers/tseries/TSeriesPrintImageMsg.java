/*
 * Turns a Bitmap into a 1-bit printer payload for PRINTER. The payload is a five-byte command
 * prefix that carries the image height, followed by the pixels packed eight per byte in row-major
 * order, with dark pixels as 1 bits.
 */
package com.calbelia.android.powapos.peripherals.drivers.tseries;

import android.graphics.Bitmap;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/**
 * class TSeriesPrintImageMsg
 * Purpose: printer msg which prints image
 *          tailors specifically format of 1 bit, graphic mode
 * */
class TSeriesPrintImageMsg extends TSeriesPrintMsg
{
    public TSeriesPrintImageMsg(PowaDeviceConn connection, PrintEvent printEvent, Bitmap image)
    {
        super(connection, printEvent);

        setupData(image);
        header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);

        hasSequence = true;
    }

    /*
     * to convert the image to 1 bit data, dark pixels become set bits
     * @param image
     * @return void
     * */
    private void setupData(Bitmap image)
    {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        // An image with zero width or zero height returns before data is allocated.
        if(imgWidth == 0 || imgHeight == 0) return;

        // The size is one bit per pixel plus the five prefix bytes, so a 16x2 image gives 32/8 + 5
        // = 9 bytes; packed pixel bytes begin at index 5.
        data = new byte[imgWidth * imgHeight/8 + 5];
        int iDataCount = 5;

        String binaryData = "";

        for(int i = 0;i < imgHeight;i ++)
        {
            for(int j = 0;j < imgWidth; j ++)
            {
                int pixel = image.getPixel(j, i);
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = pixel & 0xff;

                // Alpha is masked away; grey 0x808080 averages 128 and becomes 0, while 0x404040
                // averages 64 and becomes 1.
                int average = (red + green + blue)/3;

                if(average < 127)
                {
                    binaryData += "1";
                }
                else
                {
                    binaryData += "0";
                }

                if(binaryData.length() == 8)
                {
                    // The first pixel of each group of eight becomes the most significant bit, so
                    // "10000000" packs to 0x80.
                    Integer integer = Integer.parseInt(binaryData, 2);
                    data[iDataCount ++] = (byte) (integer & 0x0FF);

                    binaryData = "";
                }
            }
        }

        data[0] = (byte) 0x1B;
        data[1] = (byte) 0x2A;
        data[2] = (byte) 0x61;
        // Height is stored low byte first, so a height of 300 becomes 0x2C followed by 0x01.
        data[3] = (byte) (imgHeight & 0xff);                    //LOBYTE
        data[4] = (byte) ((imgHeight >> 8) & 0xff);             //HIBYTE
    }
}
