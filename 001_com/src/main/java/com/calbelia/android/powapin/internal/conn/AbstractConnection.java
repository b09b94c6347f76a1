/*
 * Holds the remote device and a list of connection-state listeners that every concrete connection
 * shares, and supplies an inner callback object that relays state-machine events to the
 * application. Subclasses call onConnectionStateChanged when their transport changes state, and a
 * snapshot of the registered listeners is notified. StateMachineConnectionOperationCallbacks sits
 * between a connection's state machine and the application: the state machine calls it, and it
 * passes each event to whatever ConnectionOperationCallbacks was last set, naming the enclosing
 * connection as the source. Until a target is set, events are dropped and getFirmware returns
 * null.
 */
package com.calbelia.android.powapin.internal.conn;

import com.calbelia.android.powapin.ConnectionResult;
import com.calbelia.android.powapin.InvalidOperationException;
import com.calbelia.android.powapin.PEDFinishResult;
import com.calbelia.android.powapin.PEDInitResult;
import com.calbelia.android.powapin.PowaPINDeviceInfo;
import com.calbelia.android.powapin.TransactionError;
import com.calbelia.android.powapin.internal.eft.AmountConfirmationOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectedOperation;
import com.calbelia.android.powapin.internal.eft.ApplicationSelectionOperation;
import com.calbelia.android.powapin.internal.eft.CardReadStatusOperation;
import com.calbelia.android.powapin.internal.eft.CompletionAdviceOperation;
import com.calbelia.android.powapin.internal.eft.EndTransactionOperation;
import com.calbelia.android.powapin.internal.eft.McdPromptOperation;
import com.calbelia.android.powapin.internal.eft.OnlineAuthorizationOperation;
import com.calbelia.android.powapin.internal.eft.ReadCardOperation;
import com.calbelia.android.powapin.internal.eft.SignatureVerificationOperation;
import com.calbelia.android.powapin.internal.eft.TemplateE3;
import com.calbelia.android.powapin.internal.eft.UpdateLocalDataOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * The Abstract base connection for making a connection to a PowaPIN device.
 * To receive notifications of the result of the operations performed on this connection use a
 * {@linkplain ConnectionOperationCallbacks} object.
 * <p/>
 * The basic lifecycle of the connection is:
 * <pre>
 *     <ol>
 *         <li>{@linkplain #setOperationCallbacks(ConnectionOperationCallbacks)}</li>
 *         <li>{@linkplain #connect()}</li>
 *         <li>initialisePED</li>
 *         <li>startTransaction</li>
 *         <li>continueTransaction</li>
 *     </ol>
 * </pre>
 */
public abstract class AbstractConnection implements Connection {
    /**
     * The device this connection targets, fixed at construction and returned as-is by
     * getRemoteDevice; AndroidConnection reads its address from here to open the socket.
     */
    private final PowaPINDeviceInfo device;

    /**
     * Listeners notified by onConnectionStateChanged; addListener refuses equal entries, so each
     * listener is called at most once per state change.
     */
    private final List<ConnectionStateListener> connectionStateListeners;

    /**
     * Constructs a new connection to the remote device.
     *
     * @param device the remote device
     */
    public AbstractConnection(PowaPINDeviceInfo device) {
        this.device = device;
        this.connectionStateListeners = new ArrayList<>();
    }

    @Override
    public PowaPINDeviceInfo getRemoteDevice() {
        return device;
    }

    /**
     * Returns false without adding when an equal listener is already registered, so registering
     * twice neither doubles the calls nor needs two removeListener calls.
     */
    @Override
    public boolean addListener(ConnectionStateListener listener) {
        if (!connectionStateListeners.contains(listener)) {
            return connectionStateListeners.add(listener);
        }
        return false;
    }

    /**
     * Returns true only if the listener was registered; since addListener refuses duplicates,
     * there is at most one entry to remove.
     */
    @Override
    public boolean removeListener(ConnectionStateListener listener) {
        return connectionStateListeners.remove(listener);
    }

    /**
     * getState and getDeviceState come from the subclass, so the text shows the live transport and
     * state-machine state at the time of the call, e.g. [AndroidConnection state:CONNECTED,
     * deviceState:IDLE, device:...].
     */
    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + " state:" + getState() + ", deviceState:" + getDeviceState() + ", device:" + getRemoteDevice() + "]";
    }

    /**
     * Subclasses call this on each transport state change; exception may be null when no error
     * caused the change. Iteration runs over a copy, so a listener that adds or removes listeners
     * inside its callback does not disturb this dispatch, and such changes apply from the next
     * call.
     */
    protected void onConnectionStateChanged(ConnectionState connectionState, ConnectionException exception) {
        List<ConnectionStateListener> listenerList = new ArrayList<>(connectionStateListeners);
        for (ConnectionStateListener stateListener : listenerList) {
            stateListener.onConnectionStateChanged(this, connectionState, exception);
        }
    }

    /**
     * Non-static inner class, so each instance is tied to one enclosing connection and always
     * reports that connection as the source. A connection can give this object to its state
     * machine once and later swap the application's callbacks through setOperationCallbacks
     * without rebuilding the state machine.
     */
    public final class StateMachineConnectionOperationCallbacks implements ConnectionOperationCallbacks {

        /**
         * Application callbacks; null until set, and while null every event is dropped and
         * getFirmware yields null.
         */
        private ConnectionOperationCallbacks connectionOperationCallbacks;

        /**
         * Replaces any previous target; passing null stops delivery of all later events.
         */
        public void setOperationCallbacks(ConnectionOperationCallbacks callbacks) {
            this.connectionOperationCallbacks = callbacks;
        }

        /**
         * Each forwarding method ignores its own connection argument and passes
         * AbstractConnection.this instead, so the application always receives the public
         * connection object whatever the caller supplied.
         */
        @Override
        public void onNoUpdate(Connection connection, TemplateE3 templateE3) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onNoUpdate(AbstractConnection.this, templateE3);
            }
        }

        @Override
        public void onUpdateStarted(Connection connection) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onUpdateStarted(AbstractConnection.this);
            }
        }

        @Override
        public void onUpdateLocalData(Connection connection, UpdateLocalDataOperation updateLocalDataOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onUpdateLocalData(AbstractConnection.this, updateLocalDataOperation);
            }
        }

        @Override
        public void onUpdateFinished(Connection connection) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onUpdateFinished(AbstractConnection.this);
            }
        }

        @Override
        public void onStartTransaction(Connection connection) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onStartTransaction(AbstractConnection.this);
            }
        }

        @Override
        public void onReadCard(Connection connection, ReadCardOperation readCardOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onReadCard(AbstractConnection.this, readCardOperation);
            }
        }

        @Override
        public void onAmountConfirmation(Connection connection, AmountConfirmationOperation amountConfirmationOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onAmountConfirmation(AbstractConnection.this, amountConfirmationOperation);
            }
        }

        @Override
        public void onSelectApplication(Connection connection, ApplicationSelectionOperation applicationSelectionOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onSelectApplication(AbstractConnection.this, applicationSelectionOperation);
            }
        }

        /**
         * Overload of onSelectApplication that takes an ApplicationSelectedOperation rather than
         * an ApplicationSelectionOperation; the compiler picks between the two from the static
         * type of the argument, so callers must pass the right type.
         */
        @Override
        public void onSelectApplication(Connection connection, ApplicationSelectedOperation applicationSelectedOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onSelectApplication(AbstractConnection.this, applicationSelectedOperation);
            }
        }

        @Override
        public void onCardReadStatus(Connection connection, CardReadStatusOperation cardReadStatusOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onCardReadStatus(AbstractConnection.this, cardReadStatusOperation);
            }
        }

        @Override
        public void onMcdPrompt(Connection connection, McdPromptOperation mcdPromptOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onMcdPrompt(AbstractConnection.this, mcdPromptOperation);
            }
        }

        @Override
        public void onOnlineAuth(Connection connection, OnlineAuthorizationOperation onlineAuthorizationOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onOnlineAuth(AbstractConnection.this, onlineAuthorizationOperation);
            }
        }

        @Override
        public void onVerifySignature(Connection connection, SignatureVerificationOperation signatureVerificationOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onVerifySignature(AbstractConnection.this, signatureVerificationOperation);
            }
        }

        @Override
        public void onCompletionAdvice(Connection connection, CompletionAdviceOperation completionAdviceOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onCompletionAdvice(AbstractConnection.this, completionAdviceOperation);
            }
        }

        @Override
        public void onTransactionFinished(Connection connection, EndTransactionOperation endTransactionOperation) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onTransactionFinished(AbstractConnection.this, endTransactionOperation);
            }
        }

        /**
         * Errors are forwarded the same way as normal events; with no target set, an error is lost
         * just like any other event.
         */
        @Override
        public void onTransactionError(Connection connection, TransactionError transactionError) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onTransactionError(AbstractConnection.this, transactionError);
            }
        }

        @Override
        public void onConnectionResult(Connection connection, ConnectionResult connectionResult) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onConnectionResult(AbstractConnection.this, connectionResult);
            }
        }

        @Override
        public void onPEDInitialised(Connection connection, PEDInitResult pedInitResult) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onPEDInitialised(AbstractConnection.this, pedInitResult);
            }
        }

        @Override
        public void onPEDFirmwareUpdateStarted(Connection connection) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onPEDFirmwareUpdateStarted(AbstractConnection.this);
            }
        }

        /**
         * The progress value is relayed unchanged, with no range check here.
         */
        @Override
        public void onPEDFirmwareUpdateProgress(Connection connection, int progress) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onPEDFirmwareUpdateProgress(AbstractConnection.this, progress);
            }
        }

        @Override
        public void onPEDFirmwareUpdateFinished(Connection connection, PEDFinishResult result) {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.onPEDFirmwareUpdateFinished(AbstractConnection.this, result);
            }
        }

        /**
         * With no target set, the firmware bytes are discarded without an exception.
         */
        @Override
        public void storeFirmware(byte[] firmware) throws InvalidOperationException {
            if (connectionOperationCallbacks != null) {
                connectionOperationCallbacks.storeFirmware(firmware);
            }
        }

        /**
         * Returns null when no target is set, so callers must treat null as well as whatever the
         * target returns.
         */
        @Override
        public byte[] getFirmware() throws InvalidOperationException {
            if (connectionOperationCallbacks != null) {
                return connectionOperationCallbacks.getFirmware();
            }
            return null;
        }
    }
}
