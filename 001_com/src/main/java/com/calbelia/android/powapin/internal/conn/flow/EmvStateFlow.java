/*
 * Base class for one request/response step on the device link. sendMessage hands a message to the
 * Messenger and marks it as sent, and receiveMessage cancels the pending timeout and marks a reply
 * as received. Subclasses react through the on* hooks. The step is complete only when both flags
 * are set, and reset clears them and then calls onReset. A single Runnable posted on an Android
 * Handler calls onTimeout if the startTimer delay passes before stopTimer cancels it.
 */
package com.calbelia.android.powapin.internal.conn.flow;

import android.os.Handler;

import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.PowaPinException;
import com.calbelia.android.powapin.PowaPinLog;
import com.calbelia.android.powapin.internal.conn.ConnectionException;
import com.calbelia.android.powapin.internal.conn.ConnectionState;
import com.calbelia.android.powapin.internal.protocol.Message;

public abstract class EmvStateFlow {
    /**
     * Used by the no-argument startTimer.
     */
    public static final int DEFAULT_TIMEOUT = 5; // seconds
    private Messenger messenger;
    
    private Handler timeoutHandler;
    private Runnable currentRunnable;
    
    private boolean messageReceived;
    private boolean messageSent;

    public EmvStateFlow(Messenger messenger) {
        this.messenger = messenger;
        initTimeout();
    }

    private void initTimeout() {
        // A Handler created without a Looper argument binds to the constructing thread's Looper.
        // The flow must therefore be built on a thread that has one, and onTimeout runs on that
        // thread.
        timeoutHandler = new Handler();
        // The same Runnable instance is posted and removed each time, which is what lets
        // removeCallbacks cancel a pending timeout.
        currentRunnable = new Runnable() {
            @Override
            public void run() {
                PowaPinLog.d("Timer Off: timeout");
                EmvStateFlow.this.onTimeout();
            }
        };
        
    }

    public boolean isStateCompleted() {
        return messageReceived && messageSent;
    }
    
    public void reset() {
        messageSent = false;
        messageReceived = false;
        onReset();
    }
    
    public void sendMessage(Message message) throws ConnectionException, OperationException {
        // A PowaPinException from the Messenger is wrapped, while a ConnectionException passes
        // through unchanged. On either failure messageSent stays false and onMessageSent is not
        // called.
        try {
            this.messenger.sendMessage(message);
        } catch (PowaPinException e) {
            throw new OperationException("Could not complete operation", e);
        }
        messageSent = true;
        onMessageSent(message);
    }
    
    public void receiveMessage(Message message) throws ConnectionException, OperationException {
        // The timer is stopped before the hook runs, so a timer the hook starts for its next step
        // is not cancelled here.
        stopTimer();
        messageReceived = true;
        onReceiveMessage(message);
    }
    
    protected abstract void onMessageSent(Message message) throws ConnectionException, OperationException;
    protected abstract void onReceiveMessage(Message message) throws ConnectionException, OperationException;

    protected abstract void onReset();
    protected abstract void onTimeout();

    public abstract void connectionStateChanged(ConnectionState state);
    
    protected void startTimer() {
        startTimer(DEFAULT_TIMEOUT);
    }

    protected void startTimer(int timeout) {
        // Any value of zero or below, -1 included, posts nothing, so no timeout will fire.
        if ( timeout == -1 || timeout <= 0) {
            return;
        }
        PowaPinLog.d("Timer On: %d", timeout);
        // Seconds are converted to milliseconds, so the default 5 becomes 5000. Calling this twice
        // without stopTimer posts the Runnable twice, and stopTimer removes every pending copy.
        timeoutHandler.postDelayed(currentRunnable, timeout * 1000);
        
    }
    
    protected void stopTimer() {
        PowaPinLog.d("Timer Off");
        timeoutHandler.removeCallbacks(currentRunnable);
    }
    
}
