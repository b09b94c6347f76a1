/*
 * Drives the payment SDK through its processes by reacting to one event at a time. The caller
 * first stores an event and any data in the shared object, then calls doAction, which picks a
 * branch by current process and event, checks the current state, moves to the next state and makes
 * the matching PED or server call. Queued processes run in order, with the head of the queue being
 * the process in progress; nextProcess and repeatProcess advance or restart it by feeding an
 * onProcessChanged event back into doAction. The server manager's request methods require the idle
 * state and set a process and state before calling the server, and their result callbacks come
 * back through doAction, whose false result keeps the event from the external callback. resetAll
 * clears the queue and returns to idle after a finish, an error or an exception.
 */
package com.calbelia.android.sdk.powapin;

import android.util.Log;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.sdk.powapin.PowaPIN.PowaEvent;
import com.calbelia.android.sdk.powapin.core.PowaPINEnums;

import java.util.LinkedList;
import java.util.Queue;

class PowaPINStateMachine {

    /**
     * The first number of each constant matches a process: 1 idle, 2 updating, 3
     * startingOperation, and 4 to 8 the five server processes set by the server manager; within a
     * group the second number is the step.
     */
    public enum State {
        State_1_0, //Idle State
        State_2_0, //Update
        State_2_1, //Update - waiting update
        State_2_2, //Update - doing config update
        State_2_3, //Update - doing advice update
        State_3_2, //Transaction - start waiting transaction
        State_3_3, //Transaction - app selection
        State_3_4, //Transaction - waiting server response
        State_3_5, //Transaction - signature
        State_4_0, //Server User Login
        State_5_0, //Server Send Receipt
        State_6_0, //Server Set Signature
        State_7_0, //Server Set Additional Data
        State_8_0  //Server Get Transactions
    }

    /**
     * Only updating and startingOperation have multi-step handling in doAction; each server
     * process ends on its single result or error event, and idle has no branch, so events that
     * arrive while idle change nothing.
     */
    public enum Process {
        idle,
        updating,
        startingOperation,
        serverLogin,
        serverSendReceipt,
        serverSetSignature,
        serverSetAdditionalData,
        serverGetTransactionList
    }

    private static final String TAG = "PowaStateMachine";
    /**
     * Gives access to the PED, the server handler and callback, and the shared object through
     * which event data (server data, wait time, transaction, errors) reaches doAction.
     */
    protected PowaPINInternal sdk;

    /**
     * Must equal the head of processes when nextProcess or repeatProcess runs, otherwise they
     * throw.
     */
    protected Process currentProcess;
    /**
     * FIFO of processes to run; the head is the one in progress, and later entries start only
     * through nextProcess.
     */
    protected Queue<Process> processes = new LinkedList<Process>();

    protected State currentState;
    /**
     * Set by setCurrentEvent, or by nextProcess and repeatProcess just before they call doAction.
     */
    protected PowaEvent currentEvent;

    /**
     * Process, state and event start out null, so resetAll or the setters must run before
     * doAction, whose logging calls toString on all three outside the try block.
     */
    public PowaPINStateMachine(PowaPINInternal sdk)
    {
        this.sdk = sdk;
    }

    public void setCurrentEvent (PowaEvent event)
    {
        this.currentEvent = event;
    }

    public void setCurrentProcess (Process process)
    {
        this.currentProcess = process;
    }

    /**
     * Appends to the tail without starting anything; adding the same process twice queues it
     * twice.
     */
    public void addProcess (Process process)
    {
        if (processes != null) {
            processes.add(process);
        }
    }

