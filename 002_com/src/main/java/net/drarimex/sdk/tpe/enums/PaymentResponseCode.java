package net.drarimex.sdk.tpe.enums;

/**
 * Outcome codes of a payment request. Only OK means the EPOS answered; every other value names the
 * step or link that failed.
 */
public enum PaymentResponseCode {
    /**
     * Response code when the EPOS answered ok
     */
    OK,
    /**
     * No error occurred but all payment methods failed
     */
    ALL_METHODS_FAILED,
    /**
     * The payment methods are not found or are not added
     */
    NO_METHOD_ADDED_FAILED,
    /**
     * A network error occurred
     */
    NETWORK_ERROR,
    /**
     * Amount exceed the maximal length admitted
     */
    AMOUNT_MAX_LENGHT_ERROR,
    /**
     * The connection with POS failed
     */
    FLUENCE_POS_CONNECTION_ERROR,
    /**
     * The connection with EPOS failed
     */
    FLUENCE_EPOS_CONNECTION_ERROR,
    /**
     * The connection with POS and EPOS failed
     */
    FLUENCE_POS_AND_EPOS_CONNECTION_ERROR
}
