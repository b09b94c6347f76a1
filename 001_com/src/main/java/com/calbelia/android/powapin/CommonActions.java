package com.calbelia.android.powapin;

import com.calbelia.android.powapin.internal.conn.ConnectionException;
import com.calbelia.android.powapin.internal.eft.OperationType;

/**
 * API extension that provides a set of methods available for all operation types supported by PowaPIN.
 */
public interface CommonActions {

    /**
     * Initialise the PED. This must be done before any transaction.
     *
     * @param packageName the app package name
     * @param tlv         the terminal information in TLV format
     * @param timeout     the timeout
     * @throws PowaPinException if the service is disconnected
     * @throws ConnectionException   if the PED is not connected or responding
     */
    void initialisePED(String packageName, byte[] tlv, int timeout) throws PowaPinException, ConnectionException;

    /**
     * Requests the PED's configuration status.
     * @throws OperationException   If there is an exception processing the operation
     * @throws ConnectionException       If there is an exception regarding the Input / Output
     */
    void getPEDConfigurationStatus() throws OperationException, ConnectionException;

    /**
     * Starts the transaction with the operation type and the amount involved on it.
     *
     * @param operationType The type of operation to trigger
     * @param amount        The amount for the transaction
     * @throws ConnectionException If the PED is not connected or responding
     * @throws PowaPinException    If the service is disconnected or an invalid argument is provided
     */
    void startTransaction(OperationType operationType, long amount) throws ConnectionException, PowaPinException;

    /**
     * Starts the transaction with the operation type and the amount involved on it.
     *
     * @param operationType The type of operation to trigger
     * @param amount        The amount for the transaction
     * @param cashBack      The cash back amount
     * @param transactionId The transaction identifier
     * @throws ConnectionException If the PED is not connected or responding
     * @throws PowaPinException    If the service is disconnected or an invalid argument is provided
     */
    void startTransaction(OperationType operationType, long amount, long cashBack, String transactionId)
            throws ConnectionException, PowaPinException;

    /**
     * @param applicationType The type of application to select if any
     * @param transactionType The type of transaction to trigger
     * @param amount          The amount for the transaction
     * @param time            The timeout for the operation
     * @param reference       The transaction reference
     * @throws ConnectionException If the PED is not connected or responding
     * @throws PowaPinException    If the service is disconnected or an invalid argument is provided
     */
    void startTransaction(OperationType applicationType, int transactionType, long amount, long time, String reference) throws ConnectionException, PowaPinException;

    /**
     * Starts the transaction with the operation type and the amount involved on it.
     * This method provides the CVM before processing the transaction
     *
     * @param operationType   The type of operation to trigger
     * @param applicationType The type of application
     * @param amount          The amount for the transaction
     * @param cvmControl      The CVM control mode
     * @throws ConnectionException If the PED is not connected or responding
     * @throws PowaPinException    If the service is disconnected or an invalid argument is provided
     */
    void startTransaction (OperationType operationType, int applicationType, long amount, CvmControl cvmControl) throws ConnectionException, PowaPinException;
}
