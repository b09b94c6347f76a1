/*
 * Connects to a bonded Bluetooth scanner over an RFCOMM socket and turns its traffic into scanner
 * events. getAvailableScanners lists the bonded devices whose names contain "PowaPOS", and
 * selectScanner, which requires that list, opens the socket in state CONNECTING. Once the socket
 * is bound, eleven information requests go out one at a time, each resent after every timeout
 * until its reply fills a PowaScannerInfo field, and the last reply sets CONNECTED. From then on
 * received bytes are assembled into framed packets whose payload is reported as a barcode, while
 * unbind, errors and disconnect reset the shared state through clear.
 */
package com.calbelia.android.sdk.powapos.drivers.s10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.communication.PowaBluetoothSocketConn;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.common.utils.ArrayUtils;
import com.calbelia.android.powapos.peripherals.drivers.s10.S10RequestLoadingMsg;
import com.calbelia.android.powapos.peripherals.drivers.s10.S10RequestLoadingNumberMsg;
import com.calbelia.android.powapos.peripherals.drivers.s10.S10RequestLoadingStringMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaScannerInfo;
import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.common.utils.TimeoutThread;
import com.calbelia.android.sdk.powapos.common.base.PowaDriver;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums.ConnectionState;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaScanner;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth S10 barcode scanner driver. Once a bonded scanner is selected, its information is
 * requested one item at a time while CONNECTING; when CONNECTED, each incoming packet is a barcode.
 */
public class PowaS10Scanner implements PowaScanner, PowaDriver {

	/**
	 * Service record UUID given to createRfcommSocketToServiceRecord; the remote device must offer
	 * a service with this UUID.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static String TAG = "PowaS10Scanner";

	private Context context;
	/**
	 * Null until getAvailableScanners runs; disconnect empties it without nulling it, so
	 * selectScanner then throws the not-in-list error until the list is rebuilt.
	 */
	private List<PowaDeviceObject> devices;
	private PowaDeviceObject selectedDevice;
	private PowaBluetoothSocketConn connection;
	private PowaScannerInfo information;
	/**
	 * Holds the bytes of a barcode packet received so far; emptied after each full packet, a
	 * rejected header or clear.
	 */
	private byte[] currentData;
	private ConnectionState connectionState;
	private TimeoutThread timeoutThread;
	private List<PowaReqMsg> loadingMessages;
	private PowaReqMsg loadingCurrentMessage;
	private int loadingCurrentMessagePosition;

	public PowaS10Scanner(Context context) {
		this.context = context;
		currentData = new byte[0];
		information = new PowaScannerInfo();
		connectionState = ConnectionState.DISCONNECTED;
	}

	private PowaDeviceConn.ConnectionEvents events = new PowaDeviceConn.ConnectionEvents() {

		@Override
		public void onBound() {
			// Requests are rebuilt on every bind, so they hold the current connection and start
			// again at the first.
			setupLoadingMessages();
			sendNextLoadingMessage();
		}

		@Override
		public void onUnbound() {
			// Resets state but leaves connection set, so isDriverConnected then depends on
			// connection.isBound.
			clear();
		}

		@Override
		public void onError(PowaDeviceConn.Error error) {
			clear();
			PowaPOSCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.ERROR);
		}

