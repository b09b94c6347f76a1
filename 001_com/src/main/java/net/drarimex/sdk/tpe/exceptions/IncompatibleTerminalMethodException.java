/*
 * Checked exception built without a message or cause, so only its type tells callers what failed.
 */
package net.drarimex.sdk.tpe.exceptions;

public class IncompatibleTerminalMethodException extends Exception{

	private static final long serialVersionUID = -5944433672710222193L;
	
	
	public IncompatibleTerminalMethodException(){
		super();
	}
	
}
