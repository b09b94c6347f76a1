/*
 * Gives a peripheral callback an id that is fixed at construction and that getId reports to
 * satisfy PowaCallbackInt.
 */
package com.calbelia.android.powapos.peripherals.platform.base;

import com.calbelia.android.powapos.common.base.PowaCallbackInt;

/**
 * Handles callbacks of the PowaPeripherals
 */
public abstract class PowaPeripheralCallbackInt extends PowaPeripheralCallbackBase implements PowaCallbackInt {

    private String id;

    public PowaPeripheralCallbackInt(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
