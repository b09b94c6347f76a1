/*
 * Adds the identifier that PowaCallbackInt requires to a PowaPOSCallback; it is fixed at
 * construction and can be replaced later with setId.
 */
package com.calbelia.android.sdk.powapos.core.callbacks;

import com.calbelia.android.powapos.common.base.PowaCallbackInt;

/**
 * A PowaPOSCallback registered with PowaPOSCallbackIntMgr under an identifier.
 */
public abstract class PowaPOSCallbackInt extends PowaPOSCallback implements PowaCallbackInt {

    private String id;

    public PowaPOSCallbackInt(String id) {
        this.id = id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
