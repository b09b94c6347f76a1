package com.calbelia.android.powapin.internal.protocol;

import com.calbelia.android.sdk.common.tlv.PowaTlvLength;

import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.PowaPinLog;
import com.calbelia.android.powapin.internal.util.ByteUtils;

import java.util.HashMap;
import java.util.List;

/**
 * The card APDU command.
 */
public class CommandApdu {

    /**
     * Class (CLA): class byte indicating the type of command/response. Will bedefined byspecific applications.
     */
    private byte cla;

    /**
     * Instruction (INS): instruction code of the command. Will be defined by specificapplications.
     */
    private byte ins;

    /**
     * Parameter (P1): 1st instruction parameter for the command. Will be defined byspecific applications.
     */
    private byte param1;

    /**
     * Parameter (P2): 2nd instruction parameter for the command. Will be defined byspecific applications.
     */
    private byte param2;

    /**
     * Length (Lc): length of the data field.
     */
    private PowaTlvLength lc;

    /**
     * Data (Data Field): optional byte array parameter. Will be defined by specific applications.
     */
    private byte[] data;

    /**
     * Counts CLA, INS, P1 and P2; getLength() adds the encoded length field and the data.
     */
    private static final int SIZE = 4;

    /**
     * Command Apdu constructor helper.
     */
    private CommandApdu(byte cla, byte ins, byte p1, byte p2, byte[] data) {

        this.cla = cla;
        this.ins = ins;
        this.param1 = p1;
        this.param2 = p2;
        this.lc = PowaTlvLength.newInstance(data.length);
        this.data = data;
    }

    /**
     * Command Apdu with payload constructor helper.
     */
    private CommandApdu(Message msg) {

        byte[] buffer = msg.getApdu();
        int offsetCounter = 0;

        this.cla = buffer[offsetCounter++];
        this.ins = buffer[offsetCounter++];
        this.param1 = buffer[offsetCounter++];
        this.param2 = buffer[offsetCounter++];
        // The length is decoded at offset 4, and readValue decodes that same offset again, so the
        // data starts just after the encoded length bytes.
        this.lc = PowaTlvLength.decodeLength(buffer, offsetCounter);
        this.data = readValue(buffer, offsetCounter);
    }

    /**
     * Reads a length-prefixed value, returning null if the encoded length does not fit the buffer.
     */
    private static byte[] readValue(byte[] buffer, int offset) {

        // An offset outside the buffer gives null instead of throwing, so callers can treat it as
        // "no value".
        if (offset < 0 || offset >= buffer.length) {
            return null;
        }

        PowaTlvLength len = PowaTlvLength.decodeLength(buffer, offset);
        if (len == null) {
            return null;
        }
        int start = offset + len.getNumOfBytesToEncodedLength();
        int length = len.getValue();

        // Checks the fit as length against buffer.length minus start, which avoids the int
        // overflow that start plus length could cause with a huge decoded length.
        if (length < 0 || start > buffer.length || length > buffer.length - start) {
            return null;
        }

        return ByteUtils.subArray(buffer, start, length);
    }

    /**
     * Creates a new simple instance of the command APDU.
     *
     * @param cla Class
     * @param ins Instruction
     * @param p1  1st instruction parameter
     * @param p2  2nd instruction parameter
     * @return Command Apdu object instance with no payload.
     */
    public static CommandApdu newInstance(byte cla, byte ins, byte p1, byte p2) {
        return new CommandApdu(cla, ins, p1, p2, new byte[0]);
    }

    /**
     * Creates a newly formatted command APDU.
     *
     * @param cla  Class
     * @param ins  Instruction
     * @param p1   1st instruction parameter
     * @param p2   2nd instruction parameter
     * @param data Data field
     * @return Command Apdu object instance with payload.
     */

    public static CommandApdu newInstance(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        return new CommandApdu(cla, ins, p1, p2, data);
    }

