/*
 * Maps each response indicator choice to an integer code from 0 to 2, returned by getValue.
 */
package net.drarimex.sdk.tpe.enums;

public enum ResponseIndicatorField {
	NO_FIELD(0), REP_FIELD(1),NO_FIELD_TLV_FORMAT(2);

	private int value;

	private ResponseIndicatorField(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

}
