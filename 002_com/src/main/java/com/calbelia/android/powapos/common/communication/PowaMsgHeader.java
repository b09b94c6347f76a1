package com.calbelia.android.powapos.common.communication;

import java.util.HashMap;
import java.util.Map;

/**
 * The header of the message that can be send to the device or a bluetooth module. It contains
 * information like the length of the data, the device type and the sequence.
 */
public class PowaMsgHeader {
    /**
     * Both sequence maps are static and shared by all messages, keyed by the DeviceType byte
     * value.
     */
    static Map<Byte, Integer> sequencesInward = null;
    static Map<Byte, Integer> sequencesOutward = null;

    public static final int HEADER_LENGTH = 5;
    /**
     * Sequences wrap from 255 back to 0.
     */
    public static final int SEQUENCE_MAX = 256;

    /**
     * The complete header in bytes
     */
    byte[] header = new byte[HEADER_LENGTH];

    public PowaMsgHeader() { }

    /**
     * Constructor that reads the header in bytes.
     */
    public PowaMsgHeader(byte[] data) {
        this();
        // Shorter input leaves the header all zero rather than throwing.
        if(data.length >= HEADER_LENGTH) {
            for(int i = 0; i < HEADER_LENGTH; i++) {
                header[i] = data[i];
            }
        }
    }

    /**
     * Returns a list of the sequence numbers for the incoming messages.
     * @return
     */
    static public Map<Byte, Integer> getSequencesInward() {
        if(sequencesInward == null) {
            sequencesInward = new HashMap<>();
            fillSequences(sequencesInward, 0);
        }
        return sequencesInward;
    }

    /**
     * Returns a list of the sequence numbers for the outgoing messages.
     * @return
     */
    static public Map<Byte, Integer> getSequencesOutward() {
        if(sequencesOutward == null) {
            sequencesOutward = new HashMap<>();
            fillSequences(sequencesOutward, 0);
        }
        return sequencesOutward;
    }

    /**
     * Returns the sequence number for the specific device type and the outgoing messages.
     * @param deviceType
     * @return
     */
    static public int getSequenceOutward(DeviceType deviceType) {
        // Unboxing throws NullPointerException for a device type that fillSequences did not add.
        return getSequencesOutward().get(deviceType.getValue());
    }

    /**
     * Returns the sequence number for the specific device type and the incoming messages.
     * @param deviceType
     * @return
     */
    static public int getSequenceInward(DeviceType deviceType) {
        return getSequencesInward().get(deviceType.getValue());
    }

    /**
     * Sets the sequence number for the specific device type and the outgoing messages.
     * @param deviceType
     * @return
     */
    static public void setSequenceOutward(DeviceType deviceType, int value) {
        getSequencesOutward().put(deviceType.getValue(), value);
    }

    /**
     * Sets the sequence number of the specific device type and the incoming messages.
     * @param deviceType
     */
    static public void setSequenceInward(DeviceType deviceType, int value) {
        getSequencesInward().put(deviceType.getValue(), value);
    }

    /**
     * Increments the sequence number for the specific device type and outgoing messages.
     * @param deviceType
     */
    static public void incSequenceOut(DeviceType deviceType) {
        int seq = getSequenceOutward(deviceType);
        seq = (seq+1) % SEQUENCE_MAX;
        setSequenceOutward(deviceType, seq);
    }

    /**
     * Increments the sequence number for the specific device type and incoming messages.
     * @param deviceType
     */
    static public void incSequenceIn(DeviceType deviceType) {
        int seq = getSequenceInward(deviceType);
        seq = (seq+1) % SEQUENCE_MAX;
        setSequenceInward(deviceType, seq);
    }

    /**
     * Decrements the sequence number for the specific device type and outgoing messages.
     * @param deviceType
     */
    static public void decSequenceOut(DeviceType deviceType) {
        int seq = getSequenceOutward(deviceType);
        seq--;
        // Decrementing from 0 wraps to 255.
        if(seq < 0) seq = SEQUENCE_MAX - 1;
        setSequenceOutward(deviceType, seq);
    }

    /**
     * Decrements the sequence number for the specific device type and incoming messages.
     * @param deviceType
     */
    static public void decSequenceIn(DeviceType deviceType) {
        int seq = getSequenceInward(deviceType);
        seq--;
        if(seq < 0) seq = SEQUENCE_MAX - 1;
        setSequenceInward(deviceType, seq);
    }

    /**
     * Resets all internal sequences.
     */
    static public void resetAllSequences() {
        fillSequences(getSequencesInward(), 0);
        fillSequences(getSequencesOutward(), 0);
    }

    /**
     * Fills the specific sequences for all device types to the specific value.
     * @param sequences
     * @param value
     */
    static private void fillSequences(Map<Byte, Integer> sequences, int value) {
        sequences.put(DeviceType.MCU.getValue(), value);
        sequences.put(DeviceType.CASH_DRAWER.getValue(), value);
        sequences.put(DeviceType.PRINTER.getValue(), value);
        sequences.put(DeviceType.USB_EXTERNAL_1.getValue(), value);
        sequences.put(DeviceType.USB_EXTERNAL_2.getValue(), value);
        sequences.put(DeviceType.ROTATION_SENSOR.getValue(), value);
        sequences.put(DeviceType.SCANNER_MCU.getValue(), value);
        sequences.put(DeviceType.SCANNER_BARCODE.getValue(), value);
        sequences.put(DeviceType.FTDI_1.getValue(), value);
        sequences.put(DeviceType.FTDI_2.getValue(), value);
        sequences.put(DeviceType.HID_1.getValue(), value);
        sequences.put(DeviceType.HID_2.getValue(), value);
    }

