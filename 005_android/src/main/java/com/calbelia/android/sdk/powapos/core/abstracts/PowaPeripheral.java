package com.calbelia.android.sdk.powapos.core.abstracts;

/**
 * Marks a peripheral that can be added to PowaPOS.
 */
public interface PowaPeripheral {
}
