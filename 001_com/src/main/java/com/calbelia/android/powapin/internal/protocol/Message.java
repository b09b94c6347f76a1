package com.calbelia.android.powapin.internal.protocol;

import com.calbelia.android.sdk.common.tlv.PowaTlvLength;

import com.calbelia.android.powapin.internal.util.ByteUtils;
import com.calbelia.android.powapin.internal.util.LrcUtils;

import java.util.Arrays;

/**
 * Contains the logic building and handling message objects in various forms:
 * <p>
 * Content field is the first field of the message<br>
 * Content field length is 4 bytes (size)<br>
 * Header field is the second field of the message<br>
 * Payload field is the third field of the message<br>
 * LRC field is the fourth field of the message<br>
 * LRC field length is 1 byte (size)
 */
public class Message {

    /**
     * The actual message data for communication purposes. This field will hold onto the entire package of a message. This information is sent to reader device for further processing.
     */
    private byte[] data;

    /**
     * Maximum message size in bytes.
     */
    public static final int MAX_SIZE_BYTES = 4096;

    /**
     * Constructor helper class.
     *
     * @param header Header information.
     * @param apdu   Payload message object.
     */
    private Message(MessageHeader header, CommandApdu apdu) {
        encodeData(header, apdu);
    }

    /**
     * Copies length bytes starting at offsetCounter. A range outside the source throws from
     * System.arraycopy.
     */
    private Message(byte[] data, int offsetCounter, int length) {

        this.data = new byte[length];
        System.arraycopy(data, offsetCounter, this.data, 0, length);
    }

    /**
     * Constructor helper class.
     *
     * @param header  Header information.
     * @param payload Raw data payload object.
     */
    private Message(MessageHeader header, byte[] payload) {

        encodeData(header, payload, new byte[0]);
    }

    private Message(MessageHeader header, byte[] payload, byte[] responseApdu) {

        encodeData(header, payload, responseApdu);
    }

    /**
     * The method to build a new message based on provide parameters.
     *
     * @param header Information to attach to message.
     * @param apdu   Payload to attach to the message
     * @return A new message meeting message specification.
     */
    public static Message buildMessage(MessageHeader header, CommandApdu apdu) {

        return new Message(header, apdu);
    }

    public static Message newInstance(byte[] data, int offsetCounter, int length) {

        return new Message(data, offsetCounter, length);
    }

    /**
     * The method to build a new message based on provide parameters.
     *
     * @param header  Information to attach to message.
     * @param payload Payload to attach to the message
     * @return A new message meeting message specification.
     */
    public static Message buildMessage(MessageHeader header, byte[] payload) {

        return new Message(header, payload);
    }

    /**
     * Used with data returned by the online application.
     * @param payload      Data returned by the online application.
     * @param responseApdu Response bytes appended after the payload.
     * @return A response message carrying both payload and response bytes.
     */
    public static Message createServerResponse(byte[] payload, byte[] responseApdu) {

        Rfu rfu = Rfu.newInstance();
        Pcb pcb = Pcb.newInstance(false, false, false);
        PowaTlvLength length = PowaTlvLength.newInstance(payload.length + responseApdu.length);
        MessageHeader messageHeader = MessageHeader.newInstance(rfu, pcb, length);

        return new Message(messageHeader, payload, responseApdu);
    }

    private void encodeData(MessageHeader header, CommandApdu payload) {

        byte[] command = new byte[payload.getLength()];
        payload.encodeData(command, 0);

        encodeData(header, command, new byte[0]);
    }

    private void encodeData(MessageHeader header, byte[] payload, byte[] responseApdu) {

        int offsetCounter = 0;
        // The extra byte holds the LRC at the end.
        data = new byte[header.getLength() + payload.length + responseApdu.length + 1];
        header.encodeData(data, offsetCounter);
        offsetCounter += header.getLength();

        for (int i = 0; i < payload.length; i++, offsetCounter++) {
            data[offsetCounter] = payload[i];
        }

        for (int i = 0; i < responseApdu.length; i++, offsetCounter++) {
            data[offsetCounter] = responseApdu[i];
        }

        // LRC covers everything after the start tag, excluding the LRC byte itself
        int dataLength = (data.length - ST.SIZE - 1);
        // For a 13-byte message, the LRC covers bytes 4 to 11, which is 8 bytes.
        byte lrc = LrcUtils.calculateLrc(data, ST.SIZE, dataLength);

        data[offsetCounter] = lrc;
    }

    /**
     * Grabs entire message data including header and LRC information to sent to reader.
     *
     * @return Message to send to reader.
     */
    public byte[] getEncodedData() {

        return data;
    }

    public byte[] getApdu() {

        // The length field follows ST, RFU and PCB, at offset 6.
        int offsetCounter = MessageHeader.LENGTH_OFFSET;

        if (offsetCounter >= data.length) {
            return new byte[0];
        }

        PowaTlvLength lc = PowaTlvLength.decodeLength(data, offsetCounter);

        offsetCounter += lc.getNumOfBytesToEncodedLength();

        // Both values are clamped, so a truncated message yields the bytes actually present
        // instead of throwing.
        int start = Math.min(offsetCounter, data.length);
        int length = Math.min(Math.max(0, lc.getValue()), data.length - start);

        return ByteUtils.subArray(data, start, length);
    }

    public byte getByte(int index) {

        if (index < 0 || index >= data.length) {
            // Returns -1 (0xFF) when the index is out of range. A real 0xFF byte looks the same.
            return (byte) -1;
        }

        return data[index];
    }

    @Override
    public String toString() {

        return "Message{" +
                "data=" + Arrays.toString(data) +
                '}';
    }
}
