package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.PowaPinOperation;

import java.util.Map;
import java.util.Set;

/**
 * An operation used to set the data read from the credit card. Only data from one card and card-reader can be managed.
 */
public final class CardReadStatusOperation extends PowaPinOperation {

    private static final long serialVersionUID = 6554329482836698670L;
    private final FinancialTransactionCardType cardType;
    private final FinancialTransactionSmartCardType smartCardType;
    private final Map<FinancialTransactionMagneticStripeTrack, String> magneticStripeTracks;

    /**
     * For MSR the smart-card type is null; for ICC the track map is null. The factory methods
     * below keep this pairing.
     */
    public CardReadStatusOperation(FinancialTransactionCardType cardType,
                                    FinancialTransactionSmartCardType smartCardType,
                                    Map<FinancialTransactionMagneticStripeTrack, String> magneticStripeTracks) {
        // No timeout applies to a card-read status, so zero is passed.
        super((byte) 0x00); // This has no parameters
        this.cardType = cardType;
        this.smartCardType = smartCardType;
        this.magneticStripeTracks = magneticStripeTracks;
    }

    /**
     * Creates a new instance for MSR cards.
     *
     * @param magneticStripeTracks The track data read from the card, keyed by track.
     * @return A new instance
     */
    public static CardReadStatusOperation newMsrCardReadStatus(Map<FinancialTransactionMagneticStripeTrack, String> magneticStripeTracks) {
        return new CardReadStatusOperation(FinancialTransactionCardType.MSR, null, magneticStripeTracks);
    }

    /**
     * Creates a new instance for ICC cards.
     *
     * @param smartCardType The type of ICC card-reader: (i.e. EMV, SYNC, I2C)
     * @return A new instance
     */
    public static CardReadStatusOperation newIccCardReadStatus(FinancialTransactionSmartCardType smartCardType) {
        return new CardReadStatusOperation(FinancialTransactionCardType.ICC, smartCardType, null);
    }

    public FinancialTransactionCardType getCardType() {
        return cardType;
    }

    public FinancialTransactionSmartCardType getSmartCardType() {
        return smartCardType;
    }

    public boolean isIccCard() {
        return cardType == FinancialTransactionCardType.ICC;
    }

    public boolean isMsrCard() {
        return cardType == FinancialTransactionCardType.MSR;
    }

    /**
     * Returns null for ICC cards, where no track map exists, rather than an empty set.
     */
    public Set<FinancialTransactionMagneticStripeTrack> getTracksRead() {
        if (magneticStripeTracks == null) {
            return null;
        }
        return magneticStripeTracks.keySet();
    }

    /**
     * Returns null both when there is no track map and when the given track was not read.
     */
    public String getTrackData(FinancialTransactionMagneticStripeTrack track) {
        if (magneticStripeTracks == null) {
            return null;
        }
        return magneticStripeTracks.get(track);
    }

    public String getTrack1Data() {
        return getTrackData(FinancialTransactionMagneticStripeTrack.TRACK_1);
    }

    public String getTrack2Data() {
        return getTrackData(FinancialTransactionMagneticStripeTrack.TRACK_2);
    }

    public String getTrack3Data() {
        return getTrackData(FinancialTransactionMagneticStripeTrack.TRACK_3);
    }

    @Override
    public String toString() {
        return "CardReadStatusOperation{" +
                "cardType=" + cardType +
                ", smartCardType=" + smartCardType +
                ", magneticStripeTracks=" + magneticStripeTracks +
                '}';
    }

}
