package com.calbelia.android.sdk.powapin;

/**
 * Callback interface for SDK initialization result.
 */
public abstract class PowaPINCallback {
	/**
	 * Notify the result of initializing the SDK.<br/>
	 * The client can start to use sdk methods after receiving onInitialized event.
	 */
	public abstract void onInitialized();

	/**
	 * Notify error occured during initializing the SDK.
	 */
	public abstract void onError();
}
