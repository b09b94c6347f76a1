package com.calbelia.android.powapin.internal;

/**
 * These are the states the PowaPIN device was last put in.  The device must be in the appropriate state before executing
 * an operation.
 */
public enum DeviceState {
    /**
     * The device is not initialized and idle.
     */
    IDLE,
    /**
     * Initialization of the PowaPIN device has been initiated.  We are now waiting for the PowaPIN device to issue a
     * reset.
     */
    WAITING_RESET,
    /**
     * Initialization of the PowaPIN has allowed for firmware update and is now waiting for the update.
     */
    WAITING_UPDATE,
    /**
     * Updating the PowaPIN's local data.
     */
    WAITING_UPDATE_LOCAL_DATA,
    /**
     * The device is initialized and idle.  This initial state is waiting for operations to be started.
     */
    WAITING_START_OPERATION,
    /**
     * The PowaPIN is waiting for a command.
     */
    WAITING_COMMAND,
    /**
     * The PowaPIN is waiting for a response.
     */
    WAITING_RESPONSE,
    /**
     * The PowaPIN was initializing firmware.
     */
    PED_INITIALISING,
    /**
     * The PowaPIN was in the middle of updating firmware.
     */
    PED_UPDATING;
}
