/*
 * Static fields shared across the API: string keys, device name and MAC-address prefixes,
 * connection timing values and the Bluetooth service UUID.
 */
package net.alremex.bfi.fluence.api.utils;

import java.util.UUID;

public class Constants {
	/**
	 * These two keys are not final, so any code can reassign them at runtime.
	 */
	public static String SERVER_URL_1 = "server_url_1";
	public static String SERVER_URL_2 = "server_url_2";
	
	public static final String TERMINAL_ID = "terminalId";
	public static final String MERCHANT_NAME = "merchantName";
	public static final String COMMAND_LINE = "commandLine";
	public static final String TERMINAL = "terminal";
	public static final String SEAL = "seal";
	public static final String STATUS = "status";
	
	
	public final static String THYRON_MAC_ADDRESS_PREFIX = "00:12:6f";
	public final static String THYRON_NAME_PREFIX = "PosMate"; 	
	public final static String XENGO_MAC_ADDRESS_PREFIX = "00:07:80";
	public final static String XENGO_NAME_PREFIX = "XENGO"; 	
	
	/**
	 * Written as 1 * 1000, so the value is 1000; the unit is set by whatever reads it.
	 */
	public final static int THYRON_CONNECTION_SEND_FIRST_MESSAGE_DELAY = 1 * 1000;
	public final static int THYRON_CONNECTION_DELAY = 5;
	
	/**
	 * The standard Bluetooth Serial Port Profile UUID, used to open RFCOMM serial sockets.
	 */
	public static final UUID BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
