/*
 * The single send operation EmvStateFlow uses to put a message on the link; it may fail with
 * either declared exception.
 */
package com.calbelia.android.powapin.internal.conn.flow;

import com.calbelia.android.powapin.PowaPinException;
import com.calbelia.android.powapin.internal.conn.ConnectionException;
import com.calbelia.android.powapin.internal.protocol.Message;

public interface Messenger {
    public void sendMessage(Message message) throws ConnectionException, PowaPinException;
}