    /**
     * Create instance of card APDU command from a message object
     *
     * @param msg Received message to process.
     * @return Command Apdu representation of a received message.
     * @throws OperationException If the message is not a command.
     */
    public static CommandApdu newInstance(Message msg) throws OperationException {

        // The PCB sits right after the start tag and RFU, at offset 5 of the message.
        byte pcbByte = msg.getByte(MessageHeader.SIZE);

        if (pcbByte != Pcb.COMMAND) {
            throw new OperationException("Message not a command.");
        }

        byte[] buffer = msg.getApdu();

        // The private constructor does no bounds checks, so the format is checked here first. At
        // least 5 APDU bytes and a value that fits are required.
        if (buffer.length <= SIZE || readValue(buffer, SIZE) == null) {
            throw new OperationException("Message format error.");
        }

        return new CommandApdu(msg);
    }

    /**
     * Format the APDU into data bytes.
     *
     * @param data   Raw data field to finally format into a command apdu.
     * @param offset Starting point within the given buffer.
     */
    public void encodeData(byte[] data, int offset) {

        int offsetCounter = offset;

        data[offsetCounter++] = cla;
        data[offsetCounter++] = ins;
        data[offsetCounter++] = param1;
        data[offsetCounter++] = param2;

        lc.encodeData(data, offsetCounter);
        offsetCounter += lc.getNumOfBytesToEncodedLength();

        for (int i = 0; i < this.data.length; i++) {
            data[offsetCounter++] = this.data[i];
        }
    }

    /**
     * Get APDU class instruction bit from the command.
     *
     * @return Class APDU instruction.
     */
    public byte getCla() {

        return cla;
    }

    /**
     * Gets the system instructions from the APDU command.
     *
     * @return APDU instruction to pass to the ICC. Defined by application.
     */
    public byte getIns() {

        return ins;
    }

    /**
     * Gets parameter 1 APDU instruction.
     *
     * @return APDU parameter 1.
     */
    public byte getParam1() {

        return param1;
    }

    /**
     * Gets parameter 2 APDU instruction.
     *
     * @return APDU parameter 2.
     */
    public byte getParam2() {

        return param2;
    }

    /**
     * Gets data field instruction.
     *
     * @return data field.
     */
    public byte[] getData() {

        return data;
    }

    /**
     * The command APDU length.
     *
     * @return APDU lenght.
     */
    public int getLength() {

        return SIZE + lc.getNumOfBytesToEncodedLength() + data.length;
    }

    /**
     * Grabs the desired values based on the given tag. A single zero byte is returned if the desired value is not found.
     *
     * @param tag TLV tag reference from the mobile application.
     * @return Value based on the given tag reference;
     */
    public byte[] getDataFromTag(Tags tag) {
        PowaPinLog.d("ONLINE AUTH DATA length " + data.length);

        // Every offset is scanned, so tag bytes inside another value can match. The first match
        // whose value reads in bounds wins, and an unreadable match lets the scan continue.
        for (int offsetCounter = 0; offsetCounter < data.length; offsetCounter++) {

            // The bounds check runs before isTag, so a two-byte tag starting at the last byte
            // cannot index past the end.
            boolean isMatchForTag = (data[offsetCounter] == tag.content[0])
                    && offsetCounter + tag.content.length <= data.length
                    && tag.isTag(data, offsetCounter);

            if (isMatchForTag) {
                int offsetCurrent = offsetCounter + tag.content.length;
                byte[] value = readValue(data, offsetCurrent);

                if (value != null) {
                    return value;
                }
            }
        }
        // nothing found
        return new byte[]{0};
    }

    /**
     * This method retrieves the TLV values found inside the first {@link Tags#TEMPLATE_E0} template, parsed with {@link ByteUtils#parseTlvValues(byte[])}.
     *
     * @return Template value pair list, empty if no template was found.
     */
    public HashMap<String, byte[]> getTemplate0TagsMap() {

        List<byte[]> tagsList = ByteUtils.getTemplateList(data);
        HashMap<String, byte[]> tagMapValue = new HashMap<String, byte[]>();

        for (byte[] element : tagsList) {

            // Only the first E0 entry is used. The loop stops even when its value cannot be read,
            // so the map is then empty.
            boolean foundTemplateE0 = element.length >= Tags.TEMPLATE_E0.content.length && Tags.TEMPLATE_E0.isTag(element, 0);

            if (foundTemplateE0) {

                int offSetCounter = Tags.TEMPLATE_E0.content.length;
                byte[] templateValue = readValue(element, offSetCounter);

                if (templateValue != null) {
                    tagMapValue = ByteUtils.parseTlvValues(templateValue);
                }

                break;
            }
        }

        return tagMapValue;
    }
}
