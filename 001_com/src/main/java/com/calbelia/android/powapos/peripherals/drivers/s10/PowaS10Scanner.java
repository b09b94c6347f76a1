/*
 * Connects to a paired Bluetooth scanner over an RFCOMM socket, reads a fixed list of device
 * fields, then passes barcode frames to the callback manager. getAvailableDevices must be called
 * before selectDevice, which opens the connection. When the connection reports bound, the ordered
 * request list is rebuilt and sent one request at a time, and each reply stores a field and sends
 * the next request. A timeout thread resends the current request while it waits for a reply. When
 * the list runs out the state becomes connected and onReceive switches from passing replies along
 * to assembling barcode frames.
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

/**
 * Scanner implementation for the S10.
 * This requires bluetooth connection
 */
public class PowaS10Scanner implements PowaScanner {

	/**
	 * Buffers received chunks between onReceive calls and is reset to empty after each complete
	 * frame, rejected frame or clear.
	 */
	protected byte[] currentData = new byte[] {};
	protected List<PowaDeviceObject> devices;
	private static String TAG = "PowaS10Scanner";

	static enum STATE {
		disconnected, connecting, connected
	}
	
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	Context context;
	PowaDeviceObject selectedDevice;
	protected BluetoothAdapter bluetoothAdapter;
	PowaBluetoothSocketConn connection;
	/**
	 * Starts as disconnected and is only set to connected once every loading request has been
	 * answered; onReceive decides how to handle bytes from this value.
	 */
	STATE state;
	TimeoutThread timeoutThread;
	PowaDeviceConn.ConnectionEvents events = new PowaDeviceConn.ConnectionEvents(){
		@Override
		public void onBound() {
			//we start the scanner sending loading requests here
			state = STATE.connecting;
			// The setup must run first because it rebuilds the list against the current connection
			// and resets the position to 0, so the sequence restarts from the first field on every
			// bind.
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
			// The state is reset before the failure is reported, so listeners see a disconnected
			// scanner.
			PowaPeripheralCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.ERROR);
		}

