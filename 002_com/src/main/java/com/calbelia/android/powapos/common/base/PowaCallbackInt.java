package com.calbelia.android.powapos.common.base;

/**
 * This interface is used for the callback manager so the identifier can be obtained from this interface.
 */
public interface PowaCallbackInt {
    /**
     * Returns the identifier of the callback.
     * @return
     */
    String getId();
}
