/*
 * Request whose reply is converted by getDataConverted, using the configured separator, before the
 * receiver is notified.
 */
package com.calbelia.android.powapos.peripherals.drivers.s10;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

public class S10RequestLoadingStringMsg extends S10RequestLoadingMsg {
	public S10RequestLoadingStringMsg(PowaDeviceConn conn, PowaReqMsg.Receiver receiver, String informationKey, byte data, String separator) {
		super(conn, receiver, informationKey, data, separator);
	}
	
	@Override
	public void dataReceived(byte[] data) {
		try {
			// getOnlyData strips the message header first; an exception ends the call without
			// notifying.
			byte[] bytes = getOnlyData(data);
			notify(bytes, getDataConverted(bytes, separator));
		}
		catch(Exception ex){}
	}
}
