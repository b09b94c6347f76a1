/*
 * Builds one outer TLV template from the request fields the caller adds. Each add method appends a
 * tag's identifier bytes and its fixed length byte, followed by the value bytes, to a single
 * growing list. Values are single bytes, BCD-encoded date, time or version parts, or fixed-width
 * numeric encodings sized by the tag's dataLength. toByteArray then prefixes the outer template
 * tag and an encoded length. Entries are appended in call order, and repeated calls append
 * repeated entries.
 */
package com.calbelia.android.powapin.internal.protocol;

import com.calbelia.android.sdk.common.tlv.PowaTlvLength;

import com.calbelia.android.powapin.CvmControl;
import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.internal.eft.OperationType;
import com.calbelia.android.powapin.internal.util.ByteUtils;
import com.calbelia.android.powapin.internal.util.DataFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TemplateE0 {
    /**
     * Holds the tag, length and value bytes in call order. These boxed bytes become a primitive
     * array only in toByteArray.
     */
    private List<Byte> data = new ArrayList<>();

    private TemplateE0() {}

    public static TemplateE0 newInstance() {
        return new TemplateE0();
    }

    /**
     * The length byte written is the tag's declared dataLength, not the measured size of the value
     * that the caller appends next.
     */
    private void addTag(Tags tag) {
        addArray(tag.content);
        data.add(tag.dataLength);
    }

    public void addTransactionType(byte value) {
        addTag(Tags.TRANSACTION_TYPE);
        data.add(value);
    }

    /**
     * Writes the date and the time as two separate entries, each holding three BCD values read
     * through Calendar in the default time zone.
     */
    public void addTimestamp(long timestamp) {
        addTag(Tags.TRANSACTION_DATE);
        parseDate(timestamp);

        addTag(Tags.TRANSACTION_TIME);
        parseTime(timestamp);
    }

    public void addOriginalTimestamp(long originalTimestamp) {
        addTag(Tags.ORIGINAL_TRANSACTION_DATE);
        parseDate(originalTimestamp);

        addTag(Tags.ORIGINAL_TRANSACTION_TIME);
        parseTime(originalTimestamp);
    }

    private void parseDate(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        // YEAR modulo 100 keeps two digits so the value fits one BCD byte. MONTH is zero-based in
        // Calendar, hence the +1 on the next line.
        int year = calendar.get(Calendar.YEAR) % 100;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        data.add(ByteUtils.decToBCDArray(year));
        data.add(ByteUtils.decToBCDArray(month));
        data.add(ByteUtils.decToBCDArray(day));
    }

    private void parseTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        // HOUR_OF_DAY gives 0 to 23, so afternoon times are not folded onto a twelve-hour clock.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        data.add(ByteUtils.decToBCDArray(hour));
        data.add(ByteUtils.decToBCDArray(minute));
        data.add(ByteUtils.decToBCDArray(second));
    }

    public void addOperationType(OperationType operationType) {
        addTag(Tags.OPERATION_TYPE);
        data.add(operationType.getValue());
    }

    public void addAmount(int amount) {
        addTag(Tags.AMOUNT_AUTHORIZED);
        // The amount is padded to exactly the tag's declared width.
        addArray(DataFormatUtils.encodeNumericData(amount, Tags.AMOUNT_AUTHORIZED.dataLength));
    }

    public void addCvm(CvmControl cvmMethod) {
        addTag(Tags.CVM_CONTROL);
        data.add(cvmMethod.getValue());
    }

    public void addOriginalSaleId(String originalSaleID) {
        // A null or whitespace-only ID adds nothing at all, not even the tag.
        if (originalSaleID != null && !originalSaleID.trim().equals("")) {
            addTag(Tags.ORIGINAL_SALE_ID);
            addArray(DataFormatUtils.encodeNumericData(originalSaleID, Tags.ORIGINAL_SALE_ID.dataLength));
        }
    }

    public void addSoftwarePackageVersion(String softwarePackageVersion) throws OperationException {
        addTag(Tags.SOFTWARE_PACKAGE_VERSION);
        // Expects exactly three dot-separated parts, each parsed as decimal and written as one BCD
        // value. For example, "1.2.10" gives 1, 2 and 10. A non-numeric part makes parseInt throw
        // NumberFormatException.
        String[] numbers = softwarePackageVersion.split("\\.");
        if (numbers.length != 3) {
            throw new OperationException("Invalid version format");
        }

        for (String s : numbers) {
            data.add(ByteUtils.decToBCDArray(Integer.parseInt(s)));
        }
    }

    public void addSoftwarePackageLength(int softwarePackageLength) {
        addTag(Tags.SOFTWARE_PACKAGE_LENGTH);
        addArray(DataFormatUtils.encodeNumericData(softwarePackageLength, Tags.SOFTWARE_PACKAGE_LENGTH.dataLength));
    }

    private void addArray(byte[] bytes) {
        for (byte b : bytes) {
            data.add(b);
        }
    }

    public byte[] toByteArray() {
        // The encoded length counts only the inner entries, not the outer tag or the length bytes
        // themselves.
        PowaTlvLength dataLen = PowaTlvLength.newInstance(data.size());
        // Total size is the data, the bytes PowaTlvLength needs for the length, plus one for the tag, so the
        // tag is assumed to be a single byte.
        int blockSize = data.size() + dataLen.getNumOfBytesToEncodedLength() + 1;

        byte[] bytes = new byte[blockSize];
        int offset = 0;

        for (int i = 0; i < Tags.TEMPLATE_E0.content.length; i++) {
            bytes[offset++] = Tags.TEMPLATE_E0.content[i];
        }

        // The length goes directly after the outer tag, and the inner entries follow in the order
        // they were added.
        dataLen.encodeData(bytes, offset);
        offset += dataLen.getNumOfBytesToEncodedLength();

        for (byte b : data) {
            bytes[offset++] = b;
        }

        return bytes;
    }

    public void addApplicationSelectedPosition(int selectedApplicationPosition) {
        addTag(Tags.APPLICATION_POSITION);
        // The position is encoded at the fixed width declared for the tag.
        addArray(DataFormatUtils.encodeNumericData(selectedApplicationPosition, Tags
                .APPLICATION_POSITION.dataLength));
    }
}
