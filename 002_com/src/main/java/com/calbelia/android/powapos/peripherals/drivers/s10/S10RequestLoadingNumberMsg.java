/*
 * Request whose reply is turned into an integer before the receiver is notified.
 */
package com.calbelia.android.powapos.peripherals.drivers.s10;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

public class S10RequestLoadingNumberMsg extends S10RequestLoadingMsg {
	public S10RequestLoadingNumberMsg(PowaDeviceConn conn, PowaReqMsg.Receiver receiver, String informationKey, byte data) {
		super(conn, receiver, informationKey, data, "");
	}
	
	@Override
	public void dataReceived(byte[] data) {
		try {
			int value = 0;
			byte[] bytes = getOnlyData(data);
			// One byte is widened with its sign, so 0xFF gives -1. Two or more bytes use the first
			// two as little-endian with the second byte signed, so {0x10, 0x02} gives 0x0210 =
			// 528. No bytes leave 0, and an exception ends the call without notifying.
			if(bytes.length == 1) {
				value = Integer.valueOf(bytes[0]);
			}
			else if(bytes.length >= 2){
				value = (bytes[1] << 8) | (bytes[0] & 0xFF);
			}
			notify(bytes, value);
		}
		catch(Exception ex){}
	}
}
