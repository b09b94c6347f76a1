package com.calbelia.android.sdk.powapin.core.dataobjects;

import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;

public class PowaPINDeviceInfo extends PowaDeviceObject {

	String firmwareVersion;
	
	/**
	 * Constructs a new <code>PowaPINDeviceInfo</code> with the given parameters.
	 * 
	 * @param name
	 * 			The device name.
	 * @param macAddress
	 * 			The mac address of the device.
	 * @param position
	 * 			The position of the device.
	 * @param device
	 * 			The actual device.
	 * @param firmwareVersion
	 * 			The PED firmware version.
	 */
	public PowaPINDeviceInfo(String name, String macAddress, int position, Object device, String firmwareVersion) {
		super(name, macAddress, position, device);
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Returns the PowaPED's firmware version.
	 * 
	 * @return The PowaPED's firmware version.
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

}
