package com.calbelia.android.powapin.internal.protocol;

/**
 * The TLV tags supported by the reader protocol, each with its tag bytes and expected data length (0 where the length varies).
 */
public final class Tags {

    /**
     * Template E0 tag.
     */
    public static final Tags TEMPLATE_E0 = Tags.newInstance(new byte[]{(byte) 0xE0}, (byte) 0x00);

    /**
     * ISO format transaction date.
     */
    public static final Tags TRANSACTION_DATE = Tags.newInstance(new byte[]{(byte) 0x9A}, (byte) 0x03);

    /**
     * ISO format transaction time.
     */
    public static final Tags TRANSACTION_TIME = Tags.newInstance(new byte[]{(byte) 0x9F, (byte) 0x21}, (byte) 0x03);

    /**
     * Flag indicating if online auth, offline auth or other.
     */
    public static final Tags OPERATION_TYPE = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x18}, (byte) 0x01);

    /**
     * The card transaction type
     */
    public static final Tags TRANSACTION_TYPE = Tags.newInstance(new byte[]{(byte) 0x9C}, (byte) 0x01);

    /**
     * Human readable text identifying the AID.
     */
    public static final Tags APPLICATION_LABEL = Tags.newInstance(new byte[]{(byte) 0x50}, (byte) 0x00);
    /**
     * A length of 0 marks a variable-length value.
     */
    public static final Tags APPLICATION_MASKED_PAN = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x39}, (byte) 0x00);

    /**
     * Application Identifier (AID) – card
     */
    public static final Tags APPLICATION_IDENTIFIER = Tags.newInstance(new byte[]{(byte) 0x4F}, (byte) 0x00);

    /**
     * Human readable text identifying the AID.
     */
    public static final Tags APPLICATION_PREFERRED_NAME = Tags.newInstance(new byte[]{(byte) 0x9F, (byte) 0x12}, (byte) 0x00);

    /**
     * Identifies the order of selection for AIDs, when there are multiple applications on the card.
     */
    public static final Tags APPLICATION_POSITION = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x01}, (byte) 0x01);

    /**
     * An index indicating which part of the character code table is valid for displaying the Application label.
     */
    public static final Tags APPLICATION_ISSUER_CODE_INDEX = Tags.newInstance(new byte[]{(byte) 0x9F, (byte) 0x11}, (byte) 0x00);

    /**
     * Transaction amount
     */
    public static final Tags AMOUNT_AUTHORIZED = Tags.newInstance(new byte[]{(byte) 0x9F, (byte) 0x02}, (byte) 0x06);

    /**
     * Tag containing the information about what the Reader should do during the ReadCard command.
     */
    public static final Tags CVM_CONTROL = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x4F}, (byte) 0x01);

    /**
     * Original Transaction Date - this tag will be send to Mobile App that corresponds Customer Transaction Date at the time of Original transaction.
     */
    public static final Tags ORIGINAL_TRANSACTION_DATE = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x3A}, (byte) 0x03);

    /**
     * Original Transaction Time - this tag will be send to Mobile App that corresponds Customer Transaction Time at the time of Original transaction.
     */
    public static final Tags ORIGINAL_TRANSACTION_TIME = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x3B}, (byte) 0x03);

    /**
     * Original Sale ID – this tag will be returned in response to PIN Reader. The maximum length of this tag is 12
     */
    public static final Tags ORIGINAL_SALE_ID = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x4A}, (byte) 0x0C);

    /**
     * PIN Reader Software Version– this tag will be provided by PIN Reader in response to Software Version command.
     */
    public static final Tags SOFTWARE_PACKAGE_VERSION = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x75}, (byte) 0x03);

    /**
     * Current Software Package File Size on the Reader
     */
    public static final Tags SOFTWARE_PACKAGE_LENGTH = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x76}, (byte) 0x03);

    /**
     * Battery Status - this tag will be returned in response to the Diagnostic command
     */
    public static final Tags BATTERY_STATUS = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x3F}, (byte) 0x01);

    /**
     * Estimate Battery Life - this tag will be returned in response to the Diagnostic command
     */
    public static final Tags ESTIMATE_BATTERY_LIFE = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x40}, (byte) 0x02);

    /**
     * Current Operation Time - this tag will be returned in response to the Diagnostic command
     */
    public static final Tags CURRENT_OPERATION_TIME = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x41}, (byte) 0x02);

    /**
     * Average Daily Operation Time - this tag will be returned in response to the Diagnostic command
     */
    public static final Tags AVERAGE_DAILY_OPERATIONS = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x42}, (byte) 0x02);

    /**
     * Failed ICC Reads - this tag will be returned in response to the Diagnostic command
     */
    public static final Tags FAILED_ICC_READS = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x46}, (byte) 0x02);

    /**
     * Failed MSR Reads - this tag will be returned in response to the Diagnostic command
     */
    public static final Tags FAILED_MSR_READS = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x47}, (byte) 0x02);

    /**
     * Reader Software Version - this tag will be returned in response to the Diagnostic command
     */
    public static final Tags SOFTWARE_VERSION = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x48}, (byte) 0x03);

    /**
     * Reader Hardware Version - this tag will be returned by the Reader in response to the Diagnostic command
     */
    public static final Tags HARDWARE_VERSION = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x77}, (byte) 0x03);

    /**
     * Reader Serial Number - this tag will be returned by the Reader in response to the Diagnostic command
     */
    public static final Tags DEVICE_SERIAL_NUMBER = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x3D}, (byte) 0x16);

    /**
     * The MAC Address for the enabled bluetooth interface – this tag will be provided in response to Software Version command
     */
    public static final Tags MAC_ADDRESS = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x78}, (byte) 0x11);

    /**
     * COMPLETION ADVICE – For Cancel operation: If length ‘1’, Bit 1 set to 0b: Go to backend; If length ‘1’, Bit 1 set to 1b: Show Cancelled on Reader; If absent: Show Cancelled on Reader
     */
    public static final Tags COMPLETION_ADVICE = Tags.newInstance(new byte[]{(byte) 0xDF, (byte) 0x1F}, (byte) 0x01);

    /**
     * The tag defined in hexadecimal format.
     */
    public final byte[] content;

    /**
     * The tag data length in hexadecimal format.
     */
    public final byte dataLength;

    /**
     * Tag helper constructor.
     *
     * @param bytes  The tag defined in hexadecimal format.
     * @param length The data length.
     */
    private Tags(final byte[] bytes, final byte length) {

        // The array is kept as given and exposed through a public field. Changing its contents
        // changes the shared constant.
        this.content = bytes;
        this.dataLength = length;
    }

    /**
     * Method to provide new instance of Tags.
     *
     * @param bytes  The tag defined in hexadecimal format.
     * @param length The data length.
     * @return Tag object instance containing the content field.
     */
    private static Tags newInstance(byte[] bytes, byte length) {
        return new Tags(bytes, length);
    }

    /**
     * Checks if the ref tag matches the provided tag id.
     *
     * @param byteRef A list of bytes to check.
     * @param offset  The offset to which the value is to be corrected and compared to this class.
     * @return A boolean indicating if a given tag list matches this class.
     */
    public boolean isTag(byte[] byteRef, int offset) {

        // There is no bounds check. Callers must ensure offset plus content.length does not exceed
        // the array length.
        for (int i = 0; i < this.content.length; i++) {

            if (byteRef[offset + i] != this.content[i]) {
                return false;
            }
        }

        return true;
    }
}
