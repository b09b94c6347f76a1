package com.calbelia.android.powapos.peripherals.platform.base;

import com.calbelia.android.powapos.common.base.PowaCallbackInt;

/**
 * Callback base that carries a fixed Id given at construction; the Id never changes afterwards.
 */
public abstract class PowaPeripheralCallbackInt extends PowaPeripheralCallbackBase implements PowaCallbackInt {
    private String id;
    /**
     * Creates the callback interface with the given Id.
     *
     * @param _id Id of this interface
     */
    public PowaPeripheralCallbackInt(String _id) {
        id = _id;
    }

    /**
     * Returns the Id of this interface
     *
     * @return the Id
     */
    public String getId() {
        return id;
    }
}
