package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.PowaPinOperation;

/**
 * Sent when an application is selected.
 */
public final class ApplicationSelectedOperation extends PowaPinOperation {

    private static final long serialVersionUID = 2143295433864370L;
    /**
     * May be null, which means no application was selected.
     */
    private PowaApplication selectedApplication;

    /**
     * Operation constructor.
     *
     * @param selectedApplication The selected application. If {@code null} is passed, no application was selected.
     * @param timeout             Operation timeout, in seconds.
     */
    public ApplicationSelectedOperation(final PowaApplication selectedApplication, byte timeout) {
        super(timeout);
        this.selectedApplication = selectedApplication;
    }

    /**
     * Returns the selected application.
     * If {@code null} is returned, no application was selected.
     *
     * @return The selected application, or {@code null} if none was selected.
     */
    public PowaApplication getSelectedApplication() {
        return selectedApplication;
    }

    @Override
    public String toString() {
        return "ApplicationSelectedOperation{" +
                "selectedApplication=" + selectedApplication +
                '}';
    }
}
