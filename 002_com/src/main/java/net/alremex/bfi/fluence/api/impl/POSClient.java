/*
 * Opens a Bluetooth RFCOMM link to a paired payment terminal and reports each step as an event
 * through the shared EventManager. btConnect fetches the default adapter when needed, then calls
 * prepareBTConnection to choose a device once from the bonded devices, createBluetoothSocket to
 * build the socket and finalizeBTConnection to connect it. The chosen device stays in a field, so
 * later calls reuse it and skip the search. Most failures become NOT_CONNECTED events carrying a
 * reason string instead of exceptions; an IOException from the secure socket fallback still
 * propagates out of btConnect.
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
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import net.alremex.bfi.fluence.api.Credentials;
import net.alremex.bfi.fluence.api.Fluence;
import net.alremex.bfi.fluence.api.utils.Constants;
import net.alremex.bfi.fluence.api.utils.StringUtils;

public class POSClient {
	private static final String TAG = "net.alremex.bfi.fluence.api";
	private static final String LOG_PREFIX = "POSCLIENT:";

	/**
	 * Device chosen by prepareBTConnection; it stays null until a bonded device matches the
	 * terminal id and is reset to null when the chosen one is rejected.
	 */
	private BluetoothDevice device = null;
	private BluetoothSocket btSocket = null;

	private BluetoothAdapter adapter = null;

	private EventManager eventManager = null;
	private Credentials credentials = null;

	/**
	 * Becomes true only after a successful connect() in finalizeBTConnection, or through
	 * setConnected.
	 */
	private boolean isConnected = false;

	public POSClient(final EventManager eventManager,
			final Credentials credentials) {
		this.eventManager = eventManager;
		this.credentials = credentials;
		isConnected = false;
	}

	/**
	 * Returns the btSocket field itself. If preparation fails, the result is whatever socket the
	 * field already held, which is null on a first call.
	 */
	public BluetoothSocket btConnect() throws Exception {
		Log.d(TAG, LOG_PREFIX + "btConnect()");

		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (adapter.isEnabled()) {
			boolean connectionIsReady = prepareBTConnection();
			if (connectionIsReady && device != null) {
				btSocket = createBluetoothSocket(device);
				// When connect() fails the socket is dropped from the field, so the caller
				// receives null and only the NOT_CONNECTED event explains why.
				if (btSocket != null && !finalizeBTConnection()) {
					btSocket = null;
				}
			}
		} else {
			eventManager.fireEvent(Fluence.POS, Fluence.NOT_CONNECTED, "BLUETOOTH_NOT_ACTIVATED", Fluence.ERROR_LEVEL);
		}

		return btSocket;
	}

	/**
	 * The DISABLED event fires only when a socket existed and closed without error. A failing
	 * close() is logged and swallowed, and btSocket keeps its old value.
	 */
	public void btDisconnect() {
		Log.w(TAG, LOG_PREFIX + "btDisconnect():btSocket = " + btSocket);
		try {
			if (btSocket != null) {
				btSocket.close();
				btSocket = null;
				eventManager.fireEvent(Fluence.POS, Fluence.DISABLED, null, -1);
			}
		} catch (Exception e) {
			Log.e(TAG, LOG_PREFIX + "btDisconnect():Error while closing ["
					+ e + "]");
		}
	}

	public BluetoothSocket getBtSocket() {
		return btSocket;
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Needs a selected device. Before a successful selection, or after the chosen device was
	 * rejected, device is null.
	 */
	public String getDeviceName() {
		return device.getName();
	}

	public void setConnected(final boolean isConnected) {
		this.isConnected = isConnected;
	}

	private boolean prepareBTConnection() {
		Log.v(TAG, LOG_PREFIX + "prepareBTConnection()");

		boolean result = false;

		// Any running discovery scan is stopped before the search and the connect attempt.
		adapter.cancelDiscovery();

		eventManager.fireEvent(Fluence.POS, Fluence.CONNECTING, null, -1);

		if (device == null) {
			Set<BluetoothDevice> devices = getPairedThyronDevices();
			Log.v(TAG, LOG_PREFIX + "prepareBTConnection():Devices : " + devices);

			if (devices.size() > 0) {
				Log.i(TAG,
						LOG_PREFIX + ":prepareBTConnection():Matching device found ["
								+ devices.size() + "]");
				Object[] posDevices = devices.toArray();
				for (int i = 0; i < posDevices.length; i++) {
					logBluetoothDevice(TAG, (BluetoothDevice) posDevices[i]);
				}
				device = (BluetoothDevice) posDevices[0];
				for (int i = 0; i < posDevices.length; i++) {
					if (checksTerminal(((BluetoothDevice) posDevices[i]).getName())) {
						device = (BluetoothDevice) posDevices[i];
						break;
					}
				}
				Log.d(TAG,
						LOG_PREFIX + "prepareBTConnection():Selected Device name = "
								+ device.getName());

				if (checksTerminal(device.getName())) {
					result = true;
				} else {
					Log.e(TAG, LOG_PREFIX
							+ "prepareBTConnection(): Invalid device found ! ");

					device = null;
					eventManager.fireEvent(Fluence.POS, Fluence.NOT_CONNECTED, "INVALID_DEVICE", Fluence.ERROR_LEVEL);
				}
			} else {
				Log.e(TAG, LOG_PREFIX
						+ "prepareBTConnection(): No paired device found !");
				eventManager.fireEvent(Fluence.POS, Fluence.NOT_CONNECTED, "NO_PAIRED_DEVICE_FOUND", Fluence.ERROR_LEVEL);
			}
		} else {
			// A device kept from an earlier call is reused without searching again or checking its
			// name again.
			result = true;
		}

		Log.d(TAG, LOG_PREFIX + "prepareBTConnection(): Result =  " + result);
		return result;
	}

	private boolean finalizeBTConnection() {
		Log.v(TAG, LOG_PREFIX + "finalizeBTConnection()");

		// The flag is cleared first, so a failed connect() leaves it false.
		isConnected = false;

		try {
			Log.d(TAG, LOG_PREFIX + "finalizeBTConnection():Connecting to "
					+ btSocket + "[" + btSocket.isConnected() + "]");
			btSocket.connect();
			Log.d(TAG, LOG_PREFIX + "finalizeBTConnection():Connected");
			Log.d(TAG, LOG_PREFIX
					+ "finalizeBTConnection():Read status for "
					+ btSocket + "[" + btSocket.isConnected() + "]");
			isConnected = true;
		} catch (IOException e) {
			Log.e(TAG, LOG_PREFIX
					+ "finalizeBTConnection():Error while trying to connect to "
					+ device.getName() + " : " + e);
			eventManager.fireEvent(Fluence.POS, Fluence.NOT_CONNECTED, "POS_CANNOT_CONNECT", Fluence.ERROR_LEVEL);
		}

		// After a failure the socket object still exists, so this line logs its connected state as
		// false.
		Log.d(TAG, LOG_PREFIX
				+ "finalizeBTConnection():btSocket is connected= "
				+ btSocket.isConnected());
		return isConnected;
	}

	/**
	 * Keeps only those bonded devices that pass isBluetoothDeviceAThyron. The result is an empty
	 * set when nothing is bonded or no adapter exists.
	 */
	private Set<BluetoothDevice> getPairedThyronDevices() {
		Log.v(TAG, "MainActivity:getPairedThyronDevices()");

		Set<BluetoothDevice> thyrons = new HashSet<BluetoothDevice>();
		Set<BluetoothDevice> devices = getBondedDevices();

		if (devices != null) {
			Iterator<BluetoothDevice> iterator = devices.iterator();

			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();
				if (isBluetoothDeviceAThyron(device)) {
					Log.v(TAG, "MainActivity:getPairedThyronDevices: Adding "
							+ device.getName());
					thyrons.add(device);
				}
			}
		}
		return thyrons;
	}

	private Set<BluetoothDevice> getBondedDevices() {
		Log.v(TAG, LOG_PREFIX + "getBondedDevices()");
		Set<BluetoothDevice> response = new HashSet<BluetoothDevice>();

		// Reads a fresh default adapter into a local variable that hides the field. If it is null,
		// the empty set created above is returned.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null) {
			Log.v(TAG, LOG_PREFIX + "getBondedDevices():adapter = " + adapter);

			response = adapter.getBondedDevices();
		}

		Log.v(TAG, LOG_PREFIX + "getBondedDevices():response:" + response);
		return response;
	}

	@SuppressLint("DefaultLocale")
	private boolean isBluetoothDeviceAThyron(final BluetoothDevice device) {
		Log.v(TAG, LOG_PREFIX + "isBluetoothDeviceAThyron(): Testing  device "
				+ device.getName());
		boolean result = false;

		if (device != null) {
			String macAddress = device.getAddress();
			String deviceName = device.getName();
			// A device needs a non-empty address. It then passes if any one of four tests holds.
			// The address prefix tests ignore case, so "00:12:6F:AA:BB:CC" matches. The name
			// prefix tests are case-sensitive, so "posmate" does not match "PosMate".
			if (!StringUtils.isEmpty(macAddress)) {
				boolean isMACThyron = macAddress.toLowerCase().startsWith(
						"00:12:6f".toLowerCase());
				boolean isMACXengo = macAddress.toLowerCase().startsWith(
						"00:07:80".toLowerCase());
				boolean isThyron = deviceName != null && deviceName
						.startsWith("PosMate");
				boolean isXengo = deviceName != null && deviceName
						.startsWith("XENGO");

				if (isMACThyron || isMACXengo || isThyron || isXengo) {
					result = true;
				}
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

	private void logBluetoothDevice(final String logTag,
			final BluetoothDevice device) {
		if (device != null) {
			Log.v(TAG, LOG_PREFIX + "--------------- Device ----------------------");
			Log.v(TAG, LOG_PREFIX + "Name    : [" + device.getName() + "]");
			Log.v(TAG, LOG_PREFIX + "Address : [" + device.getAddress() + "]");
			Log.v(TAG, LOG_PREFIX + "State   : [" + device.getBondState() + "]");
			Log.v(TAG, LOG_PREFIX + "---------------------------------------------");
		}
	}

	/**
	 * Compares the terminal id given by the user with the last 8 characters
	 * of the name of the device found. Returns true if they match, ignoring
	 * case.
	 */
	private boolean checksTerminal(final String foundDeviceName) {
		boolean result = false;

		Log.d(TAG, LOG_PREFIX + "checksTerminal():Checking = "
				+ foundDeviceName);

		// Names shorter than 8 characters can never match.
		if (foundDeviceName == null || foundDeviceName.length() < 8) {
			return result;
		}
		// Takes the last 8 characters of the name. For example, "PosMate-1234ABCD" gives
		// "1234ABCD", which matches a registered id of "1234abcd".
		String foundId = foundDeviceName.substring(foundDeviceName.length() - 8);
		Log.v(TAG, LOG_PREFIX + "checksTerminal():Found id = " + foundId);

		String registeredTerminalId = credentials.getTerminalId();
		Log.v(TAG, LOG_PREFIX + "checksTerminal():Found id = " + foundId
				+ " - Registered = " + registeredTerminalId);

		// equalsIgnoreCase returns false when the registered terminal id is null.
		result = foundId.equalsIgnoreCase(registeredTerminalId);

		Log.d(TAG, LOG_PREFIX + "checksTerminal(): Test result = " + result);
		return result;
	}

	private BluetoothSocket createBluetoothSocket(BluetoothDevice device)
			throws IOException {
		// From API level 10 on, an insecure RFCOMM socket is created by reflection. If reflection
		// or the call fails in any way, the error is logged and the code falls through to the
		// secure socket with the same UUID. Below level 10, only the secure socket is used.
		if (Build.VERSION.SDK_INT >= 10) {
			try {
				final Method m = device.getClass().getMethod(
						"createInsecureRfcommSocketToServiceRecord",
						new Class[] { UUID.class });
				return (BluetoothSocket) m.invoke(device,
						Constants.BLUETOOTH_UUID);
			} catch (Exception e) {
				Log.e(TAG,
						"Could not create Insecure RFComm Connection", e);
			}
		}
		return device.createRfcommSocketToServiceRecord(Constants.BLUETOOTH_UUID);
	}
}
