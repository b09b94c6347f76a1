/*
 * Requests a text field and passes the reply payload to getDataConverted with this request's
 * separator, then notifies with the raw bytes and the result. Exceptions are swallowed, so a
 * failed conversion never reaches the receiver.
 */
package com.calbelia.android.powapos.peripherals.drivers.s10;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

class S10RequestLoadingStringMsg extends S10RequestLoadingMsg {
	public S10RequestLoadingStringMsg(PowaDeviceConn connection, PowaReqMsg.Receiver receiver, String informationKey, byte data, String separator) {
		super(connection, receiver,informationKey,data,separator);
	}

	/**
	 * Handles the data received as string
	 */
	public void dataReceived(byte[] data) {
		try {
			byte[] bytes = getOnlyData(data);
			notify(bytes,getDataConverted(bytes,separator));
		} catch (Exception ex) {}
	}
}
