package net.alremex.bfi.fluence.api;

import android.util.Log;

/**
 * This class is a DTO used to send user credentials to the Fluence SDK.
 */
public class Credentials {
	
	private static final String LOG_PREFIX = "CREDENTIALS:";

    private static final String TAG = "net.alremex.bfi.fluence.api";

	/** User ID */
	protected String userId;
	
	/** Terminal Info */
	protected String terminalId;
	
	/** User defined password */
	protected String password;
	
	/** Seed */
	protected String seed;
	
	/** TnA ticket */
	protected Boolean tnaTicket;
	
	/**
	 * Leaves password unset, so it stays null unless setPassword is called, while userId,
	 * terminalId and seed start empty and tnaTicket starts false.
	 */
	public Credentials() {
		Log.d(TAG, LOG_PREFIX + "Credentials()");
		userId = "";
		terminalId = "";
		seed = "";
		tnaTicket = false;
	}

	/**
	 * Credentials constructor
	 * @param userId : User Id to use to The application
	 * @param terminalId : The terminal ID
	 * @param tnaTicket : Time and attendance ticket
	 */
	public Credentials(String userId, String terminalId, Boolean tnaTicket) {
		// Delegates to the no-argument constructor first, so the defaults apply and the debug line
		// is logged before the given values overwrite them.
		this();
		this.userId = userId;
		this.terminalId = terminalId;
		this.tnaTicket = tnaTicket;
	}

	/**
	 * Credentials constructor with a seed
	 * @param userId : User Id to use to The application
	 * @param terminalId : The terminal ID
	 * @param tnaTicket : Time and attendance ticket
	 * @param seed : Seed
	 */
	public Credentials(String userId, String terminalId, Boolean tnaTicket, String seed) {
		// Builds through the three-argument constructor, so password still stays null here.
		this(userId, terminalId, tnaTicket);
		this.seed = seed;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getTnaTicket() {
		return tnaTicket;
	}

	public void setTnaTicket(Boolean tnaTicket) {
		this.tnaTicket = tnaTicket;
	}

	public String getSeed() {
		return seed;
	}

	public void setSeed(String seed) {
		this.seed = seed;
	}
}
