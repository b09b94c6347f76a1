/*
 * Adapts the PowaPinService driver to the SDK's PowaPED interface. connect binds the service and
 * registers two local broadcast receivers. Driver events are converted from driver types to SDK
 * enums and data objects and forwarded to the PowaPEDCallbackIntMgr singleton. Calls that need the
 * service go through validateService, so they must wait for the onReady signal raised when binding
 * completes. Transactions and configuration requests are deferred: the request and its parameters
 * are stored in action and the fields below, a connection is requested if the device is
 * disconnected, and onDeviceConnected runs the stored request once the device is connected and
 * idle. getAvailablePEDs must run before selectPED, because selection only accepts devices from
 * the list it last returned.
 */
package com.calbelia.android.sdk.powapin.drivers.ped.powapin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapin.ConnectionResult;
import com.calbelia.android.powapin.CvmControl;
import com.calbelia.android.powapin.DeviceConnectionStateListener;
import com.calbelia.android.powapin.DeviceOperationCallbacks;
import com.calbelia.android.powapin.LocalBinder;
import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.PEDFinishResult;
import com.calbelia.android.powapin.PEDInitResult;
import com.calbelia.android.powapin.PowaPINDeviceInfo;
import com.calbelia.android.powapin.PowaPinService;
import com.calbelia.android.powapin.ServerConnectionError;
import com.calbelia.android.powapin.TransactionError;
import com.calbelia.android.powapin.TransactionResult;
import com.calbelia.android.powapin.internal.DeviceState;
import com.calbelia.android.powapin.internal.PromptMessage;
import com.calbelia.android.powapin.internal.conn.ConnectionState;
import com.calbelia.android.powapin.internal.eft.OperationType;
import com.calbelia.android.powapin.internal.eft.PowaApplication;
import com.calbelia.android.powapin.internal.receivers.DeviceConnectionStateReceiver;
import com.calbelia.android.powapin.internal.receivers.DeviceOperationReceiver;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.ped.PowaPED;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallback;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallbackIntMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * PED driver for PowaPIN devices. Binds to the PowaPinService and forwards
 * the device events to the PowaPEDCallbackIntMgr.
 */


public class PowaPinPED implements PowaPED, PowaPinConnModeBase.Callback {

    /**
     * Tag used for log entries and as the source of each PowaException thrown here.
     */
    private static final String TAG = "PowaPinPED";


    protected Context activity;
    protected PowaPinService powapinService;
    /**
     * Device-level flag, unlike isConnected(), which only checks the service binding; it is set in
     * onDeviceConnected and cleared on DISCONNECTED or disconnect, so CONNECTED is reported once
     * per connection.
     */
    protected boolean isConnected = false;
    /**
     * Current selection, set by selectPED from devicesList; cleared by getAvailablePEDs and by a
     * failed selectPED.
     */
    protected com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo selectedDevice;
    /**
     * Last list returned by getAvailablePEDs; selectPED rejects any device not contained in it.
     */
    protected List<com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo> devicesList;
    /**
     * Pending request read by onDeviceConnected: "NONE", "TRY_UPDATE" or the operation name stored
     * by startTransaction.
     */
    private String action;
    private PowaPEDCallback callback;
    /**
     * This and the fields below hold the pending transaction's parameters from startTransaction
     * until onDeviceConnected sends them; which ones are used depends on the operation.
     */
    private int amount;
    private long transactionDateTime;
    private long originalTransDateTime;
    private String originalTransID;
    private CvmControl cvmControl;

    /**
     * Constructor
     *
     * @param activity - Activity
     * @param callback callback implementation
     */
    public PowaPinPED(Context activity, PowaPEDCallback callback) {
        isConnected = false;
        powapinService = null;
        // Starts empty, so selectPED rejects every device until getAvailablePEDs has run.
        devicesList = new ArrayList<com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo>();

        this.activity = activity;
        this.callback = callback;
    }

    /**
     * getCallback
     *
     * @return PowaPEDCallback
     */
    @Override
    public PowaPEDCallback getCallback() {
        return callback;
    }

    /* Service Connection */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {


            // The cast expects the in-process LocalBinder; the service reference stored here is
            // what isConnected() and validateService check.
            LocalBinder binder = (LocalBinder) service;
            powapinService = binder.getPowaPinService();
            // Signals that the service is usable; calls guarded by validateService throw before
            // this point.
            PowaPEDCallbackIntMgr.getInstance().onReady();

        }

