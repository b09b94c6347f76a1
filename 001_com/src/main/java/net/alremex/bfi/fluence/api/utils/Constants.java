/*
 * Holds the shared string keys, device-matching prefixes, connection timing values and the
 * Bluetooth serial-port UUID used across the utils package.
 * BluetoothUtils.isBluetoothDeviceAThyron reads the two Thyron prefixes below to decide whether a
 * paired device qualifies.
 */
package net.alremex.bfi.fluence.api.utils;

import java.util.UUID;

/*************************************************************************
 * 	The Constants class holds the shared keys, prefixes and values
 *
 *
 *************************************************************************/
public class Constants
{
    public static String SERVER_SET_COMMAND_URL = "server_setCmd_url";
    public static String SERVER_GET_COMMAND_URL ="server_getCmd_url";
    public static String SERVER_SET_RESULT_DOWNLOAD_URL ="server_setResultDL_url";
    public static String SERVER_GET_DOWNLOAD_URL ="server_getDL_url";

    public static final String TERMINAL_ID              = "terminalId";
    public static final String MERCHANT_NAME            = "merchantName";
    public static final String COMMAND_LINE             = "commandLine";
    public static final String TERMINAL                 = "terminal";
    public static final String SEAL                     = "seal";
    public static final String STATUS                   = "status";
    public static final String NUMBER_BLOCKS_DOWNLOAD   = "numBlock";
    public static final String RESPONSE                 = "reponse";

    /** A Thyron PAIRED device has a MAC or LONG address starting with "00:12:6f" */
    public static final String	THYRON_MAC_ADDRESS_PREFIX		=	"00:12:6f";
    /**
     * Matched case-insensitively by isBluetoothDeviceAThyron, which lowercases both sides, and a
     * name match alone is enough even when the MAC prefix differs. For example, "POSMATE 1234"
     * becomes "posmate 1234" and starts with "posmate", so it matches.
     */
    public static final String	THYRON_NAME_PREFIX				=	"PosMate";
    public static final String	XENGO_MAC_ADDRESS_PREFIX		=	"00:07:80";
    public static final String	XENGO_NAME_PREFIX				=	"XENGO";   

    public static final int THYRON_CONNECTION_SEND_FIRST_MESSAGE_DELAY = 1000;
    public static final int THYRON_CONNECTION_DELAY = 5;

    /** UUID of the Bluetooth serial port profile. */
    public static final UUID   	BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