    /**
     * Returns false when the event is not valid in the current state (the state is left unchanged)
     * or when a server process hit an error that was already reported as a timeout. Every other
     * path returns true, including events with no matching branch and caught exceptions.
     */
    public boolean doAction() {
        // These calls sit outside the try, so a null process, state or event throws here instead
        // of resetting.
        PowaLog.getInstance().log(TAG, "Current Process: " + currentProcess.toString());
        PowaLog.getInstance().log(TAG,"Current State: "+currentState.toString());
        PowaLog.getInstance().log(TAG,"Current Event: "+currentEvent.toString());

        try {
            if (currentProcess.equals(Process.updating))
            {
                // Reached through nextProcess or repeatProcess: asks the PED for its configuration
                // status and waits in State_2_1 for the PED to request something.
                if (currentEvent.equals(PowaEvent.onProcessChanged)) { //Initializing...
                    setCurrentState(State.State_2_1);

                    sdk.getPEDManager().getPED().getPEDConfigurationStatus();
                } else if (currentEvent.equals(PowaEvent.onDoOnlineConfigRequest)) {
                    if (!isCorrectState(State.State_2_1)) {
                        return false;
                    }

                    setCurrentState(State.State_2_2);

                    sdk.getServerManager().getServerHandler().doServerConfigurationRequest(sdk.getShareObject().serverData, sdk.getShareObject().waitTime);
                } else if (currentEvent.equals(PowaEvent.onDoOnlineAdviceRequest)) {
                    if (!isCorrectState(State.State_2_1)) {
                        return false;
                    }

                    setCurrentState(State.State_2_3);

                    sdk.getServerManager().getServerHandler().doServerTransactionRequest(sdk.getShareObject().serverData, sdk.getShareObject().waitTime, sdk.getShareObject().transaction.operation, PowaPINEnums.PayloadType.COMPLETITION_ADVICE);
                } else if (currentEvent.equals(PowaEvent.onServerResponse)) {
                    // Either pending request can complete here (config from State_2_2, advice from
                    // State_2_3); the reply goes back to the PED and the machine waits again in
                    // State_2_1.
                    if (!isCorrectState(State.State_2_2, State.State_2_3)) {
                        return false;
                    }

                    setCurrentState(State.State_2_1);

                    sdk.getPEDManager().getPED().setResponseMessage(sdk.getShareObject().serverData);
                } else if (currentEvent.equals(PowaEvent.onServerError)) {
                    if (!isCorrectState(State.State_2_2, State.State_2_3)) {
                        return false;
                    }

                    setCurrentState(State.State_2_1);

                    PowaLog.getInstance().log(TAG, "Specific Server Error: " + sdk.getShareObject().serverError.toString());

                    sdk.getPEDManager().getPED().setServerConnectionError(sdk.getShareObject().serverError);
                } else if (currentEvent.equals(PowaEvent.onNoUpdate)) {
                    if (!isCorrectState(State.State_2_1)) {
                        return false;
                    }
                    // No update is needed, so updating leaves the queue and the next process
                    // starts, or everything resets if updating was the last.
                    nextProcess();
                } else if (currentEvent.equals(PowaEvent.onUpdateFinished)) {
                    if (!isCorrectState(State.State_2_1)) {
                        return false;
                    }
                    // Another update round: with more processes queued, updating stays at the head
                    // and re-runs from onProcessChanged; if it is alone it is removed and the
                    // machine goes idle. Example: queue [updating, startingOperation] gives
                    // State_2_1 and a new configuration status query.
                    repeatProcess();
                } else if (currentEvent.equals(PowaEvent.onTransactionError)) {
                    if (!isCorrectState(State.State_2_1)) {
                        return false;
                    }
                    PowaLog.getInstance().log(TAG, "Specific Transaction Error: " + sdk.getShareObject().transactionError.toString());

                    // A transaction error aborts the whole queue, not only the update.
                    resetAll();
                }
            } else if (currentProcess.equals(Process.startingOperation))
            {
                if (currentEvent.equals(PowaEvent.onProcessChanged)) {
                    // Starts the PED transaction with the fields of the shared transaction;
                    // State_3_2 is the hub state that every request below starts from.
                    setCurrentState(State.State_3_2);

                    sdk.getPEDManager().getPED().startTransaction(sdk.getShareObject().transaction.operation,
                            sdk.getShareObject().transaction.amount,
                            sdk.getShareObject().transaction.transactionDateTime,
                            sdk.getShareObject().transaction.originalTransDateTime,
                            sdk.getShareObject().transaction.originalTransID,
                            sdk.getShareObject().transaction.cvmMethod
                    );
                } else if (currentEvent.equals(PowaEvent.onTransactionError)) {
                    // A user timeout while waiting on selection, server or signature is reported to the PED as a connection timeout
                    if (isCorrectState(State.State_3_3, State.State_3_4, State.State_3_5)
                            && sdk.getShareObject().transactionError.equals(PowaPINEnums.TransactionError.USER_TIMEOUT)) {
                        sdk.getPEDManager().getPED().setServerConnectionError(PowaPINEnums.BaseServerResult.CONNECTION_TIMEOUT);

                        // The transaction continues from the hub state instead of being reset.
                        setCurrentState(State.State_3_2);
                    } else {
                        // Any other error, or a user timeout while in State_3_2, ends the
                        // transaction and clears the queue.
                        PowaLog.getInstance().log(TAG, "Specific Transaction Error: " + sdk.getShareObject().transactionError.toString());

                        resetAll();
                    }
                } else if (currentEvent.equals(PowaEvent.onSelectApplication)) {
                    // When applicationLocation is true the event changes nothing and doAction
                    // returns true; otherwise selection is only accepted from State_3_2.
                    if (!sdk.getShareObject().applicationLocation) {
                        if (!isCorrectState(State.State_3_2)) {
                            return false;
                        }

                        setCurrentState(State.State_3_3);
                    }
                } else if (currentEvent.equals(PowaEvent.onDoOnlineAuthorizationRequest)) {
                    // Authorization, advice and configuration requests all wait in State_3_4, so
                    // the single response branch and the single error branch below serve all
                    // three.
                    if (!isCorrectState(State.State_3_2)) {
                        return false;
                    }

                    setCurrentState(State.State_3_4);

                    sdk.getServerManager().getServerHandler().doServerTransactionRequest(sdk.getShareObject().serverData, sdk.getShareObject().waitTime, sdk.getShareObject().transaction.operation, PowaPINEnums.PayloadType.ONLINE_AUTHORISATION);
                } else if (currentEvent.equals(PowaEvent.onVerifySignature)) {
                    // Accepting State_3_5 as well lets a repeated signature event pass without
                    // error.
                    if (!isCorrectState(State.State_3_2,State.State_3_5)) {
                        return false;
                    }

                    setCurrentState(State.State_3_5);
                } else if (currentEvent.equals(PowaEvent.onDoOnlineAdviceRequest)) {
                    if (!isCorrectState(State.State_3_2)) {
                        return false;
                    }

                    setCurrentState(State.State_3_4);

                    sdk.getServerManager().getServerHandler().doServerTransactionRequest(sdk.getShareObject().serverData, sdk.getShareObject().waitTime, sdk.getShareObject().transaction.operation, PowaPINEnums.PayloadType.COMPLETITION_ADVICE);
                } else if (currentEvent.equals(PowaEvent.onDoOnlineConfigRequest)) {
                    if (!isCorrectState(State.State_3_2)) {
                        return false;
                    }

                    setCurrentState(State.State_3_4);

                    sdk.getServerManager().getServerHandler().doServerConfigurationRequest(sdk.getShareObject().serverData, sdk.getShareObject().waitTime);
                } else if (currentEvent.equals(PowaEvent.onTransactionFinished)) {
                    if (!isCorrectState(State.State_3_2)) {
                        return false;
                    }
                    // Finishing is only accepted from State_3_2, so a transaction still waiting on
                    // selection, the server or a signature cannot be closed this way.
                    resetAll();
                } else if (currentEvent.equals(PowaEvent.onServerResponse)) {
                    // Responses are only accepted in State_3_4; the reply goes to the PED and the
                    // machine returns to State_3_2 to await the next PED event.
                    if (currentState.equals(State.State_3_2)) {
                        return false;
                    }

                    if (!isCorrectState(State.State_3_4)) {
                        return false;
                    }

                    setCurrentState(State.State_3_2);

                    sdk.getPEDManager().getPED().setResponseMessage(sdk.getShareObject().serverData);
                } else if (currentEvent.equals(PowaEvent.onServerError)) {
                    // Same rule as for a response: the error is passed to the PED and the
                    // transaction carries on from State_3_2.
                    if (currentState.equals(State.State_3_2)) {
                        return false;
                    }

                    if (!isCorrectState(State.State_3_4)) {
                        return false;
                    }

                    PowaLog.getInstance().log(TAG, "Specific Server Error: " + sdk.getShareObject().serverError.toString());

                    setCurrentState(State.State_3_2);

                    sdk.getPEDManager().getPED().setServerConnectionError(sdk.getShareObject().serverError);
                }
            }
            else if (currentProcess.equals(Process.serverLogin))
            {
                // A result event closes the process and doAction returns true, so the server
                // manager forwards the result to the external callback.
                if (currentEvent.equals(PowaEvent.onServerUserLoginResult)) {
                    resetAll();
                } else if (currentEvent.equals(PowaEvent.onServerError)) {
                    PowaLog.getInstance().log(TAG, "Specific Server Error: " + sdk.getShareObject().serverError.toString());

                    // The error becomes a timeout result on the external callback, and returning
                    // false stops the server manager from also forwarding onServerError.
                    sdk.getServerManager().getCallback().onServerUserLoginResult(PowaPINEnums.LoginServerResult.CONNECTION_TIMEOUT);
                    resetAll();
                    return false;
                }
            }
            else if (currentProcess.equals(Process.serverSendReceipt))
            {
                if (currentEvent.equals(PowaEvent.onServerSendReceiptResult)) {
                    resetAll();
                } else if (currentEvent.equals(PowaEvent.onServerError)) {
                    PowaLog.getInstance().log(TAG, "Specific Server Error: " + sdk.getShareObject().serverError.toString());
                    // Same pattern as login: a timeout result replaces the error, then reset and
                    // return false.
                    sdk.getServerManager().getCallback().onServerSendReceiptResult(PowaPINEnums.ServerResult.CONNECTION_TIMEOUT);
                    resetAll();
                    return false;
                }
            }
            else if (currentProcess.equals(Process.serverSetSignature))
            {
                if (currentEvent.equals(PowaEvent.onServerSetSignatureResult)) {
                    resetAll();
                } else if (currentEvent.equals(PowaEvent.onServerError)) {
                    PowaLog.getInstance().log(TAG, "Specific Server Error: " + sdk.getShareObject().serverError.toString());
                    sdk.getServerManager().getCallback().onServerSetSignatureResult(PowaPINEnums.ServerResult.CONNECTION_TIMEOUT);
                    resetAll();
                    return false;
                }
            }
            else if (currentProcess.equals(Process.serverSetAdditionalData))
            {
                if (currentEvent.equals(PowaEvent.onServerSetAdditionalDataResult)) {
                    resetAll();
                } else if (currentEvent.equals(PowaEvent.onServerError)) {
                    Log.d(TAG, "Specific Server Error: " + sdk.getShareObject().serverError.toString());

                    sdk.getServerManager().getCallback().onServerSetAdditionalDataResult(PowaPINEnums.ServerResult.CONNECTION_TIMEOUT);
                    resetAll();
                    return false;
                }
            }
            else if (currentProcess.equals(Process.serverGetTransactionList))
            {
                if (currentEvent.equals(PowaEvent.onServerGetTransactionListResult)) {
                    resetAll();
                } else if (currentEvent.equals(PowaEvent.onServerError)) {
                    PowaLog.getInstance().log(TAG, "Specific Server Error: " + sdk.getShareObject().serverError.toString());

                    // No list exists on error, so null is passed with the timeout result.
                    sdk.getServerManager().getCallback().onServerGetTransactionListResult(PowaPINEnums.ServerResult.CONNECTION_TIMEOUT,null);
                    resetAll();
                    return false;
                }
            }

        } catch (Exception ex) {
            // Also catches a PowaException thrown by nextProcess or repeatProcess, which must be
            // unchecked since neither method declares it; after the reset the method still returns
            // true.
            PowaLog.getInstance().log(TAG, "Action Exception: " + ex.getMessage());
            resetAll();
        }

        return true;
    }

