/*
 * Decodes a weight reply: the text up to the carriage return, with top bits cleared and trimmed,
 * plus the status block that follows when LF and 0x53 come next.
 */
package com.calbelia.android.powapos.accessory.scale;

import com.calbelia.android.powapos.common.base.PowaLog;

class WeightDecoder {
    String weight;
    ScaleStatus scaleStatus;

    private WeightDecoder(String weight, ScaleStatus scaleStatus) {
        this.weight = weight;
        this.scaleStatus = scaleStatus;
    }

    /**
     * Example: ' ','1','.','5',CR,ETX gives "1.5" with a null status. An LF not followed by 0x53
     * also gives a null status.
     */
    public static WeightDecoder newInstance(byte[] data, int offset) {
        StringBuilder sb = new StringBuilder();
        int index = offset;
        while ((data[index] & 0x7F) != 0x0D) {
            PowaLog.getInstance().logInternal("", "Weight byte: " + Integer.toHexString(data[index] & 0x7F));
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
                return new WeightDecoder(sb.toString().trim(), scaleStatus);
            }

            return new WeightDecoder(sb.toString().trim(), null);
        } else if ((data[index] & 0x7F) == 0x03) {
            //encountered ETX
            return new WeightDecoder(sb.toString().trim(), null);
        }

        // Returned when the byte after CR is neither LF nor ETX; the parser's getWeight call on it
        // surfaces as BRECKNELL_WRONG_PROTOCOL.
        return null;
    }

    String getWeight() {
        return weight;
    }

    ScaleStatus getStatus() {
        return scaleStatus;
    }
}