    /**
     * Initializes this message header with the specific length, device type, message type and sequence.
     * @param length
     * @param deviceType
     * @param messageType
     * @param sequence
     */
    public void init(long length, PowaMsgHeader.DeviceType deviceType, MessageType messageType, int sequence) {
        setLength(length);
        setDeviceType(deviceType);
        setMessageType(messageType);
        setSequence(sequence);
    }

    /**
     * Returns the device type of this message header.
     * @return
     */
    public PowaMsgHeader.DeviceType getDeviceType() {
        // Returns null for a byte that matches no DeviceType, and callers then fail on that null.
        return  PowaMsgHeader.DeviceType.getValueOf(header[2]);
    }

    /**
     * Sets the device type of this message header.
     * @param deviceType
     */
    public void setDeviceType(PowaMsgHeader.DeviceType deviceType)
    {
        header[2] = deviceType.getValue();
    }

    /**
     * Returns the length size of this message.
     * @return
     */
    public int getLength()
    {
        // Little-endian 16 bits: bytes 0x2C, 0x01 give 300. The high byte is not masked, so values
        // from 32768 up come out negative.
        return (header[1] << 8) | (header[0] & 0xFF);
    }

    /**
     * Sets the length size of this message.
     * @param value
     */
    public void setLength(long value)
    {
        header[0] = (byte)(value & 0xFF);
        // Only the low 16 bits are kept, so lengths above 65535 wrap.
        header[1] = (byte)((value >> 8) & 0xFF);
    }

    /**
     * Returns the message type of this message.
     * @return
     */
    public MessageType getMessageType()
    {
        return MessageType.getValueOf(header[3]);
    }

    /**
     * Sets the message type of this message.
     * @param value
     */
    public void setMessageType(MessageType value)
    {
        header[3] = value.getValue();
    }

    /**
     * Resets the sequence of the device type.
     */
    public void resetSequence() {
        header[4] = 0;
        setSequenceInward(getDeviceType(), 0);
        setSequenceOutward(getDeviceType(), 0);
    }

    /**
     * Returns the sequence number of the message.
     * @return
     */
    public int getSequence()
    {
        // The byte is signed, so sequences 128 to 255 are returned as -128 to -1.
        return header[4];
    }

    /**
     * Sets the sequence number of the message.
     * @param value
     */
    public void setSequence(int value)
    {
        header[4] = (byte)value;
    }

    /**
     * Copies this header to the specific data.
     * @param data
     * @return
     */
    public byte[] copyHeaderTo(byte[] data) {
        // Arrays shorter than the header are returned unchanged.
        if(data.length >= HEADER_LENGTH) {
            for (int i = 0; i < HEADER_LENGTH; i++) {
                data[i] = header[i];
            }
        }
        return data;
    }

    /**
     * The types for a message request, response and event.
     */
    public enum MessageType {
        DATA((byte)0x00),
        ACKNOWLEDGEMENT((byte)0x01),
        EVENT((byte)0x02);

        private byte value;
        MessageType(byte value) {
            this.value = value;
        }

        /**
         * Gets the message type from a byte value.
         * @param value
         * @return
         */
        public static MessageType getValueOf(byte value) {
            for(MessageType type : MessageType.values()) {
                if(type.getValue() == value) {
                    return type;
                }
            }
            // An unknown type byte returns null.
            return null;
        }

        /**
         * Returns the byte value of this enumerator.
         * @return
         */
        public byte getValue() {
            return value;
        }
    }

    /**
     * The enumerator of the types of devices.
     */
    public enum DeviceType {
        /**
         * These byte values are what goes into header byte 2, so the numbers cannot be changed
         * freely.
         */
        MCU((byte) 0),
        PRINTER((byte) 1),
        CASH_DRAWER((byte) 2),
        USB_EXTERNAL_1((byte) 5),
        USB_EXTERNAL_2((byte) 6),
        ROTATION_SENSOR((byte) 3),
        FTDI_1((byte) 7),
        FTDI_2((byte) 8),
        HID_1((byte) 10),
        HID_2((byte) 11),
        SCANNER_MCU((byte) 48),
        SCANNER_BARCODE((byte) 50);

        private byte value;
        DeviceType(byte value) {
            this.value = value;
        }

        /**
         * Returns a devicetype when this byte is a valid device type, otherwise null will be returned.
         * @param value
         * @return
         */
        public static DeviceType getValueOf(byte value) {
            for(DeviceType type : DeviceType.values()) {
                if(Byte.compare(type.getValue(), value) == 0) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Returns the byte value of the device type.
         * @return
         */
        public byte getValue() {
            return value;
        }
    }

}