        public void onServiceDisconnected(ComponentName name) {
            // Losing the binding runs the same teardown as an explicit disconnect, because the
            // service reference is still set at this point.
            disconnect();
        }
    };
    private DeviceConnectionStateListener deviceConnectionStateListener = new DeviceConnectionStateListener() {
        @Override
        public void onConnectionStateChanged(PowaPINDeviceInfo device, ConnectionState connectionState) {
            // Events for other devices are dropped; with no selection getSelectedRemoteDevice
            // returns null, so every event is dropped.
            if (!device.equals(getSelectedRemoteDevice())) return;

            if (connectionState.equals(ConnectionState.ERROR)) {
                // A connection error reaches both the connection and the transaction callbacks;
                // the pending action is left unchanged.
                PowaPEDCallbackIntMgr.getInstance().onPEDConnectionResult(PowaPINEnums.ConnectionResult.ERROR);
                PowaPEDCallbackIntMgr.getInstance().onTransactionError(PowaPINEnums.TransactionError.DEVICE_CONNECTION_NOT_AVAILABLE);
            } else if (connectionState.equals(ConnectionState.CONNECTED)) {
                // Runs any pending request, or reports CONNECTED if none applies.
                onDeviceConnected();
            } else if (connectionState.equals(ConnectionState.DISCONNECTED)) {
                // Clearing the flag lets the next CONNECTED event be reported again.
                isConnected = false;
                PowaPEDCallbackIntMgr.getInstance().onPEDConnectionResult(PowaPINEnums.ConnectionResult.DISCONNECTED);
            }

        }
    };

    private DeviceConnectionStateReceiver deviceConnectionStateReceiver;

    private DeviceOperationReceiver deviceOperationReceiver;
    private OperationType operation;
    /**
     * Forwards driver operation events to the SDK callback manager, converting driver enums and
     * data objects to their SDK counterparts.
     */
    private DeviceOperationCallbacks deviceOperationCallbacks = new DeviceOperationCallbacks() {
        // Left empty: connection outcomes are reported by deviceConnectionStateListener instead.
        @Override
        public void onPEDConnectionResult(ConnectionResult connectionResult) {
        }

        @Override
        public void onPEDInitialised(PEDInitResult pedInitResult) {
            // Conversion is by constant name; a name with no SDK counterpart makes valueOf throw
            // IllegalArgumentException.
            PowaPINEnums.PEDInitResult ret = PowaPINEnums.PEDInitResult.valueOf(pedInitResult.toString());
            PowaPEDCallbackIntMgr.getInstance().onPEDInitialised(ret);
        }

        @Override
        public void onPEDFirmwareUpdatedStarted() {
            PowaPEDCallbackIntMgr.getInstance().onPEDFirmwareUpdateStarted();
        }

        @Override
        public void onPEDFirmwareUpdateProcess(int progress) {
            PowaPEDCallbackIntMgr.getInstance().onPEDFirmwareUpdateProgress(progress);
        }

        @Override
        public void onPEDFirmwareUpdateFinished(PEDFinishResult pedFinishResult) {
            // Converted from the result's value rather than from its name.
            PowaPINEnums.FirmwareUpdateResult result = PowaPINEnums.FirmwareUpdateResult.valueOf(pedFinishResult.getValue());
            PowaPEDCallbackIntMgr.getInstance().onPEDFirmwareUpdateFinished(result);
        }

        @Override
        public void onTransactionStarted() {
            PowaPEDCallbackIntMgr.getInstance().onTransactionStarted();
        }

        @Override
        public void onReadCard(String maskedPan, String label, byte[] data) {
            PowaPEDCallbackIntMgr.getInstance().onReadCard(maskedPan, label, data);
        }

        @Override
        public void onAmountConfirmed(boolean isConfirmed) {
            PowaPEDCallbackIntMgr.getInstance().onAmountConfirmed(isConfirmed);
        }

        @Override
        public void onSelectApplication(boolean isSelected, List<PowaApplication> applications, int waitTime) throws OperationException {
            //convert the data classes
            List<com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication> ret = new ArrayList<com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication>();
            // Each driver application is wrapped with its identifier, label, index and issuer, and
            // the original object is passed as the last argument so it stays reachable from the
            // SDK object.
            for (PowaApplication pa : applications) {
                com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication application = new com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication(pa.getIdentifier(),
                        pa.getLabel(), pa.getIndex(), pa.getIssuer(), pa);
                ret.add(application);
            }
            PowaPEDCallbackIntMgr.getInstance().onSelectApplication(isSelected, ret, waitTime);
        }

        @Override
        public void onApplicationSelected(PowaApplication pa) {
            com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication application = new com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication(pa.getIdentifier(),
                    pa.getLabel(), pa.getIndex(), pa.getIssuer(), pa);
            PowaPEDCallbackIntMgr.getInstance().onApplicationSelected(application);
        }

        @Override
        public void onPromptMessage(PromptMessage messageID) {
            // Prompts are looked up by their value, not by name.
            PowaPINEnums.PromptMessage promptMessage = PowaPINEnums.PromptMessage.get(messageID.getValue());
            PowaPEDCallbackIntMgr.getInstance().onPromptMessage(promptMessage);
        }

        @Override
        public void onOnlineAuthorizationRequest(String maskedPan, String label, byte[] messageData, int waitTime) {
            // The argument order changes here: message data comes first in the SDK call.
            PowaPEDCallbackIntMgr.getInstance().onDoOnlineAuthorizationRequest(messageData, maskedPan, label, waitTime);

        }

        @Override
        public void onOnlineAdviceRequest(byte[] messageData, int waitTime) {
            PowaPEDCallbackIntMgr.getInstance().onDoOnlineAdviceRequest(messageData, waitTime);
        }

        @Override
        public void onVerifySignature(int waitTime) {
            PowaPEDCallbackIntMgr.getInstance().onVerifySignature(waitTime);
        }

        @Override
        public void onTransactionFinished(TransactionResult transactionResult) {
            // Same name-based conversion as onPEDInitialised.
            PowaPINEnums.TransactionResult res = PowaPINEnums.TransactionResult.valueOf(transactionResult.toString());
            PowaPEDCallbackIntMgr.getInstance().onTransactionFinished(res);
        }

        @Override
        public void onOnlineConfigRequest(byte[] data, int waitTime) {
            PowaPEDCallbackIntMgr.getInstance().onDoOnlineConfigRequest(data, waitTime);
        }

        @Override
        public void onUpdateFinished() {
            PowaPEDCallbackIntMgr.getInstance().onUpdateFinished();
        }

        @Override
        public void onTransactionError(TransactionError transactionError) {

            PowaPINEnums.TransactionError te = PowaPINEnums.TransactionError.valueOf(transactionError.toString());
            PowaPEDCallbackIntMgr.getInstance().onTransactionError(te);
        }

        @Override
        public void onNoUpdate() {
            PowaPEDCallbackIntMgr.getInstance().onNoUpdate();
        }

        @Override
        public void onUpdateStarted() {
            PowaPEDCallbackIntMgr.getInstance().onUpdateStarted();

        }
    };

    /**
     * Connects to the ped
     */
    @Override
    public void connect() {
        // Binding through the application context with BIND_AUTO_CREATE creates the service if
        // needed; the binder arrives later in serviceConnection.
        Intent intent = new Intent(activity.getApplicationContext(), PowaPinService.class);
        activity.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // The receiver is stored so disconnect can unregister it; both receivers are registered at
        // once, before the binding completes.
        this.deviceConnectionStateReceiver = DeviceConnectionStateReceiver.registerReceiver(LocalBroadcastManager.getInstance(activity), deviceConnectionStateListener);

        this.deviceOperationReceiver = DeviceOperationReceiver.registerReceiver(LocalBroadcastManager.getInstance(activity), deviceOperationCallbacks);


    }


    /**
     * Disconnects from the PED
     */
    @Override
    public void disconnect() {

        // Does nothing when the service was never bound or was already released, so a second call
        // has no effect.
        if (powapinService != null) {
            powapinService.disconnectAllDevices();
            LocalBroadcastManager.getInstance(powapinService).unregisterReceiver(deviceOperationReceiver);
            LocalBroadcastManager.getInstance(powapinService).unregisterReceiver(deviceConnectionStateReceiver);
            activity.getApplicationContext().unbindService(serviceConnection);
            // Clearing the reference makes isConnected() false, so every call guarded by
            // validateService throws until connect and onReady run again.
            powapinService = null;
            isConnected = false;

        }
    }


    /**
     * Returns true if it's connected to the PED
     *
     * @return true if connected
     */
    @Override
    public boolean isDeviceConnected() {
        boolean ret = false;
        try {
            // An unbound service throws NullPointerException here, which is caught, so the method
            // yields false instead of failing.
            ret = powapinService.getConnectionState(getSelectedRemoteDevice()).equals(ConnectionState.CONNECTED);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return ret;
    }

    /**
     * isConnected
     *
     * @return boolean
     */
    @Override
    public boolean isConnected() {
        // True only means the service is bound; device state is checked by isDeviceConnected.
        return powapinService != null;
    }

    /**
     * Provides information about the connected PowaPIN.
     *
     * @return info structure with the PowaPIN information.
     */
    @Override
    public com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo getInformation() {
        com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo info = null;
        try {
            // Returns null when the service is unbound or the driver call fails; the driver info
            // is wrapped with its own position and an empty firmware string.
            PowaPINDeviceInfo infoDriver = powapinService.getPEDInformation();

            info = new com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo(infoDriver.getName(), infoDriver.getAddress(), infoDriver.getPosition(), infoDriver, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }


    /**
     * Returns a list of the PowaPINs available in the current platform.
     * The current selection is cleared.
     *
     * @return list of available peds.
     */
    @Override
    public List<com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo> getAvailablePEDs() {
        if (powapinService == null) {
            throw new PowaException(TAG, "The service is unbinded.");
        }
        try {
            // Selection is cleared before the query, so it never refers to a device outside the
            // new list.
            selectedDevice = null;
            devicesList = getDevicesList(powapinService.getAvailablePEDs());
            return devicesList;
        } catch (Exception e) {
            // On failure the cached list is reset to empty, so selectPED rejects every device
            // until a query succeeds.
            devicesList = new ArrayList<com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo>();
            return devicesList;

        }
    }

    /**
     * Returns the selected PEDs.
     *
     * @return PowaPINDeviceInfo with the selected device.
     */
    @Override
    public com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Selects a PowaPIN from to work with.
     * If it is disconnected, the connection to the ped is requested.
     *
     * @param device a device from the getAvailablePEDs() method
     */
    @Override
    public void selectPED(com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo device) throws PowaException {
        validateService();
        if (device == null) {
            throw new PowaException(TAG, "The device is null.");
        }

        // Relies on the data object's equals; the device must come from the latest
        // getAvailablePEDs result.
        if (!this.devicesList.contains(device)) {
            throw new PowaException(TAG, "The device is not in the list.");
        }

        try {
            // With NONE, the coming CONNECTED event only triggers the connection notice in
            // onDeviceConnected.
            action = "NONE";
            selectedDevice = device;

            // Only a disconnected device is reconnected; all devices are disconnected first, and
            // the outcome arrives later through deviceConnectionStateListener.
            if (powapinService.getConnectionState(getSelectedRemoteDevice()).equals(ConnectionState.DISCONNECTED)) {
                powapinService.disconnectAllDevices();
                powapinService.selectPED(getSelectedRemoteDevice());
            }

        } catch (Exception e) {
            // A failed selection leaves nothing selected; the error is logged, not thrown.
            selectedDevice = null;
            PowaLog.getInstance().log(TAG, e.getMessage());
        }

    }

    /**
     * Initialises the PED.
     *
     * @param firmwareVersion firmware version
     * @param data            initialisation data
     */
    @Override
    public void initializePED(String firmwareVersion, byte[] data) {
        if (powapinService == null) {
            throw new PowaException(TAG, "The service is unbinded.");
        }
        try {
            // The whole array length is passed; a null array or a driver failure throws inside the
            // try and is caught, so no error reaches the caller.
            powapinService.initialisePED(firmwareVersion, data, data.length);
        } catch (Exception e) {
        }

    }

    /**
     * Requests the configuration status of the selected PED.
     * If the PED is disconnected, it is connected first and the request is sent once connected.
     */
    @Override
    public void getPEDConfigurationStatus() {
        validateService();
        try {
            // Unlike the transaction actions, onDeviceConnected does not reset TRY_UPDATE to NONE
            // after running it.
            action = "TRY_UPDATE";

            // Disconnected: request a connection and let the CONNECTED event run the request;
            // connected: run it now; any other state: wait for the listener.
            if (powapinService.getConnectionState(getSelectedRemoteDevice()).equals(ConnectionState.DISCONNECTED)) {
                powapinService.disconnectAllDevices();
                powapinService.selectPED(getSelectedRemoteDevice());
            } else if (powapinService.getConnectionState(getSelectedRemoteDevice()).equals(ConnectionState.CONNECTED)) {
                onDeviceConnected();
            }

        } catch (Exception e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
        }
    }

    /**
     * Starts a transaction with the given operation and amount.
     * In case that a REFUND is requested, the original transaction information must be send as a parameters.
     *
     * @param operation           - Operation to be performed
     * @param amount              - ammount of the transaction
     * @param transactionDateTime - current date and time.
     * @param originalTransDateTime - only required for Refunds or Cancelations
     * @param originalTransID       - only required for Refunds or Cancelations
     * @param cvmControl      - The CvmControl option
     */
    @Override
    public void startTransaction(PowaPINEnums.Operation operation, int amount, long transactionDateTime, long originalTransDateTime, String originalTransID, PowaPINEnums.CvmControl cvmControl) throws PowaException {
        validateService();
        try {

            // The string stored here is matched in onDeviceConnected against READ_CARD, SALE,
            // REFUND and CANCELLATION; any other value starts no transaction.
            this.action = operation.toString();
            // The operation name must match an OperationType constant; otherwise valueOf throws
            // and the exception is only logged.
            this.operation = OperationType.valueOf(operation.name());
            this.amount = amount;
            this.transactionDateTime = transactionDateTime;
            this.originalTransDateTime = originalTransDateTime;
            this.originalTransID = originalTransID;
            // A null cvmControl keeps DO_NOT_OVERWRITE; only a SALE passes this value to the
            // service.
            this.cvmControl = CvmControl.DO_NOT_OVERWRITE;
            if (cvmControl != null) {
                this.cvmControl = CvmControl.valueOf(cvmControl.toString());
            }


            // Same connect-or-run-now rule as getPEDConfigurationStatus.
            if (powapinService.getConnectionState(getSelectedRemoteDevice()).equals(ConnectionState.DISCONNECTED)) {
                powapinService.disconnectAllDevices();
                powapinService.selectPED(getSelectedRemoteDevice());
            } else if (powapinService.getConnectionState(getSelectedRemoteDevice()).equals(ConnectionState.CONNECTED)) {
                onDeviceConnected();
            }

        } catch (Exception e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
        }
    }

    /**
     * Requests the current battery level.
     *
     * @return battery level.
     */
    @Override
    public int getPEDBatteryLevel() throws PowaException {
        validateService();
        if (!isConnected()) throw new PowaException(TAG, "The device is not connected.");
        try {
            // Driver errors are rethrown as PowaException carrying their message.
            return powapinService.getPEDBatteryLevel();
        } catch (Exception ex) {
            throw new PowaException(TAG, ex.getMessage());
        }
    }

    /**
     * onApplicationSelectionRequired
     * -----------------------------------
     * Send the index of the selected application
     *
     * @param isAccepted false if no aid is select otherwise true
     * @param index      selection
     */
    @Override
    public void setApplicationSelectionResult(boolean isAccepted, int index) throws PowaException {
        validateService();
        try {
            // Unlike getPEDBatteryLevel, driver failures here are not thrown but reported as a
            // SYSTEM_MALFUNCTION transaction error; the reply methods below follow the same rule.
            powapinService.setApplicationSelectionResult(isAccepted, index);
        } catch (Exception e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
            PowaPEDCallbackIntMgr.getInstance().onTransactionError(PowaPINEnums.TransactionError.SYSTEM_MALFUNCTION);
        }
    }

    /**
     * onVerifySignature
     * -----------------------------------
     * Need to verify sign manually
     *
     * @param isSignatureOK boolean(if ok pass true, otherwise false)
     */
    @Override
    public void setSignatureVerificationResult(boolean isSignatureOK) throws PowaException {
        validateService();
        try {
            powapinService.setSignatureVerificationResult(isSignatureOK);
        } catch (Exception e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
            PowaPEDCallbackIntMgr.getInstance().onTransactionError(PowaPINEnums.TransactionError.SYSTEM_MALFUNCTION);
        }
    }

    /**
     * onDoOnlineAuthorizationRequest
     * -----------------------------------
     * Sends the server response message to the PED
     *
     * @param responseMessage byte[]
     */
    @Override
    public void setResponseMessage(byte[] responseMessage) throws PowaException {
        validateService();
        try {
            powapinService.setResponseMessage(responseMessage);
        } catch (Exception e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
            PowaPEDCallbackIntMgr.getInstance().onTransactionError(PowaPINEnums.TransactionError.SYSTEM_MALFUNCTION);
        }
    }

    /**
     * setServerConnectionError
     * -----------------------------------
     * Inform the PED about a connection error at server side.
     *
     * @param error the server error
     */
    @Override
    public void setServerConnectionError(PowaPINEnums.BaseServerResult error) throws PowaException {
        validateService();
        try {
            // Mapped to the driver enum by name; an unmatched name throws, which ends up as
            // SYSTEM_MALFUNCTION.
            ServerConnectionError err = ServerConnectionError.valueOf(error.toString());
            powapinService.setServerConnectionError(err);
        } catch (Exception e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
            PowaPEDCallbackIntMgr.getInstance().onTransactionError(PowaPINEnums.TransactionError.SYSTEM_MALFUNCTION);
        }

    }

    /**
     * Device-list updates from a connection mode are ignored; discovery goes through
     * getAvailablePEDs.
     */
    @Override
    public void onDataChanged(List<PowaPINDeviceInfo> devicesList) {
        //Do nothing
    }

    //********************************************************************************************
    //********************************************  Private Methods *******************************
    //********************************************************************************************

    private List<com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo> getDevicesList(Collection<PowaPINDeviceInfo> devicesList) {
        List<com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo> ret = new ArrayList<com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo>();
        // Positions count only the kept devices, so they run from 0 without gaps: for the names
        // PowaPIN-1, Printer and PowaPIN-2, the kept entries get positions 0 and 1.
        int pos = 0;
        for (PowaPINDeviceInfo remoteDevice : devicesList) {

// Just detect powapin device and add into device list
            if (!remoteDevice.getName().contains("PowaPIN")) {
                continue;
            }

            // Each entry wraps the driver device, which getSelectedRemoteDevice later unwraps, and
            // carries the literal string "firmware" as its last argument.
            com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo info = new com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo(remoteDevice.getName(), remoteDevice.getAddress(), pos, remoteDevice, "firmware");
            ret.add(info);
            pos++;
        }

        return ret;
    }


    /**
     * Runs when the selected device reports CONNECTED or when a caller finds it already connected.
     * Only an IDLE device runs a pending action, and after running it the method returns without
     * setting isConnected or sending the CONNECTED notice.
     */
    protected void onDeviceConnected() {
        try {
            DeviceState state = powapinService.getDeviceState(getSelectedRemoteDevice());
            if (state.equals(DeviceState.IDLE)) {
                // READ_CARD sends only the operation and date; SALE adds the amount and CVM
                // option; REFUND adds the amount plus the original date and ID; CANCELLATION sends
                // the original date and ID without an amount.
                if (action.equals("READ_CARD")) {
                    powapinService.startTransaction(operation, transactionDateTime);
                    // Resetting to NONE keeps a later CONNECTED event from starting the same
                    // transaction again.
                    action = "NONE";
                    return;
                } else if (action.equals("SALE")) {
                    powapinService.startTransaction(operation, amount, transactionDateTime, cvmControl);
                    action = "NONE";
                    return;
                } else if (action.equals("REFUND")) {
                    powapinService.startTransaction(operation, amount, transactionDateTime, originalTransDateTime, originalTransID);
                    action = "NONE";
                    return;
                } else if (action.equals("CANCELLATION")) {
                    powapinService.startTransaction(operation, transactionDateTime, originalTransDateTime, originalTransID);
                    action = "NONE";
                    return;
                } else if (action.equals("TRY_UPDATE")) {
                    powapinService.getPEDConfigurationStatus();
                    return;
                }

            }

            // The notice is sent only on a false-to-true change, so repeated CONNECTED events
            // report once.
            boolean oldConn = isConnected;
            isConnected = true;
            if (oldConn == false) {
                PowaPEDCallbackIntMgr.getInstance().onPEDConnectionResult(PowaPINEnums.ConnectionResult.CONNECTED);
            }


        } catch (Exception e) {
            // Any failure, including a driver error while starting a transaction, surfaces as a
            // SYSTEM_MALFUNCTION transaction error.
            PowaLog.getInstance().log(TAG, e.getMessage());
            PowaPEDCallbackIntMgr.getInstance().onTransactionError(PowaPINEnums.TransactionError.SYSTEM_MALFUNCTION);
        }

    }

    /**
     * Unwraps the driver device held inside the selected SDK object; returns null when nothing is
     * selected.
     */
    private PowaPINDeviceInfo getSelectedRemoteDevice() {
        if (selectedDevice == null) {
            return null;
        }
        return (PowaPINDeviceInfo) selectedDevice.getDevice();
    }


    /**
     * Guards calls that need the bound service; throws PowaException until onServiceConnected has
     * stored it.
     */
    private void validateService() throws PowaException {
        if (!isConnected())
            throw new PowaException(TAG, "Service is not bound.");
    }


}
