/*
 * Receives the events a Connection raises during device updates, payment transactions, connection
 * setup and PED firmware updates. Every event passes the Connection as its first argument, so one
 * implementation can serve several connections. Most transaction steps pass an operation object.
 * Connection.continueTransaction is documented as the way to return the data that step needs,
 * together with a ResponseCode. The last two methods let the connection store and fetch firmware
 * bytes through the implementation.
 */
package com.calbelia.android.powapin.internal.conn;

import com.calbelia.android.powapin.ConnectionResult;
import com.calbelia.android.powapin.InvalidOperationException;
import com.calbelia.android.powapin.PEDFinishResult;
import com.calbelia.android.powapin.PEDInitResult;
import com.calbelia.android.powapin.TransactionError;
import com.calbelia.android.powapin.internal.eft.AmountConfirmationOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectedOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectionOperation;
import com.calbelia.android.powapin.internal.eft.CardReadStatusOperation;
import com.calbelia.android.powapin.internal.eft.CompletionAdviceOperation;
import com.calbelia.android.powapin.internal.eft.EndTransactionOperation;
import com.calbelia.android.powapin.internal.eft.McdPromptOperation;
import com.calbelia.android.powapin.internal.eft.OnlineAuthorizationOperation;
import com.calbelia.android.powapin.internal.eft.ReadCardOperation;
import com.calbelia.android.powapin.internal.eft.SignatureVerificationOperation;
import com.calbelia.android.powapin.internal.eft.TemplateE3;
import com.calbelia.android.powapin.internal.eft.UpdateLocalDataOperation;

/**
 * Defines the required callback methods that the implementing class has to implement to perform the functions
 * to support the protocol.
 */
public interface ConnectionOperationCallbacks
{
    /*
     * Update events
     */
    void onNoUpdate(Connection connection, TemplateE3 response);

    void onUpdateStarted(Connection connection);

    void onUpdateLocalData(Connection connection, UpdateLocalDataOperation operation);

    void onUpdateFinished(Connection connection);

    /*
     * Transaction events
     */
    void onStartTransaction(Connection connection);

    void onReadCard(Connection connection, ReadCardOperation operation);

    void onAmountConfirmation(Connection connection, AmountConfirmationOperation operation);

    /**
     * Overloaded with the next method. Java picks the overload from the argument's static type, so
     * ApplicationSelectionOperation and ApplicationSelectedOperation reach different bodies.
     */
    void onSelectApplication(Connection connection, ApplicationSelectionOperation operation);

    void onSelectApplication(Connection connection, ApplicationSelectedOperation operation);

    void onCardReadStatus(Connection connection, CardReadStatusOperation operation);

    void onMcdPrompt(Connection connection, McdPromptOperation operation);

    void onOnlineAuth(Connection connection, OnlineAuthorizationOperation operation);

    void onVerifySignature(Connection connection, SignatureVerificationOperation operation);

    void onCompletionAdvice(Connection connection, CompletionAdviceOperation operation);

    /**
     * Receives an EndTransactionOperation. Failures are reported separately through
     * onTransactionError with a TransactionError.
     */
    void onTransactionFinished(Connection connection, EndTransactionOperation operation);

    /**
     * Notifies about a transaction error.
     *
     * @param connection The Connection that called this method.
     * @param error The TransactionError describing the error.
     */
    void onTransactionError(Connection connection, TransactionError error);


    /*
     * Other events
     */

    void onConnectionResult(Connection connection, ConnectionResult result);

    /**
     * Reports the PEDInitResult of initialising the PED on this connection.
     */
    void onPEDInitialised(Connection connection, PEDInitResult pedInitResult);

    void onPEDFirmwareUpdateStarted(Connection connection);

    /**
     * Progress arrives as a plain int. This interface does not fix its range.
     */
    void onPEDFirmwareUpdateProgress(Connection connection, int progress);

    void onPEDFirmwareUpdateFinished(Connection connection, PEDFinishResult finishResult);



    /*
     * Other interaction
     */

    void storeFirmware(byte[] firmware) throws InvalidOperationException;

    /**
     * Counterpart of storeFirmware. Both declare InvalidOperationException, so an implementation
     * can refuse either call.
     */
    byte[] getFirmware() throws InvalidOperationException;
}
