/*
 * Defines what each FTDI accessory handler provides: PowaAccessoryManager calls initialise when a
 * port opens, forwards received bytes and detach events, and identifies scales by comparing
 * getFtdiDriverName.
 */
package com.calbelia.android.powapos.accessory.abstraction;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

public interface PowaFtdiBase
{
	public void initialise(final PowaPOSEnums.PowaFTDIPort _port);
	public void onFTDIReceivedData(final PowaPOSEnums.PowaFTDIPort _port, final byte[] _receivedData);
    public void onFTDIDeviceDetached(final PowaPOSEnums.PowaFTDIPort _powaFTDIPort);
	public PowaPOSEnums.PowaFTDIPort getFtdiPort();
	public String getFtdiDriverName();
}
