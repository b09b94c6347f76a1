/*
 * Runs as an Android Service that finds bonded Bluetooth card terminals by name prefix, keeps at
 * most one open Connection in the connections map, and forwards transaction, configuration and
 * firmware calls to the connection of the selected device. Each public action looks up the
 * Connection stored for the device field and wraps any ConnectionException into a PowaPinException
 * or OperationException. Events flow back the other way: system adapter and bond broadcasts,
 * connection state changes and per-operation callbacks are re-sent as local broadcasts through the
 * receiver helper classes. A connection manager must exist before selectPED is called, and
 * initService creates it on the first bind or start command. The selected device address and
 * stored firmware bytes persist in private shared preferences.
 */
package com.calbelia.android.powapin;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calbelia.android.powapin.internal.DeviceState;
import com.calbelia.android.powapin.internal.conn.Connection;
import com.calbelia.android.powapin.internal.conn.ConnectionDisconnectedException;
import com.calbelia.android.powapin.internal.conn.ConnectionException;
import com.calbelia.android.powapin.internal.conn.ConnectionManager;
import com.calbelia.android.powapin.internal.conn.ConnectionManagers;
import com.calbelia.android.powapin.internal.conn.ConnectionOperationCallbacks;
import com.calbelia.android.powapin.internal.conn.ConnectionState;
import com.calbelia.android.powapin.internal.conn.ConnectionStateListener;
import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothAdapterState;
import com.calbelia.android.powapin.internal.conn.bluetooth.BluetoothBondState;
import com.calbelia.android.powapin.internal.eft.AmountConfirmationOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectedOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectionOperation;
import com.calbelia.android.powapin.internal.eft.CardReadStatusOperation;
import com.calbelia.android.powapin.internal.eft.CompletionAdviceOperation;
import com.calbelia.android.powapin.internal.eft.EndTransactionOperation;
import com.calbelia.android.powapin.internal.eft.McdPromptOperation;
import com.calbelia.android.powapin.internal.eft.OnlineAuthorizationOperation;
import com.calbelia.android.powapin.internal.eft.OperationType;
import com.calbelia.android.powapin.internal.eft.ReadCardOperation;
import com.calbelia.android.powapin.internal.eft.SignatureVerificationOperation;
import com.calbelia.android.powapin.internal.eft.TemplateE3;
import com.calbelia.android.powapin.internal.eft.UpdateLocalDataOperation;
import com.calbelia.android.powapin.internal.protocol.ResponseCode;
import com.calbelia.android.powapin.internal.protocol.TemplateE0;
import com.calbelia.android.powapin.internal.receivers.AdapterStateReceiver;
import com.calbelia.android.powapin.internal.receivers.AvailableDevicesReceiver;
import com.calbelia.android.powapin.internal.receivers.BondStateReceiver;
import com.calbelia.android.powapin.internal.receivers.DeviceConnectionStateReceiver;
import com.calbelia.android.powapin.internal.receivers.DeviceOperationReceiver;
import com.calbelia.android.powapin.internal.receivers.SelectedDeviceReceiver;
import com.calbelia.android.powapin.internal.util.ByteUtils;
import com.calbelia.android.powapin.internal.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the main entry point to using the SDK. It provides access to functions such as; device discovery, connecting, updating firmware and performing a transaction.
 * It abstracts away many of the Android framework details necessary to effectively interact with Bluetooth devices.
 *
 */
public final class PowaPinService extends Service implements PowaPinActions {

    /** Lower-case prefixes of supported bluetooth device names */
    private static final String[] BT_NAMES = new String[]{"amp'ed up!","powapin", "pp100"};

    /** Debug helper */
    private final static String LOG_TAG = PowaPinService.class.getSimpleName();

    /** Storage helper */
    private final static String PREFERENCES_NAME = "PowaPinServicePrefs";

    /**
     * Key under which saveSelectedDevice writes the selected device's address;
     * loadSavedSelectedDevice reads it back in onCreate.
     */
    private final static String PREFERENCES_KEY_SELECTED_POWAPIN_ADDR = "PowaPinAddr";

    /**
     * Key holding the firmware bytes as a hex string, written by storeFirmware and read by
     * getFirmware in the callbacks class.
     */
    private final static String PREFERENCES_KEY_FIRMWARE_DATA = "FirmwareData";


