package com.calbelia.android.sdk.powapin.core.ped;

import com.calbelia.android.powapos.common.base.PowaCallbackInt;

/**
 * Provides methods for handling the callbacks that trigger after invoking any functions of the PowaPED interface.
 * <p>
 * The application is expected to implement the code for the callbacks, depending on the functions it has invoked as well as any error messages that the PowaPED may have issued.
 */
public abstract class PowaPEDCallbackInt extends PowaPEDCallbackBase implements PowaCallbackInt {

	private String id;
	
	/**
	 * Constructs a new <code>PowaPEDCallbackInt</code> with the given parameters.
	 * 
	 * @param id The unique identifier of the callback attached to the class.
	 */
	public PowaPEDCallbackInt(String id) {
		this.id = id;
	}
	
	/**
	 * Returns the unique identifier of the callback attached to the class.
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * Triggers when binding has completed.
	 */
	public void onBound() {}

	/**
	 * Triggers when the PowaPED is ready.
	 */
	public abstract void onReady();
	
	/**
	 * Triggers when an online advice request is needed.
	 */
	public abstract void onDoOnlineAdviceRequest(byte[] header, int waitTime);
	
	/**
	 * Triggers when an online configuration request is needed.
	 */
	public abstract void onDoOnlineConfigRequest(byte[] header, int waitTime);


	/**
	 * The application is expected to implement the code on receiving an online authorization request of a PowaPED
	 * 
	 * @param maskedPAN the masked PAN of the card
	 * @param label the card label
	 */
	public abstract void onDoOnlineAuthorizationRequest(byte[] header, String maskedPAN, String label, int waitTime);
}
