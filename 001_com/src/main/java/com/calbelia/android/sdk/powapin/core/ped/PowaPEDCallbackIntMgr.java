/*
 * Fans each PED event out to every registered PowaPEDCallbackInt, held in the listeners collection
 * inherited from PowaCallbackIntMgr. One lazily created instance is obtained through getInstance.
 * Each forwarding method loops over listeners in iteration order and calls the same-named callback
 * with its arguments unchanged, null included. An exception thrown by a listener leaves the loop,
 * so listeners after it are not called for that event.
 */
package com.calbelia.android.sdk.powapin.core.ped;

import com.calbelia.android.powapos.common.base.PowaCallbackIntMgr;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication;

import java.util.List;

/**
 * Forwards the PowaPED callbacks to all registered listeners.
 */
public final class PowaPEDCallbackIntMgr extends PowaCallbackIntMgr<PowaPEDCallbackInt> {
	
	/**
	 * Null until the first getInstance call creates it.
	 */
	private static PowaPEDCallbackIntMgr instance;
	
	/**
	 * Constructs a new <code>PowaPEDCallbackIntMgr</code> instance.
	 */
	private PowaPEDCallbackIntMgr() {
		// Runs the inherited reset once, before the instance is handed to any caller.
		reset();
	}
	
	/**
	 * Returns the singular instance of this class.
	 */
	public static PowaPEDCallbackIntMgr getInstance() {
		// Builds the instance on the first call only; every later call returns that same object.
		if (instance == null) {
			instance = new PowaPEDCallbackIntMgr();
		}	
		return instance;
	}
	
	/**
	 * With no listeners registered, this and every forwarding method below do nothing.
	 */
	public void onPEDInitialised(PowaPINEnums.PEDInitResult initializationResult) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onPEDInitialised(initializationResult);
		}
	}
	public void onPEDFirmwareUpdateStarted() {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onPEDFirmwareUpdateStarted();
		}
		
	}

	public void onPEDFirmwareUpdateProgress(int progress) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onPEDFirmwareUpdateProgress(progress);
		}
		
	}

	/**
	 * The result is not checked; a null, as FirmwareUpdateResult.valueOf returns for an unmatched
	 * byte, reaches every listener as null.
	 */
	public void onPEDFirmwareUpdateFinished(PowaPINEnums.FirmwareUpdateResult result) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onPEDFirmwareUpdateFinished(result);
		}		
	}

	/**
	 * Every listener receives the same header array, so a listener that changes its bytes alters
	 * what later listeners see.
	 */
	public void onDoOnlineAuthorizationRequest(byte[] header, String maskedPAN, String label, int waitTime) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onDoOnlineAuthorizationRequest(header, maskedPAN, label, waitTime);
		}		
	}
	public void onReady() {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onReady();
		}		
	}
	
	public void onPEDConnectionResult(PowaPINEnums.ConnectionResult connectionResult){
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onPEDConnectionResult(connectionResult);
		}	
		
	}

	public void onAmountConfirmed(boolean isConfirmed) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onAmountConfirmed(isConfirmed);
		}					
	}

	public void onApplicationSelected(PowaApplication application) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onApplicationSelected(application);
		}							
	}

	public void onDoOnlineAdviceRequest(byte[] header, int waitTime) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onDoOnlineAdviceRequest(header, waitTime);
		}								
	}

	public void onDoOnlineConfigRequest(byte[] header, int waitTime) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onDoOnlineConfigRequest(header, waitTime);
		}			
		
	}

	public void onNoUpdate() {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onNoUpdate();
		}					
	}

	public void onPromptMessage(PowaPINEnums.PromptMessage promptMessage) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onPromptMessage(promptMessage);
		}						
	}

	/**
	 * The applications list is shared, not copied, across listeners in the same way.
	 */
	public void onSelectApplication(boolean isListAvailable, List<PowaApplication> applications, int waitingTime) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onSelectApplication(isListAvailable, applications, waitingTime);
		}							
	}

	public void onTransactionError(PowaPINEnums.TransactionError error) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onTransactionError(error);
		}								
	}

	/**
	 * A null result, as TransactionResult.getResult returns for an unmatched byte, is passed on
	 * unchecked.
	 */
	public void onTransactionFinished(PowaPINEnums.TransactionResult transactionResult) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onTransactionFinished(transactionResult);
		}				
	}

	public void onTransactionStarted() {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onTransactionStarted();
		}					
	}

	public void onUpdateFinished() {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onUpdateFinished();
		}						
	}

	public void onUpdateStarted() {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onUpdateStarted();
		}							
	}

	/**
	 * waitingTime is passed through untouched; no range or unit is checked here.
	 */
	public void onVerifySignature(int waitingTime) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onVerifySignature(waitingTime);
		}								
	}

	/**
	 * cardData is one shared array for all listeners, like header above.
	 */
	public void onReadCard(String maskedPAN, String cardScheme, byte[] cardData) {
		for (PowaPEDCallbackInt callback : listeners) {
			callback.onReadCard(maskedPAN, cardScheme, cardData);
		}								
	}
	
}
