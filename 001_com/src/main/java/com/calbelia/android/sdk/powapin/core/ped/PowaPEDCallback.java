package com.calbelia.android.sdk.powapin.core.ped;

/**
 * Provides methods for handling the callbacks that trigger after invoking any functions of the PowaPED interface.
 * <p>
 * The application is expected to implement the code for the callbacks, depending on the functions it has invoked as well as any error messages that the PowaPED may have issued.
 */
public abstract class PowaPEDCallback extends PowaPEDCallbackBase {
		
	/**
	 * Triggers when an online advice request is needed.
	 */
	public abstract void onDoOnlineAdviceRequest();
	
	/**
	 * Triggers when an online configuration request is needed.
	 */
	public abstract void onDoOnlineConfigRequest();


	/**
	 * The application is expected to implement the code on receiving an online authorization request of a PowaPED
	 * 
	 * @param maskedPAN the masked PAN of the card
	 * @param label the card label
	 */
	public abstract void onDoOnlineAuthorizationRequest(String maskedPAN, String label);
}
