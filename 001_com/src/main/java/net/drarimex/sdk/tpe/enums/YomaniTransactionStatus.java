/*
 * Maps the Yomani status code characters '0', '7' and '9' to statuses and back.
 */
package net.drarimex.sdk.tpe.enums;

public enum YomaniTransactionStatus {

	OPERATION_PERFORMED('0'),
	OPERATION_NOT_PERFORMED('7'),
	REQUEST_CONSIDERED('9');

	private char value;

	private YomaniTransactionStatus(char value) {
		this.value = value;
	}

	public char getValue() {
		return this.value;
	}
	
	/**
	 * Returns the constant whose code equals value, or null for any other character. For example,
	 * '7' gives OPERATION_NOT_PERFORMED and '1' gives null.
	 */
	public static YomaniTransactionStatus getTransactionStatus(char value){
		for(YomaniTransactionStatus transactionStatus : YomaniTransactionStatus.values()){
			if(transactionStatus.getValue() == value){
				return transactionStatus;
			}
		}
		return null;
	}
}
