/*
 * Five-byte header for every protocol packet, plus the shared sequence bookkeeping. Bytes 0 and 1
 * hold the length little-endian, byte 2 the device type code, byte 3 the message type code and
 * byte 4 the sequence number. Inward and outward sequence counters are kept in static maps keyed
 * by device code. They are created on first access with all eight device types at zero, so every
 * header instance and every message reads and advances the same counters.
 */
package com.calbelia.android.powapos.common.communication;

import java.util.HashMap;
import java.util.Map;

public class PowaMsgHeader
{

    public static final int HEADER_LENGTH = 5;

    /**
     * Counters wrap at this value: incrementing 255 gives 0, and decrementing 0 gives 255.
     */
    public static final int SEQUENCE_MAX = 256;

    public enum DeviceType
    {

        MCU((byte) 0x00),
        PRINTER((byte) 0x01),
        CASH_DRAWER((byte) 0x02),
        USB_EXTERNAL_1((byte) 0x05),
        USB_EXTERNAL_2((byte) 0x06),
        ROTATION_SENSOR((byte) 0x03),
        SCANNER_MCU((byte) 0x30),
        SCANNER_BARCODE((byte) 0x32);

        private byte value;

        private DeviceType(byte code)
        {
            value = code;
        }

        public byte getValue()
        {
            return value;
        }

        /**
         * Linear scan over the codes; an unknown byte gives null, so callers that call a method on
         * the result throw for it.
         */
        public static DeviceType getValueOf(byte value)
        {
            for (DeviceType e : values())
            {
                if (e.getValue() == value)
                {
                    return e;
                }
            }
            return null;
        }
    }

    public enum MessageType
    {

        DATA((byte) 0x00),
        ACKNOWLEDGEMENT((byte) 0x01),
        EVENT((byte) 0x02);

        private byte value;

        private MessageType(byte code)
        {
            value = code;
        }

        public byte getValue()
        {
            return value;
        }

        public static MessageType getValueOf(byte value)
        {
            for (MessageType e : values())
            {
                if (e.getValue() == value)
                {
                    return e;
                }
            }
            return null;
        }
    }

    byte[] header = new byte[HEADER_LENGTH];

    public PowaMsgHeader()
    {

    }

    /**
     * Copies only the first five bytes; a shorter array leaves the header all zero, which reads as
     * an MCU DATA packet with length 0 and sequence 0.
     */
    public PowaMsgHeader(byte[] data)
    {
        this();
        if (data.length >= HEADER_LENGTH)
        {
            for (int i = 0; i < HEADER_LENGTH; i++)
            {
                header[i] = data[i];
            }
        }
    }

    /**
     * Sets all five bytes in one call, truncating the length to 16 bits and the sequence to 8 bits
     * as the individual setters do.
     */
    public void init(long length, DeviceType deviceType, MessageType messageType, int sequence)
    {
        setLength(length);
        setDeviceType(deviceType);
        setMessageType(messageType);
        setSequence(sequence);
    }

    public DeviceType getDeviceType()
    {
        return DeviceType.getValueOf(header[2]);
    }

    public void setLength(long value)
    {
        // Only the low 16 bits are kept; for example, 70000 is stored as 4464 (0x1170), with
        // header[0] = 0x70 and header[1] = 0x11.
        header[0] = (byte) ((value) & 0x0ffL);
        header[1] = (byte) (((value) >> 8) & 0x0ffL);
    }

    public int getLength()
    {
        // The low byte is masked to avoid sign extension, so bytes 0xFF, 0x00 read back as 255.
        return (header[1] << 8) | (header[0] & 0x0ff);

    }

    public void setDeviceType(DeviceType value)
    {
        header[2] = value.getValue();
    }

    public void setMessageType(PowaMsgHeader.MessageType value)
    {
        header[3] = value.getValue();
    }

    public PowaMsgHeader.MessageType getMessageType()
    {
        return PowaMsgHeader.MessageType.getValueOf(header[3]);
    }

    public void resetSequence()
    {
        header[4] = 0x00;
        // Also zeroes both counters for this header's device type; other device types keep theirs.
        setSequenceInward(getDeviceType(), 0x00);
        setSequenceOutward(getDeviceType(), 0x00);
    }

