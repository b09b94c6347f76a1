package net.drarimex.sdk.tpe.terminalmethods;

/**
 * A way to pay, added to the PaymentManager in order of preference and told apart by its id.
 */
public class TerminalMethod {

	private int id;

	/**
	 * The id is kept as given; nothing here checks that it is unique.
	 */
	public TerminalMethod(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