		@Override
		public void onReceive(byte[] data) {
			// Chunks are appended to currentData until the header length is met; a short frame is
			// kept for the next chunk.
			if(state.equals(STATE.connected)){
				currentData = ArrayUtils.concatAll(currentData, data);
				PowaMsgHeader header = new PowaMsgHeader(currentData);
				// A declared length below the header size cannot be a valid frame, so the whole
				// buffer is dropped rather than kept.
				if (header.getLength() < PowaMsgHeader.HEADER_LENGTH) {
					currentData = new byte[] {};
					//not enough data yet
				} else if (currentData.length < header.getLength()) {
					PowaLog.getInstance().log(TAG, "Incompleted data.");
					//incompleted data
				} else {
					// Bytes past the declared length are cut off and not carried into the next
					// frame: with a declared length of 12 and 15 bytes buffered, the last 3 are
					// lost.
					if (currentData.length > header.getLength()) {
						currentData = Arrays.copyOf(currentData, header.getLength());
					}
					if (!header.getDeviceType().equals(PowaMsgHeader.DeviceType.SCANNER_BARCODE)) {
						//invalid package
						PowaLog.getInstance().log(TAG, "Wrong package.");
						currentData = new byte[] {};
					} else {
						// The payload is decoded with the platform default charset.
						String strData = new String(PowaMsg.getOnlyData(currentData));
						PowaPeripheralCallbackIntMgr.getInstance().onScannerRead(strData);
						currentData = new byte[] {};
					}
				}
			}else if(state.equals(STATE.connecting)){
				//we are in the loading sequence so it should be a response for a request msg
				loadingCurrentMessage.onReceive(data);
			}
		}
	};
	
	List<PowaReqMsg> loadingMessages;
	PowaReqMsg loadingCurrentMessage;
	int loadingCurrentMessagePosition;
	PowaScannerInfo information;
	
	PowaReqMsg.Receiver receiver = new PowaReqMsg.Receiver(){
		@Override
		public void onReceive(PowaReqMsg owner, byte[] data,Object dataConverted) {			
			// The cast holds because every request built in setupLoadingMessages is an
			// S10RequestLoadingMsg subclass.
			S10RequestLoadingMsg message = (S10RequestLoadingMsg)owner;
			information.setField(message.getInformationKey(), dataConverted);

			sendNextLoadingMessage();
		}
	};
	
	public PowaS10Scanner(Context context){
		this.state = STATE.disconnected;
		this.context = context;
		this.information = new PowaScannerInfo();
	}
	
	protected void setupLoadingMessages(){
		//separator for the string responses that are not split
		String emptyString = "";
		PowaReqMsg msg;
		// The position indexes the next request to send, so the list order is the order in which
		// fields are loaded.
		this.loadingCurrentMessagePosition = 0;
		this.loadingMessages = new ArrayList<PowaReqMsg>();
		//loadingMessages will be in an ORDERED list, using loadingCurrentMessagePosition to lookup next message		
		msg = new S10RequestLoadingStringMsg(connection,receiver,"firmwareVersion",(byte) 0,".");
		// Only the two version requests use "." as a separator; the string requests after them
		// pass an empty one.
		this.loadingMessages.add(msg);
		msg = new S10RequestLoadingStringMsg(connection,receiver,"hardwareVersion",(byte) 1,".");
		this.loadingMessages.add(msg);
		//friendly name
		msg = new S10RequestLoadingStringMsg(connection,receiver,"friendlyName",(byte) 20,emptyString);
		this.loadingMessages.add(msg);
		//serial number
		msg = new S10RequestLoadingStringMsg(connection,receiver,"serialNumber",(byte) 17,emptyString);
		this.loadingMessages.add(msg);
		//model number
		msg = new S10RequestLoadingStringMsg(connection,receiver,"modelNumber",(byte) 18,emptyString);
		this.loadingMessages.add(msg);
		//manufacturing date
		msg = new S10RequestLoadingStringMsg(connection,receiver,"manufacturingDate",(byte) 19,emptyString);
		this.loadingMessages.add(msg);
		//full charge threshold
		msg = new S10RequestLoadingNumberMsg(connection, receiver, "fullChargeThreshold",(byte) 21);
		// This request and the next three are decoded as integers, not strings.
		this.loadingMessages.add(msg);
		//low battery threshold
		msg = new S10RequestLoadingNumberMsg(connection,receiver,"lowBatteryThreshold",(byte) 22);
		this.loadingMessages.add(msg);
		//cut-off threshold
		msg = new S10RequestLoadingNumberMsg(connection,receiver,"cutOffThreshold",(byte) 23);
		this.loadingMessages.add(msg);
		//auto-sleep time
		msg = new S10RequestLoadingNumberMsg(connection,receiver,"autoSleepTime",(byte) 24);
		this.loadingMessages.add(msg);
		//mac address
		msg = new S10RequestLoadingStringMsg(connection,receiver,"macAddress",(byte) 25,emptyString);
		this.loadingMessages.add(msg);
	}

	@Override
	public List<PowaDeviceObject> getAvailableDevices() throws PowaException {
		this.devices = new ArrayList<PowaDeviceObject>();
		
		// The default adapter is null when the device has no Bluetooth; the returned list is empty
		// but not null, so selectDevice then fails with the not-in-list error instead.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (this.bluetoothAdapter == null)
		{
			return this.devices;
		}
		
		Set<BluetoothDevice> pairedDevices = this.bluetoothAdapter.getBondedDevices();
		
	      if (pairedDevices.size() > 0)
	      {
	    		// i counts every bonded device, including those filtered out, so the index is the
	    		// position in the bonded set: with three bonded devices where only the third
	    		// matches, it gets index 2.
	    		int i = 0;
	            for (BluetoothDevice device : pairedDevices)
	            {
	            	if (device.getName().contains("PowaPOS"))
	            	{
		            	PowaDeviceObject posDevice = new PowaDeviceObject(device.getName(), device.getAddress(), i, device);
		            	this.devices.add(posDevice);
	            	}
	            	i++;
	            }
	      }
	      
		return this.devices;
	}

	@Override
	public PowaDeviceObject getSelectedDevice() {
		return this.selectedDevice;
	}

	public boolean isConnected() {
		// Returns true in every state; isDeviceConnected reflects the actual state.
		return true;
	}

	public boolean isDeviceConnected() {
		return this.state.equals(STATE.connected);
	}

	@Override
	public void selectDevice(PowaDeviceObject device) throws PowaException {
		
		if (this.devices == null)
		{
			throw new PowaException(TAG, "getAvailableDevices method has to be called first.");
		}
		// Membership is checked against the list from the latest getAvailableDevices call.
		if(this.devices.contains(device))
		{
			this.selectedDevice = device;
			this.createConnection(this.selectedDevice);
		} else {
			throw new PowaException(TAG, "The device to select does not exist in the devices list.");
		}
		
	}

	private void createConnection(PowaDeviceObject device)
	{
		this.state = STATE.connecting;

		BluetoothDevice bDevice = (BluetoothDevice)device.getDevice();

		try {
			//if we have a previous connection we have to unbind it first
			if(this.connection != null){
				// The old connection is unbound before a new socket is created for the new device.
				this.connection.unbind();
			}
			BluetoothSocket socket = bDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			
			this.connection = new PowaBluetoothSocketConn(context,socket,events);
			this.connection.bind();

			
		} catch (Exception e) {
			// Any failure here is logged and reported as an initialization error, and the state
			// stays connecting.
			PowaLog.getInstance().log(TAG, e.getMessage());
			PowaPeripheralCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.ERROR);
		}
	}
	
	@Override
	public PowaScannerInfo getInformation(){
		return this.information;
	}
	
	@Override
	public void connect() {
		//for S10 scanner we create the connection always using createConnection
	}

	public void disconnect() {
		// The list is cleared but not set to null, so a later selectDevice throws the not-in-list
		// error until getAvailableDevices runs again.
		this.clear();
		//if the connection is open we unbind it
		if(this.connection != null){
			this.connection.unbind();
		}
		if(this.devices != null){
			this.devices.clear();
		}		
	}

	private void clear(){
		// The timer is killed so that a pending timeout cannot resend a request after the reset.
		if(this.timeoutThread != null){
			this.timeoutThread.kill();
		}
		currentData = new byte[] {};
		state = STATE.disconnected;
		selectedDevice = null;	
		// A new info object replaces the old one, so a reference taken earlier from getInformation
		// keeps the old values.
		this.information = new PowaScannerInfo();
	}
	
	private void sendNextLoadingMessage(){
		
		//we always kill the current timeout task
		if(this.timeoutThread != null){
			this.timeoutThread.kill();
		}
		
		// The position advances on each send, so the reply to the last request leads here and
		// completes initialization.
		if(this.loadingCurrentMessagePosition >= this.loadingMessages.size()){
			//we finished loading all information, so now we update the state
			this.state = STATE.connected;
			//we notify that the scanner is ready to be used
			PowaPeripheralCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.SUCCESSFUL);
		}else{
			
			this.timeoutThread = new TimeoutThread(1000,new TimeoutThread.Action(){

				@Override
				public void onTimeout() {
					//there was a timeout, so send again the current loading command
					loadingCurrentMessage.send();
				}

				@Override
				public void onKilled() {
						
				}
				
			},200);
			this.timeoutThread.start();
			
			this.loadingCurrentMessage = this.loadingMessages.get(this.loadingCurrentMessagePosition);
			// The position is incremented right after the fetch, so it points at the next request
			// while this one is waiting for a reply.
			this.loadingCurrentMessagePosition++;
			
			this.loadingCurrentMessage.send();
		}
	}
}
