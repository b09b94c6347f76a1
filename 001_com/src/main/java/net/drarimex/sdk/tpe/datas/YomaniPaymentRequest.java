/*
 * Builds the text request frame for a Yomani terminal. It uses the payment fields held in
 * YomaniPaymentObject plus the transaction type, delay and authorization call. The frame comes
 * from getFrame and is what YomaniNetworkAsyncTask sends. Every enum field must be set before
 * calling getFrame, since each one's getValue is concatenated.
 */
package net.drarimex.sdk.tpe.datas;

import java.text.DecimalFormat;
import java.util.Locale;

import net.drarimex.sdk.tpe.enums.AuthorizationCall;
import net.drarimex.sdk.tpe.enums.Delay;
import net.drarimex.sdk.tpe.enums.PaymentMethod;
import net.drarimex.sdk.tpe.enums.ResponseIndicatorField;
import net.drarimex.sdk.tpe.enums.YomaniTransactionType;
import net.drarimex.sdk.tpe.exceptions.AmountMaxLengthException;

public class YomaniPaymentRequest extends YomaniPaymentObject {

    /**
     * Filler written in place of private data when none is set, so that slot is never empty.
     */
    private static final String PRIVATE_DATA_DEFAULT_VALUE = "          ";
    private YomaniTransactionType transactionType;
    private Delay delay;
    private AuthorizationCall authorizationCall;

    /**
     * Constructor.
     */
    public YomaniPaymentRequest() {

    }

    /**
     * Constructor.
     *
     * @param posNumber
     *            : transaction posNumber
     * @param amount
     *            : transaction amount
     * @param reponseIndicatorField
     *            : response indicator field
     * @param emittor
     *            : payment method
     * @param transactionType
     *            ; transaction type
     * @param currencyCode
     *            ; currency code requested for the payment
     * @param privateData
     *            : additional data for the payment
     * @param delay
     *            : delay before payment becomes active
     * @param authorizationCall
     *            : payment authorization call
     */
    public YomaniPaymentRequest(final int posNumber, final double amount, final ResponseIndicatorField reponseIndicatorField, final PaymentMethod emittor, final YomaniTransactionType transactionType,
            final String currencyCode, final String privateData, final Delay delay, final AuthorizationCall authorizationCall) {
        // Assigns the inherited protected fields directly; nothing is checked until getFrame runs.
        super();
        this.posNumber = posNumber;
        this.amount = amount;
        this.reponseIndicatorField = reponseIndicatorField;
        this.paymentMethod = emittor;
        this.transactionType = transactionType;
        this.currencyCode = currencyCode;
        this.privateData = privateData;
        this.delay = delay;
        this.authorizationCall = authorizationCall;
    }


    @Override
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    @Override
    public void setPaymentMethod(final PaymentMethod method) {
        this.paymentMethod = method;
    }

    public YomaniTransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(final YomaniTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public Delay getDelay() {
        return delay;
    }

    public void setDelay(final Delay delay) {
        this.delay = delay;
    }

    public AuthorizationCall getAuthorizationCall() {
        return authorizationCall;
    }

    public void setAuthorizationCall(final AuthorizationCall authorizationCall) {
        this.authorizationCall = authorizationCall;
    }


    /**
     * Generate payment request frame for Yomani payment terminal.
     *
     * @return the request frame
     * @throws AmountMaxLengthException
     *             if the amount does not fit in 8 digits
     */
    public String getFrame() throws AmountMaxLengthException {
        // The amount is first rendered with six integer and two decimal digits using the default
        // locale. That locale's decimal separator may be a comma, hence the replace before parsing
        // back. Scaling by 100 and rounding gives cents: 12.5 becomes "000012.50", then 1250, then
        // "00001250".
        DecimalFormat df = new DecimalFormat("000000.00");
        String frameAmount = String.format(Locale.FRANCE, "%08d", Math.round(Double.parseDouble(df.format(this.amount).replaceAll(",", ".")) * 100));

        // Amounts of one million or more need nine digits and are rejected: 1234567.89 gives
        // "123456789".
        if (frameAmount.length() > 8) {
            throw new AmountMaxLengthException();
        }

        // Frame layout: a two-digit POS number, then the eight-digit amount and the response
        // indicator. Next come the payment method, transaction type, currency code, and the
        // private data or the blank filler. The delay and the authorization call follow, then two
        // dots. The POS number 7 gives "07", and values over 99 widen that field.
        return "" + String.format("%02d", this.posNumber) + (frameAmount) + this.reponseIndicatorField.getValue() + this.paymentMethod.getValue() + this.transactionType.getValue() + getCurrencyCode()
                + (getPrivateData() == null ? PRIVATE_DATA_DEFAULT_VALUE : getPrivateData()) + this.delay.getValue() + this.authorizationCall.getValue() + "." + ".";
    }

    @Override
    public String toString() {
        return "PaymentRequest [transactionType=" + transactionType + ", delay=" + delay + ", authorizationCall=" + authorizationCall
                + ", posNumber=" + posNumber + ", amount=" + amount + ", paymentMethod=" + paymentMethod + ", currencyCode=" + currencyCode + ", reponseIndicatorField=" + reponseIndicatorField
                + ", privateData=" + privateData + "]";
    }


}
