/*
 * Parses a fixed-layout Yomani response frame into the payment fields. setFrame walks the string
 * with a cursor, currentIndex, which getNextSubString and getNextChar read from and advance. The
 * fields must therefore be read in frame order. The cursor is reset at each setFrame call.
 */
package net.drarimex.sdk.tpe.datas;

import java.text.DecimalFormat;
import java.text.ParseException;

import net.drarimex.sdk.tpe.enums.PaymentMethod;
import net.drarimex.sdk.tpe.enums.ResponseIndicatorField;
import net.drarimex.sdk.tpe.enums.YomaniTransactionStatus;

public class YomaniPaymentResponse extends YomaniPaymentObject {

    private YomaniTransactionStatus transactionStatus;
    private String dataResponse;

    private int currentIndex;

    /**
     * Constructor.
     *
     * @param frame
     *            : response frame
     */
    public YomaniPaymentResponse(final String frame) {
        setFrame(frame);
    }

    public YomaniPaymentResponse() {

    }


    public YomaniTransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(YomaniTransactionStatus transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getDataResponse() {
        return dataResponse;
    }

    public void setDataResponse(final String dataResponse) {
        this.dataResponse = dataResponse;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Set the response frame. Used to parse response from the server.
     *
     * @param frame
     *            received
     */
    public void setFrame(final String frame) {
        // Fields are read in this order: a 2-character POS number with whitespace stripped (" 7"
        // gives 7), 1 status character, an 8-digit amount in cents and 1 payment method character.
        // An optional 55-character data block follows, then a 3-character currency code and 10
        // characters of private data.
        currentIndex = 0;
        DecimalFormat df = new DecimalFormat("000000.00");
        this.posNumber = Integer.parseInt(getNextSubString(frame, 2).replaceAll("\\s", ""));
        this.transactionStatus = YomaniTransactionStatus.getTransactionStatus(getNextChar(frame));
        try {
            // The digits are parsed as a whole number of cents: "00001250" gives 12.5. On a parse
            // failure the amount keeps its previous value.
            this.amount = df.parse(getNextSubString(frame, 8)).doubleValue() / (double) 100;
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        this.paymentMethod = PaymentMethod.getPaymentMethod(getNextChar(frame));

        // This parser never sets the indicator, so the block is read unless a caller set NO_FIELD
        // before parsing. When the frame is passed to the constructor, the field is still null and
        // the block is read.
        if (this.reponseIndicatorField != ResponseIndicatorField.NO_FIELD) {
            this.dataResponse = getNextSubString(frame, 55);
        }

        this.currencyCode = getNextSubString(frame, 3);

        // A frame that ends here is tolerated, and privateData then keeps its previous value. A
        // frame that ends at an earlier field throws out of the method.
        try {
            this.privateData = getNextSubString(frame, 10);
        } catch (final StringIndexOutOfBoundsException e) {
            System.out.println("No private data found");
        }
    }

    private String getNextSubString(final String frame, final int length) {
        String result = frame.substring(currentIndex, currentIndex + length);
        currentIndex += length;
        return result;
    }

    private char getNextChar(final String frame) {
        char result = frame.toCharArray()[currentIndex];
        currentIndex++;
        return result;
    }


    @Override
    public String toString() {
        return "PaymentResponse [transactionStatus=" + transactionStatus + ", dataResponse=" + dataResponse + ", posNumber=" + posNumber + ", amount=" + amount + ", paymentMethod=" + paymentMethod
                + ", currencyCode=" + currencyCode + ", reponseIndicatorField=" + reponseIndicatorField + ", privateData=" + privateData + "]";

    }

}
