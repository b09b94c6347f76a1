/*
 * Terminal method that bundles the options for a Yomani request: the response indicator, the
 * payment method, free private data, the response delay and the authorization call mode. The
 * constructor passes id to TerminalMethod and then stores the options. Each option has a plain
 * getter and setter, and the network and USB variants extend this class.
 */
package net.drarimex.sdk.tpe.terminalmethods;

import net.drarimex.sdk.tpe.enums.AuthorizationCall;
import net.drarimex.sdk.tpe.enums.Delay;
import net.drarimex.sdk.tpe.enums.PaymentMethod;
import net.drarimex.sdk.tpe.enums.ResponseIndicatorField;

public class YomaniTerminalMethod extends TerminalMethod{

	/**
	 * These fields have package access, so any class in this package, including the subclasses,
	 * can read and change them without the setters.
	 */
	ResponseIndicatorField reponseIndicatorField;
	PaymentMethod emittor;
	String privateData;
	Delay delay;
	AuthorizationCall authorizationCall;
	
	
	public YomaniTerminalMethod(int id, ResponseIndicatorField reponseIndicatorField, PaymentMethod emittor, String privateData,
			Delay delay, AuthorizationCall authorizationCall) {
		super(id);
		this.reponseIndicatorField = reponseIndicatorField;
		this.emittor = emittor;
		this.privateData = privateData;
		this.delay = delay;
		this.authorizationCall = authorizationCall;
	}
	
	public ResponseIndicatorField getReponseIndicatorField() {
		return reponseIndicatorField;
	}
	public void setReponseIndicatorField(ResponseIndicatorField reponseIndicatorField) {
		this.reponseIndicatorField = reponseIndicatorField;
	}
	public PaymentMethod getEmittor() {
		return emittor;
	}
	public void setEmittor(PaymentMethod emittor) {
		this.emittor = emittor;
	}
	public String getPrivateData() {
		return privateData;
	}
	public void setPrivateData(String privateData) {
		this.privateData = privateData;
	}
	public Delay getDelay() {
		return delay;
	}
	public void setDelay(Delay delay) {
		this.delay = delay;
	}
	public AuthorizationCall getAuthorizationCall() {
		return authorizationCall;
	}
	public void setAuthorizationCall(AuthorizationCall authorizationCall) {
		this.authorizationCall = authorizationCall;
	}
	
	
}
