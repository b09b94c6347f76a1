package com.calbelia.android.powapos.accessory.scale;

public class ScaleStatus {
    /**
     * Raw status characters H1 to H4; each flag below tests one bit or a 2-bit field.
     */
    byte h1, h2, h3, h4;

    public ScaleStatus(byte[] data) {
        h1 = data[0];
        h2 = data[1];
        h3 = data[2];
        h4 = data[3];
    }

    public static ScaleStatus newInstance(byte[] data, int offset) {
        //default values
        byte[] hValues = {0x32, 0x30, 0x30, 0x30}; //{'2', '0', '0', '0'};
        int index = offset;
        //get h1..h4 up to the <cr>
        while ((data[index] & 0x7F) != 0x0D) {
            hValues[index - offset] = data[index];
            index++;
        }

        return new ScaleStatus(hValues);
    }

    /**
     * Bit set means motion, so a clear bit means the weight is stable.
     */
    public boolean isWeightStable() {
        //H1 bit 0
        return (h1 & 0x01) == 0;
    }

    public boolean isWeightAtZero() {
        //H1 bit 1
        return (h1 & 0x02) == 0x02;
    }

    public boolean isRamOk() {
        //H1 bit 2
        return (h1 & 0x04) == 0;
    }

    public boolean isEepromOk() {
        //H1 bit 3
        return (h1 & 0x08) == 0;
    }

    public boolean isUnderCapacity() {
        //H2 bit 0
        return (h2 & 0x01) == 0x01;
    }

    public boolean isOverCapacity() {
        //H2 bit 1
        return (h2 & 0x02) == 0x02;
    }

    public boolean isRomOk() {
        //H2 bit 2
        return (h2 & 0x04) == 0;
    }

    public boolean isCalibrationOk() {
        //H2 bit 3
        return (h2 & 0x08) == 0;
    }

    /**
     * H3 bits 0-1 form a 2-bit field: 0 disabled, 1 lower limit, 2 normal, 3 upper limit.
     */
    public boolean isCompareDissable() {
        //H3 bit 0,1
        return (h3 & 0x03) == 0;
    }

    public boolean isWeightAtLowerLimit() {
        //H3 bit 0,1
        return (h3 & 0x03) == 1;
    }

    public boolean isWeightAtNormalLimit() {
        //H3 bit 0,1
        return (h3 & 0x03) == 2;
    }

    public boolean isWeightAtUpperLimit() {
        //H3 bit 0,1
        return (h3 & 0x03) == 3;
    }

    public boolean isGrossWeight() {
        //H3 bit 2
        return (h3 & 0x04) == 0;
    }

    public boolean isNetWeight() {
        //H3 bit 2
        return (h3 & 0x04) == 4;
    }

    public boolean isInitialZeroOk() {
        //H3 bit 3
        return (h3 & 0x08) == 0;
    }

    public boolean isNormalWeighting() {
        //H4 bit 0,1
        return (h4 & 0x03) == 0;
    }

    public boolean isCountWeighting() {
        //H4 bit 0,1
        return (h4 & 0x03) == 1;
    }

    public boolean isPercentWeighting() {
        //H4 bit 0,1
        return (h4 & 0x03) == 2;
    }

    public boolean isOtherWeighting() {
        //H4 bit 0,1
        return (h4 & 0x03) == 3;
    }

    public boolean isInHold() {
        //H4 bit 2
        return (h4 & 0x04) == 4;
    }

    public boolean isBatteryOk() {
        //H4 bit 3
        return (h4 & 0x08) == 0;
    }
}
