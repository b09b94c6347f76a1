package com.calbelia.android.powapin.internal;

/**
 * Prompt messages of the EFT protocol.
 * Also includes PowaPIN device specific messages.
 */
public enum PromptMessage {

    /**
     * <p>Would you please present your card to the PIN pad.</p>
     */
    PRESENT_CARD((byte) 0),

    /**
     * <p>Would you please swipe your card on the PIN pad.</p>
     */
    CARD_SWIPE((byte) 1),

    /**
     * <p>Would you please insert your card on the PIN pad.</p>
     */
    CARD_ICC((byte) 2),

    /**
     * <p>Please insert your PIN.</p>
     */
    INSERT_PIN((byte) 3),

    /**
     * <p>Transaction approved.</p>
     */
    TRANSACTION_APPROVED((byte) 4),

    /**
     * <p> Communication error.</p>
     */
    COMMUNICATION_ERROR((byte) 5),

    /**
     * <p>The operation has been cancelled.</p>
     */
    OPERATION_CANCELED((byte) 6),

    /**
     * <p>The operation has timed out.</p>
     */
    OPERATION_TIMEOUT((byte) 7),

    /**
     * <p>Transaction declined.</p>
     */
    TRANSACTION_DECLINED((byte) 8),

    /**
     * <p>Reading card details.</p>
     */
    READING_CARD((byte) 9),

    /**
     * <p>Please remove card.  Your card is not accepted.</p>
     */
    REMOVE_CARD_NOT_ACCEPTED((byte) 10),

    /**
     * <p>This will be your last PIN try.</p>
     */
    PIN_LAST_TRY((byte) 11),

    /**
     * <p>You have entered an incorrect PIN.</p>
     */
    PIN_INCORRECT((byte) 12),

    /**
     * <p>PIN verified.</p>
     */
    PIN_OK((byte) 13),

    /**
     * <p>Please remove card.  Your transaction has been approved.</p>
     */
    REMOVE_CARD_APPROVED((byte) 14),

    /**
     * <p>Please remove card.  Your transaction has been declined.</p>
     */
    REMOVE_CARD_DECLINED((byte) 15),

    /**
     * <p>Please remove card.  Your transaction has been cancelled.</p>
     */
    REMOVE_CARD_CANCELLED((byte) 16),

    /**
     * <p>Updating local data.</p>
     */
    UPDATING_LOCAL_DATA((byte) 17),

    /**
     * <p>Please remove card.  There has been an ICC error.</p>
     */
    REMOVE_CARD_ICC_ERROR((byte) 18),

    /**
     * <p>Would you like to confirm the sale amount.</p>
     */
    OPERATION_AMOUNT_CONFIRMATION_SALE((byte) 19),

    /**
     * <p>Would you like to confirm the refund amount.</p>
     */
    OPERATION_AMOUNT_CONFIRMATION_REFUND((byte) 20),

    /**
     * <p>Would you like to confirm the operation cancellation.</p>
     */
    OPERATION_CANCELLATION_CONFIRMATION((byte) 21),

    /**
     * <p>Please remove card.</p>
     */
    REMOVE_CARD((byte) 22),

    /**
     * <p>Please wait.</p>
     */
    PLEASE_WAIT((byte) 23),

    /**
     * <p>Please try again.</p>
     */
    TRY_AGAIN((byte) 24),

    /**
     * <p>Please retry?</p>
     */
    COMMUNICATION_PROBLEM_OK_RETRY((byte) 25);

    /**
     * The byte sent on the wire for this prompt; constants are numbered 0 to 25 with no gaps.
     */
    private byte value;

    PromptMessage(byte value) {
        this.value = value;
    }

    /**
     * Linear scan over all constants; returns null for any byte with no matching constant, so
     * callers must check before use.
     */
    public static PromptMessage get(byte value) {
        for (PromptMessage message : PromptMessage.values()) {
            if (value == message.getValue()) {
                return message;
            }
        }
        return null;
    }

    /**
     * Gets the byte value of the PromptMessage
     *
     * @return the PromptMessage byte value
     */
    public byte getValue() {
        return value;
    }

}
