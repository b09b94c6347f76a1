/*
 * Checked exception for PowaPin failures, whose message comes either from a plain String or from a
 * Strings constant's text.
 */
package com.calbelia.android.powapin;

public class PowaPinException extends Exception {
    public PowaPinException() {

    }

    public PowaPinException(String message) {
        super(message);
    }

    /**
     * A null Strings argument throws NullPointerException here, because getValue is called on it
     * before super runs.
     */
    public PowaPinException(Strings message) {
        super(message.getValue());
    }

    public PowaPinException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public PowaPinException(Strings message, Throwable throwable) {
        super(message.getValue(), throwable);
    }

    public PowaPinException(Throwable throwable) {
        super(throwable);
    }
}
