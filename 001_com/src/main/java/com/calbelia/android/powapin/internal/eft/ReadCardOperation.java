package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.PowaPinOperation;
import com.calbelia.android.powapin.internal.protocol.CommandApdu;
import com.calbelia.android.powapin.internal.protocol.Tags;
import com.calbelia.android.powapin.internal.util.ByteUtils;
import com.calbelia.android.powapin.internal.util.DataFormatUtils;

import java.util.HashMap;

/**
 * Wraps a card-read command; the timeout comes from the APDU's second parameter byte.
 */
public class ReadCardOperation extends PowaPinOperation {
	private HashMap<String, byte[]> tagsMap;
	private CommandApdu commandApdu;
	
	public ReadCardOperation(CommandApdu commandApdu) {
		super(commandApdu.getParam2());
		this.commandApdu = commandApdu;
		// The tag map is captured once here, so later lookups reflect the APDU as it was at
		// construction.
		tagsMap = commandApdu.getTemplate0TagsMap();
	}

	/**
	 * Get the application label from the command apdu.
	 * @return application label data or empty string if not found.
	 */
	public String getApplicationLabel(){
		return getDataFromMap(Tags.APPLICATION_LABEL);
	}

	/**
	 * Get the application masked pan from the command apdu.
	 * @return application masked pan data or empty string if not found.
	 */
	public String getApplicationMaskedPan() {
		return getDataFromMap(Tags.APPLICATION_MASKED_PAN);
	}

	/**
	 * Keys are the tag bytes as a hex string, matching how the APDU's map is keyed; a missing tag
	 * yields an empty string rather than null.
	 */
	private String getDataFromMap(Tags tag) {
		String tagString = ByteUtils.byteArrayToHexString(tag.content);
		byte[] data = tagsMap.get(tagString);
		if (data != null) {
			return DataFormatUtils.decodeAlphaNumericData(data);
		}
		return "";
	}
	
	public byte[] getData() {
		return commandApdu.getData();
	}
	
	/**
	 * Return the string representation of the {@link ReadCardOperation}.
	 * @return string representing the object
	 */
	@Override
	public String toString() {
		// No separators are written between fields, so label and pan run together in the output.
		return "ReadCardOperation{"+
	           "applicationLabel="+getApplicationLabel()+
               "maskedPan="+getApplicationMaskedPan()+
               "}";
	}
}
