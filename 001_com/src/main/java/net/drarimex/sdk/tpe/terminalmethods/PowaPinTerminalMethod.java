package net.drarimex.sdk.tpe.terminalmethods;

import android.content.Context;

/**
 * Terminal method holding the context and server settings passed in at construction.
 */
public class PowaPinTerminalMethod extends TerminalMethod {

	private Context context;
	private String serverAdress;
	private String serverUser;
	private String serverpPassword;


	
	public PowaPinTerminalMethod(int id,Context context,String serverAdress,String serverUser, String serverpPassword) {
		super(id);
		this.context = context;
		this.serverAdress = serverAdress;
		this.serverUser = serverUser;
		this.serverpPassword = serverpPassword;
	}

	
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	
	public String getServerAdress() {
		return serverAdress;
	}

	public void setServerAdress(String serverAdress) {
		this.serverAdress = serverAdress;
	}

	public String getServerUser() {
		return serverUser;
	}

	public void setServerUser(String serverUser) {
		this.serverUser = serverUser;
	}

	/**
	 * The getter and setter drop the stray "p" of the field name, so callers see
	 * getServerPassword.
	 */
	public String getServerPassword() {
		return serverpPassword;
	}

	public void setServerPassword(String serverpassword) {
		this.serverpPassword = serverpassword;
	}
	
	
}
