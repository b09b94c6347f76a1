package com.calbelia.android.sdk.powapos.common.utils;

/**
 * Bar code helpers.
 */
public class BarcodeUtils {

    /**
     * Expands a UPC-E code to the 12-digit UPC-A code with its check digit. Six digits use number
     * system 0; with seven or eight digits the first one is the number system (and an eighth, the
     * check digit, is recomputed).
     */
    public static String upcE2A(String upcE) {
        String numberSystem = "0";
        String digits = upcE;
        // Input shorter than six characters throws StringIndexOutOfBoundsException.
        if (upcE.length() > 6) {
            numberSystem = upcE.substring(0, 1);
            // Only characters 2 to 7 are used; any eighth character is ignored.
            digits = upcE.substring(1, 7);
        }
        // "123456" ends in 6, giving "01234500006" and check digit 5, so "012345000065".
        char last = digits.charAt(5);
        String body;
        switch (last) {
            case '0':
            case '1':
            case '2':
                body = digits.substring(0, 2) + last + "0000" + digits.substring(2, 5);
                break;
            case '3':
                body = digits.substring(0, 3) + "00000" + digits.substring(3, 5);
                break;
            case '4':
                body = digits.substring(0, 4) + "00000" + digits.charAt(4);
                break;
            default:
                body = digits.substring(0, 5) + "0000" + last;
                break;
        }
        String upcA = numberSystem + body;
        int sum = 0;
        // Characters at even indexes, the 1st, 3rd and so on, count three times.
        for (int i = 0; i < 11; i++) {
            int digit = upcA.charAt(i) - '0';
            sum += (i % 2 == 0) ? digit * 3 : digit;
        }
        // The outer modulo turns a check of 10 into 0.
        return upcA + (10 - sum % 10) % 10;
    }
}
