/*
 * Builds and reads the framed byte messages exchanged with a card terminal: each frame starts with
 * STX, ends with ETX followed by an LRC byte, and may carry FS-separated fields. Outgoing frames
 * are static template arrays that setters patch in place and getters finish by recomputing the LRC
 * with addLRC, optionally Base64-encoding the result. Because the getters return the shared
 * template itself rather than a copy, a caller that edits the returned bytes also changes what
 * later calls send. Incoming buffers are classified by getMessageType and getInterpretation from
 * the two identifier bytes after STX, skipping one leading ACK byte if present.
 * getDisplayableMessage turns them into readable text for logging.
 */
package net.alremex.bfi.fluence.api.utils;

import android.util.Base64;

public class Utils {

	/**
	 * Byte indexes into the template arrays below; set_init_level2 writes at the terminal serial
	 * and merchant name offsets, and set_transaction_data_response writes at the amount offset.
	 */
	public static final	int OFFSET_SEQUENCE_NUMBER 		= 3;
	public static final	int OFFSET_TERMINAL_SERIAL_NUMBER 	= 4;
	public static final	int OFFSET_MERCHANT_NAME 		= 41;
	public static final	int OFFSET_TRANSACTION_AMOUNT 		= 18;
	public static final	int OFFSET_TRANSACTION_DATETIME 	= 6;
	
	/**
	 * Codes returned by getMessageType; MSG_TYPE_UNKNOWN covers both an unmatched identifier and a
	 * single byte that is not ACK.
	 */
	public static final int		MSG_TYPE_ACK=0;
	public static final int		MSG_TYPE_UNKNOWN=-1;
	public static final int 	MSG_GET_STATUS=2;
	public static final int 	MSG_INIT_LEVEL2=3;
	public static final int		MSG_STARTPROCESS=4;
	public static final int		MSG_TERMINATE_TRANSACTION=5;
	public static final int		MSG_GET_TRANSACTION=6;
	public static final int		MSG_GO_ONLINE=7;
	public static final int		MSG_COMPLETE_TRANSACTION=8;

	/**
	 * Frame control bytes; the templates below copy these values when the class is initialised.
	 */
	public static byte	ACK	= 0x6;
	public static byte	FS	= 0x1C;
	public static byte	STX	= 0x2;
	public static byte	ETX	= 0x3;

	/** The session cookie shared by the shop and pos services, sent as the Cookie header when set. */
	public static String sessionId;

	public static byte ACK_MSG[] = {ACK};
	public static byte[] msg_reset_1 = {5};
	public static byte[] msg_reset_2 = {STX,0x30,0x30,0x31,0x33,ETX,0x01};

