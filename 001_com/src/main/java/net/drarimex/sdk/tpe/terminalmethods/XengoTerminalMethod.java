package net.drarimex.sdk.tpe.terminalmethods;

import android.content.Context;

/**
 * Terminal method paying through a Xengo Bluetooth POS, relayed by the Fluence shop, update and
 * pos services. The context must be an Activity. Both server urls end with "/".
 */
public class XengoTerminalMethod extends TerminalMethod {

	/**
	 * Typed as Context, but the class comment requires an Activity; it is held for as long as this
	 * method is.
	 */
	private Context context;
	private String serverUrl;
	private String updateServerUrl;
	private String userId;
	private String terminalId;
	private String authenticationCode;
	private String merchantRef;

	public XengoTerminalMethod(int id, Context context, String serverUrl, String updateServerUrl, String userId,
			String terminalId, String authenticationCode, String merchantRef) {
		super(id);
		this.context = context;
		// Both urls must end with "/", as the tests' ".../shop/" and ".../update/" do.
		this.serverUrl = serverUrl;
		this.updateServerUrl = updateServerUrl;
		this.userId = userId;
		this.terminalId = terminalId;
		this.authenticationCode = authenticationCode;
		this.merchantRef = merchantRef;
	}

	public Context getContext() {
		return context;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getUpdateServerUrl() {
		return updateServerUrl;
	}

	public String getUserId() {
		return userId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public String getAuthenticationCode() {
		return authenticationCode;
	}

	public String getMerchantRef() {
		return merchantRef;
	}
}
