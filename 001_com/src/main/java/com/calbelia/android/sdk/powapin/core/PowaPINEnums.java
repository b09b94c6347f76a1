package com.calbelia.android.sdk.powapin.core;

public class PowaPINEnums {

	/**
	 * PHASE 0 :
	 * The base class of the results of the various server operations for transaction processing
	 */
	public enum BaseServerResult {
		
		/**
		 * The network functionality on the phone is not available.
		 */
		NETWORK_CONNECTION_NOT_AVAILABLE(1),
		
		/**
		 * The host os not available.
		 */
		HOST_CONNECTION_NOT_AVAILABLE(2),
		
		/**
		 * Timeout occurred during communication with the primary server.
		 */
		CONNECTION_TIMEOUT(3),
		
		/**
		 * The incoming message is not formatted correctly.
		 */
		MESSAGE_FORMAT(4);
		
		private int value;
		
		private BaseServerResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};
	
	/**
	 * PHASE 1 : 
	 * The result of the initializePED() phase.
	 */
	public  enum PEDInitResult {
	
		/**
		 * The intialization is completed.
		 */
		COMPLETED((byte) 0x00),
		
		/**
		 * The intialization is not completed.
		 */
		NOT_COMPLETED((byte) 0x01);

		private byte value;

		private PEDInitResult(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	};
	
	/**
	 * The result of a PowaPED firmware update.
	 */
	public enum FirmwareUpdateResult {
		
		/**
		 * The firmware update has completed successfully.
		 */
		SUCCESSFUL((byte) 0x00),
		
		/**
		 * The checksum of the firmware did not match.
		 */
		CHECKSUM_FAILED((byte) 0x01),
		
		/**
		 * The firmware update has timed out.
		 */
		TIMEOUT((byte) 0x02),
		
		/**
		 * The firmware update was not completed.
		 */
		UPDATE_NOT_COMPLETED((byte) 0x03),
		
		/**
		 * The device has disconnected during the firmware update.
		 */
		DEVICE_DISCONNECTED((byte) 0x04);

		private byte value;

		private FirmwareUpdateResult(byte value) {
			this.value = value;
		}

		public static FirmwareUpdateResult valueOf(byte value) {
			for (FirmwareUpdateResult type : FirmwareUpdateResult.values()) {
				if (type.getValue() == value)
					return type;
			}

			return null;
		}

		public byte getValue() {
			return value;
		}
	};
	
	/**
	 * The result of an initialization.
	 */
	public enum InitializedResult {
		
		/**
		 * The initialization has completed successfully.
		 */
		SUCCESSFUL((byte) 0x01),
		
		/**
		 * The initialization has failed.
		 */
		ERROR((byte) 0x00);

		private byte value;

		private InitializedResult(byte value) {
			this.value = value;
		}

		public static InitializedResult valueOf(byte value) {
			for (InitializedResult type : InitializedResult.values()) {
				if (type.getValue() == value)
					return type;
			}

			return null;
		}

		public byte getValue() {
			return value;
		}
	};
	
	/**
	 * PHASE 2 :
	 * The connection state of the PED.
	 */
	public enum ConnectionResult {

		DISCONNECTED((byte) 0x00), CONNECTED((byte) 0x01), ERROR((byte) 0x02);

		private byte value;

		private ConnectionResult(byte value) {
			this.value = value;
		}

		public static ConnectionResult valueOf(byte value) {
			for (ConnectionResult type : ConnectionResult.values()) {
				if (type.getValue() == value)
					return type;
			}

			return null;
		}

		public byte getValue() {
			return value;
		}
	};

	/**
	 * The operations which the PowaPIN supports. 
	 */
	public enum Operation {
		
		/**
		 * The oepration of reading the card.
		 */
		READ_CARD,
		/**
		 * The operation of sale.
		 */
		SALE,
		/**
		 * The operation of refund.
		 */
		REFUND,
		/**
		 * The operation of cancellation.
		 */
		CANCELLATION
	};
	
	/**
	 * The types of payloads exchanged with the server.
	 */
	public enum PayloadType {
		
		/**
		 * A payload for an online authorisation.
		 */
		ONLINE_AUTHORISATION,
		/**
		 * A payload for a completion advice.
		 */
		COMPLETITION_ADVICE
	};

	/**
	 * PHASE 3 :
	 * The types of results which can be received after operation approval 
	 * 
	 */
	public enum TransactionResult {
		
		/**
		 * The online authorization was approved along with the approval of the user, 
		 * if required.
		 */
		APPROVED(new byte[] { 0x00, 0x00 }, (byte) 0x00),
		
