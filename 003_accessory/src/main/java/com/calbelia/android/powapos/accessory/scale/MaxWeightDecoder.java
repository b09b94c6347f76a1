/*
 * Turns a scale's max-weight reply into text. For lb it reads characters from startIndex up to a
 * carriage return, and for every other unit it returns a fixed placeholder.
 */
package com.calbelia.android.powapos.accessory.scale;

import android.util.Log;

class MaxWeightDecoder {
    public MaxWeightDecoder() {
    }

    public static String formatMaxWeight(byte[] originalResponse,
                                         PowaBrecknellScale.WEIGHT_UNIT parsingUnit, int startIndex) {
        if (parsingUnit == PowaBrecknellScale.WEIGHT_UNIT.g || parsingUnit == PowaBrecknellScale.WEIGHT_UNIT.kg
                || parsingUnit == PowaBrecknellScale.WEIGHT_UNIT.oz) {
            // need to modify to return correct format depending on unit
            return "00.000";
        } else if (parsingUnit == PowaBrecknellScale.WEIGHT_UNIT.lb) {
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 7 bits before both the CR test and the append, so 0xB1 is
            // appended as 0x31. The loop also stops at the array end if no CR appears.
            for (int k = startIndex;
                 k < originalResponse.length && ((int) originalResponse[k] & 0x7f) != 13; k++) {// until CR is reached
                Log.d("",
                        Integer.toHexString((int) originalResponse[k]
                                & 0x7f));
                sb.appendCodePoint((int) originalResponse[k] & 0x7f);
            }
            return sb.toString().trim();
        } else if (parsingUnit == PowaBrecknellScale.WEIGHT_UNIT.lb_oz) {// work in progress
            // implementation
        }
        // This line is reached by lb_oz, by any unit not listed above, and by null.
        return "00.000";
    }
}
