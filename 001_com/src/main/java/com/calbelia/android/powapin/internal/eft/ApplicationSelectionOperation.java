package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.PowaPinOperation;

import java.util.List;

/**
 * An operation used to notify an app-selection event to the PowaPIN device.
 */
public final class ApplicationSelectionOperation extends PowaPinOperation {

    // 0xE2 TAG (APPLICATION TEMPLATE) in hex format
    private static final byte[] TEMPLATE_E2_TAG = {(byte) 0xE2};

    private static final long serialVersionUID = 534162542836698670L;
    /**
     * The list is kept as passed, not copied, so changes by the caller show through.
     */
    private List<PowaApplication> applications;
    /**
     * True when selection is made on the MCD, false when the EFT processor makes it.
     */
    private boolean input;

    /**
     * Operation constructor
     *
     * @param isSelectionInMCD Whether the operation is sent by the MCD or the EFT processor. Set to {@code true} if sent by the MCD.
     * @param applications     The applications found on the card, present on the MCD.
     * @param timeout          Operation timeout, in seconds.
     */
    public ApplicationSelectionOperation(boolean isSelectionInMCD, List<PowaApplication> applications, byte timeout) {
        super(timeout);
        this.input = isSelectionInMCD;
        this.applications = applications;
    }

    /**
     * Returns the applications in EMV format.
     *
     * @return The available applications, in {@link com.calbelia.android.powapin.internal.eft.PowaApplication} format.
     */
    public List<PowaApplication> getApplications() {
        return applications;
    }

    /**
     * Used to distinguish whether application selection is being performed by PowaPIN or the main POS device.
     *
     * @return {@code true} if PowaPIN is performing this operation, false otherwise.
     */
    public boolean getInput() {
        return input;
    }

    @Override
    public String toString() {
        return "ApplicationSelectionOperation{" +
                "applications=" + applications +
                '}';
    }
}
