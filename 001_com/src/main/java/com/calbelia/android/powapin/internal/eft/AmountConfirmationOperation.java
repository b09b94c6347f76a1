package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.PowaPinOperation;

/**
 * The operation used to confirm whether the total amount is accepted or not, when the PowaPIN device displays the amount on the screen and prompts for confirmation.
 */
public final class AmountConfirmationOperation extends PowaPinOperation {

    private static final long serialVersionUID = 84123457886598670L;
    private final boolean amountAccepted;

    /**
     * Operation constructor
     *
     * @param amountAccepted True if the amount was confirmed, false otherwise.
     * @param timeout        Operation timeout, in seconds.
     */
    public AmountConfirmationOperation(boolean amountAccepted, byte timeout) {
        super(timeout);
        this.amountAccepted = amountAccepted;
    }

    /**
     * Returns whether the amount was confirmed or not.
     *
     * @return True if the amount was confirmed and false otherwise.
     */
    public boolean isAmountAccepted() {
        return amountAccepted;
    }

    /**
     * Equality compares only the accepted flag, not the timeout.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AmountConfirmationOperation)) return false;
        AmountConfirmationOperation amountConfirmationOperation = (AmountConfirmationOperation) o;
        if (this.amountAccepted != amountConfirmationOperation.amountAccepted) return false;
        return true;

    }

    /**
     * The hash depends only on amountAccepted, matching equals; the initial 37 is overwritten, so
     * the result is 13 when accepted and 0 otherwise.
     */
    @Override
    public int hashCode() {
        int hash = 37;
        hash = 13 * (this.amountAccepted ? 1 : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "AmountConfirmationOperation{" +
                "amountAccepted=" + amountAccepted +
                '}';
    }
}
