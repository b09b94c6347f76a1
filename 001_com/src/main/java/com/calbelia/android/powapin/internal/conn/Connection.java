package com.calbelia.android.powapin.internal.conn;

import com.calbelia.android.powapin.CommonActions;
import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.PowaPINDeviceInfo;
import com.calbelia.android.powapin.internal.DeviceState;
import com.calbelia.android.powapin.internal.protocol.ResponseCode;

/**
 * One device link that also exposes CommonActions. State changes go to ConnectionStateListener;
 * protocol steps go to the ConnectionOperationCallbacks set below.
 */
public interface Connection extends CommonActions
{
    /**
     * Triggers a connection attempt.
     *
     * @throws ConnectionException when a connection could not be established.
     */
    void connect() throws ConnectionException;

    void disconnect();

    ConnectionState getState();

    DeviceState getDeviceState();

    PowaPINDeviceInfo getRemoteDevice();

    boolean isConnected();


    boolean addListener(ConnectionStateListener listener);

    boolean removeListener(ConnectionStateListener listener);

    /**
     * The callbacks receive each step of an update or transaction. continueTransaction is how the
     * implementer hands control back after such a step.
     */
    void setOperationCallbacks(ConnectionOperationCallbacks callbacks);

    /**
     * Continue a Transaction for which this class was called as part of an {@link com.calbelia.android.powapin.internal.conn.ConnectionOperationCallbacks} call.
     *
     * @param responseData Data that was needed for the operation this class handles for the {@link com.calbelia.android.powapin.internal.conn.ConnectionOperationCallbacks}
     *                     implementation.
     * @param responseCode Response from the {@link com.calbelia.android.powapin.internal.conn.ConnectionOperationCallbacks} to give control back to PowaPIN.
     * @throws ConnectionException when a connection failure occurs.
     * @throws OperationException when the Connection is in the wrong state.
     */
    void continueTransaction(byte[] responseData, ResponseCode responseCode)
            throws ConnectionException, OperationException;
}
