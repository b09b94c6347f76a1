/*
 * Holds the payment fields common to Yomani requests and responses. The fields are protected, so
 * the request constructor and the response parser in the subclasses assign them directly rather
 * than through the setters.
 */
package net.drarimex.sdk.tpe.datas;

import net.drarimex.sdk.tpe.enums.PaymentMethod;
import net.drarimex.sdk.tpe.enums.ResponseIndicatorField;

public class YomaniPaymentObject {

    protected int posNumber;
    protected double amount;
    protected PaymentMethod paymentMethod;
    protected String currencyCode;
    /**
     * Read by the response parser to decide whether a 55-character data block is present.
     */
    protected ResponseIndicatorField reponseIndicatorField;
    // TODO : Voir la taille
    protected String privateData;

    public int getPosNumber() {
        return posNumber;
    }

    public void setPosNumber(int posNumber) {
        this.posNumber = posNumber;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Takes a float, which widens to the double field, so values set here carry float precision;
     * the request constructor takes a double instead.
     */
    public void setAmount(float amount) {
        this.amount = amount;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod emittor) {
        this.paymentMethod = emittor;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public ResponseIndicatorField getReponseIndicatorField() {
        return reponseIndicatorField;
    }

    public void setReponseIndicatorField(
            ResponseIndicatorField reponseIndicatorField) {
        this.reponseIndicatorField = reponseIndicatorField;
    }

    public String getPrivateData() {
        return privateData;
    }

    public void setPrivateData(String privateData) {
        this.privateData = privateData;
    }
}
