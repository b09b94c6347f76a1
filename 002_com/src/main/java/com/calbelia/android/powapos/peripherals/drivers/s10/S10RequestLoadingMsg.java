/*
 * Base for the scanner's information requests: each sends a one-byte payload in a message whose
 * header is marked as a scanner MCU message. It carries the key under which its reply is stored
 * and a separator that subclasses may use.
 */
package com.calbelia.android.powapos.peripherals.drivers.s10;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;

public abstract class S10RequestLoadingMsg extends PowaReqMsg {
	/**
	 * Read back through getInformationKey, so the receiver knows which info field to set.
	 */
	protected String informationKey;
	protected String separator;

	public S10RequestLoadingMsg(PowaDeviceConn conn, PowaReqMsg.Receiver receiver, String informationKey) {
		this(conn, receiver, informationKey, (byte) 0, "");
	}

	public S10RequestLoadingMsg(PowaDeviceConn conn, PowaReqMsg.Receiver receiver, String informationKey, byte data) {
		this(conn, receiver, informationKey, data, "");
	}

	public S10RequestLoadingMsg(PowaDeviceConn conn, PowaReqMsg.Receiver receiver, String informationKey, byte data, String separator) {
		super(conn, receiver);
		this.informationKey = informationKey;
		this.separator = separator;
		// The payload is exactly the one given byte, which defaults to 0 in the shorter
		// constructors.
		this.data = new byte[1];
		this.data[0] = data;
		header.setDeviceType(PowaMsgHeader.DeviceType.SCANNER_MCU);
	}

	public String getInformationKey() {
		return informationKey;
	}
}
