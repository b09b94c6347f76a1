package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.PowaPinOperation;
import com.calbelia.android.powapin.internal.protocol.CommandApdu;
import com.calbelia.android.powapin.internal.protocol.Tags;
import com.calbelia.android.powapin.internal.util.ByteUtils;
import com.calbelia.android.powapin.internal.util.DataFormatUtils;

import java.util.HashMap;

/**
 * Sent from the MCD to request online authorization of the transaction.
 */
public final class OnlineAuthorizationOperation extends PowaPinOperation {

    private static final long serialVersionUID = 8486699482836698670L;
    private final FinancialTransactionCardType cardType;
    private final CommandApdu commandApdu;
    private HashMap<String, byte[]> tagsMap;

    /**
     * Main operation constructor.
     *
     * @param cardType     The type of card used for the transaction.
     * @param commandApdu  APDU received from the card-reader.
     */
    public OnlineAuthorizationOperation(FinancialTransactionCardType cardType, CommandApdu commandApdu) {
        super(commandApdu.getParam2());

        this.commandApdu = commandApdu;
        this.cardType = cardType;

        // The tag map is read from the APDU once and looked up by hex string of each tag.
        tagsMap = commandApdu.getTemplate0TagsMap();
    }

    /**
     * Returns the type of card used for the transaction.
     *
     * @return The type of card used.
     */
    public FinancialTransactionCardType getCardType() {
        return cardType;
    }


    /**
     * The following methods return the tags in the TEMPLATE E0 APDU Data (data sent during certain commands, like Completion Advice and Online Authorization)
     */
    public String getApplicationLabel() {
        return getDataFromMap(Tags.APPLICATION_LABEL);
    }

    public String getApplicationMaskedPan() {
        return getDataFromMap(Tags.APPLICATION_MASKED_PAN);
    }

    /**
     * A missing tag gives an empty string, never null.
     */
    private String getDataFromMap(Tags tag) {
        String tagString = ByteUtils.byteArrayToHexString(tag.content);
        byte[] data = tagsMap.get(tagString);
        if (data != null) {
            return DataFormatUtils.decodeAlphaNumericData(data);
        } else {
            return "";
        }
    }

    /**
     * Returns all data received, to be verified by the external application.
     *
     * @return All data received, to be verified by the external application.
     */
    public byte[] getData() {
        return commandApdu.getData();
    }


    @Override
    public String toString() {
        return "OnlineAuthorizationOperation{" +
                "cardType=" + cardType +
                '}';
    }

}
