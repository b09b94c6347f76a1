/*
 * Yomani terminal method that adds a network host and port to the inherited options. One
 * constructor sets them, and the other leaves them to the setters.
 */
package net.drarimex.sdk.tpe.terminalmethods;

import net.drarimex.sdk.tpe.enums.AuthorizationCall;
import net.drarimex.sdk.tpe.enums.Delay;
import net.drarimex.sdk.tpe.enums.PaymentMethod;
import net.drarimex.sdk.tpe.enums.ResponseIndicatorField;

public class YomaniNetworkTerminalMethod extends YomaniTerminalMethod {

	private String host;
	private int port;

	/**
	 * Passes the Yomani options to the parent and keeps host and port as given.
	 */
	public YomaniNetworkTerminalMethod(int id, String host, int port, ResponseIndicatorField reponseIndicatorField, PaymentMethod emittor,
			String privateData, Delay delay, AuthorizationCall authorizationCall) {
		super(id,reponseIndicatorField,emittor,privateData,delay,authorizationCall);
		this.host = host;
		this.port = port;
	}

	/**
	 * Leaves host null and port 0 until setHost and setPort are called.
	 */
	public YomaniNetworkTerminalMethod(int id, ResponseIndicatorField reponseIndicatorField, PaymentMethod emittor, String privateData,
			Delay delay, AuthorizationCall authorizationCall) {
		super(id,reponseIndicatorField,emittor,privateData,delay,authorizationCall);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	
}
