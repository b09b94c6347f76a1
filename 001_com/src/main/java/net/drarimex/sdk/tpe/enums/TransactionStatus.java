/*
 * Four transaction status values that carry no codes or behavior of their own.
 */
package net.drarimex.sdk.tpe.enums;

public enum TransactionStatus {
	SUCCESS,
	REFUSED,
	RUNNING,
	STARTED
}
