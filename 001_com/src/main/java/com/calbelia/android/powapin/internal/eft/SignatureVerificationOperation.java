/*
 * Operation for signature verification that carries only the timeout byte passed to the
 * PowaPinOperation base class.
 */
package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.PowaPinOperation;

/**
 * Signature Verification operation
 */
public final class SignatureVerificationOperation extends PowaPinOperation {

	private static final long serialVersionUID = 4323454377466698670L;

	public SignatureVerificationOperation(byte timeout) {
        super(timeout);
	}
}
