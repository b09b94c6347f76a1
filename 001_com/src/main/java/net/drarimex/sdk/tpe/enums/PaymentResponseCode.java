/*
 * Result codes: OK, plus named failures for payment methods, amount length, connections and the
 * transaction.
 */
package net.drarimex.sdk.tpe.enums;

public enum PaymentResponseCode {

	OK,
	ALL_METHODS_FAILED,
	NO_METHOD_ADDED_FAILED,
	PAYMENT_METHOD_INIT_ERROR,
	AMOUNT_MAX_LENGHT_ERROR,
	FLUENCE_POS_CONNECTION_ERROR,
	FLUENCE_EPOS_CONNECTION_ERROR,
	FLUENCE_POS_AND_EPOS_CONNECTION_ERROR,
	POWAPIN_TRANSACTION_ERROR;

}
