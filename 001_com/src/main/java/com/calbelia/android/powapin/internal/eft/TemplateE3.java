/*
 * Reads device status values from a raw TLV byte block held as given. Each getter looks up its tag
 * with ByteUtils.getValueForTag on every call, with nothing cached, and decodes the value either
 * as a number or as alphanumeric text.
 */
package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.protocol.Tags;
import com.calbelia.android.powapin.internal.util.ByteUtils;
import com.calbelia.android.powapin.internal.util.DataFormatUtils;

public class TemplateE3 {

	private byte[] data;

	public TemplateE3(byte[] data) {
		this.data = data;
	}

	public int getBattery() {
		return getInt(Tags.BATTERY_STATUS);
	}

	public int getEstimateBatteryLife() {
		return getInt(Tags.ESTIMATE_BATTERY_LIFE);
	}

	public int getCurrentOperationTime() {
		return getInt(Tags.CURRENT_OPERATION_TIME);
	}

	public int getAverageNbrOfDailyOperations() {
		return getInt(Tags.AVERAGE_DAILY_OPERATIONS);
	}

	public int getFailedICCReads() {
		return getInt(Tags.FAILED_ICC_READS);
	}

	public int getFailedMSRReads() {
		return getInt(Tags.FAILED_MSR_READS);
	}

	public String getSoftwareVersion() {
		return getString(Tags.SOFTWARE_VERSION);
	}

	public String getHardwareVersion() {
		return getString(Tags.HARDWARE_VERSION);
	}

	public String getDeviceSerialNumber() {
		return getString(Tags.DEVICE_SERIAL_NUMBER);
	}

	public String getMacAddress() {
		return getString(Tags.MAC_ADDRESS);
	}

	private String getString(Tags tag) {
		byte[] customData = ByteUtils.getValueForTag(data, tag);
		// An empty value stands for a missing tag and becomes an empty string.
		if (customData.length == 0)
			return "";
		return DataFormatUtils.decodeAlphaNumericData(customData);
	}

	private int getInt(Tags tag) {
		byte[] customData = ByteUtils.getValueForTag(data, tag);
		// An empty value returns -1, so callers can tell a missing tag from a count of zero.
		if (customData.length == 0)
			return -1;
		return DataFormatUtils.decodeNumericDataAsInteger(customData);
	}
}