	/**
	 * Init template: STX, identifier and data bytes, an 8-byte terminal field starting at index 4,
	 * a merchant name field, FS, a field byte, ETX and a final LRC byte that getInitLevel2
	 * overwrites each time it is called.
	 */
	static byte[] msg_init_level2 = {STX,
					0x31,0x32,0x31,
					// Terminal ID
					0x32,0x30,0x30,0x34,0x31,0x32,0x33,0x34,
					0x32,0x32,0x32,0x35,0x30,0x45,0x30,0x42,0x38,
					0x43,0x30,0x46,0x30,0x30,0x30,0x46,0x30,0x41,0x30,
					0x30,0x31,0x39,0x37,0x38,0x32,0x30,0x30,0x30,0x30,
					// Merchant name
					0x2D,0x43,0x6F,0x6E,0x6E,0x65,0x63,0x74,0x69,0x6F,0x6E,0x2D,
					0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,
					0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,
					FS,
					0x52,
					ETX,
					0x60,         /* LRC				*/
						    };
	/**
	 * Each template ends with ETX and a 0x00 placeholder that addLRC replaces with the real LRC
	 * before the frame is returned.
	 */
	static byte[] msg_01_start_process = {STX,0x34,0x31,0x31,0x30,0x30,0x35,ETX,0x00};
	static byte[] msg_02_sendStatus = {STX,0x34,0x39,0x31,0x30,ETX,0x00};
	static byte[] msg_01_go_online_response = {STX,0x34,0x36,0x31,0x32,0x39,0x46,0x31,0x43,
							0x39,0x46,0x31,0x45,0x39,0x46,0x33,0x33,0x39,
							0x46,0x33,0x35,0x39,0x46,0x31,0x41,0x39,0x46,
							0x31,0x36,0x39,0x46,0x31,0x35,0x39,0x41,0x30,0x30,ETX,0x00};
	static byte[] msg_02_go_online_response = {STX,0x34,0x36,0x32,0x32,0x39,0x46,0x32,0x31,
							0x39,0x46,0x34,0x31,0x39,0x43,0x30,0x30,0x35,0x46,
							0x32,0x41,0x39,0x46,0x30,0x32,0x39,0x46,0x30,0x33,
							0x39,0x46,0x33,0x39,0x35,0x37,0x30,0x30,ETX,0x00};
	static byte[] msg_03_go_online_response = {STX,0x34,0x36,0x33,0x32,0x35,0x41,0x30,0x30,
							0x35,0x46,0x33,0x34,0x35,0x46,0x32,0x34,0x35,0x46,
							0x32,0x35,0x38,0x34,0x30,0x30,0x39,0x46,0x30,0x39,
							0x39,0x46,0x33,0x36,0x39,0x46,0x33,0x37,ETX,0x00};
	static byte[] msg_04_go_online_response = {STX,0x34,0x36,0x34,0x32,0x39,0x35,0x30,0x30,
							0x39,0x42,0x30,0x30,0x38,0x32,0x30,0x30,0x39,0x46,
							0x33,0x34,0x39,0x46,0x32,0x37,0x39,0x46,0x32,0x36,
							0x39,0x46,0x31,0x30,0x39,0x46,0x30,0x37,			ETX,0x00};
	static byte[] msg_05_go_online_response = {STX,0x34,0x36,0x35,0x30,0x32,0x31,0x30,
							0x30,			ETX,0x00};

	
	/**
	 * The 12 bytes from index 18 (OFFSET_TRANSACTION_AMOUNT) hold the amount field that
	 * set_transaction_data_response overwrites.
	 */
	static byte[] msg_05_send_getTransaction =
			{STX, 0x34, 0x32, 0x31, 0x30, 0x31, 0x32, 0x30, 0x39, 0x31,
			   0x39, 0x31, 0x36, 0x33, 0x33, 0x32,
			   // Amount
			   0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
			   0x32, 0x30, 0x31, FS, FS,
			   0x31, 0x31, 0x32, 0x32, 0x33, 0x33, 0x34, 0x34, FS,
			   0x32, 0x30, 0x30, 0x34, 0x31, 0x32, 0x33, 0x34, 0x39, 0x38,
			   0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31, FS,
			   0x30, 0x30, 0x38, 0x43, 0x44, 0x38, 0x34, 0x30, 0x30, 0x30,
			   0x32, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30,
			   0x30, 0x30, 0x30, 0x30, 0x44, 0x38, 0x34, 0x30, 0x30, 0x30,
			   0x46, 0x38, 0x30, 0x30, FS, FS,
			   0x31, 0x30, FS,
			   0x39, 0x30, FS,
			   0x31, 0x30, 0x30, 0x30, FS,
			   0x35, 0x30, 0x30, 0x30, FS,
			   0x39, 0x46, 0x30, 0x32, 0x30, 0x36, 0x39, 0x46, 0x30, 0x33,
			   0x30, 0x36, FS,
			   0x39, 0x46, 0x33, 0x37, 0x30, 0x34, 0x39, 0x46, 0x31, 0x43,
			   0x30, 0x38, 0x39, 0x46, 0x31, 0x41, 0x30, 0x32, 0x39, 0x41,
			   0x30, 0x33, FS,
			   0x30, FS,
			   ETX, 0x00
				                   };
	
	
	static byte[] msg_01_complete_transaction = {STX,0x34,0x37,0x31,0x32,0x39,0x46,0x31,0x43,
							0x39,0x46,0x31,0x45,0x39,0x46,0x33,0x33,0x39,
							0x46,0x33,0x35,0x39,0x46,0x31,0x41,0x39,0x46,
							0x31,0x36,0x39,0x46,0x31,0x35,0x39,0x41,0x30,0x30,ETX,0x00};
	static byte[] msg_02_complete_transaction = {STX,0x34,0x37,0x32,0x32,0x39,0x46,0x32,0x31,
							0x39,0x46,0x34,0x31,0x39,0x43,0x30,0x30,0x35,0x46,
							0x32,0x41,0x39,0x46,0x30,0x32,0x39,0x46,0x30,0x33,
							0x39,0x46,0x33,0x39,0x35,0x37,0x30,0x30,ETX,0x00};
	static byte[] msg_03_complete_transaction = {STX,0x34,0x37,0x33,0x32,0x35,0x41,0x30,0x30,
							0x35,0x46,0x33,0x34,0x35,0x46,0x32,0x34,0x35,0x46,
							0x32,0x35,0x38,0x34,0x30,0x30,0x39,0x46,0x30,0x39,
							0x39,0x46,0x33,0x36,0x39,0x46,0x33,0x37,ETX,0x00};
	static byte[] msg_04_complete_transaction = {STX,0x34,0x37,0x34,0x32,0x39,0x35,0x30,0x30,
							0x39,0x42,0x30,0x30,0x38,0x32,0x30,0x30,0x39,0x46,
							0x33,0x34,0x39,0x46,0x32,0x37,0x39,0x46,0x32,0x36,
							0x39,0x46,0x31,0x30,0x39,0x46,0x30,0x37,			ETX,0x00};
	static byte[] msg_05_complete_transaction = {STX,0x34,0x37,0x35,0x30,0x30,ETX,0x00};

