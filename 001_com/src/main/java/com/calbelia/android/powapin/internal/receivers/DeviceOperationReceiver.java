/*
 * Bridges the payment device's operations and the client through local broadcasts. Static helpers
 * build an Intent for an action, attach the device, operation object or result under the matching
 * extra key, and send it through a LocalBroadcastManager. A receiver registered with
 * getIntentFilter then matches the action in onReceive, reads the extra back with
 * getSerializableExtra, casts it to the type that action implies and calls one method on the
 * stored callbacks. Senders and receiver share nothing but the action and extra strings, so both
 * sides must pair each action with the same key and type. A broadcast only reaches receivers
 * already registered, so registerReceiver must run before the matching send.
 */
package com.calbelia.android.powapin.internal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.powapin.ConnectionResult;
import com.calbelia.android.powapin.DeviceOperationCallbacks;
import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.PEDFinishResult;
import com.calbelia.android.powapin.PEDInitResult;
import com.calbelia.android.powapin.PowaPINDeviceInfo;
import com.calbelia.android.powapin.TransactionError;
import com.calbelia.android.powapin.internal.PowaPinOperation;
import com.calbelia.android.powapin.internal.eft.AmountConfirmationOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectedOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectionOperation;
import com.calbelia.android.powapin.internal.eft.CompletionAdviceOperation;
import com.calbelia.android.powapin.internal.eft.EndTransactionOperation;
import com.calbelia.android.powapin.internal.eft.McdPromptOperation;
import com.calbelia.android.powapin.internal.eft.OnlineAuthorizationOperation;
import com.calbelia.android.powapin.internal.eft.ReadCardOperation;
import com.calbelia.android.powapin.internal.eft.SignatureVerificationOperation;
import com.calbelia.android.powapin.internal.eft.UpdateLocalDataOperation;

/**
 * A class used to handle interaction between the operations and the client.
 */
public final class DeviceOperationReceiver extends BroadcastReceiver {

    //Constants
    public static final String ACTION_DEVICE_RESET = DeviceOperationReceiver.class.getCanonicalName() + ".DeviceReset";
    /**
     * Every action is the class's canonical name plus a suffix, e.g.
     * "com.calbelia.android.powapin.internal.receivers.DeviceOperationReceiver.StartUpdate", so
     * the strings cannot match actions from other classes.
     */
    public static final String ACTION_START_UPDATE = DeviceOperationReceiver.class.getCanonicalName() + ".StartUpdate";
    public static final String ACTION_NO_UPDATE = DeviceOperationReceiver.class.getCanonicalName() + ".NoUpdate";
    public static final String ACTION_UPDATE_LOCAL_DATA = DeviceOperationReceiver.class.getCanonicalName() + ".UpdateLocalData";
    public static final String ACTION_FINISH_UPDATE = DeviceOperationReceiver.class.getCanonicalName() + ".FinishUpdate";

    /**
     * Transaction lifecycle actions; ACTION_READ_CARD has the same string as
     * EXTRA_READ_CARD_OPERATION, which is harmless because actions and extra keys are matched
     * separately.
     */
    public static final String ACTION_START_TRANSACTION = DeviceOperationReceiver.class.getCanonicalName() + ".StartTransaction";
    public static final String ACTION_READ_CARD = DeviceOperationReceiver.class.getCanonicalName() + ".ReadCard";
    public static final String ACTION_END_TRANSACTION = DeviceOperationReceiver.class.getCanonicalName() + ".EndTransaction";

