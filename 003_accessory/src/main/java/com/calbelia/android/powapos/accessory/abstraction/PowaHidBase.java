/*
 * Defines what each HID accessory handler provides: PowaAccessoryManager forwards attach, detach
 * and report data per port, and PowaHidKeyDecoder's decode drops any report for which
 * isDeviceMatchingHidType returns false.
 */
package com.calbelia.android.powapos.accessory.abstraction;

import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

public interface PowaHidBase
{
	public void onHIDDeviceAttached(final PowaPOSEnums.PowaHIDPort _port, final PowaPOSEnums.PowaHIDType _powaHIDType);
	public void onHIDDeviceDetached(final PowaPOSEnums.PowaHIDPort _port, final PowaPOSEnums.PowaHIDType _powaHIDType);
	public boolean isDeviceMatchingHidType(final PowaPOSEnums.PowaHIDType _powaHIDType, final byte[] _data);
	public void decode(final PowaPOSEnums.PowaHIDPort _powaHID, final PowaPOSEnums.PowaHIDType _powaHIDType, final byte[] _data);
}
