/*
 * Pairs each payment method with a single code character and resolves a character back to its
 * method.
 */
package net.drarimex.sdk.tpe.enums;

public enum PaymentMethod{
		INDIFFERENT('0'),
		BANKING('1'),
		AMERICAN_EXPRESS('2'),
		AURORE('3'),
		CETELEM('4'),
		COFINOGA('5'),
		DINER_CLUB('6'),
	    PASS('7'),
		FRANFINANCE('8'),
		JCB('9'),
		ACCORD('A'),
		CHECK('C'),
		FINAREF('F'),
		MODEUS('M'),
		MONEO('O'),
		PINAULT_PRINTEMPS_REDOUTE('P'),
		MONDEX('X');
		
		private char value;
		
		private PaymentMethod(char value){
			this.value = value;
		}
		
		public char getValue(){
			return this.value;
		}
		
		/**
		 * Scans the constants in declaration order and returns the first whose code equals value,
		 * or null when none matches. For example, 'C' gives CHECK, and both 'Z' and lowercase 'c'
		 * give null. Every code is distinct, so the order does not change the result.
		 */
		public static PaymentMethod getPaymentMethod(char value){
			for(PaymentMethod paymentMethod : PaymentMethod.values()){
				if(paymentMethod.getValue() == value){
					return paymentMethod;
				}
			}
			return null;
		}
}
