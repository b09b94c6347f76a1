package com.calbelia.android.powapin.internal.conn;

/**
 * The connection to the PowaPIN could not be made or used.
 */
public class ConnectionException extends Exception {

    /**
     * Extends Exception directly, so catching PowaPinException does not catch this.
     */
    public ConnectionException() {
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ConnectionException(Throwable throwable) {
        super(throwable);
    }
}
