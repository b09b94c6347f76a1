package com.calbelia.android.sdk.powapin.core.dataobjects;

/**
 *
 * 	Represents a PowaTransaction.
 */
public class PowaTransaction {
	
	protected String identifier;
	protected String operation;
	
	protected int amount;
	
	protected String date;
	protected String time;
	
	protected String maskedPan;
	protected String cardScheme;
	
	protected String transactionType;
	protected String productDescription;
	
	protected String latitude;
	protected String longitude;
	
	protected int refundableAmount;
	protected int originalAmount;
	
	/**
	 * Constructs a new <code>PowaTransaction</code> with the given parameters.
	 * 
	 * @param identifier
	 * 			The PowaTransaction identifier.
	 * @param operation
	 * 			The PowaTransaction operation.
	 * @param amount
	 * 			The PowaTransaction amount.
	 * @param date
	 * 			The PowaTransaction date.
	 * @param time
	 * 			The PowaTransaction time.
	 * @param maskedPan
	 * 			The PowaTransaction masked pan.
	 * @param cardScheme
	 * 			The PowaTransaction card scheme.
	 * @param transactionType
	 * 			The PowaTransaction transaction type.
	 * @param productDescription
	 * 			The PowaTransaction product description.
	 * @param latitude
	 * 			The PowaTransaction latitude.
	 * @param longitude
	 * 			The PowaTransaction longitude.
	 * @param refundableAmount
	 * 			The PowaTransaction refundable amount.
	 * @param originalAmount
	 * 			The PowaTransaction original amount.
	 */
	public PowaTransaction(String identifier, String operation, int amount, String date, String time, String maskedPan, String cardScheme, String transactionType, String productDescription, String latitude, String longitude, int refundableAmount, int originalAmount) {
		
		this.identifier = identifier;
		this.operation = operation;
		this.amount = amount;
		this.date = date;
		this.time = time;
		this.maskedPan = maskedPan;
		this.cardScheme = cardScheme;
		this.transactionType = transactionType;
		this.productDescription = productDescription;
		this.latitude = latitude;
		this.longitude = longitude;
		this.refundableAmount = refundableAmount;
		this.originalAmount = originalAmount;
		
	}
	
	/**
	 * Returns the PowaTransaction identifier.
	 * 
	 * @return The PowaTransaction identifier.
	 */
	public String getIdentifier() {
		return identifier;
	}
	
	/**
	 * Returns the PowaTransaction operation.
	 * 
	 * @return The PowaTransaction operation.
	 */
	public String getOperation() {
		return operation;
	}
	
	/**
	 * Returns the PowaTransaction amount.
	 * 
	 * @return The PowaTransaction amount.
	 */
	public int getAmount() {
		return amount;
	}
	
	/**
	 * Returns the PowaTransaction date.
	 * 
	 * @return The PowaTransaction date.
	 */
	public String getDate() {
		return date;
	}
	
	/**
	 * Returns the PowaTransaction time.
	 * 
	 * @return The PowaTransaction time.
	 */
	public String getTime() {
		return time;
	}
	
	/**
	 * Returns the PowaTransaction masked pan.
	 * 
	 * @return The PowaTransaction masked pan.
	 */
	public String getMaskedPan() {
		return maskedPan;
	}
	
	/**
	 * Returns the PowaTransaction card scheme.
	 * 
	 * @return The PowaTransaction card scheme.
	 */
	public String getCardScheme() {
		return cardScheme;
	}
	
	/**
	 * Returns the PowaTransaction transaction type.
	 * 
	 * @return The PowaTransaction transaction type.
	 */
	public String getTransactionType() {
		return transactionType;
	}
	
	/**
	 * Returns the PowaTransaction product description.
	 * 
	 * @return The PowaTransaction product description.
	 */
	public String getProductDescription() {
		return productDescription;
	}
	
	/**
	 * Returns the PowaTransaction latitude.
	 * 
	 * @return The PowaTransaction latitude.
	 */
	public String getLatitude() {
		return latitude;
	}
	
	/**
	 * Returns the PowaTransaction longitude.
	 * 
	 * @return The PowaTransaction longitude.
	 */
	public String getLongitude() {
		return longitude;
	}
	
	/**
	 * Returns the PowaTransaction refundable amount.
	 * 
	 * @return The PowaTransaction refundable amount.
	 */
	public int getRefundableAmount() {
		return refundableAmount;
	}
	
	/**
	 * Returns the PowaTransaction original amount.
	 * 
	 * @return The PowaTransaction original amount.
	 */
	public int getOriginalAmount() {
		return originalAmount;
	}

}
