/*
 * Carries a configuration table and a timeout byte for updating local data on the device.
 * getConfigTable returns the same array reference the constructor received, so later changes a
 * caller makes to that array show through it.
 */
package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.PowaPinOperation;
import com.calbelia.android.powapin.internal.util.ByteUtils;

public class UpdateLocalDataOperation extends PowaPinOperation {

	private static final long serialVersionUID = 8486699482836698670L;
	private byte[] table;

    public UpdateLocalDataOperation(byte[] table, byte timeout) {
        super(timeout);
        this.table = table;
    }
    
    public byte[] getConfigTable() {
    	return this.table;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UpdateLocalDataOperation").append(" = {");
        builder.append("data").append(" = ").append(ByteUtils.byteArrayToHexString(table));
        builder.append("timeout").append(" = ").append(getTimeout());
        builder.append("}");
        return builder.toString();
    }
}
