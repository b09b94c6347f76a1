/*
 * Checked exception with no message or cause, so callers must declare or catch it.
 */
package net.drarimex.sdk.tpe.exceptions;

public class AmountMaxLengthException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public AmountMaxLengthException(){
		super();
	}
}