	// TVR bit descriptions, each followed by its OK/KO rating
	static String[] tabTVR = {
			"Offline data processing was not performed","KO",
			"SDA failed","KO",
			"ICC data missing","KO",
			"Card number appears on hotlist","KO",
			"DDA failed","KO",
			"CDA failed","KO",
			"RFU","KO",
			"RFU","KO",
			"Card and terminal have different application versions","KO",
			"Expired application","KO",
			"Application not yet effective","KO",
			"Requested service not allowed for card product","KO",
			"New card","KO",
			"RFU","KO",
			"RFU","KO",
			"RFU","KO",
			"Cardholder verification was not successful","KO",
			"Unrecognised CVM","KO",
			"PIN try limit exceeded","KO",
			"PIN entry required, but no PIN pad present or not working","KO",
			"PIN entry required, PIN pad present, but PIN was not entered","KO",
			"On-line PIN entered","OK",
			"RFU","KO",
			"RFU","KO",
			"Transaction exceeds floor limit","KO",
			"Lower consecutive offline limit exceeded","KO",
			"Upper consecutive offline limit exceeded","KO",
			"Transaction elected randomly of on-line processing","OK",
			"Merchant forced transaction on-line","OK",
			"RFU","KO",
			"RFU","KO",
			"RFU","KO",
			"Default TDOL Used","KO",
			"Issuer authentication failed","KO",
			"Script processing failed before final Generate AC","KO",
			"Script processing failed after final Generate AC","KO",
			"RFU","KO",
			"RFU","KO",
			"RFU","KO",
			"RFU","KO"
	};

	/**
	 * Patches the shared init template in place, so it must run before getInitLevel2 to take
	 * effect. Each field is zero-filled across its full width and then overwritten with at most 8
	 * (terminal) or 32 (merchant) bytes from getBytes() in the platform charset. Longer input is
	 * truncated. For example, terminal id "1234" sets bytes 4 to 7 and leaves bytes 8 to 11 as
	 * zero. A null argument throws NullPointerException.
	 */
	public static void set_init_level2(String terminalid, String merchantName) {
		byte[] tabTmp=terminalid.getBytes();
		int len=tabTmp.length;
		if (len>8)
			len=8;
		for (int n=0;n<8;n++)
			msg_init_level2[OFFSET_TERMINAL_SERIAL_NUMBER+n]=0;
		for (int n=0;n<len;n++)
			msg_init_level2[OFFSET_TERMINAL_SERIAL_NUMBER+n]=tabTmp[n];
		tabTmp=merchantName.getBytes();
		len=tabTmp.length;
		if (len>32)
			len=32;
		for (int n=0;n<32;n++)
			msg_init_level2[OFFSET_MERCHANT_NAME+n]=0;
		for (int n=0;n<len;n++)
			msg_init_level2[OFFSET_MERCHANT_NAME+n]=tabTmp[n];
	}
	
