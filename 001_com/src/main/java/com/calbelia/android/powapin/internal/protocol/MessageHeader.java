package com.calbelia.android.powapin.internal.protocol;

import com.calbelia.android.sdk.common.tlv.PowaTlvLength;

/**
 * The message header needs to be created in order to create a message.
 */
public final class MessageHeader {

    /**
     * Offset of the program control byte within the message.
     */
    public static final int SIZE = ST.SIZE + Rfu.SIZE;

    /**
     * Start tag bit.
     */
    private ST st = ST.newInstance();

    /**
     * RFU bit.
     */
    private Rfu rfu;

    /**
     * Program control byte bit.
     */
    private Pcb pcb;

    /**
     * Set length of message to follow after with this new message header attached.
     */
    private PowaTlvLength len;

    /**
     * Offset 6, where the length field starts. isValidHeader requires at least this many bytes.
     */
    public static final int LENGTH_OFFSET = ST.SIZE + Rfu.SIZE + Pcb.SIZE;

    /**
     * Constructor helper class.
     *
     * @param rfu Does nothing at the moment. Reserved for future updates.
     * @param pcb Program control byte for extra control information
     * @param len Data length to follow behind for this message.
     */
    private MessageHeader(Rfu rfu, Pcb pcb, PowaTlvLength len) {

        this.rfu = rfu;
        this.pcb = pcb;
        this.len = len;
    }

    /**
     * Creates an instance of the message header.
     *
     * @param rfu Does nothing at the moment. Reserved for future updates.
     * @param pcb Program control byte for extra control information
     * @param len Data length to follow behind for this message.
     * @return Message header meeting the POWA specification.
     */
    public static MessageHeader newInstance(Rfu rfu, Pcb pcb, PowaTlvLength len) {

        return new MessageHeader(rfu, pcb, len);
    }

    /**
     * Validates the start tag, RFU and PCB fields of a POWA message header. The header check does not ensure the entire package is valid; it simply helps identify a POWA message.
     *
     * @param rawData    The containing data field which is being processed.
     * @param offset     The offset of the POWA header within rawData, usually zero.
     * @return A Boolean to indicate if the entire opening header is valid.
     */
    public static boolean isValidHeader(byte[] rawData, int offset) {

        int offsetCounter = offset;

        // Only the bytes before the length field are required. The length field itself is not
        // checked here.
        if (rawData == null || offset < 0 || rawData.length - offset < LENGTH_OFFSET) {
            return false;
        }

        if (!ST.isValid(rawData, offsetCounter)) {
            return false;
        }

        offsetCounter += ST.SIZE;

        if (!Rfu.isValid(rawData, offsetCounter)) {
            return false;
        }

        // Rfu.SIZE is 1, so this moves to the PCB.
        offsetCounter++;

        if (!Pcb.isValid(rawData, offsetCounter)) {
            return false;
        }
        return true;
    }

    /**
     * Gets entire encoded version of message header, ready to be attached to the message to send to reader.
     *
     * @return Encoded message header to send to reader for processing.
     */
    public byte[] getEncodedData() {

        byte[] buffer = new byte[getLength()];
        encodeData(buffer, 0);
        return buffer;
    }

    public int getLength() {
        // The header size varies with the number of bytes the length needs.
        return ST.SIZE + Rfu.SIZE + Pcb.SIZE + len.getNumOfBytesToEncodedLength();
    }

    /**
     * Writes the message header into the given buffer.
     *
     * @param result Buffer to write the header into.
     * @param offset Starting point within the given buffer.
     */
    public void encodeData(byte[] result, int offset) {

        st.encodeData(result, offset);
        rfu.encodeData(result, offset + ST.SIZE);
        pcb.encodeData(result, offset + ST.SIZE + Rfu.SIZE);
        len.encodeData(result, offset + ST.SIZE + Rfu.SIZE + Pcb.SIZE);
    }
}
