package com.calbelia.android.powapin;

/**
 * The operation is not supported by this connection.
 */
public class InvalidOperationException extends OperationException {

    /**
     * Extends OperationException, so code catching that catches this as well.
     */
    public InvalidOperationException(String message) {
        super(message);
    }
}
