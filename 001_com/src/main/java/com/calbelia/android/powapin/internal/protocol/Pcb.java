package com.calbelia.android.powapin.internal.protocol;

/**
 * Program Control Byte
 */
public final class Pcb {

    /**
     * COMMAND has only bit 4 set, so newInstance(false, false, true) encodes to 0x10. RESPONSE has
     * all three bits clear.
     */
    public static final byte COMMAND = 0x10;
    public static final byte RESPONSE = 0;

    /**
     * PCB size.
     */
    public static final int SIZE = 1;

    /**
     * The PCB byte data having bit 6 to be the sequence number.
     */
    private final boolean sequenceNumber;

    /**
     * The PCB byte data having bit 5 to indicate this is the last block in a chain of block. 1 if there are more blocks to be sent, else 0
     */
    private final boolean hasBlockChainingBit;

    /**
     * The PCB byte data having bit 4 to indicate if message is to be read as a command.
     */
    private final boolean isCommand;

    /**
     * Program control byte data to be added to the message header.
     */
    private final byte data;

    /**
     * PCB constructor helper.
     *
     * @param sequenceNumber      The PCB byte data having bit 6 to be the sequence number.
     * @param hasBlockChainingBit The PCB byte data having bit 5 to indicate this is the last block in a chain of block. 1 if there are more blocks to be sent, else 0.
     * @param isCommand           The PCB byte data having bit 4 to indicate if to-be received message is to be read as a command.
     */
    private Pcb(boolean sequenceNumber, boolean hasBlockChainingBit, boolean isCommand) {

        this.sequenceNumber = sequenceNumber;
        this.hasBlockChainingBit = hasBlockChainingBit;
        this.isCommand = isCommand;

        // Bit value is stored as follow (6,5,4) -> (0,0,0)
        this.data = (byte) (((sequenceNumber ? 1 : 0) << 6) | ((hasBlockChainingBit ? 1 : 0) << 5) | ((isCommand ? 1 : 0) << 4));

    }

    /**
     * The method to create a new instance of the PCB.
     *
     * @param sequenceNumber      The PCB byte data having bit 6 to be the sequence number.
     * @param hasBlockChainingBit The PCB byte data having bit 5 to indicate this is the last block in a chain of block. 1 if there are more blocks to be sent, else 0.
     * @param isCommand           The PCB byte data having bit 4 to indicate if to-be received message is to be read as a command.
     * @return Program Control Byte.
     */
    public static Pcb newInstance(boolean sequenceNumber, boolean hasBlockChainingBit, boolean isCommand) {

        return new Pcb(sequenceNumber, hasBlockChainingBit, isCommand);
    }

    /**
     * Validates if the given data contains a valid Pcb.
     *
     * @param data       Data provide to be processed.
     * @param offset     Data offset provide to be processed.
     * @return Flag indicating if given data matches M-POWAPIN Pcb.
     */
    public static boolean isValid(byte[] data, int offset) {

        int offsetCounter = offset;

        // Only these exact two values are accepted. A PCB with the sequence or chaining bit set,
        // such as 0x30 or 0x40, fails validation even though the constructor can build it.
        if (data[offsetCounter] == COMMAND) {
            return true;
        } else if (data[offsetCounter] == RESPONSE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds PCB required bits to the message header.
     *
     * @param buffer Message header to be edited with Pcb byte data at an offset.
     * @param offset Starting point within the given buffer to add Pcb value to.
     */
    public void encodeData(byte[] buffer, int offset) {

        buffer[offset] = this.data;
    }

    public boolean getSequenceNumber() {
        return sequenceNumber;
    }

    public boolean hasBlockChainingBit() {
        return hasBlockChainingBit;
    }

    public boolean isCommand() {
        return isCommand;
    }
}