	static void set_transaction_data_response(String amount, String datetime) {
		byte[] tabTmp=datetime.getBytes();
		int len=tabTmp.length;
		if (len>(10+2))
			len=(10+2);
		// Only the amount is written: it is cut to 12 bytes and placed at offset 18 after the
		// field is cleared. For example, a 5-character amount fills bytes 18 to 22, and bytes 23
		// to 29 stay zero.
		tabTmp=amount.getBytes();
		len=tabTmp.length;
		if (len>(10+2))
			len=(10+2);
		for (int n=0;n<(10+2);n++)
			msg_05_send_getTransaction[OFFSET_TRANSACTION_AMOUNT+n]=0;
		for (int n=0;n<len;n++)
			msg_05_send_getTransaction[OFFSET_TRANSACTION_AMOUNT+n]=tabTmp[n];
	}

	public static String getCompleteTransactionResponseB64(int whichOne) {
		return Base64.encodeToString(getCompleteTransactionResponse(whichOne), Base64.DEFAULT);
	}
	/**
	 * Picks one of five fixed completion frames by number and refreshes its LRC. Any value other
	 * than 1 to 5 leaves selectedTab null, so addLRC throws NullPointerException.
	 */
	public static byte[] getCompleteTransactionResponse(int whichOne){
		byte[] selectedTab=null;
		
		switch (whichOne) {
		case 1:
			selectedTab=msg_01_complete_transaction;
			break;
		case 2:
			selectedTab=msg_02_complete_transaction;
			break;
		case 3:
			selectedTab=msg_03_complete_transaction;
			break;
		case 4:
			selectedTab=msg_04_complete_transaction;
			break;
		case 5:
			selectedTab=msg_05_complete_transaction;
			break;
		}
		addLRC(selectedTab);
		
		return selectedTab;

	}
	
	/**
	 * Same selection as getCompleteTransactionResponse, over the go-online frames; values outside
	 * 1 to 5 end in a NullPointerException from addLRC.
	 */
	public static byte[] getGoOnlineResponse(int whichOne){
		byte[] selectedTab=null;
		
		switch (whichOne) {
		case 1:
			selectedTab=msg_01_go_online_response;
			break;
		case 2:
			selectedTab=msg_02_go_online_response;
			break;
		case 3:
			selectedTab=msg_03_go_online_response;
			break;
		case 4:
			selectedTab=msg_04_go_online_response;
			break;
		case 5:
			selectedTab=msg_05_go_online_response;
			break;
		}
		addLRC(selectedTab);
		
		return selectedTab;
	}
	public static String getGoOnlineResponseB64(int whichOne) {
		return Base64.encodeToString(getGoOnlineResponse(whichOne), Base64.DEFAULT);
	}

	/**
	 * Returns the shared transaction template after recomputing its LRC, so any amount set earlier
	 * by set_transaction_data_response is included in the checksum.
	 */
	public static byte[] getTransactionData(){
		addLRC(msg_05_send_getTransaction);
		return msg_05_send_getTransaction;
	}
	
	public static String getTransactionDataB64() {
		return Base64.encodeToString(getTransactionData(), Base64.DEFAULT);
	}

	/**
	 * Writes 0x30 + msg_id into byte 3 before the LRC is computed. For example, msg_id 2 gives
	 * 0x32 there. Only 0 to 9 keep that byte a single ASCII digit.
	 */
	public static byte[] getStatus(int msg_id){
		msg_02_sendStatus[3]=(byte)(0x30+(byte)msg_id);
		addLRC(msg_02_sendStatus);
		return msg_02_sendStatus;
	}
	
	public static String getStatusB64(int msg_id) {
		return Base64.encodeToString(getStatus(msg_id), Base64.DEFAULT);
	}

	public static byte[] getStartProcess(){
		addLRC(msg_01_start_process);
		return msg_01_start_process;
	}
	public static String getStartProcessB64() {
		return Base64.encodeToString(getStartProcess(), Base64.DEFAULT);
	}

