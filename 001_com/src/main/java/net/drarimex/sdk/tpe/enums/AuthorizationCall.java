/*
 * Maps each authorization-call choice to a code character, which getValue appends to "B01", so
 * IMPERATIVE_GARANT yields "B012".
 */
package net.drarimex.sdk.tpe.enums;

public enum AuthorizationCall {
	
	TPE_DECISION('0'),
	IMPERATIVE_FNCI('1'),
	IMPERATIVE_GARANT('2');
	
	private char value;

	private AuthorizationCall (char value){
		this.value = value;
	}
	
	public String getValue(){
		StringBuilder builder = new StringBuilder("B01");
		return builder.append(this.value).toString();
	}
}
