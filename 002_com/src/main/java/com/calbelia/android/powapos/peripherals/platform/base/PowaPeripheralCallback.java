package com.calbelia.android.powapos.peripherals.platform.base;

/**
 * Callback to communicate with Peripheral Devices
 */
public abstract class PowaPeripheralCallback extends PowaPeripheralCallbackBase {
}
