/*
 * Static factories that build complete framed messages for the device. Each one builds a
 * CommandApdu from a class byte, an instruction byte and two zero parameters, with an optional
 * TemplateE0 payload. It then wraps the APDU in a MessageHeader made of an Rfu, a Pcb with flags
 * (false, false, true) and a length taken from the APDU, and returns Message.buildMessage(header,
 * apdu). The four transaction commands share class 0xD8 and instruction 1 and differ only in the
 * template fields. Reset and software update use class 0xD7 with instructions 8 and 9.
 */
package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.CvmControl;
import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.internal.protocol.CommandApdu;
import com.calbelia.android.sdk.common.tlv.PowaTlvLength;
import com.calbelia.android.powapin.internal.protocol.Message;
import com.calbelia.android.powapin.internal.protocol.MessageHeader;
import com.calbelia.android.powapin.internal.protocol.Pcb;
import com.calbelia.android.powapin.internal.protocol.Rfu;
import com.calbelia.android.powapin.internal.protocol.TemplateE0;

public final class EftCommands {

    /**
     * Only static methods are used, so no instances are made.
     */
    private EftCommands() {
    }
    
    /**
     * Written as the transaction type by each of the four class-0xD8 commands. The reset and
     * software-update commands do not carry it.
     */
    private static final byte TRANSACTION_TYPE = 0;

    /**
     * The template carries only the transaction type, timestamp and operation type, with no amount
     * or CVM.
     */
    public static Message newReadCardDataOperationCommand(long timestamp) {
        final byte cla = (byte) 0xD8;
        final byte ins = 1;
        final byte param1 = 0;
        final byte param2 = 0;
        TemplateE0 templateE0 = TemplateE0.newInstance();
        templateE0.addTransactionType(TRANSACTION_TYPE);
        templateE0.addTimestamp(timestamp);
        templateE0.addOperationType(OperationType.READ_CARD);

        // Every template field is added before the payload is serialized into the APDU. The header
        // length is then read from that finished APDU, so the header and the body agree.
        CommandApdu apdu = CommandApdu.newInstance(cla, ins, param1, param2, templateE0.toByteArray());
        Rfu rfu = Rfu.newInstance();
        Pcb pcb = Pcb.newInstance(false, false, true);
        // The length covers the whole APDU, not just the template payload.
        PowaTlvLength len = PowaTlvLength.newInstance(apdu.getLength());
        MessageHeader header = MessageHeader.newInstance(rfu, pcb, len);

        return Message.buildMessage(header, apdu);
    }

    /**
     * Like the read-card command, plus the amount exactly as passed and the chosen CVM method.
     */
    public static Message newSaleOperationCommand(int amount, long timestamp, CvmControl cvmMethod) {
        final byte cla = (byte) 0xD8;
        final byte ins = 1;
        final byte param1 = 0;
        final byte param2 = 0;
        TemplateE0 templateE0 = TemplateE0.newInstance();
        templateE0.addTransactionType(TRANSACTION_TYPE);
        templateE0.addTimestamp(timestamp);
        templateE0.addOperationType(OperationType.SALE);
        templateE0.addAmount(amount);
        templateE0.addCvm(cvmMethod);
        
        CommandApdu apdu = CommandApdu.newInstance(cla, ins, param1, param2, templateE0.toByteArray());
        Rfu rfu = Rfu.newInstance();
        Pcb pcb = Pcb.newInstance(false, false, true);
        PowaTlvLength len = PowaTlvLength.newInstance(apdu.getLength());
        MessageHeader header = MessageHeader.newInstance(rfu, pcb, len);

        return Message.buildMessage(header, apdu);
    }
    
