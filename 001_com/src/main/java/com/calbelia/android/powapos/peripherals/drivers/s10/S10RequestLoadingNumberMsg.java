/*
 * Requests a numeric field and decodes the reply payload into an int that is passed to notify with
 * the raw bytes. An empty payload gives 0. A single byte is sign-extended, so 0xF0 gives -16. Two
 * or more bytes are read low byte first from the first two, so {0x2C, 0x01} gives 300.
 */
package com.calbelia.android.powapos.peripherals.drivers.s10;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

class S10RequestLoadingNumberMsg extends S10RequestLoadingMsg {
	public S10RequestLoadingNumberMsg(PowaDeviceConn connection, PowaReqMsg.Receiver receiver, String informationKey, byte data) {
		super(connection, receiver,informationKey,data,"");
	}

	/**
	 * Handles the data received as number.
	 */
	public void dataReceived(byte[] data) {
		// Any exception is swallowed and notify is skipped, so the receiver is not called for this
		// reply.
		try {
			byte[] bytes = getOnlyData(data);
			
			int value = 0;
			
			if(bytes.length == 1){
				value = Integer.valueOf(value) | Integer.valueOf(bytes[0]);
			}else if(bytes.length >= 2){
				//low byte first
				value = ((int)bytes[0] & 0xff) | ((int)bytes[1] << 8);
			}			
			
			notify(bytes,value);
		} catch (Exception ex) {}
	}
}
