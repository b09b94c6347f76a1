package com.calbelia.android.powapin;

/**
 * An operation on the PowaPIN could not be carried out (not connected, bad message, wrong state).
 */
public class OperationException extends PowaPinException {

    /**
     * Extends PowaPinException, so catching that also catches this.
     */
    public OperationException(String message) {
        super(message);
    }

    /**
     * Keeps the cause for the stack trace.
     */
    public OperationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