    /**
     * Refers to the earlier sale by its original timestamp and sale ID as well as carrying the
     * refund amount.
     */
    public static Message newRefundOperationCommand(int amount, long timestamp, long originalTimestamp, String originalSaleID) {
        final byte cla = (byte) 0xD8;
        final byte ins = 1;
        final byte param1 = 0;
        final byte param2 = 0;
        TemplateE0 templateE0 = TemplateE0.newInstance();
        templateE0.addTransactionType(TRANSACTION_TYPE);
        templateE0.addOperationType(OperationType.REFUND);
        templateE0.addAmount(amount);
        templateE0.addTimestamp(timestamp);
        templateE0.addOriginalTimestamp(originalTimestamp);
        templateE0.addOriginalSaleId(originalSaleID);
        
        CommandApdu apdu = CommandApdu.newInstance(cla, ins, param1, param2, templateE0.toByteArray());
        Rfu rfu = Rfu.newInstance();
        Pcb pcb = Pcb.newInstance(false, false, true);
        PowaTlvLength len = PowaTlvLength.newInstance(apdu.getLength());
        MessageHeader header = MessageHeader.newInstance(rfu, pcb, len);

        return Message.buildMessage(header, apdu);
    }

    /**
     * Has the same fields as the refund command except the amount.
     */
    public static Message newCancellationOperationCommand(long timestamp, long originalTimestamp, String originalSaleID) {
        final byte cla = (byte) 0xD8;
        final byte ins = 1;
        final byte param1 = 0;
        final byte param2 = 0;
        TemplateE0 templateE0 = TemplateE0.newInstance();
        templateE0.addTransactionType(TRANSACTION_TYPE);
        templateE0.addOperationType(OperationType.CANCELLATION);
        templateE0.addTimestamp(timestamp);
        templateE0.addOriginalTimestamp(originalTimestamp);
        templateE0.addOriginalSaleId(originalSaleID);
        
        CommandApdu apdu = CommandApdu.newInstance(cla, ins, param1, param2, templateE0.toByteArray());
        Rfu rfu = Rfu.newInstance();
        Pcb pcb = Pcb.newInstance(false, false, true);
        PowaTlvLength len = PowaTlvLength.newInstance(apdu.getLength());
        MessageHeader header = MessageHeader.newInstance(rfu, pcb, len);

        return Message.buildMessage(header, apdu);
    }
    
    public static Message newResetCommand() {
        final byte cla = (byte) 0xD7;
        final byte ins = 8;
        final byte param1 = 0;
        final byte param2 = 0;

        // This four-argument form carries no data field, so the APDU length covers only the header
        // bytes.
        CommandApdu apdu = CommandApdu.newInstance(cla, ins, param1, param2);
        Rfu rfu = Rfu.newInstance();
        Pcb pcb = Pcb.newInstance(false, false, true);
        PowaTlvLength len = PowaTlvLength.newInstance(apdu.getLength());
        MessageHeader header = MessageHeader.newInstance(rfu, pcb, len);

        return Message.buildMessage(header, apdu);
    }

    /**
     * The only factory that declares OperationException, which it lets propagate to the caller.
     * Its template holds just the package length and the version string, with no transaction type
     * or timestamp.
     */
    public static Message newRemoteSoftwareUpdate(String packageVersion, int packageLength) throws OperationException {
        final byte cla = (byte) 0xD7;
        final byte ins = 9;
        final byte param1 = 0;
        final byte param2 = 0;
        TemplateE0 templateE0 = TemplateE0.newInstance();
        templateE0.addSoftwarePackageLength(packageLength);
        templateE0.addSoftwarePackageVersion(packageVersion);
        
        CommandApdu apdu = CommandApdu.newInstance(cla, ins, param1, param2, templateE0.toByteArray());
        Rfu rfu = Rfu.newInstance();
        Pcb pcb = Pcb.newInstance(false, false, true);
        PowaTlvLength len = PowaTlvLength.newInstance(apdu.getLength());
        MessageHeader header = MessageHeader.newInstance(rfu, pcb, len);

        return Message.buildMessage(header, apdu);
    }

}