    /**
     * Leaves currentEvent as it was; events arriving while idle fall through doAction without
     * effect.
     */
    public void resetAll()
    {
        processes.clear();
        currentProcess = Process.idle;
        currentState = State.State_1_0;
    }

    public void setCurrentState(State state)
    {
        currentState = state;
    }

    /**
     * Example: queue [updating, startingOperation] with updating current removes updating, makes
     * startingOperation current and runs doAction, which moves to State_3_2 and starts the PED
     * transaction. With only the current process queued, it is removed and everything resets.
     */
    public void nextProcess()
    {
        // On an empty queue peek returns null, so the comparison below fails and the mismatch
        // exception is thrown.
        Process topProcess = processes.peek();

        if (currentProcess.equals(topProcess))
        {
            if (processes.size() > 1)
            {
                processes.poll(); //Remove current process.

                currentProcess = processes.peek();

                currentEvent = PowaEvent.onProcessChanged;
                // Recursive call; its return value is discarded, and the outer doAction still
                // returns true.
                doAction(); //Initialize the new process
            }
            else if (processes.size() == 0)
            {
                throw new PowaException(TAG, "List is empty.");
            }
            else
            {
                processes.poll(); //Remove current process.
                resetAll(); //The list is empty. Reset all.
            }
        }
        else
        {
            throw new PowaException(TAG, "Top process and current process are different.");
        }
    }

