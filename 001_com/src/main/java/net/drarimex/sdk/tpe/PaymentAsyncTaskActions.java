package net.drarimex.sdk.tpe;

import net.drarimex.sdk.tpe.datas.PaymentResponse;
import net.drarimex.sdk.tpe.enums.TransactionStatus;

/**
 * Callbacks for a payment task; the tasks shown call onPrePayment from onPreExecute, so it runs on
 * the UI thread before the background work.
 */
public interface PaymentAsyncTaskActions {

    /**
     * Called before the payment task is processed.
     */
    void onPrePayment();

    /**
     * Called after the payment task is processed.
     * 
     * @param paymentResponse
     *            the response frame, null if no response received
     */
    void onPostPayment(PaymentResponse paymentResponse);

    /**
     * Called when the transaction status changed on the payment terminal.
     * 
     * @param transactionStatus
     *            the current status
     */
    void onTransactionStatusChange(TransactionStatus transactionStatus);
}