	/**
	 * Only the STX-framed second reset message passes through here; msg_reset_1 is a single byte
	 * with no LRC.
	 */
	public static byte[] getReset(){
		addLRC(msg_reset_2);
		return msg_reset_2;
	}
	
	public static String getResetB64() {
		return Base64.encodeToString(getReset(), Base64.DEFAULT);
	}

	public static String getInitLevel2B64() {
		return Base64.encodeToString(getInitLevel2(), Base64.DEFAULT);
	}
	public static byte[] getInitLevel2(){
		addLRC(msg_init_level2);
		return msg_init_level2;
	}
	/**
	 * The LRC is the XOR of every byte after STX up to and including ETX, stored in the last slot.
	 * For example, {STX, 0x30, ETX, 0} becomes {STX, 0x30, ETX, 0x33} because 0x30 ^ 0x03 = 0x33.
	 * The array is modified and returned as the same object. Arrays shorter than two bytes leave
	 * lrc at 0 or throw on index -1.
	 */
	public static byte[] addLRC(byte bytesToSend[]){
		byte lrc=0;

		//  Start index = 1, to skip STX
		//  Stop before the last byte, which receives the LRC
		for (int i=1 ; i<bytesToSend.length-1 ; i++){
			lrc = (byte) (lrc ^ bytesToSend[i]);
		}
		
		bytesToSend[bytesToSend.length-1] = lrc;
		return bytesToSend;
	}
	
	/**
	 * Wraps a payload as STX, payload, ETX, LRC in a new array of length payload.length + 3. For
	 * example, a 2-byte payload gives 5 bytes, with ETX at index 3 and LRC = p0 ^ p1 ^ ETX at
	 * index 4.
	 */
	public static byte[] formatMessage(byte[] payload){
		byte[] message=new byte[payload.length+3];
		
		//  STX
		message[0] = STX;

		// Add PAYLOAD
		for (int i=0;i<payload.length;i++){
			message[i+1] = payload[i];
		}

		// add ETX
		message[payload.length + 1] = ETX;
	
		// add LRC
		message = addLRC(message);
		
		return message;
	}
	
	/**
	 * Recomputes the LRC over the same range as addLRC and compares it with the last byte; unlike
	 * the other helpers this is an instance method.
	 */
	boolean verifyLRC(byte[] bytesToSend){
		byte lrc=0;

		//  Start index = 1, to skip STX
		//  Stop before the last byte, which holds the LRC
		for (int i=1 ; i<bytesToSend.length-1 ; i++){
			lrc = (byte) (lrc ^ bytesToSend[i]);
		}
		
		if (bytesToSend[bytesToSend.length-1] == lrc)
			return true;
		
		return false;
	}

	/**
	 * A length of 1 is reported as a single control name. Longer buffers are rendered byte by
	 * byte, with control bytes shown as tags and other bytes as characters from the default
	 * charset. The last byte is printed as a decimal number once length exceeds 3, because it is
	 * the LRC; for example, an LRC of 0x60 appears as 96. Control checks come first, so an LRC
	 * equal to a control value is shown as that tag instead.
	 */
	public static String getDisplayableMessage(byte[] buffer, int length){
		if (1 == length){
			if (buffer[0]==ACK)
				return "ACK";
			else if (buffer[0]==5)
				return "ENQ";
			else
				return "Unknown("+(0+buffer[0])+")";
		}
		else {
			String res="";
			for (int i=0;i<length;i++){
				if (buffer[i]==ACK)
					res+="(ACK)";
				else if (buffer[i]==STX)
					res+="<STX>";
				else if (buffer[i]==ETX)
					res+="<ETX>";
				else if (buffer[i]==FS)
					res+="<FS>";
				else if (i==(length-1) && length>3)
					res+=((0+buffer[i]));
				else
					res+= new String(buffer,i,1);
			}
			return res;
		}
	}

	/**
	 * A reply may be preceded by a one-byte ACK. The identifier then sits at index 2, after ACK
	 * and STX, instead of index 1.
	 */
	static int getMessageIdentifierOffset(byte[] buffer){
		if (buffer[0]==ACK)
			return 2;
		else
			return 1;
	}

	
	/**
	 * Returns 1 when the first byte is not STX, assuming a single leading byte such as ACK.
	 */
	static int getMessageStartOffet(byte[] buffer){
		if (buffer[0]==STX)
			return 0;
		else
			return 1;
	}

