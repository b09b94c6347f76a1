package com.calbelia.android.sdk.powapin;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.sdk.common.utils.TimeoutThread;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaApplication;
import com.calbelia.android.sdk.powapin.core.dataobjects.PowaPINDeviceInfo;
import com.calbelia.android.sdk.powapin.core.ped.PowaPED;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallback;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallbackInt;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallbackIntMgr;

import java.util.List;

/**
 * Bridges the PED driver and the SDK state machine: driver events are gated by the state machine
 * before being forwarded to the app listener, and app calls are checked against PED state first.
 */
class PowaPEDManager {

	/**
	 * Reference to SDK internal implementation.
	 */
	protected PowaPINInternal sdk;

	/**
	 * Reference to PED device.
	 */
	protected PowaPED ped;

	/**
	 * Reference to PED callback. Use to call methods in {@link PowaPINListener}.
	 */
	protected PowaPEDCallback pedExternalEvents;

	/**
	 * Tag used for every PowaException and log line raised here.
	 */
	private final String TAG = "PowaPEDManager";

	/**
	 * Pending user-decision timer, or null when none runs; stopTimer clears it.
	 */
	TimeoutThread userTimeout;

    /**
	 * Implementation of PED events. Listen to PED callbacks and
	 * call the corresponding method in {@link PowaPINListener}.
	 * It is only important at this point to validate whether
	 * the callback method should be called. For example, when the
	 * signature should be verified, check whether SDK is in a position
	 * to call validation method in {@link PowaPINListener} or report an error
	 * in {@code onTransactionError}.
	 * Additionally, call the corresponding state machine action.
	 */
    protected PowaPEDCallbackInt pedInternalEvents = new PowaPEDCallbackInt("PowaPosSDKListener")
    {
        @Override
        public void onPEDInitialised(PowaPINEnums.PEDInitResult _result)
        {
            //  Forward to external listener.
            pedExternalEvents.onPEDInitialised(_result);
        }

        @Override
        public void onPEDFirmwareUpdateStarted()
        {
            //  Forward to external listener.
            pedExternalEvents.onPEDFirmwareUpdateStarted();
        }

        @Override
        public void onPEDFirmwareUpdateProgress(int _progress)
        {
            //  Forward to external listener.
            pedExternalEvents.onPEDFirmwareUpdateProgress(_progress);
        }

        @Override
        public void onPEDFirmwareUpdateFinished(PowaPINEnums.FirmwareUpdateResult _result)
        {
            //  Forward to external listener.
            pedExternalEvents.onPEDFirmwareUpdateFinished(_result);
        }

        // A lost or failed connection leaves any running process invalid, so all state is reset
        // before the listener hears of it.
        @Override
        public void onPEDConnectionResult(PowaPINEnums.ConnectionResult _result)
        {
            //  If disconnected or there was an error, reset the state machine
            if(_result.equals(PowaPINEnums.ConnectionResult.DISCONNECTED) ||
                    _result.equals(PowaPINEnums.ConnectionResult.ERROR))
            {
                sdk.getStateMachine().resetAll();
            }
            //  Forward to external listener.
            pedExternalEvents.onPEDConnectionResult(_result);
        }

        @Override
		public void onReady()
		{
            // Ready has no state-machine gate; it only ends driver loading and is not forwarded.
            sdk.driverLoadingEnded();
		}
			
        @Override
		public void onAmountConfirmed(boolean confirmed)
		{
        	// Pattern for gated events: set the event, then forward only if doAction accepts it in
        	// the current state.
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onAmountConfirmed);
        	if(sdk.getStateMachine().doAction())
        	{
        		pedExternalEvents.onAmountConfirmed(confirmed);
        	}
		}

