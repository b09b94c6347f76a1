package com.calbelia.android.powapin;

import java.util.Set;

/**
 * Expanded API from the PowaPIN SDK, which enables to use PowaPIN payment devices (PED).
 */
public interface PowaPinActions extends CommonActions {

    /**
     * Returns a set of available PEDs
     *
     * @return The list of available PEDs
     */
    Set<PowaPINDeviceInfo> getAvailablePEDs();

    /**
     * Selects a PED.
     *
     * @param selectedDevice The selected PED identifier or passing null to unselect the current paired PED
     * @return True in case there was a PED selected and/or was updated the selected PED, false otherwise
     * @throws com.calbelia.android.powapin.PowaPinException If the service has been disconnected
     */
    boolean selectPED(PowaPINDeviceInfo selectedDevice) throws PowaPinException;

    /**
     * Gets the battery level (in percentage)
     *
     * @return The battery level of the PED
     * @throws com.calbelia.android.powapin.PowaPinException If there is a problem obtaining the PED battery level
     */
    int getPEDBatteryLevel() throws PowaPinException;

    /**
     * Gets the information of the selected PED
     *
     * @return The PED information
     * @throws PowaPinException If there is a problem obtaining the PED information
     */
    PowaPINDeviceInfo getPEDInformation() throws PowaPinException;

    /**
     * Sets the result from an application selection operation
     *
     * @param confirmation The application selection result.
     * @param timeout      The timeout for the operation
     * @throws OperationException Whether operation is not allowed or if invalid data is entered
     */
    void setApplicationSelectionResult(boolean confirmation, int timeout) throws OperationException;

    /**
     * Sets the result from a signature verification operation
     *
     * @param confirmation The signature verification result
     * @throws OperationException Whether operation is not allowed or if invalid data is entered
     */
    void setSignatureVerificationResult(boolean confirmation) throws OperationException;

    /**
     * Sets the result from a host callback operation
     *
     * @param message The response message.
     * @throws OperationException Whether operation is not allowed or if invalid data is entered
     */
    void setResponseMessage(byte[] message) throws OperationException;

    /**
     * Sets the error from a connection operation
     *
     * @param serverConnectionError Server main error
     * @throws OperationException Whether operation is not allowed or if invalid data is entered
     */
    void setServerConnectionError(ServerConnectionError serverConnectionError) throws OperationException;
}
