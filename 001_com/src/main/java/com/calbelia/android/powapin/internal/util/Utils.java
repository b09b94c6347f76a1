/*
 * Static argument checks for operations: each method returns quietly when its condition holds, and
 * otherwise throws PowaPinException with a message taken from Strings.
 */
package com.calbelia.android.powapin.internal.util;

import com.calbelia.android.powapin.PowaPinException;
import com.calbelia.android.powapin.Strings;
import com.calbelia.android.powapin.internal.eft.OperationType;

public class Utils {

    public static void checkOperationType(OperationType operationType, OperationType expectedOperation) throws PowaPinException
    {
        // Enum values are compared by identity, and on a mismatch the message names the expected
        // type.
        if (operationType != expectedOperation) {
            throw new PowaPinException(Strings.OPERATION_TYPE_EXCEPTION.getValue() + " " + expectedOperation.name());
        }
    }

    public static void checkAmount(int amount) throws PowaPinException
    {
        if (amount < 0) {
            throw new PowaPinException(Strings.INVALID_AMOUNT);
        }
    }
}