    /**
     * The empty string adds nothing, so this resolves to the class name followed by
     * ".TransactionError"; the same holds for the other constants built this way.
     */
    public static final String ACTION_TRANSACTION_ERROR = DeviceOperationReceiver.class.getCanonicalName() + "" + ".TransactionError";
    public static final String ACTION_AMOUNT_CONFIRMATION = DeviceOperationReceiver.class.getCanonicalName() + "" + ".AmountConfirmationOperation";
    public static final String ACTION_APPLICATION_SELECTION = DeviceOperationReceiver.class.getCanonicalName() + "" + ".ApplicationSelectionOperation";
    public static final String ACTION_APPLICATION_SELECTED = DeviceOperationReceiver.class.getCanonicalName() + "" + ".ApplicationSelectedOperation";
    public static final String ACTION_CARD_READ_STATUS = DeviceOperationReceiver.class.getCanonicalName() + "" + ".CardReadStatusOperation";
    public static final String ACTION_MCD_PROMPT = DeviceOperationReceiver.class.getCanonicalName() + "" + ".McdPromptOperation";
    public static final String ACTION_ONLINE_AUTH = DeviceOperationReceiver.class.getCanonicalName() + "" + ".OnlineAuthorizationOperation";
    public static final String ACTION_SIGNATURE_VERIFICATION = DeviceOperationReceiver.class.getCanonicalName() + "" + ".SignatureVerificationOperation";
    public static final String ACTION_COMPLETION_ADVICE = DeviceOperationReceiver.class.getCanonicalName() + "" + ".CompletionAdviceOperation";

    /**
     * Same string as EXTRA_CONNECTION_STATE; one is an action and the other an extra key, so they
     * do not interfere.
     */
    public static final String ACTION_CONNECTION = DeviceOperationReceiver.class.getCanonicalName() + ".ConnectionState";

    /**
     * Actions for device initialisation and firmware update events; none of their intents carry
     * EXTRA_DEVICE.
     */
    public static final String ACTION_PED_INITIALISATION = DeviceOperationReceiver.class.getCanonicalName() + ".PEDInitialisation";
    public static final String ACTION_PED_UPDATE_STARTED = DeviceOperationReceiver.class.getCanonicalName() + ".PEDUpdateStarted";
    public static final String ACTION_PED_UPDATE_PROGRESS = DeviceOperationReceiver.class.getCanonicalName() + ".PEDFirmwareUpdateProgress";
    public static final String ACTION_PED_UPDATE_FINISHED = DeviceOperationReceiver.class.getCanonicalName() + ".PEDFirmwareUpdateFinished";

    /**
     * Key under which getOperationIntent and getTransactionErrorIntent store the device info.
     */
    public static final String EXTRA_DEVICE = DeviceOperationReceiver.class.getCanonicalName() + ".RemoteDevice";
    public static final String EXTRA_ERROR = DeviceOperationReceiver.class.getCanonicalName() + "" + ".ExtraFunctionalError";
    /**
     * Holds the operation object; onReceive casts it to the concrete operation class that the
     * action implies, so sending an action with a different operation type would throw
     * ClassCastException on receipt.
     */
    public static final String EXTRA_OPERATION = DeviceOperationReceiver.class.getCanonicalName() + ".PowaPinOperation";

    /**
     * Read card sends its operation here instead of under EXTRA_OPERATION, and callbackReadCard
     * reads it from this key.
     */
    public static final String EXTRA_READ_CARD_OPERATION = DeviceOperationReceiver.class.getCanonicalName() + ".ReadCard";
    public static final String EXTRA_CONNECTION_STATE = DeviceOperationReceiver.class.getCanonicalName() + ".ConnectionState";
    /**
     * Result keys for the device initialisation and firmware update broadcasts, each read back in
     * the onReceive branch for its action.
     */
    public static final String EXTRA_PED_INIT_RESULT = DeviceOperationReceiver.class.getCanonicalName() + ".PEDInitResult";
    public static final String EXTRA_PED_UPDATE_PROGRESS = DeviceOperationReceiver.class.getCanonicalName() + ".PEDUpdateProgress";
    public static final String EXTRA_PED_FINISH_RESULT = DeviceOperationReceiver.class.getCanonicalName() + ".PEDFinishResult";

    //Callback variable
    private DeviceOperationCallbacks callbacks;

