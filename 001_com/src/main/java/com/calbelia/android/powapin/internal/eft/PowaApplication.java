/*
 * Builds application entries from the template list a PIN device returns. ByteUtils splits the
 * bytes into templates, each E0 template is unpacked into TLV values keyed by tag hex string, and
 * five tags are decoded into identifier, label, preferred name, position and issuer. A missing tag
 * leaves an empty string, or -1 for the position. Entries have no setters and sort by position,
 * highest first, through compareTo.
 */
package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.protocol.CommandApdu;
import com.calbelia.android.sdk.common.tlv.PowaTlvLength;
import com.calbelia.android.powapin.internal.protocol.Tags;
import com.calbelia.android.powapin.internal.util.ByteUtils;
import com.calbelia.android.powapin.internal.util.DataFormatUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PowaApplication implements Comparable<PowaApplication>,
		Serializable {

	private static final String ENCODING = "ASCII";
	private String identifier;
	private String label;
	private String name;
	/**
	 * Position read from the APPLICATION_POSITION tag, or -1 when that tag is absent; compareTo
	 * orders by it.
	 */
	private int index;
	private String issuer;

	private PowaApplication(String identifier, String label, String name, int index,
			String issuer) {
		this.identifier = identifier;
		this.label = label;
		this.name = name;
		this.index = index;
		this.issuer = issuer;
	}

	/**
	 * Parse a list of available EMV applications.
	 * 
	 * @param data
	 *            Full EMV template list.
	 * @return List of EMV applications.
	 */
	public static List<PowaApplication> parseApplicationList(byte[] data) {
		// A template that does not start with the E0 tag makes getApplicationFromData return null,
		// and that null is still added, so the list keeps one entry per template.
		List<PowaApplication> applications = new ArrayList<PowaApplication>();
		List<byte[]> templatesList = ByteUtils.getTemplateList(data);
		for (byte[] template : templatesList) {
			applications.add(getApplicationFromData(template));
		}
		return applications;
	}

	private static PowaApplication getApplicationFromData(byte[] data) {
		int index = 0;
		//Default values for each parameter
		String identifier = "";
		String label = "";
		String name = "";
		int priority = -1;
		String issuer = "";
		if (Tags.TEMPLATE_E0.isTag(data, index)) {
			index += Tags.TEMPLATE_E0.content.length;
			// Skip the tag bytes and then the encoded length to reach the value: with a one-byte
			// tag and a one-byte length of 16, the value is the 16 bytes from offset 2.
			PowaTlvLength length = PowaTlvLength.decodeLength(data, index);
			index += length.getNumOfBytesToEncodedLength();
			byte[] tagValue = ByteUtils.subArray(data, index, length.getValue());
			HashMap<String, byte[]> values = ByteUtils.parseTlvValues(tagValue);
			tagValue = getDataFromMap(Tags.APPLICATION_IDENTIFIER, values);
			if (tagValue != null) {
				identifier = DataFormatUtils.decodeAlphabeticData(tagValue);
			}
			tagValue = getDataFromMap(Tags.APPLICATION_LABEL, values);
			if (tagValue != null) {
				label = getStringFromData(tagValue);
			}
			tagValue = getDataFromMap(Tags.APPLICATION_PREFERRED_NAME, values);
			if (tagValue != null) {
				name = getStringFromData(tagValue);
			}
			tagValue = getDataFromMap(Tags.APPLICATION_POSITION, values);
			if (tagValue != null) {
				// parseInt throws NumberFormatException if the decoded position is not a decimal
				// integer, and that ends the whole list parse.
				priority = Integer.parseInt(DataFormatUtils.decodeNumericDataAsString(tagValue));
			}
			tagValue = getDataFromMap(Tags.APPLICATION_ISSUER_CODE_INDEX, values);
			if (tagValue != null) {
				issuer = getStringFromData(tagValue);
			}
			return new PowaApplication(identifier, label, name, priority, issuer);
		}
		return null;
	}

	private static byte[] getDataFromMap(Tags tag,
			HashMap<String, byte[]> map) {
		// Map keys are hex strings of tag bytes, so the tag is converted the same way before
		// lookup.
		String tagString = ByteUtils.byteArrayToHexString(tag.content);
		return map.get(tagString);
	}

	public static PowaApplication parseApplication(CommandApdu apdu) {
		// Only the first entry is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		return parseApplicationList(apdu.getData()).get(0);
	}

	public static boolean parseSelectionSource(byte value) {
		// Only a value of 1 gives false; every other byte gives true.
		return value == 1 ? false : true;
	}

	private static String getStringFromData(byte[] data) {
		try {
			return new String(data, ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Wraps the checked exception so callers need not handle it.
			throw new RuntimeException("Encoding "+ENCODING+" is not supported");
		}
	}

	@Override
	public int compareTo(PowaApplication application) { 
		// A higher index sorts first: comparing index 1 with index 3 returns 1, so the entry with
		// 1 goes after the one with 3.
		if (this != application) {
			if (index != application.index) {
				if (index < application.index) {
					return 1;
				} else {
					return -1;
				}
			}
		}
		return 0;
	}

	/**
	 * Application identifier
	 * 
	 * @return String containing application identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Application label
	 * 
	 * @return String application label or empty string if not present
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Application preferred name
	 * 
	 * @return String application name or empty string if not present
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get position in the list either of supported applications or to be
	 * selected.
	 * 
	 * @return Integer representing the position.
	 */
	public int getIndex() {
		return index;
	}

	public String getIssuer() {
		return issuer;
	}

	@Override
	public String toString() {
		return "Application{ "+
				"identifier='" + identifier + '\'' +
				", label='" + label + '\'' +
				", name='" + name + '\'' +
				", index=" + index +
				", issuer=" + issuer +
				'}';
	}
}