		/**
		 * The online authorization was declined.
		 */
		CARD_DECLINED(new byte[] {}, (byte) 0x01),
		
		/**
		 * The costumer cancelled the (No CVM) operation on the PowaPIN Device directly.
		 */
		COSTUMER_CANCELLED(new byte[] {}, (byte) 0x02),
		
		/**
		 * The operation was not completed sucessfully.
		 */
		MALFUNCTION(new byte[] {}, (byte) 0x03),
		
		/**
		 * The operation was declined by external reasons (like fraud database).
		 */
		DECLINED(new byte[] {}, (byte) 0x04),
		
		/**
		 * The total time of reading the card outside the card autherization was
		 * over a specific timeout.
		 */
		AUTHORISATION_TIMEOUT(new byte[] {}, (byte) 0x05),
		
		/**
		 * An unrecoverable transaction error occurred during the transaction processing.
		 */
		UNABLE_TO_COMPLETE(new byte[] {}, (byte) 0x06);

		private final byte[] result;
		private final byte value;

		private TransactionResult(byte[] result, byte value) {
			this.result = result;
			this.value = value;
		}

		public static TransactionResult getResult(byte value) {
			for (TransactionResult r : TransactionResult.values()) {
				if (r.value == value)
					return r;
			}
			return null;
		}

		public byte[] getResult() {
			return result;
		}
	};

	/**
	 * PHASE 3 :
	 * The types of errors which are possible during autherization of server operations.
	 */
	public enum ServerResult {
		
		/**
		 *  The operation phase with the server has sucessfully completed.
		 */
		SUCCESSFUL(0),
		
		/**
		 * The network functionality on the phone is not available.
		 */
		NETWORK_CONNECTION_NOT_AVAILABLE(1),
		
		/**
		 * The host os not available.
		 */
		HOST_CONNECTION_NOT_AVAILABLE(2),
		
		/**
		 * Timeout occurred during communication with the primary server.
		 */
		CONNECTION_TIMEOUT(3),
		
		/**
		 * The incoming message is not formatted correctly.
		 */
		MESSAGE_FORMAT(4);
		private int value;

		private ServerResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	/**
	 * PHASE 3 :
	 * The types of errors which are possible during autherization of server operations.
	 */
	public enum LoginServerResult {
		
		/**
		 *  The operation phase with the server has sucessfully completed.
		 */
		SUCCESSFUL(0),
		
		/**
		 * The network functionality on the phone is not available.
		 */
		NETWORK_CONNECTION_NOT_AVAILABLE(1),
		
		/**
		 * The host os not available.
		 */
		HOST_CONNECTION_NOT_AVAILABLE(2),
		
		/**
		 * Timeout occurred during communication with the primary server.
		 */
		CONNECTION_TIMEOUT(3),
		
		/**
		 * The incoming message is not formatted correctly.
		 */
		MESSAGE_FORMAT(4),
		
		/**
		 * The provided login credentials are not correct.
		 */
		INVALID_LOGIN(5);
		
		private int value;

		private LoginServerResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};
	
	/**
	 * The types of errors which are possible during a transaction progress.
	 */
	public enum TransactionError {
			
		/**
		 * The current applicative state does not allow that type of processing.
		 */
		PROCESS_NOT_ALLOWED(1),
		
		/**
		 * The incoming message is not formatted correctly.
		 */
		MESSAGE_FORMAT_ERROR(2),
		
		/**
		 * The costumer or the merchant cancelled or declained a no CVM transaction 
		 * without the need of authorizarion from the online server.
		 */
		CANCELLED_OR_DECLINED(3),
		
		/**
		 * There was a timeout in different phases of the operation where some user
		 * interaction is required. 
		 */
		USER_TIMEOUT(4),
		
		/**
		 * The cards was not accepted for this operation either due to communication error,
		 * ICC error or applet error.
		 */
		CARD_NOT_ACCEPTED(5),
		
		/**
		 * System malfuction within the PowaPIN device.
		 */
		SYSTEM_MALFUNCTION(6),
		
		/**
		 * Intra-process timeout occured.
		 */
		TIMEOUT(7),
		
		/**
		 * The device has disconnected during the operation.
		 */
		DEVICE_CONNECTION_NOT_AVAILABLE(8);
		
		private int value;

		private TransactionError(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	};
	
	/**
	 * The Cardholer Verification Method which the callee can overwrite or not.
	 */
	public enum CvmControl {
		
		/**
		 * Direct call to the applet specific verification method.
		 * No need for further sub-calls.
		 */
		DO_NOT_OVERWRITE(0),
		
