package com.calbelia.android.sdk.powapin.core.ped;

import com.calbelia.android.powapos.common.base.PowaBluetoothDevice;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo;

import java.util.List;

/**
 * 
 * 	Defines the list of PowaPED top layer operations.
 *
 */
public interface PowaPED extends PowaBluetoothDevice {

	/**
	 * Returns the information of the PowaPED to which the SDK is connecting.
	 * 
	 * @return The 	information of the PowaPED to which the SDK is connecting.
	 */
	public PowaPINDeviceInfo getInformation();
	
	/**
	 * The callback to receive results from communication with the PED.
	 * 
	 * @return The callback to receive results from communication with the PED.
	 */
	public PowaPEDCallback getCallback();
	
	/**
	 * Returns the PowaPED currently selected.
	 * 
	 * @return The PowaPED currently selected.
	 */
	public PowaPINDeviceInfo getSelectedDevice();
	
	/**
	 * The list of available PowaPED devices.
	 * 
	 * @return The list of available PowaPED devices.
	 */
	public List<PowaPINDeviceInfo> getAvailablePEDs() throws PowaException;

	/**
	 * Selects one of the available PowaPED devices.
	 */
	public void selectPED(PowaPINDeviceInfo info) throws PowaException;
	
	/**
	 * Initializes the PowaPED Device with the given credentials.
	 * 
	 * @param MID					the merchant identifier
	 * @param terminalID			the terminal identifier
	 */
	public void initializePED(String MID, byte[] terminalID);

	/**
	 * Returns the battery level of the PowaPED.
	 * 
	 * @return The battery level of the PowaPED.
	 */
	public int getPEDBatteryLevel() throws PowaException;
	
	/**
	 * The card reader configuration status which currently contains all the AIDs in the PowaPED.
	 */
	public void getPEDConfigurationStatus() throws PowaException;
	/**
	 * Sets the Application Selection Result.
	 * 
	 * @param hasUserConfirmed whether the merchant/user has agreed with the PowaPED's selection
	 * @param selectedApplicationIndex if the selection is canceled, if it is explicitly requested it has the index of the selected list, otherwise , it has the value zero ( the auto selection that is by priority.)
	 */
	public void setApplicationSelectionResult(boolean hasUserConfirmed,
			int selectedApplicationIndex) throws PowaException;

	/**
	 * Sets the Signature Verification Result.
	 * 
	 * @param hasUserConfirmed whether the merchant/user has confirmed or not
	 */
	public void setSignatureVerificationResult(boolean hasUserConfirmed) throws PowaException;
	
	/**
	 * Starts the operation processing to the PED.
	 * 
	 * @param operation the operation requested
	 * @param amount the amount in cents
	 * @param transactionDate the transaction date
	 * @param originalTransDate the original transaction date (for refunds)
	 * @param originalTransId the original transaction id (for refunds)
	 * @param cmvControl the CVM control option
	 * @throws PowaException
	 */
	public void startTransaction(PowaPINEnums.Operation operation, int amount,	long transactionDate, long originalTransDate, String originalTransId,	PowaPINEnums.CvmControl cmvControl) throws PowaException;
	
	/**
	 * The response message of the server.
	 * 
	 * @param responseData The response message of the server.
	 */
	public void setResponseMessage(byte[] responseData) throws PowaException;
	
	/**
	 * Sets the merchant server side error.
	 * 
	 * @param error The merchant server side error.
	 */
	public void setServerConnectionError(PowaPINEnums.BaseServerResult error) throws PowaException;
}
