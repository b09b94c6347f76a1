/*
 * Holds state as public mutable fields with no accessors or synchronization, so any code holding a
 * reference reads and overwrites them directly.
 */
package com.calbelia.android.sdk.powapin.core.dataobjects;

import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;

import java.util.List;

/**
 * Represents a map of objects shared between different classes within the Powa SDK.
 */
public class PowaShareObject {
	
	public PowaDeviceObject deviceSelected;
		
	public PowaPINEnums.BaseServerResult serverError;
	public PowaPINEnums.ServerResult serverResult;
	public PowaPINEnums.LoginServerResult serverLoginResult;

	/**
	 * Created eagerly so its fields can be set without a null check; every other reference field
	 * here starts as null until assigned.
	 */
	public PowaTransactionObject transaction = new PowaTransactionObject();
	public List<PowaTransaction> serverTransactionList;
	
	public PowaPINEnums.TransactionError transactionError;
	public byte[] serverData;
	public boolean applicationLocation;

	public int waitTime;
}