    public void setSequence(int value)
    {
        // Keeps the low 8 bits, so 256 is stored as 0.
        header[4] = (byte) value;
    }

    public int getSequence()
    {
        // Returned as a signed byte, so values from 128 to 255 come back negative; PowaMsg masks
        // the result with 0xFF before comparing.
        return header[4];
    }

    public byte[] copyHeaderTo(byte[] data)
    {
        // Writes into the given array in place and returns that same array; arrays shorter than
        // five bytes are returned unchanged.
        if (data.length >= HEADER_LENGTH)
        {
            for (int i = 0; i < HEADER_LENGTH; i++)
            {
                data[i] = header[i];
            }
        }
        return data;
    }

    /**
     * Null until first use; the getters create and zero-fill them lazily.
     */
    static Map<Byte, Integer> sequencesInward = null;
    static Map<Byte, Integer> sequencesOutward = null;

    public static Map<Byte, Integer> getSequencesInward()
    {
        if (sequencesInward == null)
        {
            sequencesInward = new HashMap<Byte, Integer>();
            fillSequences(sequencesInward, 0);
        }
        return sequencesInward;
    }

    public static Map<Byte, Integer> getSequencesOutward()
    {
        if (sequencesOutward == null)
        {
            sequencesOutward = new HashMap<Byte, Integer>();
            fillSequences(sequencesOutward, 0);
        }
        return sequencesOutward;
    }

    public static int getSequenceOutward(PowaMsgHeader.DeviceType type)
    {
        // Every device type is filled in, so the lookup finds a value.
        return getSequencesOutward().get(type.getValue());
    }

    public static int getSequenceInward(PowaMsgHeader.DeviceType type)
    {
        return getSequencesInward().get(type.getValue());
    }

    public static void setSequenceOutward(PowaMsgHeader.DeviceType type, int value)
    {
        getSequencesOutward().put(type.getValue(), value);
    }

    public static void setSequenceInward(PowaMsgHeader.DeviceType type, int value)
    {
        getSequencesInward().put(type.getValue(), value);
    }

    public static void incSequenceOut(PowaMsgHeader.DeviceType type)
    {
        int val = getSequenceOutward(type);
        val = (val + 1) % SEQUENCE_MAX;
        setSequenceOutward(type, val);
    }

    public static void incSequenceIn(PowaMsgHeader.DeviceType type)
    {
        int val = getSequenceInward(type);

        val = (val + 1) % SEQUENCE_MAX;
        setSequenceInward(type, val);
    }

    /**
     * Steps the outward counter back by one, wrapping 0 to 255.
     */
    public static void decSequenceOut(PowaMsgHeader.DeviceType type)
    {
        int val = getSequenceOutward(type);
        val -= 1;
        if (val < 0)
        {
            val = SEQUENCE_MAX - 1;
        }
        setSequenceOutward(type, val);
    }

    public static void decSequenceIn(PowaMsgHeader.DeviceType type)
    {
        int val = getSequenceInward(type);
        val -= 1;
        if (val < 0)
        {
            val = SEQUENCE_MAX - 1;
        }
        setSequenceInward(type, val);
    }

    public static void resetAllSequences()
    {
        // Overwrites every entry with 0 rather than replacing the maps, so references already
        // returned by the getters see the reset.
        fillSequences(getSequencesInward(), 0);
        fillSequences(getSequencesOutward(), 0);
    }

    /**
     * Covers all eight device types, including both USB external types.
     */
    private static void fillSequences(Map<Byte, Integer> sequences, int value)
    {
        sequences.put(DeviceType.MCU.getValue(), value);
        sequences.put(DeviceType.CASH_DRAWER.getValue(), value);
        sequences.put(DeviceType.PRINTER.getValue(), value);
        sequences.put(DeviceType.ROTATION_SENSOR.getValue(), value);
        sequences.put(DeviceType.SCANNER_MCU.getValue(), value);
        sequences.put(DeviceType.SCANNER_BARCODE.getValue(), value);
        sequences.put(DeviceType.USB_EXTERNAL_1.getValue(), value);
        sequences.put(DeviceType.USB_EXTERNAL_2.getValue(), value);
    }

}
