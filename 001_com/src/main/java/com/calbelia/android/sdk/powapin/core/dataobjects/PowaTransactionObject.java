/*
 * Carries the parameters of one PED transaction as public mutable fields; anything not assigned
 * stays null or zero.
 */
package com.calbelia.android.sdk.powapin.core.dataobjects;

import com.calbelia.android.sdk.powapin.core.PowaPINEnums;

/**
 * Represents a PowaPED transaction to be initiated.
 */
public class PowaTransactionObject {
	
	public PowaPINEnums.Operation operation;
	public int amount;
	public long transactionDateTime;
	public long originalTransDateTime;
	public String originalTransID;
	public PowaPINEnums.CvmControl cvmMethod;
	public int timeout;

}
