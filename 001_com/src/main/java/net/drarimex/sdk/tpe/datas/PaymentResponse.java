/*
 * Plain holder for a payment's outcome: response code, transaction status, amount and currency
 * code, each read and set through its own accessor, with toString listing all four.
 */
package net.drarimex.sdk.tpe.datas;

import net.drarimex.sdk.tpe.enums.PaymentResponseCode;
import net.drarimex.sdk.tpe.enums.TransactionStatus;

/**
 * The result of a payment, handed to PaymentAsyncTaskActions.onPostPayment.
 */
public class PaymentResponse {

    private PaymentResponseCode paymentResponseCode;
    private TransactionStatus transactionStatus;
    /**
     * Kept as a double though the setter takes a float; while unset it reads 0.0.
     */
    private double amount;
    private String currencyCode;

    public PaymentResponseCode getPaymentResponseCode() {
        return paymentResponseCode;
    }

    public void setPaymentResponseCode(PaymentResponseCode paymentResponseCode) {
        this.paymentResponseCode = paymentResponseCode;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(TransactionStatus transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        // Going through the float's decimal string keeps its short form: 0.1f widened directly
        // gives 0.10000000149011612, but Float.toString yields "0.1", which parses to exactly 0.1.
        this.amount = Double.parseDouble(Float.toString(amount));
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    @Override
    public String toString() {
        return "PaymentResponse [paymentResponseCode=" + paymentResponseCode + ", transactionStatus=" + transactionStatus
                + ", amount=" + amount + ", currencyCode=" + currencyCode + "]";
    }
}
