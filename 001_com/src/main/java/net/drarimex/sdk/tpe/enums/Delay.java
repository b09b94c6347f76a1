/*
 * Maps each response-delay choice to a code character, which getValue appends to "A01", so
 * IMMEDIATE_RESPONSE yields "A011".
 */
package net.drarimex.sdk.tpe.enums;

public enum Delay {

	END_OF_TRANSACTION_RESPONSE('0'),
	IMMEDIATE_RESPONSE('1');
	
	private char value;

	private Delay (char value){
		this.value = value;
	}
	
	public String getValue(){
		StringBuilder builder = new StringBuilder("A01");
		return builder.append(this.value).toString();
	}
	
}
