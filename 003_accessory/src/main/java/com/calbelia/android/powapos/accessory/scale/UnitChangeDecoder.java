/*
 * Decodes a unit-change reply into a WEIGHT_UNIT and an optional ScaleStatus. It reads characters
 * with the top bit cleared up to a carriage return, then looks for a line feed plus 0x53 status
 * block, or ETX (0x03).
 */
package com.calbelia.android.powapos.accessory.scale;

import com.calbelia.android.powapos.common.base.PowaLog;

class UnitChangeDecoder {
    PowaBrecknellScale.WEIGHT_UNIT newUnit;
    ScaleStatus scaleStatus;

    private UnitChangeDecoder(PowaBrecknellScale.WEIGHT_UNIT newUnit, ScaleStatus scaleStatus) {
        this.newUnit = newUnit;
        this.scaleStatus = scaleStatus;
    }

    /**
     * Example: from offset, 'k','g',CR,ETX gives "kg", which maps to kg with a null status; an
     * unknown name gives a null unit.
     */
    public static UnitChangeDecoder newInstance(byte[] data, int offset) {

        StringBuilder sb = new StringBuilder();
        int index = offset;
        while ((data[index] & 0x7F) != 0x0D) {
            PowaLog.getInstance().logInternal("", "Unit: " + Integer.toHexString(data[index] & 0x7F));
            sb.appendCodePoint(data[index] & 0x7F);
            index++;
        }

        index++;// Get the <cr> out of the message

        //check whether a status block follows
        if ((data[index] & 0x7F) == 0x0A) {
            index++;
            if ((data[index] & 0x7F) == 0x53) {
                index++;

                ScaleStatus scaleStatus = ScaleStatus.newInstance(data, index);
                return new UnitChangeDecoder(PowaBrecknellScale.WEIGHT_UNIT.fromName(sb.toString().trim()), scaleStatus);
            }

            return new UnitChangeDecoder(PowaBrecknellScale.WEIGHT_UNIT.fromName(sb.toString().trim()), null);
        } else if ((data[index] & 0x7F) == 0x03) {
            //encountered ETX
            return new UnitChangeDecoder(PowaBrecknellScale.WEIGHT_UNIT.fromName(sb.toString().trim()), null);
        }

        // Returned when the byte after CR is neither LF nor ETX; the parser then calls getNewUnit
        // on null, which onReceive reports as a protocol error.
        return null;
    }

    public PowaBrecknellScale.WEIGHT_UNIT getNewUnit() {
        return newUnit;
    }

    public ScaleStatus getStatus() {
        return scaleStatus;
    }
}
