/*
 * Opens a Bluetooth RFCOMM link to a paired payment terminal whose name ends with the terminal id
 * held in the credentials. btConnect fetches the adapter, then prepareBTConnection picks a device
 * from the bonded set, createBluetoothSocket builds the socket and finalizeBTConnection connects
 * it and sets isConnected. Each status change or failure is reported through
 * EventManager.fireEvent with channel 1, a Fluence status, a reason string and a level. The chosen
 * device stays cached in a field, so later connects skip the search.
 */
package net.alremex.bfi.fluence.api.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.alremex.bfi.fluence.api.Credentials;
import net.alremex.bfi.fluence.api.Fluence;
import net.alremex.bfi.fluence.api.utils.Constants;
import net.alremex.bfi.fluence.api.utils.StringUtils;

/**
 * Bluetooth Facility to connect a POS device.
 *
 */
 public class POSClient {

	private static final String TAG = "net.alremex.bfi.fluence.api";
	private static final String LOG_PREFIX = "POSCLIENT:";

	/**
	 * Set by prepareBTConnection and reused by every later btConnect; reset to null when the
	 * selected device fails the terminal id check.
	 */
	private BluetoothDevice device = null;
	private BluetoothSocket btSocket = null;
	private BluetoothAdapter adapter = null;
	private EventManager eventManager = null;
	private Credentials credentials = null;

	/**
	 * Written only by finalizeBTConnection and setConnected; btDisconnect leaves it unchanged.
	 */
	private boolean isConnected;

	public POSClient(EventManager eventManager, Credentials credentials) {
		super();

		// Credentials must not be null, since getTerminalId is called here and again in
		// checksTerminal.
		Log.d(TAG, LOG_PREFIX + "POSClient() : Constructor fot the terminal id : " + credentials.getTerminalId());

		this.eventManager = eventManager;

		this.credentials = credentials;

		this.isConnected = false;
	}	
	
	/**
	 * Returns the btSocket field as it stands after the attempt: the new socket when connect
	 * succeeded, null when connect failed, otherwise whatever the field held before.
	 */
	public BluetoothSocket btConnect() throws Exception {
		Log.d(TAG, LOG_PREFIX + "btConnect()");

		if (adapter == null) {
			// The adapter is fetched once and kept for later calls.
			adapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (adapter.isEnabled()) {

			boolean connectionIsReady = prepareBTConnection();

			if (connectionIsReady && device != null) {
				Log.d(TAG, LOG_PREFIX + "btConnect() : device is " + device);
				btSocket = createBluetoothSocket(device);

				Log.d(TAG, LOG_PREFIX + "btConnect() : btSocket is " + btSocket);

				if (btSocket != null) {

					// A failed connect clears the field so the caller receives null rather than an
					// unconnected socket.
					if (!finalizeBTConnection()) {
						btSocket = null;
					}
				}
			}
		} else {
			Log.d(TAG, LOG_PREFIX + "btConnect() : BLUETOOTH IS NOT ACTIVATED");
			eventManager.fireEvent(1, 
					Fluence.NOT_CONNECTED, 
						"BLUETOOTH_NOT_ACTIVATED", Fluence.ERROR_LEVEL);
		}

		return btSocket;
	}

	public void btDisconnect() {

		Log.w(TAG, LOG_PREFIX + "btDisconnect():btSocket = " + btSocket);

		try {
			// The DISABLED event fires only when a socket existed and close did not throw; if
			// close throws, the field keeps the old socket.
			if (btSocket != null) {				
				btSocket.close();
				btSocket = null;
				
				eventManager.fireEvent(1, 
						Fluence.DISABLED, 
							null, -1);
			}
		} catch (Exception e) {
			Log.e(TAG, LOG_PREFIX + "btDisconnect():Error while closing ["+e+"]");
		}
	}

	public BluetoothSocket getBtSocket() {
		return btSocket;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public String getDeviceName() {
		// Valid only after a device has been selected, otherwise device is null.
		return device.getName();
	}

	/**
	 * Lets callers change the flag without touching the socket.
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/* PRIVATE METHODS */
	private boolean prepareBTConnection() {

		Log.v(TAG, LOG_PREFIX +"prepareBTConnection()");

		boolean result = false;

		// Discovery is cancelled first because an ongoing scan slows Bluetooth socket connections
		// on Android.
		adapter.cancelDiscovery();
		
		// CONNECTING is fired on every attempt, including when a cached device skips the search.
		eventManager.fireEvent(1,
				Fluence.CONNECTING, null, -1);

		if (device == null) {
			Set<BluetoothDevice> devices = getPairedThyronDevices();

			Log.v(TAG, LOG_PREFIX + "prepareBTConnection():Devices : " + devices);

			/* Searching POS devices */
			if (devices.size() > 0) {
				Log.i(TAG, LOG_PREFIX + ":prepareBTConnection():Matching device found ["
						+ devices.size() + "]");

				/* LOGS */
				Object[] posDevices = devices.toArray();

				for (int i = 0; i < posDevices.length; i++) {
					BluetoothDevice concernedDevice = (BluetoothDevice) posDevices[i];
					logBluetoothDevice(TAG, concernedDevice);
				}

				// HashSet order is unspecified, so the first element is only a fallback; the loop
				// replaces it with the first device whose name ends with the terminal id. With
				// names PosMate-11111111 and XENGO-22222222 and terminal id 22222222, the second
				// is chosen. If none match, the fallback fails the check below and is discarded.
				device = (BluetoothDevice) posDevices[0];

				for (int i = 0; i < posDevices.length; i++) {
					if (checksTerminal(((BluetoothDevice) posDevices[i]).getName())) {
						device = (BluetoothDevice) posDevices[i];
						break;
					}
				}

				Log.d(TAG, LOG_PREFIX + "prepareBTConnection():"+ "Selected Device name = " + device.getName());

				if (checksTerminal(device.getName())) {
					result = true;
					
				} else {
					Log.e(TAG, LOG_PREFIX + "prepareBTConnection(): Invalid device found ! ");
					device = null;
					
					eventManager.fireEvent(1, 
							Fluence.NOT_CONNECTED, 
								"INVALID_DEVICE", Fluence.ERROR_LEVEL);
				}
			} else {
				Log.e(TAG, LOG_PREFIX + "prepareBTConnection(): No paired device found !");
				
				eventManager.fireEvent(1, 
						Fluence.NOT_CONNECTED, 
							"NO_PAIRED_DEVICE_FOUND", Fluence.ERROR_LEVEL);
			}
		} else {
			// A cached device is trusted without repeating the name or id checks.
			result = true;
		}

		Log.d(TAG, LOG_PREFIX + "prepareBTConnection(): Result =  " + result);

		return result;
	}

	private boolean finalizeBTConnection() {

		Log.v(TAG, LOG_PREFIX + "finalizeBTConnection()");

		// Reset first so any failure path returns false.
		isConnected = false;
		
		try {

			Log.d(TAG, LOG_PREFIX + "finalizeBTConnection():Connecting to " + btSocket
					+ "[" + btSocket.isConnected() + "]");

			// Blocks until the link is up or an IOException is thrown.
			btSocket.connect();

			Log.d(TAG, LOG_PREFIX + "finalizeBTConnection():Connected");

			Log.d(TAG, LOG_PREFIX + "finalizeBTConnection():Read status for " + btSocket
					+ "[" + btSocket.isConnected() + "]");

			if (btSocket.isConnected()) {		
				isConnected = true;				
			}

		} catch (IOException e) {
			Log.e(TAG, LOG_PREFIX + "finalizeBTConnection():Error while trying to connect to " + device.getName() + " : " + e);

			eventManager.fireEvent(1, 
					Fluence.NOT_CONNECTED, 
						"POS_CANNOT_CONNECT", Fluence.ERROR_LEVEL);

		}

		Log.d(TAG, LOG_PREFIX + "finalizeBTConnection():btSocket is connected= "
				+ btSocket.isConnected());

		return isConnected;
	}

	/**
	 * Retrieves the paired POS devices.
	 */
	private Set<BluetoothDevice> getPairedThyronDevices() {
		Log.v(TAG, "MainActivity:getPairedThyronDevices()");

		Set<BluetoothDevice> thyrons = new HashSet<BluetoothDevice>();
		Set<BluetoothDevice> devices = getBondedDevices();

		// A null bonded set from the adapter yields an empty result instead of a
		// NullPointerException in the loop.
		if (devices != null) {
			for (BluetoothDevice device : devices) {

				if (isBluetoothDeviceAThyron(device)) {
					Log.v(TAG, "MainActivity:getPairedThyronDevices: Adding " + device.getName());
					thyrons.add(device);

				}
			}
		} else {
			return thyrons;
		}

		return thyrons;
	}

	private Set<BluetoothDevice> getBondedDevices() {
		Log.v(TAG, LOG_PREFIX + "getBondedDevices()");

		Set<BluetoothDevice> response = new HashSet<BluetoothDevice>();

		// Uses a fresh default adapter rather than the field; with no adapter the empty set is
		// returned.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null) {
			Log.v(TAG, LOG_PREFIX + "getBondedDevices():adapter = " + adapter);
			response = adapter.getBondedDevices();
		}

		Log.v(TAG, LOG_PREFIX + "getBondedDevices():response:" + response);

		return response;
	}

	/**
	 * Checks if the detected bluetooth device is a POS -
	 * a Thyron or a Xengo.
	 */
	@SuppressLint("DefaultLocale")
	private boolean isBluetoothDeviceAThyron(BluetoothDevice device) {

		Log.v(TAG, LOG_PREFIX + "isBluetoothDeviceAThyron(): Testing "
				+ " device " + device.getName());

		boolean result = false;

		if (device != null) {
			String macAddress = device.getAddress();
			String deviceName = device.getName();

			// The four tests run only when the address is reported non-empty; otherwise result
			// stays false whatever the name is.
			if (!StringUtils.isEmpty(macAddress)) {
				// Address prefixes are compared in lower case so either letter case matches, while
				// the name prefixes are case-sensitive. Matching any one of the four tests is
				// enough.
				boolean isMACThyron = macAddress.toLowerCase().startsWith(
						"00:12:6f".toLowerCase());

				boolean isMACXengo = macAddress.toLowerCase().startsWith(
						"00:07:80".toLowerCase());

				boolean isThyron = deviceName != null && deviceName
						.startsWith("PosMate");

				boolean isXengo = deviceName != null && deviceName
						.startsWith("XENGO");

				result = isMACThyron || isMACXengo || isThyron || isXengo;
			}
		}

		if (result) {
			Log.d(TAG, LOG_PREFIX + "isBluetoothDeviceAThyron(): Device "
					+ device.getName() + " is a POS");
		} else {
			Log.d(TAG, LOG_PREFIX + "isBluetoothDeviceAThyron(): Device "
					+ device.getName() + " is not a POS");
		}

		return result;
	}

	/**	
	 * Writes bluetooth device details into Logcat.
	 */
	private void logBluetoothDevice(String logTag, BluetoothDevice device) {

		if (device != null) {
			Log.v(TAG, LOG_PREFIX + "--------------- Device ----------------------");
			Log.v(TAG, LOG_PREFIX + "Name    : [" + device.getName() + "]");
			Log.v(TAG, LOG_PREFIX + "Address : [" + device.getAddress() + "]");
			Log.v(TAG, LOG_PREFIX + "State   : [" + device.getBondState() + "]");
			Log.v(TAG, LOG_PREFIX + "---------------------------------------------");
		}
	}

	/**
	 * Checks if the Id of the found Pos matches the one registered in the credentials.
	 */
	private boolean checksTerminal(String foundDeviceName) {
		boolean result = false;

		Log.d(TAG, LOG_PREFIX + "checksTerminal():Checking = " + foundDeviceName);

		// A name needs at least eight characters to hold a terminal id.
		if (foundDeviceName == null || foundDeviceName.length() < 8) {
			return result;
		}

		// The id is the last eight characters: PosMate-1234ABCD gives 1234ABCD, which equals a
		// registered 1234abcd because the comparison ignores case. A null registered id gives
		// false.
		String foundId = foundDeviceName.substring(foundDeviceName.length() - 8);
		Log.v(TAG, LOG_PREFIX + "checksTerminal():Found id = " + foundId);
		
		String registeredTerminalId = credentials.getTerminalId();
		
		Log.v(TAG, LOG_PREFIX + "checksTerminal():Found id = " + foundId
				+ " - Registered = " + registeredTerminalId);

		result = foundId.equalsIgnoreCase(registeredTerminalId);

		Log.d(TAG, LOG_PREFIX + "checksTerminal(): Test result = " + result);
		
		return result;
	}

	/**
	 * Creates the socket for Bluetooth communication.
	 * 
	 * @throws IOException
	 */
	private BluetoothSocket createBluetoothSocket(BluetoothDevice device)
			throws IOException {

		// From API level 10 the insecure socket method is looked up and invoked by reflection. Any
		// exception there is logged, and control falls through to the secure socket below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {

			try {
				Log.d(TAG, LOG_PREFIX + "createBluetoothSocket(): createInsecureRfcommSocketToServiceRecord");

				final Method m = device.getClass().getMethod(
						"createInsecureRfcommSocketToServiceRecord",
						new Class[] { UUID.class });

				return (BluetoothSocket) m.invoke(device, new Object[] { Constants.BLUETOOTH_UUID });
			} catch (Exception e) {
				Log.e(TAG, "Could not create Insecure RFComm Connection", e);
			}
		}

		Log.d(TAG, LOG_PREFIX + "createBluetoothSocket(): createRfcommSocketToServiceRecord");

		// Fallback used below API level 10 or when the reflective call failed; it may throw
		// IOException to btConnect.
		return device
				.createRfcommSocketToServiceRecord(Constants.BLUETOOTH_UUID);
	}
}
