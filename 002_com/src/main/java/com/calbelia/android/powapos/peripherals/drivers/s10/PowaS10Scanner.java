/*
 * Drives a Bluetooth barcode scanner over an RFCOMM socket. getAvailableDevices lists bonded
 * devices, selectDevice opens the socket, and once the socket binds, a fixed queue of information
 * requests is sent one at a time. The shared state field routes incoming bytes: to the request in
 * flight while connecting, or to the barcode packet parser once connected. Each reply is stored in
 * the scanner info and triggers the next request. When the queue runs out, the state becomes
 * connected and success is reported; unbinding, errors and disconnect reset everything through
 * clear.
 */
package com.calbelia.android.powapos.peripherals.drivers.s10;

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
import com.calbelia.android.powapos.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.powapos.common.utils.ArrayUtils;
import com.calbelia.android.powapos.common.utils.TimeoutThread;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallbackIntMgr;
import com.calbelia.android.powapos.peripherals.platform.base.PowaScanner;
import com.calbelia.android.powapos.peripherals.platform.dataobjects.PowaScannerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PowaS10Scanner implements PowaScanner{

	/**
	 * Service UUID passed to createInsecureRfcommSocketToServiceRecord when the socket is opened.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static String TAG = "PowaS10Scanner";

	protected BluetoothAdapter bluetoothAdapter;
	/**
	 * Stays null until getAvailableDevices runs; selectDevice throws while it is null and accepts
	 * only entries found in it.
	 */
	protected List<PowaDeviceObject> devices;
	/**
	 * Receive buffer for barcode packets; chunks are appended here until a whole packet is
	 * present.
	 */
	protected byte[] currentData;
	PowaDeviceObject selectedDevice;
	TimeoutThread timeoutThread;
	Context context;
	PowaBluetoothSocketConn connection;
	PowaScannerInfo information;

	enum STATE{disconnected, connecting, connected};
	/**
	 * Starts as disconnected, and onReceive ignores data in that state.
	 */
	STATE state;

	PowaDeviceConn.ConnectionEvents events = new PowaDeviceConn.ConnectionEvents() {

		@Override
		public void onBound() {
			// The requests are rebuilt on every bind, so the queue restarts at its first entry and
			// uses the current connection.
			state = STATE.connecting;
			setupLoadingMessages();
			sendNextLoadingMessage();
		}

		@Override
		public void onUnbound() {
			clear();
		}

		@Override
		public void onError(PowaDeviceConn.Error error) {
			clear();
			PowaPeripheralCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.ERROR);
		}

		@Override
		public void onReceive(byte[] data) {
			// Each call parses at most one packet; a short buffer is kept for the next chunk.
			if(state.equals(STATE.connected)) {
				currentData = ArrayUtils.concatAll(currentData, data);
				PowaMsgHeader header = new PowaMsgHeader(currentData);

				// A declared length shorter than a header cannot describe a packet, so the whole
				// buffer is dropped instead of waiting for more.
				if(header.getLength() < PowaMsgHeader.HEADER_LENGTH){
					currentData = new byte[0];
					return;
				}

				if(currentData.length < header.getLength()) {
					PowaLog.getInstance().log(TAG, "Incompleted data.");
					return;
				}

				// Bytes past the declared length are cut off and not kept; with a length of 12 and
				// 15 buffered bytes, the last 3 are lost.
				if(currentData.length > header.getLength()) {
					currentData = Arrays.copyOf(currentData, header.getLength());
				}

				// Only barcode packets reach the callback; any other device type is discarded
				// together with the buffer.
				if(!header.getDeviceType().equals(PowaMsgHeader.DeviceType.SCANNER_BARCODE)) {
					PowaLog.getInstance().log(TAG, "Wrong package.");
					currentData = new byte[0];
					return;
				}

				String strData = new String(PowaMsg.getOnlyData(currentData));
				PowaPeripheralCallbackIntMgr.getInstance().onScannerRead(strData);
				currentData = new byte[0];
			}
			else if(state.equals(STATE.connecting)) {
				// While loading, each raw chunk goes to the request in flight, which parses its
				// reply and then calls receiver.
				loadingCurrentMessage.onReceive(data);
			}
		}
	};

	List<PowaReqMsg> loadingMessages;
	PowaReqMsg loadingCurrentMessage;
	int loadingCurrentMessagePosition;

	PowaReqMsg.Receiver receiver = new PowaReqMsg.Receiver() {

		@Override
		public void onReceive(PowaReqMsg owner, byte[] data, Object dataConverted) {
			// Replies come only from the queued requests, which are all S10RequestLoadingMsg
			// subclasses, so the cast holds; the value is stored under the request's key before
			// the chain advances.
			S10RequestLoadingMsg message = (S10RequestLoadingMsg) owner;
			information.setField(message.getInformationKey(), dataConverted);
			sendNextLoadingMessage();
		}
	};

	public PowaS10Scanner(Context context) {
		currentData = new byte[0];
		state = STATE.disconnected;
		this.context = context;
		information = new PowaScannerInfo();
	}

	/**
	 * Eleven requests are sent in list order, and each reply lands in information under the given
	 * key. The two version requests pass "." as separator; the other string requests pass an empty
	 * one.
	 */
	protected void setupLoadingMessages() {
		loadingCurrentMessagePosition = 0;
		loadingMessages = new ArrayList<PowaReqMsg>();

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

	@Override
	public List<PowaDeviceObject> getAvailableDevices() throws PowaException {
		devices = new ArrayList<PowaDeviceObject>();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return devices;
		}
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			// i counts every bonded device, matching or not, so it is the device's position in the
			// bonded set and the listed indexes can have gaps.
			int i = 0;
			for (BluetoothDevice device : pairedDevices) {
				// TODO: Define a better check to know if the bluetooth device is a bluetooth scanner.
				if(device.getName() != null && device.getName().contains("PowaPOS")){
					PowaDeviceObject posDevice = new PowaDeviceObject(device.getName(), device.getAddress(), i, device);
					devices.add(posDevice);
				}
				i++;
			}
		}
		return devices;
	}

	@Override
	public PowaDeviceObject getSelectedDevice() {
		return selectedDevice;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public boolean isDeviceConnected() {
		return state.equals(STATE.connected);
	}

	@Override
	public void connect() {
	}

	@Override
	public void selectDevice(PowaDeviceObject device) throws PowaException {
		if(devices == null)
		{
			throw new PowaException(TAG, "getAvailableDevices method has to be called first.");
		}
		else if (!devices.contains(device))
		{
			throw new PowaException(TAG, "The device to select does not exist in the devices list.");
		}
		selectedDevice = device;
		createConnection(selectedDevice);
	}

	private void createConnection(PowaDeviceObject device) {
		// Set before bind so that replies arriving after binding are handed to the loading
		// requests.
		this.state = STATE.connecting;
		BluetoothDevice bDevice = (BluetoothDevice) device.getDevice();
		try {
			// Any earlier socket is unbound before a new one replaces it.
			if(connection != null) {
				connection.unbind();
			}
			BluetoothSocket socket = bDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			// connection is assigned before bind, so requests built in onBound use this new
			// connection.
			connection = new PowaBluetoothSocketConn(context, socket, this.events);
			connection.bind();
		} catch (Exception e) {
			// A failure in socket creation or bind is logged and reported as an initialization
			// error.
			PowaLog.getInstance().log(TAG, e.getMessage());
			PowaPeripheralCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.ERROR);
		}
	}

	@Override
	public PowaScannerInfo getInformation() {
		return this.information;
	}

	@Override
	public void disconnect() {
		clear();
		if(connection != null) {
			connection.unbind();
		}
		if(devices != null) {
			devices.clear();
		}
	}

	private void clear() {
		if(timeoutThread != null) {
			timeoutThread.kill();
		}
		this.currentData = new byte[0];
		this.state = STATE.disconnected;
		this.selectedDevice = null;
		// A fresh info object replaces the old one, so a reference taken earlier from
		// getInformation keeps the old values.
		this.information = new PowaScannerInfo();
	}

	private void sendNextLoadingMessage()
	{
		// Killing the previous timer stops it from resending a request that has already been
		// answered.
		if(timeoutThread != null) {
			timeoutThread.kill();
		}

		// Past the last request, loading is done: parsing switches to barcode packets and success
		// is reported.
		if(loadingCurrentMessagePosition >= loadingMessages.size()) {
			state = STATE.connected;
			PowaPeripheralCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.SUCCESSFUL);
			return;
		}

		// The timer action resends whichever request is current when it fires, so a request that
		// gets no reply is sent again.
		timeoutThread = new TimeoutThread(1000, new TimeoutThread.Action() {
			@Override
			public void onTimeout() {
				loadingCurrentMessage.send();
			}

			@Override
			public void onKilled() {

			}
		}, 200);
		timeoutThread.start();

		loadingCurrentMessage = loadingMessages.get(loadingCurrentMessagePosition);
		// The position moves past the request being sent, so the next reply-driven call sends the
		// one after it.
		loadingCurrentMessagePosition++;

		loadingCurrentMessage.send();
	}
}
