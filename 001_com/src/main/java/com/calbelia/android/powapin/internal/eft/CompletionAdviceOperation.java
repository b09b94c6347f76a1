package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.TransactionResult;
import com.calbelia.android.powapin.internal.PowaPinOperation;
import com.calbelia.android.powapin.internal.protocol.CommandApdu;

/**
 * Sent from the MCD, after the transaction has been completed from the card-reader.
 */
public final class CompletionAdviceOperation extends PowaPinOperation {

    private static final long serialVersionUID = 8486699482836698670L;
    private final FinancialTransactionCardType financialTransactionCardType;
    private final CommandApdu commandApdu;
    private final TransactionResult result;

    /**
     * Main operation constructor.
     *
     * @param financialTransactionCardType The type of card used for the transaction.
     * @param commandApdu                  APDU received from the card-reader
     * @param result                       The transaction result.
     */
    public CompletionAdviceOperation(FinancialTransactionCardType financialTransactionCardType, CommandApdu commandApdu, TransactionResult result) {
        // The operation timeout is taken from the APDU's second parameter byte.
        super(commandApdu.getParam2());
        this.financialTransactionCardType = financialTransactionCardType;
        this.commandApdu = commandApdu;
        this.result = result;
    }

    /**
     * The type of card used
     */
    public FinancialTransactionCardType getDataSource() {
        return financialTransactionCardType;
    }


    /**
     * Returns the transaction result.
     *
     * @return The transaction result.
     */
    public TransactionResult getResult() {
        return result;
    }

    /**
     * Only the card type is printed; the APDU payload is left out of the text form.
     */
    @Override
    public String toString() {
        return "CompletionAdviceOperation{" +
                ", financialTransactionCardType=" + financialTransactionCardType +
                '}';
    }

    /**
     * Returns the raw APDU payload for the caller to interpret.
     */
    public byte[] getData() {
        return commandApdu.getData();
    }
}