		@Override
		public void onReceive(byte[] data) {
			// Bytes count as barcode data only when CONNECTED; while CONNECTING with a pending
			// request they go to that request, and otherwise they are dropped.
			if (connectionState.equals(ConnectionState.CONNECTED)) {
				currentData = ArrayUtils.concatAll(currentData, data);
				PowaMsgHeader header = new PowaMsgHeader(currentData);

				// A declared length shorter than the header itself cannot frame a packet, so the
				// whole buffer is discarded.
				if (header.getLength() < PowaMsgHeader.HEADER_LENGTH) {
					currentData = new byte[0];
					return;
				}
				if (currentData.length < header.getLength()) {
					return;
				}
				// Bytes past the declared length are cut off, not kept for the next packet: with a
				// length of 20 and 25 bytes buffered, the last 5 are discarded.
				if (currentData.length > header.getLength()) {
					currentData = Arrays.copyOf(currentData, header.getLength());
				}
				if (!PowaMsgHeader.DeviceType.SCANNER_BARCODE.equals(header.getDeviceType())) {
					PowaLog.getInstance().log(TAG, "Wrong package.");
					currentData = new byte[0];
					return;
				}

				byte[] barcode = PowaMsg.getOnlyData(currentData);
				// The buffer is reset before the callbacks run, so the next chunk starts a new
				// packet.
				currentData = new byte[0];
				PowaPOSCallbackIntMgr.getInstance().onScannerRead(barcode);
				PowaPOSCallbackIntMgr.getInstance().onScannerRead(new String(barcode));
			}
			else if (connectionState.equals(ConnectionState.CONNECTING) && loadingCurrentMessage != null) {
				// The pending request is given the raw chunk, not currentData.
				loadingCurrentMessage.onReceive(data);
			}
		}
	};

	private PowaReqMsg.Receiver receiver = new PowaReqMsg.Receiver() {
		@Override
		public void onReceive(PowaReqMsg owner, byte[] data, Object dataConverted) {
			// Stores the converted reply under the request's information key, then sends the next
			// request, which also stops this one's resend timer.
			information.setField(((S10RequestLoadingMsg) owner).getInformationKey(), dataConverted);
			sendNextLoadingMessage();
		}
	};

	private void setupLoadingMessages() {
		loadingCurrentMessagePosition = 0;
		loadingMessages = new ArrayList<>();
		loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "firmwareVersion", (byte) 0x00, "."));
		loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "hardwareVersion", (byte) 0x01, "."));
		loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "friendlyName", (byte) 0x14, ""));
		loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "serialNumber", (byte) 0x11, ""));
		loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "modelNumber", (byte) 0x12, ""));
		loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "manufacturingDate", (byte) 0x13, ""));
		loadingMessages.add(new S10RequestLoadingNumberMsg(connection, receiver, "fullChargeThreshold", (byte) 0x15));
		loadingMessages.add(new S10RequestLoadingNumberMsg(connection, receiver, "lowBatteryThreshold", (byte) 0x16));
		loadingMessages.add(new S10RequestLoadingNumberMsg(connection, receiver, "cutOffThreshold", (byte) 0x17));
		loadingMessages.add(new S10RequestLoadingNumberMsg(connection, receiver, "autoSleepTime", (byte) 0x18));
		loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "macAddress", (byte) 0x19, ""));
	}

	/**
	 * Sends the next information request, resent each second until it is answered; after the
	 * last answer the scanner is connected.
	 */
	private synchronized void sendNextLoadingMessage() {
		// Stopping the previous timer first keeps an answered request from being resent.
		if (timeoutThread != null) {
			timeoutThread.stop();
			timeoutThread = null;
		}

		// After the eleventh reply, the state event for CONNECTED goes out before
		// onScannerInitialized with SUCCESSFUL.
		if (loadingCurrentMessagePosition >= loadingMessages.size()) {
			loadingCurrentMessage = null;
			updateConnectionState(ConnectionState.CONNECTED);
			PowaPOSCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.SUCCESSFUL);
			return;
		}

		loadingCurrentMessage = loadingMessages.get(loadingCurrentMessagePosition);
		loadingCurrentMessagePosition++;

		timeoutThread = new TimeoutThread(1000, TAG, new TimeoutThread.Action() {
			@Override
			public void onTimeout() {
				// runs on the main looper while replies arrive on the socket's reader thread
				synchronized (PowaS10Scanner.this) {
					// clear and completion null these fields, so a timeout that fires after either
					// one does nothing.
					if (loadingCurrentMessage != null && timeoutThread != null) {
						loadingCurrentMessage.send();
						// Rearms the timer, so resending repeats with no retry limit until a reply
						// or clear stops it.
						timeoutThread.start();
					}
				}
			}

			@Override
			public void onKilled() {
			}
		});
		timeoutThread.start();
		loadingCurrentMessage.send();
	}

	@Override
	public PowaScannerInfo getScannerInformation() {
		return information;
	}

	@Override
	public List<PowaDeviceObject> getAvailableScanners() {
		// A fresh list replaces the old one on each call, so selectScanner accepts only entries
		// equal, by PowaDeviceObject.equals, to those of the latest call.
		devices = new ArrayList<>();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return devices;
		}
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		int i = 0;
		for (BluetoothDevice device : pairedDevices) {
			if (device.getName() != null && device.getName().contains("PowaPOS")) {
				devices.add(new PowaDeviceObject(device.getName(), device.getAddress(), i, device));
			}
			// The index counts every bonded device, including skipped ones: with three bonded
			// devices of which only the third matches, its index is 2.
			i++;
		}
		return devices;
	}

	@Override
	public void selectScanner(PowaDeviceObject device) {
		if (devices == null) {
			throw new PowaException(TAG, "getAvailableScanners method has to be called first.");
		}
		else if (!devices.contains(device)) {
			throw new PowaException(TAG, "The device to select does not exist in the devices list.");
		}
		selectedDevice = device;
		createConnection(selectedDevice);
	}

	private void createConnection(PowaDeviceObject device) {
		// CONNECTING is reported before any socket work, and the catch below resets it to
		// DISCONNECTED on failure.
		updateConnectionState(ConnectionState.CONNECTING);
		try {
			if (connection != null) {
				connection.unbind();
			}
			BluetoothSocket socket = ((BluetoothDevice) device.getDevice()).createRfcommSocketToServiceRecord(MY_UUID);
			connection = new PowaBluetoothSocketConn(context, socket, events);
			connection.bind();
		} catch (Exception e) {
			PowaLog.getInstance().log(TAG, e.getMessage());
			clear();
			PowaPOSCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.ERROR);
		}
	}

	/**
	 * Nothing to open until a scanner is selected.
	 */
	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
		clear();
		if (connection != null) {
			connection.unbind();
			connection = null;
		}
		if (devices != null) {
			devices.clear();
		}
	}

	@Override
	public boolean isDriverConnected() {
		return connection != null && connection.isBound();
	}

	@Override
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	private synchronized void clear() {
		if (timeoutThread != null) {
			timeoutThread.stop();
			timeoutThread = null;
		}
		currentData = new byte[0];
		selectedDevice = null;
		// A new info object is made, so one returned earlier by getScannerInformation keeps its
		// old values.
		information = new PowaScannerInfo();
		updateConnectionState(ConnectionState.DISCONNECTED);
	}

	private void updateConnectionState(ConnectionState newState) {
		// Equal states return early, so calling clear while already DISCONNECTED sends no event.
		if (connectionState.equals(newState)) {
			return;
		}
		connectionState = newState;
		PowaPOSCallbackIntMgr.getInstance().onScannerConnectionStateChanged(newState);
	}
}
