package com.calbelia.android.powapin.internal.eft;

/**
 * Keys for magnetic stripe track data.
 */
public enum FinancialTransactionMagneticStripeTrack {
    /**
     * Track 1 on the card's stripe.
     */
    TRACK_1,
    /**
     * Track 2 on the card's stripe.
     */
    TRACK_2,
    /**
     * Track 3 on the card's stripe.
     */
    TRACK_3;

}