        @Override
		public void onApplicationSelected(PowaApplication _application)
		{
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onApplicationSelected);
        	if(sdk.getStateMachine().doAction())
        	{
        		pedExternalEvents.onApplicationSelected(_application);
        	}
		}

        @Override
		public void onDoOnlineAdviceRequest(byte[] _serverData, int _waitTime)
    	{
        	// Server data and wait time are stored before doAction so the action can read them
        	// from the share object.
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onDoOnlineAdviceRequest);
        	//	Store server data and wait for processing.
        	sdk.getShareObject().serverData = _serverData;
        	//	Store server Wait Time.
        	sdk.getShareObject().waitTime = _waitTime;
        	if(sdk.getStateMachine().doAction())
        	{
        		pedExternalEvents.onDoOnlineAdviceRequest();
        	}
		}

        @Override
		public void onDoOnlineAuthorizationRequest(byte[] _serverData, String _maskedPAN, String _label, int _waitTime)
		{
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onDoOnlineAuthorizationRequest);
        	//	Store server data and wait for processing.
        	sdk.getShareObject().serverData = _serverData;
        	//	Store server Wait Time.
        	sdk.getShareObject().waitTime = _waitTime;
        	if(sdk.getStateMachine().doAction())
        	{
        		pedExternalEvents.onDoOnlineAuthorizationRequest(_maskedPAN, _label);
        	}
		}

        @Override
		public void onDoOnlineConfigRequest(byte[] _serverData, int _waitTime) 
		{
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onDoOnlineConfigRequest);
        	//	Store server data and wait for processing.
        	sdk.getShareObject().serverData = _serverData;
        	//	Store server Wait Time.
        	sdk.getShareObject().waitTime = _waitTime;
        	if(sdk.getStateMachine().doAction())
        	{
					pedExternalEvents.onDoOnlineConfigRequest();
        	}
		}

        @Override
		public void onNoUpdate()
		{
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onNoUpdate);
        	if(sdk.getStateMachine().doAction())
        	{
        		pedExternalEvents.onNoUpdate();
        	}    	
		}
        
        @Override
		public void onUpdateFinished()
		{
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onUpdateFinished);
        	if(sdk.getStateMachine().doAction())
        	{
				pedExternalEvents.onUpdateFinished();
			}
		}

        @Override
		public void onUpdateStarted()
		{
			// Forwarded without a state-machine check, unlike onUpdateFinished.
			pedExternalEvents.onUpdateStarted();
		}
        
        @Override
		public void onPromptMessage(PowaPINEnums.PromptMessage _message) 
		{
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onPromptMessage);
        	if(sdk.getStateMachine().doAction())
        	{
        		pedExternalEvents.onPromptMessage(_message);
        	}
		}

        @Override
		public void onTransactionError(PowaPINEnums.TransactionError _error)
		{
        	// The transaction is over, so a pending signature or selection timer must not fire a
        	// second error later.
        	stopTimer(); //Force to stop any user timer

        	// Server handler is reset before the state machine runs so no stale request outlives
        	// the failed transaction.
        	sdk.getServerManager().getServerHandler().reset();

        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onTransactionError);
        	// Stored before doAction so the error action can read it.
        	sdk.getShareObject().transactionError = _error;
        	if(sdk.getStateMachine().doAction())
        	{
        		pedExternalEvents.onTransactionError(_error);
        	}
		}

        @Override
		public void onTransactionFinished(PowaPINEnums.TransactionResult _result)
		{
        	// Same cleanup order as on error: stop the timer and reset the server handler before
        	// the state machine moves on.
        	stopTimer();
            sdk.getServerManager().getServerHandler().reset();

			sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onTransactionFinished);
        	if(sdk.getStateMachine().doAction())
        	{
				pedExternalEvents.onTransactionFinished(_result);
        	}
		}

        @Override
		public void onTransactionStarted()
		{
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onTransactionStarted);
        	if(sdk.getStateMachine().doAction())
        	{
				pedExternalEvents.onTransactionStarted();
        	}
		}
        
        @Override
		public void onVerifySignature(int _waitTime)
		{
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onVerifySignature);
        	// The share object keeps the full PED wait time; only the app-facing timer is
        	// shortened.
        	sdk.getShareObject().waitTime = _waitTime;
        	if(sdk.getStateMachine().doAction())
        	{
            	 //	Ask the listener to check whether signature is OK or not.
        		_waitTime = _waitTime - 5;
        		// The app gets 5 seconds less than the PED allows, e.g. 60 s becomes 55 s, so the
        		// user timeout fires before the PED's own. A wait time of 5 gives 0 and no timer.
        		startUserTimer(_waitTime, "VerifySignature");
        		pedExternalEvents.onVerifySignature(_waitTime); // in seconds
        	}
		}

        @Override
		public void onSelectApplication(boolean _applicationLocation, List<PowaApplication> _applications, int _waitTime)
		{
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onSelectApplication);
        	sdk.getShareObject().applicationLocation = _applicationLocation;
        	sdk.getShareObject().waitTime = _waitTime;
        	if(sdk.getStateMachine().doAction())
        	{
				//	Return the list of applications; the user timer runs only
				//  when the selection should be made on SDK-side.
        		_waitTime = _waitTime - 5;
        		// When the selection is made on the PED side no timer is started here, but the
        		// listener still gets the shortened wait time.
        		if(!_applicationLocation)
        		{
            		startUserTimer(_waitTime, "SelectApplication");
        		}
        		pedExternalEvents.onSelectApplication(_applicationLocation, _applications, _waitTime); //in seconds
        	}
		}

        @Override
		public void onReadCard(String _maskedPAN, String _cardScheme, byte[] _cardData)
		{
        	// The event is set but doAction is not called, so reading a card is always forwarded.
        	sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onReadCard);
        	pedExternalEvents.onReadCard(_maskedPAN, _cardScheme, _cardData);
		}

	};

	/** 
	 * Constructor
	 */
	public PowaPEDManager(PowaPINInternal sdk) 
	{
		this.sdk = sdk;
	}

	/**
	 * Disconnect
	 */
	public void disconnect()
	{
		// Does nothing if no PED has been set.
		if(getPED() != null)
		{
			getPED().disconnect();
		}
		 
	}

	/** 
	 * Return PED used in SDK.
	 */
	public PowaPED getPED() 
	{
		return ped;
	}
	
	/** 
	 * Set PED to use in SDK.
	 */
	public void setPED(PowaPED ped) 
	{
		this.ped = ped;

		// A null PED keeps the previous external callback and registration. Each non-null call
		// adds the same internal listener to the manager again.
		if(ped != null)
		{
			pedExternalEvents = ped.getCallback();
			PowaPEDCallbackIntMgr.getInstance().addListener(pedInternalEvents);
		}		
	}
	
	/** 
	 * Get PED callback.
	 */
	public PowaPEDCallback getCallback() 
	{
		return pedExternalEvents;
	}

	/**
	 * Retrieves information about current device.
	 *
	 * @return PowaPINDeviceInfo
	 */
	public PowaPINDeviceInfo getPEDInformation()
	{
		// Needs the PED set and connected, but unlike validatePEDProcess not a selected device.
		if(ped == null) {
			throw new PowaException(TAG,
					"PED driver has not been set. Please, call the init method first.");
		}
		if(!ped.isConnected()) {
			throw new PowaException(TAG,
					"SDK is not ready or the corresponding device could not be initialized.");
		}

		return ped.getInformation();
	}



	 /** 
	 * Get available PED devices. PED must be connected.
	 * 
	 * @return list of available PED devices
	 * @throws PowaException if PED is not set or not connected.
	 */
	public List<PowaPINDeviceInfo> getAvailableDevices() throws PowaException
	{
		if(ped == null) {
			throw new PowaException(TAG,
					"PED driver has not been set. Please, call the init method first.");
		}
		if(!ped.isConnected()) {
			throw new PowaException(TAG,
					"SDK is not ready or the corresponding device could not be initialized.");
		}

		return ped.getAvailablePEDs();
	}

    /**
     * Select PED device to use during the communication.
     *
     * @param device Device to select
     * @throws PowaException if any.
     */
    public void selectDevice(PowaPINDeviceInfo device) throws PowaException
    {
		if(ped == null) {
			throw new PowaException(TAG,
					"PED driver has not been set. Please, call the init method first.");
		}
		if(!ped.isConnected()) {
			throw new PowaException(TAG,
					"SDK is not ready or the corresponding device could not be initialized.");
		}

		// Selecting a device is what lets validatePEDProcess pass later.
		ped.selectPED(device);
    }

    /** 
	 * Initialize PED. PED must be connected.
	 * 
	 * @param version Firmware version.
	 * @param binary Firmware binary.
	 */
	public void initializePED(String version, byte[] binary)
	{
		if(ped == null) {
			throw new PowaException(TAG,
					"PED driver has not been set. Please, call the init method first.");
		}
		if(!ped.isConnected()) {
			throw new PowaException(TAG,
					"SDK is not ready or the corresponding device could not be initialized.");
		}

		//  Initialize the PED with the binary and the version.
		ped.initializePED(version, binary);
	}

	 /** 
	 * Returns the percentage of PED battery.
	 * 
	 * @return Battery percentage.
	 * @throws PowaException
	 */
	public int getBatteryLevel() throws PowaException
	{
		// Requires a set, connected PED with a selected device.
		validatePEDProcess();		
		return ped.getPEDBatteryLevel();
	}

	/**
	 * Start the updating process to request the current configuration.
	 *
	 * @throws PowaException
	 */
	public void getConfigurationStatus() throws PowaException
	{
		validatePEDProcess();
		//	Reset internal information.
		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_1_0);

		//	Set up state machine process.
		sdk.getStateMachine().resetAll();
		// Resetting drops the State_1_0 set above, so only the updating process and State_2_0
		// remain when doAction runs.
		sdk.getStateMachine().addProcess(PowaPINStateMachine.Process.updating);
		sdk.getStateMachine().setCurrentProcess(PowaPINStateMachine.Process.updating);
		sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onProcessChanged);
		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_2_0);
		// onProcessChanged in State_2_0 starts the configuration update.
		sdk.getStateMachine().doAction();
	}

	/** 
	 * Select Application found in PED operation.
	 * 
	 * @param result true if such application is accepted.
	 * @param applicationNumber PED number of the application.
	 * @throws PowaException
	 */
	public void setApplicationSelectionResult(boolean result, int applicationNumber) throws PowaException
	{
		// The timer is stopped before validation, so a call made in the wrong state still cancels
		// the pending user timeout.
		stopTimer();//Stop user timer if any

		validatePEDProcess();
		// Accepted only while the machine waits for an application choice; the state moves to
		// State_3_2 before the PED is told.
		sdk.getStateMachine().validateState(PowaPINStateMachine.State.State_3_3);
		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_3_2);
		//	Send application selection.
		ped.setApplicationSelectionResult(result, applicationNumber);
	}
	
	/** 
	 * Set if signature has been verified in PED operation.
	 * 
	 * @param result true if signature has been verified.
	 * @throws PowaException
	 */
	public void setSignatureVerificationResult(boolean result) throws PowaException
	{
		stopTimer();//Stop user timer if any

		validatePEDProcess();
		// Unlike application selection, the state changes only after the PED has been given the
		// result.
		sdk.getStateMachine().validateState(PowaPINStateMachine.State.State_3_5);
		//	Validate signature.
		ped.setSignatureVerificationResult(result);

		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_3_2);
	}

	/** 
	 * Start a transaction in PED. PED must be ready.
	 * 
	 * @param operation Card reading operation.
	 * @param transactionDateTime Date of reading operation.
	 * @throws PowaException
	 */
	public void startTransaction(PowaPINEnums.Operation operation, long transactionDateTime) throws PowaException
	{
		if(!operation.equals(PowaPINEnums.Operation.READ_CARD)) {
			throw new PowaException(TAG,
					"The operation must be READ_CARD");
		}

		// Read-card passes amount 0, original date 1, original ID "1" and no CVM override.
		startTransaction(operation, 0, transactionDateTime, 1, "1", null);
	}	
	
	/** 
	 * Start a transaction in PED. PED must be ready.
	 * 
	 * @param operation Sale operation.
	 * @param amount Amount to charge.
	 * @param transactionDateTime Date of sale operation.
	 * @throws PowaException
	 */
	public void startTransaction(PowaPINEnums.Operation operation, int amount, long transactionDateTime) throws PowaException
	{
		if(!operation.equals(PowaPINEnums.Operation.SALE)) {
			throw new PowaException(TAG,
					"The operation must be SALE");
		}

		// Original date 1 and ID "1" fill fields a sale does not use.
		startTransaction(operation, amount, transactionDateTime, 1, "1", null);
	}

	/**
	 * Start a transaction in PED. PED must be ready.
	 *
	 * @param operation Sale operation.
	 * @param amount Amount to charge.
	 * @param transactionDateTime Date of sale operation.
	 * @param cvmMethod Fix the CVM method used in the transaction.
	 * @throws PowaException
	 */
	public void startTransaction(PowaPINEnums.Operation operation, int amount, long transactionDateTime, PowaPINEnums.CvmControl cvmMethod) throws PowaException
	{
		if(!operation.equals(PowaPINEnums.Operation.SALE)) {
			throw new PowaException(TAG,
					"The operation must be SALE");
		}

		startTransaction(operation, amount, transactionDateTime, 1, "1", cvmMethod);
	}

	/** 
	 * Start a transaction in PED. PED must be ready.
	 * 
	 * @param operation Cancellation operation.
	 * @param transactionDateTime Date of cancellation operation.
	 * @param originalTransDateTime Date of original transaction to cancel.
	 * @param originalTransID Identification of the original transaction.
	 * @throws PowaException
	 */
	public void startTransaction(PowaPINEnums.Operation operation, long transactionDateTime, long originalTransDateTime, String originalTransID) throws PowaException
	{
		// Cancellation has no amount; 0 is sent and the CVM is left null.
		if(!operation.equals(PowaPINEnums.Operation.CANCELLATION)) {
			throw new PowaException(TAG,
					"The operation must be CANCELLATION");
		}

		startTransaction(operation, 0, transactionDateTime, originalTransDateTime, originalTransID, null);
	}	
	
	/** 
	 * Start a transaction in PED. PED must be ready.
	 * 
	 * @param operation Refund operation.
	 * @param amount Amount to refund.
	 * @param transactionDateTime Date of refund operation.
	 * @param originalTransDateTime Date of original transaction to return.
	 * @param originalTransID Identification of the original transaction.
	 * @throws PowaException
	 */
	public void startTransaction(PowaPINEnums.Operation operation, int amount, long transactionDateTime, long originalTransDateTime, String originalTransID) throws PowaException
	{
		if(!operation.equals(PowaPINEnums.Operation.REFUND)) {
			throw new PowaException(TAG,
					"The operation must be REFUND");
		}

		// Refund always uses DO_NOT_OVERWRITE; the other overloads pass a CVM or null.
		startTransaction(operation, amount, transactionDateTime, originalTransDateTime, originalTransID, PowaPINEnums.CvmControl.DO_NOT_OVERWRITE);
	}
	
	/** 
	 * Start a transaction in PED. PED must be ready.
	 * 
	 * @param operation Type of operation.
	 * @param amount Amount of the operation.
	 * @param transactionDateTime Dates in milliseconds.
	 * @param originalTransDateTime Dates in milliseconds.
	 * @param originalTransID Identification of the original transaction.
	 * @param cvmMethod CVM method to use
	 * @throws PowaException
	 */
	protected void startTransaction(PowaPINEnums.Operation operation, int amount, long transactionDateTime, long originalTransDateTime, String originalTransID, PowaPINEnums.CvmControl cvmMethod)
	{
		// All overloads reach here; validation runs before any shared transaction data is
		// overwritten.
		validatePEDProcess();

		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_1_0);

		//	Update information.
		sdk.getShareObject().transaction.operation = operation;
		sdk.getShareObject().transaction.amount = amount;
		sdk.getShareObject().transaction.transactionDateTime = transactionDateTime;
		sdk.getShareObject().transaction.originalTransDateTime = originalTransDateTime;
		sdk.getShareObject().transaction.originalTransID = originalTransID;
		sdk.getShareObject().transaction.cvmMethod = cvmMethod;

		//	Set up state machine process.
		sdk.getStateMachine().resetAll();
		// Queues a configuration update followed by the operation start; updating runs first.
		sdk.getStateMachine().addProcess(PowaPINStateMachine.Process.updating);
		sdk.getStateMachine().addProcess(PowaPINStateMachine.Process.startingOperation);
		sdk.getStateMachine().setCurrentProcess(PowaPINStateMachine.Process.updating);
		sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onProcessChanged);
		sdk.getStateMachine().setCurrentState(PowaPINStateMachine.State.State_2_0);
		// Kicks off the first step; later steps are driven by PED events through the internal
		// callbacks.
		sdk.getStateMachine().doAction();
	}

	/** 
	 * Validate whether PED is ready to start a new process.
	 * 
	 * @throws PowaException
	 */
	public void validatePEDProcess() 
	{
		if(ped == null) {
			throw new PowaException(TAG,
					"PED driver has not been set. Please, call the init method first.");
		}
		if(!ped.isConnected()) {
			throw new PowaException(TAG,
					"SDK is not ready or the corresponding device could not be initialized.");
		}
		// Unlike the simpler checks above, a process also needs a selected device.
		if(ped.getSelectedDevice() == null) {
			throw new PowaException(TAG,
					"PED device has not been selected. Please, call the selectPEDDevice method first.");
		}
	}

	/**
	 * Runs the given action when the user does not answer in time, raising USER_TIMEOUT through
	 * the state machine.
	 */
	private void startUserTimer(int timeOutSeconds, String option)
	{
		//0= no user timeout
		if(timeOutSeconds == 0)
			return;

		// Seconds converted to milliseconds, e.g. 55 becomes 55000. Any earlier timer in
		// userTimeout is replaced without being stopped.
		userTimeout = new TimeoutThread(timeOutSeconds*1000, option, new TimeoutThread.Action() {

			@Override
			public void onTimeout() {
				try {
					// Runs on the timer thread; exceptions are logged so they do not escape that
					// thread.
					sdk.getStateMachine().setCurrentEvent(PowaPIN.PowaEvent.onTransactionError);
					sdk.getShareObject().transactionError = PowaPINEnums.TransactionError.USER_TIMEOUT;
					sdk.getStateMachine().doAction();
				}catch(Exception ex)
				{
					PowaLog.getInstance().log(TAG, ex.getMessage());
				}
			}

			@Override
			public void onKilled()
			{
				//Nothing
			}
		});
		userTimeout.start();
	}

	private void stopTimer()
	{
		if(userTimeout != null)
		{
			// Stopping and nulling makes repeated calls harmless.
			userTimeout.stop();
			userTimeout = null;
		}
	}

}
