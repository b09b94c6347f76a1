/*
 * Drives a payment device (PED) through card transactions, configuration checks and remote
 * firmware updates as a state machine over the inherited messenger. Each public start action
 * checks that deviceState is IDLE, sets the state it expects next and sends one command.
 * onReceiveMessage then routes each incoming message by deviceState to a parser. The parser builds
 * an operation object, reports it through connectionOperationCallbacks, and either acknowledges at
 * once or waits in WAITING_RESPONSE until the host answers through continueTransaction.
 * onMessageSent advances the state and restarts the timer after each send, while timeouts,
 * disconnects and error replies report a callback and return to IDLE through idle().
 */
package com.calbelia.android.powapin.internal.conn.flow;

import com.calbelia.android.powapin.CommonActions;
import com.calbelia.android.powapin.CvmControl;
import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.PEDFinishResult;
import com.calbelia.android.powapin.PEDInitResult;
import com.calbelia.android.powapin.PowaPinLog;
import com.calbelia.android.powapin.Strings;
import com.calbelia.android.powapin.TransactionError;
import com.calbelia.android.powapin.TransactionResult;
import com.calbelia.android.powapin.internal.DeviceState;
import com.calbelia.android.powapin.internal.conn.ConnectionException;
import com.calbelia.android.powapin.internal.conn.ConnectionOperationCallbacks;
import com.calbelia.android.powapin.internal.conn.ConnectionState;
import com.calbelia.android.powapin.internal.eft.AmountConfirmationOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectedOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectionOperation;
import com.calbelia.android.powapin.internal.eft.CompletionAdviceOperation;
import com.calbelia.android.powapin.internal.eft.EftCommands;
import com.calbelia.android.powapin.internal.eft.EndTransactionOperation;
import com.calbelia.android.powapin.internal.eft.FinancialTransactionCardType;
import com.calbelia.android.powapin.internal.eft.McdPromptOperation;
import com.calbelia.android.powapin.internal.eft.OnlineAuthorizationOperation;
import com.calbelia.android.powapin.internal.eft.OperationType;
import com.calbelia.android.powapin.internal.eft.PowaApplication;
import com.calbelia.android.powapin.internal.eft.ReadCardOperation;
import com.calbelia.android.powapin.internal.eft.RemoteFirmwareUpdate;
import com.calbelia.android.powapin.internal.eft.SignatureVerificationOperation;
import com.calbelia.android.powapin.internal.eft.TemplateE3;
import com.calbelia.android.powapin.internal.eft.UpdateLocalDataOperation;
import com.calbelia.android.powapin.internal.protocol.CommandApdu;
import com.calbelia.android.powapin.internal.protocol.Message;
import com.calbelia.android.powapin.internal.protocol.ResponseApdu;
import com.calbelia.android.powapin.internal.protocol.ResponseCode;
import com.calbelia.android.powapin.internal.protocol.Tags;
import com.calbelia.android.powapin.internal.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one flow at a time. Every start action (configuration status, the four startTransaction
 * overloads and initialisePED) throws through isActionPermitted unless deviceState is IDLE.
 */
public final class EftStateFlow extends EmvStateFlow implements CommonActions {

    /**
     * Each state pairs a name with a flag and two byte values. The dispatch methods recognise an
     * incoming message by calling equalsState on these constants, so changing the bytes changes
     * which handler a device message reaches.
     */
    private static final EmvState RESET_POWAPIN = new EmvState("Reset", true, (byte) 0xD7, (byte) 0x08);
    private static final EmvState UPDATE_LOCAL_DATA_OPERATION = new EmvState("UpdateLocalDataOperation", false, (byte) 0xD8, (byte) 0x05);
    private static final EmvState START_OPERATION = new EmvState("StartOperation", true, (byte) 0xD8, (byte) 0x01);
    private static final EmvState READ_CARD_DATA = new EmvState("ReadCardData", false, (byte) 0xD8, (byte) 0x07);
    private static final EmvState AMOUNT_CONFIRMATION = new EmvState("AmountConfirmation", false, (byte) 0xD8, (byte) 0x00);
    private static final EmvState APPLICATION_SELECTION = new EmvState("ApplicationSelectionOperation", false, (byte) 0xD8, (byte) 0x02);
    private static final EmvState MCD_PROMPT = new EmvState("McdPromptOperation", false, (byte) 0xD7, (byte) 0x04);
    private static final EmvState APPLICATION_SELECTED = new EmvState("ApplicationSelected", false, (byte) 0xD8, (byte) 0x08);
    private static final EmvState ONLINE_AUTH = new EmvState("OnlineAuthorization", false, (byte) 0xD8, (byte) 0x04);
    private static final EmvState SIGNATURE_VERIFICATION = new EmvState("SignatureVerificationOperation", false, (byte) 0xD8, (byte) 0x03);
    private static final EmvState COMPLETION_ADVICE = new EmvState("CompletionAdvice", false, (byte) 0xD8, (byte) 0x06);
    private static final EmvState END_TRANSACTION_OPERATION = new EmvState("EndTransactionOperation", false, (byte) 0xD7, (byte) 0x05);
    private static final EmvState REMOTE_SOFTWARE_INIT_OPERATION = new EmvState("RemoteSoftwareInitOperation", true, (byte) 0xD7, (byte) 0x09);
    private static final EmvState REMOTE_SOFTWARE_UPDATE_OPERATION = new EmvState("RemoteSoftwareUpdateOperation", true, (byte) 0xD8, (byte) 0x09);
    private static final EmvState REMOTE_SOFTWARE_UPDATE_FINISH_OPERATION = new EmvState("RemoteSoftwareUpdateFinishOperation", true, (byte) 0xD8, (byte) 0x0A);

