/*
 * Fixed English message texts, picked by constant and passed to PowaPinException through getValue.
 */
package com.calbelia.android.powapin;

public enum Strings {

    OPERATION_TYPE_EXCEPTION("Unexpected Operation type. The operation must be"),
    CONNECTION_EXCEPTION("Could not do a transaction due to a connection exception"),
    INVALID_AMOUNT("Amount is not valid."),
    NO_CONNECTION("Unexpected Operation type. The operation must be"),
    DEVICE_NOT_CONNECTED("Device not connected"),
    PROCESS_NOT_ALLOWED("Command not Allowed.");

    private String value;

    Strings(String messageString) {
        this.value = messageString;
    }

    /**
     * Returns the text set at construction, unchanged.
     */
    public String getValue() {
        return value;
    }
}
