package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;

/*
 * This command clears the receive and print buffers of the printer (DLE DC4 fn 8), so the jobs
 * queued before an error are not printed.
 */
class TSeriesPrinterClearBufferMsg extends PowaMsg {

	public TSeriesPrinterClearBufferMsg(PowaDeviceConn conn) {
		super(conn);
		// 0x10 0x14 0x08 is DLE DC4 fn 8; the rest are the command's fixed parameter bytes.
		data = new byte[]{0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08};

		header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);
		hasCallback = false;
		// Sent without a sequence number or callback; onReceive is overridden so any reply is
		// dropped.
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