    /**
     * onReceive dereferences callbacks with no null check, so a null value here fails with
     * NullPointerException on the first matching broadcast.
     */
    public DeviceOperationReceiver(DeviceOperationCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Returns the intent filter for the receiver
     *
     * @return the intent filter for the receiver
     */
    public static IntentFilter getIntentFilter() {
        // Only actions added here reach onReceive; a new action needs both an entry here and a
        // branch in onReceive, or it is silently dropped.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NO_UPDATE);
        filter.addAction(ACTION_START_UPDATE);
        filter.addAction(ACTION_READ_CARD);
        filter.addAction(ACTION_UPDATE_LOCAL_DATA);
        filter.addAction(ACTION_FINISH_UPDATE);
        filter.addAction(ACTION_START_TRANSACTION);
        filter.addAction(ACTION_AMOUNT_CONFIRMATION);
        filter.addAction(ACTION_APPLICATION_SELECTED);
        filter.addAction(ACTION_APPLICATION_SELECTION);
        filter.addAction(ACTION_MCD_PROMPT);
        filter.addAction(ACTION_ONLINE_AUTH);
        filter.addAction(ACTION_SIGNATURE_VERIFICATION);
        filter.addAction(ACTION_COMPLETION_ADVICE);
        filter.addAction(ACTION_END_TRANSACTION);
        filter.addAction(ACTION_TRANSACTION_ERROR);
        filter.addAction(ACTION_CONNECTION);
        filter.addAction(ACTION_PED_INITIALISATION);
        filter.addAction(ACTION_PED_UPDATE_STARTED);
        filter.addAction(ACTION_PED_UPDATE_PROGRESS);
        filter.addAction(ACTION_PED_UPDATE_FINISHED);
        return filter;
    }

    /**
     * Registers and returns a DeviceOperationReceiver with the given callbacks and the given BroadcastManager.
     *
     * @param callbacks            Callback object to be registered
     * @param localBroadcastManager BroadcastManager to register the receiver with
     * @return DeviceOperationReceiver
     */
    public static DeviceOperationReceiver registerReceiver(LocalBroadcastManager localBroadcastManager, DeviceOperationCallbacks callbacks) {
        // A new receiver is created per call, so calling this twice with the same callbacks
        // delivers each broadcast twice; keep the returned receiver to pass to unregisterReceiver
        // later.
        DeviceOperationReceiver receiver = new DeviceOperationReceiver(callbacks);
        localBroadcastManager.registerReceiver(receiver, getIntentFilter());
        return receiver;
    }

    /**
     * Sends a broadcast with the specified action and device
     *
     * @param localBroadcastManager BroadcastManager to send the broadcast with
     * @param action                Action of the broadcast
     * @param device                Device the operation should target
     * @return The intent of the broadcast
     */
    public static Intent sendOperationBroadcast(LocalBroadcastManager localBroadcastManager, String action, PowaPINDeviceInfo device) {
        // The device is stored under EXTRA_DEVICE; the same Intent that was sent is returned, so
        // callers can inspect what went out.
        Intent intent = getOperationIntent(action, device);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Sends a broadcast with the specified action, device, and operation object
     *
     * @param localBroadcastManager BroadcastManager to send the broadcast with
     * @param action                Action of the broadcast
     * @param device                Device the operation should target
     * @param powaPinOperation      PowaPinOperation to send
     * @return The intent of the broadcast
     */
    public static Intent sendOperationBroadcast(LocalBroadcastManager localBroadcastManager, String action, PowaPINDeviceInfo device, PowaPinOperation powaPinOperation) {
        // The operation goes under EXTRA_OPERATION; onReceive reads it back with
        // getSerializableExtra, so it must survive that lookup as the class the action implies.
        Intent intent = getOperationIntent(action, device, powaPinOperation);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Sends a broadcast with the specified transaction error
     *
     * @param localBroadcastManager BroadcastManager to send the broadcast with
     * @param device                Device the error is from
     * @param transactionError      TransactionError to include in the broadcast object
     * @return The intent of the broadcast
     */
    public static Intent sendTransactionErrorBroadcast(LocalBroadcastManager localBroadcastManager, PowaPINDeviceInfo device, TransactionError transactionError) {
        // Delivered to onTransactionError, which receives the error object read from EXTRA_ERROR.
        Intent intent = getTransactionErrorIntent(device, transactionError);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Gets the intent for transaction error operations with the specified device and error
     */
    private static Intent getTransactionErrorIntent(PowaPINDeviceInfo device, TransactionError transactionError) {
        // Carries both the device and the error; onReceive reads only the error.
        Intent intent = new Intent(ACTION_TRANSACTION_ERROR);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_ERROR, transactionError);
        return intent;
    }

    /**
     * Sends a start transaction broadcast with the specified device
     */
    public static Intent sendStartTransactionBroadcast(LocalBroadcastManager localBroadcastManager, PowaPINDeviceInfo device) {
        // No operation object is attached, because onTransactionStarted takes no arguments.
        Intent intent = getOperationIntent(ACTION_START_TRANSACTION, device);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Carries only the device; onReceive answers with onUpdateFinished and no arguments.
     */
    public static Intent sendFinishUpdateBroadcast(LocalBroadcastManager localBroadcastManager, PowaPINDeviceInfo device) {
        Intent intent = getOperationIntent(ACTION_FINISH_UPDATE, device);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * No device extra here; the connection result alone is passed to onPEDConnectionResult.
     */
    public static Intent sendConnectionBroadcast(LocalBroadcastManager localBroadcastManager, ConnectionResult connectionResult) {
        Intent intent = new Intent(ACTION_CONNECTION);
        intent.putExtra(EXTRA_CONNECTION_STATE, connectionResult);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * The card operation goes under EXTRA_READ_CARD_OPERATION, not EXTRA_OPERATION, to match
     * callbackReadCard.
     */
    public static Intent sendReadCardTransactionBroadcast(LocalBroadcastManager localBroadcastManager, PowaPINDeviceInfo device, ReadCardOperation card) {
        Intent intent = getOperationIntent(ACTION_READ_CARD, device);
        intent.putExtra(EXTRA_READ_CARD_OPERATION, card);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Gets the intent for an operation with the specified action and device
     */
    private static Intent getOperationIntent(String action, PowaPINDeviceInfo device) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE, device);
        return intent;
    }

    /**
     * Gets the intent for an operation with the specified action, device, and operation object
     */
    private static Intent getOperationIntent(String action, PowaPINDeviceInfo device, PowaPinOperation powaPinOperation) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_OPERATION, powaPinOperation);
        return intent;
    }

    /**
     * The init result is cast back to PEDInitResult in onReceive and handed to onPEDInitialised
     * unchanged.
     */
    public static Intent sendOnPEDInitialised(LocalBroadcastManager localBroadcastManager, PEDInitResult initResult) {
        Intent intent = new Intent(ACTION_PED_INITIALISATION);
        intent.putExtra(EXTRA_PED_INIT_RESULT, initResult);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * Carries no extras, so the receiver branch only signals that the update began.
     */
    public static Intent sendOnPEDFirmwareUpdateStarted(LocalBroadcastManager localBroadcastManager) {
        Intent intent = new Intent(ACTION_PED_UPDATE_STARTED);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * The int is stored as a primitive extra and read back in onReceive through
     * getSerializableExtra as an Integer; e.g. sending 40 calls onPEDFirmwareUpdateProcess(40).
     */
    public static Intent sendOnPEDUpdateProgress(LocalBroadcastManager localBroadcastManager, int progress) {
        Intent intent = new Intent(ACTION_PED_UPDATE_PROGRESS);
        intent.putExtra(EXTRA_PED_UPDATE_PROGRESS, progress);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }

    /**
     * The finish result is read under EXTRA_PED_FINISH_RESULT and passed to
     * onPEDFirmwareUpdateFinished.
     */
    public static Intent sendOnPEDUpdateFinished(LocalBroadcastManager localBroadcastManager, PEDFinishResult finishResult) {
        Intent intent = new Intent(ACTION_PED_UPDATE_FINISHED);
        intent.putExtra(EXTRA_PED_FINISH_RESULT, finishResult);
        localBroadcastManager.sendBroadcast(intent);
        return intent;
    }


    /**
     * LocalBroadcastManager delivers sendBroadcast on the main thread, so each callback here runs
     * there and should not block.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The chain tests actions in order and stops at the first equal one; an intent with a null
        // or unknown action matches no branch and nothing is called.
        if (ACTION_NO_UPDATE.equals(intent.getAction())) {
            callbacks.onNoUpdate();
        } else if (ACTION_START_UPDATE.equals(intent.getAction())) {
            callbacks.onUpdateStarted();
        } else if (ACTION_READ_CARD.equals(intent.getAction())) {
            callbackReadCard(intent);
        } else if (ACTION_UPDATE_LOCAL_DATA.equals(intent.getAction())) {
            callbackConfigRequest(intent);
        } else if (ACTION_FINISH_UPDATE.equals(intent.getAction())) {
            callbacks.onUpdateFinished();
        } else if (ACTION_START_TRANSACTION.equals(intent.getAction())) {
            callbacks.onTransactionStarted();
        } else if (ACTION_AMOUNT_CONFIRMATION.equals(intent.getAction())) {
            // If the operation extra is missing, the cast yields null and the following call
            // throws NullPointerException; the other operation branches behave the same way.
            AmountConfirmationOperation amountConfirmationOperation = (AmountConfirmationOperation) intent.getSerializableExtra(EXTRA_OPERATION);
            callbacks.onAmountConfirmed(amountConfirmationOperation.isAmountAccepted());
        } else if (ACTION_APPLICATION_SELECTED.equals(intent.getAction())) {
            ApplicationSelectedOperation applicationSelectedOperation = (ApplicationSelectedOperation) intent.getSerializableExtra(EXTRA_OPERATION);
            callbacks.onApplicationSelected(applicationSelectedOperation.getSelectedApplication());
        } else if (ACTION_APPLICATION_SELECTION.equals(intent.getAction())) {
            callbackApplicationSelection(intent);
        } else if (ACTION_MCD_PROMPT.equals(intent.getAction())) {
            McdPromptOperation mcdPromptOperation = (McdPromptOperation) intent.getSerializableExtra(EXTRA_OPERATION);
            // The callback gets the display table index from the operation, not message text.
            callbacks.onPromptMessage(mcdPromptOperation.getDisplayTableIndex());
        } else if (ACTION_ONLINE_AUTH.equals(intent.getAction())) {
            callbackOnlineAuth(intent);
        } else if (ACTION_SIGNATURE_VERIFICATION.equals(intent.getAction())) {
            SignatureVerificationOperation signatureVerificationOperation = (SignatureVerificationOperation) intent.getSerializableExtra(EXTRA_OPERATION);
            callbacks.onVerifySignature(signatureVerificationOperation.getTimeout());
        } else if (ACTION_COMPLETION_ADVICE.equals(intent.getAction())) {
            callbackCompletionAdvice(intent);
        } else if (ACTION_END_TRANSACTION.equals(intent.getAction())) {
            EndTransactionOperation endTransactionOperation = (EndTransactionOperation) intent.getSerializableExtra(EXTRA_OPERATION);
            callbacks.onTransactionFinished(endTransactionOperation.getTransactionResult());
        } else if (ACTION_TRANSACTION_ERROR.equals(intent.getAction())) {
            // The error is passed as read, so a broadcast without EXTRA_ERROR delivers null to the
            // callback.
            callbacks.onTransactionError((TransactionError) intent.getSerializableExtra(EXTRA_ERROR));
        } else if (ACTION_CONNECTION.equals(intent.getAction())) {
            // Reads the ConnectionResult that sendConnectionBroadcast stored under
            // EXTRA_CONNECTION_STATE.
            callbacks.onPEDConnectionResult((ConnectionResult) intent.getSerializableExtra(EXTRA_CONNECTION_STATE));
        } else if (ACTION_PED_INITIALISATION.equals(intent.getAction())) {
            PEDInitResult initResult = (PEDInitResult) intent.getSerializableExtra(EXTRA_PED_INIT_RESULT);
            callbacks.onPEDInitialised(initResult);
        } else if (ACTION_PED_UPDATE_STARTED.equals(intent.getAction())) {
            callbacks.onPEDFirmwareUpdatedStarted();
        } else if (ACTION_PED_UPDATE_PROGRESS.equals(intent.getAction())) {
            // Unboxing a missing extra would throw NullPointerException, so this action needs the
            // progress value that sendOnPEDUpdateProgress always adds.
            int progress = (Integer) intent.getSerializableExtra(EXTRA_PED_UPDATE_PROGRESS);
            callbacks.onPEDFirmwareUpdateProcess(progress);
        } else if (ACTION_PED_UPDATE_FINISHED.equals(intent.getAction())) {
            // Cast from the extra sendOnPEDUpdateFinished stored; a different type under this key
            // would throw ClassCastException.
            PEDFinishResult finishResult = (PEDFinishResult) intent.getSerializableExtra(EXTRA_PED_FINISH_RESULT);
            callbacks.onPEDFirmwareUpdateFinished(finishResult);
        }
    }

    /**
     * Reads the card data from EXTRA_READ_CARD_OPERATION and passes it in the order masked PAN,
     * label, data, which differs from the order the values are fetched.
     */
    private void callbackReadCard(Intent intent) {
        ReadCardOperation extra = (ReadCardOperation) intent.getSerializableExtra(EXTRA_READ_CARD_OPERATION);
        final String label = extra.getApplicationLabel();
        final byte[] data = extra.getData();
        final String maskedPan = extra.getApplicationMaskedPan();
        callbacks.onReadCard(maskedPan, label, data);
    }

    /**
     * Answers ACTION_UPDATE_LOCAL_DATA by forwarding the operation's config table and timeout to
     * onOnlineConfigRequest.
     */
    private void callbackConfigRequest(Intent intent) {
        UpdateLocalDataOperation extra = (UpdateLocalDataOperation) intent.getSerializableExtra(EXTRA_OPERATION);
        callbacks.onOnlineConfigRequest(extra.getConfigTable(), extra.getTimeout());
    }

    /**
     * The selection prompt needs the input, the application list and a timeout from the operation.
     */
    private void callbackApplicationSelection(Intent intent) {
        ApplicationSelectionOperation extra = (ApplicationSelectionOperation) intent.getSerializableExtra(EXTRA_OPERATION);
        // An OperationException thrown while building the arguments or by onSelectApplication is
        // printed and swallowed, so the broadcast ends with no callback result and onReceive
        // returns normally.
        try {
            callbacks.onSelectApplication(extra.getInput(), extra.getApplications(), extra.getTimeout());
        } catch (OperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same unpacking as callbackReadCard, but from EXTRA_OPERATION and with the operation's
     * timeout added as the last argument.
     */
    private void callbackOnlineAuth(Intent intent) {
        OnlineAuthorizationOperation extra = (OnlineAuthorizationOperation) intent.getSerializableExtra(EXTRA_OPERATION);
        final String label = extra.getApplicationLabel();
        final byte[] data = extra.getData();
        final String maskedPan = extra.getApplicationMaskedPan();
        callbacks.onOnlineAuthorizationRequest(maskedPan, label, data, extra.getTimeout());
    }

    /**
     * Forwards the advice data and timeout from the operation under EXTRA_OPERATION to
     * onOnlineAdviceRequest.
     */
    private void callbackCompletionAdvice(Intent intent) {
        CompletionAdviceOperation extra = (CompletionAdviceOperation) intent.getSerializableExtra(EXTRA_OPERATION);
        callbacks.onOnlineAdviceRequest(extra.getData(), extra.getTimeout());
    }
}