    private static final ArrayList<EmvState> STATES;

    static {
        STATES = new ArrayList<EmvState>();
        STATES.add(RESET_POWAPIN);
        STATES.add(UPDATE_LOCAL_DATA_OPERATION);
        STATES.add(START_OPERATION);
        STATES.add(AMOUNT_CONFIRMATION);
        STATES.add(APPLICATION_SELECTION);
        STATES.add(APPLICATION_SELECTED);
        STATES.add(MCD_PROMPT);
        STATES.add(ONLINE_AUTH);
        STATES.add(SIGNATURE_VERIFICATION);
        STATES.add(COMPLETION_ADVICE);
        STATES.add(END_TRANSACTION_OPERATION);
        STATES.add(REMOTE_SOFTWARE_INIT_OPERATION);
        STATES.add(REMOTE_SOFTWARE_UPDATE_OPERATION);
        STATES.add(REMOTE_SOFTWARE_UPDATE_FINISH_OPERATION);
    }

    /**
     * Receives every event of the flow. onReceiveMessage returns before any processing when this
     * is null, so nothing is refused or acknowledged without it.
     */
    private ConnectionOperationCallbacks connectionOperationCallbacks;
    private DeviceState deviceState;
    /**
     * Firmware image that is sent in slices during a remote update. initialisePED sets it, and
     * remoteFirmwareUpdate recovers it from the callbacks when it is null.
     */
    private byte[] newFirmware;
    /**
     * Set true by getPEDConfigurationStatus and false by a transaction start or initialisePED. At
     * a successful end of transaction it decides between onUpdateFinished and
     * onTransactionFinished.
     */
    private boolean isUpdate;
    /**
     * Last progress value reported, always a multiple of ten. Both initialisePED and idle reset it
     * to 0.
     */
    private int currentPercentage = 0;
    /**
     * Reset to APPROVED at each transaction start and overwritten by each completion advice. It
     * can become null when the advice carries no result byte, and that value is then attached to
     * the EndTransactionOperation.
     */
    private TransactionResult lastTransactionResult = TransactionResult.APPROVED;
    /**
     * Seconds-like value taken from the last prompt that was acknowledged at once. onMessageSent
     * uses it as the timer length while in WAITING_UPDATE or WAITING_COMMAND.
     */
    private int inactivityTimeout;
    /**
     * Counts PROCESS_NOT_ALLOWED replies sent while the flow waits for the host. onMessageSent
     * consumes one count per send, so those refusals never advance the state.
     */
    private int pendingRefusals = 0;

    /**
     * A new flow starts IDLE, so the first start action is permitted.
     */
    public EftStateFlow(Messenger messenger, ConnectionOperationCallbacks connectionOperationCallbacks) {
        super(messenger);

        this.connectionOperationCallbacks = connectionOperationCallbacks;
        this.deviceState = DeviceState.IDLE;
    }

    /**
     * A zero first parameter means the amount was accepted. Any other value means it was not.
     */
    private static AmountConfirmationOperation newAmountConfirmationOperation(CommandApdu commandApdu) {
        boolean amountAccepted = commandApdu.getParam1() == 0;
        return new AmountConfirmationOperation(amountAccepted, commandApdu.getParam2());
    }

    /**
     * The first parameter gives the selection source, which the operation exposes as getInput, and
     * the data holds the candidate application list.
     */
    private static ApplicationSelectionOperation newApplicationSelectionOperation(CommandApdu commandApdu) {
        boolean input = PowaApplication.parseSelectionSource(commandApdu.getParam1());
        List<PowaApplication> applications = PowaApplication.parseApplicationList(commandApdu.getData());
        return new ApplicationSelectionOperation(input, applications, commandApdu.getParam2());
    }

