package com.calbelia.android.sdk.powapin.core.dataobjects;

/**
 *
 * 	Represents a PowaPIN protocol header.
 */
public class PowaHeader {

	protected String device;
	
	/**
	 * Constructs a new <code>PowaHeader</code> with the given parameter.
	 * 
	 * @param device
	 * 			The device the header belongs to.
	 */
	public PowaHeader(String device) {
		this.device = device;
	}
	
	/**
	 * Returns the device the header belongs to.
	 * 
	 * @return The device the header belongs to.
	 */
	public String getDevice() {
		return device;
	}
	
}
