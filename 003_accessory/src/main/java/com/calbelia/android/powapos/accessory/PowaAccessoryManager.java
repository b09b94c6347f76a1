/*
 * Routes accessory events from the PowaPOS platform to per-port handler objects, with FTDI ports
 * mapped to PowaFtdiBase handlers and HID ports to PowaHidBase handlers, each kept in its own map
 * keyed by port. Setter methods create a handler and store it under its port, and the scale setter
 * also opens the FTDI port through PowaPOS. The on... callbacks then look up the port and forward
 * attach, open, data and detach events to that handler. An FTDI accessory must be set on a port
 * before onFTDIDeviceAttached or onFTDIDeviceOpened is called, and a detach removes the handler,
 * so reattaching needs a new setter call first.
 */
package com.calbelia.android.powapos.accessory;

import com.calbelia.android.powapos.accessory.abstraction.PowaComBase;
import com.calbelia.android.powapos.accessory.abstraction.PowaFtdiBase;
import com.calbelia.android.powapos.accessory.abstraction.PowaHidBase;
import com.calbelia.android.powapos.accessory.hid.PowaHidKeyboard;
import com.calbelia.android.powapos.accessory.hid.PowaHidScanner;
import com.calbelia.android.powapos.accessory.scale.PowaBrecknellScale;
import com.calbelia.android.sdk.powapos.PowaPOS;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PowaAccessoryManager
{
	public enum ACCESSORY_FTDI {
		BRECKNELL_SCALE(PowaBrecknellScale.class.getSimpleName());

		String accessoryName;

		ACCESSORY_FTDI(String accessoryName) {
			this.accessoryName = accessoryName;
		}

		/**
		 * Linear scan against the stored class simple name; returns null when nothing matches,
		 * including for a null name, since equals(null) is false for every entry.
		 */
		public static ACCESSORY_FTDI fromNameString(String name) {
			for (ACCESSORY_FTDI ftdi : ACCESSORY_FTDI.values()) {
				if (ftdi.getAccessoryName().equals(name)) {
					return ftdi;
				}
			}
			return null;
		}

		public String getAccessoryName() {
			return accessoryName;
		}
	}
	
	public enum ACCESSORY_HID {
		POWA_HID_KEYBOARD(PowaHidKeyboard.class.getSimpleName()),
		POWA_HID_SCANNER(PowaHidScanner.class.getSimpleName());

		String accessoryName;

		ACCESSORY_HID(String accessoryName) {
			this.accessoryName = accessoryName;
		}

		/**
		 * Same lookup as ACCESSORY_FTDI.fromNameString, over the keyboard and scanner names.
		 */
		public static ACCESSORY_HID fromNameString(String name) {
			for (ACCESSORY_HID hid : ACCESSORY_HID.values()) {
				if (hid.getAccessoryName().equals(name)) {
					return hid;
				}
			}
			return null;
		}

		public String getAccessoryName() {
			return accessoryName;
		}
	}

	//Devices connected
	private Map<PowaPOSEnums.PowaFTDIPort, PowaFtdiBase> ftdiDevices = new TreeMap<PowaPOSEnums.PowaFTDIPort, PowaFtdiBase>();
	/**
	 * Like ftdiDevices, a TreeMap keyed by an enum, so iteration follows the enum's declaration
	 * order, and a null port passed to any lookup throws NullPointerException.
	 */
	private Map<PowaPOSEnums.PowaHIDPort, PowaHidBase> hidDevices = new TreeMap<PowaPOSEnums.PowaHIDPort, PowaHidBase>();
	private Map<PowaPOSEnums.PowaUSBCOMPort, PowaComBase> comDevices = new TreeMap<PowaPOSEnums.PowaUSBCOMPort, PowaComBase>();

	PowaPOS powaPOS;

	public PowaAccessoryManager(final PowaPOS powaPOS) {
		this.powaPOS = powaPOS;
	}

	/**
	 * Opens the port only if a handler is already registered for it, otherwise throws
	 * PowaException naming the port.
	 */
	public void onFTDIDeviceAttached(final PowaPOSEnums.PowaFTDIPort _ftdiPort) throws PowaException {
		if (!ftdiDevices.containsKey(_ftdiPort)) {
			throw new PowaException("PowaAccessoryManager", String.format(
					"There has not been assigned an accessory to the port %s. Make sure you set an accessory before calling this method.", _ftdiPort.name()));
		}
		powaPOS.openFTDIPort(_ftdiPort);
	}

	/**
	 * Notifies the handler before dropping it, so afterwards data for this port is ignored and
	 * onFTDIDeviceAttached or onFTDIDeviceOpened throw until a handler is set again; an unknown
	 * port is a no-op.
	 */
	public void onFTDIDeviceDetached(final PowaPOSEnums.PowaFTDIPort _ftdiPort) {
		if (ftdiDevices.containsKey(_ftdiPort)) {
			ftdiDevices.get(_ftdiPort).onFTDIDeviceDetached(_ftdiPort);
			ftdiDevices.remove(_ftdiPort);
		}

	}

	/**
	 * Same registration check as onFTDIDeviceAttached, then runs the handler's initialise with the
	 * port; unlike initialise below, an unregistered port throws here instead of being ignored.
	 */
	public void onFTDIDeviceOpened(final PowaPOSEnums.PowaFTDIPort _ftdiPort) throws PowaException {
		if (!ftdiDevices.containsKey(_ftdiPort)) {
			throw new PowaException("PowaAccessoryManager", String.format(
					"There has not been assigned an accessory to the port %s. Make sure you set an accessory before calling this method.", _ftdiPort.name()));
		}
		ftdiDevices.get(_ftdiPort).initialise(_ftdiPort);
	}

	/**
	 * Replaces any handler already stored for the port, then opens it; because the scale is stored
	 * first, an onFTDIDeviceOpened for this port finds the new scale instead of throwing.
	 */
	public void setScaleInFtdiPort(final PowaPOSEnums.PowaFTDIPort _ftdiPort, final PowaBrecknellScale.Callback _scaleCallback) {
		PowaBrecknellScale _powaBrecknellScale = new PowaBrecknellScale(powaPOS, _scaleCallback);
		ftdiDevices.put(_ftdiPort, _powaBrecknellScale);
		powaPOS.openFTDIPort(_ftdiPort);
	}

	/**
	 * Keeps handlers whose getFtdiDriverName equals the scale's class simple name and casts them;
	 * the returned HashMap is new on each call, so changing it leaves the registry alone, and it
	 * includes registered scales whether or not their port has been opened.
	 */
	public Map<PowaPOSEnums.PowaFTDIPort, PowaBrecknellScale> getConnectedScaleAccessories() {
		Map<PowaPOSEnums.PowaFTDIPort, PowaBrecknellScale> _attachedScales = new HashMap<PowaPOSEnums.PowaFTDIPort, PowaBrecknellScale>();
		for (PowaPOSEnums.PowaFTDIPort _port : ftdiDevices.keySet()) {
			PowaFtdiBase _powa = ftdiDevices.get(_port);
			if (_powa.getFtdiDriverName().equals(ACCESSORY_FTDI.BRECKNELL_SCALE.getAccessoryName())) {
				_attachedScales.put(_port, (PowaBrecknellScale) _powa);
			}
		}
		return _attachedScales;
	}

	/**
	 * Same filter as getConnectedScaleAccessories, but the list follows TreeMap key order, so
	 * scales appear in port declaration order.
	 */
	public List<PowaBrecknellScale> getConnectedScaleList() {
		List<PowaBrecknellScale> _attachedScales = new ArrayList<PowaBrecknellScale>();
		for (PowaPOSEnums.PowaFTDIPort _port : ftdiDevices.keySet()) {
			PowaFtdiBase _powa = ftdiDevices.get(_port);
			if (_powa.getFtdiDriverName().equals(ACCESSORY_FTDI.BRECKNELL_SCALE.getAccessoryName())) {
				_attachedScales.add((PowaBrecknellScale) _powa);
			}
		}
		return _attachedScales;
	}

	/**
	 * Builds the handler by reflection through a constructor taking one PowaPOS and stores it
	 * under the port; each reflection exception is printed and swallowed before the put, leaving
	 * the map unchanged, and the method returns false on every path, success included.
	 */
	boolean setFTDIAccessoryToPort(final ACCESSORY_FTDI _ftdiAccessory, final PowaPOSEnums.PowaFTDIPort _powaFTDIPort) {
		try {
			Class<?> _class = Class.forName(_ftdiAccessory.getAccessoryName());
			Constructor<?> _constructor = _class.getConstructor(new Class[]{PowaPOS.class});
			Object _objectInstance = _constructor.newInstance(powaPOS);

			PowaFtdiBase _powaFtdiBase = (PowaFtdiBase) _objectInstance;
			ftdiDevices.put(_powaFTDIPort, _powaFtdiBase);
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Re-runs the handler's initialise for a registered port and does nothing otherwise.
	 */
	public void initialise(final PowaPOSEnums.PowaFTDIPort ftdiPort) {
		PowaFtdiBase _tempPowaFtdiBase = ftdiDevices.get(ftdiPort);
		if (_tempPowaFtdiBase != null) {
			_tempPowaFtdiBase.initialise(ftdiPort);
		}
	}

	/**
	 * Forwards raw bytes to the port's FTDI handler; bytes for a port without one are dropped.
	 */
	public void onFTDIReceivedData(final PowaPOSEnums.PowaFTDIPort _powaFTDIPort, byte[] _response) {
		PowaFtdiBase _tempPowaFtdiBase = ftdiDevices.get(_powaFTDIPort);
		if (_tempPowaFtdiBase != null) {
			_tempPowaFtdiBase.onFTDIReceivedData(_powaFTDIPort, _response);
		}
	}

	/**
	 * Hands the report to the registered handler's decode; reports for unregistered ports are
	 * dropped.
	 */
	public void onHIDReceivedData(final PowaPOSEnums.PowaHIDPort _powaHIDPort, final PowaPOSEnums.PowaHIDType _powaHIDType, final byte[] _data) {
		PowaHidBase _tempPowaHidBase = hidDevices.get(_powaHIDPort);
		if (_tempPowaHidBase != null) {
			_tempPowaHidBase.decode(_powaHIDPort, _powaHIDType, _data);
		}
	}

	/**
	 * Forwards to the registered handler; nothing happens for a port without one, and
	 * setScannerAtHidPort is the only method that fills hidDevices.
	 */
	public void onHIDDeviceAttached(final PowaPOSEnums.PowaHIDPort _powaHIDPort, final PowaPOSEnums.PowaHIDType _powaHIDType) {
		PowaHidBase _tempPowaHidBase = hidDevices.get(_powaHIDPort);
		if (_tempPowaHidBase != null) {
			_tempPowaHidBase.onHIDDeviceAttached(_powaHIDPort, _powaHIDType);
		}
	}

	/**
	 * Only forwards the event and does not remove the handler, so it stays registered and receives
	 * the next attach on that port.
	 */
	public void onHIDDeviceDetached(final PowaPOSEnums.PowaHIDPort _powaHIDPort, final PowaPOSEnums.PowaHIDType _powaHIDType) {
		PowaHidBase _tempPowaHidBase = hidDevices.get(_powaHIDPort);
		if (_tempPowaHidBase != null) {
			_tempPowaHidBase.onHIDDeviceDetached(_powaHIDPort, _powaHIDType);
		}
	}

	public void setKeyboardAtHidPort(final PowaPOSEnums.PowaHIDPort _powaHIDPort) {

	}

	public void setMouseAtHidPort(final PowaPOSEnums.PowaHIDPort _powaHIDPort) {

	}

	/**
	 * Replaces any handler on the port with a new scanner; unlike setScaleInFtdiPort it opens
	 * nothing.
	 */
	public void setScannerAtHidPort(final PowaPOSEnums.PowaHIDPort _powaHIDPort, PowaHidScanner.Callback _scannerCallback) {
		PowaHidBase _powaHidBase = new PowaHidScanner(_scannerCallback);
		hidDevices.put(_powaHIDPort, _powaHidBase);
	}

	public void setHidMagStripeReader(PowaPOSEnums.PowaHIDPort _hid) {
	}
}