	/**
	 * Maps a two-character status code, compared case-insensitively, to a label; unknown codes are
	 * returned unchanged.
	 */
	static String getStatusInterp(String b1b2){
		if ("A0".equalsIgnoreCase(b1b2))
			return "(A0 : Card Entry Prompted)";
		else if ("A1".equalsIgnoreCase(b1b2))
			return "(A1 :Smartcard inserted)";
		else if ("A2".equalsIgnoreCase(b1b2))
			return "(A2 :Smartcard remove prompted)";
		else if ("A4".equalsIgnoreCase(b1b2))
			return "(A4 : Card Entry Bypassed)";
		else if ("A6".equalsIgnoreCase(b1b2))
			return "(A6 : Card entry aborted)";
		else if ("A7".equalsIgnoreCase(b1b2))
			return "(A7 : Card swiped)";
		else if ("A8".equalsIgnoreCase(b1b2))
			return "(A8 : Card swiped error)";
		else if ("B0".equalsIgnoreCase(b1b2))
			return "(B0 : Application selection started)";
		else if ("B1".equalsIgnoreCase(b1b2))
			return "(B1 : Application selection completed)";
		else if ("C0".equalsIgnoreCase(b1b2))
			return "(C0 : PIN entry started)";
		else if ("C1".equalsIgnoreCase(b1b2))
			return "(C1 : PIN Entry completed)";
		else if ("C2".equalsIgnoreCase(b1b2))
			return "(C2 : PIN Entry aborted)";
		else if ("D0".equalsIgnoreCase(b1b2))
			return "(D0 : Amount confirmation started)";
		else 
			return b1b2;
	}

	/**
	 * Unknown reason codes come back unchanged, so callers always get a non-null string for a
	 * non-null input.
	 */
	static String getTerminateTransactionExpl(String buff){
		//00  General Failure
		if ("00".equalsIgnoreCase(buff))
			return "(PosMate) General Failure";
		//09 Card Action analysis failure
		else if ("09".equalsIgnoreCase(buff))
			return "(Chip) Card Action analysis failure";
		//10 Completion failure
		else if ("10".equalsIgnoreCase(buff))
			return "(Chip) Completion failure";
		//11 Transaction Terminated
		else if ("11".equalsIgnoreCase(buff))
			return "(EPOS) Transaction Terminated";
		//12 No ATR
		else if ("12".equalsIgnoreCase(buff))
			return "(Chip) No ATR";
		//13 Read Failure  (SWIPE)
		else if ("13".equalsIgnoreCase(buff))
			return "(Swipe) Read Failure";
		//14 Card Remove
		else if ("14".equalsIgnoreCase(buff))
			return "(Chip) Card Remove";
		//15 User cancelled  (PosMate)
		else if ("15".equalsIgnoreCase(buff))
			return "(PosMate) User cancelled";
		//16 No supported applications  (Chip)
		else if ("16".equalsIgnoreCase(buff))
			return "(Chip) No supported applications";
		//17 card blocked  (Chip)
		else if ("17".equalsIgnoreCase(buff))
			return "(Chip) Card blocked";
		//18 read Failure  (Chip)
		else if ("18".equalsIgnoreCase(buff))
			return "(Chip) Read failure";
		else 
			return buff;
	}

