/*
 * Three transaction kinds, debit, credit and cancel, with no attached codes.
 */
package net.drarimex.sdk.tpe.enums;

public enum TransactionType {
	DEBIT,
	CREDIT,
	CANCEL
}