    private static OnlineAuthorizationOperation newOnlineAuthOperation(CommandApdu commandApdu) {
        FinancialTransactionCardType transactionCardType = getTransactionDataSource(commandApdu.getParam1());
        return new OnlineAuthorizationOperation(transactionCardType, commandApdu);
    }

    private static CompletionAdviceOperation newCompletionAdviceOperation(CommandApdu commandApdu) {
        FinancialTransactionCardType transactionCardType = getTransactionDataSource(commandApdu.getParam1());

        TransactionResult result = getTransactionResult(commandApdu.getData());
        return new CompletionAdviceOperation(transactionCardType, commandApdu, result);
    }

    /**
     * Maps the first parameter to a card source: 0 gives ICC and 1 gives MSR. Any other value
     * throws IllegalArgumentException, which escapes the online auth or completion advice handler
     * and onReceiveMessage.
     */
    private static FinancialTransactionCardType getTransactionDataSource(byte param) {
        switch (param) {
            case 0:
                return FinancialTransactionCardType.ICC;
            case 1:
                return FinancialTransactionCardType.MSR;
            default:
                throw new IllegalArgumentException("Invalid param content " + param);
        }
    }

    /**
     * Reads the COMPLETION_ADVICE tag value and decodes only its first byte. An empty value yields
     * null instead of a result.
     */
    private static TransactionResult getTransactionResult(byte[] data) {
        byte[] result = ByteUtils.getValueForTag(data, Tags.COMPLETION_ADVICE);
        if (result.length > 0) {
            return TransactionResult.getResult(result[0]);
        } else {
            return null;
        }
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    /**
     * Sends a reset and waits in WAITING_RESET, so the device's answer is handled by
     * parseWaitingResetState. isUpdate is set only after the send, so a throwing send leaves it
     * unchanged.
     */
    @Override
    public void getPEDConfigurationStatus() throws ConnectionException, OperationException {
        isActionPermitted();

        PowaPinLog.d("Get Configuration Status.");
        deviceState = DeviceState.WAITING_RESET;

        sendMessage(EftCommands.newResetCommand());
        isUpdate = true;
    }

    /**
     * Card-read-only transaction: only the timestamp is sent to the device.
     */
    @Override
    public void startTransaction(OperationType operationType, long timestamp) throws ConnectionException, OperationException {
        transactionCommonActions();
        PowaPinLog.d("Read card data at %s of type %s", timestamp, operationType);
        sendMessage(EftCommands.newReadCardDataOperationCommand(timestamp));
    }

    /**
     * Sale transaction carrying the amount, the time and the requested cardholder verification
     * method.
     */
    @Override
    public void startTransaction(OperationType operationType, int amount, long now, CvmControl cvmMethod) throws ConnectionException, OperationException {
        transactionCommonActions();
        PowaPinLog.d("Start transaction at %s of type %s for %s", now, operationType, amount);
        sendMessage(EftCommands.newSaleOperationCommand(amount, now, cvmMethod));
    }

    /**
     * Refund that references the original sale by its timestamp and ID.
     */
    @Override
    public void startTransaction(OperationType operationType, int amount, long timestamp, long originalTimestamp, String originalSaleID) throws ConnectionException, OperationException {
        transactionCommonActions();
        PowaPinLog.d("Start transaction at %s of type %s for %s", timestamp, operationType, amount);
        sendMessage(EftCommands.newRefundOperationCommand(amount, timestamp, originalTimestamp, originalSaleID));
    }

    /**
     * Cancellation of an earlier transaction, identified by its timestamp and ID; no amount is
     * sent.
     */
    @Override
    public void startTransaction(OperationType operation, long now, long originalTimestamp, String originalTransID) throws OperationException, ConnectionException {
        transactionCommonActions();
        PowaPinLog.d("Start transaction at %s of type %s", now, operation);
        sendMessage(EftCommands.newCancellationOperationCommand(now, originalTimestamp, originalTransID));
    }

    /**
     * Shared preamble of every transaction start. isActionPermitted throws before any field
     * changes, so a refused start leaves the running flow untouched.
     */
    private void transactionCommonActions() throws ConnectionException, OperationException {
        isActionPermitted();
        lastTransactionResult = TransactionResult.APPROVED;
        deviceState = DeviceState.WAITING_START_OPERATION;
        isUpdate = false;
    }

    /**
     * Announces the firmware version and size to the device and waits in PED_INITIALISING. The
     * image is also passed to storeFirmware, so remoteFirmwareUpdate can fetch it again if
     * newFirmware is null later.
     */
    @Override
    public void initialisePED(String firmwareVersion, byte[] newFirmware, int firmwareSize) throws ConnectionException, OperationException {
        isActionPermitted();
        PowaPinLog.d("Initialising PED.");
        deviceState = DeviceState.PED_INITIALISING;
        sendMessage(EftCommands.newRemoteSoftwareUpdate(firmwareVersion, firmwareSize));
        isUpdate = false;
        this.newFirmware = newFirmware;
        currentPercentage = 0;
        connectionOperationCallbacks.storeFirmware(newFirmware);
    }

    /**
     * Host's answer to an operation that left the flow in WAITING_RESPONSE or
     * WAITING_UPDATE_LOCAL_DATA. The resulting send makes onMessageSent move to WAITING_COMMAND or
     * WAITING_UPDATE respectively, and any other state throws.
     */
    public void continueTransaction(byte[] data, ResponseCode responseCode) throws ConnectionException, OperationException {
        if (deviceState == DeviceState.WAITING_RESPONSE || deviceState == DeviceState.WAITING_UPDATE_LOCAL_DATA) {
            sendMessage(Message.createServerResponse(data, responseCode.getData()));
        } else {
            processNotAllowed();
        }
    }

    /**
     * The firmware update check comes first and also matches on message content. A remote update
     * command is therefore handled in any state, and once PED_UPDATING is set every message goes
     * to the update parser.
     */
    @Override
    protected void onReceiveMessage(Message message) throws ConnectionException, OperationException {
        PowaPinLog.d(message.toString());

        if (connectionOperationCallbacks == null) {
            return;
        }
        if (deviceState == DeviceState.PED_UPDATING || REMOTE_SOFTWARE_UPDATE_OPERATION.equalsState(message)) {
            parseRemoteFirmwareUpdate(message);
        } else if (deviceState == DeviceState.WAITING_RESET) {
            parseWaitingResetState(message);
        } else if (deviceState == DeviceState.WAITING_UPDATE) {
            parseWaitingUpdateState(message);
        } else if (deviceState == DeviceState.WAITING_UPDATE_LOCAL_DATA) {
            // While the host has not answered, device messages are refused. For example, one
            // refusal raises pendingRefusals to 1, and onMessageSent then drops it back to 0
            // without leaving WAITING_UPDATE_LOCAL_DATA.
            pendingRefusals++;
            sendMessage(ResponseCode.PROCESS_NOT_ALLOWED.toMessage());
        } else if (deviceState == DeviceState.WAITING_START_OPERATION) {
            parseWaitingStartOperationState(message);
        } else if (deviceState == DeviceState.WAITING_COMMAND) {
            parseWaitingCommandsState(message);
        } else if (deviceState == DeviceState.PED_INITIALISING) {
            parseInitialisePedState(message);
        } else if (deviceState == DeviceState.WAITING_RESPONSE) {
            pendingRefusals++;
            sendMessage(ResponseCode.PROCESS_NOT_ALLOWED.toMessage());
        } else {
            // Reached in states such as IDLE. The refusal is not counted, so onMessageSent applies
            // its state logic, which does nothing for IDLE.
            sendMessage(ResponseCode.PROCESS_NOT_ALLOWED.toMessage());
            connectionOperationCallbacks.onTransactionError(null, TransactionError.PROCESS_NOT_ALLOWED);
        }
    }

    /**
     * Called after each send to move the flow on and rearm the timer. Sends that were refusals are
     * skipped first so they cannot trigger a transition.
     */
    @Override
    protected void onMessageSent(Message message) throws ConnectionException, OperationException {
        if (pendingRefusals > 0) {
            pendingRefusals--;
            return;
        }
        // A send here is the host's local data reply through continueTransaction, after which the
        // device continues the update flow.
        if (deviceState == DeviceState.WAITING_UPDATE_LOCAL_DATA) {
            deviceState = DeviceState.WAITING_UPDATE;
            startTimer();
        } else if (deviceState == DeviceState.WAITING_RESET || deviceState == DeviceState.WAITING_START_OPERATION
                || deviceState == DeviceState.PED_INITIALISING || deviceState == DeviceState.PED_UPDATING) {
            // Waiting for a response to a command this side issued, so the default timer length
            // applies.
            startTimer();
        } else if (deviceState == DeviceState.WAITING_UPDATE || deviceState == DeviceState.WAITING_COMMAND) {
            // After acknowledging a prompt, waits as long as that prompt allows. For example, a
            // read card timeout of 30 gives 35.
            startTimer(inactivityTimeout);
        } else if (deviceState == DeviceState.WAITING_RESPONSE) {
            // The host reply has gone out, so the flow resumes taking device commands.
            deviceState = DeviceState.WAITING_COMMAND;
            startTimer();
        }
    }

    /**
     * On success the reply's APDU is parsed into a TemplateE3 and the flow ends with onNoUpdate.
     * Update-required or recovery-record replies switch to WAITING_UPDATE, where the device then
     * drives the update through commands.
     */
    private void parseWaitingResetState(Message message) {
        ResponseApdu responseApdu = ResponseApdu.newInstance(message);
        if (ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.isEqual(responseApdu)) {

            TemplateE3 template3 = new TemplateE3(message.getApdu());
            idle();
            connectionOperationCallbacks.onNoUpdate(null, template3);
        } else if (ResponseCode.UPDATE_DATA_REQUIRED.isEqual(responseApdu) || ResponseCode.RECOVERY_RECORD_EXIST.isEqual(responseApdu)) {
            deviceState = DeviceState.WAITING_UPDATE;
            connectionOperationCallbacks.onUpdateStarted(null);
            startTimer();
        } else {
            responseCommonErrorHandling(responseApdu);
        }
    }

    /**
     * Accepts only these four commands during an update. Any other command gets no reply and
     * leaves the running timer to expire.
     */
    private void parseWaitingUpdateState(Message message) throws ConnectionException, OperationException {
        CommandApdu commandApdu = CommandApdu.newInstance(message);
        if (MCD_PROMPT.equalsState(commandApdu)) {
            mcdPromptOperation(commandApdu);
        } else if (COMPLETION_ADVICE.equalsState(commandApdu)) {
            completionAdviceOperation(commandApdu);
        } else if (UPDATE_LOCAL_DATA_OPERATION.equalsState(commandApdu)) {
            updateLocalDataOperation(commandApdu);
        } else if (END_TRANSACTION_OPERATION.equalsState(commandApdu)) {
            endTransactionOperation(commandApdu);
        }
    }

    /**
     * A successful reply lets the device start sending transaction commands. Any other reply ends
     * the flow through the common error mapping.
     */
    private void parseWaitingStartOperationState(Message message) {
        ResponseApdu responseApdu = ResponseApdu.newInstance(message);
        if (ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.isEqual(responseApdu)) {
            deviceState = DeviceState.WAITING_COMMAND;
            connectionOperationCallbacks.onStartTransaction(null);
            startTimer();
        } else {
            responseCommonErrorHandling(responseApdu);
        }
    }

    /**
     * Routes device commands during a transaction. Unmatched commands are ignored without a reply,
     * and READ_CARD_DATA is recognised only in this state.
     */
    private void parseWaitingCommandsState(Message message) throws ConnectionException, OperationException {
        CommandApdu commandApdu = CommandApdu.newInstance(message);
        if (READ_CARD_DATA.equalsState(commandApdu)) {
            readCardOperation(commandApdu);
        } else if (MCD_PROMPT.equalsState(commandApdu)) {
            mcdPromptOperation(commandApdu);
        } else if (UPDATE_LOCAL_DATA_OPERATION.equalsState(commandApdu)) {
            updateLocalDataOperation(commandApdu);
        } else if (AMOUNT_CONFIRMATION.equalsState(commandApdu)) {
            amountConfirmationOperation(commandApdu);
        } else if (APPLICATION_SELECTION.equalsState(commandApdu)) {
            applicationSelectionOperation(commandApdu);
        } else if (APPLICATION_SELECTED.equalsState(commandApdu)) {
            applicationSelected(commandApdu);
        } else if (SIGNATURE_VERIFICATION.equalsState(commandApdu)) {
            signatureVerificationOperation(commandApdu);
        } else if (ONLINE_AUTH.equalsState(commandApdu)) {
            onlineAuthOperation(commandApdu);
        } else if (COMPLETION_ADVICE.equalsState(commandApdu)) {
            // The state is set before the advice is reported, so a host answer triggered from the
            // callback is already accepted by continueTransaction.
            deviceState = DeviceState.WAITING_RESPONSE;
            completionAdviceOperation(commandApdu);
        } else if (END_TRANSACTION_OPERATION.equalsState(commandApdu)) {
            endTransactionOperation(commandApdu);
        }
    }

    /**
     * Acknowledges at once and waits the read timeout plus 5 for the device's next command.
     */
    private void readCardOperation(CommandApdu commandApdu) throws ConnectionException, OperationException {
        ReadCardOperation readCardOperation = new ReadCardOperation(commandApdu);
        inactivityTimeout = readCardOperation.getTimeout() + 5;
        connectionOperationCallbacks.onReadCard(null, readCardOperation);
        sendMessage(ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.toMessage());
    }

    private void mcdPromptOperation(CommandApdu commandApdu) throws ConnectionException, OperationException {
        McdPromptOperation mcdPromptOperation = new McdPromptOperation(commandApdu.getParam1(), commandApdu.getParam2());
        // A timeout of -1 is kept as -1 instead of becoming 4. Other values get the same 5 added
        // as the other prompts.
        inactivityTimeout = mcdPromptOperation.getTimeout();
        if (inactivityTimeout != -1) {
            inactivityTimeout = inactivityTimeout + 5;
        }
        connectionOperationCallbacks.onMcdPrompt(null, mcdPromptOperation);
        sendMessage(ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.toMessage());
    }

    /**
     * Does not acknowledge. The flow waits in WAITING_UPDATE_LOCAL_DATA for the host's data
     * through continueTransaction, with the timer at the operation's own timeout and no extra 5.
     */
    private void updateLocalDataOperation(CommandApdu commandApdu) {
        UpdateLocalDataOperation updateLocalDataOperation = new UpdateLocalDataOperation(commandApdu.getData(), commandApdu.getParam2());
        inactivityTimeout = updateLocalDataOperation.getTimeout();
        connectionOperationCallbacks.onUpdateLocalData(null, updateLocalDataOperation);
        deviceState = DeviceState.WAITING_UPDATE_LOCAL_DATA;
        startTimer(updateLocalDataOperation.getTimeout());
    }

    private void amountConfirmationOperation(CommandApdu commandApdu) throws ConnectionException, OperationException {
        AmountConfirmationOperation amountConfirmationOperation = newAmountConfirmationOperation(commandApdu);
        inactivityTimeout = amountConfirmationOperation.getTimeout() + 5;
        connectionOperationCallbacks.onAmountConfirmation(null, amountConfirmationOperation);
        sendMessage(ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.toMessage());
    }

    private void applicationSelectionOperation(CommandApdu commandApdu) throws ConnectionException, OperationException {
        ApplicationSelectionOperation applicationSelectionOperation = newApplicationSelectionOperation(commandApdu);

        // When getInput is true the selection is acknowledged at once. Otherwise the host must
        // answer through continueTransaction within the operation's timeout. In both cases the
        // callback runs after the state change.
        if (applicationSelectionOperation.getInput()) {
            inactivityTimeout = applicationSelectionOperation.getTimeout() + 5;
            sendMessage(ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.toMessage());
        } else {
            deviceState = DeviceState.WAITING_RESPONSE;
            startTimer(applicationSelectionOperation.getTimeout());
        }
        connectionOperationCallbacks.onSelectApplication(null, applicationSelectionOperation);
    }

    /**
     * Informs the host of the chosen application, reusing onSelectApplication, and acknowledges at
     * once.
     */
    private void applicationSelected(CommandApdu commandApdu) throws ConnectionException, OperationException {
        ApplicationSelectedOperation applicationSelectedOperation = new ApplicationSelectedOperation(PowaApplication.parseApplication(commandApdu), commandApdu.getParam2());
        inactivityTimeout = applicationSelectedOperation.getTimeout() + 5;
        connectionOperationCallbacks.onSelectApplication(null, applicationSelectedOperation);
        sendMessage(ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.toMessage());
    }

    /**
     * Both signature verification and online authorisation need a host decision. They wait in
     * WAITING_RESPONSE with the timer at the operation's timeout.
     */
    private void signatureVerificationOperation(CommandApdu commandApdu) {
        SignatureVerificationOperation signatureVerificationOperation = new SignatureVerificationOperation(commandApdu.getParam2());
        connectionOperationCallbacks.onVerifySignature(null, signatureVerificationOperation);
        deviceState = DeviceState.WAITING_RESPONSE;
        startTimer(signatureVerificationOperation.getTimeout());
    }

    private void onlineAuthOperation(CommandApdu commandApdu) {
        OnlineAuthorizationOperation onlineAuthorizationOperation = newOnlineAuthOperation(commandApdu);
        connectionOperationCallbacks.onOnlineAuth(null, onlineAuthorizationOperation);
        deviceState = DeviceState.WAITING_RESPONSE;
        startTimer(onlineAuthorizationOperation.getTimeout());
    }

    /**
     * Records the transaction result for the end-of-transaction report and then waits for the host
     * to answer the advice.
     */
    private void completionAdviceOperation(CommandApdu commandApdu) throws OperationException, ConnectionException {
        CompletionAdviceOperation completionAdviceOperation = newCompletionAdviceOperation(commandApdu);
        lastTransactionResult = completionAdviceOperation.getResult();
        connectionOperationCallbacks.onCompletionAdvice(null, completionAdviceOperation);
        deviceState = DeviceState.WAITING_RESPONSE;
        startTimer(completionAdviceOperation.getTimeout());
    }

    /**
     * idle runs before the acknowledgement, so the timer is stopped and the state is IDLE when the
     * callbacks fire. Callbacks may therefore start a new action, and the send's onMessageSent
     * finds IDLE and does nothing.
     */
    private void endTransactionOperation(CommandApdu commandApdu) throws ConnectionException, OperationException {
        idle();
        sendMessage(ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.toMessage());
        // Each known reason code maps to one callback. An unknown code still ends the flow and
        // acknowledges but reports nothing.
        if (EndTransactionOperation.REASON_CODE_CARD_NOT_ACCEPTED == commandApdu.getParam1()) {
            connectionOperationCallbacks.onTransactionError(null, TransactionError.CARD_NOT_ACCEPTED);
        } else if (EndTransactionOperation.REASON_CODE_USER_TIMEOUT == commandApdu.getParam1()) {
            connectionOperationCallbacks.onTransactionError(null, TransactionError.USER_TIMEOUT);
        } else if (EndTransactionOperation.REASON_CODE_CANCELLED_DECLINED == commandApdu.getParam1()) {
            connectionOperationCallbacks.onTransactionError(null, TransactionError.CANCELLED_OR_DECLINED);
        } else if (EndTransactionOperation.REASON_CODE_SUCCESSFUL_TERMINATION == commandApdu.getParam1()) {
            if (isUpdate) {
                connectionOperationCallbacks.onUpdateFinished(null);
            } else {
                EndTransactionOperation endTransactionOperation = new EndTransactionOperation(commandApdu.getParam1());
                endTransactionOperation.setTransactionResult(lastTransactionResult);
                connectionOperationCallbacks.onTransactionFinished(null, endTransactionOperation);
            }
        }
    }

    /**
     * Software-update-required means the device will now request firmware slices, so PED_UPDATING
     * routes them. Any reply other than the three handled leaves the state in PED_INITIALISING
     * until timeout or disconnect.
     */
    private void parseInitialisePedState(Message message) {
        ResponseApdu responseApdu = ResponseApdu.newInstance(message);
        if (ResponseCode.SOFTWARE_UPDATE_REQUIRED.isEqual(responseApdu)) {
            deviceState = DeviceState.PED_UPDATING;
            connectionOperationCallbacks.onPEDInitialised(null, PEDInitResult.COMPLETED);
        } else if (ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.isEqual(responseApdu)) {
            idle();
            connectionOperationCallbacks.onPEDInitialised(null, PEDInitResult.COMPLETED);
        } else if (ResponseCode.MESSAGE_FORMAT_ERROR.isEqual(responseApdu)) {
            idle();
            connectionOperationCallbacks.onPEDInitialised(null, PEDInitResult.NOT_COMPLETED);
        }
    }

    /**
     * Only the slice request and the finish command are acted on. Other messages in this path are
     * ignored.
     */
    private void parseRemoteFirmwareUpdate(Message message) throws OperationException, ConnectionException {
        CommandApdu commandApdu = CommandApdu.newInstance(message);
        if (REMOTE_SOFTWARE_UPDATE_OPERATION.equalsState(commandApdu)) {
            remoteFirmwareUpdate(commandApdu);
        } else if (REMOTE_SOFTWARE_UPDATE_FINISH_OPERATION.equalsState(commandApdu)) {
            remoteFirmwareUpdateFinish(commandApdu);
        }
    }

    /**
     * Acknowledges before reporting. SUCCESSFUL also reports 100 percent, because
     * calculatePercentage only sees slice start positions and never reaches 100. An unknown result
     * still ends in idle with no finish callback.
     */
    private void remoteFirmwareUpdateFinish(CommandApdu commandApdu) throws ConnectionException, OperationException {
        sendMessage(ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.toMessage());
        if (commandApdu.getParam1() == PEDFinishResult.SUCCESSFUL.getValue()) {
            connectionOperationCallbacks.onPEDFirmwareUpdateProgress(null, 100);
            connectionOperationCallbacks.onPEDFirmwareUpdateFinished(null, PEDFinishResult.SUCCESSFUL);
        } else if (commandApdu.getParam1() == PEDFinishResult.CHECKSUM_FAILED.getValue()) {
            connectionOperationCallbacks.onPEDFirmwareUpdateFinished(null, PEDFinishResult.CHECKSUM_FAILED);
        } else if (commandApdu.getParam1() == PEDFinishResult.UPDATE_NOT_COMPLETED.getValue()) {
            connectionOperationCallbacks.onPEDFirmwareUpdateFinished(null, PEDFinishResult.UPDATE_NOT_COMPLETED);
        }
        idle();
    }

    private void remoteFirmwareUpdate(CommandApdu commandApdu) throws ConnectionException, OperationException {
        // newFirmware can be null when this flow did not call initialisePED. The copy saved
        // through storeFirmware is tried, and if that is also missing the flow stops with an
        // exception.
        if (newFirmware == null) {
            newFirmware = connectionOperationCallbacks.getFirmware();
            if (newFirmware == null) {
                idle();
                throw new OperationException("No firmware data available. Please restart the process");
            }
        }

        RemoteFirmwareUpdate remoteFirmwareUpdate = RemoteFirmwareUpdate.newInstance(commandApdu.getData());

        // The first slice starts at position 0. It marks the update as running, so later slices
        // route through PED_UPDATING, and reports the start once.
        if (remoteFirmwareUpdate.getInitialPosition() == 0) {
            deviceState = DeviceState.PED_UPDATING;
            connectionOperationCallbacks.onPEDFirmwareUpdateStarted(null);
        }

        // Returns exactly the slice the device asked for, defined by start position and packet
        // size. The device controls the order and size of slices.
        byte[] firmwareData = ByteUtils.subArray(newFirmware, remoteFirmwareUpdate.getInitialPosition(),
                remoteFirmwareUpdate.getPacketSize());

        sendMessage(Message.createServerResponse(firmwareData, ResponseCode.COMMAND_PROCESSED_SUCCESSFULLY.getData()));
        calculatePercentage(remoteFirmwareUpdate.getInitialPosition());
    }

    /**
     * Progress is computed from the start of the slice being sent and truncated to tens. For
     * example, position 250 of a 1000-byte image gives 25000 / 1000 = 25, then 2, then 20. This is
     * reported only when it differs from the last value. The product initialPosition * 100 is int
     * arithmetic, so positions must stay below Integer.MAX_VALUE / 100.
     */
    private void calculatePercentage(int initialPosition) {
        // Progress is reported in steps of 10 percent
        int percentage = ((initialPosition * 100 / newFirmware.length) / 10) * 10;
        if (percentage != currentPercentage) {
            currentPercentage = percentage;
            connectionOperationCallbacks.onPEDFirmwareUpdateProgress(null, currentPercentage);
        }
    }

    /**
     * Maps the device's error reply to a transaction error, with any unrecognised code reported as
     * SYSTEM_MALFUNCTION, and then ends the flow.
     */
    private void responseCommonErrorHandling(ResponseApdu responseApdu) {
        if (ResponseCode.PROCESS_NOT_ALLOWED.isEqual(responseApdu)) {
            connectionOperationCallbacks.onTransactionError(null, TransactionError.PROCESS_NOT_ALLOWED);
        } else if (ResponseCode.MESSAGE_FORMAT_ERROR.isEqual(responseApdu)) {
            connectionOperationCallbacks.onTransactionError(null, TransactionError.MESSAGE_FORMAT_ERROR);
        } else {
            connectionOperationCallbacks.onTransactionError(null, TransactionError.SYSTEM_MALFUNCTION);
        }
        idle();
    }

    @Override
    protected void onReset() {
        idle();
    }

    @Override
    protected void onTimeout() {
        if (deviceState == DeviceState.PED_INITIALISING) {
            connectionOperationCallbacks.onPEDInitialised(null, PEDInitResult.NOT_COMPLETED);
        } else if (deviceState == DeviceState.PED_UPDATING) {
            connectionOperationCallbacks.onPEDFirmwareUpdateFinished(null, PEDFinishResult.TIMEOUT);
        } else {
            connectionOperationCallbacks.onTransactionError(null, TransactionError.TIMEOUT);
        }
        idle();
    }

    @Override
    public void connectionStateChanged(ConnectionState connectionState) {
        if (connectionState == ConnectionState.DISCONNECTED) {
            if (deviceState == DeviceState.PED_INITIALISING) {
                connectionOperationCallbacks.onPEDInitialised(null, PEDInitResult.NOT_COMPLETED);
            } else if (deviceState == DeviceState.PED_UPDATING) {
                connectionOperationCallbacks.onPEDFirmwareUpdateFinished(null, PEDFinishResult.DEVICE_DISCONNECTED);
            } else if (deviceState != DeviceState.IDLE) {
                connectionOperationCallbacks.onTransactionError(null, TransactionError.DEVICE_CONNECTION_NOT_AVAILABLE);
            }
            idle();
        }
    }

    /**
     * Stops the timer, returns to IDLE and clears progress. isUpdate, newFirmware,
     * lastTransactionResult and pendingRefusals are left as they are.
     */
    public void idle() {
        PowaPinLog.d("StateMachine reset");
        stopTimer();
        deviceState = DeviceState.IDLE;
        currentPercentage = 0;
    }

    /**
     * Guard for every start action: it throws unless no flow is running.
     */
    public void isActionPermitted() throws OperationException, ConnectionException {
        if (deviceState != DeviceState.IDLE) {
            processNotAllowed();
        }
    }

    /**
     * Always throws, carrying the shared process-not-allowed message.
     */
    private void processNotAllowed() throws OperationException, ConnectionException {
        throw new OperationException(Strings.PROCESS_NOT_ALLOWED.getValue());
    }

}
