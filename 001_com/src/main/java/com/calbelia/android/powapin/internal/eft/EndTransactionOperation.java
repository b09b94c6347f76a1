package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.TransactionResult;
import com.calbelia.android.powapin.internal.PowaPinOperation;

/**
 * An operation used to end the transaction.
 */
public class EndTransactionOperation extends PowaPinOperation {

    private static final long serialVersionUID = 8486699481833698670L;
    /**
     * Reason codes passed to the constructor; the byte is stored as given and not checked against
     * these values.
     */
    public static final byte REASON_CODE_SUCCESSFUL_TERMINATION = 0;
    public static final byte REASON_CODE_CANCELLED_DECLINED = 1;
    public static final byte REASON_CODE_USER_TIMEOUT = 2;
    public static final byte REASON_CODE_CARD_NOT_ACCEPTED = 3;
    
    private final byte reasonCode;
    
    /**
     * Stays null until setTransactionResult is called.
     */
    private TransactionResult lastTransactionResult;

    /**
     * Main operation constructor
     *
     * @param reasonCode The reason the transaction ended, one of the REASON_CODE_* constants.
     */
    public EndTransactionOperation(byte reasonCode) {
        // Ending a transaction has no timeout, so zero is passed.
        super((byte) 0x00);
        this.reasonCode = reasonCode;
    }

    /**
     * Return the transaction result if any.
     * @return The last transaction result, or {@code null} if none was set.
     */
    public TransactionResult getTransactionResult() {
        return lastTransactionResult;
    }

    /**
     * Sets the last transaction result.
     * @param lastTransactionResult The last transaction result.
     */
    public void setTransactionResult(TransactionResult lastTransactionResult) {
        this.lastTransactionResult = lastTransactionResult;
    }

    public byte getReasonCode() {
        return reasonCode;
    }

    @Override
    public String toString() {
        return "EndTransactionOperation{" + 
                ", Reason Code = " + reasonCode+
                '}';
    }

    
}