	/**
	 * For buffers longer than 3 bytes, the two identifier bytes select the label. Status and
	 * terminate messages also read a two-byte code starting three bytes past the identifier. The
	 * checks are independent ifs, so at most one matches but unmatched identifiers yield an empty
	 * string. Short buffers only distinguish ACK from anything else.
	 */
	public static String getInterpretation(byte[] buffer, int length){
		if ((length>3)){

			String interpretation = "";

			int offset_mi = getMessageIdentifierOffset(buffer);

			// 49
			if (		((buffer[offset_mi] == 0x34) && (buffer[offset_mi+1] == 0x39)) ){
				interpretation += "Status (49) "+getStatusInterp(new String(buffer,offset_mi+3,2));
			}

			// 48
			if (		((buffer[offset_mi] == 0x34) && (buffer[offset_mi+1] == 0x38)) ){
				interpretation += "Terminate Transaction (48) "+getTerminateTransactionExpl(new String(buffer,offset_mi+3,2));
			}

			// 41
			if (		((buffer[offset_mi] == 0x34) && (buffer[offset_mi+1] == 0x31)) ){
				interpretation += "Start Process (41)";
			}

			// 46
			if (		((buffer[offset_mi] == 0x34) && (buffer[offset_mi+1] == 0x36)) ){
				interpretation += "GO_ONLINE";
			}

			// 47
			if (		((buffer[offset_mi] == 0x34) && (buffer[offset_mi+1] == 0x37)) ){
				interpretation += "COMPLETION";
			}

			return interpretation; 
		}
		else{
			if (buffer[0] == ACK)
				return "ACK";
			else
				return "Unknown";
		}
	}

	/**
	 * Returns the raw byte two positions after the identifier start as an int, not a decoded
	 * digit; a one-byte message gives 0.
	 */
	public static int getMessageIdentifier(byte[] message, int length){
		if (length == 1 ){
			return 0;
		}
		else{
			int offset_mi = getMessageIdentifierOffset(message);
			return message[offset_mi+2];
		}
	}

	/**
	 * A single byte counts only if it is ACK; any other single byte falls through to
	 * MSG_TYPE_UNKNOWN. Longer messages are matched on their two identifier bytes after skipping
	 * an optional leading ACK.
	 */
	public static int getMessageType(byte[] message, int length){
		if (length == 1 ){
			if (message[0] == ACK)
				return MSG_TYPE_ACK;
		}
		else{
			int offset_mi = getMessageIdentifierOffset(message);

			// 12
			if (		((message[offset_mi] == 0x31) && (message[offset_mi+1] == 0x32)) ){
				return MSG_INIT_LEVEL2;
			}

			// 49
			if (		((message[offset_mi] == 0x34) && (message[offset_mi+1] == 0x39)) ){
				return MSG_GET_STATUS;
			}

			// 41
			if (		((message[offset_mi] == 0x34) && (message[offset_mi+1] == 0x31)) ){
				return MSG_STARTPROCESS;
			}

			//   48  terminate transaction
			if (		((message[offset_mi] == 0x34) && (message[offset_mi+1] == 0x38)) ){
				return MSG_TERMINATE_TRANSACTION;
			}

			//  42  Transaction Data
			if (		((message[offset_mi] == 0x34) && (message[offset_mi+1] == 0x32)) ){
				return MSG_GET_TRANSACTION;
			}

			//  46  GO_ONLINE
			if (		((message[offset_mi] == 0x34) && (message[offset_mi+1] == 0x36)) ){
				return MSG_GO_ONLINE;
			}

			//  47  complete transaction
			if (		((message[offset_mi] == 0x34) && (message[offset_mi+1] == 0x37)) ){
				return MSG_COMPLETE_TRANSACTION;
			}
		}
		return MSG_TYPE_UNKNOWN;
	}

	/**
	 * Works on the text produced by getDisplayableMessage. It finds "471" at an index above 0,
	 * since a match at the very start is treated as not found. It then looks for the next "<FS>"
	 * tag and approves only if the character right after that tag is '0'. For example,
	 * "<STX>471xx<FS>0..." returns true. A "<FS>" at the very end makes charAt throw
	 * StringIndexOutOfBoundsException.
	 */
	public static boolean analyseComplete1_isApproved(String dsp){
		int offset471=dsp.indexOf("471");
		if (offset471>0){
			dsp=dsp.substring(offset471+3);
			
			offset471=dsp.indexOf("<FS>");
			if (offset471<0)
				return false;
			if (dsp.charAt(offset471+4)=='0')
				return true;
		} else
			return false;
		return false;
	}	
	/**
	 * Renders the first nbBytes of the raw frame with getDisplayableMessage so the approval check
	 * can search its text tags.
	 */
	public static boolean thyron2AdsMessage_complete_transaction_first_msg_isApproved(byte msg[], int nbBytes){
		String dsp = getDisplayableMessage(msg,nbBytes);
		
		return analyseComplete1_isApproved(dsp);
	}
}
