package com.calbelia.android.powapin.internal;

import java.io.Serializable;

/**
 * Representation of a PowaPIN Operation.
 */
public abstract class PowaPinOperation implements Serializable {

    private static final long serialVersionUID = 734561876929824270L;

    /**
     * Held as a single signed byte, so values above 127 wrap negative; the unit of the timeout is
     * set by the device protocol, not here.
     */
    private byte timeout;

    /**
     * Constructs a new PowaPinOperation with the indicated 'timeout'.
     *
     * @param timeout the timeout after which the operation should be cancelled.
     */
    protected PowaPinOperation(byte timeout) {
        this.timeout = timeout;
    }

    /**
     * Gets the timeout after which the operation should be cancelled.
     *
     * @return the timeout to wait before cancelling the operation
     */
    public byte getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return "PowaPinOperation{" +
                "timeout=" + timeout +
                '}';
    }
}
