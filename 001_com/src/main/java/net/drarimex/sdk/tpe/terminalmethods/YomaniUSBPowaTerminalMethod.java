/*
 * Yomani terminal method with no extra state. Its only constructor forwards id and all Yomani
 * options to YomaniTerminalMethod, so its distinct type is the only difference.
 */
package net.drarimex.sdk.tpe.terminalmethods;

import net.drarimex.sdk.tpe.enums.AuthorizationCall;
import net.drarimex.sdk.tpe.enums.Delay;
import net.drarimex.sdk.tpe.enums.PaymentMethod;
import net.drarimex.sdk.tpe.enums.ResponseIndicatorField;

public class YomaniUSBPowaTerminalMethod extends YomaniTerminalMethod {

	public YomaniUSBPowaTerminalMethod(int id, ResponseIndicatorField reponseIndicatorField, PaymentMethod emittor, String privateData,
			Delay delay, AuthorizationCall authorizationCall) {
		
		super(id,reponseIndicatorField,emittor,privateData,delay,authorizationCall);
	}

}
