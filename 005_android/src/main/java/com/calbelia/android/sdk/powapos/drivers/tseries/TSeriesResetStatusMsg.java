package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/*
 * This command resets the status (errors and warnings) reported by the printer.
 */
class TSeriesResetStatusMsg extends PowaMsg{
	
	public TSeriesResetStatusMsg(PowaDeviceConn conn) {
		super(conn);
		//data specific to this operation
		// The whole command is these three bytes.
		data = new byte[]{
			(byte)0x1C, 'r', (byte)0x00	
		};
		
		//reseting status does not need status update to be monitored
		header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);
		// No reply is awaited and the message carries no sequence number, so onReceive and
		// dataReceived below do nothing.
		hasCallback = false;
		hasSequence = false;
	}
	
	@Override
	public void onReceive(byte[] response) {
		//there is no callback for this
	}
	
	public void dataReceived(byte[] data) {
		//there is no data received for this
	}
}
