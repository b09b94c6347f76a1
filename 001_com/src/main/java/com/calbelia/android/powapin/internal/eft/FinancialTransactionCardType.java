package com.calbelia.android.powapin.internal.eft;

/**
 * How the card was read for a transaction.
 */
public enum FinancialTransactionCardType {
    /**
     * Integrated Circuit Card.
     */
    ICC,
    /**
     * Magnetic Stripe Reader.
     */
    MSR;
}
