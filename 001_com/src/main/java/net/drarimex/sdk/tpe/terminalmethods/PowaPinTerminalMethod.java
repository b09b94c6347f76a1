/*
 * Terminal method holding an Android Context plus a server address, user and password, alongside
 * the id passed to the TerminalMethod constructor. The constructor sets all four, and setters can
 * replace each one.
 */
package net.drarimex.sdk.tpe.terminalmethods;

import android.content.Context;

public class PowaPinTerminalMethod extends TerminalMethod {

	private Context context;
	private String serverAdress;
	private String serverUser;
	private String serverPassword;


	
	/**
	 * Passes id to the TerminalMethod constructor and stores the other arguments as given, without
	 * checks, so null values are kept.
	 */
	public PowaPinTerminalMethod(int id,Context context,String serverAdress,String serverUser, String serverPassword) {
		super(id);
		this.context = context;
		this.serverAdress = serverAdress;
		this.serverUser = serverUser;
		this.serverPassword = serverPassword;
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

	public String getServerPassword() {
		return serverPassword;
	}

	public void setServerPassword(String serverPassword) {
		this.serverPassword = serverPassword;
	}
	
	
}
