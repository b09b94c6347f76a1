package com.calbelia.android.sdk.powapin.core.dataobjects;

/**
 *
 *	Represents a payment application.
 */
public class PowaApplication {
	
	protected String id;
	protected String label;
	protected int position;
	protected String issuer;
	
	protected Object application;
	
	/**
	 * Constructs a new <code>PowaApplication</code> with the given parameters.
	 * 
	 * @param id
	 * 			The application identifier.
	 * @param label	
	 * 			The application label.
	 * @param position
	 * 			The application position in the list of applications.
	 * @param issuer
	 * 			The application issuer name.
	 * @param application
	 * 			The internal application object.
	 */
	public PowaApplication(String id, String label, int position, String issuer, Object application) {
		
		this.id = id;
		this.label = label;
		this.position = position;
		this.issuer = issuer;
		
		this.application = application;
	}
	
	/**
	 * Returns the application identifier.
	 * 
	 * @return The application identifier.
	 */
	public String getIdentifier() {
		return id;
	}
	
	/**
	 * Returns the application label.
	 * 
	 * @return The application label.
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Returns the index of the position in the list of applications.
	 * 
	 * @return The index of the position.
	 */
	public int getIndex() {
		return position;
	}
	
	/**
	 * Returns the application issuer name.
	 * 
	 * @return The application issuer name.
	 */
	public String getIssuer() {
		return issuer;
	}
	
	/**
	 * Returns the internal application object.
	 * 
	 * @return The internal application object.
	 */
	public Object getApplication() {
		return application;
	}
		
}