		/**
		 * Force the payment applet to use PIN (PIN_ENCIPHERATION) as cvm,
		 * but not if the no chip was detected.
		 */
		FORCE_PIN(1),
		
		/**
		 * Force the payment applet to use the default signature as cvm,
		 * but not if the no chip was detected.
		 */
		FORCE_SIGNATURE(2);
		
		private int value;

		private CvmControl(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	};

	/**
	 * The prompt messages which the applet will inform the SDK as user feedback.
	 */
	public enum PromptMessage {
	
		/**
		 * The applet is waiting for the card to be present on the PED.
		 */
		PRESENT_CARD((byte) 0x00),
		
		/**
		 * The card should be swiped.
		 */
		CARD_SWIPE((byte) 0x01),
		
		/**
		 * Both the card and the PowaPIN should be inserted in order to start
		 * the operation.
		 */
		CARD_ICC((byte) 0x02),
		
		/**
		 * A dialog to the costumer for entering the pin is needed.
		 */
		INSERT_PIN((byte) 0x03),
	
		/**
		 * The transaction was approved by the issuer.
		 */
		TRANSACTION_APPROVED((byte) 0x04),
		
		/**
		 * A communication error occurred at the end of the transaction.
		 */
		COMMUNICATION_ERROR((byte) 0x05),
	
		/**
		 * The operation was cancelled by the user during the card autherization.
		 */
		OPERATION_CANCELED((byte) 0x06),
	
		/**
		 * The transaction has timed out or the User has requested to cancel the process.
		 */
		OPERATION_TIMEOUT((byte) 0x07),
	
		/**
		 * The transaction has been declined from the issuer
		 */
		TRANSACTION_DECLINED((byte) 0x08),
	
		/**
		 * The operation of reading card has started.
		 */
		READING_CARD((byte) 0x09),
		
		/**
		 * The card is about to be removed from the payment flow (during confirmation phase).
		 */
		REMOVE_CARD_NOT_ACCEPTED((byte) 0x0A),
		
		/**
		 * Input of the last PIN try.
		 */
		PIN_LAST_TRY((byte) 0x0B),
		
		/**
		 * The entered PIN does not match the original one.
		 */
		PIN_INCORRECT((byte) 0x0C),
		
		/**
		 * The PIN has been entered successfully .
		 */
		PIN_OK((byte) 0x0D),
		
		/**
		 * The card can be removed (after approved and values updated).
		 */
		REMOVE_CARD_APPROVED((byte) 0x0E),
		
		/**
		 * The card can be removed (after declined ) only during REFUND/SALE operations.
		 */
		REMOVE_CARD_DECLINED((byte) 0x0F),
		
		/**
		 * The card can be removed (after canceled) only during CANCELLATION operation.
		 */
		REMOVE_CARD_CANCELLED((byte) 0x10),
		
		/**
		 * Updating local data is in progress, please wait.
		 */
		UPDATING_LOCAL_DATA((byte) 0x11),
	
		/**
		 * The card is inserted in the device incorrectly.
		 */
		REMOVE_CARD_ICC_ERROR((byte) 0x12),
		
		/**
		 * The user must confirm on the device if the input amount is correct (for SALE operation).
		 */
		OPERATION_AMOUNT_CONFIRMATION_SALE((byte) 0x13),
		
		/**
		 * The user must confirm on the device if the input amount is correct  (for REFUND operation).
		 */
		OPERATION_AMOUNT_CONFIRMATION_REFUND((byte) 0x14),
		
		/**
		 * The user must confirm on the device if the input should be canceled.
		 */
		OPERATION_CANCELATION_CONFIRMATION((byte) 0x15),
	
		/**
		 * Remove the card upon timeout from approved state (the card is updated, but the transaction is not finalized yet)
		 */
		REMOVE_CARD((byte) 0x16),
		
		/**
		 * Notification message after a Server confirmation, the user has to wait for an operation that needs to take place on the device.
		 */
		PLEASE_WAIT((byte) 0x17),
		
		/**
		 * A transaction failed at the end of the process, please try again from the beginning.
		 */
		TRY_AGAIN((byte) 0x18),
		
		/**
		 * The communication at the end of the transaction has failed, please retry by selecting an operation on the Merchant
		 */
		COMMUNICATION_PROBLEM_OK_RETRY((byte) 0x19);
		
		private byte value;
		
		private PromptMessage(byte value) {
			this.value = value;
		}

		public static PromptMessage get(byte index)
		{
			for (PromptMessage m : PromptMessage.values()) {
				if (index == m.getValue())
					return m;
			}
			return null;
		}

		public byte getValue() {
			return value;
		}

	};

}
