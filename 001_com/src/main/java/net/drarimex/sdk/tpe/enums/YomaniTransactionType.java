/*
 * Gives each Yomani transaction kind a code character, a digit from '0' to '4' or 'A', read
 * through getValue.
 */
package net.drarimex.sdk.tpe.enums;

public enum YomaniTransactionType {

	// Transaction code
	DEBIT('0'),
	CREDIT('1'),
	CANCEL('2'),
	DUPLICATA('3'),
	RFU('4'),
	ISO2_READ('A');

	private char value;

	private YomaniTransactionType(char value) {
		this.value = value;
	}

	public char getValue() {
		return this.value;
	}

}