    /**
     * Unlike nextProcess, it does not remove the head while other processes wait, so the same
     * process restarts from onProcessChanged.
     */
    public void repeatProcess()
    {
        Process topProcess = processes.peek();

        if (currentProcess.equals(topProcess))
        {
            if (processes.size() > 1)
            {
                currentProcess = processes.peek();

                currentEvent = PowaEvent.onProcessChanged;
                doAction(); //Initialize the process again
            }
            else if (processes.size() == 0)
            {
                throw new PowaException(TAG, "List is empty.");
            }
            else
            {
                processes.poll(); //Remove current process.
                resetAll(); //The list is empty. Reset all.
            }
        }
        else
        {
            throw new PowaException(TAG, "Top process and current process are different.");
        }
    }

    /**
     * The server manager calls this with State_1_0 before every server request; it throws instead
     * of returning false.
     */
    public void validateState(State state) throws PowaException
    {
        if (!currentState.equals(state))
        {
            throw new PowaException(TAG,String.format("The current state: %s is different of: %s. You could call the reset method to go idle state.",currentState.toString(),state.toString()));
        }
    }
    /**
     * True if currentState is any of the given states; with no arguments it returns false.
     */
    public boolean isCorrectState(State... states) {
        String statesStr = "";

        for (State state : states) {
            if (currentState.equals(state)) {
                return true;
            } else {
                statesStr += state.toString() + " - ";
            }
        }

        return false;
    }
}
