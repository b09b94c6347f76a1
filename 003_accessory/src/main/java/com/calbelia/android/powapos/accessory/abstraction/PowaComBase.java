/*
 * Defines a single callback through which a USB COM port handler receives the bytes read from its
 * port.
 */
package com.calbelia.android.powapos.accessory.abstraction;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

public interface PowaComBase
{
	public void onUSBReceivedData(final PowaPOSEnums.PowaUSBCOMPort _port, final byte[] _receivedData);
}