    /**
     * Binder returned from every onBind call; it is created once in the constructor with a
     * reference to this service.
     */
    private final LocalBinder binder;

    /**
     * Set in onCreate and null on hardware without Bluetooth; onDestroy sets it back to null after
     * unregistering the receivers, so the query methods that check for null report no support
     * afterwards.
     */
    private BluetoothAdapter bluetoothAdapter;

    /** Helper to implement callbacks using the support package */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Max number of connected devices
     */
    private final int maxConnectedDevices;

    /** A map of current PowaPin connections */
    private final Map<PowaPINDeviceInfo, Connection> connections;

    /** The active connection manager, provides access to the active connection.*/
    private ConnectionManager connectionManager;

    /**
     * Callbacks created for the most recent selectPED call; onConnectionStateChanged reports
     * CONNECTED and DISCONNECTED results through it, so it is replaced each time a connection is
     * opened.
     */
    private ServiceConnectionOperationCallbacks serviceCallbacks;

    /**
     * The selected device, used as the key into connections by every transaction, configuration
     * and continuation call. selectPED sets it after a successful connect, setSelectedDevice sets
     * it directly, and disconnectDevice clears it.
     */
    private PowaPINDeviceInfo device;

    /**
     * Registered in onCreate only when an adapter exists, and unregistered in onDestroy under the
     * same condition.
     */
    private BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra defaults to STATE_OFF for both the new and previous state.
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                int oldState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
                onAdapterStateChanged(newState, oldState);
            }
        }
    };

    /**
     * Receives system bond-state broadcasts for any device, not only supported ones; the broadcast
     * is passed on without name filtering.
     */
    private BroadcastReceiver bondStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                int oldState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                // The device from the extra goes to onDeviceBondStateChanged, which wraps it in a
                // device info with id -1.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                onDeviceBondStateChanged(device, newState, oldState);
            }
        }
    };

    /** Listens for changes to the connection state */
    private ConnectionStateListener connectionStateListener = new ConnectionStateListener() {
        @Override
        public void onConnectionStateChanged(Connection connection, ConnectionState state, ConnectionException ex) {
            // The connection's remote device is the same key used in connections, so the
            // service-side handler can find and remove the map entry.
            PowaPinService.this.onConnectionStateChanged(connection.getRemoteDevice(), state);
        }

    };

    /**
     * Stores the latest status update received by the SDK
     */
    private TemplateE3 templateE3;

    /**
     * maxConnectedDevices is fixed at 1 here, so selectPED accepts only one open connection at a
     * time.
     */
    public PowaPinService() {
        Log.v(LOG_TAG,"abcd");
        binder = new LocalBinder(this);
        maxConnectedDevices = 1;
        connections = new HashMap<PowaPINDeviceInfo, Connection>();
    }


    /**
     * A helper function to start the service.
     *
     * @param context Required to call context.startService. This will usually be the current activity ("this").
     * @return An intent which can be used to bind to the started service.
     *
     * @see PowaPinActions#selectPED(PowaPINDeviceInfo)
     * @see PowaPinService#PowaPinService()
     */
    public static Intent startService(Context context) {
        // The same explicit intent is returned for binding. A started service keeps running
        // independently of its bound clients, so unbinding alone does not destroy it.
        Intent serviceIntent = new Intent(context, PowaPinService.class);
        context.startService(serviceIntent);
        return serviceIntent;
    }


    /**
     * Determine if a bluetooth device is capable of working with the service API
     *
     * @param device A Bluetooth device in the context of the Android API
     * @return True if the device is capable, false otherwise
     */
    private static boolean isDevice(BluetoothDevice device) {
        // selects devices whose lower-cased name starts with one of BT_NAMES; a missing name counts as no match
        try {
            // Example: a device named "PP100-1234" lower-cases to "pp100-1234", which starts with
            // "pp100" and matches; "Headset" matches no prefix and the loop falls through to
            // false.
            for (String name : BT_NAMES) {
                if (device.getName().toLowerCase().startsWith(name))
                    return true;
            }

            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }


    /**
     * Builds a device info with id -1, which is never produced by fromBluetoothDeviceSet, whose
     * ids start at 0; the bond-state broadcast uses this form.
     */
    private static PowaPINDeviceInfo fromBluetoothDevice(BluetoothDevice bluetoothDevice) {
        return new PowaPINDeviceInfo(
                bluetoothDevice.getAddress(),
                bluetoothDevice.getName(),
                -1,"Not Available"
        );
    }


    /**
     * Here id is the device's position in the list built by fromBluetoothDeviceSet.
     */
    private static PowaPINDeviceInfo fromBluetoothDevice(BluetoothDevice bluetoothDevice, int id) {
        return new PowaPINDeviceInfo(
                bluetoothDevice.getAddress(),
                bluetoothDevice.getName(),
                id,"Not Available"
        );
    }


    /**
     * Select the supported devices from a set of bluetooth devices
     *
     * @param bluetoothDevices A set of bluetooth devices
     * @return A list of service devices
     */
    private static List<PowaPINDeviceInfo> fromBluetoothDeviceSet(Set<BluetoothDevice> bluetoothDevices) {
        List<PowaPINDeviceInfo> devices = new ArrayList<PowaPINDeviceInfo>();

        // deviceIndex counts only matching devices, so ids stay contiguous: for bonded devices
        // iterated as pp100-A, Headset, powapin-B the list holds pp100-A with id 0 and powapin-B
        // with id 1. Order follows the set's iteration order.
        int deviceIndex = 0;

        for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
            if (isDevice(bluetoothDevice)) {
                // deviceIndex always equals the current list size, so this insert appends.
                devices.add(deviceIndex, fromBluetoothDevice(bluetoothDevice, deviceIndex));
                deviceIndex++;
            }
        }

        return devices;
    }


    @Override
    public boolean selectPED(PowaPINDeviceInfo device) throws PowaPinException {
        PowaPinLog.d("Initiating connection to %s", device);

        // Any existing connection to the same device is closed first, so reselecting an already
        // connected device does not count against the limit. This also clears the device field
        // until the new connect succeeds.
        disconnectDevice(device);

        // Only connect a device if it isn't exceeding the max connections
        if (connections.size() < maxConnectedDevices) {
            try {
                // connectionManager is null until initService has run from onBind or
                // onStartCommand, so the service must be bound or started before a device is
                // selected.
                Connection connection = connectionManager.openDeviceConnection(device, "SecureBluetoothProtocol", false);
                // Listener and callbacks are attached before connect(), so state changes and
                // operation events raised during or after connecting reach this service.
                connection.addListener(connectionStateListener);
                serviceCallbacks = new ServiceConnectionOperationCallbacks();
                connection.setOperationCallbacks(serviceCallbacks);
                // The entry is stored before connect() because onConnectionStateChanged looks the
                // connection up by device and removes it on DISCONNECTED.
                connections.put(device, connection);
                connection.connect();
                // The selected device is recorded only after connect() returns without an
                // exception. A failed start leaves the previous selection in place, and the entry
                // from the line above is removed again.
                this.device = device;
                return true;
            } catch (ConnectionException e) {
                // Undoes the setup above: the map entry is removed, the listener detached and the
                // connection closed before the failure is rethrown.
                PowaPinLog.w(e, "Could not start connection");
                Connection failed = connections.remove(device);
                if (failed != null) {
                    failed.removeListener(connectionStateListener);
                    failed.disconnect();
                }
                throw new PowaPinException("Could not start connection", e);
            }
        }

        String error = "Exceeded max connections " + connections.size();
        PowaPinLog.w(error);
        throw new PowaPinException(error);
    }

    @Override
    public int getPEDBatteryLevel() throws PowaPinException {
        // templateE3 is only filled through setTemplateE3, which the onNoUpdate callback calls;
        // until a status has arrived no battery level exists and the call throws.
        if (templateE3 == null) {
            throw new PowaPinException("Please invoke InitialisePED() or GetPEDConfigurationStatus().");
        }
        return templateE3.getBattery();
    }

    @Override
    public void initialisePED(String firmwareVersion,byte[] newFirmware,int firmwareSize) throws PowaPinException {
        // Returns null when no device is selected or it has no open connection; both cases become
        // a DEVICE_NOT_CONNECTED exception below.
        Connection connection = connections.get(device);
        try {
            if (connection == null) {
                throw new ConnectionDisconnectedException(Strings.DEVICE_NOT_CONNECTED);
            }
            connection.initialisePED(firmwareVersion,newFirmware,firmwareSize);
        } catch (ConnectionDisconnectedException e) {
            throw new PowaPinException(Strings.DEVICE_NOT_CONNECTED, e);
        } catch (ConnectionException e) {
            throw new PowaPinException(Strings.CONNECTION_EXCEPTION, e);
        }

    }


    /**
     * Disconnects the currently connected PED
     *
     * @return true if disconnection was successful, false otherwise
     */
    public boolean disconnectFromSelectedDevice()
    {
        // No selected device returns false without touching the connections map.
        if ( device == null ) { return false; }

        return disconnectDevice ( device );
    }


    /**
     * Disconnects the specified {@link PowaPINDeviceInfo}
     *
     * @param device To a disconnect from a device
     * @return true if disconnection was successful, false otherwise
     */
    public boolean disconnectDevice(PowaPINDeviceInfo device) {
        // Returns false when the device has no open connection.
        Connection connection = connections.get(device);
        if (connection != null) {
            // The listener is detached before disconnect(), so state changes caused by this call
            // are not passed to onConnectionStateChanged, and the map entry is removed here
            // instead.
            connection.removeListener(connectionStateListener);
            connection.disconnect();
            connections.remove(device);
            // The selection is cleared whichever device was passed in.
            this.device = null;
            return true;
        }
        return false;
    }

    public void disconnectAllDevices()
    {
        // Works on a copy of the keys because disconnectDevice removes entries from the map, which
        // would break iteration over the live key set.
        Set<PowaPINDeviceInfo> connectedDevices = new HashSet<PowaPINDeviceInfo> ( connections.keySet() );

        for ( PowaPINDeviceInfo device : connectedDevices )
        {
            disconnectDevice ( device );
        }
    }

    /**
     * Gets the state of the bluetooth adapter
     *
     * @return the adapter state, <code>null</code> if bluetooth is not supported
     *
     * @see BluetoothAdapterState#fromStateInt(int)
     * @see BluetoothAdapter#getState()
     */
    public BluetoothAdapterState getAdapterState() {
        if (bluetoothAdapter == null) {
            return null;
        } else {
            // Converts the adapter's integer state into the SDK enum.
            return BluetoothAdapterState.fromStateInt(bluetoothAdapter.getState());
        }
    }


    /**
     * Get the number of currently connected devices
     *
     * @return the number of currently connected devices
     */
    public int getConnectedDeviceCount() {
        return connections.size();
    }


    public ConnectionState getConnectionState(PowaPINDeviceInfo device) {
        // Devices that were never connected also report DISCONNECTED.
        if ( connections.get(device) != null)
            return connections.get(device).getState();
        return ConnectionState.DISCONNECTED;
    }

    /**
     * Gets the state of the specified device. The returned value is <code>null</code> if the device is not connected
     * @param device
     * @return the state of the specified device. <code>null</code> if device not connected
     */
    public DeviceState getDeviceState(PowaPINDeviceInfo device){
        // null here means the device has no entry in connections.
        if ( connections.get(device) != null)
            return connections.get(device).getDeviceState();
        return null;
    }


    public Set<PowaPINDeviceInfo> getConnectedDevices() {
        // Returns a copy, so callers cannot alter the connections map through it.
        return new HashSet<PowaPINDeviceInfo>(connections.keySet());
    }

    /**
     * Only records the selection: the address is persisted and a selection broadcast is sent, but
     * no connection is opened.
     */
    public void setSelectedDevice(PowaPINDeviceInfo device) {
        this.device = device;
        saveSelectedDevice();
        SelectedDeviceReceiver.sendSelectedDeviceChangedBroadcast(localBroadcastManager, device);
    }


    public boolean isBluetoothEnabled() {
        // Reports false instead of failing when the adapter is absent; isDiscovering below does
        // the same.
        return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
    }


    public boolean isBluetoothSupported() {
        return bluetoothAdapter != null;
    }


    public boolean isDiscovering() {
        return bluetoothAdapter != null ? bluetoothAdapter.isDiscovering() : false;
    }


    @Override
    public LocalBinder onBind(Intent intent) {
        // initService runs on bind as well as on start, so a client that only binds still gets a
        // connection manager.
        initService(intent);
        return binder;
    }

    @Override
    public void getPEDConfigurationStatus() throws OperationException {
        Connection connection = connections.get(device);
        try {
            if (connection == null) {
                throw new ConnectionDisconnectedException(Strings.DEVICE_NOT_CONNECTED);
            }
            // Unlike initialisePED, failures here are wrapped in OperationException carrying the
            // message string.
            connection.getPEDConfigurationStatus();
        } catch (ConnectionException e) {
            throw new OperationException(Strings.CONNECTION_EXCEPTION.getValue(), e);
        }

    }

    @Override
    public void startTransaction(OperationType operationType, long dateTime) throws PowaPinException {
        // Each startTransaction overload checks against a different expected type: READ_CARD here,
        // then SALE, REFUND and CANCELLATION in the overloads below.
        Utils.checkOperationType(operationType, OperationType.READ_CARD);
        Connection connection = connections.get(device);
        try {
            if (connection == null) {
                throw new ConnectionDisconnectedException(Strings.DEVICE_NOT_CONNECTED);
            } else {
                connection.startTransaction(operationType, dateTime);
            }
        } catch (ConnectionException e) {
            throw new PowaPinException(Strings.CONNECTION_EXCEPTION,e);
        }
    }

    public void startTransaction(OperationType operationType, int amount, long dateTime) throws PowaPinException {
        // Sale without explicit CVM control uses CvmControl.DO_NOT_OVERWRITE.
        startTransaction(operationType, amount, dateTime, CvmControl.DO_NOT_OVERWRITE);
    }

    @Override
    public void startTransaction(OperationType operationType, int amount, long dateTime, CvmControl cvmControl) throws PowaPinException {
        Utils.checkOperationType(operationType, OperationType.SALE);
        // The amount is checked before the connection is looked up, so a checked failure does not
        // depend on whether a device is connected.
        Utils.checkAmount(amount);

        Connection connection = connections.get(device);
        try {
            if (connection == null) {
                throw new ConnectionDisconnectedException(Strings.DEVICE_NOT_CONNECTED);
            } else {
                connection.startTransaction(operationType, amount, dateTime, cvmControl);
            }
        } catch (ConnectionException e) {
            throw new PowaPinException(Strings.CONNECTION_EXCEPTION,e);
        }
    }

    @Override
    public void startTransaction(OperationType operationType, int amount, long dateTime, long originalTransactionDateTime, String originalTransactionId) throws PowaPinException {
        Utils.checkOperationType(operationType, OperationType.REFUND);
        Connection connection = connections.get(device);
        try {
            if (connection == null) {
                throw new ConnectionDisconnectedException(Strings.DEVICE_NOT_CONNECTED);
            } else {
                // Refunds also send the original transaction's time and id to the connection.
                connection.startTransaction(operationType, amount, dateTime, originalTransactionDateTime, originalTransactionId);
            }
        } catch (ConnectionException e) {
            throw new PowaPinException(Strings.CONNECTION_EXCEPTION,e);
        }

    }

    @Override
    public void startTransaction(OperationType operationType, long dateTime, long originalTransactionDateTime, String originalTransactionId) throws PowaPinException {
        Utils.checkOperationType(operationType, OperationType.CANCELLATION);
        Connection connection = connections.get(device);
        try {
            if (connection == null) {
                throw new ConnectionDisconnectedException(Strings.DEVICE_NOT_CONNECTED);
            } else {
                // Cancellations carry no amount, only the original transaction's time and id.
                connection.startTransaction(operationType, dateTime, originalTransactionDateTime, originalTransactionId);
            }
        } catch (ConnectionException e) {
            throw new PowaPinException(Strings.CONNECTION_EXCEPTION,e);
        }

    }

    @Override
    public PowaPINDeviceInfo getPEDInformation() throws PowaPinException {
        // Copies the firmware version from the latest status into the selected device info on
        // every call before returning it.
        if ( templateE3 != null) {
            device.setFirmwareVersion(templateE3.getSoftwareVersion());
        }
        return device;

    }

    @Override
    public void setApplicationSelectionResult(boolean success, int selectedAppPosition) throws OperationException {
        if (success) {
            // On success the chosen application position is packed into an E0 template and sent
            // with the success code; otherwise empty data is sent with TRANSACTION_CANCELLED.
            TemplateE0 templateE0 = TemplateE0.newInstance();
            templateE0.addApplicationSelectedPosition(selectedAppPosition);
            continueTransaction(templateE0.toByteArray(), ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY);
        }else{
            continueTransaction(new byte[0], ResponseCode.TRANSACTION_CANCELLED);
        }
    }

    @Override
    public void setSignatureVerificationResult(boolean success) throws OperationException {
        if (success) {
            // The return keeps the signature error code from also being sent after a successful
            // answer.
            continueTransaction(new byte[0], ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY);
            return;
        }
        continueTransaction(new byte[0], ResponseCode.SIGNATURE_VERIFICATION_ERROR);
    }


    @Override
    public Set<PowaPINDeviceInfo> getAvailablePEDs() {
        // Only bonded devices whose names match a supported prefix are included; unpaired devices
        // found by discovery are not added here.
        Set<PowaPINDeviceInfo> devices = new HashSet<PowaPINDeviceInfo>();

        // populate the paired devices
        devices.addAll(fromBluetoothDeviceSet(bluetoothAdapter.getBondedDevices()));

        return devices;
    }

    @Override
    public void setResponseMessage(byte[] response) throws OperationException {
        continueTransaction(response, ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY);
    }

    @Override
    public void setServerConnectionError(ServerConnectionError serverConnectionError) throws OperationException {
        // The server error is turned into the matching response code and sent with empty data.
        continueTransaction(new byte[0], ResponseCode.fromServerConnectionError(serverConnectionError));
    }

    private void continueTransaction(byte[] responseData, ResponseCode responseCode) throws OperationException {
        // Shared by every answer to a pending device prompt; with no connection for the selected
        // device the NO_CONNECTION message is used.
        Connection connection = connections.get(device);
        try {
            if (connection == null) {
                throw new ConnectionDisconnectedException(Strings.NO_CONNECTION);
            }
            connection.continueTransaction(responseData, responseCode);
        } catch (ConnectionException e) {
            throw new OperationException(Strings.CONNECTION_EXCEPTION.getValue(), e);
        }

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        PowaPinLog.d("Service created");
        super.onCreate();

        // get the default adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // it's supported
        if (bluetoothAdapter != null) {
            // register for adapter changes
            PowaPinLog.d("Registering receivers");
            final IntentFilter adapterStateFilter = new IntentFilter();
            adapterStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(adapterStateReceiver, adapterStateFilter);

            final IntentFilter bondStateChangedFilter = new IntentFilter();
            bondStateChangedFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            registerReceiver(bondStateChangedReceiver, bondStateChangedFilter);

            // Runs only after the adapter is known, because the saved address is matched against
            // the adapter's bonded devices.
            loadSavedSelectedDevice();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowaPinLog.d("Start command");
        initService(intent);
        // START_STICKY asks the system to recreate the service after it is killed; initService
        // ignores the intent, so a null intent on restart is handled the same way.
        return START_STICKY;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        PowaPinLog.d("Service destroyed");
        // Connections are closed before the receivers are unregistered and the adapter reference
        // is dropped.
        disconnectAllDevices();
        if (bluetoothAdapter != null) {
            unregisterReceiver(adapterStateReceiver);
            unregisterReceiver(bondStateChangedReceiver);
            // After this, isBluetoothSupported reports false and getAdapterState returns null.
            bluetoothAdapter = null;
        }

        super.onDestroy();
    }


    private void onAdapterStateChanged(int newState, int oldState) {
        AdapterStateReceiver.sendAdapterStateChangedBroadcast(
                localBroadcastManager,
                BluetoothAdapterState.fromStateInt(newState)
        );
    }


    private void onDeviceBondStateChanged(BluetoothDevice device, int bondState, int oldBondState) {
        BondStateReceiver.sendBondStateChangedBroadcast(
                localBroadcastManager,
                fromBluetoothDevice(device),
                BluetoothBondState.fromBondStateInt(bondState)
        );

        // A bond change can add or remove a supported bonded device, so the available list is
        // rebroadcast.
        devicesChanged();
    }


    private void devicesChanged() {
        AvailableDevicesReceiver.sendDevicesChangedBroadcast(localBroadcastManager, getAvailablePEDs());
    }

    private void loadSavedSelectedDevice(){
        SharedPreferences savedDevices = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // No saved address means nothing is restored.
        String savedAddress = savedDevices.getString(PREFERENCES_KEY_SELECTED_POWAPIN_ADDR, null);
        if (savedAddress != null){
            List<PowaPINDeviceInfo> availableDevices = fromBluetoothDeviceSet(bluetoothAdapter.getBondedDevices());
            for (PowaPINDeviceInfo deviceInfo : availableDevices){
                // Only a device that is still bonded and still matches a prefix is restored;
                // setSelectedDevice then writes the same address back and broadcasts the
                // selection.
                if (deviceInfo.getAddress().equals(savedAddress)){
                    setSelectedDevice(deviceInfo);
                    break;
                }
            }
        }
    }

    private void saveSelectedDevice(){
        // With no selection a null address is written, so loadSavedSelectedDevice finds nothing to
        // restore next time.
        String address = device != null ? device.getAddress() : null;
        SharedPreferences savedDevices = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // commit() writes synchronously; its boolean result is not checked.
        savedDevices.edit().putString(PREFERENCES_KEY_SELECTED_POWAPIN_ADDR, address).commit();
    }


    private void onConnectionStateChanged(final PowaPINDeviceInfo device, ConnectionState newState) {
        // The lookup only feeds the log line.
        final Connection connection = connections.get(device);
        PowaPinLog.d("Service connection state changed to %s", connection);
        DeviceConnectionStateReceiver.sendConnectionStateChangedBroadcast(localBroadcastManager, device, newState);
        // Every state change also rebroadcasts the available device list.
        AvailableDevicesReceiver.sendDevicesChangedBroadcast(localBroadcastManager, getAvailablePEDs());
        if (newState == ConnectionState.CONNECTED) {
            // A null connection is passed; onConnectionResult only forwards the result value.
            serviceCallbacks.onConnectionResult(null,ConnectionResult.CONNECTED);
        }else if (newState == ConnectionState.DISCONNECTED){
            // This path handles disconnects reported by the connection itself, since
            // disconnectDevice detaches the listener first. Removing the entry lets the next
            // selectPED pass the limit; the device field stays set.
            connections.remove(device);
            serviceCallbacks.onConnectionResult(null,ConnectionResult.DISCONNECTED);
        }
    }

    private void initService(Intent intent) {
        // Only the first bind or start creates a manager; later calls keep it and its open
        // connections.
        if (connectionManager != null)
            return;

        // Create the default connection manager
        changeConnectionManager();
    }

    private void changeConnectionManager() {
        // Existing connections are closed first, so no connection opened through a replaced
        // manager stays in the map.
        disconnectAllDevices ();
        connectionManager = ConnectionManagers.newDefaultConnectionManager();
    }

    /**
     * Called from the onNoUpdate callback; getPEDBatteryLevel and getPEDInformation read the
     * stored value.
     */
    public void setTemplateE3(TemplateE3 templateE3) {
        this.templateE3 = templateE3;
    }

    /**
     * Receives callbacks from the connection and re-sends each event as a local broadcast, mostly
     * with the connection's remote device so receivers know which terminal it came from; the
     * firmware methods instead store and load bytes in this service's preferences.
     */
    public class ServiceConnectionOperationCallbacks implements ConnectionOperationCallbacks {

        @Override
        public void onNoUpdate(Connection connection, TemplateE3 templateE3) {
            // The status is stored before the broadcast so receivers can query battery level or
            // firmware version as soon as they are notified.
            setTemplateE3(templateE3);
            DeviceOperationReceiver.sendOperationBroadcast(
                   LocalBroadcastManager.getInstance(getBaseContext()),
                   DeviceOperationReceiver.ACTION_NO_UPDATE,
                   connection.getRemoteDevice()
            );
        }

        @Override
        public void onUpdateStarted(Connection connection) {
            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_START_UPDATE,
                    connection.getRemoteDevice()
            );
        }

        @Override
        public void onUpdateLocalData(Connection connection, UpdateLocalDataOperation operation) {
            // Passes the operation object along with the device, so receivers can act on the local
            // data update it describes.
            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_UPDATE_LOCAL_DATA,
                    connection.getRemoteDevice(),operation
            );
        }

        @Override
        public void onUpdateFinished(Connection connection) {
            DeviceOperationReceiver.sendFinishUpdateBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    connection.getRemoteDevice()
            );
        }

        @Override
        public void onStartTransaction(Connection connection) {

            // Start-transaction and read-card events use dedicated send methods instead of the
            // generic action-based one.
            DeviceOperationReceiver.sendStartTransactionBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    connection.getRemoteDevice()
            );

        }

        @Override
        public void onReadCard(Connection connection, ReadCardOperation operation) {

            DeviceOperationReceiver.sendReadCardTransactionBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    connection.getRemoteDevice(),
                    operation
            );

        }

        @Override
        public void onAmountConfirmation(Connection connection, AmountConfirmationOperation operation) {

            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_AMOUNT_CONFIRMATION,
                    connection.getRemoteDevice(),operation);

        }

        @Override
        public void onSelectApplication(Connection connection, ApplicationSelectionOperation operation) {

            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_APPLICATION_SELECTION,
                    connection.getRemoteDevice(),operation);

        }

        @Override
        public void onSelectApplication(Connection connection, ApplicationSelectedOperation operation) {

            // This overload takes an ApplicationSelectedOperation and maps it to
            // ACTION_APPLICATION_SELECTED, separate from the selection request above.
            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_APPLICATION_SELECTED,
                    connection.getRemoteDevice(),operation);

        }

        @Override
        public void onCardReadStatus(Connection connection, CardReadStatusOperation operation) {

            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_CARD_READ_STATUS,
                    connection.getRemoteDevice(),operation);

        }

        @Override
        public void onMcdPrompt(Connection connection, McdPromptOperation operation) {

            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_MCD_PROMPT,
                    connection.getRemoteDevice(),operation);
        }

        @Override
        public void onOnlineAuth(Connection connection, OnlineAuthorizationOperation operation) {

            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_ONLINE_AUTH,
                    connection.getRemoteDevice(),operation);

        }

        @Override
        public void onVerifySignature(Connection connection, SignatureVerificationOperation operation) {

            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_SIGNATURE_VERIFICATION,
                    connection.getRemoteDevice(),operation
            );

        }

        @Override
        public void onCompletionAdvice(Connection connection, CompletionAdviceOperation operation) {

            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_COMPLETION_ADVICE,
                    connection.getRemoteDevice(),operation
            );

        }

        @Override
        public void onTransactionFinished(Connection connection, EndTransactionOperation operation) {

            DeviceOperationReceiver.sendOperationBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    DeviceOperationReceiver.ACTION_END_TRANSACTION,
                    connection.getRemoteDevice(),operation
            );
        }

        @Override
        public void onTransactionError(Connection connection, TransactionError transError) {
            // Errors use their own broadcast carrying the TransactionError instead of an operation
            // object.
            DeviceOperationReceiver.sendTransactionErrorBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    connection.getRemoteDevice(),transError);
        }

        @Override
        public void onConnectionResult(Connection connection, ConnectionResult connectionResult) {

            // Only the result is broadcast; the connection argument is not used, which is why
            // onConnectionStateChanged can pass null.
            DeviceOperationReceiver.sendConnectionBroadcast(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    connectionResult);

        }

        @Override
        public void onPEDInitialised(Connection connection, PEDInitResult result) {
            // The PED initialisation and firmware update broadcasts below carry no device, only
            // the result or progress value.
            DeviceOperationReceiver.sendOnPEDInitialised(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    result
            );

        }

        @Override
        public void onPEDFirmwareUpdateStarted(Connection connection) {
            DeviceOperationReceiver.sendOnPEDFirmwareUpdateStarted(
                    LocalBroadcastManager.getInstance(getBaseContext())
            );
        }

        @Override
        public void onPEDFirmwareUpdateProgress(Connection connection, int percentage) {
            // The percentage is forwarded unchanged.
            DeviceOperationReceiver.sendOnPEDUpdateProgress(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    percentage
            );
        }

        @Override
        public void onPEDFirmwareUpdateFinished(Connection connection, PEDFinishResult result) {
            DeviceOperationReceiver.sendOnPEDUpdateFinished(
                    LocalBroadcastManager.getInstance(getBaseContext()),
                    result
            );
        }

        @Override
        public void storeFirmware(byte[] firmware) {
            SharedPreferences savedFirmware = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            // Preferences store strings, so the firmware bytes are saved as hex text and decoded
            // again in getFirmware.
            String firmwareString = ByteUtils.byteArrayToHexString(firmware);
            savedFirmware.edit().putString(PREFERENCES_KEY_FIRMWARE_DATA, firmwareString).commit();
        }

        @Override
        public byte[] getFirmware() {
            SharedPreferences savedFirmware = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            String firmwareString = savedFirmware.getString(PREFERENCES_KEY_FIRMWARE_DATA, null);
            // null when no firmware has been stored under the key.
            if (firmwareString == null){
                return null;
            }
            else {
                return ByteUtils.hexStringToByteArray(firmwareString);
            }
        }
    }
}
