package com.calbelia.android.sdk.powapin.core.ped;

import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication;

import java.util.List;

/**
 * Provides methods for handling the callbacks that trigger after invoking any functions of the PowaPED interface.
 * <p>
 * The application is expected to implement the code for the callbacks, depending on the functions it has invoked as well as any error messages that the PowaPED may have issued.
 */
abstract class PowaPEDCallbackBase {

	/**
	 * The application is expected to implement the code on receiving the result of the initialization request of a PowaPED
	 * 
	 * @param initializationResult - The result of the PowaPED Initialization
	 */
	public abstract void onPEDInitialised(PowaPINEnums.PEDInitResult initializationResult);
	
	/**
	 * Triggers when the PowaPED firmware update has started.
	 */
	public abstract void onPEDFirmwareUpdateStarted();
	
	/**
	 * Returns the progress of the PowaPED firmware update.
	 * @param progress the progress of the firmware update
	 */
	public abstract void onPEDFirmwareUpdateProgress(int progress);
	
	/**
	 * Returns the result of the update of the PowaPED firmware.
	 * 
	 * @param result - the result of the PED Firmware Update
	 */	
	public abstract void onPEDFirmwareUpdateFinished(PowaPINEnums.FirmwareUpdateResult result);

	/**
	 * 
	 * The application is expected to implement the code on receiving the result of the Amount Confirmation request of a PowaPED
	 * 
	 * @param isConfirmed true if the user confirms the amount, false otherwise
	 */
	public abstract void onAmountConfirmed(boolean isConfirmed);

	/**
	 * The application is expected to implement the code on receiving the result of the
	 * Application Selection request of a PowaPED.
	 * @param application the selected application
	 */
	public abstract void onApplicationSelected(PowaApplication application);
	
	/**
	 * The application is expected to implement the code on receiving the result of
	 * request of a PowaPED for no need of updating.
	 */
	public abstract void onNoUpdate();

	/**
	 * The application is expected to implement the code on receiving the result of the
	 * prompt message request of a PowaPED
	 * 
	 * @param promptMessage the message to show to the user
	 */
	public abstract void onPromptMessage(PowaPINEnums.PromptMessage promptMessage);

	/**
	 * @param isListAvailable whether the list of applications is available
	 * @param applications the list of applications available
	 * @param waitingTime the time of waiting for the selection
	 */
	public abstract void onSelectApplication(boolean isListAvailable, List<PowaApplication> applications, int waitingTime);

	/**
	 * Returns the error of the PowaPED while performing transaction.
	 * 
	 * @param error the error of the PowaPED transaction
	 */
	public abstract void onTransactionError(PowaPINEnums.TransactionError error);
	
	/**
	 * Returns the result of the PowaPED transaction.
	 * 
	 * @param transactionResult the result of the PowaPED transaction
	 */
	public abstract void onTransactionFinished(PowaPINEnums.TransactionResult transactionResult);
	
	/**
	 * 
	 * Returns the result of the PowaPED transaction start.
	 */
	public abstract void onTransactionStarted();
	
	/**
	 * Triggers when the update has finished.
	 */
	public abstract void onUpdateFinished();
	
	/**
	 * Triggers when the update has started.
	 */
	public abstract void onUpdateStarted();

	/**
	 * @param waitingTime the max waiting time for signature
	 */
	public abstract void onVerifySignature(int waitingTime);
	
	/**
	 * The application is expected to implement the code for card read.
	 * 
	 * @param maskedPAN the masked PAN of the card
	 * @param cardScheme the card scheme
	 * @param cardData the card data
	 */
	public abstract void onReadCard(String maskedPAN, String cardScheme, byte[] cardData);
	
	/**
	 * 
	 * @param connectionResult the connection state of the PowaPED
	 */
	public abstract void onPEDConnectionResult(PowaPINEnums.ConnectionResult connectionResult);
}
