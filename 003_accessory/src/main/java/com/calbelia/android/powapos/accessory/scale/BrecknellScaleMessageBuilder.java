/*
 * Builds outgoing scale commands, each a fixed two-byte ASCII sequence ending in carriage return
 * 0x0D. Each command is paired with the ScaleController state to enter while its reply is awaited.
 * Every builder wraps one of the static command arrays in a new OutputMessage, giving callers both
 * the bytes to send and the state to expect.
 */
package com.calbelia.android.powapos.accessory.scale;

class BrecknellScaleMessageBuilder
{
    //Define the command to use and get the expected response. All commands below are ASCII code.
    static final byte[] GET_WEIGHT_COMMAND = {(byte)'W', (byte)0x0D};  //Get the weight
    static final byte[] GET_STATUS_COMMAND = {(byte)'S', (byte)0x0D};  //Get the status of the scale
    static final byte[] CHANGE_UNIT_COMMAND = {(byte)'U', (byte)0x0D}; //Change the unit
    /**
     * Letter case matters: lowercase 'u' queries the unit while uppercase 'U' changes it.
     */
    static final byte[] GET_UNIT_COMMAND = {(byte)'u', (byte)0x0D};    //Get the current unit
    static final byte[] GET_MAX_WEIGHT_COMMAND = {(byte)'m', (byte)0x0D}; //The maximum weight of the scale
    static final byte[] PRESS_ZERO_KEY_COMMAND = {(byte)'Z', (byte)0x0D};
    static final byte[] PRESS_HOLD_KEY_COMMAND = {(byte)'L', (byte)0x0D};
    static final byte[] PRESS_OFF_KEY_COMMAND = {(byte)'X', (byte)0x0D};
    static final byte[] GET_OPOS_SUPPORT_COMMAND = {(byte)'A', (byte)0x0D};
    /**
     * Unlike the others, this command begins with the control byte 0x05 instead of a printable
     * letter.
     */
    static final byte[] IS_OPOS_AVAILABLE_COMMAND = {(byte)0x05, (byte)0x0D};

    public static OutputMessage buildRequestWeightMessage()
    {
        // Each builder takes no arguments, so the command bytes and the expected state are fixed
        // for each message type.
        return new OutputMessage(GET_WEIGHT_COMMAND, ScaleController.STATE.WAITING_WEIGHT);
    }

    public static OutputMessage buildRequestStatusMessage()
    {
        return new OutputMessage(GET_STATUS_COMMAND, ScaleController.STATE.WAITING_STATUS);
    }

    public static OutputMessage buildChangeUnitMessage()
    {
        return new OutputMessage(CHANGE_UNIT_COMMAND, ScaleController.STATE.WAITING_UNIT_CHANGE);
    }

    public static OutputMessage buildRequestUnitMessage()
    {
        return new OutputMessage(GET_UNIT_COMMAND, ScaleController.STATE.WAITING_CURRENT_UNIT);
    }

    public static OutputMessage buildRequestMaxWeightMessage()
    {
        return new OutputMessage(GET_MAX_WEIGHT_COMMAND, ScaleController.STATE.WAITING_MAX);
    }

    public static OutputMessage buildPressZeroKeyMessage()
    {
        return new OutputMessage(PRESS_ZERO_KEY_COMMAND, ScaleController.STATE.WAITING_ZERO_KEY);
    }

    public static OutputMessage buildPressHoldKeyMessage()
    {
        return new OutputMessage(PRESS_HOLD_KEY_COMMAND, ScaleController.STATE.WAITING_HOLD_KEY);
    }

    public static OutputMessage buildPressOffKeyMessage()
    {
        return new OutputMessage(PRESS_OFF_KEY_COMMAND, ScaleController.STATE.WAITING_OFF_KEY);
    }

    public static OutputMessage buildRequestOposSupportMessage()
    {
        return new OutputMessage(GET_OPOS_SUPPORT_COMMAND, ScaleController.STATE.WAITING_OPOS_SUPPORT);
    }

    public static OutputMessage buildRequestIsOposAvailableMessage()
    {
        return new OutputMessage(IS_OPOS_AVAILABLE_COMMAND, ScaleController.STATE.WAITING_IS_OPOS_AVAILABLE);
    }

    /**
     * getCommand returns the shared static array itself rather than a copy, so callers must not
     * modify it or every later message would change.
     */
    public static class OutputMessage {
        byte[] command;
        ScaleController.STATE state;

        OutputMessage(byte[] cmd, ScaleController.STATE expectedState) {
            command = cmd;
            state = expectedState;
        }

        public byte[] getCommand() {
            return command;
        }

        /**
         * This is the state the controller should wait in for this command's reply.
         */
        public ScaleController.STATE getState() {
            return state;
        }
    }
}
