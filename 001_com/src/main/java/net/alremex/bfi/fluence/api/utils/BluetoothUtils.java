package net.alremex.bfi.fluence.api.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/*************************************************************************
 * 	BluetoothUtils class offers utility method to manipulate a Bluetooth adapter
 *
 *
 *************************************************************************/
@SuppressLint("DefaultLocale") public class BluetoothUtils
{	
	/** Log tag for that class. */
	protected static final String 	TAG											= "TEST";

	
	
	/*************************************************************************
	 * 	getBluetoothCurrentState gets the current bluetooth state
	 * 	@return the current bluetooth state.
	 * 	If the device does not support bluetooth, the state returned is {@link BluetoothAdapter#STATE_OFF}
	 *************************************************************************/
	public static int getBluetoothCurrentState()
	{
		int 		response								= BluetoothAdapter.STATE_OFF;
		BluetoothAdapter	adapter							= BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null)
		{
			response = adapter.getState();
		}
		
		return response;
	}
	
	
	
	/*************************************************************************
	 * 	enableBluetoothIfPossible enables the default BluetoothAdapter if available
	 *	@return true if the adapter is being powered on, false otherwise.
	 *************************************************************************/
	public static boolean enableBluetoothIfPossible ()
	{
		boolean 				response				= false;
		BluetoothAdapter		adapter					= BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null)
		{
			if (!adapter.isEnabled())
			{
				// enable() only starts power-up, so true means the request was accepted, not that
				// the adapter is already on; already-on returns false.
				response = adapter.enable();		// bluetooth will be opened in the background
			}
		}
		
		return response;
	}
	
	
	
	/*************************************************************************
	 * 	toggleBluetooth toggles the state of the bluetooth module
	 * 	by enabling it if it is not enabled.
	 * 	by disabling it otherwise
	 * 	this method is suited to implement hardware action such as button or hardkey
	 *************************************************************************/
	public static void toggleBluetooth ()
	{
		BluetoothAdapter	adapter								= BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null)
		{
			if (!adapter.isEnabled())
			{
				adapter.enable();			// bluetooth will be opened in the background
			}
			else
			{
				// When no adapter exists, nothing happens and the caller gets no signal.
				adapter.disable();			// bluetooth will be closed in the background
			}
		}
		// else adapter is not present, it is device which is not bluetooth equipped
	}
	
	
	
	/*************************************************************************
	 * 	disableBluetoothIfPossible disables the default BluetoothAdapter if available
	 * 	@return TRUE if the bluetooth is in process of being powered off, false otherwise.
	 *************************************************************************/
	public static boolean disableBluetoothIfPossible ()
	{
		boolean 			response						= false;
		BluetoothAdapter	adapter							= BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null)
		{
			if (adapter.isEnabled())
			{
				// Returns false when the adapter is already off, so false does not mean disabling
				// failed.
				response = adapter.disable();		// bluetooth will be closed in the background
			}
		}
		
		return response;
	}
	
	
	
	/*************************************************************************
	 * 	getBondedDevices returns the currently bounded devices
	 * 	@returns get the list of currently bounded devices or null if bluetooth is not available or not enabled
	 *************************************************************************/
	public static Set<BluetoothDevice> getBondedDevices()
	{
		// Null, not an empty set, means Bluetooth is absent or off; an empty set means it is on
		// with nothing bonded.
		Set<BluetoothDevice>	response						= null;
		Log.d(TAG, "BluetoothUtils:getBondedDevices()");
		BluetoothAdapter		adapter							= BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null)
		{
			Log.d(TAG, "BluetoothUtils:getBondedDevices():adapter = "+adapter);

			if (adapter.isEnabled())
			{
				response = adapter.getBondedDevices();
				Log.d(TAG, "BluetoothUtils:getBondedDevices():adapter is enabled ");
			}
			else
			{
				Log.w(TAG, "BluetoothUtils:getBondedDevices():adapter is not enabled ");
			}
		}
		Log.d(TAG, "BluetoothUtils:getBondedDevices():returning "+response);
		return response;
	}
	
	
	
	/*************************************************************************
	 * 	startDiscovery start the discovery of unbounded devices
	 * 	@return TRUE if discovery started with success, FALSE otherwise
	 *************************************************************************/
	public static boolean startDiscovery ()
	{
		boolean 		response								= false;
		BluetoothAdapter	adapter					= BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null)
		{
			if (adapter.isEnabled())
			{
				// Only starts an asynchronous scan; results arrive later through system
				// broadcasts, not through this return value.
				response = adapter.startDiscovery();
			}
		}
		
		return response;
	}
	
	
	
	/*************************************************************************
	 * 	cancelDiscovery cancel the discovery of unbounded devices
	 * 	@return TRUE if discovery cancelled with success, FALSE otherwise
	 *************************************************************************/
	public static boolean cancelDiscovery ()
	{
		boolean 		response								= false;
		BluetoothAdapter	adapter					= BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null)
		{
			if (adapter.isEnabled())
			{
				response = adapter.cancelDiscovery();
			}
		}
		
		return response;
	}
	
	
	
	/*************************************************************************
	 * 	getPairedThyronDevices get the list of paired Thyron devices.
	 * 	Blocks, polling every 1.5 seconds, until at least one is found.
	 * 	@return a list of BluetoothDevice as Thyron
	 *************************************************************************/
	public static Set<BluetoothDevice> getPairedThyronDevices ()
	{
		Log.d(TAG, "BluetoothUtils:forceGetPairedThyronDevices()");

		Set<BluetoothDevice>		response			=	new HashSet<BluetoothDevice>();
		Set<BluetoothDevice>		pairedDevices		=	null;		
		
		// This loop exits only on a match or an interrupt: if no paired device ever qualifies, or
		// Bluetooth stays off, the calling thread blocks until interrupted, so never call this on the UI thread.
		while (true)
		{
			pairedDevices = BluetoothUtils.getBondedDevices();
		
			if (pairedDevices != null)
			{
				for (BluetoothDevice currentDevice : pairedDevices)
				{
					if (BluetoothUtils.isBluetoothDeviceAThyron(currentDevice))
					{
						Log.d(TAG, "BluetoothUtils:forceGetPairedThyronDevicess: Adding "+currentDevice.getName());
						// The set is never cleared between passes, but the loop breaks on the
						// first pass that adds anything, so it only ever holds one pass's matches.
						response.add(currentDevice);
					}
				}
			}
			// else no element, pairedDevices is null

			if (response.size() > 0)
			{
				break;
			}
			
			Log.d(TAG, "BluetoothUtils:getPairedThyronDevices():No paired Thyron device found");
			
			// An interrupt restores the thread's interrupt flag and stops polling, returning an
			// empty set.
			try {Thread.sleep(1500);} catch (InterruptedException e) {Thread.currentThread().interrupt(); break;}
		}
	
		return response;
	}
	
	
	/*************************************************************************
	 * 	connectTo connect to a device which is ready to receive connection from others but which is not visible to others
	 * 
	 * @param name - name used for the connection
	 * @param uuid - uuid of the class of device too connect to
	 * @return the listening server socket, or null if bluetooth is not available or not enabled
	 *************************************************************************/
	public static BluetoothServerSocket connectTo (String name, UUID uuid) throws IOException 
	{
		BluetoothServerSocket	response						=	null;
		BluetoothAdapter		adapter							=	BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null)
		{
			if (adapter.isEnabled())
			{
				// Opens a listening RFCOMM socket and publishes a service record for uuid; the
				// caller owns the socket and must close it.
				response = adapter.listenUsingRfcommWithServiceRecord(name, uuid); 
			}
		}
		
		return response;
	}
	
	
	
	/*************************************************************************
	 * 	logBluetoothDevice print the main information about a device in the log
	 * 	@param logTag - not used, entries are logged under TAG
	 * 	@param device - device to log
	 *************************************************************************/
	public static void logBluetoothDevice (String logTag, BluetoothDevice device)
	{
		// A null device is skipped silently; logTag is ignored and TAG is used.
		if (device != null)
		{
			Log.d(TAG, "--------------- Device ----------------------");
			Log.d(TAG, "Name    : ["+device.getName()+"]");		
			Log.d(TAG, "Address : ["+device.getAddress()+"]");		
			Log.d(TAG, "State   : ["+device.getBondState()+"]");
			Log.d(TAG, "---------------------------------------------");
		}
	}



	/*************************************************************************
	 * 	getBluetoothState returns the state as a text
	 * 	@param state - state to translate
	 * 	@return string describing the state or "UNAVAILABLE" if not possible
	 *************************************************************************/
	public static String getBluetoothState (int state)
	{
		// Any value not matched below, including unknown future states, is reported as
		// "UNAVAILABLE".
		String 		response								=	"UNAVAILABLE";
		
		if (state == BluetoothAdapter.STATE_CONNECTED)
		{
			response = "CONNECTED";
		}
		else if (state == BluetoothAdapter.STATE_CONNECTING)
		{
			response = "CONNECTING";
		}
		else if (state == BluetoothAdapter.STATE_DISCONNECTED)
		{
			response = "DISCONNECTED";
		}
		else if (state == BluetoothAdapter.STATE_DISCONNECTING)
		{
			response = "DISCONNECTING";
		}
		else if (state == BluetoothAdapter.STATE_OFF)
		{
			response = "OFF";
		}
		else if (state == BluetoothAdapter.STATE_ON)
		{
			response = "ON";
		}
		else if (state == BluetoothAdapter.STATE_TURNING_OFF)
		{
			response = "TURNING OFF";
		}
		else if (state == BluetoothAdapter.STATE_TURNING_ON)
		{
			response = "TURNING ON";
		}
		
		return response;
	}	
	
	
	
	/*************************************************************************
	 * 	isBluetoothDeviceAThyron tests if the PAIRED device is most likely a THYRON device.
	 * 	@param device the device to test
	 * 	@return true if the device most likely a thyron, false otherwise.
	 *************************************************************************/
	public static boolean isBluetoothDeviceAThyron (BluetoothDevice device)
	{
		boolean 		response								= false;
		// The null guard keeps this log line from throwing before the device null check below.
		Log.d(TAG, "BluetoothUtils:isBluetoothDeviceAThyron(): Testing if the device "+(device != null ? device.getName() : null)+ " is a thyron");
						
		if (device != null)
		{
			String 		macAddress								= device.getAddress();
			String 		deviceName								= device.getName();
		
			if (!StringUtils.isEmpty(macAddress))
			{
				// Both sides are lowercased because addresses may report hex digits in either
				// case.
				if (macAddress.toLowerCase().startsWith(Constants.THYRON_MAC_ADDRESS_PREFIX.toLowerCase()))
				{
					response	= true;
				}
			}
		
			// The name test runs even after an address match and can only set the flag, never
			// clear it, so either prefix alone is enough.
			if (!StringUtils.isEmpty(deviceName))
			{
				if (deviceName.toLowerCase().startsWith(Constants.THYRON_NAME_PREFIX.toLowerCase()))
				{
					response	= true;
				}
			}
		}
	
		return response;
	}
	
	
	
	/*************************************************************************
	 * 	getBondState returns the bound state in a human readable form
	 * 	@param state - state to translate
	 * 	@return string describing the state or "NONE" if not possible
	 *************************************************************************/
	public static String getBondState (int state)
	{
		// Unknown states fall back to "NONE", the same text as BOND_NONE, so the two cannot be
		// told apart.
		String 		response								=	"NONE";
		
		if (state == BluetoothDevice.BOND_BONDED)
		{
			response = "BONDED";
		}
		else if (state == BluetoothDevice.BOND_BONDING)
		{
			response = "BONDING";
		}
		else if (state == BluetoothDevice.BOND_NONE)
		{
			response = "NONE";
		}
		
		return response;
	}	

}
